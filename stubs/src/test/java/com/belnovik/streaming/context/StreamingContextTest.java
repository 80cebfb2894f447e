package com.belnovik.streaming.context;

import akka.actor.ActorSystem;
import akka.actor.Props;
import akka.testkit.javadsl.TestKit;

import com.belnovik.audio.actor.DynamicSource;
import com.belnovik.audio.control.AudioControl;
import com.belnovik.media.Media;
import com.belnovik.streaming.mountpoint.DefaultHttpMountPoint;
import com.belnovik.streaming.mountpoint.RelayMountPoint;

import io.netty.channel.local.LocalAddress;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The streaming context over loopback, with raw HTTP sources and listeners.
 */
public class StreamingContextTest {

    private final BlockingQueue<StreamingContext.Event> events = new LinkedBlockingQueue<>();
    private int port;
    private StreamingContext context;

    @Before
    public void start() throws Exception {
        port = freePort();
        context = new StreamingContext(events::add, "127.0.0.1", port, new LocalAddress("context-" + port));
        context.addMountPoint(new DefaultHttpMountPoint("/live", "source", "pw"));
        assertEquals(URI.create("/live"), ((StreamingContext.Event.MountPointEvent) events.take()).uri);
    }

    @After
    public void stop() {
        context.close();
    }

    @Test
    public void aTitleFollowsEveryMetaintBytesOnlyWhenItChangedAndOnlyForItsSource() throws Exception {
        DataInputStream icy = new DataInputStream(listen("/live", true).getInputStream());
        DataInputStream plain = new DataInputStream(listen("/live", false).getInputStream());
        assertTrue(head(icy).contains("icy-metaint: 16000"));
        assertTrue(head(plain).startsWith("HTTP/1.0 200 OK\r\nContent-Type: audio/mpeg"));
        assertEquals(401, status(request("GET /admin/metadata?mount=/live&mode=updinfo&song=X", "wrong")));
        assertEquals(200, status(request("GET /admin/metadata?mount=/live&mode=updinfo&song=A%20-%20B", "pw")));
        byte[] data = new byte[40000];
        for (int i = 0; i < data.length; i++) data[i] = (byte) (i * 7);
        Socket source = request("PUT /live", "pw");
        assertEquals(200, status(source.getInputStream()));
        source.getOutputStream().write(data);

        byte[] title = "StreamTitle='A - B';".getBytes(StandardCharsets.UTF_8);
        assertArrayEquals(Arrays.copyOfRange(data, 0, 16000), read(icy, 16000));
        assertEquals(2, icy.readUnsignedByte());
        assertArrayEquals(Arrays.copyOf(title, 32), read(icy, 32));
        assertArrayEquals(Arrays.copyOfRange(data, 16000, 32000), read(icy, 16000));
        assertEquals(0, icy.readUnsignedByte());
        assertArrayEquals(data, read(plain, data.length));

        StreamingContext.Event.MetadataEvent metadata = next(StreamingContext.Event.MetadataEvent.class);
        assertEquals("StreamTitle='A - B';", metadata.metadata);
        assertEquals(StreamingContext.Event.PeerType.SOURCE, next(StreamingContext.Event.ConnectionEvent.class).type);
    }

    @Test
    public void removingAMountPointClosesItsSourceAndListeners() throws Exception {
        Socket source = request("SOURCE /live", "pw");
        assertEquals(200, status(source.getInputStream()));
        Socket listener = listen("/live", false);
        head(listener.getInputStream());
        context.removeMountPoint(URI.create("/live"));
        assertEquals(-1, listener.getInputStream().read());
        assertEquals(-1, source.getInputStream().read());
        assertNull(context.getMountPoint(URI.create("/live")));
        assertEquals(404, status(request("PUT /live", "pw")));
    }

    @Test
    public void aRelayMovesOnToItsNextSourceUriWhenOneFails() throws Exception {
        Socket source = request("PUT /live", "pw");
        assertEquals(200, status(source.getInputStream()));
        String live = "http://127.0.0.1:" + port + "/live";
        context.addMountPoint(new RelayMountPoint("/relay", new String[]{"http://127.0.0.1:" + freePort() + "/gone", live}));
        Socket listener = listen("/relay", false);
        head(listener.getInputStream());
        StreamingContext.Event.ConnectionEvent connected;
        do {
            connected = next(StreamingContext.Event.ConnectionEvent.class);
        } while (!connected.uri.getPath().equals("/relay") || connected.type != StreamingContext.Event.PeerType.SOURCE);
        assertEquals(URI.create(live), ((RelayMountPoint) context.getMountPoint(URI.create("/relay"))).getSourceUri());
        source.getOutputStream().write(new byte[]{1, 2, 3});
        assertArrayEquals(new byte[]{1, 2, 3}, read(new DataInputStream(listener.getInputStream()), 3));
    }

    @Test
    public void aDeckOfAMountPointThatIsNotThereIsADecodeError() {
        ActorSystem system = ActorSystem.create("deck");
        try {
            TestKit parent = new TestKit(system);
            parent.childActorOf(Props.create(DynamicSource.class, context)).tell(new Media.Storage.Load("mp:///none"), parent.getRef());
            assertEquals("mp:///none", parent.expectMsgClass(AudioControl.DecodeError.class).uri);
        } finally {
            TestKit.shutdownActorSystem(system);
        }
    }

    private static int freePort() throws IOException {
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return free.getLocalPort();
        }
    }

    private <T> T next(Class<T> type) throws InterruptedException {
        for (Object event; (event = events.poll(10, TimeUnit.SECONDS)) != null; ) {
            if (type.isInstance(event)) return type.cast(event);
        }
        throw new AssertionError("No " + type.getSimpleName());
    }

    private Socket listen(String mount, boolean icy) throws IOException {
        Socket socket = new Socket("127.0.0.1", port);
        socket.getOutputStream().write(("GET " + mount + " HTTP/1.0\r\n" + (icy ? "Icy-MetaData: 1\r\n" : "") + "\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        return socket;
    }

    private Socket request(String line, String password) throws IOException {
        Socket socket = new Socket("127.0.0.1", port);
        socket.setSoTimeout(10000);
        String credentials = Base64.getEncoder().encodeToString(("source:" + password).getBytes(StandardCharsets.UTF_8));
        socket.getOutputStream().write((line + " HTTP/1.0\r\nAuthorization: Basic " + credentials + "\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        return socket;
    }

    private static int status(Socket socket) throws IOException {
        try (socket) {
            return status(socket.getInputStream());
        }
    }

    private static int status(InputStream in) throws IOException {
        return Integer.parseInt(head(in).split(" ")[1]);
    }

    private static String head(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        while (!head.toString(StandardCharsets.ISO_8859_1).endsWith("\r\n\r\n")) head.write(in.read());
        return head.toString(StandardCharsets.ISO_8859_1);
    }

    private static byte[] read(DataInputStream in, int length) throws IOException {
        byte[] bytes = new byte[length];
        in.readFully(bytes);
        return bytes;
    }
}
