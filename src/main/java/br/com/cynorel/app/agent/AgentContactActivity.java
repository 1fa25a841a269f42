/*
 * Hosts the agent's contact list and opens a contact's detail fragment either in place of the list
 * or beside it, chosen by whether the layout has a content container. In the single-pane layout
 * the detail slides over the list and goes on the back stack, so the home button pops it; with
 * nothing on the stack, home finishes the activity. Marking a contact unread closes the detail and
 * raises a stored counter. Each start sends a screen view to Google Analytics.
 */
package br.com.cynorel.app.agent;

import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import br.com.cynorel.app.MovingApplication;
import br.com.cynorel.content.preferences.MovingPreferences;
import br.com.cynorel.lib.R;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class AgentContactActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.agent_contact);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Only on first creation; after recreation the fragment manager restores the list fragment
        // itself.
        if (savedInstanceState == null) {
            AgentContactListFragment fragment = new AgentContactListFragment();
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction ft = fm.beginTransaction();
            ft.replace(R.id.listContainer, fragment);
            ft.commit();
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean consumed = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                FragmentManager fm = getSupportFragmentManager();
                // The back stack holds entries only after a detail was opened in the single-pane
                // layout.
                if (fm.getBackStackEntryCount() > 0) {
                    fm.popBackStack();
                } else {
                    finish();
                }
                consumed = true;
                break;
        }
        return consumed;
    }

    /**
     * Passes the contact's uri and remote id to the detail fragment through its arguments.
     */
    public void onListItemClick(Uri uri, long remoteId) {
        Bundle args = new Bundle();
        args.putParcelable(AgentContactViewFragment.ARG_DATA, uri);
        args.putLong(AgentContactViewFragment.ARG_CONTACT_ID, remoteId);
        AgentContactViewFragment fragment = new AgentContactViewFragment();
        fragment.setArguments(args);

        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        // A missing content container means single pane: the detail replaces the list and can be
        // popped back.
        if (findViewById(R.id.contentContainer) == null) {
            // The four animations are enter, exit, and the reverse pair played when the back stack
            // is popped.
            ft.setCustomAnimations(R.anim.slide_in_right, R.anim.slide_out_left, R.anim.slide_in_left, R.anim.slide_out_right);
            ft.replace(R.id.listContainer, fragment);
            ft.addToBackStack(null);
        } else {
            ft.replace(R.id.contentContainer, fragment);
        }
        ft.commit();
    }

    public void onMarkAsUnread() {
        FragmentManager fm = getSupportFragmentManager();
        // Single pane pops the detail to return to the list; two-pane removes whatever fragment
        // sits in the content container.
        if (findViewById(R.id.contentContainer) == null) {
            fm.popBackStack();
        } else {
            FragmentTransaction ft = fm.beginTransaction();
            Fragment fragment = fm.findFragmentById(R.id.contentContainer);
            ft.remove(fragment);
            ft.commit();
        }
        MovingPreferences preferences = MovingPreferences.getInstance(this);
        SharedPreferences.Editor editor = preferences.getEditor();
        // Reads, increments and writes the counter, so a stored 3 becomes 4.
        editor.putInt("countAgentContact", preferences.getCountAgentContact() + 1);
        editor.commit();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Google Analytics
        Tracker tracker = ((MovingApplication) getApplication()).getTracker();
        tracker.setScreenName("Agent contacts");
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }

}
