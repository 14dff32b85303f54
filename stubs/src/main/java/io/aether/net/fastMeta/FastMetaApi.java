// Stand-in for the outside network library: turns an API's calls into bytes and back.
package io.aether.net.fastMeta;

import io.aether.utils.dataio.DataInOut;

/** {@code L} is the API's local handler type, {@code R} its remote type. */
public interface FastMetaApi<L, R> {
    /** Reads one encoded call from {@code in} and makes it on {@code local}. */
    void decode(DataInOut in, L local);

    /** A remote whose calls are encoded into {@code out}. */
    R makeRemote(DataInOut out);
}
