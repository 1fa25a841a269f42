package br.com.cynorel.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import br.com.cynorel.app.fragment.RegisterRealtyStep1Fragment;
import br.com.cynorel.app.fragment.RegisterRealtyStep2Fragment;
import br.com.cynorel.app.fragment.RegisterRealtyStep3Fragment;
import br.com.cynorel.app.fragment.RegisterRealtyStep4Fragment;
import br.com.cynorel.content.model.RegisterRealty;
import br.com.cynorel.lib.R;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Four-step wizard to register one's own realty. The steps fill the shared register and call
 * nextStep; the last one sends it and finishes the activity.
 */
public class RegisterRealtyActivity extends AppCompatActivity {

	/**
	 * Bundle key under which the register is saved across recreation.
	 */
	private static final String KEY_REGISTER = "register";

	/**
	 * Shared by the four step fragments, which read it from the activity and write their fields.
	 */
	public RegisterRealty register;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_realty);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		if (savedInstanceState == null) {
			register = new RegisterRealty();

			// The first step is not added to the back stack, so back on it leaves the wizard.
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, new RegisterRealtyStep1Fragment())
					.commit();

			// Shown only on a fresh start, not when the activity is recreated.
			HelpActivity.HelpController.getInstance(this).showWelcomeRegister(this);
		} else {
			// The fragments are restored by the FragmentManager; only the register is kept here.
			register = (RegisterRealty) savedInstanceState.getSerializable(KEY_REGISTER);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		if (item.getItemId() == android.R.id.home) {
			// Up leaves the whole wizard at once, while back returns one step.
			finish();
			handled = true;
		}

		return handled;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Without this, the fields filled in earlier steps are lost when the activity is
		// recreated.
		outState.putSerializable(KEY_REGISTER, register);
	}

	@Override
	protected void onStart() {
		super.onStart();
		Tracker tracker = ((MovingApplication) getApplication()).getTracker();
		tracker.setScreenName("Register");
		tracker.send(new HitBuilders.AppViewBuilder().build());
	}

	/**
	 * Shows the step after the current one. Each step goes on the back stack, so back returns to
	 * the earlier step with its choices kept.
	 */
	public void nextStep() {
		FragmentManager fm = getSupportFragmentManager();
		// Step 1 is not on the back stack: with an empty stack the current step is 1.
		int step = fm.getBackStackEntryCount() + 1;
		Fragment fragment;

		// With step 2 showing, the stack holds one entry, so step is 2 and step 3 comes next. Any
		// step from 3 on leads to step 4.
		switch (step) {
			case 1:
				fragment = new RegisterRealtyStep2Fragment();
				break;

			case 2:
				fragment = new RegisterRealtyStep3Fragment();
				break;

			default:
				fragment = new RegisterRealtyStep4Fragment();
				break;
		}

		fm.beginTransaction()
				.replace(R.id.container, fragment)
				.addToBackStack(null)
				.commit();
	}

}
