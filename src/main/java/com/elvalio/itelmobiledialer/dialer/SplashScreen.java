package com.elvalio.itelmobiledialer.dialer;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.service.DialerService;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.sabur.k69119.R;

import app.call.proximity.OpCodeDialogListener;
import app.call.proximity.SplashScreenRunnable;

/**
 * Launcher. Shows the splash, starts the service, then after SPLASH_MILLIS opens the start-up
 * permission steps (API 23+) or RootActivity. Local broadcast "splash_intent": extra "exit"
 * closes it, extra "op_code" asks for the operator code (dialog 100).
 */
public class SplashScreen extends BaseActivity {
    public static final long SPLASH_MILLIS = 2000;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.hasExtra("exit")) {
                finish();
            } else if (intent.hasExtra("op_code")) {
                handler.post(new SplashScreenRunnable(SplashScreen.this));
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);
        LocalBroadcastManager.getInstance(this).registerReceiver(receiver, new IntentFilter("splash_intent"));
        startDialerService();
        handler.postDelayed(Build.VERSION.SDK_INT >= 23 ? this::openStartUp : new SplashScreenRunnable(this, 0), SPLASH_MILLIS);
    }

    /** The one spot that starts DialerService; the host creates it. */
    public void startDialerService() {
        startService(new Intent(this, DialerService.class));
    }

    public void openStartUp() {
        Intent intent = new Intent(this, StartUpActivtiy.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        startActivity(intent);
        finish();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id != 100) {
            return super.onCreateDialog(id);
        }
        View view = getLayoutInflater().inflate(R.layout.edittext_operatorcode, null);
        EditText input = view.findViewById(R.id.opcode);
        input.setText(preferences.getString("op_code", ""));
        return new AlertDialog.Builder(this).setTitle("Operator Code").setMessage(R.string.opcode_message)
                .setIcon(R.drawable.icon).setView(view)
                .setPositiveButton(R.string.ok, new OpCodeDialogListener(this, input, 1)).create();
    }

    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(receiver);
        super.onDestroy();
    }
}
