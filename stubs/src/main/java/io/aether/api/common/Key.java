// Stand-in for the outside API library: a key's bytes and the name of its crypto library.
package io.aether.api.common;

public abstract class Key {
    private final String cryptoLib;
    private final byte[] data;

    protected Key(String cryptoLib, byte[] data) {
        this.cryptoLib = cryptoLib;
        this.data = data;
    }

    public String getCryptoLib() {
        return cryptoLib;
    }

    public byte[] getData() {
        return data;
    }
}
