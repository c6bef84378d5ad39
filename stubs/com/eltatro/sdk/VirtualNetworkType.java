// Stand-in for the network engine's library (not available on these machines): the network types
// the status tab shows.
package com.eltatro.sdk;

public enum VirtualNetworkType {
    NETWORK_TYPE_PRIVATE,
    NETWORK_TYPE_PUBLIC
}
