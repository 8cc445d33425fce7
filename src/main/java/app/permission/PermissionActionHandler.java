/*
 * Routes the result of a permission request according to mode. Mode 0 forwards the result to the
 * static callback on PermissionDialogActivity and closes that dialog. Any other mode treats the
 * activity as the call screen and goes on with, or stops, its Bluetooth setup.
 */
package app.permission;

import android.content.Intent;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.call.proximity.BluetoothServiceListener;

import com.iftalab.runtimepermission.PermissionDialogActivity;
import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;

/**
 * The activity's class must match mode, or the casts in the callbacks throw ClassCastException.
 */
public final class PermissionActionHandler implements PermissionCallback {
    public final AppCompatActivity activity;
    public final int mode;

    public PermissionActionHandler(AppCompatActivity activity, int mode) {
        this.mode = mode;
        this.activity = activity;
    }

    @Override
    public final void onGranted() {
        int mode = this.mode;
        AppCompatActivity appCompatActivity = this.activity;
        switch (mode) {
            case 0:
                // The static callback must already be set, and it is notified before the dialog
                // finishes.
                PermissionDialogActivity.callback.onGranted();
                ((PermissionDialogActivity) appCompatActivity).finish();
                return;
            default:
                CallFrameGUIActivity callFrameGUIActivity = (CallFrameGUIActivity) appCompatActivity;
                if (!callFrameGUIActivity.bluetoothAdapter.isEnabled()) {
                    // The action string is BluetoothAdapter.ACTION_REQUEST_ENABLE, and the user's
                    // answer returns to the call screen under request code 100.
                    callFrameGUIActivity.startActivityForResult(new Intent("android.bluetooth.adapter.action.REQUEST_ENABLE"), 100);
                    return;
                } else {
                    BluetoothServiceListener bluetoothServiceListener = new BluetoothServiceListener(2, this);
                    // Profile 1 is BluetoothProfile.HEADSET; the proxy arrives later,
                    // asynchronously, through the listener.
                    callFrameGUIActivity.bluetoothAdapter.getProfileProxy(callFrameGUIActivity, bluetoothServiceListener, 1);
                    return;
                }
        }
    }

    @Override
    public final void onDenied() {
        int mode = this.mode;
        AppCompatActivity appCompatActivity = this.activity;
        switch (mode) {
            case 0:
                PermissionDialogActivity.callback.onDenied();
                ((PermissionDialogActivity) appCompatActivity).finish();
                return;
            default:
                CallFrameGUIActivity callFrameGUIActivity = (CallFrameGUIActivity) appCompatActivity;
                // Duration 0 is Toast.LENGTH_SHORT.
                Toast.makeText(callFrameGUIActivity, "Bluetooth permission denied", 0).show();
                // Tells the call side to stop using Bluetooth, since the permission it needs was
                // refused.
                callFrameGUIActivity.sendCallCommand("from_call", "stop_bluetooth");
                return;
        }
    }
}
