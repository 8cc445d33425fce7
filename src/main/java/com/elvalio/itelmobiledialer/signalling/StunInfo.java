package com.elvalio.itelmobiledialer.signalling;

import com.elvalio.itelmobiledialer.protocol.ProtocolInfo;
import com.elvalio.itelmobiledialer.util.ByteArray;

import java.io.Serializable;
import java.net.InetSocketAddress;
import java.util.ArrayList;

/** The configuration the config server hands out (processStunResponse fills it). */
public final class StunInfo implements Serializable {
    public static final class VerificationServerAddress implements Serializable {
        public String serverUrl, apiKey;
    }

    public static final class NumberVerificationMethods implements Serializable {
        public String methodName, numberOrBot;
    }

    public ByteArray SWITCH_IP = new ByteArray(50), AUTOSIGNUP_IP = new ByteArray(50), HEADER = new ByteArray(0),
            FOOTER = new ByteArray(0), RTP_HEADER = new ByteArray(0), keys = new ByteArray(0),
            operatorName = new ByteArray(100), IVR_EXTENSION = new ByteArray(20), VOICE_MAIL_EXTENSION = new ByteArray(20),
            SUPPORT_EXTENSION = new ByteArray(20), PROTOCOL_LIST = new ByteArray(100), autoSignupSMSContent = new ByteArray(100),
            autoUpdateUrl = new ByteArray(100), billingUrl = new ByteArray(100), defaultAccessNumber = new ByteArray(30),
            defaultLanguage = new ByteArray(10), dialerProtocolSequenceMediaResp = new ByteArray(50),
            dialerProtocolSequenceSignalingResp = new ByteArray(50), dialerVersion = new ByteArray(20),
            duStunErrorMessage = new ByteArray(100), mandatoryUpdateReason = new ByteArray(100),
            mediaEncodeExtension = new ByteArray(500), moneyTransferIP = new ByteArray(20),
            profilePictureBaseUrl = new ByteArray(100), restrictedCountryErrorMsg = new ByteArray(500);
    public int SWITCH_PORT, switchIPInt, AUTOSIGNUP_PORT, signupInt, ADVERTISEMENT_DELAY, DID_AUTHENTICATION_TYPE,
            DID_DTMF_DELAY, INCOMING_FRAME_PER_PACKET, OUTGOING_FRAME_PER_PACKET = 1, advancedEncodingLevel, audioSetting,
            balanceServerIP, balanceServerPort, smsServerIP, smsServerPort, rateServerIP, rateServerPort,
            mobileTopUpServerIP, mobileTopUpServerPort, outboundServerIP, outboundServerPort, byteSaver,
            dialerMaxRandomLength, dialerMinRandomLength, serverMaxRandomLength, serverMinRandomLength,
            duplicateOutgoingPacket, e2eSupport, enableSocialBypass, jitterBufferLength, maxNumberOfTCPConnection,
            maxNumberOfTLSConnection, moneyTransferPort, networkType, orgVoiceGain, terVoiceGain, rtmpPort,
            sendDummyBigFrame, signallingPacketSendingLimit, socialMediaSocketCount, socialPacketSendingLimit,
            splashDuration, tcpBase64Port, useFixedPortMedia, useOneByteSequence, useXorRTP;
    public boolean AUTO_PROVISION, CALLTHROUGH, DID_HAS_HASH_AFTER_DIALED, DID_HAS_HASH_AFTER_LANGUAGE,
            DID_HAS_HASH_AFTER_PASS, DID_HAS_HASH_AFTER_PIN, FILE_TRANSFER, IM, IVR, RATE, SMS, TOPUP, VIDEO, VOIP,
            allowIMEISend, allowIncomingCall, enableAdMobAd, enableCustomization, imposeSimCardRestriction,
            isVoucherEnabled, isVoucherPassRequired, mandatoryAutoUpdate, randomOutgoingPacket, useTCPforRTP,
            useTCPforSignaling, useXorEncoding;
    public long imageChecksum;
    public String imageDownloadURL;
    public ArrayList<String> accessNumbers = new ArrayList<>(), advertisementTexts = new ArrayList<>(),
            country = new ArrayList<>(), language = new ArrayList<>(), languageId = new ArrayList<>(),
            operatorWebsite = new ArrayList<>(), signupNumbers = new ArrayList<>(), duMediaDomain,
            duSignallingDomain, sdnsMotherDomain, sdnsSignalingDomain;
    public ArrayList<ProtocolInfo> protocolAddresses;
    public ArrayList<InetSocketAddress> signallingReplySendingAddress = new ArrayList<>();
    public ArrayList<NumberVerificationMethods> verificationMethods;
    public VerificationServerAddress verificationServerInfo;

    public int getHeaderLength() { return HEADER == null ? 0 : HEADER.length; }

    public int getRtpHeaderLength() { return RTP_HEADER == null ? 0 : RTP_HEADER.length; }

    public int getOutgoingFramePerPacket(String codec) { return Math.max(OUTGOING_FRAME_PER_PACKET, 1); }

    public ProtocolInfo getCurrentSignalingProtocol() {
        return protocolAddresses == null || protocolAddresses.isEmpty() ? new ProtocolInfo("") : protocolAddresses.get(0);
    }

    public String getCurrentSignalingExtension() { return getCurrentSignalingProtocol().extension; }

    public boolean isSwitchIpInvalid() { return switchIPInt == 0 || SWITCH_IP.isEmpty(); }

    public boolean isSwitchIpIntAndPortInvalid() { return switchIPInt == 0 || SWITCH_PORT == 0; }

    public boolean invalidSwitchIpAndPort() { return isSwitchIpIntAndPortInvalid(); }

    /** Forgets the switch and transports, so the next start asks the configuration server again. */
    public void reset() {
        SWITCH_IP = new ByteArray(50);
        switchIPInt = SWITCH_PORT = 0;
        protocolAddresses = null;
    }

    public boolean isAutoSignupIpInvalid() { return signupInt == 0 || AUTOSIGNUP_PORT == 0; }

    @Override
    public String toString() { return "StunInfo{switch=" + SWITCH_IP + ":" + SWITCH_PORT + ", operator=" + operatorName + "}"; }
}
