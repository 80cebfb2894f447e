// Stand-in: Xuggler's com.xuggle.xuggler.SimpleMediaFile (no registry serves Xuggler); only the members Fluo calls.
package com.xuggle.xuggler;

/**
 * A plain bean holding a stream's URL and audio format.
 */
public class SimpleMediaFile implements ISimpleMediaFile {

    private String url;
    private int audioSampleRate;
    private int audioChannels;
    private int audioBitRate;
    private ICodec.ID audioCodec;

    @Override
    public void setURL(String url) {
        this.url = url;
    }

    @Override
    public void setAudioSampleRate(int sampleRate) {
        this.audioSampleRate = sampleRate;
    }

    @Override
    public void setAudioChannels(int channels) {
        this.audioChannels = channels;
    }

    @Override
    public void setAudioBitRate(int bitRate) {
        this.audioBitRate = bitRate;
    }

    @Override
    public void setAudioCodec(ICodec.ID codec) {
        this.audioCodec = codec;
    }

    @Override
    public String getURL() {
        return url;
    }

    @Override
    public int getAudioSampleRate() {
        return audioSampleRate;
    }

    @Override
    public int getAudioChannels() {
        return audioChannels;
    }

    @Override
    public int getAudioBitRate() {
        return audioBitRate;
    }

    @Override
    public ICodec.ID getAudioCodec() {
        return audioCodec;
    }
}
