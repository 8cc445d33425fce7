package com.elvalio.itelmobiledialer.customview;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/** The contacts list's side index: one row per first letter ("#" for names not starting with one). */
public class CustomLinearLayout extends LinearLayout {
    public final List<String> letters = new ArrayList<>();

    public CustomLinearLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    /** The first letters of the cursor's display names, in cursor order, each once. */
    public static List<String> collectIndex(Cursor cursor) {
        List<String> index = new ArrayList<>();
        int column = cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME);
        for (cursor.moveToFirst(); !cursor.isAfterLast(); cursor.moveToNext()) {
            String name = cursor.getString(column);
            if (name == null || name.isEmpty()) {
                continue;
            }
            String letter = Character.isLetter(name.charAt(0)) ? name.substring(0, 1).toUpperCase(Locale.ENGLISH) : "#";
            if (!index.contains(letter)) {
                index.add(letter);
            }
        }
        cursor.close();
        return index;
    }

    public void setIndex(List<String> index) {
        letters.clear();
        letters.addAll(index);
        removeAllViews();
        for (String letter : index) {
            TextView row = new TextView(getContext());
            row.setText(letter);
            row.setGravity(Gravity.CENTER);
            addView(row, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        }
    }

    /** The letter at a height y in this view, or null without letters. */
    public String letterAt(float y) {
        if (letters.isEmpty() || getHeight() == 0) {
            return letters.isEmpty() ? null : letters.get(0);
        }
        int i = (int) (y * letters.size() / getHeight());
        return letters.get(Math.max(0, Math.min(letters.size() - 1, i)));
    }
}
