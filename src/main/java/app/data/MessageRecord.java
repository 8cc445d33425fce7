package app.data;

/** One received message (table messages, or group_messages with its group). */
public final class MessageRecord {
    public String number;
    public long date;
    public int notification;
    public String messageContent;
    public int messageType;
    public String groupId;
    public String callerId;
    public int deliveryStatus;
}
