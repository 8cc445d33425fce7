package com.elvalio.itelmobiledialer.newMessaging;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import app.data.CallDataStore;
import app.data.MessageRecord;
import app.dialer.net.MultiHandler;
import com.elvalio.itelmobiledialer.dialer.NotificationActivity;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.DialerUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * IM and group chat through the switch: SIP MESSAGE (text/plain) with X-Message-Id and X-Part (i/n) headers,
 * X-Group for group messages, X-Group-Event/X-Message-Type/X-Group-Subject/X-Group-Members for group updates.
 * Long texts go in parts that the receiver joins (MultiHandler kind 26); messages are kept in CallDataStore
 * (messagetype 0 sent, 1 received, 2 system; deliverystatus the switch's answer code).
 */
public final class Messenger {
    static final int PART_SIZE = 400;
    public final SIPProvider provider;
    public final MultiHandler parts = new MultiHandler(26);
    private final Map<Integer, Long> sent = new ConcurrentHashMap<>();

    public Messenger(SIPProvider provider) { this.provider = provider; }

    private CallDataStore store() { return CallDataStore.getInstance(provider.context); }

    public void sendMessage(String dest, String text, boolean isGroup) {
        MessageRecord r = record(dest, isGroup ? dest : null, provider.username.toString(), text, 0);
        keep(r);
        long id = DialerUtil.generateId();
        int n = Math.max(1, (text.length() + PART_SIZE - 1) / PART_SIZE), cseq = -1;
        synchronized (provider) {
            for (int i = 0; i < n; i++)
                cseq = provider.sendIm(dest, "X-Message-Id: " + id + "\r\nX-Part: " + (i + 1) + "/" + n + "\r\n" + (isGroup ? "X-Group: " + dest + "\r\n" : ""),
                        text.substring(i * PART_SIZE, Math.min(text.length(), (i + 1) * PART_SIZE)));
            if (cseq > 0) sent.put(cseq, r.date);
        }
    }

    /** A group created (the new group's id is made here) or changed; kept here and sent to the switch for the members. */
    public void sendGroupUpdate(String dest, String subject, String groupId, String members, Message.MessageStatus status, Message.MessageType type) {
        String me = provider.username.toString();
        if (status == Message.MessageStatus.IM_GROUP_CREATE) groupId = me + "-" + DialerUtil.generateId();
        apply(groupId, status, subject, members, me, true);
        provider.sendIm(dest, "X-Group: " + groupId + "\r\nX-Group-Event: " + status + "\r\nX-Message-Type: " + type
                + "\r\nX-Group-Subject: " + subject + "\r\nX-Group-Members: " + members + "\r\n", "");
    }

    /** The switch's answer to a sent message: its code becomes the message's delivery status. */
    public void onResponse(int cseq, int code) {
        Long date;
        synchronized (provider) {
            date = sent.remove(cseq);
        }
        if (date == null) return;
        ContentValues v = new ContentValues();
        v.put("deliverystatus", code);
        for (String table : new String[] {"messages", "group_messages"})
            store().dbHelper.getWritableDatabase().update(table, v, "date = ? and messagetype = 0", new String[] {String.valueOf(date)});
        provider.context.getContentResolver().notifyChange(CallDataStore.messagesUri, null);
    }

    /** An incoming MESSAGE: a group update, or a message part; a complete message is kept and notified. */
    public void receive(String msg) {
        String from = user(SIPProvider.header(msg, "From")), group = SIPProvider.header(msg, "X-Group"),
                event = SIPProvider.header(msg, "X-Group-Event"), partHeader = SIPProvider.header(msg, "X-Part"), id = SIPProvider.header(msg, "X-Message-Id");
        if (event != null) {
            apply(group, Message.MessageStatus.valueOf(event), SIPProvider.header(msg, "X-Group-Subject"), SIPProvider.header(msg, "X-Group-Members"), from, false);
            return;
        }
        int at = msg.indexOf("\r\n\r\n");
        String text = at < 0 ? "" : msg.substring(at + 4);
        if (partHeader != null && id != null) {
            String[] p = partHeader.split("/");
            Long key = Long.parseLong(id) ^ from.hashCode();
            synchronized (parts) {
                parts.addMessage(key, Integer.parseInt(p[0]), text, from);
                if (((HashMap<?, List<?>>) parts.target).get(key).size() < Integer.parseInt(p[1])) return;
                text = parts.buildMessageText(key);
                ((HashMap<?, ?>) parts.target).remove(key);
            }
        }
        MessageRecord r = record(from, group, from, text, 1);
        r.notification = 1;
        keep(r);
        notify(from, text);
    }

    private MessageRecord record(String number, String group, String caller, String text, int type) {
        MessageRecord r = new MessageRecord();
        r.number = number;
        r.groupId = group;
        r.callerId = caller;
        r.messageContent = text;
        r.messageType = type;
        r.deliveryStatus = type == 1 ? 200 : 0;
        r.date = System.currentTimeMillis();
        return r;
    }

    private void keep(MessageRecord r) {
        if (r.groupId == null) store().insertMessage(r);
        else store().insertGroupMessage(r);
    }

    /** A group update on the kept group tables, with a system line in the group's messages. */
    private void apply(String groupId, Message.MessageStatus status, String subject, String members, String by, boolean mine) {
        CallDataStore s = store();
        String[] old = s.getGroupNumbers(groupId);
        List<String> numbers = new ArrayList<>(old == null ? new ArrayList<>() : Arrays.asList(old));
        switch (status) {
            case IM_GROUP_CREATE:
                s.addGroup(mine ? 1 : 0, groupId, subject, members);
                break;
            case IM_GROUP_UPDATE_SUBJECT_CHANGE:
                s.addGroup(0, groupId, subject, String.join(";", numbers));
                break;
            case IM_GROUP_UPDATE_ADD:
                numbers.add(members);
                s.updateGroupNumber(groupId, String.join(";", numbers));
                break;
            default:
                numbers.remove(members);
                s.updateGroupNumber(groupId, String.join(";", numbers));
                if (members.equals(provider.username.toString())) s.resetGroupMember(groupId);
        }
        s.insertSystemMessage(by, groupId, status + ": " + (subject.length() > 0 ? subject : members));
    }

    private void notify(String from, String text) {
        Context c = provider.context;
        NotificationManager nm = (NotificationManager) c.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) nm.createNotificationChannel(new NotificationChannel("messages", "Messages", NotificationManager.IMPORTANCE_DEFAULT));
        Intent open = new Intent(c, NotificationActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        nm.notify(from.hashCode(), new NotificationCompat.Builder(c, "messages").setSmallIcon(android.R.drawable.sym_action_chat)
                .setContentTitle(from).setContentText(text).setAutoCancel(true)
                .setContentIntent(PendingIntent.getActivity(c, 0, open, PendingIntent.FLAG_IMMUTABLE)).build());
    }

    private static String user(String value) {
        if (value == null) return "";
        int s = value.indexOf("sip:"), e = value.indexOf('@', s);
        return s < 0 || e < 0 ? value : value.substring(s + 4, e);
    }
}
