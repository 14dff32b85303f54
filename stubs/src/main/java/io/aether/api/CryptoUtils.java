// Stand-in for the outside API library: turns the API's key and sign types into the crypto library's.
package io.aether.api;

import io.aether.api.common.Key;
import io.aether.api.common.Sign;
import io.aether.crypto.CryptoKey;

public final class CryptoUtils {
    private CryptoUtils() {
    }

    public static CryptoKey of(Key key) {
        return new CryptoKey(key.getCryptoLib(), key.getData());
    }

    /** The signature bytes, as {@link io.aether.crypto.SignChecker#checkSign} takes them. */
    public static byte[] of(Sign sign) {
        return sign.getData();
    }
}
