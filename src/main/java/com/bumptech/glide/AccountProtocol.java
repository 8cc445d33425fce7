package com.bumptech.glide;

import app.dialer.CountryItem;

import java.io.ByteArrayOutputStream;
import java.net.Socket;
import java.security.MessageDigest;
import java.util.ArrayList;

/** The app's own protocol helpers for the top-up and mobile-money servers (u16 type, u16 length, u16 tag/length/value). */
public final class AccountProtocol {
    public static String serverNonce = "";
    public static String quoteNonce = "";

    public static int readShort(byte[] data, int offset) {
        return (data[offset] & 0xff) << 8 | data[offset + 1] & 0xff;
    }

    public static byte[] copyRange(byte[] data, int offset, int length) {
        byte[] out = new byte[length];
        System.arraycopy(data, offset, out, 0, length);
        return out;
    }

    public static void send(Socket socket, byte[] packet) {
        try {
            socket.getOutputStream().write(packet);
            socket.getOutputStream().flush();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static String md5Hex(String text) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8")))
                sb.append(String.format("%02x", b & 0xff));
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void field(ByteArrayOutputStream out, int tag, String value) {
        byte[] b = (value == null ? "" : value).getBytes();
        out.write(tag >> 8);
        out.write(tag);
        out.write(b.length >> 8);
        out.write(b.length);
        out.write(b, 0, b.length);
    }

    static ByteArrayOutputStream header(int type) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(type >> 8);
        out.write(type);
        out.write(0);
        out.write(0);
        return out;
    }

    static byte[] whole(ByteArrayOutputStream out) {
        byte[] b = out.toByteArray();
        b[2] = (byte) (b.length >> 8);
        b[3] = (byte) b.length;
        return b;
    }

    public static void sendLogin(Socket socket, String user, String password) {
        ByteArrayOutputStream out = header(0x0482);
        field(out, 769, user);
        if (serverNonce != null && serverNonce.length() > 0) {
            field(out, 770, md5Hex(serverNonce + user + password));
            field(out, 1153, serverNonce);
        }
        send(socket, whole(out));
    }

    public static void sendQuoteRequest(Socket socket, String user, String password, String serviceId, String transactionType,
                         String accountType, String amount, String notificationNumber) {
        ByteArrayOutputStream out = header(0x0486);
        field(out, 769, user);
        field(out, 770, md5Hex(serverNonce + user + password));
        field(out, 1153, serverNonce);
        field(out, 799, serviceId);
        field(out, 1100, transactionType);
        field(out, 611, accountType);
        field(out, 774, amount);
        field(out, 810, notificationNumber);
        send(socket, whole(out));
    }

    public static void sendTopUpLogout(Socket socket, String user, String digest) {
        ByteArrayOutputStream out = header(0x0110);
        field(out, 769, user);
        field(out, 770, digest);
        byte[] b = out.toByteArray();
        b[2] = (byte) ((b.length - 4) >> 8);
        b[3] = (byte) (b.length - 4);
        send(socket, b);
    }

    public static ArrayList parseCountries(byte[] data) {
        ArrayList list = new ArrayList();
        int length = Math.min(readShort(data, 2), data.length);
        for (int i = 4; i + 4 <= length; ) {
            int tag = readShort(data, i);
            int len = readShort(data, i + 2);
            i += 4;
            if (len > length - i) break;
            if (tag == 775 && len >= 2) list.add(new CountryItem(readShort(data, i), new String(copyRange(data, i + 2, len - 2))));
            i += len;
        }
        return list;
    }

    /** The alternate unwrapping of wrapped UDP replies: bytes xored with the key (its own inverse). */
    public static byte[] xor(byte[] data, String key) {
        byte[] keyBytes = key == null || key.isEmpty() ? new byte[] {0} : key.getBytes();
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) out[i] = (byte) (data[i] ^ keyBytes[i % keyBytes.length]);
        return out;
    }
}
