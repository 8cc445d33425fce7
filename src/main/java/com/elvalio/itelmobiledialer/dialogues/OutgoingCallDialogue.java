package com.elvalio.itelmobiledialer.dialogues;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.sabur.k69119.R;

/** A call the phone's dialer placed, intercepted: through the app, or through the phone (the next intercept is skipped). */
public class OutgoingCallDialogue extends BaseActivity {
    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        String number = getIntent().getStringExtra("phonenumber");
        new AlertDialog.Builder(this).setTitle(number)
                .setPositiveButton(R.string.call_via_app, (d, w) -> {
                    LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("com.elvalio.itelmobiledialer.dialerguiintent").putExtra("startcall", number));
                    finish();
                })
                .setNegativeButton(R.string.call_via_phone, (d, w) -> {
                    sendBroadcast(new Intent(getPackageName() + ".SKIP_OUTGOING_CALL").setPackage(getPackageName()));
                    startActivity(new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + number)));
                    finish();
                })
                .setOnCancelListener(d -> finish()).show();
    }
}
