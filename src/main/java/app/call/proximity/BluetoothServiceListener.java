/*
 * Receives the Bluetooth headset profile proxy for the in-call screen and decides whether call
 * audio goes to a headset. On connection, each kind stores the proxy on the activity. Only when
 * BLUETOOTH_CONNECT is granted does it read the connected devices, close the proxy and save the
 * count. Exactly one connected headset shows a toast and sends start_bluetooth to the call. Any
 * other count either opens the system Bluetooth settings (kind 0 and kinds above 1) or reports no
 * device, sends stop_bluetooth and unchecks the switch (kind 1). On disconnection the stored proxy
 * is cleared.
 */
package app.call.proximity;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.widget.Toast;

import com.elvalio.itelmobiledialer.dialer.CallFrameGUIActivity;
import androidx.core.content.ContextCompat;

import com.sabur.k69119.R;

import java.util.List;

import app.permission.PermissionActionHandler;
import logging.Logger2;

public final class BluetoothServiceListener implements BluetoothProfile.ServiceListener {
    /**
     * Kinds 0 and 1 expect owner to be the call activity itself. Any other value expects a
     * PermissionActionHandler whose activity field holds that call activity.
     */
    public final int kind;
    public final Object owner;

    public BluetoothServiceListener(int kind, Object owner) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public final void onServiceConnected(int profile, BluetoothProfile proxy) {
        switch (kind) {
            case 0: {
                final CallFrameGUIActivity activity = (CallFrameGUIActivity) owner;
                // Callbacks for other profiles are ignored and leave bluetoothHeadset unchanged.
                if (profile == BluetoothProfile.HEADSET) {
                    try {
                        activity.bluetoothHeadset = (BluetoothHeadset) proxy;
                        Logger2.debug("Enters in is checked");
                        // Without the runtime permission the branch ends after storing the proxy.
                        // On Android 12 and later, getConnectedDevices needs BLUETOOTH_CONNECT, so
                        // the check comes before that call.
                        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {
                            List<BluetoothDevice> mConnectedHeadsets = activity.bluetoothHeadset.getConnectedDevices();
                            // The proxy is released right after the device list is read, so each
                            // connection callback serves a single query; the list already read
                            // stays usable.
                            activity.bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, activity.bluetoothHeadset);
                            Logger2.debug("Connected headset count :  %s", mConnectedHeadsets.size());
                            activity.connectedHeadsetCount = mConnectedHeadsets.size();
                            Logger2.debug("Connected headset count var:  %s", activity.connectedHeadsetCount);
                            // Only a count of exactly 1 routes audio to the headset. A count of 0,
                            // or of 2 or more, falls to the else branch.
                            if (activity.connectedHeadsetCount == 1) {
                                Toast.makeText(activity, activity.getString(R.string.bluetooth_on), Toast.LENGTH_SHORT).show();
                                activity.sendCallCommand("from_call", "start_bluetooth");
                            } else {
                                // The flag is set on the activity before the settings screen
                                // starts, recording that the user was sent there from the call
                                // screen.
                                activity.bluetoothSettingsOpened = true;
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
                                activity.startActivity(intent);
                            }
                        }
                    } catch (Exception e) {
                        // Any failure, such as a SecurityException, is logged and dropped. If it
                        // came before the count was stored, connectedHeadsetCount keeps its
                        // previous value.
                        Logger2.error(e);
                    }
                }
                break;
            }
            case 1: {
                final CallFrameGUIActivity activity = (CallFrameGUIActivity) owner;
                if (profile == BluetoothProfile.HEADSET) {
                    try {
                        activity.bluetoothHeadset = (BluetoothHeadset) proxy;
                        Logger2.debug("Enters");
                        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {

                            List<BluetoothDevice> mConnectedHeadsets = activity.bluetoothHeadset.getConnectedDevices();
                            activity.bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, activity.bluetoothHeadset);
                            Logger2.debug("Connected headset count :  %s", mConnectedHeadsets.size());
                            activity.connectedHeadsetCount = mConnectedHeadsets.size();
                            if (activity.connectedHeadsetCount == 1) {
                                Toast.makeText(activity, R.string.bluetooth_on, Toast.LENGTH_LONG).show();
                                activity.sendCallCommand("from_call", "start_bluetooth");
                            } else {
                                // Kind 1 treats any count other than 1 as no usable headset: it
                                // stops Bluetooth audio and unchecks the switch. Unchecking can
                                // fire that switch's own checked-change listener.
                                Toast.makeText(activity, R.string.no_connected_device, Toast.LENGTH_LONG).show();
                                activity.sendCallCommand("from_call", "stop_bluetooth");
                                activity.bluetoothSwitch.setChecked(false);
                            }
                        }
                    } catch (Exception e) {
                        Logger2.error(e);
                    }
                }
                break;
            }
            default: {
                // The activity is reached through the handler each time it is used in this branch,
                // including the settings lines below.
                final CallFrameGUIActivity activity = (CallFrameGUIActivity) ((PermissionActionHandler) owner).activity;
                if (profile == BluetoothProfile.HEADSET) {
                    try {
                        activity.bluetoothHeadset = (BluetoothHeadset) proxy;
                        Logger2.debug("Enters in is checked");
                        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) == PackageManager.PERMISSION_GRANTED) {

                            List<BluetoothDevice> mConnectedHeadsets = activity.bluetoothHeadset.getConnectedDevices();
                            activity.bluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, activity.bluetoothHeadset);
                            Logger2.debug("Connected headset count :  %s", mConnectedHeadsets.size());
                            activity.connectedHeadsetCount = mConnectedHeadsets.size();
                            Logger2.debug("Connected headset count var:  %s", activity.connectedHeadsetCount);
                            if (activity.connectedHeadsetCount == 1) {
                                Toast.makeText(activity, activity.getString(R.string.bluetooth_on), Toast.LENGTH_SHORT).show();
                                activity.sendCallCommand("from_call", "start_bluetooth");
                            } else {
                                ((CallFrameGUIActivity) ((PermissionActionHandler) owner).activity).bluetoothSettingsOpened = true;
                                Intent intent = new Intent();
                                intent.setAction(Settings.ACTION_BLUETOOTH_SETTINGS);
                                ((CallFrameGUIActivity) ((PermissionActionHandler) owner).activity).startActivity(intent);
                            }
                        }
                    } catch (Exception e) {
                        Logger2.error(e);
                    }
                }
                break;
            }
        }
    }

    @Override
    public final void onServiceDisconnected(int profile) {
        // Each kind clears the same field; only the way the activity is reached differs.
        switch (kind) {
            case 0: {
                final CallFrameGUIActivity activity = (CallFrameGUIActivity) owner;
                if (profile == BluetoothProfile.HEADSET) {
                    // Only a HEADSET disconnect clears the stored proxy; other profiles leave it
                    // as it is.
                    activity.bluetoothHeadset = null;
                }
                break;
            }
            case 1: {
                final CallFrameGUIActivity activity = (CallFrameGUIActivity) owner;
                if (profile == BluetoothProfile.HEADSET) {
                    activity.bluetoothHeadset = null;
                }
                break;
            }
            default: {
                final CallFrameGUIActivity activity = (CallFrameGUIActivity) ((PermissionActionHandler) owner).activity;
                if (profile == BluetoothProfile.HEADSET) {
                    activity.bluetoothHeadset = null;
                }
                break;
            }
        }
    }
}
