/*
 * Validates address text with the commons-validator singleton and masks an IPv4 or IPv6 address
 * down to its route.
 */
package com.eltatro.one.util;

import org.apache.commons.validator.routines.InetAddressValidator;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class InetAddressUtils {
    public static boolean isValidIPv4(String address) {
        return InetAddressValidator.getInstance().isValidInet4Address(address);
    }

    public static boolean isValidIPv6(String address) {
        return InetAddressValidator.getInstance().isValidInet6Address(address);
    }

    /**
     * The address with every bit past the first prefix bits cleared.
     */
    public static InetAddress addressToRoute(InetAddress address, int prefix) {
        byte[] bytes = address.getAddress();
        for (int i = 0; i < bytes.length; i++) {
            int kept = Math.max(0, Math.min(8, prefix - 8 * i));
            bytes[i] &= (byte) (0xff << (8 - kept));
        }
        try {
            return InetAddress.getByAddress(bytes);
        } catch (UnknownHostException e) {
            // Only thrown for a wrong length, and the length is the address's own.
            throw new IllegalStateException(e);
        }
    }
}
