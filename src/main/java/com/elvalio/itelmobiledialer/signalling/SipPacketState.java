/*
 * Plain mutable holder that groups a volatile state value with a provider, a callback record and a
 * byte buffer.
 */
package com.elvalio.itelmobiledialer.signalling;

import com.elvalio.itelmobiledialer.util.ByteArray;

import app.data.SmsRecord;

public final class SipPacketState
{

    public volatile int state;
    public SIPProvider provider;
    public SmsRecord
            callback;
    public ByteArray buffer;
}
