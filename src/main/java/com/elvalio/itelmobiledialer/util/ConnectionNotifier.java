package com.elvalio.itelmobiledialer.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.PhoneLookup;
import android.text.TextUtils;
import android.widget.ImageView;

import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.dialer.worker.ApiCompat;
import com.sabur.k69119.R;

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

    /** Runs r off the main thread. */
    public static void post(Runnable r) { new Thread(r, "ConnectionNotifier").start(); }

    public static boolean isBlocked() { return blocked; }

    public static void notifyListeners() {
        ready = true;
        synchronized (listeners) { listeners.notifyAll(); }
    }

    public static String getStringResource(int id) { return context.getString(id); }

    private static final ExecutorService worker = Executors.newSingleThreadExecutor();

    /** Runs r on the app's background worker. */
    public static void execute(Runnable r) { worker.execute(r); }

    private static String lookup(Context c, String number, String column) {
        try (Cursor cur = c.getContentResolver().query(Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number)),
                new String[] {column}, null, null, null)) {
            return cur != null && cur.moveToFirst() ? cur.getString(0) : null;
        } catch (Exception e) {
            return null;
        }
    }

    public static String getContactName(Context c, String number) { return lookup(c, number, PhoneLookup.DISPLAY_NAME); }

    /** The contact's first e-mail address, null when it has none. */
    public static String getContactEmail(Context c, Long contactId) {
        try (Cursor cur = c.getContentResolver().query(Email.CONTENT_URI,
                new String[] {Email.ADDRESS}, Email.CONTACT_ID + " = ?",
                new String[] {String.valueOf(contactId)}, null)) {
            return cur != null && cur.moveToFirst() ? cur.getString(0) : null;
        } catch (Exception e) {
            return null;
        }
    }

    public static String getLookupKey(Context c, String number) { return lookup(c, number, PhoneLookup.LOOKUP_KEY); }

    public static long getContactId(Context c, String number) {
        String id = lookup(c, number, PhoneLookup._ID);
        return id == null ? 0 : Long.parseLong(id);
    }

    public static void registerReceiver(Context c, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= 33) ApiCompat.registerReceiverNotExported(c, receiver, filter);
        else c.registerReceiver(receiver, filter);
    }

    /** The contact's photo (thumbnail URI from the Contacts provider) or the plain person image. */
    public static void loadContactImage(Context c, String photoUri, ImageView view, String name) {
        if (c == null || view == null) return;
        if (photoUri != null) {
            try (InputStream in = c.getContentResolver().openInputStream(Uri.parse(photoUri))) {
                Bitmap b = BitmapFactory.decodeStream(in);
                if (b != null) { view.setImageBitmap(b); return; }
            } catch (Exception e) {
            }
        }
        view.setImageResource(R.drawable.person);
    }

    /** Contacts with a phone number whose name matches filter (all when empty), by name. */
    public static Cursor queryContacts(Context c, String filter) {
        Uri uri = TextUtils.isEmpty(filter) ? Contacts.CONTENT_URI : Uri.withAppendedPath(Contacts.CONTENT_FILTER_URI, Uri.encode(filter));
        return c.getContentResolver().query(uri, new String[] {Contacts._ID, Contacts.DISPLAY_NAME, Contacts.PHOTO_THUMBNAIL_URI, Contacts.LOOKUP_KEY},
                Contacts.HAS_PHONE_NUMBER + "=1", null, Contacts.DISPLAY_NAME + " COLLATE LOCALIZED ASC");
    }
}
