package com.elvalio.itelmobiledialer.signalling;

/** The in-call request kinds RetransmissionThread resends. */
public final class InCallRetransmissionThread {
    public enum State { INVITE, DISCONNECT }
}
