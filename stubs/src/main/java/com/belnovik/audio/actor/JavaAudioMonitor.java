// Stand-in: the maker's JavaAudioMonitor plays the stream on a sound device; there is none here, so this one passes the stream on unheard.
package com.belnovik.audio.actor;

/**
 * Monitor in an audio chain: passes the packets of its source on to its drain.
 */
public class JavaAudioMonitor extends AudioActor.Processor {
}
