package app.socket;

/** Marker type choosing SocketProviderThread2's mode 7 (ConnectionManager mode 4, plain TCP). */
public final class SocketOptionsA {
}
