/*
 * Stateless static helpers, each making a single Android framework call or field write on a
 * notification channel, receiver registration, bitmap decode options, configuration or canvas. The
 * channel helpers apply fixed values rather than taking them from the caller.
 */
package app.dialer.worker;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorSpace;
import android.graphics.RectF;

public abstract class ApiCompat
{
    public static void setChannelLockscreenVisibility(NotificationChannel channel)
    {
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
    }

    public static void registerReceiverNotExported(Context context, BroadcastReceiver receiver, IntentFilter filter)
    {
        // RECEIVER_NOT_EXPORTED keeps broadcasts sent by other apps from reaching this receiver.
        context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    public static void setPreferredColorSpace(BitmapFactory.Options options, ColorSpace cs)
    {
        options.inPreferredColorSpace = cs;
    }

    public static void setColorMode(Configuration c, int colorMode)
    {
        c.colorMode = colorMode;
    }

    public static void setChannelLightColor(NotificationChannel channel)
    {
        channel.setLightColor(Color.GREEN);
    }

    public static NotificationChannel createNotificationChannel(String id)
    {
        // Every channel made here has the fixed user-visible name "Notification" and
        // IMPORTANCE_NONE, so its notifications are not shown; only the id varies.
        return new NotificationChannel(id, "Notification", NotificationManager.IMPORTANCE_NONE);
    }

    public static void clearPreferredColorSpace(BitmapFactory.Options options)
    {
        options.inPreferredColorSpace = null;
    }

    public static void startForegroundServiceCompat(Context context, Intent intent)
    {

        // The started service must call startForeground soon after it starts, or the system stops
        // it with an error.
        context.startForegroundService(intent);

    }

    public static void clearOutConfig(BitmapFactory.Options bfo)
    {
        bfo.outConfig = null;
    }

    public static void clearOutColorSpace(BitmapFactory.Options bfo)
    {
        bfo.outColorSpace = null;
    }

    public static void clipOutRect(Canvas canvas, RectF rect)
    {
        canvas.clipOutRect(rect);
    }
}
