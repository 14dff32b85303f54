// Stand-in for the outside network library: the serializers it ships.
package io.aether.net.fastMeta;

import io.aether.utils.dataio.DataInOut;

import java.util.UUID;

public final class FastMeta {
    private FastMeta() {
    }

    /** Most significant half, then least significant half. */
    public static final FastMetaType<UUID> META_UUID = new FastMetaType<>() {
        @Override
        public void serialize(MetaContext ctx, UUID uid, DataInOut out) {
            out.writeLong(uid.getMostSignificantBits());
            out.writeLong(uid.getLeastSignificantBits());
        }

        @Override
        public UUID deserialize(MetaContext ctx, DataInOut in) {
            return new UUID(in.readLong(), in.readLong());
        }
    };
}
