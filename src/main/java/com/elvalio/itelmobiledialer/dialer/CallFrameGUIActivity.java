package com.elvalio.itelmobiledialer.dialer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.content.Intent;
import android.widget.CompoundButton;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

/** The in-call screen; so far only what the Bluetooth permission and headset listeners use. */
public class CallFrameGUIActivity extends AppCompatActivity {
    public static boolean isActive;
    public BluetoothAdapter bluetoothAdapter;
    public BluetoothHeadset bluetoothHeadset;
    public int connectedHeadsetCount;
    public boolean bluetoothSettingsOpened;
    public CompoundButton bluetoothSwitch;

    /** A call command to the service's receiver: extra key = value. */
    public void sendCallCommand(String key, String value) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent("com.elvalio.itelmobiledialer.dialerguiintent").putExtra(key, value));
    }
}
