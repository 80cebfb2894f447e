/*
 * Audio decoder that reads a loudness value from the track URI and scales decoded samples by a
 * factor derived from it. onLoad strips the loudness part, stores the factor in a field and
 * delegates with the bare URI. filter multiplies each sample by that factor and a fixed gain, so
 * the factor set by the latest load applies.
 */
package com.belnovik.fluo.radio.audio.actor;

import com.belnovik.audio.AudioUtils;
import com.belnovik.audio.actor.AudioDecoder;
import com.belnovik.media.Media;

import java.io.File;
import java.util.Map;

import org.apache.commons.math3.util.FastMath;
import org.springframework.web.util.UriTemplate;

public class NormalizedAudioDecoder extends AudioDecoder {

    public static final String LOUDNESS = "loudness";
    public static final double BASE_LOUDNESS = -3;

    private static final float BASE_GAIN = 0.7f;
    private static final UriTemplate URI_TEMPLATE = new UriTemplate("{trackUrl}?loudness={loudness}");

    private double normFactor;

    public NormalizedAudioDecoder(File root) {
        super(root);
    }

    public NormalizedAudioDecoder(File root, String encryptionKey) {
        super(root, encryptionKey);
    }

    @Override
    protected void onLoad(Media.Storage.Load load) throws Exception {
        // E.g. "song.mp3?loudness=-13" matches with trackUrl "song.mp3" and loudness "-13"; a
        // non-numeric loudness makes parseDouble throw.
        if (URI_TEMPLATE.matches(load.uri)) {
            Map<String, String> match = URI_TEMPLATE.match(load.uri);
            String uri = match.get("trackUrl");
            String loudness = match.get("loudness");
            this.normFactor = calculateNormalizationFactor(Double.parseDouble(loudness));
            super.onLoad(new Media.Storage.Load(uri));
        } else {
            // Resets the factor so the previous track's value does not carry over.
            this.normFactor = 1.0;
            super.onLoad(load);
        }
    }

    protected short filter(short value) {
        // With factor 2, the sample 1000 becomes 1000 × 0.7 × 2 = 1400 before clipCheck turns it
        // back into a short.
        return AudioUtils.clipCheck(value * BASE_GAIN * normFactor);
    }

    private double calculateNormalizationFactor(double loudness) {
        // Loudness -13 gives delta 10 and factor 2^(10/10) = 2, which is logged as about 6.02 dB;
        // each 10 units of delta doubles the amplitude.
        double loudnessDelta = BASE_LOUDNESS - loudness;
        double normFactor = FastMath.pow(2, loudnessDelta / 10d);
        log.info("Calculated normalization factor: [{}] expected change: [{}] dB (SPL)", normFactor, 20 * FastMath.log10(normFactor));
        return normFactor;
    }
}
