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

import androidx.appcompat.app.h0_2;
import androidx.fragment.app.x_2;

import loader.TransactionLoader;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.elvalio.itelmobiledialer.mobilemoney.MoneyTransferActivity;
import com.elvalio.itelmobiledialer.signalling.StunProvider;
import com.elvalio.itelmobiledialer.util.ConnectionNotifier;
import com.elvalio.itelmobiledialer.util.CustomizationManager;
import com.sabur.k69119.R;
import app.data.CallDataStore;

/**
 * Shows the transfer history through TransactionLogAdapter with layout 0. The host must be a
 * MoneyTransferActivity, or the casts throw.
 */
public class MoneyTransferLogFragment extends x_2 implements c1.a {

    /**
     * Static, so it is shared by every instance. It is set to true just before a pending check
     * starts.
     */
    public static boolean pendingReload = false;

    public ListView historyList;

    public final h0_2 statusReceiver = new h0_2(12, this);

    // Starts a status check of pending transfers when no transfer is in progress
    @Override
    public final void A(Bundle savedInstanceState) {
        super.A(savedInstanceState);

        W();
        if ("".equals(((MoneyTransferActivity) f()).activeTransactionId)) {
            String[] pendingIds = CallDataStore.getInstance(f()).getPendingTransactionIds();

            // The statusCheckRunning guard keeps a second check from starting while one is in
            // progress.
            if (pendingIds.length > 0 && !MoneyTransferActivity.statusCheckRunning) {
                pendingReload = true;
                ((MoneyTransferActivity) f()).checkPendingTransactions(pendingIds);
            }
        }
    }

    // Options menu
    @Override
    public final void B(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.topuplog, menu);
    }

    // Content view
    @Override
    public final View C(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.money_transfer_log, container, false);

        ImageView mBackgroundImageView = v.findViewById(R.id.background_image_view);
        CustomizationManager.getInstance(f()).loadBackgroundImage(f(), mBackgroundImageView);
        CustomizationManager.getInstance(f()).applyCustomization(f(), StunProvider.getStunInfo2().enableCustomization);

        historyList = v.findViewById(R.id.money_transfer_history);

        FloatingActionButton fab = v.findViewById(R.id.new_money_transfer);
        fab.setOnClickListener(new ActionClickListener(this, 0));

        Button loadBalance = v.findViewById(R.id.reload_pending_transaction);
        loadBalance.setOnClickListener(new ActionClickListener(this, 1));

        j1.a.y(this).l0(0, this);

        return v;
    }

    // Options item selection
    @Override
    public final boolean H(MenuItem item) {
        if (item.getItemId() == R.id.reload) {
            String[] pendingIds = CallDataStore.getInstance(f()).getPendingTransactionIds();

            // If pending ids exist but a check is already running, nothing happens and no toast
            // appears.
            if (pendingIds != null && pendingIds.length > 0 && !MoneyTransferActivity.statusCheckRunning) {
                pendingReload = true;
                ((MoneyTransferActivity) f()).checkPendingTransactions(pendingIds);

            } else if (pendingIds == null || pendingIds.length == 0) {
                Toast.makeText(f(), n(R.string.no_pending_item_in_list), Toast.LENGTH_LONG).show();
            }
        }
        // Always returns false, whatever item was selected.
        return false;
    }

    // Stops listening for status updates
    @Override
    public final void I() {
        // Paired with the registration in K. It must only run after K has registered
        // statusReceiver.
        R().unregisterReceiver(this.statusReceiver);
        this.J = true;
    }

    // Listens for status updates
    @Override
    public final void K() {
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("check_status_action");
        ConnectionNotifier.registerReceiver(R(), statusReceiver, intentFilter);
        this.J = true;
    }

    // Loader reset
    @Override
    public final void b(d1.e_2 loader) {
        // Drops the adapter so the list stops reading from the reset cursor.
        this.historyList.setAdapter(null);
    }

    // Loader creation
    @Override
    public final d1.e_2 h(int id) {
        return new TransactionLoader(this, f(), 2);
    }

    // Loader finished
    @Override
    public final void p(d1.e_2 loader, Object data) {
        // Passes this because layout 0 casts the owner to MoneyTransferLogFragment. Each finished
        // load gets a new adapter.
        TransactionLogAdapter adapter = new TransactionLogAdapter(this, (Cursor) data, 0);
        this.historyList.setAdapter(adapter);
    }
}
