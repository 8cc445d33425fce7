package j1;

/** The social registrar state (0-3 while a social registration is due). */
public final class SocialRegistrarState {
    public static volatile int state = -1;
}
