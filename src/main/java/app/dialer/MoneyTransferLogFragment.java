/*
 * Shows the mobile money transfer history as a list fed by a loader, and lets the user start a new
 * transfer or re-check pending ones. On creation, a check starts only when no transfer is active.
 * From the reload menu item, a check starts whenever ids are pending. In both cases the pending
 * ids come from the local data store and go to the hosting MoneyTransferActivity, unless a check
 * is already running. Each loader result is a cursor wrapped in a fresh TransactionLogAdapter in
 * its fragment mode. A broadcast receiver for the status action is registered only between
 * onResume and onPause.
 */
package app.dialer;

import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.MobileMoneyReceiver;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;

import loader.TransactionLoader;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.elvalio.itelmobiledialer.mobilemoney.MoneyTransferActivity;
import com.elvalio.itelmobiledialer.signalling.StunProvider;
import com.elvalio.itelmobiledialer.util.ConnectionNotifier;
import com.elvalio.itelmobiledialer.util.CustomizationManager;
import com.sabur.k69119.R;
import app.data.CallDataStore;

public class MoneyTransferLogFragment extends Fragment implements LoaderManager.LoaderCallbacks {

    /**
     * Static, so it is shared by every instance and outlives fragment recreation; it is set to
     * true right before this fragment asks the activity to check pending transfers.
     */
    public static boolean pendingReload = false;

    public ListView historyList;

    /**
     * Created once per fragment and reused across each resume and pause; the same instance must be
     * passed to both register and unregister.
     */
    public final MobileMoneyReceiver statusReceiver = new MobileMoneyReceiver(12, this);

    // Starts a status check of pending transfers when no transfer is in progress
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setHasOptionsMenu(true);
        // The cast requires the host to be a MoneyTransferActivity; any other host throws
        // ClassCastException here.
        if ("".equals(((MoneyTransferActivity) getActivity()).activeTransactionId)) {
            String[] pendingIds = CallDataStore.getInstance(getActivity()).getMobileMoneyPendingIds();

            // The requestPending guard keeps a second check from starting while one is in
            // progress.
            if (pendingIds.length > 0 && !MoneyTransferActivity.requestPending) {
                pendingReload = true;
                ((MoneyTransferActivity) getActivity()).checkPendingTransfers(pendingIds);
            }
        }
    }

    // Options menu
    @Override
    public final void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.topuplog, menu);
    }

    // Content view
    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.money_transfer_log, container, false);

        ImageView mBackgroundImageView = v.findViewById(R.id.background_image_view);
        CustomizationManager.getInstance(getActivity()).loadBackgroundImage(getActivity(), mBackgroundImageView);
        CustomizationManager.getInstance(getActivity()).applyCustomization(getActivity(), StunProvider.getStunInfo2().enableCustomization);

        historyList = v.findViewById(R.id.money_transfer_history);

        FloatingActionButton fab = v.findViewById(R.id.new_money_transfer);
        // Both buttons use the same listener class, each given this fragment and its own int, 0
        // here and 1 below.
        fab.setOnClickListener(new ActionClickListener(this, 0));

        Button loadBalance = v.findViewById(R.id.reload_pending_transaction);
        loadBalance.setOnClickListener(new ActionClickListener(this, 1));

        // initLoader reuses a surviving loader with id 0, so a recreated view gets the last result
        // without a new query; otherwise onCreateLoader runs first.
        LoaderManager.getInstance(this).initLoader(0, null, this);

        return v;
    }

    // Options item selection
    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.reload) {
            String[] pendingIds = CallDataStore.getInstance(getActivity()).getMobileMoneyPendingIds();

            // When ids are pending but a check is already running, nothing happens and no toast is
            // shown; the toast appears only for a null or empty list.
            if (pendingIds != null && pendingIds.length > 0 && !MoneyTransferActivity.requestPending) {
                pendingReload = true;
                ((MoneyTransferActivity) getActivity()).checkPendingTransfers(pendingIds);

            } else if (pendingIds == null || pendingIds.length == 0) {
                Toast.makeText(getActivity(), getString(R.string.no_pending_item_in_list), Toast.LENGTH_LONG).show();
            }
        }
        // Returning false lets normal menu handling continue, even after the reload item was
        // handled here.
        return false;
    }

    // Stops listening for status updates
    @Override
    public final void onPause() {
        // Must mirror the registration in onResume, since unregistering a receiver that is not
        // registered throws IllegalArgumentException.
        requireContext().unregisterReceiver(this.statusReceiver);
        super.onPause();
    }

    // Listens for status updates
    @Override
    public final void onResume() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("check_status_action");
        // Registered on every resume, so status broadcasts reach this fragment only while it is in
        // the resumed state.
        ConnectionNotifier.registerReceiver(requireContext(), statusReceiver, intentFilter);
        super.onResume();
    }

    // Loader reset
    @Override
    public final void onLoaderReset(Loader loader) {
        // Detaching the adapter stops the list from reading the cursor the loader is releasing.
        this.historyList.setAdapter(null);
    }

    // Loader creation
    @Override
    public final Loader onCreateLoader(int id, Bundle args) {
        // The id and args are ignored, so this always returns a new TransactionLoader built with
        // 2.
        return new TransactionLoader(this, getActivity(), 2);
    }

    // Loader finished
    @Override
    public final void onLoadFinished(Loader loader, Object data) {
        // Layout kind 0 makes the adapter cast its owner to this fragment and use the money
        // transfer layouts; building a new adapter per result recomputes the day headers.
        TransactionLogAdapter adapter = new TransactionLogAdapter(this, (Cursor) data, 0);
        this.historyList.setAdapter(adapter);
    }
}
