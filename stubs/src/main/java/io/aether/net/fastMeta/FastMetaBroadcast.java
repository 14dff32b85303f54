// Stand-in for the outside network library: a UDP sender with one socket and a fixed local port for its life.
package io.aether.net.fastMeta;

import io.aether.utils.dataio.DataInOut;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.util.function.Consumer;
import java.util.function.Function;

public final class FastMetaBroadcast<L> extends UdpEndpoint<L> {
    private final InetSocketAddress target;

    FastMetaBroadcast(DatagramSocket socket, InetSocketAddress target,
                      FastMetaApi<L, ?> meta, Function<MetaContext, L> factory) {
        super(socket, meta, factory);
        this.target = target;
    }

    /** Runs {@code calls} on a remote that encodes them, then sends the bytes as one datagram. */
    public <R> void send(FastMetaApi<L, R> meta, Consumer<R> calls) {
        DataInOut out = new DataInOut();
        calls.accept(meta.makeRemote(out));
        byte[] data = out.toArray();
        try {
            socket.send(new DatagramPacket(data, data.length, target));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
