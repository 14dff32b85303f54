// Stand-in for the outside API library: a public signing key.
package io.aether.api.common;

import io.aether.net.fastMeta.FastMetaType;
import io.aether.net.fastMeta.MetaContext;
import io.aether.utils.dataio.DataInOut;

import java.nio.charset.StandardCharsets;

public final class KeySignPublic extends Key {
    /** Library name, then key bytes. */
    public static final FastMetaType<KeySignPublic> META = new FastMetaType<>() {
        @Override
        public void serialize(MetaContext ctx, KeySignPublic key, DataInOut out) {
            out.writeBytes(key.getCryptoLib().getBytes(StandardCharsets.UTF_8));
            out.writeBytes(key.getData());
        }

        @Override
        public KeySignPublic deserialize(MetaContext ctx, DataInOut in) {
            return new KeySignPublic(new String(in.readBytes(), StandardCharsets.UTF_8), in.readBytes());
        }
    };

    public KeySignPublic(String cryptoLib, byte[] data) {
        super(cryptoLib, data);
    }
}
