package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.PhoneLookup;

/** Signalling transport codec and the "configuration ready" signal. */
public final class ConnectionNotifier {
    public static volatile boolean ready, blocked;
    /** The application context (DialerService sets it first). */
    public static Context context;
    private static final Object listeners = new Object();

    /** Plain transport: the bytes are sent as they are; returns the new length. */
    public static int encode(byte[] buf, int off, int len) { return len; }

    public static int decode(byte[] buf, int off, int len) { return len; }

    public static boolean checkConnection() { return ready; }

    public static boolean isBlocked() { return blocked; }

    public static void notifyListeners() {
        ready = true;
        synchronized (listeners) { listeners.notifyAll(); }
    }

    public static String getStringResource(int id) { return context.getString(id); }

    private static String lookup(Context c, String number, String column) {
        try (Cursor cur = c.getContentResolver().query(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
                new String[] {column}, null, null, null)) {
            return cur != null && cur.moveToFirst() ? cur.getString(0) : null;
        } catch (Exception e) {
            return null;
        }
    }

    public static String getContactName(Context c, String number) { return lookup(c, number, PhoneLookup.DISPLAY_NAME); }

    public static String getLookupKey(Context c, String number) { return lookup(c, number, PhoneLookup.LOOKUP_KEY); }

    public static long getContactId(Context c, String number) {
        String id = lookup(c, number, PhoneLookup._ID);
        return id == null ? 0 : Long.parseLong(id);
    }
}
