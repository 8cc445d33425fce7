/*
 * Runnable that either shows dialedNumber as a long toast (mode 0) or, in any other mode, builds a
 * SIP INFO request carrying the dialed number as a rate query and sends it on the provider's
 * signaling socket. The INFO path reads the provider's username, local port and call id plus
 * static STUN settings, and advances the provider's shared cseq counter.
 */
package app.dialer.callbridge;

import android.widget.Toast;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.signalling.StunProvider;
import com.elvalio.itelmobiledialer.util.ByteArray;

public final class DialerTask implements Runnable{

    public final DialerService service;

    public final String dialedNumber;

    /**
      The mode of this task.
    **/
    public final int mode;


    public DialerTask(DialerService service, String dialedNumber, int mode){
        this.mode=mode;
        this.service=service;
        this.dialedNumber=dialedNumber;
    }

    @Override
    public final void run(){
        switch(mode){
            case 0:{
                Toast.makeText(service, dialedNumber, Toast.LENGTH_LONG).show();
            }break;
            default:{
                SIPProvider provider=service.sipProvider;
                // Nothing is sent without a rate server address, when the network code is 103 or
                // 106, or when the STUN settings have RATE off.
                if(SIPProvider.rateServerAddress==null || DialerService.networkCode==103 || DialerService.networkCode==106 || !StunProvider.getStunInfo2().RATE){
                    return;
                }
                // Both buffers are sized from the number's length so longer numbers still fit the
                // body and the full packet.
                ByteArray infoPayload=new ByteArray(100+dialedNumber.length());
                ByteArray infoPackage=new ByteArray(1400+dialedNumber.length());
                infoPackage.append("INFO sip:");
                infoPackage.append(provider.username);
                infoPackage.append("@");
                infoPackage.append(StunProvider.getStunInfo2().SWITCH_IP);
                infoPackage.append(":");
                infoPackage.append(StunProvider.getStunInfo2().SWITCH_PORT);
                infoPackage.append(" SIP/2.0\r\n");
                infoPackage.append("Via: SIP/2.0/UDP ");
                infoPackage.append(SIPProvider.localIp);
                infoPackage.append(":");
                infoPackage.append(provider.localPort);
                infoPackage.append(";rport;branch=z9hG4bKPj");
                SIPProvider.appendRandom(infoPackage);
                infoPackage.append("\r\n");
                infoPackage.append("Max-Forwards: 70\r\n");
                infoPackage.append("From: ");
                infoPackage.append("<sip:");
                infoPackage.append(provider.username);
                infoPackage.append("@");
                SIPProvider.appendDomain(infoPackage);
                infoPackage.append(">;tag=");
                infoPackage.append("111");
                SIPProvider.appendRandom(infoPackage);
                infoPackage.append("\r\nTo: <sip:");
                infoPackage.append(provider.username);
                infoPackage.append("@");
                SIPProvider.appendDomain(infoPackage);
                infoPackage.append(">\r\nCall-ID: ");
                infoPackage.append(provider.callId);
                SIPProvider.appendRandom(infoPackage);
                infoPackage.append("@");
                infoPackage.append(SIPProvider.localIp);
                infoPackage.append("\r\nCSeq: ");
                // Post-increment puts the current cseq in this request and leaves the next value
                // for the provider's following request.
                infoPackage.append(provider.cseq++);
                infoPackage.append(" INFO\r\n");
                infoPackage.append("Content-Type: text/plain\r\n");
                infoPackage.append("Content-Length:");
                infoPayload.append("iTelSwitchPlus:");
                infoPayload.append("DialedNumber: ");
                infoPayload.append(dialedNumber);
                // Content-Length is the payload's length, written before the blank line that
                // separates headers from the appended payload.
                infoPackage.append(infoPayload.length);
                infoPackage.append("\r\n\r\n");
                infoPackage.append(infoPayload);
                infoPackage.append("\r\n");
                // a rate server on the switch's address and port range is reached through the switch address
                if(StunProvider.getStunInfo2().rateServerIP==StunProvider.getStunInfo2().switchIPInt && (StunProvider.getStunInfo2().rateServerPort>=StunProvider.getStunInfo2().SWITCH_PORT && StunProvider.getStunInfo2().rateServerPort<=StunProvider.getStunInfo2().SWITCH_PORT+22)){
                    // Example: with SWITCH_PORT 5060 and a rate server on the switch IP, ports
                    // 5060 through 5082 go to switchAddress; any other IP or port goes to
                    // rateServerAddress.
                    provider.sendPacketTo(provider.signalingSocket, infoPackage, SIPProvider.switchAddress);
                }else{
                    provider.sendPacketTo(provider.signalingSocket, infoPackage, SIPProvider.rateServerAddress);
                }
            }
        }
    }
}
