/*
 * Holds one shared ConfigValue, created once when the class first initializes.
 */
package app.config;

import audio.ConfigValue;

public final class ConfigHolder {
    public static final ConfigValue config;

    static {
        config = new ConfigValue(23);
    }
}
