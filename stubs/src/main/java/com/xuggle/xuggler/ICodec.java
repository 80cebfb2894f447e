// Stand-in: Xuggler's com.xuggle.xuggler.ICodec (no registry serves Xuggler); only the codec ids Fluo uses.
package com.xuggle.xuggler;

/**
 * Names the audio codecs a stream can be encoded with.
 */
public interface ICodec {

    enum ID {CODEC_ID_MP3, CODEC_ID_AAC, CODEC_ID_VORBIS}
}
