// Stand-in for the outside crypto library: checks Ed25519 signatures with the JDK.
package io.aether.crypto;

import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

public final class SignChecker {
    private final String cryptoLibName;
    private final PublicKey key;

    SignChecker(String cryptoLibName, PublicKey key) {
        this.cryptoLibName = cryptoLibName;
        this.key = key;
    }

    /** True when {@code sign} is this key's signature over {@code data}. */
    public boolean checkSign(byte[] data, byte[] sign) {
        try {
            Signature verifier = Signature.getInstance("Ed25519");
            verifier.initVerify(key);
            verifier.update(data);
            return verifier.verify(sign);
        } catch (SignatureException malformed) {
            return false;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException(e);
        }
    }

    public CryptoProvider getCryptoProvider() {
        return () -> cryptoLibName;
    }
}
