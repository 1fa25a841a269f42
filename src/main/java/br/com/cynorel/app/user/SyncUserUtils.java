/*
 * Finds the app's user account in the AccountManager and drives sync for it. The first account of
 * the configured type is the one used. isSyncActive also checks the global and per-authority
 * automatic-sync switches. requestSync first removes an account that has no cached auth token, so
 * a manual sync is only requested for an account that still holds one.
 */
package br.com.cynorel.app.user;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import br.com.cynorel.lib.R;

public class SyncUserUtils {

    static public Account getAccount(Context context) {
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccountsByType(context.getString(R.string.account_user_type));
        if (accounts != null && accounts.length > 0) {
            return accounts[0];
        } else {
            return null;
        }
    }

    static public boolean isSyncActive(Context context) {
        Account account = SyncUserUtils.getAccount(context);
        // All three must hold. A null account stops the check before either ContentResolver call.
        return (account != null && ContentResolver.getMasterSyncAutomatically() &&
                ContentResolver.getSyncAutomatically(account, context.getString(R.string.authority)));
    }

    static public void requestSync(Context context) {
        Account account = null;
        AccountManager accountManager = AccountManager.get(context);
        Account[] accounts = accountManager.getAccountsByType(context.getString(R.string.account_user_type));
        if (accounts != null && accounts.length > 0) {
            account = accounts[0];
            String authToken = accountManager.peekAuthToken(account, context.getString(R.string.authtoken_user_type));
            if (TextUtils.isEmpty(authToken)) {
                // The removal runs without a callback, and account is cleared so that the sync
                // request below is skipped.
                accountManager.removeAccount(account, null, null);
                account = null;
            }
        }
        if (account != null) {
            Bundle settingsBundle = new Bundle();
            // Marks the request as a manual one, started by the user.
            settingsBundle.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            ContentResolver.requestSync(account, context.getString(R.string.authority), settingsBundle);
        }
    }

}
