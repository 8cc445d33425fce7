package androidx.constraintlayout.motion.widget;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import app.phonebook.ContactsAdapter;

/** The app's kind-switched touch listener; kind 3: touching a contact row hides the keyboard of the search box. */
public final class ContactTouchListener implements View.OnTouchListener {
    public final int kind;
    public final Object owner;

    public ContactTouchListener(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        if (kind == 3) {
            ContactsAdapter adapter = (ContactsAdapter) owner;
            InputMethodManager keyboard = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            keyboard.hideSoftInputFromWindow(adapter.fragment.searchBox.getWindowToken(), 0);
        }
        return false;
    }
}
