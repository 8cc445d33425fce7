/*
 * Holds one global signaling solution number in a mutable static field.
 */
package config;

public final class SignalingConfig {
    public static int signalingSolution;
}
