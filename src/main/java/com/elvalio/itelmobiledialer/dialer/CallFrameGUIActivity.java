package com.elvalio.itelmobiledialer.dialer;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.GridLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.call.proximity.BluetoothServiceListener;
import app.call.proximity.ButtonClickListener;
import app.call.proximity.CallAnimationListener;
import app.call.proximity.CallCheckedListener;
import app.call.proximity.CallSeekBarListener;
import app.call.proximity.ProximityScreenListener;
import app.permission.BluetoothPermissionRequest;
import app.permission.PermissionActionHandler;
import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.signalling.StunProvider;
import com.elvalio.itelmobiledialer.util.DtmfHelper;
import com.elvalio.itelmobiledialer.signalling.SIPProvider;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.elvalio.itelmobiledialer.util.CallState;
import com.sabur.k69119.R;

import java.util.Locale;

/** The in-call screen: the other party, the call's status and duration, answer/decline, end, mute and speaker. */
public class CallFrameGUIActivity extends BaseActivity {
    public static boolean isActive, isShowing;
    public static CallState callState;
    public TextView durationText, statusText;
    public View callControlsView;
    public int durationTickCount, durationTickLimit = 10;
    public boolean callConnected, animatedViewShown;
    public View animatedView;
    public DtmfDisplay dtmfDisplay;
    public final DtmfHelper dtmfHelper = new DtmfHelper();
    private ProximityScreenListener proximityListener;

    /** The digits sent during the call. */
    public static final class DtmfDisplay {
        private final TextView view;

        DtmfDisplay(TextView view) { this.view = view; }

        public void addDigit(String digit) { view.append(digit); }
    }
    private CallBroadcastReceiver receiver;
    private final Handler ticker = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long s = (System.currentTimeMillis() - connectedAt) / 1000;
            LocalBroadcastManager.getInstance(CallFrameGUIActivity.this).sendBroadcast(new Intent(SIPProvider.CALL_SCREEN)
                    .putExtra("display_duration", String.format(Locale.US, "%02d:%02d", s / 60, s % 60)));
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
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        bluetoothSwitch = findViewById(R.id.bluetooth);
        bluetoothSwitch.setOnCheckedChangeListener((b, on) -> {
            if (!on) sendCallCommand("from_call", "stop_bluetooth");
            else if (bluetoothAdapter == null) b.setChecked(false);
            else new BluetoothPermissionRequest(this).requestPermission(this, new PermissionActionHandler(this, 1));
        });
        for (int id : new int[] {R.id.speaker_gain, R.id.mic_gain}) {
            SeekBar bar = findViewById(id);
            refreshSeekBar(this, bar);
            bar.setOnSeekBarChangeListener(new CallSeekBarListener(this, id == R.id.mic_gain ? 0 : 1));
        }
        dtmfDisplay = new DtmfDisplay(findViewById(R.id.dtmf_digits));
        GridLayout keypad = findViewById(R.id.keypad);
        String keys = " 123456789*0#";
        for (int position = 1; position <= 12; position++) {
            Button key = new Button(this);
            key.setText(String.valueOf(keys.charAt(position)));
            key.setOnClickListener(new ButtonClickListener(position, 3, this));
            keypad.addView(key);
        }
        animatedView = findViewById(R.id.call_animation);
        animatedViewShown = true;
        animatedView.animate().alpha(0.3f).setDuration(600).setListener(new CallAnimationListener(this));
        proximityListener = new ProximityScreenListener(this);
        receiver = new CallBroadcastReceiver(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter(SIPProvider.CALL_SCREEN));
        SIPProvider provider = DialerService.instance == null ? null : DialerService.instance.sipProvider;
        if (SIPProvider.callState == CallState._200_OK)
            receiver.onReceive(this, new Intent().putExtra("display_status", getString(R.string.connected)));
        // a call already over whose record is newer than this screen's request ("time"): the screen closes
        else if (SIPProvider.callState == CallState.IDLE && provider != null && provider.lastCallRecord != null
                && provider.lastCallRecord.date >= getIntent().getLongExtra("time", 0))
            receiver.onReceive(this, new Intent().putExtra("call_finish", "1"));
    }

    @Override
    protected void onResume() {
        super.onResume();
        SensorManager sm = (SensorManager) getSystemService(SENSOR_SERVICE);
        Sensor proximity = sm == null ? null : sm.getDefaultSensor(Sensor.TYPE_PROXIMITY);
        if (proximity != null) sm.registerListener(proximityListener, proximity, SensorManager.SENSOR_DELAY_NORMAL);
        if (bluetoothSettingsOpened) {
            bluetoothSettingsOpened = false;
            bluetoothAdapter.getProfileProxy(this, new BluetoothServiceListener(1, this), BluetoothProfile.HEADSET);
        }
    }

    @Override
    protected void onPause() {
        SensorManager sm = (SensorManager) getSystemService(SENSOR_SERVICE);
        if (sm != null) sm.unregisterListener(proximityListener);
        super.onPause();
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request == 100 && bluetoothAdapter != null && bluetoothAdapter.isEnabled())
            bluetoothAdapter.getProfileProxy(this, new BluetoothServiceListener(0, this), BluetoothProfile.HEADSET);
        else if (request == 100) bluetoothSwitch.setChecked(false);
    }

    @Override
    protected void onDestroy() {
        dtmfHelper.release();
        ticker.removeCallbacks(tick);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        isActive = isShowing = false;
        super.onDestroy();
    }

    public void onCallConnected() {
        animatedViewShown = false;
        animatedView.animate().alpha(0f).setDuration(300).setListener(new CallAnimationListener(this));
        if (connectedAt == 0) connectedAt = System.currentTimeMillis();
        ticker.removeCallbacks(tick);
        ticker.post(tick);
    }

    public void refreshCallInfo() { callState = SIPProvider.callState; }

    public void showCallState(CallState state) { refreshCallInfo(); }

    public void endCall() {
        ticker.removeCallbacks(tick);
        statusText.setText(R.string.call_end);
        finish();
    }

    /** The bar shows the gain kept in the configuration (1 to 10). */
    public static void refreshSeekBar(CallFrameGUIActivity a, SeekBar bar) {
        int gain = bar.getId() == R.id.mic_gain ? StunProvider.getStunInfo2().terVoiceGain : StunProvider.getStunInfo2().orgVoiceGain;
        if (bar.getProgress() != Math.max(gain, 1) - 1) bar.setProgress(Math.max(gain, 1) - 1);
    }

    public static void showSeekBarValue(CallFrameGUIActivity a, SeekBar bar, int gain) {
        ((TextView) a.findViewById(R.id.gain_value)).setText(a.getString(R.string.gain_value, gain));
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
