package app.dialer.callbridge;

import android.os.Binder;

/**
 * Binder handed to clients that bind to the dialer service. It exposes no methods.
 */
public final class LocalServiceBinder extends Binder {
}
