/*
 * Builds one compact SIP INVITE with its SDP body from public fields the caller fills in, reading
 * the switch address and local IP from SIPProvider's static state. The SDP is assembled first so
 * that its length is known for the length header written last.
 */
package com.elvalio.itelmobiledialer.protocol.builder;

import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;

/**
 * The short INVITE (byteSaver above 2): compact header names (RFC 3261 7.3.3) and an SDP whose attributes
 * carry the media flags; what the caller left unset is left out.
 */
public final class InviteMessageBuilder {
    /**
     * String fields left null are left out of the message; localAddress is read as "ip:port", and
     * codec both selects the payload type and is written into the rtpmap line.
     */
    public String username, number, localAddress, codec, callId, imei, extraHeader, mediaEncodeExtension, otherEncodeExtension;
    public int payloadType, packetTimeMs, dummyBigFrame, rtpHeaderLength, audioSetting;
    public boolean randomLength, fixedPortMedia, useMediaEncoding, randomOutgoingPacket, duplicateOutgoingPacket, xorRtp,
            oneByteSequence, socialBypass;

    public ByteArray build() {
        String host = SIPProvider.switchAddress.getAddress().getHostAddress() + ":" + SIPProvider.switchAddress.getPort();
        String[] media = (localAddress == null ? SIPProvider.localIp + ":0" : localAddress).split(":");
        // Payload type: PCMA gives 8, G729 takes payloadType as set, and any other codec (or null)
        // gives 0.
        int pt = "PCMA".equals(codec) ? 8 : "G729".equals(codec) ? payloadType : 0;
        StringBuilder sdp = new StringBuilder("v=0\r\nc=IN IP4 ").append(media[0]).append("\r\nm=audio ").append(media[1])
                .append(" RTP/AVP ").append(pt).append(" 101\r\na=rtpmap:").append(pt).append(' ').append(codec).append("/8000\r\na=ptime:").append(packetTimeMs).append("\r\n");
        // Each pair is an SDP attribute name and its value, and a null value means unset, so zero
        // ints and false flags drop out; e.g. audioSetting 3 and xorRtp true give a=x-audio:3 and
        // a=x-xor:1.
        String[][] flags = {{"x-enc", mediaEncodeExtension}, {"x-ext", otherEncodeExtension}, {"x-audio", audioSetting == 0 ? null : "" + audioSetting},
                {"x-bigframe", dummyBigFrame == 0 ? null : "" + dummyBigFrame}, {"x-rtphdr", rtpHeaderLength == 0 ? null : "" + rtpHeaderLength},
                {"x-randlen", randomLength ? "1" : null}, {"x-fixedport", fixedPortMedia ? "1" : null}, {"x-mediaenc", useMediaEncoding ? "1" : null},
                {"x-randpkt", randomOutgoingPacket ? "1" : null}, {"x-dup", duplicateOutgoingPacket ? "1" : null}, {"x-xor", xorRtp ? "1" : null},
                {"x-seq1", oneByteSequence ? "1" : null}, {"x-social", socialBypass ? "1" : null}};
        for (String[] f : flags) if (f[1] != null) sdp.append("a=").append(f[0]).append(':').append(f[1]).append("\r\n");
        // Compact header forms: v is Via, f is From, t is To, and below i is Call-ID, c is
        // Content-Type and l is Content-Length.
        ByteArray b = new ByteArray(1500).append("INVITE sip:").append(number).append('@').append(host).append(" SIP/2.0\r\nv: SIP/2.0/UDP ")
                .append(SIPProvider.localIp).append(";rport\r\nf: <sip:").append(username).append('@').append(host).append(">\r\nt: <sip:")
                .append(number).append('@').append(host).append(">\r\n");
        if (callId != null) b.append("i: ").append(callId).append("\r\n");
        b.append("CSeq: 1 INVITE\r\n");
        if (imei != null) b.append("X-IMEI: ").append(imei).append("\r\n");
        if (extraHeader != null) b.append(extraHeader);
        // The l: value is sdp.length(), a count of chars.
        return b.append("c: application/sdp\r\nl: ").append(sdp.length()).append("\r\n\r\n").append(sdp.toString());
    }
}
