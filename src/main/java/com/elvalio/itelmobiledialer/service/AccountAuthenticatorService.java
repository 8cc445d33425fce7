/*
 * Hosts an AccountAuthenticator for the app's account type: onCreate creates it with this service
 * as its context, and onBind hands its binder to the system.
 */
package com.elvalio.itelmobiledialer.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.dialer.callbridge.AccountAuthenticator;

/** The service behind the app's account type (res/xml/authenticator.xml). */
public class AccountAuthenticatorService extends Service {
    public AccountAuthenticator authenticator;

    @Override
    public void onCreate() {
        super.onCreate();
        authenticator = new AccountAuthenticator(this);
        authenticator.context = this;
    }

    @Override
    public IBinder onBind(Intent intent) { return authenticator.getIBinder(); }
}
