package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.provider.Settings;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

public final class DialerUtil {
    public static final String TAG = "Dialer";

    /** Reads the app file into buf; returns the byte count, 0 when absent. */
    public static int readFile(Context c, String name, byte[] buf) {
        try (FileInputStream in = c.openFileInput(name)) {
            int n = 0, r;
            while (n < buf.length && (r = in.read(buf, n, buf.length - n)) > 0) n += r;
            return n;
        } catch (Exception e) {
            return 0;
        }
    }

    public static void writeFile(Context c, String name, byte[] buf, int off, int len) {
        try (FileOutputStream out = c.openFileOutput(name, Context.MODE_PRIVATE)) {
            out.write(buf, off, len);
        } catch (Exception ignored) {
        }
    }

    public static String intToIp(int ip) {
        return ((ip >>> 24) & 0xff) + "." + ((ip >>> 16) & 0xff) + "." + ((ip >>> 8) & 0xff) + "." + (ip & 0xff);
    }

    private static int counter;

    public static synchronized int getCounter() { return ++counter; }

    public static int nextRandom() { return RandomSource.nextRandom(); }

    /** The number as digits only, without the international prefix (+ or 00); null when none remain. */
    public static String formatNumber(String number, String userNumber) {
        String d = number == null ? "" : number.replaceAll("[^0-9]", "");
        if (d.startsWith("00")) d = d.substring(2);
        return d.isEmpty() ? null : d;
    }

    public static long generateId() { return System.currentTimeMillis() * 1000 + nextRandom() % 1000; }

    /** A stable 32-bit id of this device. */
    public static long getDeviceId(Context c) {
        String id = Settings.Secure.getString(c.getContentResolver(), Settings.Secure.ANDROID_ID);
        return (id == null ? 0 : id.hashCode()) & 0xffffffffL;
    }

    /** The dotted address with each part as three digits. */
    public static String encodeAddress(String ip) {
        StringBuilder sb = new StringBuilder();
        for (String p : ip.split("\\.")) sb.append(String.format("%03d", Integer.parseInt(p.trim())));
        return sb.toString();
    }

    public static boolean isDialerTypeAllowed(Context c) { return c.getSharedPreferences("MobileDialer", 0).getBoolean("dialer_type_allowed", false); }

    public static boolean isDialerTypeRequired(Context c) { return c.getSharedPreferences("MobileDialer", 0).getBoolean("dialer_type_required", false); }

    /** The first non-loopback IPv4 address, else 127.0.0.1. */
    public static String getLocalIp() {
        try {
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
                for (InetAddress a : Collections.list(ni.getInetAddresses()))
                    if (a instanceof Inet4Address && !a.isLoopbackAddress()) return a.getHostAddress();
        } catch (Exception ignored) {
        }
        return "127.0.0.1";
    }
}
