// Stand-in for the outside crypto library: a public signing key of a named crypto library.
package io.aether.crypto;

import java.security.PublicKey;

public final class SignPublicKey {
    private final String providerName;
    private final PublicKey key;

    SignPublicKey(String providerName, PublicKey key) {
        this.providerName = providerName;
        this.key = key;
    }

    public SignChecker toSignChecker() {
        return new SignChecker(providerName, key);
    }
}
