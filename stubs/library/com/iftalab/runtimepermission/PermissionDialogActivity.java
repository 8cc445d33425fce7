package com.iftalab.runtimepermission;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.karumi.dexter.Dexter;

import app.permission.PermissionActionHandler;
import app.permission.PermissionCallback;
import app.permission.PermissionsCheckListener;

/**
 * Stand-in for the runtime-permission library's dialog activity, which no registry serves: a transparent
 * host of one Dexter request; the result goes to {@link #callback}, then it closes.
 */
public class PermissionDialogActivity extends AppCompatActivity {
    public static final String EXTRA_LABEL = "permission_label";
    public static final String EXTRA_PERMISSIONS = "permissions";
    public static PermissionCallback callback;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String label = getIntent().getStringExtra(EXTRA_LABEL);
        Dexter.withActivity(this)
                .withPermissions(getIntent().getStringArrayExtra(EXTRA_PERMISSIONS))
                .withListener(new PermissionsCheckListener(this, new PermissionActionHandler(this, 0), label))
                .check();
    }
}
