// Stand-in for the outside network library: writes a value into bytes and reads it back.
package io.aether.net.fastMeta;

import io.aether.utils.dataio.DataInOut;

public interface FastMetaType<T> {
    void serialize(MetaContext ctx, T value, DataInOut out);

    T deserialize(MetaContext ctx, DataInOut in);
}
