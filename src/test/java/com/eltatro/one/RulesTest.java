/*
 * Unit checks on the app's parsing and model helpers: network ID parsing, IP family validation,
 * prefix masking and Route equality. They also cover planet storage in Base64 and the int codes
 * that enums are stored as. Each test calls the helpers directly with small fixed inputs.
 */
package com.eltatro.one;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.eltatro.one.model.DNSMode;
import com.eltatro.one.service.PlanetStorageService;
import com.eltatro.one.service.Route;
import com.eltatro.one.ui.NotificationsPermission;
import com.eltatro.one.util.InetAddressUtils;
import com.eltatro.one.util.NetworkIdUtils;

import java.net.InetAddress;

import org.junit.Test;

public class RulesTest extends AppTest {
    @Test
    public void networkIdsAreSixteenHexDigitsReadUnsigned() {
        // Mixed case passes; 15 or 17 digits and a non-hex 'g' all fail.
        assertTrue(NetworkIdUtils.isValidNetworkId("8056c2e21C000001"));
        assertFalse(NetworkIdUtils.isValidNetworkId("8056c2e21c00001"));
        assertFalse(NetworkIdUtils.isValidNetworkId("8056c2e21c0000011"));
        assertFalse(NetworkIdUtils.isValidNetworkId("8056c2e21c00000g"));
        // All 64 bits set must come back as -1, not overflow, so values with the top bit set parse
        // as the matching negative long.
        assertEquals(-1L, NetworkIdUtils.hexStringToLong("ffffffffffffffff"));
        assertEquals(0x8056c2e21c000001L, NetworkIdUtils.hexStringToLong("8056c2e21c000001"));
    }

    @Test
    public void addressesAreCheckedByFamily() {
        assertTrue(InetAddressUtils.isValidIPv4("10.0.0.53"));
        assertFalse(InetAddressUtils.isValidIPv4("10.0.0.256"));
        assertFalse(InetAddressUtils.isValidIPv4("fd00::53"));
        assertTrue(InetAddressUtils.isValidIPv6("fd00::53"));
        assertFalse(InetAddressUtils.isValidIPv6("10.0.0.53"));
    }

    @Test
    public void routesMaskAddressesToTheirPrefix() throws Exception {
        // 31 is 0001 1111; a /20 keeps only the top four bits of the third octet, giving 0001 0000
        // = 16, hence 10.147.16.0.
        assertEquals(InetAddress.getByName("10.147.16.0"), InetAddressUtils.addressToRoute(InetAddress.getByName("10.147.31.5"), 20));
        // Prefix 0 clears every bit.
        assertEquals(InetAddress.getByName("0.0.0.0"), InetAddressUtils.addressToRoute(InetAddress.getByName("10.147.31.5"), 0));
        // A /64 keeps the first four 16-bit groups and zeroes the rest.
        assertEquals(InetAddress.getByName("fd00:1:2:3::"), InetAddressUtils.addressToRoute(InetAddress.getByName("fd00:1:2:3:4:5:6:7"), 64));

        Route route = new Route(InetAddress.getByName("10.147.16.0"), 20);
        assertTrue(route.belongsToRoute(InetAddress.getByName("10.147.31.255")));
        assertFalse(route.belongsToRoute(InetAddress.getByName("10.147.32.1")));

        Route other = new Route(InetAddress.getByName("10.147.16.0"), 20);
        assertEquals(route, other);
        assertEquals(route.hashCode(), other.hashCode());
        // Equality includes the gateway and must fail in both directions when only one side has
        // one, then hold again once both match.
        other.setGateway(InetAddress.getByName("10.147.16.1"));
        assertNotEquals(route, other);
        assertNotEquals(other, route);
        route.setGateway(InetAddress.getByName("10.147.16.1"));
        assertEquals(route, other);
        // The prefix length takes part in equality as well.
        assertNotEquals(route, new Route(InetAddress.getByName("10.147.16.0"), 21));
    }

    @Test
    public void planetsAreReadAsBase64OrBase64Url() {
        // With no planet stored, the getter gives null.
        assertNull(PlanetStorageService.getPlanetStringInBase64(app()));
        // A space is accepted where '+' belongs, and the getter returns standard Base64.
        assertTrue(PlanetStorageService.storeFile(app(), " /8="));
        assertEquals("+/8=", PlanetStorageService.getPlanetStringInBase64(app()));
        // The URL-safe spelling of the same value reads back in the standard alphabet.
        assertTrue(PlanetStorageService.storeFile(app(), "-_8="));
        assertEquals("+/8=", PlanetStorageService.getPlanetStringInBase64(app()));
        // A lone character is not valid Base64, so storing fails and the earlier planet stays.
        assertFalse(PlanetStorageService.storeFile(app(), "A"));
        assertEquals("+/8=", PlanetStorageService.getPlanetStringInBase64(app()));
    }

    @Test
    public void storedIntsMapToTheirEnumsAndUnknownOnesThrow() {
        for (NotificationsPermission p : NotificationsPermission.values()) {
            // Every constant must survive toInt then fromInt unchanged.
            assertEquals(p, NotificationsPermission.fromInt(p.toInt()));
        }
        assertEquals(2, NotificationsPermission.DENIED_PERMISSION.toInt());
        // An int with no matching constant throws rather than returning null.
        assertThrows(RuntimeException.class, () -> NotificationsPermission.fromInt(3));
        for (DNSMode mode : DNSMode.values()) {
            assertEquals(mode, DNSMode.fromInt(mode.toInt()));
        }
        assertEquals(2, DNSMode.CUSTOM_DNS.toInt());
        assertThrows(RuntimeException.class, () -> DNSMode.fromInt(-1));
    }
}
