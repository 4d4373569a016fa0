/*
 * A stand-in for the machine's sound device, used only where there is none (tests, and a
 * machine without a sound card). Java Sound finds it through
 * META-INF/services/javax.sound.sampled.spi.MixerProvider and offers its one mixer, whose
 * SourceDataLine accepts any PCM audio (e.g. the output of the Gervill software synthesizer
 * behind MIDI playback) and drops it, paced like a real line.
 */
package nullsound;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

public class NullMixerProvider extends MixerProvider {

    private static NullMixer mixer;

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] { NullMixer.INFO };
    }

    public synchronized Mixer getMixer(Mixer.Info info) {
        if (info != null && !NullMixer.INFO.equals(info)) {
            throw new IllegalArgumentException("not this provider's mixer: " + info);
        }
        if (mixer == null) mixer = new NullMixer();
        return mixer;
    }
}
