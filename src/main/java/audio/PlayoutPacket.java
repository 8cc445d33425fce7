/*
 * Holds one packet's bytes for playout; payloadOffset marks where RTP data starts in data, length
 * holds the payload start and offset the payload end, both relative to payloadOffset, and sequence
 * starts at -1.
 */
package audio;

public final class PlayoutPacket {
    public int offset = 0;
    public int length = 0;
    public int payloadOffset = 0;
    public int sequence = -1;
    public final byte[] data;

    public PlayoutPacket(int packetLength) {
        this.data = new byte[packetLength];
    }

    public final byte[] getData() {
        return this.data;
    }

    public final void setPayloadOffset(int payloadOffset) {
        this.payloadOffset = payloadOffset;
    }

    public final void setOffset(int offset) {
        this.offset = offset;
    }

    public final void setLength(int length) {
        this.length = length;
    }

    public final void setSequence(int sequence) {
        this.sequence = sequence;
    }
}
