package app.data;

/** One SMS of the log. */
public final class SmsRecord {
    public int type;
    public String number, content;
    public long date;
}
