// Stand-in for the outside API library: a signature's bytes.
package io.aether.api.common;

public final class Sign {
    private final byte[] data;

    public Sign(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
