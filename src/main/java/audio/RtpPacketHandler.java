/*
 * Turns each received media datagram into a PlayoutPacket for MediaDataPlayer, and starts and
 * stops playback around a call. onPacketReceived first undoes the configured media encoding
 * extension in place and strips any length-prefixed header and trimming. It then recovers the
 * sequence number, either from the packet tail in byte-saver mode or from the RTP header, computes
 * the payload bounds and enqueues the packet. startPlayback copies the per-call settings into the
 * fields onPacketReceived depends on, so it must run before packets are handled; pausePlayback and
 * stopRingback undo the audio and receiver state. The static counters are shared with the player
 * under this class's lock.
 */
package audio;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import androidx.constraintlayout.core.widgets.analyzer.Extension121Codec;

import colorstate.Extension117Codec;

import com.elvalio.itelmobiledialer.protocol.builder.ByteFields;
import com.elvalio.itelmobiledialer.protocol.builder.ConnectionWatchdog;
import com.elvalio.itelmobiledialer.protocol.builder.DialerSettings;
import com.elvalio.itelmobiledialer.protocol.builder.Extension112Codec;
import com.elvalio.itelmobiledialer.protocol.builder.Extension130Codec;
import com.elvalio.itelmobiledialer.protocol.builder.Extension131Header;
import com.elvalio.itelmobiledialer.protocol.builder.Extension132Codec;
import com.elvalio.itelmobiledialer.protocol.builder.Extension133Codec;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunProvider;

import extension.Extension127Header;
import logging.Logger2;
import media.receiver.PacketReceiverThread;

import java.io.IOException;
import java.io.InputStream;
import java.net.DatagramPacket;

public final class RtpPacketHandler {
    public SIPProvider sipProvider;
    public MediaDataPlayer mediaDataPlayer;
    public PacketReceiverThread packetReceiver;
    public ConnectionWatchdog protocolDecoder;
    /**
     * When enableSocialBypass is 1 and this flag is false, startPlayback returns before starting a
     * receiver, and pausePlayback and stopRingback leave the receiver alone.
     */
    public boolean socialBypassActive;
    /**
     * Nonzero means packets carry only the low sequence byte, and the high byte is rebuilt here.
     */
    public int oneByteSequence;
    /**
     * Set when a low byte of 20 or less is seen; cleared once a low byte between 21 and 50 follows
     * and the high byte advances.
     */
    public boolean sequenceWrapped;
    /**
     * Base value for the rebuilt high sequence byte, advanced by one after each observed wrap of
     * the low byte.
     */
    public int ringbackPhase;
    /**
     * Nonzero enables stripping of the trailing marker that duplicated packets carry.
     */
    public int duplicateOutgoing;
    /**
     * Bytes in front of the RTP header; queued packets use it as payloadOffset.
     */
    public int rtpHeaderLength;
    public int xorEnabled;
    /**
     * Incremented once per decoded frame by MediaDataPlayer.decodeAndPlay.
     */
    public static volatile int decodedCount;
    /**
     * Locks on the class, the same lock the player holds when it adds to lostCount.
     */
    public static synchronized int getLostCount() {
        return lostCount;
    }

    public static synchronized void resetLostCount() {
        lostCount = 0;
    }

    public static volatile int lostCount;

    public static synchronized void resetDecodedCount() {
        decodedCount = 0;
    }

    /**
     * Changes where the sequence is read from and how the payload bounds are computed.
     */
    public boolean byteSaverEnabled;

    /**
     * Resets lastPlayedSequence so the first packet after resuming is neither counted as a gap nor
     * dropped as old. It then pauses the track, restores the saved audio mode and clears the
     * queue. A failure in those steps is printed and does not stop the receiver from being paused.
     */
    public final void pausePlayback() {
        MediaDataPlayer.lastPlayedSequence = -1;
        MediaDataPlayer player = this.mediaDataPlayer;
        try {
            MediaDataPlayer.lastPlayedSequence = -1;
            AudioTrack track = player.audioTrack;
            if (track != null && track.getState() == AudioTrack.STATE_INITIALIZED) {
                player.audioTrack.pause();
                player.audioManager.setMode(player.savedAudioMode);
            }
            player.packetQueue.reset();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (StunProvider.getStunInfo2().enableSocialBypass != 1 || this.socialBypassActive) {
            PacketReceiverThread receiver = this.packetReceiver;
            if (receiver != null) {
                receiver.paused = true;
            }
        }
    }

    /**
     * Synchronized so packets are handled one at a time and the rebuild state (ringbackPhase,
     * sequenceWrapped) changes in arrival order.
     */
    public final synchronized void onPacketReceived(DatagramPacket datagramPacket) {
        // undo the media encoding extension before the RTP packet is parsed
        if (!StunProvider.getStunInfo2().mediaEncodeExtension.isEmpty()) {
            if (StunProvider.getStunInfo2().mediaEncodeExtension.toString().equals("112")
                    || StunProvider.getStunInfo2().mediaEncodeExtension.toString().equals("113")) {
                // The extension decoders return the new length, which replaces the datagram
                // length.
                datagramPacket.setLength(Extension112Codec.decode(datagramPacket.getData(), datagramPacket.getLength()));
            } else if (StunProvider.getStunInfo2().mediaEncodeExtension.toString().equals("114")) {
                datagramPacket.setLength(this.protocolDecoder.decode(datagramPacket.getData(), datagramPacket.getOffset(), datagramPacket.getLength()));
            } else if (StunProvider.getStunInfo2().mediaEncodeExtension.toString().equals("115")) {
                datagramPacket.setLength(DialerSettings.decode(datagramPacket.getData(), datagramPacket.getOffset(), datagramPacket.getLength()));
            } else if (StunProvider.getStunInfo2().mediaEncodeExtension.toString().equals("117")) {
                datagramPacket.setLength(Extension117Codec.decode(datagramPacket.getData(), datagramPacket.getOffset(), datagramPacket.getLength()));
            } else if (StunProvider.getStunInfo2().mediaEncodeExtension.toString().equals("118")) {
                byte[] data = datagramPacket.getData();
                int offset = datagramPacket.getOffset();
                int length = datagramPacket.getLength();
                // Removes a 52-byte prefix by shifting the rest to the front.
                int remaining = length - 52;
                if (remaining >= 0) {
                    System.arraycopy(data, offset + 52, data, offset, remaining);
                }
                datagramPacket.setLength(length - 52);
            } else if (StunProvider.getStunInfo2().mediaEncodeExtension.toString().equals("119")) {
                datagramPacket.setLength(this.sipProvider.extension119Codec.decode(datagramPacket.getData(), datagramPacket.getOffset(), datagramPacket.getLength()));
            } else if (StunProvider.getStunInfo2().mediaEncodeExtension.toString().equals("120")) {
                byte[] data = datagramPacket.getData();
                int offset = datagramPacket.getOffset();
                int length = datagramPacket.getLength();
                // Shifts the data left by 16 bytes, dropping a 16-byte prefix; a 100-byte datagram
                // becomes 84 bytes.
                for (int i = offset; i < offset + length - 16; i++) {
                    data[i] = data[i + 16];
                }
                datagramPacket.setLength(length - 16);
            } else if (StunProvider.getStunInfo2().mediaEncodeExtension.toString().equals("121")) {
                datagramPacket.setLength(Extension121Codec.decode(datagramPacket.getData(), datagramPacket.getOffset(), datagramPacket.getLength()));
            } else if (StunProvider.getStunInfo2().mediaEncodeExtension.toString().equals("122")) {
                byte[] data = datagramPacket.getData();
                int offset = datagramPacket.getOffset();
                int length = datagramPacket.getLength();
                for (int i = offset; i < offset + length - 30; i++) {
                    data[i] = data[i + 30];
                }
                datagramPacket.setLength(length - 30);
            } else if (StunProvider.getStunInfo2().mediaEncodeExtension.toString().equals("123")) {
                datagramPacket.setLength(this.sipProvider.extension123Codec.decode(datagramPacket.getData(), datagramPacket.getOffset(), datagramPacket.getLength()));
            } else if (StunProvider.getStunInfo2().mediaEncodeExtension.toString().equals("124")) {
                datagramPacket.setLength(this.sipProvider.extension124Codec.decode(datagramPacket.getData(), datagramPacket.getOffset(), datagramPacket.getLength()));
            } else if (StunProvider.getStunInfo2().mediaEncodeExtension.toString().equals("125")) {
                byte[] data = datagramPacket.getData();
                int offset = datagramPacket.getOffset();
                int length = datagramPacket.getLength();
                // Each output byte is the byte 57 places later minus 1, and the length drops by
                // 58, so a 57-byte prefix and the final byte are both dropped.
                for (int i = offset; i < offset + length - 58; i++) {
                    data[i] = (byte) (data[i + 57] - 1);
                }
                datagramPacket.setLength(length - 58);
            } else if (StunProvider.getStunInfo2().mediaEncodeExtension.toString().equals("126")) {
                byte[] data = datagramPacket.getData();
                int offset = datagramPacket.getOffset();
                int length = datagramPacket.getLength() - 18;
                System.arraycopy(data, offset + 18, data, offset, length);
                datagramPacket.setLength(length);
            } else if (StunProvider.getStunInfo2().mediaEncodeExtension.toString().equals("127")) {
                Extension127Header header = this.sipProvider.extension127Header;
                byte[] data = datagramPacket.getData();
                int offset = datagramPacket.getOffset();
                int length = datagramPacket.getLength();
                // Saves a field read at offset 8 into the shared extension127Header before
                // dropping a 21-byte prefix.
                header.headerValue = ByteFields.readField(data, offset + 8);
                length = length - 21;
                System.arraycopy(data, offset + 21, data, offset, length);
                datagramPacket.setLength(length);
            } else if (StunProvider.getStunInfo2().mediaEncodeExtension.toString().equals("128")) {
                byte[] data = datagramPacket.getData();
                int offset = datagramPacket.getOffset();
                int length = datagramPacket.getLength();
                for (int i = offset; i < offset + length - 10; i++) {
                    data[i] = data[i + 10];
                }
                datagramPacket.setLength(length - 10);
            } else if (StunProvider.getStunInfo2().mediaEncodeExtension.toString().equals("129")) {
                byte[] data = datagramPacket.getData();
                int offset = datagramPacket.getOffset();
                int length = datagramPacket.getLength() - 36;
                System.arraycopy(data, offset + 36, data, offset, length);
                datagramPacket.setLength(length);
            } else if (StunProvider.getStunInfo2().mediaEncodeExtension.toString().equals("130")) {
                datagramPacket.setLength(Extension130Codec.decode(datagramPacket.getData(), datagramPacket.getOffset(), datagramPacket.getLength()));
            } else if (StunProvider.getStunInfo2().mediaEncodeExtension.toString().equals("131")) {
                Extension131Header header = this.sipProvider.extension131Header;
                byte[] data = datagramPacket.getData();
                int offset = datagramPacket.getOffset();
                int length = datagramPacket.getLength();
                // Stores byte 1 and a field read at offset 2 in the shared header, then drops a
                // 43-byte prefix.
                header.typeByte = data[offset + 1];
                header.headerValue = ByteFields.readHeaderField(data, offset + 2);
                length = length - 43;
                System.arraycopy(data, offset + 43, data, offset, length);
                datagramPacket.setLength(length);
            } else if (SIPProvider.getSettings().mediaEncodeExtension.toString().equals("132")) {
                datagramPacket.setLength(Extension132Codec.decode(datagramPacket.getData(), datagramPacket.getOffset(), datagramPacket.getLength()));
            } else if (SIPProvider.getSettings().mediaEncodeExtension.toString().equals("133")) {
                datagramPacket.setLength(Extension133Codec.decode(datagramPacket.getData(), datagramPacket.getOffset(), datagramPacket.getLength()));
            } else if (SIPProvider.getSettings().mediaEncodeExtension.toString().equals("134")) {
                // Extension 134 leaves the length unchanged.
                int length = datagramPacket.getLength();
                datagramPacket.setLength(length);
            }
        }


        // Ten spare bytes leave room for the high sequence byte that one-byte-sequence mode
        // appends.
        PlayoutPacket playoutPacket = new PlayoutPacket(datagramPacket.getLength() + 10);

        int length = datagramPacket.getLength();
        // Bytes 2–3 hold a big-endian count of trailing bytes to discard, and the first 4 bytes
        // are dropped too. For example, a 200-byte datagram with count 20 keeps the 176 bytes that
        // start at index 4. This step is skipped when no extension is set, when mediaHeaderMode is
        // negative, or when the extension starts with "5".
        if (!SIPProvider.getSettings().mediaEncodeExtension.isEmpty() && this.sipProvider.mediaHeaderMode >= 0 && !SIPProvider.getSettings().mediaEncodeExtension.toString().startsWith("5")) {
            byte byte1 = datagramPacket.getData()[2];
            byte byte2 = datagramPacket.getData()[3];
            int extensionLength = (byte1 & 255) << 8 | byte2 & 255;
            // A count larger than the bytes after the 4-byte prefix drops the packet.
            if (extensionLength > datagramPacket.getLength() - 4) {
                return;
            }
            System.arraycopy(datagramPacket.getData(), 4, playoutPacket.getData(), 0, datagramPacket.getLength() - 4 - extensionLength);
            length = datagramPacket.getLength() - 4 - extensionLength;
        } else {
            System.arraycopy(datagramPacket.getData(), 0, playoutPacket.getData(), 0, datagramPacket.getLength());
        }
        if (this.socialBypassActive && !SIPProvider.getSettings().mediaEncodeExtension.isEmpty() && !SIPProvider.getSettings().mediaEncodeExtension.toString().startsWith("5")) {
            // Under an active bypass, media is sent to whatever address the latest packet came
            // from.
            sipProvider.updateMediaAddress(datagramPacket.getSocketAddress());
        }

        // Packets longer than 1500 bytes are dropped after copying.
        if (length > 1500) {
            return;
        }

        int sequenceHigh;
        byte sequenceLow;
        if (this.byteSaverEnabled) {
            // strip the trailing ..., 253, 254, 255 marker of duplicated packets
            if (this.duplicateOutgoing != 0 && (playoutPacket.getData()[length - 1] & 255) == 255) {
                int markerIndex = length - 2;
                if ((playoutPacket.getData()[markerIndex] & 255) == 254) {
                    int step = 1;
                    while (true) {
                        int index = markerIndex - step;
                        if ((playoutPacket.getData()[index] & 255) != 254 - step) {
                            length = index + 1;
                            break;
                        }
                        step++;
                    }
                }
            }

            // Every byte after the first is XORed with byte 0; byte 0 itself is left unchanged.
            if (this.xorEnabled != 0) {
                for (int i = 1; i < length; i++) {
                    playoutPacket.getData()[i] = (byte) (playoutPacket.getData()[i] ^ playoutPacket.getData()[0]);
                }
            }

            // Works on the datagram, not the playout copy. Bytes from rtpHeaderLength + 2 onward
            // are XORed with the byte at rtpHeaderLength; bytes +2 and +3 then give the length of
            // random trailing bytes. Four bytes after the prefix and that tail are removed. For
            // example, a 120-byte datagram with rtpHeaderLength 0 and a random length of 16 keeps
            // 100 bytes copied from index 4.
            if (SIPProvider.getSettings().dialerMaxRandomLength > 0 && SIPProvider.getSettings().dialerMaxRandomLength - SIPProvider.getSettings().dialerMinRandomLength > 0 && (SIPProvider.getSettings().useFixedPortMedia != 1 || SIPProvider.getSettings().randomOutgoingPacket)) {
                for (int i = this.rtpHeaderLength + 2; i < datagramPacket.getLength(); i++) {
                    datagramPacket.getData()[i] = (byte) ((datagramPacket.getData()[i] ^ datagramPacket.getData()[this.rtpHeaderLength]) & 255);
                }

                byte byte4 = datagramPacket.getData()[this.rtpHeaderLength + 2];
                byte byte5 = datagramPacket.getData()[this.rtpHeaderLength + 3];
                int randomLength = (byte4 & 255) << 8 | byte5 & 255;
                if (randomLength > datagramPacket.getLength() - 4 - this.rtpHeaderLength) {
                    return;
                }
                System.arraycopy(datagramPacket.getData(), 4 + this.rtpHeaderLength, playoutPacket.getData(), this.rtpHeaderLength, datagramPacket.getLength() - 4 - randomLength - this.rtpHeaderLength);
                length = datagramPacket.getLength() - 4 - randomLength;
            }

            // rebuild the high byte of a one-byte sequence number
            if (this.oneByteSequence != 0) {
                byte lastByte = playoutPacket.getData()[length - 1];
                int highByte = this.ringbackPhase;
                int lowByte = lastByte & 255;
                if (lowByte <= 20) {
                    highByte++;
                    this.sequenceWrapped = true;
                } else if (lowByte <= 50 && this.sequenceWrapped) {
                    highByte++;
                    this.ringbackPhase = highByte;
                    this.sequenceWrapped = false;
                }

                highByte--;
                // Appending the high byte puts the sequence in the last two bytes, with the high
                // byte last, which is the layout the two reads below expect.
                playoutPacket.getData()[length] = (byte) (highByte & 255);
                length++;
            }

            sequenceHigh = (playoutPacket.getData()[length - 1] & 255) << 8;
            sequenceLow = playoutPacket.getData()[length - 2];
        } else {
            // the RTP header starts after the rtpHeaderLength fake prefix
            sequenceHigh = (playoutPacket.getData()[this.rtpHeaderLength + 2] & 255) << 8;
            sequenceLow = playoutPacket.getData()[this.rtpHeaderLength + 3];
        }

        // Masking with 255 stops the signed low byte from extending its sign into the high bits.
        int sequence = sequenceHigh | sequenceLow & 255;
        if (this.mediaDataPlayer.hasSequence(sequence)) {
            int payloadStart = 0;
            // Bounds are relative to rtpHeaderLength. Byte-saver payloads start at 0 and exclude
            // the two trailing sequence bytes; otherwise the 12-byte fixed RTP header is skipped.
            int payloadEnd = length - this.rtpHeaderLength;
            if (this.byteSaverEnabled) {
                payloadEnd -= 2;
            } else {
                payloadStart = 12;
                // RTP padding bit set: the last byte holds the padding length
                if ((playoutPacket.getData()[this.rtpHeaderLength] & 32) > 0) {
                    if (payloadEnd <= payloadStart) {
                        return;
                    }
                    int padding = playoutPacket.getData()[this.rtpHeaderLength + payloadEnd - 1] & 255;
                    if (padding > payloadEnd - payloadStart) {
                        return;
                    }
                    payloadEnd -= padding;
                }
            }

            // length holds the payload start and offset holds the payload end; MediaDataPlayer.run
            // reads them in that sense.
            playoutPacket.setLength(payloadStart);
            playoutPacket.setOffset(payloadEnd);
            playoutPacket.setPayloadOffset(this.rtpHeaderLength);
            playoutPacket.setSequence(sequence);

            try {
                this.mediaDataPlayer.enqueue(playoutPacket);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Shuts the receiver down and clears it so the next startPlayback creates a fresh thread,
     * under the same bypass condition as pausePlayback.
     */
    public final void stopRingback() {
        if (StunProvider.getStunInfo2().enableSocialBypass != 1 || this.socialBypassActive) {
            if (this.packetReceiver != null) {
                this.packetReceiver.shutdown();
                this.packetReceiver = null;
            }
        }
    }

    /**
     * Copies the per-call STUN settings into fields, empties the queue, recreates the track if it
     * is missing or uninitialized, flushes leftover samples, starts it and loads the ringback
     * asset. It then switches to communication mode and makes sure a receiver thread is running on
     * the current media socket.
     */
    public final void startPlayback() {
        this.byteSaverEnabled = StunProvider.getStunInfo2().byteSaver > 0;
        this.xorEnabled = StunProvider.getStunInfo2().useXorRTP;
        this.duplicateOutgoing = StunProvider.getStunInfo2().duplicateOutgoingPacket;
        this.oneByteSequence = StunProvider.getStunInfo2().useOneByteSequence;
        this.rtpHeaderLength = StunProvider.getStunInfo2().getRtpHeaderLength();
        this.mediaDataPlayer.packetQueue.reset();
        MediaDataPlayer player = this.mediaDataPlayer;
        player.frameCounter = 0;
        if (player.audioTrack == null || player.audioTrack.getState() == AudioTrack.STATE_UNINITIALIZED) {
            player.audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT) * 2, AudioTrack.MODE_STREAM);
        }

        if (player.audioTrack != null) {
            player.audioTrack.flush();
            player.audioTrack.play();
            InputStream is = null;
            try {
                is = player.provider.context.getAssets().open("rbt.g729");
                player.ringbackLength = is.available();
                byte[] data = new byte[player.ringbackLength];
                is.read(data);

                player.ringbackAudio = data;
            } catch (IOException e) {
                e.printStackTrace();
                player.ringbackAudio = null;
            } finally {
                try {
                    if (is != null) is.close();
                } catch (IOException ignored) {
                }
            }

            // The mode is saved before switching so pausePlayback can restore it. The switch is
            // skipped while playback is disabled.
            player.savedAudioMode = player.audioManager.getMode();
            Logger2.info("tomas testing here first  %s", Integer.valueOf(player.savedAudioMode));
            if (!PlaybackState.playbackDisabled) {
                player.audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            }
        }


        if (StunProvider.getStunInfo2().enableSocialBypass == 1 && !this.socialBypassActive) {
            return;
        }

        // A new receiver is made only when there is none or the old thread has ended; setSocket
        // below always runs, so an existing receiver picks up the current socket.
        if (this.packetReceiver == null || !this.packetReceiver.isAlive()) {
            this.packetReceiver = new PacketReceiverThread(this.sipProvider, this.mediaDataPlayer, this, this.sipProvider.mediaSocket);
            this.packetReceiver.start();
        }

        this.packetReceiver.setSocket(this.sipProvider.mediaSocket);
    }
}
