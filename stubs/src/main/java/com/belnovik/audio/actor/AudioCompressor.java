// Replacement for the maker's platform library class com.belnovik.audio.actor.AudioCompressor: only the members Fluo calls.
package com.belnovik.audio.actor;

import com.belnovik.audio.AudioProtocol;
import com.belnovik.audio.control.AudioControl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Dynamic range compressor. With a sidechain, the level of the input attached under the
 * "sidechain" tag drives the compression of the main input; otherwise the main input's own
 * level does. Above the threshold (dBFS, -30 at first) the level is reduced at a 4:1 ratio, at
 * once, and released within about 100 ms. Microphone SetThreshold sets the threshold and is
 * answered with ThresholdSet.
 */
public class AudioCompressor extends AudioActor.Processor {

    public static final String SIDECHAIN = "sidechain";
    private static final double RATIO = 4;
    private static final double RELEASE = 0.1;

    private final boolean sidechain;
    private double threshold = -30;
    private double gain = 1;

    public AudioCompressor(boolean sidechain) {
        this.sidechain = sidechain;
    }

    @Override
    public void onReceive(Object message) throws Exception {
        if (message instanceof AudioControl.Microphone.SetThreshold) {
            threshold = ((AudioControl.Microphone.SetThreshold) message).value;
            sender().tell(new AudioControl.Microphone.ThresholdSet(threshold), self());
        } else {
            super.onReceive(message);
        }
    }

    @Override
    protected AudioProtocol.Flow.Packet mix(List<String> tags, List<AudioProtocol.Flow.Packet> packets) {
        List<AudioProtocol.Flow.Packet> main = new ArrayList<>();
        AudioProtocol.Flow.Packet side = null;
        for (int i = 0; i < packets.size(); i++) {
            if (sidechain && SIDECHAIN.equals(tags.get(i))) side = packets.get(i);
            else main.add(packets.get(i));
        }
        double[] ones = new double[main.size()];
        Arrays.fill(ones, 1);
        AudioProtocol.Flow.Packet input = sum(main, ones);

        double level = level(side != null ? side : input);
        double target = level > threshold ? Math.pow(10, -(level - threshold) * (1 - 1 / RATIO) / 20) : 1;
        gain = target < gain ? target : gain + (target - gain) * RELEASE;
        return sum(Arrays.asList(input), new double[] {gain});
    }

    /**
     * RMS level in dBFS.
     */
    private static double level(AudioProtocol.Flow.Packet packet) {
        double squares = 0;
        short[] samples = samples(packet);
        for (short sample : samples) squares += (double) sample * sample;
        return 10 * Math.log10(squares / Math.max(1, samples.length) / (32768.0 * 32768.0));
    }
}
