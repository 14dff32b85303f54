// Stand-in for the outside network library: makes UDP servers and broadcast senders on java.net.DatagramSocket.
package io.aether.net.fastMeta;

import java.io.UncheckedIOException;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.URI;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;

public final class FastMetaNet {
    public static final AtomicReference<FastMetaNet> INSTANCE = new AtomicReference<>(new FastMetaNet());

    /** Binds the URI's host and port; a busy port throws. */
    public <L> FastMetaServer<L> makeServer(URI uri, FastMetaApi<L, ?> meta, Function<MetaContext, L> factory) {
        try {
            return new FastMetaServer<>(new DatagramSocket(new InetSocketAddress(uri.getHost(), uri.getPort())),
                    meta, factory);
        } catch (SocketException e) {
            throw new UncheckedIOException("cannot bind " + uri, e);
        }
    }

    /** Sends to the URI's host and port from one socket with broadcast on. */
    public <L> FastMetaBroadcast<L> makeBroadcastClient(URI uri, FastMetaApi<L, ?> meta,
                                                        Function<MetaContext, L> factory) {
        try {
            DatagramSocket socket = new DatagramSocket();
            socket.setBroadcast(true);
            return new FastMetaBroadcast<>(socket, new InetSocketAddress(uri.getHost(), uri.getPort()), meta, factory);
        } catch (SocketException e) {
            throw new UncheckedIOException(e);
        }
    }
}
