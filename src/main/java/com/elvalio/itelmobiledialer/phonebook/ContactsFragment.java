/*
 * Loads contacts through a cursor loader into the list adapter, and restarts that load whenever
 * the search text changes. Each finished load swaps the cursor in, sets drawSideIndex and
 * invalidates the side index so it is drawn again. A touch on the side index stores its point in
 * static fields, shows the letter overlay and moves the list to the first contact under that
 * letter. Every touch event is also passed to the gesture detector. The context and touch point
 * are static, so they can be read from outside the fragment.
 */
package com.elvalio.itelmobiledialer.phonebook;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.elvalio.itelmobiledialer.customview.CustomLinearLayout;
import com.sabur.k69119.R;

import java.util.Locale;

import app.phonebook.ContactsAdapter;
import app.phonebook.ContactsCursorLoader;
import app.phonebook.ContactsGestureListener;
import app.phonebook.ContactsPreDrawListener;

/**
 * The contacts tab: the contacts with a phone number (ContactsCursorLoader kind 0) under letter
 * headers, a search box, and the A-Z side index (rebuilt before the next draw after each change;
 * touching or sliding over it jumps to the letter). A tap opens ShowDetailsActivity.
 */
public class ContactsFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    /**
     * Set again on every onCreateView.
     */
    public static Context appContext;
    public static float indexScrollX;
    public static float indexScrollY;
    public static boolean drawSideIndex;
    /**
     * The current search text, updated before each restartLoader call.
     */
    public String contactFilter = "";
    public View indexOverlay;
    public EditText searchBox;
    public CustomLinearLayout sideIndex;
    public ListView listView;
    public ContactsAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        appContext = requireActivity().getApplicationContext();
        View view = inflater.inflate(R.layout.phonebook, container, false);
        listView = view.findViewById(R.id.contacts_list);
        searchBox = view.findViewById(R.id.search_box);
        sideIndex = view.findViewById(R.id.side_index);
        indexOverlay = view.findViewById(R.id.index_overlay);
        adapter = new ContactsAdapter(this);
        listView.setAdapter(adapter);
        searchBox.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                contactFilter = s.toString();
                // restartLoader drops the running load and starts a new one with id 0.
                LoaderManager.getInstance(ContactsFragment.this).restartLoader(0, null, ContactsFragment.this);
            }
        });
        GestureDetector gestures = new GestureDetector(getActivity(), new ContactsGestureListener(this, 0));
        sideIndex.setOnTouchListener((v, event) -> {
            // Only ACTION_DOWN jumps here; moves reach ContactsGestureListener through the
            // detector below.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                indexScrollX = event.getX();
                indexScrollY = event.getY();
                onSideIndexScroll();
            } else if (event.getAction() == MotionEvent.ACTION_UP) {
                // Lifting the finger hides the letter overlay.
                indexOverlay.setVisibility(View.INVISIBLE);
            }
            return gestures.onTouchEvent(event);
        });
        // The side index is rebuilt by this listener just before the next draw.
        view.getViewTreeObserver().addOnPreDrawListener(new ContactsPreDrawListener(this));
        // initLoader reuses an existing loader with id 0, for example after the view is recreated,
        // instead of starting over.
        LoaderManager.getInstance(this).initLoader(0, null, this);
        return view;
    }

    /** Shows the letter under the finger and scrolls the list to its first contact. */
    public void onSideIndexScroll() {
        String letter = sideIndex.letterAt(indexScrollY);
        Cursor cursor = adapter.getCursor();
        // With no letter at that height, or no cursor loaded yet, the overlay and list are left
        // unchanged.
        if (letter == null || cursor == null) {
            return;
        }
        ((TextView) indexOverlay).setText(letter);
        indexOverlay.setVisibility(View.VISIBLE);
        int column = cursor.getColumnIndex("display_name");
        // Scans from row 0 until moveToPosition fails past the end, so the cost grows with the
        // number of contacts.
        for (int i = 0; cursor.moveToPosition(i); i++) {
            String name = cursor.getString(column);
            // A name's index key is its first letter in upper case, for example "émile" gives "É",
            // or "#" when it starts with something else, as in "3M". Locale.ENGLISH keeps "i" from
            // becoming a dotted capital under a Turkish locale.
            String first = name == null || name.isEmpty() ? "" : Character.isLetter(name.charAt(0)) ? name.substring(0, 1).toUpperCase(Locale.ENGLISH) : "#";
            // The first match wins; if no contact matches, the list stays where it is.
            if (first.equals(letter)) {
                listView.setSelection(i);
                break;
            }
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return new ContactsCursorLoader(this, requireActivity(), 0);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        adapter.swapCursor(data);
        // The flag and the invalidate make the side index draw again for the new data.
        drawSideIndex = true;
        sideIndex.invalidate();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's cursor before the loader releases it.
        adapter.swapCursor(null);
    }
}
