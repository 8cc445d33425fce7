/*
 * Holds one notification action: a title, a PendingIntent, an empty extras bundle and an icon
 * whose drawable resource id is resolved when possible. The constructor fills every field, and
 * only enabled and icon stay writable afterwards.
 */
package app.dialer.worker;

import android.app.PendingIntent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import androidx.core.graphics.drawable.IconCompat;

import icons.IconTypes;

import java.lang.reflect.InvocationTargetException;

public final class NotificationAction
{
    public boolean enabled;

    public final boolean remoteInput;

    public IconCompat icon;

    public final int iconRes;

    public final PendingIntent contentIntent;

    public final CharSequence title;

    public final Bundle extras;

    public NotificationAction(int actionId, String actionTitle, PendingIntent pendingIntent)
    {
        // An actionId of 0 means no icon, which leaves iconRes at 0.
        IconCompat iconCompat = actionId == 0
                                ? null
                                : IconCompat.b(actionId);
        Bundle extras = new Bundle();
        this.enabled = true;
        this.icon = iconCompat;
        if (iconCompat != null)
        {
            int type = iconCompat.a;
            // A stored type of -1 is resolved from the object in field b: on API 28 and up through
            // IconTypes.getType, and on API 23 to 27 by calling its getType method reflectively.
            // Below 23, or if reflection fails (which is logged), type stays -1.
            if (type == -1)
            {
                if (Build.VERSION.SDK_INT >= 23)
                {
                    Object obj = iconCompat.b;
                    if (Build.VERSION.SDK_INT >= 28)
                    {
                        type = IconTypes.getType(obj);
                    }
                    else
                    {
                        try
                        {
                            type = (Integer) obj.getClass().getMethod("getType").invoke(obj);
                        }
                        catch (IllegalAccessException | InvocationTargetException | NoSuchMethodException e)
                        {
                            Log.e("IconCompat", "Unable to get icon type " + obj, e);
                        }
                    }
                }
            }
            // Only a resource-type icon sets iconRes from the icon; every other case stores 0.
            if (type == IconCompat.TYPE_RESOURCE)
            {
                this.iconRes = iconCompat.c();
            }
            else
            {
                this.iconRes = 0;
            }
        }
        else
        {
            this.iconRes = 0;
        }
        this.title = SafeText.wrap(actionTitle);
        this.contentIntent = pendingIntent;
        this.extras = extras;
        this.remoteInput = true;
        this.enabled = true;
    }
}
