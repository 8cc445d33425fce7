/*
 * Runs a dedicated playback thread that takes queued RTP packets, splits each payload into codec
 * frames, decodes them to 16-bit PCM and writes the samples to an 8 kHz mono voice-call
 * AudioTrack. The same samples are also fed to the echo canceller. The constructor builds the
 * track, decoders and jitter queue, then starts the thread at once, so callers only hand in
 * packets through enqueue. RtpPacketHandler parses incoming datagrams, checks hasSequence and
 * enqueues; between calls it also resets the queue and replaces the track. The static
 * lastPlayedSequence and the decoded and lost counters in RtpPacketHandler are shared by both
 * classes.
 */
package audio;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Process;

import com.elvalio.itelmobiledialer.media.AudioInterface;
import com.elvalio.itelmobiledialer.media.PriorityPacketQueue;
import com.elvalio.itelmobiledialer.media.WebRTCEchoCanceller;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunProvider;

import logging.Logger2;

public final class MediaDataPlayer extends Thread {
    /**
     * Singleton set by getInstance; later calls return this object whatever provider they pass.
     */
    public static MediaDataPlayer instance;
    /**
     * Capacity of the jitter queue. The constructor overwrites the initial 100 with 20 when a
     * media encoding extension is configured, or with 30 otherwise.
     */
    public static int packetQueueSize = 100;
    /**
     * Sequence of the last packet played to its end, or -1 when nothing has played since a reset.
     * It is volatile because RtpPacketHandler resets it from another thread while run reads and
     * writes it.
     */
    public static volatile int lastPlayedSequence = -1;
    /**
     * 800-byte scratch copy of the current frame. A longer frame is not copied, but it is still
     * decoded straight from the source array.
     */
    public final byte[] frameBuffer;
    public final SIPProvider provider;
    public final WebRTCEchoCanceller echoCanceller;
    public final PriorityPacketQueue packetQueue;
    public final AudioManager audioManager;
    public final AudioInterface audioInterface;
    public final ConfigValue pcmDecoder;
    public final CodecDecoder codecDecoder;
    /**
     * Holds one decoded frame; it has room for 480 samples, but only the first 80 are written to
     * the track each time.
     */
    public final short[] pcmBuffer = new short[480];
    public AudioTrack audioTrack;
    public volatile boolean running = false;
    public int ringbackPosition = 0;
    public int ringbackLength = 0;
    /**
     * Frames counted in the previous played packet; run adds this figure to the lost count when a
     * sequence gap appears.
     */
    public int framesInPacket;
    /**
     * Whole ringback asset loaded by RtpPacketHandler.startPlayback, or null if loading failed, in
     * which case playRingbackFrame returns at once.
     */
    public byte[] ringbackAudio;
    /**
     * AudioManager mode captured before startPlayback switches to communication mode;
     * pausePlayback restores it.
     */
    public int savedAudioMode;

    public MediaDataPlayer(SIPProvider provider) {
        super("MediaDataPlayer");
        this.frameBuffer = new byte[800];
        float maxVolume = AudioTrack.getMaxVolume();
        this.provider = provider;
        this.audioManager = (AudioManager) provider.context.getSystemService(Context.AUDIO_SERVICE);
        this.echoCanceller = WebRTCEchoCanceller.create(this.audioManager);
        this.audioInterface = AudioInterface.create();
        this.pcmDecoder = ConfigValue.getInstance();
        this.codecDecoder = CodecDecoder.getInstance();
        // The stream buffer is twice the platform minimum for 8 kHz mono 16-bit output.
        this.audioTrack = new AudioTrack(AudioManager.STREAM_VOICE_CALL, 8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, AudioTrack.getMinBufferSize(8000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT) * 2, AudioTrack.MODE_STREAM);
        this.audioTrack.setStereoVolume(maxVolume, maxVolume);
        int jitterBufferLength = StunProvider.getStunInfo2().jitterBufferLength;
        // A configured encoding extension shrinks the queue from 30 to 20 packets.
        packetQueueSize = StunProvider.getStunInfo2().mediaEncodeExtension != null
                && !StunProvider.getStunInfo2().mediaEncodeExtension.isEmpty() ? 20 : 30;
        this.packetQueue = new PriorityPacketQueue(packetQueueSize, 800, jitterBufferLength);
        // Starting last means every final field above is assigned before run can read it, because
        // writes before start() happen-before the new thread runs.
        start();
    }

    /**
     * Synchronized so that concurrent first calls create only one player and therefore only one
     * playback thread.
     */
    public static synchronized MediaDataPlayer getInstance(SIPProvider provider) {
        if (instance == null) {
            instance = new MediaDataPlayer(provider);
        }
        return instance;
    }

    public final void enqueue(PlayoutPacket packet) {
        this.packetQueue.enqueue(packet);
    }

    /**
     * RtpPacketHandler enqueues a packet only when the queue's isUniqueSequence returns true for
     * its sequence.
     */
    public final boolean hasSequence(int sequence) {
        return this.packetQueue.isUniqueSequence(sequence);
    }

    // Plays the next 10-byte frame of the bundled ringback tone.
    public final void playRingbackFrame() {
        if (this.ringbackAudio == null) {
            return;
        }
        try {
            Thread.sleep(5L);
        } catch (Exception e) {
            // interrupted; play the frame anyway
        }
        // Decodes 10 bytes at the current position into pcmBuffer, then writes 80 samples and
        // feeds the same samples to the echo canceller.
        this.audioInterface.decode(this.ringbackAudio, this.ringbackPosition, 10, this.pcmBuffer, this.frameCounter);
        this.audioTrack.write(this.pcmBuffer, 0, 80);
        this.echoCanceller.feedPlayerDataPJ(this.pcmBuffer, 1);
        int position = this.ringbackPosition;
        // Wraps to the start once the last whole frame has played. For example, with a length of
        // 100 the positions run 0, 10, …, 90; at 90 the test 90 < 90 fails, so the next frame
        // starts at 0.
        if (position < this.ringbackLength - 10) {
            position += 10;
        } else {
            position = 0;
        }
        this.ringbackPosition = position;
        // frameCounter is passed to the decoder and reset to 0 after every ringback frame.
        this.frameCounter = 0;
        // Restarts the track if it is stopped or paused, so ringback becomes audible without
        // waiting for call audio.
        if (this.audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
            this.audioTrack.play();
        }
    }

    /**
     * Decodes one frame of frameLen bytes starting at byteCursor, using the decoder chosen by
     * SIPProvider.codecType. It may amplify the result, then writes 80 samples when the track is
     * playing and finally sets the track's play or pause state.
     */
    public final void decodeAndPlay(byte[] source, int byteCursor, int frameLen) {
        Logger2.info("Codec Type: " + SIPProvider.codecType + " length: " + frameLen);
        // Copies only when the frame fits both frameBuffer and the source. The decoders below read
        // source directly, not frameBuffer.
        if (frameLen <= this.frameBuffer.length && frameLen + byteCursor <= source.length) {
            System.arraycopy(source, byteCursor, this.frameBuffer, 0, frameLen);
        }
        // While playback is disabled the frame is neither counted nor decoded.
        if (PlaybackState.playbackDisabled) {
            return;
        }

        try {
            // Uses the RtpPacketHandler class lock, the same lock its static synchronized getters
            // and resets hold.
            synchronized (RtpPacketHandler.class) {
                ++RtpPacketHandler.decodedCount;
            }

            // The thrown exception jumps to the catch below, so for codec 120 the frame is counted
            // but nothing is decoded or written, and frameCounter is still reset.
            if (SIPProvider.codecType == 120) {
                // no decoder is set up for codec 120 here
                throw new NullPointerException();
            }
            // Order matters: types 18, 8 and 0 are tested first, and any other type with a 10-byte
            // frame goes to audioInterface before 9818 and 9018 are checked.
            if (SIPProvider.codecType == 18) {
                this.audioInterface.decode(source, byteCursor, frameLen, this.pcmBuffer, this.frameCounter);
            } else if (SIPProvider.codecType == 8) {
                this.codecDecoder.decodeFrame(source, byteCursor, frameLen, this.pcmBuffer);
            } else if (SIPProvider.codecType == 0) {
                this.pcmDecoder.decodeFrame(source, byteCursor, frameLen, this.pcmBuffer);
            } else if (frameLen == 10) {
                this.audioInterface.decode(source, byteCursor, frameLen, this.pcmBuffer, this.frameCounter);
            } else if (SIPProvider.codecType == 9818) {
                this.codecDecoder.decodeFrame(source, byteCursor, frameLen, this.pcmBuffer);
            } else if (SIPProvider.codecType == 9018) {
                this.pcmDecoder.decodeFrame(source, byteCursor, frameLen, this.pcmBuffer);
            }

            ++this.frameCounter;
            // Gain is applied only above 1, and only to the 80 samples that are written.
            if (StunProvider.getStunInfo2().orgVoiceGain > 1) {
                applyGain(this.pcmBuffer, 80, StunProvider.getStunInfo2().orgVoiceGain);
            }

            // Writes only while playing, so frames that arrive while the track is paused are
            // dropped rather than buffered.
            if (this.audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING) {
                this.audioTrack.write(this.pcmBuffer, 0, 80);
                this.echoCanceller.feedPlayerDataPJ(this.pcmBuffer, 1);
            }

            // Hold pauses the track after each frame. Otherwise a stopped track is restarted, so
            // the frame that found it stopped is not written but the next one is.
            if (this.provider.onHold) {
                this.audioTrack.pause();
            } else if (this.audioTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                this.audioTrack.play();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reset after every frame, including failed ones, so the increment above never builds up
        // across calls.
        this.frameCounter = 0;
    }

    public int frameCounter = 0;

    /**
     * Multiplies the first length samples by gain in place, clamping to the 16-bit range. The
     * limits are checked before multiplying, so the product never overflows a short. With gain 2
     * the upper limit is 16383.5: 20000 becomes 32767, 1000 becomes 2000, and -20000 becomes
     * -32768. decodeAndPlay calls it only with gain above 1.
     */
    public static void applyGain(short[] samples, int length, double gain) {
        double lowerLimit = -32768.0 / gain;
        double upperLimit = 32767.0 / gain;

        for (int i = 0; i < length; i++) {
            double sample = samples[i];
            if (sample > upperLimit) {
                samples[i] = 32767;
            } else if (sample < lowerLimit) {
                samples[i] = -32768;
            } else {
                // The cast truncates toward zero; for example, 1001 × 1.5 = 1501.5 becomes 1501.
                samples[i] = (short) (sample * gain);
            }
        }
    }

    @Override
    public final void run() {
        this.running = true;
        // Requests the platform's urgent-audio priority so decoding keeps pace with the track.
        Process.setThreadPriority(Process.THREAD_PRIORITY_URGENT_AUDIO);

        while (this.running) {
            PlayoutPacket packet = null;

            try {
                packet = this.packetQueue.dequeue();
            } catch (Exception e) {
                e.printStackTrace();
            }
            if (packet == null) {
                continue;
            }

            int currentSequence = packet.sequence;
            if (SIPProvider.codecType != 120) {
                // Any sequence other than last + 1 counts as a gap, including reordered or
                // repeated ones. For example, if the last sequence was 41, the current one is 44
                // and the previous packet counted 2 frames, lostCount grows by 2.
                if (lastPlayedSequence != -1 && currentSequence != lastPlayedSequence + 1) {
                    int framesLost = this.framesInPacket;
                    synchronized (RtpPacketHandler.class) {
                        RtpPacketHandler.lostCount += framesLost;
                    }
                }

                // Packets up to 9 behind the last played one are logged and dropped. With the last
                // at 100, packets 91–100 are dropped and 90 is played. lastPlayedSequence is not
                // changed for a dropped packet.
                if (currentSequence <= lastPlayedSequence && currentSequence > lastPlayedSequence - 10) {
                    Logger2.debug("Going to play old packet : last Played seq: " + lastPlayedSequence + " Current seq: " + currentSequence);
                } else {
                    // RtpPacketHandler stores the payload start in length and the payload end in
                    // offset, both relative to payloadOffset, so end - cursor is the payload size.
                    this.framesInPacket = 0;
                    int payloadOffset = packet.payloadOffset;
                    int end = packet.offset;
                    int cursor = packet.length;
                    SIPProvider.totalPayloadBytes += end - cursor;

                    while (true) {
                        // codec 120 plays whole packets (branch below): leave the rest of this one
                        if (SIPProvider.codecType == 120) {
                            break;
                        }
                        // Takes 80-byte frames while at least 80 bytes remain (except for codec
                        // 18), then 10-byte frames while 10 remain, then 2-byte frames. A single
                        // leftover byte is skipped. For example, codec 18 with 22 bytes gives
                        // frames of 10, 10 and 2.
                        if (cursor + 79 < end && SIPProvider.codecType != 18) {
                            this.decodeAndPlay(packet.getData(), payloadOffset + cursor, 80);
                            cursor += 80;
                            continue;
                        }
                        if (cursor + 9 < end) {
                            this.decodeAndPlay(packet.getData(), payloadOffset + cursor, 10);
                            cursor += 10;
                        } else {
                            // lastPlayedSequence is updated only here, once fewer than 2 bytes
                            // remain.
                            if (cursor + 1 >= end) {
                                lastPlayedSequence = packet.sequence;
                                break;
                            }

                            this.decodeAndPlay(packet.getData(), payloadOffset + cursor, 2);
                            cursor += 2;
                        }

                        // Only 10-byte and 2-byte frames reach this increment, because 80-byte
                        // frames continue past it. For example, codec 8 with a 170-byte payload
                        // decodes 80, 80 and 10 bytes but counts 1.
                        ++this.framesInPacket;
                    }
                }
            } else {
                // The codec 120 path plays the whole payload in one call and never updates
                // lastPlayedSequence.
                try {
                    int payloadLength = packet.offset - packet.length;
                    SIPProvider.totalPayloadBytes += packet.offset - packet.length;
                    if (payloadLength > 0) {
                        int payloadOffset = packet.payloadOffset;
                        this.decodeAndPlay(packet.getData(), payloadOffset + packet.length, payloadLength);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }
    }
}
