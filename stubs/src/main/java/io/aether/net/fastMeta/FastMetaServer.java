// Stand-in for the outside network library: a bound UDP listener.
package io.aether.net.fastMeta;

import io.aether.utils.interfaces.ARunnable;

import java.net.DatagramSocket;
import java.util.function.Function;

public final class FastMetaServer<L> extends UdpEndpoint<L> {
    /** Runs a task once the server listens. */
    public interface Ready {
        void to(ARunnable task);
    }

    FastMetaServer(DatagramSocket socket, FastMetaApi<L, ?> meta, Function<MetaContext, L> factory) {
        super(socket, meta, factory);
    }

    /** The socket is bound before the server is handed out, so it already listens. */
    public Ready ready() {
        return ARunnable::run;
    }
}
