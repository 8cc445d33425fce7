/*
 * Callback receiving a single integer event code.
 */
package app.dialer.callbridge;

public interface StunCallback {
    void handleEvent(int event);
}
