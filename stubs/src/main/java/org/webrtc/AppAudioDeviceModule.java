// Replacement for Google's org.webrtc Java API class AppAudioDeviceModule: only the members Fluo calls; hands on to dev.onvoid.webrtc:webrtc-java.
package org.webrtc;

import dev.onvoid.webrtc.media.audio.AudioConverter;
import dev.onvoid.webrtc.media.audio.CustomAudioSource;
import dev.onvoid.webrtc.media.audio.HeadlessAudioDeviceModule;

/**
 * An audio device module that the application feeds and drains, in place of a sound card. A
 * subclass sends the remote peer 10 ms of 44.1 kHz 16-bit little-endian stereo PCM with record,
 * and gets the remote peer's audio, 10 ms at a time in the same form, through onPlayout. Over
 * webrtc-java it is a headless module, whose playout clocks the remote audio, and a custom audio
 * source that carries the recorded audio.
 */
public class AppAudioDeviceModule {

    /**
     * Time after the connection is up by which the headless module has started its recording.
     */
    private static final long RECORDING_STARTED = 250_000_000;

    final HeadlessAudioDeviceModule module = new HeadlessAudioDeviceModule();
    final CustomAudioSource source = new CustomAudioSource();
    /**
     * System.nanoTime() when the connection came up, 0 while it is not up.
     */
    volatile long connected;

    private AudioConverter converter;
    private int rate, channels;

    /**
     * Sends 10 ms of PCM to the remote peer once the connection has been up a moment; before that
     * it is dropped.
     */
    protected void record(byte[] pcm) {
        // The headless module starts its own silent recording as the connection comes up, and it
        // must not feed the send stream at the same time as the source (webrtc aborts): the
        // source waits until it has started, and stops it first.
        if (connected == 0 || System.nanoTime() - connected < RECORDING_STARTED) return;
        module.stopRecording();
        source.pushAudio(pcm, 16, 44100, 2, pcm.length / 4);
    }

    /**
     * Receives 10 ms of the remote peer's audio as 44.1 kHz 16-bit little-endian stereo PCM.
     */
    protected void onPlayout(byte[] pcm) {
    }

    /**
     * 10 ms of remote audio at its own rate and channel count, from the playout thread.
     */
    synchronized void play(byte[] data, int rate, int channels) {
        if (converter == null || rate != this.rate || channels != this.channels) {
            if (converter != null) converter.dispose();
            converter = new AudioConverter(this.rate = rate, this.channels = channels, 44100, 2);
        }
        byte[] pcm = new byte[converter.getTargetBufferSize()];
        converter.convert(data, pcm);
        onPlayout(pcm);
    }

    /**
     * Disposes the module, which ends its playout, then what played into it.
     */
    public void dispose() {
        module.dispose();
        source.dispose();
        synchronized (this) {
            if (converter != null) converter.dispose();
            converter = null;
        }
    }
}
