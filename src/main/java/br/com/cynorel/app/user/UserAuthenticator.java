package br.com.cynorel.app.user;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import br.com.cynorel.content.model.MovingRest;

/**
 * Authenticator of the user account type. A new token is asked from the server with the
 * password kept in the account; without a password, or when the server refuses it, the login
 * screen is returned to the caller.
 */
public class UserAuthenticator extends AbstractAccountAuthenticator {

    private final Context context;

    public UserAuthenticator(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType, String authTokenType,
            String[] requiredFeatures, Bundle options) {
        return loginIntent(response);
    }

    @Override
    public Bundle getAuthToken(AccountAuthenticatorResponse response, Account account, String authTokenType,
            Bundle options) {
        AccountManager accountManager = AccountManager.get(context);
        // UserAuthActivity stores the password in the account when it is added or signed in
        // again.
        String password = accountManager.getPassword(account);

        if (password != null) {
            try {
                String authToken = MovingRest.getInstance(context).userAuthenticate(account.name, password);

                if (!TextUtils.isEmpty(authToken)) {
                    Bundle result = new Bundle();
                    result.putString(AccountManager.KEY_ACCOUNT_NAME, account.name);
                    result.putString(AccountManager.KEY_ACCOUNT_TYPE, account.type);
                    result.putString(AccountManager.KEY_AUTHTOKEN, authToken);
                    return result;
                }
            } catch (Exception e) {
                // The login screen below lets the user enter the password again.
            }
        }

        return loginIntent(response);
    }

    @Override
    public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
        return null;
    }

    @Override
    public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
        throw new UnsupportedOperationException();
    }

    @Override
    public String getAuthTokenLabel(String authTokenType) {
        return null;
    }

    @Override
    public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
        Bundle result = new Bundle();
        result.putBoolean(AccountManager.KEY_BOOLEAN_RESULT, false);
        return result;
    }

    @Override
    public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
            Bundle options) {
        return null;
    }

    /**
     * The login activity hands its result back through the response it receives.
     */
    private Bundle loginIntent(AccountAuthenticatorResponse response) {
        Intent intent = new Intent(context, UserAuthActivity.class);
        intent.putExtra(AccountManager.KEY_ACCOUNT_AUTHENTICATOR_RESPONSE, response);

        Bundle bundle = new Bundle();
        bundle.putParcelable(AccountManager.KEY_INTENT, intent);
        return bundle;
    }

}
