// Stand-in for the outside API library: encodes hello and nonce as a command byte, then the arguments.
package io.aether.api.peerapi;

import io.aether.api.common.KeySignPublic;
import io.aether.api.common.Sign;
import io.aether.api.common.SignedKey;
import io.aether.net.fastMeta.FastMetaApi;
import io.aether.net.fastMeta.MetaContext;
import io.aether.utils.dataio.DataInOut;

final class PeerRootApiMeta implements FastMetaApi<PeerRootApi, PeerRootApiRemote> {
    private static final byte HELLO = 1;
    private static final byte NONCE = 2;

    @Override
    public void decode(DataInOut in, PeerRootApi local) {
        byte command = in.readByte();
        switch (command) {
            case HELLO:
                local.hello(in.readShort(), readKeys(in), readKeys(in), readKeys(in), readShorts(in));
                break;
            case NONCE:
                local.nonce(in.readInt());
                break;
            default:
                throw new IllegalArgumentException("unknown command " + command);
        }
    }

    @Override
    public PeerRootApiRemote makeRemote(DataInOut out) {
        return new PeerRootApiRemote() {
            @Override
            public void hello(short uidHash, SignedKey[] serverKeys, SignedKey[] peerSigns,
                              SignedKey[] peerKeys, short[] requestUidHash) {
                out.writeByte(HELLO);
                out.writeShort(uidHash);
                writeKeys(out, serverKeys);
                writeKeys(out, peerSigns);
                writeKeys(out, peerKeys);
                out.writeInt(requestUidHash.length);
                for (short h : requestUidHash) out.writeShort(h);
            }

            @Override
            public void enter(PeerSessionStream stream) {
                throw new UnsupportedOperationException("enter is not sent over UDP");
            }

            @Override
            public void nonce(int data) {
                out.writeByte(NONCE);
                out.writeInt(data);
            }
        };
    }

    /** Each key as library name and key bytes, then its sign bytes. */
    private static void writeKeys(DataInOut out, SignedKey[] keys) {
        out.writeInt(keys.length);
        for (SignedKey k : keys) {
            KeySignPublic.META.serialize(MetaContext.STUB, (KeySignPublic) k.getKey(), out);
            out.writeBytes(k.getSign().getData());
        }
    }

    private static SignedKey[] readKeys(DataInOut in) {
        SignedKey[] keys = new SignedKey[in.readInt()];
        for (int i = 0; i < keys.length; i++) {
            keys[i] = new SignedKey(KeySignPublic.META.deserialize(MetaContext.STUB, in), new Sign(in.readBytes()));
        }
        return keys;
    }

    private static short[] readShorts(DataInOut in) {
        short[] values = new short[in.readInt()];
        for (int i = 0; i < values.length; i++) values[i] = in.readShort();
        return values;
    }
}
