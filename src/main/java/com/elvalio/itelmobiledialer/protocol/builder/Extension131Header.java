package com.elvalio.itelmobiledialer.protocol.builder;

/** The last media extension 131 header: its type byte and field. */
public final class Extension131Header {
    public byte typeByte;
    public int headerValue;
}
