// Stand-in for the outside API library: what a client knows of a cloud server.
package io.aether.api.common;

public final class ServerDescriptor {
    private final SignedKey[] signingKeys;

    public ServerDescriptor(SignedKey... signingKeys) {
        this.signingKeys = signingKeys;
    }

    public SignedKey[] getSigningKeys() {
        return signingKeys;
    }
}
