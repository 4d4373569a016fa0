/*
 * A stand-in for the machine's sound device, used only where there is none (tests, and a
 * machine without a sound card): a SourceDataLine that accepts PCM data in any format and
 * drops it. It keeps a virtual buffer that "plays" at the format's frame rate while the line
 * runs, so write() blocks like a real line once the buffer is full instead of spinning.
 */
package nullsound;

import java.util.ArrayList;
import java.util.List;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

/**
 * write counts accepted frames in written, while played() works out consumed frames from the time
 * since start() plus playedBefore, capped at written; their difference is the buffer fill that
 * makes write and drain wait. The line's own monitor guards this state, and start, stop, flush and
 * close call notifyAll so blocked writers check again at once. Listener events fire outside that
 * lock.
 */
public class NullSourceDataLine implements SourceDataLine {

    private static final AudioFormat DEFAULT_FORMAT = new AudioFormat(44100f, 16, 2, true, false);

    private final List<LineListener> listeners = new ArrayList<LineListener>();

    private AudioFormat format = DEFAULT_FORMAT;
    private int frameSize = 4;
    private float frameRate = 44100f;
    private int bufferSize;        // bytes
    private boolean open;
    private boolean running;
    private long written;          // frames accepted since open
    private long playedBefore;     // frames "played" before the last start()
    private long startNanos;       // System.nanoTime() at the last start()

    // SourceDataLine

    public void open(AudioFormat fmt) throws LineUnavailableException {
        open(fmt, AudioSystem.NOT_SPECIFIED);
    }

    public void open(AudioFormat fmt, int size) throws LineUnavailableException {
        synchronized (this) {
            if (open) return;
            format = fmt;
            frameSize = fmt.getFrameSize() > 0 ? fmt.getFrameSize()
                    : Math.max(1, (Math.max(fmt.getSampleSizeInBits(), 8) + 7) / 8 * Math.max(fmt.getChannels(), 1));
            frameRate = fmt.getFrameRate() > 0 ? fmt.getFrameRate()
                    : (fmt.getSampleRate() > 0 ? fmt.getSampleRate() : 44100f);
            if (size <= 0) size = (int) (frameRate / 2) * frameSize;   // half a second
            bufferSize = Math.max(frameSize, size - size % frameSize);
            written = 0;
            playedBefore = 0;
            running = false;
            open = true;
        }
        event(LineEvent.Type.OPEN);
    }

    public int write(byte[] b, int off, int len) {
        if (len % frameSize != 0) {
            throw new IllegalArgumentException("not a whole number of frames: " + len);
        }
        if (off < 0 || len < 0 || off + len > b.length) throw new ArrayIndexOutOfBoundsException();
        int frames = len / frameSize;
        int done = 0;
        synchronized (this) {
            long bufferFrames = bufferSize / frameSize;
            while (done < frames && open) {
                long room = bufferFrames - (written - played());
                if (room > 0) {
                    long n = Math.min(room, frames - done);
                    written += n;
                    done += (int) n;
                    continue;
                }
                // buffer full: wait roughly until the part we still need has "played"
                long needFrames = Math.min(frames - done, bufferFrames);
                long ms = Math.max(1, (long) (needFrames * 1000 / frameRate));
                boolean wasRunning = running;
                try {
                    wait(ms);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
                if (!wasRunning && !running) break;   // stopped: return what fit
            }
        }
        return done * frameSize;
    }

    // DataLine

    public void drain() {
        synchronized (this) {
            while (open && running && written > played()) {
                long ms = Math.max(1, (long) ((written - played()) * 1000 / frameRate));
                try {
                    wait(ms);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    public synchronized void flush() {
        written = played();
        notifyAll();
    }

    public void start() {
        synchronized (this) {
            if (!open || running) return;
            startNanos = System.nanoTime();
            running = true;
            notifyAll();
        }
        event(LineEvent.Type.START);
    }

    public void stop() {
        synchronized (this) {
            if (!running) return;
            playedBefore = played();
            running = false;
            notifyAll();
        }
        event(LineEvent.Type.STOP);
    }

    public synchronized boolean isRunning() { return running; }

    /**
     * Mirrors isRunning, so the line counts as active while started even with nothing left to
     * play, whereas a real line reports inactive once its buffer runs dry.
     */
    public synchronized boolean isActive() { return running; }

    public synchronized AudioFormat getFormat() { return format; }

    public synchronized int getBufferSize() { return bufferSize; }

    public synchronized int available() {
        return open ? (int) (bufferSize - (written - played()) * frameSize) : 0;
    }

    public int getFramePosition() { return (int) getLongFramePosition(); }

    public synchronized long getLongFramePosition() { return played(); }

    public long getMicrosecondPosition() {
        return (long) (getLongFramePosition() * 1000000.0 / frameRate);
    }

    public float getLevel() { return AudioSystem.NOT_SPECIFIED; }

    /** Frames consumed so far: real time while running, never more than was written. */
    private long played() {
        long p = playedBefore;
        if (running) p += (long) ((System.nanoTime() - startNanos) * (double) frameRate / 1e9);
        return Math.min(p, written);
    }

    // Line

    public Line.Info getLineInfo() { return NullMixer.LINE_INFO; }

    public void open() throws LineUnavailableException { open(format); }

    public void close() {
        synchronized (this) {
            if (!open) return;
            open = false;
            running = false;
            notifyAll();
        }
        event(LineEvent.Type.CLOSE);
    }

    public synchronized boolean isOpen() { return open; }

    public Control[] getControls() { return new Control[0]; }

    public boolean isControlSupported(Control.Type control) { return false; }

    public Control getControl(Control.Type control) {
        throw new IllegalArgumentException("no controls: " + control);
    }

    public void addLineListener(LineListener listener) {
        synchronized (listeners) { listeners.add(listener); }
    }

    public void removeLineListener(LineListener listener) {
        synchronized (listeners) { listeners.remove(listener); }
    }

    private void event(LineEvent.Type type) {
        LineListener[] ls;
        synchronized (listeners) { ls = listeners.toArray(new LineListener[0]); }
        LineEvent ev = new LineEvent(this, type, getLongFramePosition());
        for (LineListener l : ls) l.update(ev);
    }
}
