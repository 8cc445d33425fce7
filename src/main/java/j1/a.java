package j1;

/** The social registrar state (0-3 while a social registration is due). */
public final class a {
    public static volatile int c = -1;
}
