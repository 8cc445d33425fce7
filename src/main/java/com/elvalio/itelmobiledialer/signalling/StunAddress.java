/*
 * Wraps a host and port in an InetSocketAddress, compared by that address and printed with a
 * label.
 */
package com.elvalio.itelmobiledialer.signalling;

import java.net.InetSocketAddress;

public final class StunAddress
{
    public InetSocketAddress address;

    public StunAddress(String host, int port) {
        // InetSocketAddress tries to resolve the host name here, so construction may block on DNS.
        this.address = new InetSocketAddress(host, port);
    }

    @Override
    public final boolean equals(Object o) {
        return o != null && o instanceof StunAddress && ((StunAddress)o).address.equals(this.address);
    }

    @Override
    public final String toString() {
        return "StunAddress: " + this.address;
    }
}
