package com.elvalio.itelmobiledialer.util;

import android.content.Context;
import android.text.SpannableString;
import android.text.util.Linkify;

/** A message's text for display, with its web addresses, e-mail addresses and numbers as links. */
public final class TextFormatter {
    public static CharSequence format(Context context, String text) {
        SpannableString formatted = new SpannableString(text == null ? "" : text);
        Linkify.addLinks(formatted, Linkify.WEB_URLS | Linkify.EMAIL_ADDRESSES | Linkify.PHONE_NUMBERS);
        return formatted;
    }
}
