// Stand-in for the outside API library: a client's peer-sign key and the server's attestation of it.
package io.aether.api.clienttypes;

import io.aether.api.common.KeySignPublic;
import io.aether.api.common.Sign;

public final class PeerIdentityCredentials {
    private final KeySignPublic publicKey;
    private final Sign sign;

    public PeerIdentityCredentials(KeySignPublic publicKey, Sign sign) {
        this.publicKey = publicKey;
        this.sign = sign;
    }

    public KeySignPublic getPublicKey() {
        return publicKey;
    }

    public Sign getSign() {
        return sign;
    }
}
