package com.elvalio.itelmobiledialer.signalling;

import com.sabur.k69119.R;

/** The INVITE's extra header and what follows a sent INVITE: the dialog is the call's, the screen says it is calling. */
public final class CallHelper {
    private final SIPProvider provider;

    public CallHelper(SIPProvider provider) { this.provider = provider; }

    /** The account's extra information as a header of the INVITE, "" when there is none. */
    public String getExtraHeader(boolean invite) {
        return !invite || provider.extraInfo.isEmpty() ? "" : "X-Info: " + provider.extraInfo + "\r\n";
    }

    /** Counts the attempt under the provider's lock; a final answer that came before it ends the call here. */
    public void onInviteSent() {
        synchronized (provider) {
            SIPProvider.callAttemptCounter++;
            provider.dialogCallId = provider.callId.toString();
            provider.remoteParty = provider.lastCallRecord.number;
            provider.lastCallRecord.type = 0;
            provider.showStatus(provider.context.getString(R.string.call_progressing));
            if (SIPProvider.callFailureCounter > 0) provider.endCall();
        }
    }
}
