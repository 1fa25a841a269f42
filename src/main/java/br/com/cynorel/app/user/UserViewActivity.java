/*
 * Hosts the user account screen and picks its content from the device accounts of type
 * account_user_type: UserDisconnectedFragment when there are none, UserConnectedFragment
 * otherwise. The choice is made again on every resume and when a sign-in in the fragment
 * completes. Successful Google sign-in resolution results are passed down to the fragment, and
 * each start sends a screen view to the app's analytics tracker.
 */
package br.com.cynorel.app.user;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;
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

public class UserViewActivity extends AppCompatActivity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.simple_content);
	
		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
	}//onCreate	
	
	@Override 
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		
		// Google Play services delivers the resolution result to this activity; only a successful
		// one is forwarded to the fragment in frameLayout, which then reconnects.
		if (requestCode == UserDisconnectedFragment.REQUEST_CODE_SIGN_IN) {
			if (resultCode == Activity.RESULT_OK) {
 			  FragmentManager fm = getSupportFragmentManager();
				// The cast expects frameLayout to hold UserDisconnectedFragment.
				Fragment fragment = fm.findFragmentById(R.id.frameLayout);
				((UserDisconnectedFragment)fragment).onActivityResult(requestCode, resultCode, intent);
			}//if
		}//if

	}//onActivityResult
	
	@Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean rc = true;
    switch (item.getItemId()) {
    case android.R.id.home:
      finish();
      break;
    default:
      rc = false;
      break;
    }//switch
   
    return rc;
  }//onOptionsItemSelected

	@Override
	protected void onResume() {
		super.onResume();

		// Resuming after the login or create screens close picks up any account they added.
		setFragmentContent();
	}//onResume

	@Override
	protected void onStart() {
		super.onStart();

		// Get tracker.
		MovingApplication app = (MovingApplication) getApplication();
		Tracker tracker = app.getTracker();

		tracker.setScreenName("User view account");
		tracker.send(new HitBuilders.AppViewBuilder().build());
	}//onStart

	/**
	 * Called from onResume and from the auth tasks' onPostExecute in UserDisconnectedFragment.
	 */
	public void setFragmentContent() {
		AccountManager am = AccountManager.get(this);
		Account[] accounts = am.getAccountsByType(getString(R.string.account_user_type));
	  
	  FragmentManager fm = getSupportFragmentManager();
		Fragment fragment = fm.findFragmentById(R.id.frameLayout);
	  // On first display the fragment is chosen by account count: 0 accounts gives
	  // UserDisconnectedFragment, 1 or more gives UserConnectedFragment.
	  if (fragment == null) {
			FragmentTransaction ft = fm.beginTransaction();
			if (accounts == null || accounts.length < 1) {
			  fragment = new UserDisconnectedFragment();
			}//if
			else {
			  fragment = new UserConnectedFragment();
			}//else
			ft.add(R.id.frameLayout, fragment);
			ft.commit();
		}//if
		else if (fragment instanceof UserDisconnectedFragment) {
			if (accounts != null && accounts.length > 0) {
				FragmentTransaction ft = fm.beginTransaction();
				fragment = new UserConnectedFragment();
				ft.replace(R.id.frameLayout, fragment);
				ft.commit();
			}
		}
	}//setFragmentContent

}//UserViewActivity
