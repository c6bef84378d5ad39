// Stand-in for the network engine's library (not available on these machines): the statuses the
// status tab shows.
package com.eltatro.sdk;

public enum VirtualNetworkStatus {
    NETWORK_STATUS_REQUESTING_CONFIGURATION,
    NETWORK_STATUS_OK,
    NETWORK_STATUS_ACCESS_DENIED,
    NETWORK_STATUS_NOT_FOUND,
    NETWORK_STATUS_PORT_ERROR,
    NETWORK_STATUS_CLIENT_TOO_OLD,
    NETWORK_STATUS_AUTHENTICATION_REQUIRED
}
