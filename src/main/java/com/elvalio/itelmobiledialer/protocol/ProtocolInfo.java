/*
 * Parses one protocol-list entry into an extension and its addresses, and turns "host:port"
 * strings into socket addresses.
 */
package com.elvalio.itelmobiledialer.protocol;

import com.elvalio.itelmobiledialer.signalling.StunInfo;

import java.io.Serializable;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

/** One entry of the 0x9071 protocol list: "extension@ip:port,ip:port". */
public final class ProtocolInfo implements Serializable {
    public final String extension;
    private final ArrayList<String> addresses = new ArrayList<>();

    public ProtocolInfo(String s) {
        int at = s.indexOf('@');
        extension = (at < 0 ? s : s.substring(0, at)).trim();
        // For example, "101@hostA:5060, ,hostB:5070" gives "101" and two addresses; blank items
        // are dropped. With no "@", the whole string is the extension and there are no addresses.
        if (at >= 0) for (String a : s.substring(at + 1).split(",")) if (!a.trim().isEmpty()) addresses.add(a.trim());
    }

    public List<String> getAddressList() { return addresses; }

    public static InetSocketAddress getSocketAddress(String address) { return getSocketAddress(address, 0); }

    /** The address with its port moved on by portOffset. */
    public static InetSocketAddress getSocketAddress(String address, int portOffset) {
        // lastIndexOf takes the port after the final colon; "hostA:5060" with offset 2 gives port
        // 5062.
        int c = address.lastIndexOf(':');
        return new InetSocketAddress(address.substring(0, c), Integer.parseInt(address.substring(c + 1)) + portOffset);
    }

    public static boolean shouldUseRandomPort(StunInfo info) {
        // Decided only by whether the current signalling extension starts with "1".
        return info.getCurrentSignalingExtension().startsWith("1");
    }
}
