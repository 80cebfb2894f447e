// Stand-in: a STUN server on loopback, in place of the public STUN servers, so that ICE in runs and tests stays on this machine.
package com.belnovik.fluo.stun;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.ByteBuffer;

/**
 * Answers STUN binding requests (RFC 5389) on 127.0.0.1 with the sender's address, which becomes
 * a loopback candidate. Start with -Dstun.port (3478) and point com.belnovik.stun.servers at it;
 * port 0 picks a free port.
 */
public class StunStandIn {

    private static final int MAGIC_COOKIE = 0x2112A442;

    private final DatagramSocket socket;

    public StunStandIn(int port) throws SocketException {
        socket = new DatagramSocket(new InetSocketAddress("127.0.0.1", port));
        final Thread thread = new Thread(this::serve, "stun-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    public static void main(String[] args) throws Exception {
        System.out.println("STUN stand-in on 127.0.0.1:" + new StunStandIn(Integer.getInteger("stun.port", 3478)).port());
        Thread.currentThread().join();
    }

    private void serve() {
        final byte[] buffer = new byte[1500];
        while (true) {
            try {
                final DatagramPacket request = new DatagramPacket(buffer, buffer.length);
                socket.receive(request);
                final ByteBuffer in = ByteBuffer.wrap(buffer, 0, request.getLength());
                if (request.getLength() < 20 || in.getShort(0) != 0x0001 || in.getInt(4) != MAGIC_COOKIE) continue;
                // Binding success: the transaction id, then XOR-MAPPED-ADDRESS of the sender (IPv4)
                final ByteBuffer response = ByteBuffer.allocate(32).putShort((short) 0x0101).putShort((short) 12)
                        .put(buffer, 4, 16).putShort((short) 0x0020).putShort((short) 8).putShort((short) 1)
                        .putShort((short) (request.getPort() ^ (MAGIC_COOKIE >>> 16)))
                        .putInt(ByteBuffer.wrap(request.getAddress().getAddress()).getInt() ^ MAGIC_COOKIE);
                socket.send(new DatagramPacket(response.array(), 32, request.getSocketAddress()));
            } catch (IOException e) {
                // one bad datagram
            }
        }
    }

    public int port() {
        return socket.getLocalPort();
    }
}
