package app.signalling;

/** A signalling transport: the managers SIPProvider sends through; receivers ask it for a new socket. */
public interface ConnectionSender {
    default void init() {}

    default void onInit() {}

    default void requestNewSocket() {}
}
