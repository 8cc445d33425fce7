/*
 * Groups three text fields, each starting as an empty string.
 */
package app.dialer;

public final class LogEntryStrings {

    public String primary = "";
    public String secondary = "";
    public String tertiary = "";
}
