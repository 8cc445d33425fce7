/*
 * A single volatile static slot holding the SIPProvider, visible across threads.
 */
package packet;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;

public final class PacketWriter {
    public static volatile SIPProvider sipProvider;
}
