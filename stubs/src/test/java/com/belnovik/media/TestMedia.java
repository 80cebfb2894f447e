package com.belnovik.media;

import akka.testkit.javadsl.TestKit;

import de.sciss.jump3r.lowlevel.LameEncoder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.sound.sampled.AudioFormat;

/**
 * Test helpers for media: MP3 files made with jump3r, and the answers of a storage.
 */
public final class TestMedia {

    private TestMedia() {
    }

    /**
     * Writes a 440 Hz tone of the given length as MP3, 44.1 kHz stereo at 128 kbit/s.
     */
    public static File mp3(File file, double seconds) throws IOException {
        LameEncoder encoder = new LameEncoder(new AudioFormat(44100, 16, 2, true, false), 128,
                LameEncoder.CHANNEL_MODE_STEREO, LameEncoder.QUALITY_LOW, false);
        byte[] pcm = new byte[(int) (seconds * 44100) * 4];
        for (int i = 0; i < pcm.length / 4; i++) {
            short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 44100));
            for (int c = 0; c < 4; c += 2) {
                pcm[4 * i + c] = (byte) s;
                pcm[4 * i + c + 1] = (byte) (s >> 8);
            }
        }
        ByteArrayOutputStream mp3 = new ByteArrayOutputStream();
        byte[] buffer = new byte[encoder.getMP3BufferSize()];
        for (int off = 0; off < pcm.length; off += encoder.getPCMBufferSize()) {
            int length = Math.min(encoder.getPCMBufferSize(), pcm.length - off);
            mp3.write(buffer, 0, encoder.encodeBuffer(pcm, off, length, buffer));
        }
        mp3.write(buffer, 0, encoder.encodeFinish(buffer));
        encoder.close();
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), mp3.toByteArray());
        return file;
    }

    /**
     * The messages the probe gets up to and including the first that is not Loaded progress.
     */
    public static List<Object> answers(TestKit probe) {
        List<Object> got = new ArrayList<>();
        do {
            got.add(probe.expectMsgClass(Duration.ofSeconds(10), Object.class));
        } while (got.get(got.size() - 1) instanceof Media.Storage.Loaded);
        return got;
    }

    /**
     * The last of the answers, cast to type.
     */
    public static <T> T last(List<Object> answers, Class<T> type) {
        return type.cast(answers.get(answers.size() - 1));
    }
}
