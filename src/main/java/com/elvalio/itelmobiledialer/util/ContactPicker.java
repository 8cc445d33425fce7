package com.elvalio.itelmobiledialer.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import androidx.fragment.app.Fragment;

/** Picks a phone number from the contacts and reads it back. */
public final class ContactPicker {
    private static final ContactPicker instance = new ContactPicker();

    public static ContactPicker getInstance() {
        return instance;
    }

    static Intent pickIntent() {
        return new Intent(Intent.ACTION_PICK, ContactsContract.CommonDataKinds.Phone.CONTENT_URI);
    }

    public void pickContact(Activity activity, int requestCode) {
        activity.startActivityForResult(pickIntent(), requestCode);
    }

    public void pickContact(int requestCode, Fragment fragment) {
        fragment.startActivityForResult(pickIntent(), requestCode);
    }

    public String getPhoneNumber(Context context, Uri uri) {
        if (uri == null) return "";
        try (Cursor c = context.getContentResolver().query(uri, new String[]{ContactsContract.CommonDataKinds.Phone.NUMBER}, null, null, null)) {
            if (c != null && c.moveToFirst()) {
                String number = c.getString(0);
                return number == null ? "" : number.replaceAll("[^0-9+]", "");
            }
        }
        return "";
    }
}
