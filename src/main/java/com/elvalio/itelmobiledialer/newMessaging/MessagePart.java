package com.elvalio.itelmobiledialer.newMessaging;

/** One part of a multipart message; parts sort by index. */
public final class MessagePart implements Comparable<MessagePart> {
    public int index;
    public String text;
    public String note;

    @Override
    public int compareTo(MessagePart other) {
        return Integer.compare(index, other.index);
    }
}
