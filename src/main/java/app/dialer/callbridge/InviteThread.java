package app.dialer.callbridge;

import android.support.v4.media.AppHelpers;
import android.text.TextUtils;

import com.elvalio.itelmobiledialer.protocol.builder.InviteMessageBuilder;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.InCallRetransmissionThread;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.CallState;
import app.data.CallRecord;
import logging.Logger2;
import tasks.DelayedStartTask;

/**
 * Thread that places an outgoing call: it resets the SIP provider's call state and sends an INVITE
 * for the given number, either the short form built here or the provider's regular one.
 */
public final class InviteThread extends Thread {
    public final DialerService service;
    public final String extension;

    public InviteThread(DialerService service, String extension) {
        this.service = service;
        this.extension = extension;
    }

    @Override
    public final void run() {
        SIPProvider provider = service.sipProvider;
        // Without a SIP provider the thread ends at once: no counters are reset and no call record
        // or call state is touched.
        if (provider != null) {
            ByteArray number = new ByteArray(extension);
            // prepareCall and the counter resets run before the empty-number check. An empty
            // number still clears them, but nothing is sent and the call record and call state
            // stay unchanged.
            provider.prepareCall();
            if (DialerService.signalingMode == 106 || AppHelpers.isSignalingExtension("110")) {
                (new Thread(new DelayedStartTask(2))).start();
            }
            SIPProvider.callAttemptCounter = 0;
            provider.callRetryCounter = 0;
            SIPProvider.callFailureCounter = 0;
            if (number.isEmpty()) {
                return;
            }
            Logger2.info("morgan here");
            if (StunProvider.getStunInfo2().enableSocialBypass == 1) {
                provider.setSocialBypass(1);
            }
            // Clears per-call state left from the previous call before the new INVITE. The CSeq
            // steps by one per call, e.g. 41 becomes 42, and is saved as inviteCseq below.
            provider.authorization.reset();
            provider.authAttempts = 0;
            provider.cseq = provider.cseq + 1;
            provider.remoteTag.reset();
            provider.remoteContact.reset();
            provider.codec.reset();
            provider.callInitiated = true;
            // A byteSaver of 2 or less uses the provider's regular INVITE. Anything higher builds
            // the message here and queues it on the retransmission thread.
            if (StunProvider.getStunInfo2().byteSaver <= 2) {
                provider.sendInvite(number);
            } else {
                // Extensions 110, 111 and 116 use the short signaling path
                boolean slow;
                if (AppHelpers.isSignalingExtension("110") || AppHelpers.isSignalingExtension("111") || AppHelpers.isSignalingExtension("116")) {
                    slow = true;
                } else {
                    slow = false;
                }
                // The short path also leaves out the extra header further down.
                if (slow) {
                    provider.prepareShortSignaling();
                }
                try {
                    Logger2.verbose("sendInviteMessageShort()");
                    if (!number.equals(StunProvider.getStunInfo2().IVR_EXTENSION)) {
                        provider.dialedNumber.copy(number);
                    }
                    String extension = number.toString();
                    InviteMessageBuilder pb = new InviteMessageBuilder();
                    // Signaling mode 106 or current extension 110 gets a reduced message. It has
                    // no local address, call ID, IMEI or extra header, and no media flags beyond
                    // encoding, one-byte sequence and RTP header length.
                    if (DialerService.signalingMode != 106 && !StunProvider.getStunInfo2().getCurrentSignalingExtension().equalsIgnoreCase("110")) {
                        pb.username = provider.username.toString();
                        pb.number = extension;
                        pb.localAddress = provider.localAddress.toString();
                        // An empty codec falls back to the provider's default, so the INVITE
                        // always names one.
                        if (provider.codec.isEmpty()) {
                            provider.codec.reset();
                            provider.codec.append(SIPProvider.getDefaultCodec());
                        }

                        pb.codec = provider.codec.toString();
                        ByteArray callIdBuffer = provider.callId;
                        // Each call gets a fresh call ID: the prefix 111 followed by a random
                        // suffix.
                        byte[] callIdPrefix = "111".getBytes();
                        callIdBuffer.copy(callIdPrefix);
                        SIPProvider.appendRandomSuffix(provider.callId);
                        pb.callId = provider.callId.toString();
                        pb.payloadType = 18;
                        pb.audioSetting = StunProvider.getStunInfo2().audioSetting;
                        // Frames per packet times 10, e.g. 2 frames give 20 ms.
                        pb.packetTimeMs = StunProvider.getStunInfo2().getOutgoingFramePerPacket(provider.codec.toString()) * 10;
                        if (StunProvider.getStunInfo2().allowIMEISend && !provider.imei.isEmpty()) {
                            pb.imei = provider.imei.toString();
                        }

                        if (!slow && !TextUtils.isEmpty(provider.callHelper.getExtraHeader(true))) {
                            pb.extraHeader = provider.callHelper.getExtraHeader(true);
                        }

                        // A value starting with 5 goes to mediaEncodeExtension; any other
                        // non-empty value goes to otherEncodeExtension.
                        if (!StunProvider.getStunInfo2().mediaEncodeExtension.isEmpty()) {
                            String encodeExtension = StunProvider.getStunInfo2().mediaEncodeExtension.toString();
                            if (encodeExtension.startsWith("5")) {
                                pb.mediaEncodeExtension = encodeExtension;
                            } else {
                                pb.otherEncodeExtension = encodeExtension;
                            }
                        }

                        // Needs a positive maximum above the minimum and no fixed-port media. Min
                        // 10, max 30 qualifies; min 30, max 30 does not.
                        if (StunProvider.getStunInfo2().dialerMaxRandomLength > 0
                                && StunProvider.getStunInfo2().dialerMaxRandomLength
                                - StunProvider.getStunInfo2().dialerMinRandomLength > 0
                                && StunProvider.getStunInfo2().useFixedPortMedia != 1) 
                        {
                            pb.randomLength = true;
                        }

                        // Fixed-port media wins over media encoding, so at most one of the two
                        // flags is set.
                        if (StunProvider.getStunInfo2().useFixedPortMedia == 1) {
                            pb.fixedPortMedia = true;
                        } else if (!StunProvider.getStunInfo2().mediaEncodeExtension.isEmpty()
                                && StunProvider.getStunInfo2().mediaEncodeExtension.startsWith("5")) 
                        {
                            pb.useMediaEncoding = true;
                        }

                        if (StunProvider.getStunInfo2().randomOutgoingPacket) {
                            pb.randomOutgoingPacket = true;
                        }

                        if (StunProvider.getStunInfo2().duplicateOutgoingPacket != 0) {
                            pb.duplicateOutgoingPacket = true;
                        }

                        if (StunProvider.getStunInfo2().useXorRTP != 0) {
                            pb.xorRtp = true;
                        }

                        if (StunProvider.getStunInfo2().useOneByteSequence != 0) {
                            pb.oneByteSequence = true;
                        }

                        if (StunProvider.getStunInfo2().sendDummyBigFrame != 0) {
                            pb.dummyBigFrame = StunProvider.getStunInfo2().sendDummyBigFrame;
                        }

                        if (StunProvider.getStunInfo2().getRtpHeaderLength() > 0) {
                            pb.rtpHeaderLength = StunProvider.getStunInfo2().getRtpHeaderLength();
                        }

                        if (StunProvider.getStunInfo2().enableSocialBypass == 1) {
                            pb.socialBypass = true;
                        }
                    } else {
                        pb.username = provider.username.toString();
                        pb.number = extension;
                        if (provider.codec.isEmpty()) {
                            provider.codec.reset();
                            provider.codec.append(SIPProvider.getDefaultCodec());
                        }

                        pb.codec = provider.codec.toString();
                        pb.packetTimeMs = StunProvider.getStunInfo2().getOutgoingFramePerPacket(provider.codec.toString()) * 10;
                        if (!StunProvider.getStunInfo2().mediaEncodeExtension.isEmpty()) {
                            String encodeExtension = StunProvider.getStunInfo2().mediaEncodeExtension.toString();
                            if (encodeExtension.startsWith("5")) {
                                pb.mediaEncodeExtension = encodeExtension;
                            } else {
                                pb.otherEncodeExtension = encodeExtension;
                            }
                        }

                        if (StunProvider.getStunInfo2().useOneByteSequence != 0) {
                            pb.oneByteSequence = true;
                        }

                        if (StunProvider.getStunInfo2().getRtpHeaderLength() > 0) {
                            pb.rtpHeaderLength = StunProvider.getStunInfo2().getRtpHeaderLength();
                        }
                    }

                    // Any exception while building or queuing is printed and swallowed. The call
                    // record and call state below are updated anyway.
                    ByteArray message = pb.build();
                    provider.retransmissionThread.send(message, InCallRetransmissionThread.State.INVITE);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // One record is reused across calls; its number, start time and duration are
            // overwritten each time.
            if (provider.lastCallRecord == null) {
                provider.lastCallRecord = new CallRecord();
            }

            CallRecord record = provider.lastCallRecord;
            record.number = number.toString();
            record.date = System.currentTimeMillis();
            provider.lastCallRecord.duration = 0;
            provider.inviteCseq = provider.cseq;
            SIPProvider.callState = CallState.INVITE;
            // Compared by text, so any number equal to the IVR extension marks an IVR call.
            if (number.toString().equals(StunProvider.getStunInfo2().IVR_EXTENSION.toString())) {
                provider.ivrCall = true;
            } else {
                provider.ivrCall = false;
            }

            provider.callHelper.onInviteSent();
        }
    }
}
