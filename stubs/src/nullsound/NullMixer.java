/*
 * A stand-in for the machine's sound device, used only where there is none (tests, and a
 * machine without a sound card): a mixer that hands out NullSourceDataLine lines for any PCM
 * format and nothing else (no target lines, clips or ports).
 */
package nullsound;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

/**
 * Every source-line query goes through isLineSupported against LINE_INFO, so getLine, getMaxLines
 * and getSourceLineInfo(info) agree on which requests succeed; each getLine call builds a fresh
 * NullSourceDataLine that the mixer keeps no record of.
 */
public class NullMixer implements Mixer {

    static final Mixer.Info INFO = new Mixer.Info("Null sound", "nullsound",
            "Stand-in sound device that discards its output", "1.0") { };

    /** Formats the line accepts; AudioSystem.NOT_SPECIFIED fields match anything. */
    private static final AudioFormat[] FORMATS = {
        new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED,
                AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED,
                AudioSystem.NOT_SPECIFIED, false),
        new AudioFormat(AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED,
                AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED,
                AudioSystem.NOT_SPECIFIED, true),
        new AudioFormat(AudioFormat.Encoding.PCM_UNSIGNED, AudioSystem.NOT_SPECIFIED,
                AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED,
                AudioSystem.NOT_SPECIFIED, false),
        new AudioFormat(AudioFormat.Encoding.PCM_UNSIGNED, AudioSystem.NOT_SPECIFIED,
                AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED,
                AudioSystem.NOT_SPECIFIED, true),
        new AudioFormat(AudioFormat.Encoding.PCM_FLOAT, AudioSystem.NOT_SPECIFIED,
                AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED,
                AudioSystem.NOT_SPECIFIED, false),
        new AudioFormat(AudioFormat.Encoding.PCM_FLOAT, AudioSystem.NOT_SPECIFIED,
                AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED,
                AudioSystem.NOT_SPECIFIED, true),
    };

    static final DataLine.Info LINE_INFO = new DataLine.Info(SourceDataLine.class, FORMATS,
            AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED);

    private static final Line.Info MIXER_LINE_INFO = new Line.Info(Mixer.class);

    private boolean open;

    public Mixer.Info getMixerInfo() { return INFO; }

    public Line.Info[] getSourceLineInfo() { return new Line.Info[] { LINE_INFO }; }

    public Line.Info[] getTargetLineInfo() { return new Line.Info[0]; }

    public Line.Info[] getSourceLineInfo(Line.Info info) {
        return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
    }

    public Line.Info[] getTargetLineInfo(Line.Info info) { return new Line.Info[0]; }

    /** A request is supported when it matches the one line kind offered (as the JDK's mixers do). */
    public boolean isLineSupported(Line.Info info) {
        return info != null && info.matches(LINE_INFO);
    }

    public Line getLine(Line.Info info) throws LineUnavailableException {
        if (!isLineSupported(info)) {
            throw new IllegalArgumentException("line not supported: " + info);
        }
        return new NullSourceDataLine();
    }

    /** Any number of lines (a "mixing" mixer, which AudioSystem.getLine prefers). */
    public int getMaxLines(Line.Info info) {
        return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
    }

    /**
     * Always empty, even after getLine has handed out lines, whereas a Mixer is meant to list its
     * currently open source lines.
     */
    public Line[] getSourceLines() { return new Line[0]; }

    public Line[] getTargetLines() { return new Line[0]; }

    public void synchronize(Line[] lines, boolean maintainSync) {
        throw new IllegalArgumentException("synchronization not supported");
    }

    public void unsynchronize(Line[] lines) {
        throw new IllegalArgumentException("synchronization not supported");
    }

    public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) { return false; }

    // Line

    public Line.Info getLineInfo() { return MIXER_LINE_INFO; }

    public void open() { open = true; }

    public void close() { open = false; }

    public boolean isOpen() { return open; }

    public Control[] getControls() { return new Control[0]; }

    public boolean isControlSupported(Control.Type control) { return false; }

    public Control getControl(Control.Type control) {
        throw new IllegalArgumentException("no controls: " + control);
    }

    /**
     * Listeners are dropped, so opening and closing the mixer sends no events, unlike a Line,
     * which notifies listeners of status changes.
     */
    public void addLineListener(LineListener listener) { }

    public void removeLineListener(LineListener listener) { }
}
