// Replacement for the maker's platform library class com.belnovik.audio.actor.PeerMixer: only the members Fluo calls.
package com.belnovik.audio.actor;

import com.belnovik.audio.AudioProtocol;
import com.belnovik.audio.control.AudioControl;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Mixes peer sources into one output. Each source is controlled by its attach tag: Transport
 * FlipPlay and SetGain acts carry the tag and are answered with PlayFlipped and GainSet. A
 * source plays at gain 1 until told otherwise.
 */
public class PeerMixer extends AudioActor.Processor {

    private final Map<String, Double> gains = new HashMap<>();
    private final Set<String> stopped = new HashSet<>();

    @Override
    public void onReceive(Object message) throws Exception {
        if (message instanceof AudioControl.Transport.FlipPlay) {
            AudioControl.Transport.FlipPlay flip = (AudioControl.Transport.FlipPlay) message;
            // Without an on flag the play state is flipped
            boolean on = flip.on != null ? flip.on : stopped.contains(flip.tag);
            if (on) stopped.remove(flip.tag);
            else stopped.add(flip.tag);
            sender().tell(new AudioControl.Transport.PlayFlipped(on, flip.tag), self());
        } else if (message instanceof AudioControl.Transport.SetGain) {
            AudioControl.Transport.SetGain setGain = (AudioControl.Transport.SetGain) message;
            gains.put(setGain.tag, setGain.value);
            sender().tell(new AudioControl.Transport.GainSet(setGain.value, setGain.tag), self());
        } else {
            super.onReceive(message);
        }
    }

    @Override
    protected AudioProtocol.Flow.Packet mix(List<String> tags, List<AudioProtocol.Flow.Packet> packets) {
        double[] levels = new double[tags.size()];
        for (int i = 0; i < levels.length; i++)
            levels[i] = stopped.contains(tags.get(i)) ? 0 : gains.getOrDefault(tags.get(i), 1.0);
        return sum(packets, levels);
    }
}
