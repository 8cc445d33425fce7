package app.dialer.callbridge;

import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.CallState;

/**
 * PhoneStateListener subclass that lets the dialer react to telephony state changes.
 *
 * <p>It tracks whether the device is currently in a telephony call and, while a SIP call is answered,
 * tells the SIP provider when such a call starts or ends.
 */
public final class PhoneCallListener extends PhoneStateListener {

    public final DialerService service;

    public PhoneCallListener(DialerService service) {
        this.service = service;
    }

    @Override
    public final void onCallStateChanged(int state, String incomingNumber) {
        super.onCallStateChanged(state, incomingNumber);
        // State 0 is idle in TelephonyManager terms. Ringing and off-hook both count as being in a
        // telephony call.
        if (state == TelephonyManager.CALL_STATE_IDLE) {
            DialerService.inGsmCall = false;
        } else {
            DialerService.inGsmCall = true;
        }

        // The provider's flag changes only while a SIP call is answered. In any other SIP state it
        // keeps its previous value, and ringing never changes it.
        if (state == TelephonyManager.CALL_STATE_OFFHOOK && service.sipProvider != null && SIPProvider.callState == CallState._200_OK) {
            service.sipProvider.gsmCallActive = true;

        } else if (state == TelephonyManager.CALL_STATE_IDLE && service.sipProvider != null && SIPProvider.callState == CallState._200_OK) {
            service.sipProvider.gsmCallActive = false;

        }
    }
}
