package app.dialer.worker;

/**
 * A style holding one text value, which is null until set.
 */
public final class NotificationSummary extends NotificationStyle
{
    public CharSequence text;
}
