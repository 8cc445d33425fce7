package com.elvalio.itelmobiledialer.calllog;

import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import com.sabur.k69119.R;

import java.util.ArrayList;

import app.data.CallDataStore;
import calllog.CallLogCursorAdapter;
import calllog.CallLogSelectAllListener;
import loader.BaseCursorLoader;

/**
 * The call-log tab: CallDataStore's log, newest first, 50 rows a page (the adapter asks for the
 * next page at the last row). "Select" shows the row check boxes and select-all; "Delete" removes
 * the checked calls.
 */
public class CallLogFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {
    public static final int PAGE = 50;
    public static int dialRequestCode;
    public int savedFirstVisible;
    public int savedTop;
    public int itemCount;
    public int limit = PAGE;
    public ListView listView;
    public boolean checkboxesVisible;
    public boolean allLoaded;
    public final ArrayList<Long> selectedIds = new ArrayList<>();
    public CheckBox selectAllBox;
    public View deleteButton;
    public Cursor cursor;
    public CallLogCursorAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.calllog, container, false);
        listView = view.findViewById(R.id.calllog_list);
        selectAllBox = view.findViewById(R.id.select_all);
        deleteButton = view.findViewById(R.id.delete_selected);
        adapter = new CallLogCursorAdapter(this);
        listView.setAdapter(adapter);
        selectAllBox.setOnClickListener(new CallLogSelectAllListener(this));
        view.findViewById(R.id.select_button).setOnClickListener(v -> setSelectionMode(!checkboxesVisible));
        deleteButton.setOnClickListener(v -> deleteSelected());
        LoaderManager.getInstance(this).initLoader(0, null, this);
        return view;
    }

    public void setSelectionMode(boolean on) {
        checkboxesVisible = on;
        selectedIds.clear();
        selectAllBox.setChecked(false);
        selectAllBox.setVisibility(on ? View.VISIBLE : View.GONE);
        deleteButton.setVisibility(on ? View.VISIBLE : View.GONE);
        adapter.notifyDataSetChanged();
    }

    /** Deletes the checked calls; the log's change notification reloads the list. */
    public void deleteSelected() {
        if (!selectedIds.isEmpty()) {
            CallDataStore.getInstance(getActivity()).deleteCallLogs(TextUtils.join(",", selectedIds));
            setSelectionMode(false);
            LoaderManager.getInstance(this).restartLoader(0, null, this);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        if (cursor != null && !allLoaded && itemCount >= limit) {
            limit += PAGE;
        }
        final int rows = limit;
        return new BaseCursorLoader(requireActivity()) {
            @Override
            public Cursor loadInBackground() {
                Cursor logs = CallDataStore.getInstance(context).getCallLogs(rows);
                if (logs != null) {
                    registerObserver(logs, CallDataStore.callLogUri);
                }
                return logs;
            }
        };
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        cursor = data;
        itemCount = data == null ? 0 : data.getCount();
        allLoaded = itemCount < limit;
        int first = savedFirstVisible;
        int top = savedTop;
        adapter.swapCursor(data);
        listView.setSelectionFromTop(first, top);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        cursor = null;
        adapter.swapCursor(null);
    }
}
