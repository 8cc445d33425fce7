package com.elvalio.itelmobiledialer.dialer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.elvalio.itelmobiledialer.util.BaseActivity;
import com.sabur.k69119.R;

import app.call.proximity.StartUpCallback;
import app.call.proximity.StartUpPermissionListener;
import app.permission.ContactsPermissionRequest;
import app.permission.DialogButtonClickListener;
import app.permission.NotificationPermissionRequest;
import app.permission.PermissionRequestClickListener;
import app.permission.PermissionRequestDialogListener;
import app.permission.PhonePermissionRequest;
import runtime.BasePermission;

/**
 * Start-up permission steps: notifications (StartUpCallback 0), contacts (1), phone (2), then the
 * Dexter check of the dialer's permissions, whose listener opens RootActivity.
 */
public class StartUpActivtiy extends BaseActivity {
    public MultiplePermissionsListener permissionsListener = new StartUpPermissionListener(this);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);
        ask(new NotificationPermissionRequest(this), "NOTIFICATION", new StartUpCallback(this, 0));
    }

    public void continueAfterFirstRequest() {
        ask(new ContactsPermissionRequest(this), "CONTACTS", new StartUpCallback(this, 1));
    }

    public void continueAfterSecondRequest() {
        PhonePermissionRequest request = new PhonePermissionRequest(this);
        StartUpCallback callback = new StartUpCallback(this, 2);
        if (request.isGranted()) {
            callback.onGranted();
            return;
        }
        new AlertDialog.Builder(this).setTitle(R.string.need_permission)
                .setMessage(getString(R.string.permission_rationale, "PHONE")).setCancelable(false)
                .setPositiveButton(R.string.ok, new PermissionRequestDialogListener(request, this, callback)).show();
    }

    /** Explains the permission first; "allow" asks for it, "cancel" counts as a denial. */
    public void ask(BasePermission request, String label, StartUpCallback callback) {
        if (request.isGranted()) {
            callback.onGranted();
            return;
        }
        View view = getLayoutInflater().inflate(R.layout.activity_permission_dialog_layout, null);
        ((TextView) view.findViewById(R.id.message)).setText(getString(R.string.permission_rationale, label));
        AlertDialog dialog = new AlertDialog.Builder(this).setView(view).setCancelable(false).create();
        view.findViewById(R.id.allowPermission).setOnClickListener(new PermissionRequestClickListener(request, dialog, this, callback));
        view.findViewById(R.id.cancel).setOnClickListener(new DialogButtonClickListener(callback, dialog));
        dialog.show();
    }

    public void onPermissionsDenied() {
        Toast.makeText(this, R.string.app_permission_message_denied, Toast.LENGTH_LONG).show();
        finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 1037) {
            new StartUpCallback(this, 2).onGranted();
        }
    }
}
