package com.elvalio.itelmobiledialer.dialogues;

import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.sabur.k69119.R;

import app.dialogue.listeners.DialogButtonListener;
import logging.Logger2;
import app.dialogue.listeners.DialogCancelListener;
import app.dialogue.listeners.DialogCloseButtonListener;
import app.dialogue.listeners.DialogDismissListener;

/**
 * A message from the app as a dialog over a transparent screen. Extras: "title", "message" and an
 * optional "url" (its button opens the link).
 */
public class DialogActivity extends BaseActivity {
    public String url;
    public AlertDialog dialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        url = getIntent().getStringExtra("url");
        AlertDialog.Builder builder = new AlertDialog.Builder(this).setTitle(getIntent().getStringExtra("title"))
                .setMessage(getIntent().getStringExtra("message"))
                .setPositiveButton(android.R.string.ok, new DialogButtonListener(this, 0))
                .setOnCancelListener(new DialogCancelListener(this, 0));
        if (url != null) {
            builder.setNeutralButton(R.string.open_link, new DialogButtonListener(this, 3))
                    .setNegativeButton(R.string.close, new DialogCloseButtonListener(0));
        }
        dialog = builder.create();
        dialog.setOnDismissListener(new DialogDismissListener(this, 0));
        dialog.show();
    }

    /** OK was pressed: the message was read. */
    public void onDialogClosed() {
        Logger2.log("dialog closed: %s", getIntent().getStringExtra("title"));
    }
}
