// Stand-in for the outside crypto library: a key's bytes and the name of its crypto library.
package io.aether.crypto;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.spec.X509EncodedKeySpec;

public final class CryptoKey {
    private final String providerName;
    private final byte[] data;

    public CryptoKey(String providerName, byte[] data) {
        this.providerName = providerName;
        this.data = data;
    }

    public String getProviderName() {
        return providerName;
    }

    /** Reads the bytes as a public signing key; this stand-in knows Ed25519 keys in X.509 form. */
    public SignPublicKey asSignPublic() {
        try {
            return new SignPublicKey(providerName,
                    KeyFactory.getInstance("Ed25519").generatePublic(new X509EncodedKeySpec(data)));
        } catch (GeneralSecurityException e) {
            throw new IllegalArgumentException("not an Ed25519 public key", e);
        }
    }
}
