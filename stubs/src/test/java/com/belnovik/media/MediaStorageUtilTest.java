package com.belnovik.media;

import org.junit.Test;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

public class MediaStorageUtilTest {

    @Test
    public void namesTheFileOfAUri() {
        assertEquals(".mp3", Media.Storage.Util.extensionOf("http://127.0.0.1/tracks/abc.mp3"));
        assertNull(Media.Storage.Util.extensionOf("http://127.0.0.1/tracks/abc"));
        assertEquals("abc", Media.Storage.Util.keyOf("http://127.0.0.1/tracks/abc.mp3"));
        assertEquals(new File("/media", "abc.mp3"), Media.Storage.Util.fileOf(new File("/media"), "http://127.0.0.1/tracks/abc", ".mp3"));
    }
}
