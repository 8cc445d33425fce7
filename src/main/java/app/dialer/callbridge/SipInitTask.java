/*
 * Runs one SIP provider action on the dialer service when run() is invoked, picked by the mode
 * fixed at construction. Modes 0 to 4 act on the provider the service already holds: a refresh,
 * three numbered messages and a presence update. Any other mode first builds and wires a new
 * provider if the service has none, and stores it on the service. It then activates that provider
 * under its lock, loads its settings and starts its receivers. The task keeps no provider of its
 * own and reads it from the service each time it runs.
 */
package app.dialer.callbridge;

import android.content.Context;

import app.data.CallDataStore;
import app.socket.ReceiverManager;
import codec.PacketCodec;
import com.elvalio.itelmobiledialer.protocol.builder.AppSettings;
import com.elvalio.itelmobiledialer.protocol.builder.AttributeBuilder;
import com.elvalio.itelmobiledialer.protocol.builder.BlockBuilder;
import com.elvalio.itelmobiledialer.protocol.builder.BodyBuilder;
import com.elvalio.itelmobiledialer.protocol.builder.EntryBuilder;
import com.elvalio.itelmobiledialer.protocol.builder.FieldBuilder;
import com.elvalio.itelmobiledialer.protocol.builder.HeaderBuilder;
import com.elvalio.itelmobiledialer.protocol.builder.MessageBuilder;
import com.elvalio.itelmobiledialer.protocol.builder.PacketBuilder;
import com.elvalio.itelmobiledialer.protocol.builder.ParameterBuilder;
import com.elvalio.itelmobiledialer.protocol.builder.PayloadBuilder;
import com.elvalio.itelmobiledialer.protocol.builder.RecordBuilder;
import com.elvalio.itelmobiledialer.protocol.builder.SegmentBuilder;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.SipPacketState;
import com.elvalio.itelmobiledialer.signalling.StunProvider;
import com.elvalio.itelmobiledialer.util.BuildInfo;
import com.elvalio.itelmobiledialer.util.ByteArray;
import com.elvalio.itelmobiledialer.util.DialerUtil;
import com.sabur.k69119.R;
import network.UdpReceiver;
import packet.PacketWriter;
import request.RequestCancellable;

public final class SipInitTask implements Runnable {
    /**
     * Selects the branch of run(): 0 to 4 pick a single provider action, and every other value,
     * negative ones included, runs the setup branch.
     */
    public final int mode;
    /**
     * Holds the provider that each branch reads and that the setup branch writes.
     */
    public final DialerService service;

    public SipInitTask(DialerService service, int mode) {
        this.mode   = mode;
        this.service= service;
    }

    @Override
    public final void run() {
        switch(mode) {

            // Refreshes only when a provider exists, so mode 0 before any setup run does nothing.
            case 0:
                SIPProvider sipProvider = service.sipProvider;
                if (sipProvider != null)
                    sipProvider.refresh();
                break;

            case 1:
                SIPProvider sp1 = service.sipProvider;
                // Needs service.sipProvider already set, because it is used here without a null
                // check; the same holds for modes 2, 3 and 4.
                sp1.sendMessage(100, null);
                return;

            case 2: {
                SIPProvider sp2 = service.sipProvider;
                // A missing TEMP_PIN preference yields the empty string rather than null.
                String prov_temp_pin = service.preferences.getString("TEMP_PIN", "");
                sp2.sendMessage(101, prov_temp_pin);
                return;
            }

            case 3:
                SIPProvider sp3 = service.sipProvider;
                sp3.sendMessage(102, null);
                return;

            case 4: {
                DialerService dialerService = service;
                // With nothing stored, the status reads as "available" and the note as empty,
                // which the next step then fills in.
                String presence_status = dialerService.preferences.getString(
                        "presence_status",
                        "available"
                );
                String presence_note = dialerService.preferences.getString(
                        "presence_note",
                        ""
                );

                // An empty note takes the name of the status
                if (presence_note.length() == 0) {
                    // Only the three known statuses get a label: status "away" with an empty note
                    // sends ("away", "Away"), while an unknown status with an empty note sends the
                    // note empty.
                    switch (presence_status) {

                        case "available":
                            presence_note = "Available";
                            break;

                        case "away":
                            presence_note = "Away";
                            break;

                        case "busy":
                            presence_note = "Busy";
                            break;
                    }
                }

                // Reuses the local declared in case 0, since all cases of a switch share one
                // scope; this assigns it and needs no new declaration.
                sipProvider = dialerService.sipProvider;
                sipProvider.sendPresence(presence_status, presence_note);
                return;
            }

            // Builds and sets up a SIPProvider when the service has none, then starts it
            default: {
                DialerService dialerService = service;
                SIPProvider sipProvider2 = service.sipProvider;
                // Setup happens only while the service has no provider; a later run skips straight
                // to activation below.
                if (sipProvider2 == null) {
                    // Fields get fixed-capacity ByteArray buffers, for example 200 for the request
                    // and response lines and 2000 for the send buffer, while counters start at 0,
                    // flags at false and the timer fields at null.
                    sipProvider2 = new SIPProvider();
                    sipProvider2.initialized = false;
                    sipProvider2.requestLine = new ByteArray(200);
                    sipProvider2.responseLine = new ByteArray(200);
                    sipProvider2.callId = new ByteArray(100);
                    sipProvider2.fromTag = new ByteArray(100);
                    new ByteArray(100);
                    sipProvider2.branch = new ByteArray(20);
                    sipProvider2.localIp = new ByteArray(50);
                    sipProvider2.publicIp = new ByteArray(50);
                    sipProvider2.via = new ByteArray(75);
                    sipProvider2.lastRequest = null;
                    sipProvider2.registered = false;
                    sipProvider2.inCall = false;
                    sipProvider2.fromUser = new ByteArray(50);
                    sipProvider2.fromHost = new ByteArray(100);
                    sipProvider2.fromPort = new ByteArray(15);
                    sipProvider2.fromName = new ByteArray(50);
                    sipProvider2.toUser = new ByteArray(50);
                    sipProvider2.toHost = new ByteArray(100);
                    sipProvider2.toPort = new ByteArray(15);
                    sipProvider2.toName = new ByteArray(50);
                    sipProvider2.contactUser = new ByteArray(50);
                    sipProvider2.contactHost = new ByteArray(100);
                    sipProvider2.contactPort = new ByteArray(15);
                    sipProvider2.contactName = new ByteArray(50);
                    sipProvider2.proxyUser = new ByteArray(50);
                    sipProvider2.proxyHost = new ByteArray(100);
                    sipProvider2.proxyPort = new ByteArray(15);
                    sipProvider2.proxyName = new ByteArray(50);
                    sipProvider2.authNonce = new ByteArray(16);
                    new ByteArray(16);
                    sipProvider2.cseq = 0;
                    sipProvider2.retryCount = 0;
                    sipProvider2.authenticated = false;
                    sipProvider2.sessionId = DialerUtil.generateId() + "";
                    sipProvider2.registerCount = 0;
                    sipProvider2.realm = new ByteArray(100);
                    sipProvider2.expires = new ByteArray(10);
                    // This value is temporary: further down it is replaced by one built from the
                    // useragent string resource, SIPProvider.getVersion() and a fixed "/4.4.4"
                    // suffix.
                    sipProvider2.userAgent = "Lite-" + BuildInfo.versionName;
                    sipProvider2.callCount = 0;
                    sipProvider2.errorCount = 0;
                    sipProvider2.messageBuffer = new ByteArray();
                    sipProvider2.lastMessageTime = 0L;
                    sipProvider2.messageCount = 0;
                    sipProvider2.localSdp = new ByteArray(130);
                    sipProvider2.remoteSdp = new ByteArray(130);
                    sipProvider2.localMediaAddress = new ByteArray(35);
                    sipProvider2.remoteMediaAddress = new ByteArray(35);
                    sipProvider2.mediaKey = new ByteArray(35);
                    sipProvider2.authorization = new ByteArray(250);
                    sipProvider2.defaultTag = "c27e8997";
                    sipProvider2.localPort = 0;
                    sipProvider2.remotePort = 0;
                    sipProvider2.usingTcp = false;
                    sipProvider2.protocolType = 0;
                    sipProvider2.balance = "";
                    sipProvider2.displayName = new ByteArray(150);
                    sipProvider2.statusMessage = "";
                    sipProvider2.messageBody = new ByteArray(500);
                    sipProvider2.lastMessage = "";
                    sipProvider2.encryptionKey = new ByteArray(32);
                    sipProvider2.decryptionKey = new ByteArray(32);
                    sipProvider2.switchAddress = null;
                    sipProvider2.lastResponseCode = -1;
                    sipProvider2.audioMode = 1;
                    sipProvider2.videoMode = 1;
                    sipProvider2.transportMode = 1;
                    sipProvider2.registerTimer = null;
                    sipProvider2.inviteTimer = null;
                    sipProvider2.byeTimer = null;
                    sipProvider2.cancelTimer = null;
                    sipProvider2.optionsTimer = null;
                    sipProvider2.heartbeatTimer = null;
                    sipProvider2.messageTimer = null;
                    sipProvider2.presenceTimer = null;
                    sipProvider2.subscribeTimer = null;
                    sipProvider2.notifyTimer = null;
                    sipProvider2.referTimer = null;
                    sipProvider2.infoTimer = null;
                    sipProvider2.updateTimer = null;
                    sipProvider2.prackTimer = null;
                    sipProvider2.keepAliveTimer = null;
                    sipProvider2.callerNumber = new ByteArray(100);
                    sipProvider2.calleeNumber = new ByteArray(100);
                    sipProvider2.callerName = new ByteArray(100);
                    sipProvider2.calleeName = new ByteArray(100);
                    sipProvider2.muted = false;
                    new ByteArray(2000);
                    sipProvider2.sendBuffer = new ByteArray(2000);
                    sipProvider2.ratePrefix = new ByteArray("Rate=");
                    sipProvider2.createdTime = System.currentTimeMillis();
                    sipProvider2.closed = false;
                    // The application context, not the service, is stored, and the same context
                    // feeds the device id and the CallDataStore instance.
                    sipProvider2.dialerService = dialerService;
                    Context context = dialerService.getApplicationContext();
                    sipProvider2.context = context;
                    // Appending "" makes the id a String, so a null id would become the text
                    // "null" rather than throwing.
                    String deviceId = DialerUtil.getDeviceId(context) + "";
                    sipProvider2.deviceId = new ByteArray(deviceId);
                    sipProvider2.callDataStore = CallDataStore.getInstance(context);
                    // The receiver managers, UDP receiver, packet state and STUN provider are made
                    // after the buffers above, each with a back-reference to this provider; the
                    // managers differ only in the int passed, 1 for primary and 0 for secondary.
                    ReceiverManager primaryReceiver = new ReceiverManager(sipProvider2, 1);
                    sipProvider2.primaryReceiver = primaryReceiver;
                    ReceiverManager secondaryReceiver = new ReceiverManager(sipProvider2, 0);
                    sipProvider2.secondaryReceiver = secondaryReceiver;
                    UdpReceiver udpReceiver = new UdpReceiver(0);
                    // The UDP receiver starts flagged as not running, with its own 2000-byte
                    // buffer.
                    udpReceiver.running = false;
                    udpReceiver.buffer = new byte[2000];
                    udpReceiver.provider = sipProvider2;
                    sipProvider2.udpReceiver = udpReceiver;
                    SipPacketState packetState = new SipPacketState();
                    packetState.buffer = new ByteArray();
                    // Packet state begins at 0 with an empty buffer.
                    packetState.state = 0;
                    packetState.provider = sipProvider2;
                    sipProvider2.packetState = packetState;
                    StunProvider stunProvider = new StunProvider(sipProvider2);
                    sipProvider2.stunProvider = stunProvider;
                    sipProvider2.userAgent = dialerService.getString(R.string.useragent) + "-" + SIPProvider.getVersion() + "/4.4.4";
                    // The static PacketWriter reference and SIPProvider.initialize() are touched
                    // only during this first setup, so later default runs leave them as they are.
                    PacketWriter.sipProvider = sipProvider2;
                    SIPProvider.initialize();
                    // Each builder, analyzer, settings, cancellable and codec kind is created
                    // twice, once for the primary and once for the secondary field, so the two
                    // never share an instance.
                    sipProvider2.primaryPacketBuilder = new PacketBuilder();
                    sipProvider2.secondaryPacketBuilder = new PacketBuilder();
                    sipProvider2.primaryHeaderBuilder = new HeaderBuilder();
                    sipProvider2.secondaryHeaderBuilder = new HeaderBuilder();
                    sipProvider2.primaryBodyBuilder = new BodyBuilder();
                    sipProvider2.secondaryBodyBuilder = new BodyBuilder();
                    sipProvider2.primaryAnalyzer = new androidx.constraintlayout.core.widgets.analyzer.Extension121Codec();
                    sipProvider2.secondaryAnalyzer = new androidx.constraintlayout.core.widgets.analyzer.Extension121Codec();
                    sipProvider2.primaryMessageBuilder = new MessageBuilder();
                    sipProvider2.secondaryMessageBuilder = new MessageBuilder();
                    sipProvider2.primaryAttributeBuilder = new AttributeBuilder();
                    sipProvider2.secondaryAttributeBuilder = new AttributeBuilder();
                    sipProvider2.primarySettings = new AppSettings();
                    sipProvider2.secondarySettings = new AppSettings();
                    sipProvider2.primaryCancellable = new RequestCancellable(8);
                    sipProvider2.secondaryCancellable = new RequestCancellable(8);
                    sipProvider2.primaryCodec = new PacketCodec();
                    sipProvider2.secondaryCodec = new PacketCodec();
                    sipProvider2.primaryParameterBuilder = new ParameterBuilder();
                    sipProvider2.secondaryParameterBuilder = new ParameterBuilder();
                    sipProvider2.primaryRecordBuilder = new RecordBuilder();
                    sipProvider2.secondaryRecordBuilder = new RecordBuilder();
                    sipProvider2.primarySegmentBuilder = new SegmentBuilder();
                    sipProvider2.secondarySegmentBuilder = new SegmentBuilder();
                    sipProvider2.primaryPayloadBuilder = new PayloadBuilder();
                    sipProvider2.secondaryPayloadBuilder = new PayloadBuilder();
                    sipProvider2.primaryBlockBuilder = new BlockBuilder();
                    sipProvider2.secondaryBlockBuilder = new BlockBuilder();
                    sipProvider2.primaryEntryBuilder = new EntryBuilder();
                    sipProvider2.secondaryEntryBuilder = new EntryBuilder();
                    sipProvider2.primaryFieldBuilder = new FieldBuilder();
                    sipProvider2.secondaryFieldBuilder = new FieldBuilder();
                    // The provider is stored on the service only after every field is set, so this
                    // branch never publishes a half-built provider.
                    dialerService.sipProvider = sipProvider2;
                }

                // Reads the provider back from the service so the block below covers both a new
                // one and one that already existed.
                sipProvider2 = service.sipProvider;
                // Locking on the provider keeps activation, settings load, receiver start and the
                // STUN cleanup from interleaving with other code that synchronizes on it.
                synchronized (sipProvider2) {
                    sipProvider2.setActive(true);
                    // serviceRunning is static, so it is set for the class as a whole, not just
                    // this provider.
                    SIPProvider.serviceRunning = true;
                    sipProvider2.loadSettings();
                    sipProvider2.startReceivers();
                    // The four STUN lists are cleared only when getStunInfo2() returns non-null,
                    // so they start empty after this activation.
                    if (StunProvider.getStunInfo2() != null) {
                        StunProvider.getStunInfo2().accessNumbers.clear();
                        StunProvider.getStunInfo2().languageId.clear();
                        StunProvider.getStunInfo2().language.clear();
                        StunProvider.getStunInfo2().country.clear();
                    }
                }

            }
        }
    }
}
