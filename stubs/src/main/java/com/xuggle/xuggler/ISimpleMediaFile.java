// Stand-in: Xuggler's com.xuggle.xuggler.ISimpleMediaFile (no registry serves Xuggler); only the members Fluo calls.
package com.xuggle.xuggler;

/**
 * Describes a media stream: its URL and audio format.
 */
public interface ISimpleMediaFile {

    void setURL(String url);

    void setAudioSampleRate(int sampleRate);

    void setAudioChannels(int channels);

    void setAudioBitRate(int bitRate);

    void setAudioCodec(ICodec.ID codec);

    String getURL();

    int getAudioSampleRate();

    int getAudioChannels();

    int getAudioBitRate();

    ICodec.ID getAudioCodec();
}
