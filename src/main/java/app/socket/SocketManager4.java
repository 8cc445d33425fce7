package app.socket;

/** Set once media arrives on a receiver. The UDP media socket manager around it is issue 6/7's. */
public final class SocketManager4 {
    public static volatile boolean active;
}
