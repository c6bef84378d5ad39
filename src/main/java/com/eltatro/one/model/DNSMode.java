/*
 * Converts between the DNS choice and its stored int: toInt returns the id, and fromInt maps 0, 1
 * or 2 back to its constant and throws a RuntimeException for any other value.
 */
package com.eltatro.one.model;

/**
 * Each constant maps to the fixed int stored in NetworkConfig.dnsMode, so these ids must not be
 * renumbered.
 */
public enum DNSMode {
    NO_DNS(0),
    NETWORK_DNS(1),
    CUSTOM_DNS(2);

    private final int id;

    DNSMode(int id) {
        this.id = id;
    }

    public static DNSMode fromInt(int id) {
        switch (id) {
            case 0:
                return NO_DNS;
            case 1:
                return NETWORK_DNS;
            case 2:
                return CUSTOM_DNS;
        }
        throw new RuntimeException("Unhandled value: " + id);
    }

    public int toInt() {
        return this.id;
    }
}
