package extension;

/** The last media extension 127 header's field. */
public final class Extension127Header {
    public int headerValue;
}
