/*
 * Abstract list adapter base with two row types. headerFlags marks each position as a header (1)
 * or an item (0), and sectionStarts has one entry per row, which also sets getCount. getItem
 * positions the cursor for a row by subtracting that row's sectionStarts value.
 */
package app.topup.ui;

import android.database.Cursor;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.HashMap;

public abstract class SectionCursorAdapter extends BaseAdapter {
    @Override
    public final int getViewTypeCount() {
        return 2;
    }

    @Override
    public final int getItemViewType(int position) {

        // getViewTypeCount returns 2, so the only values allowed here are 0 and 1.
        return ((Boolean) headerFlags.get(position)) ? 1 : 0;
    }

    @Override
    public final int getCount() {
        return sectionStarts.size();
    }

    public HashMap sectionMap;

    @Override
    public final Object getItem(int position) {
        if (cursor != null) {
            // Example: if sectionStarts holds 2 at row 5, the cursor moves to row 3.
            int section = (Integer) sectionStarts.get(position);
            position = position - section;
            cursor.moveToPosition(position);
        }
        return null;
    }

    @Override
    public final long getItemId(int position) {
        return position;
    }

    public ArrayList sectionStarts;
    public ArrayList headerFlags;
    public Cursor cursor;
}
