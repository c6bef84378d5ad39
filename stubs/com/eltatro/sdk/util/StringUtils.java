// Stand-in for the network engine's library (not available on these machines): how IDs and MAC
// addresses are written.
package com.eltatro.sdk.util;

public class StringUtils {
    /**
     * 16 lower-case hex digits.
     */
    public static String networkIdToString(long nwid) {
        return String.format("%016x", nwid);
    }

    /**
     * The low 48 bits as aa:bb:cc:dd:ee:ff.
     */
    public static String macAddressToString(long mac) {
        StringBuilder sb = new StringBuilder();
        for (int shift = 40; shift >= 0; shift -= 8) {
            if (sb.length() > 0) {
                sb.append(':');
            }
            sb.append(String.format("%02x", (mac >> shift) & 0xff));
        }
        return sb.toString();
    }
}
