/*
 * Limits typed text to an IPv4-style value: digits and dots only, and each dot-separated part no
 * greater than 255.
 */
package app.call.proximity;

import android.text.InputType;
import android.text.Spanned;
import android.text.method.NumberKeyListener;

public final class IpAddressKeyListener extends NumberKeyListener {

    /**
     * These are the characters getAcceptedChars reports. getInputType asks for a numeric keyboard
     * with a decimal point, so the dot can be typed.
     */
    public static final char[] IP_CHARS = new char[]{'0', '1', '2', '3', '4','5', '6', '7',
        '8', '9', '.'};
    public char[] acceptedChars = IP_CHARS;

    public static IpAddressKeyListener INSTANCE;

    @Override
    public final int getInputType() {
        return InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL;
    }

    @Override
    public final char[] getAcceptedChars() {
        return acceptedChars;
    }

    @Override
    public final CharSequence filter(CharSequence source, int start, int end,
                               Spanned dest, int dstart, int dend) {
            // The parent drops any character outside acceptedChars and returns null when nothing
            // had to be dropped. A non-null result replaces the inserted text for the checks
            // below.
            CharSequence output = super.filter(source, start, end, dest, dstart, dend);

            if (output != null) {
                source = output;
                start = 0;
                end = output.length();
            }

            // Position of a '.' right before or right after the replaced range, or -1
            int starPos = -1;
            if (dstart > 0 && dest.subSequence(dstart - 1, dstart).toString().equals(".")) {
                starPos = dstart - 1;
            }
            if (dend < dest.length() && dest.subSequence(dend, dend + 1).toString().equals(".")) {
                starPos = dend;
            }
            if (starPos == -1) {
                for (int i = 0; i < dstart; i++) {
                    dest.charAt(i);
                }
                for (int i = dend; i < dest.length(); i++) {
                    dest.charAt(i);
                }
            }
            for (int i = end - 1; i >= start; i--) {
                source.charAt(i);
            }

        String sourceResult = source.subSequence(start, end).toString();
        // This is the text as it would read after the edit; for example, dest "192.16" with "8"
        // typed at the end gives "192.168".
        String completeValue = dest.toString().substring(0,dstart)+sourceResult+dest.toString().substring(dend);
        String[] splitValue = completeValue.split("\\.");

        // Every part of the address must be empty or within 0..255
        try {
            for (String s : splitValue) {
                // Typing "6" after "25" gives the part "256", and returning an empty string drops
                // the insertion. Empty parts, as in "10..1", are allowed.
                if (!(s.length()==0) && (Integer.valueOf(s)>255 || Integer.valueOf(s)<0 )) {
                    return "";
                }
            }
            // Returning the parent's output accepts the edit: null keeps the typed text, and a
            // non-null value uses the filtered text.
            return output;


        }catch (Exception ignored){
            // A part too long for an int, such as "99999999999", makes Integer.valueOf throw, and
            // the inserted text is replaced by "0".
            return "0";
        }

    }

}
