/*
 * Static helpers built on the first account of the agent type and the sync authority from
 * resources. isSyncActive is true only when such an account exists, global auto-sync is on, and
 * auto-sync is enabled for that authority. requestSync asks for a manual sync. If the account has
 * no cached auth token, it removes the account and requests nothing.
 */
package br.com.cynorel.app.agent;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import br.com.cynorel.lib.R;

public class SyncAgentUtils {

    public static boolean isSyncActive(Context context) {
        final Account account = getAccount(context);
        return (account != null &&
                ContentResolver.getMasterSyncAutomatically() &&
                ContentResolver.getSyncAutomatically(account, context.getString(R.string.authority)));
    }

    public static void requestSync(Context context) {
        final AccountManager accountManager = AccountManager.get(context);
        final Account[] accounts = accountManager.getAccountsByType(context.getString(R.string.account_agent_type));
        Account account = null;
        if (accounts != null && accounts.length > 0) {
            // Only the first account of the type is used; any others are ignored.
            account = accounts[0];
            // peekAuthToken returns only a token already cached, without prompting the user or
            // contacting the server.
            final String authToken = accountManager.peekAuthToken(account, context.getString(R.string.authtoken_agent_type));
            if (TextUtils.isEmpty(authToken)) {
                // Removal runs asynchronously with no callback; clearing the local variable is
                // what stops the sync request below.
                accountManager.removeAccount(account, null, null);
                account = null;
            }
        }
        if (account != null) {
            final Bundle extras = new Bundle();
            // Marking the request manual makes the framework run it even when automatic sync
            // settings are off.
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            ContentResolver.requestSync(account, context.getString(R.string.authority), extras);
        }
    }

    private static Account getAccount(Context context) {
        final AccountManager accountManager = AccountManager.get(context);
        final Account[] accounts = accountManager.getAccountsByType(context.getString(R.string.account_agent_type));
        Account account = null;
        if (accounts != null && accounts.length > 0) {
            account = accounts[0];
        }
        return account;
    }

}
