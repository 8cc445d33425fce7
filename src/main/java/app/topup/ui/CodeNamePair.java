/*
 * Immutable value pairing a numeric code with its display name.
 */
package app.topup.ui;

public final class CodeNamePair {
    public final String name;
    public final int code;

    public CodeNamePair(int code, String name) {
        this.name = name;
        this.code = code;
    }
}
