/*
 * Hosts one fragment in R.id.frameLayout, chosen by whether an account of the agent account type
 * exists. The check runs in every onResume. If the user signs in elsewhere and comes back, the
 * disconnected fragment is swapped for the connected one. onStart reports a screen view to the
 * application's analytics tracker.
 */
package br.com.cynorel.app.agent;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import br.com.cynorel.app.MovingApplication;
import br.com.cynorel.lib.R;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class AgentViewActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.simple_content);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            // The Up arrow simply closes this screen; any other item returns false so default
            // handling applies.
            case android.R.id.home:
                finish();
                handled = true;
                break;
            default:
                handled = false;
                break;
        }
        return handled;
    }

    @Override
    protected void onResume() {
        super.onResume();
        final AccountManager accountManager = AccountManager.get(this);
        final Account[] accounts = accountManager.getAccountsByType(getString(R.string.account_agent_type));
        final FragmentManager fm = getSupportFragmentManager();
        final Fragment f = fm.findFragmentById(R.id.frameLayout);
        // The fragment is null only on first creation; after recreation the FragmentManager
        // restores the previous fragment, so none is added twice.
        if (f == null) {
            final FragmentTransaction ft = fm.beginTransaction();
            if (accounts == null || accounts.length < 1) {
                ft.add(R.id.frameLayout, new AgentDisconnectedFragment());
            } else {
                ft.add(R.id.frameLayout, new AgentConnectedFragment());
            }
            ft.commit();
        } else if (f instanceof AgentDisconnectedFragment &&
                accounts != null && accounts.length > 0) {
            // Only the disconnected-to-connected swap happens here; if the account disappears
            // while the connected fragment is shown, that fragment stays.
            final FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.frameLayout, new AgentConnectedFragment());
            ft.commit();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        MovingApplication application = (MovingApplication) getApplication();
        Tracker t = application.getTracker();
        t.setScreenName("Agent view account");
        // onStart runs each time the screen becomes visible, so a hit is sent on every return, not
        // only on first creation.
        t.send(new HitBuilders.AppViewBuilder().build());
    }
}
