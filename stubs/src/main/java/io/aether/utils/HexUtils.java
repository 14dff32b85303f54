// Stand-in for the outside utility library.
package io.aether.utils;

import java.util.HexFormat;

public final class HexUtils {
    private HexUtils() {
    }

    public static String toHexString(byte[] data) {
        return HexFormat.of().formatHex(data);
    }
}
