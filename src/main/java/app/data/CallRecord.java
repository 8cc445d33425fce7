package app.data;

/** One call of the call log. */
public final class CallRecord {
    public String number;
    public int type;
    public long date, duration, minInSec;
}
