/*
 * Builds Xuggler stream descriptions. One comes from a radio's configuration, with URL, sample
 * rate, channels, bit rate and a codec picked from the configured content type. The other is a
 * fixed description for a monitor stream.
 */
package com.belnovik.fluo.radio.audio;

import com.belnovik.fluo.radio.RadioConfiguration;
import com.belnovik.fluo.radio.StreamingMediaType;
import com.xuggle.xuggler.ICodec;
import com.xuggle.xuggler.ISimpleMediaFile;
import com.xuggle.xuggler.SimpleMediaFile;

public class RadioAudioUtils {

  private RadioAudioUtils() {}

  public static ISimpleMediaFile streamInfoFrom(RadioConfiguration config) {

    ISimpleMediaFile streamInfo = new SimpleMediaFile();

    // The URL is the radio id with a leading slash, e.g. id "abc" gives "/abc".
    streamInfo.setURL("/" + config.getRadioId());
    streamInfo.setAudioSampleRate(config.getAudioSampleRate());
    streamInfo.setAudioChannels(config.getAudioChannels());
    streamInfo.setAudioBitRate(config.getAudioBitRate());

    // Only MP3, AAC and Ogg Vorbis map to a codec; any other type makes the method return null, so
    // callers must check for it.
    StreamingMediaType type = StreamingMediaType.forContentType(config.getMediaType().getContentType());

    if (StreamingMediaType.MP3.equals(type)) {
      streamInfo.setAudioCodec(ICodec.ID.CODEC_ID_MP3);
    } else if (StreamingMediaType.AAC.equals(type)) {
      streamInfo.setAudioCodec(ICodec.ID.CODEC_ID_AAC);
    } else if (StreamingMediaType.OGG_VORBIS.equals(type)) {
      streamInfo.setAudioCodec(ICodec.ID.CODEC_ID_VORBIS);
    } else {
      return null;
    }

    return streamInfo;
  }

  public static ISimpleMediaFile monitorStreamInfo(String id) {
    ISimpleMediaFile monitorInfo = new SimpleMediaFile();
    // Unlike streamInfoFrom, the URL gets no leading slash; the settings are fixed at 44.1 kHz,
    // stereo, 128 kbit/s MP3.
    monitorInfo.setURL(id + "-monitor");
    monitorInfo.setAudioSampleRate(44100);
    monitorInfo.setAudioChannels(2);
    monitorInfo.setAudioBitRate(128000);
    monitorInfo.setAudioCodec(ICodec.ID.CODEC_ID_MP3);
    return monitorInfo;
  }
}
