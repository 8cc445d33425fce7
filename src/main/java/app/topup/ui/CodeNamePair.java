/*
 * Immutable holder that pairs a numeric code with its display name; note that the constructor
 * takes the code first and the name second.
 */
package app.topup.ui;

public final class CodeNamePair {
    public final String name;
    public final int code;

    public CodeNamePair(int i, String s) {
        name = s;
        code = i;
    }
}
