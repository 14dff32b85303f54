// Stand-in for the outside API library: a key with the signature that vouches for it.
package io.aether.api.common;

public final class SignedKey {
    private final Key key;
    private final Sign sign;

    public SignedKey(Key key, Sign sign) {
        this.key = key;
        this.sign = sign;
    }

    public Key getKey() {
        return key;
    }

    public Sign getSign() {
        return sign;
    }
}
