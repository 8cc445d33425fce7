package app.socket;

/** Marker type choosing SocketProviderThread2's mode 9 (ConnectionManager mode 5, TLS). */
public final class AccountSettings {
}
