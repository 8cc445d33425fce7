package logging;

import android.util.Log;

/** The app's logger: one tag, printf-style messages; the instance forms go through {@link Tree}. */
public class Logger2 {
    public static final String TAG = "Dialer";
    public static final Tree instance = new Tree();
    public static final Tree logger = instance;

    public static class Tree {
        public void log(String msg, Object... args) { Logger2.log(msg, args); }
        public void debug(String msg, Object... args) { Logger2.debug(msg, args); }
        public void error(Throwable e, String msg, Object... args) { Logger2.error(e, msg, args); }
        public void logError(Throwable e, String msg, Object... args) { Logger2.error(e, msg, args); }
        public void logThrowable(Throwable e, String msg, Object... args) { Logger2.error(e, msg, args); }
    }

    static String format(String msg, Object... args) {
        if (msg == null) return "null";
        if (args == null || args.length == 0) return msg;
        try {
            return String.format(msg, args);
        } catch (RuntimeException e) {
            return msg;
        }
    }

    public static void verbose(String msg, Object... args) { Log.v(TAG, format(msg, args)); }
    public static void debug(String msg, Object... args) { Log.d(TAG, format(msg, args)); }
    public static void info(String msg, Object... args) { Log.i(TAG, format(msg, args)); }
    public static void warn(String msg, Object... args) { Log.w(TAG, format(msg, args)); }
    public static void error(String msg, Object... args) { Log.e(TAG, format(msg, args)); }
    public static void error(Throwable e) { error(e, "error"); }
    public static void error(Throwable e, String msg, Object... args) { Log.e(TAG, format(msg, args), e); }
    public static void log(String msg, Object... args) { info(msg, args); }
    public static void trace(String msg, Object... args) { verbose(msg, args); }
    public static void logFormat(String msg, Object... args) { info(msg, args); }
    public static void logFormatted(String msg, Object... args) { info(msg, args); }
    public static void debugFormat(String msg, Object... args) { debug(msg, args); }
    public static void logError(Throwable e) { error(e, "error"); }
    public static void reportException(Throwable e) { error(e, "exception"); }
    public static void printException(Throwable e) { error(e, "exception"); }
    public static void logException(Throwable e) { error(e, "exception"); }
    public static void logException(Throwable e, String msg, Object... args) { error(e, msg, args); }
    public static void exception(Throwable e, String msg, Object... args) { error(e, msg, args); }
}
