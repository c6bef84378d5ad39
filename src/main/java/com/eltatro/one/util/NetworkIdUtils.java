/*
 * Checks and parses the hex text of a network ID; parse only text that passed isValidNetworkId,
 * since parseUnsignedLong throws NumberFormatException on non-hex or overlong input.
 */
package com.eltatro.one.util;

public class NetworkIdUtils {
    /**
     * A network ID is exactly 16 hex digits.
     */
    public static boolean isValidNetworkId(String networkId) {
        return networkId != null && networkId.matches("[0-9a-fA-F]{16}");
    }

    /**
     * Reads the digits as an unsigned 64-bit number, so "ffffffffffffffff" is -1.
     */
    public static long hexStringToLong(String hex) {
        return Long.parseUnsignedLong(hex, 16);
    }
}
