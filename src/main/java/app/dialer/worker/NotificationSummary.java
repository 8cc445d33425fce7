/*
 * NotificationCompat style that only adds a mutable text field.
 */
package app.dialer.worker;

import androidx.core.app.NotificationCompat;

public final class NotificationSummary extends NotificationCompat.Style
{
    public CharSequence text;
}
