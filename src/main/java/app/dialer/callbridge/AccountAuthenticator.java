/*
 * Connects the app to the Android account framework. A request to add an account is answered with
 * an Intent that opens RootActivity with the action "LOGIN" and carries the framework's response
 * object. Every other authenticator callback returns null.
 */
package app.dialer.callbridge;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.elvalio.itelmobiledialer.dialer.RootActivity;

public final class AccountAuthenticator extends AbstractAccountAuthenticator {

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
                             String authTokenType, String[] requiredFeatures, Bundle options) {

        // Returning KEY_INTENT in place of account data tells AccountManager to launch this
        // intent. The response extra lets the launched screen complete the request.
        Bundle bundle = new Bundle();
        // This reads the public context field, not the context given to the constructor, so the
        // owner must assign the field before any add-account request arrives.
        Intent intent = new Intent(context, RootActivity.class);
        intent.setAction("LOGIN");
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);

        bundle.putParcelable(AccountManager.KEY_INTENT, intent);

        return bundle;
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account,
                                     Bundle options) {
        return null;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        return null;
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account,
                               String authTokenType, Bundle options) {
        return null;
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account,
                              String[] features) {
        return null;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account,
                                    String authTokenType, Bundle options) {
        return null;
    }

    // set by the owner after construction
    public Context context;

    /**
     * The context is passed only to the superclass and the public field stays unset here.
     */
    public AccountAuthenticator(Context context) {
        super(context);
    }
}
