// Stand-in for the outside network library: a UDP socket whose daemon thread hands each datagram to a handler.
package io.aether.net.fastMeta;

import io.aether.logger.Log;
import io.aether.utils.dataio.DataInOut;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.util.Arrays;
import java.util.Map;
import java.util.function.Function;

abstract class UdpEndpoint<L> {
    final DatagramSocket socket;
    private final Thread receiver;

    UdpEndpoint(DatagramSocket socket, FastMetaApi<L, ?> meta, Function<MetaContext, L> factory) {
        this.socket = socket;
        receiver = new Thread(() -> receive(meta, factory), "udp-" + socket.getLocalPort());
        receiver.setDaemon(true);
        receiver.start();
    }

    private void receive(FastMetaApi<L, ?> meta, Function<MetaContext, L> factory) {
        byte[] buf = new byte[65536];
        while (!socket.isClosed()) {
            DatagramPacket packet = new DatagramPacket(buf, buf.length);
            try {
                socket.receive(packet);
            } catch (IOException closed) {
                return;
            }
            MetaContext ctx = new MetaContext(Map.of(1, packet.getAddress().getHostAddress(), 2, packet.getPort()));
            try {
                meta.decode(new DataInOut(Arrays.copyOf(buf, packet.getLength())), factory.apply(ctx));
            } catch (RuntimeException e) {
                Log.warn("fastMeta: datagram dropped", e);
            }
        }
    }

    /** Closes the socket and waits for the receiving thread to end, which frees the port. */
    public void destroy(boolean force) {
        socket.close();
        try {
            receiver.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
