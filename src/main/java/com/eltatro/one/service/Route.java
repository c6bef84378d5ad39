/*
 * Describes a network route as a base address, a prefix length and an optional gateway. It tests
 * an address by masking it to the prefix and comparing the result with the stored address.
 * Equality and hashing cover all three fields, with a null gateway matching only another null.
 */
package com.eltatro.one.service;

import com.eltatro.one.util.InetAddressUtils;

import java.net.InetAddress;

public class Route {
    private final InetAddress address;
    private final int prefix;
    /**
     * Settable after construction, and it feeds hashCode, so a route should not be changed while
     * it sits in a hash-based collection.
     */
    private InetAddress gateway;

    public Route(InetAddress address, int prefix) {
        this.address = address;
        this.prefix = prefix;
    }

    public void setGateway(InetAddress gateway) {
        this.gateway = gateway;
    }

    public InetAddress getGateway() {
        return gateway;
    }

    /**
     * The comparison is exact, so this matches only if the stored address is already in the form
     * addressToRoute produces for this prefix.
     */
    public boolean belongsToRoute(InetAddress address) {
        InetAddress myAddr = InetAddressUtils.addressToRoute(address, prefix);
        return this.address.equals(myAddr);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Route)) {
            return false;
        }
        Route other = (Route) o;
        if (!address.equals(other.address)) {
            return false;
        }
        if (prefix != other.prefix) {
            return false;
        }
        if (gateway == null) {
            return other.gateway == null;
        }
        if (other.gateway == null) {
            return false;
        }

        return gateway.equals(other.gateway);
    }

    @Override
    public int hashCode() {
        int result = 17;
        result = 37 * result + address.hashCode();
        result = 37 * result + prefix;
        // A null gateway hashes as zero, which keeps hashing consistent with equals.
        result = 37 * result + ((gateway == null) ? 0 : gateway.hashCode());
        return result;
    }
}
