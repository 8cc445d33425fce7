package com.elvalio.itelmobiledialer.dialer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.call.proximity.CallCheckedListener;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.sabur.k69119.R;

/** The in-call screen: the other party, the call's status and duration, answer/decline, end, mute and speaker. */
public class CallFrameGUIActivity extends AppCompatActivity {
    public static boolean isActive, isShowing;
    public static com.elvalio.itelmobiledialer.util.CallState callState;
    public TextView durationText, statusText;
    public View callControlsView;
    public int durationTickCount, durationTickLimit = 10;
    public boolean callConnected;
    private CallBroadcastReceiver receiver;
    private final android.os.Handler ticker = new android.os.Handler(android.os.Looper.getMainLooper());
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long s = (System.currentTimeMillis() - connectedAt) / 1000;
            LocalBroadcastManager.getInstance(CallFrameGUIActivity.this).sendBroadcast(new Intent(SIPProvider.CALL_SCREEN)
                    .putExtra("display_duration", String.format(java.util.Locale.US, "%02d:%02d", s / 60, s % 60)));
            ticker.postDelayed(this, 1000);
        }
    };
    private long connectedAt;

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        setContentView(R.layout.call_frame);
        isActive = isShowing = true;
        boolean incoming = getIntent().getBooleanExtra("incoming", false);
        ((TextView) findViewById(R.id.call_number)).setText(getIntent().getStringExtra("number"));
        statusText = findViewById(R.id.call_status);
        statusText.setText(incoming ? R.string.incoming_call : R.string.calling);
        durationText = findViewById(R.id.call_duration);
        callControlsView = findViewById(R.id.call_controls);
        findViewById(R.id.accept_decline_button_space).setVisibility(incoming ? View.VISIBLE : View.GONE);
        findViewById(R.id.endcall_button_space).setVisibility(incoming ? View.GONE : View.VISIBLE);
        findViewById(R.id.answer).setOnClickListener(v -> sendCallCommand("from_call", "accept"));
        findViewById(R.id.decline).setOnClickListener(v -> sendCallCommand("from_call", "reject"));
        findViewById(R.id.end_call).setOnClickListener(v -> sendCallCommand("from_call", "reject"));
        ((CompoundButton) findViewById(R.id.mute)).setOnCheckedChangeListener(new CallCheckedListener(this, 0));
        ((CompoundButton) findViewById(R.id.speaker)).setOnCheckedChangeListener(new CallCheckedListener(this, 1));
        receiver = new CallBroadcastReceiver(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter(SIPProvider.CALL_SCREEN));
        if (SIPProvider.callState == com.elvalio.itelmobiledialer.util.CallState._200_OK)
            receiver.onReceive(this, new Intent().putExtra("display_status", getString(R.string.connected)));
    }

    @Override
    protected void onDestroy() {
        ticker.removeCallbacks(tick);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        isActive = isShowing = false;
        super.onDestroy();
    }

    public void onCallConnected() {
        if (connectedAt == 0) connectedAt = System.currentTimeMillis();
        ticker.removeCallbacks(tick);
        ticker.post(tick);
    }

    public void refreshCallInfo() { callState = SIPProvider.callState; }

    public void showCallState(com.elvalio.itelmobiledialer.util.CallState state) { refreshCallInfo(); }

    public void endCall() {
        ticker.removeCallbacks(tick);
        statusText.setText(R.string.call_end);
        finish();
    }

    /** The speaker switch. */
    public void onSwitchChecked(boolean on) { sendCallCommand("from_call", on ? "start_speaker" : "stop_speaker"); }

    public void onToggleChecked(boolean on) { onSwitchChecked(on); }

    public void sendCommand(String key, String value) { sendCallCommand(key, value); }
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
