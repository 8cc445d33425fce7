package app.data;

/** One IM or group message. */
public final class MessageRecord {
    public String number, groupId, messageContent, callerId;
    public int messageType, notification, deliveryStatus;
    public long date;
}
