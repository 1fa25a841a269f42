/*
 * Shows one of three one-time help screens and records which tips were already shown in a private
 * "Help" preferences file. HelpController decides when each tip is due, marks it in preferences,
 * then starts HelpActivity with a numeric code. HelpActivity maps that code to a layout and closes
 * when OK is pressed.
 */
package br.com.cynorel.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import br.com.cynorel.lib.R;

public class HelpActivity extends Activity {
	public static final int HELP_FILTER_LOCK = 1;
	public static final int HELP_MAP_FUNCTIONS = 2;
	public static final int HELP_REGISTER_WELCOME = 3;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The code comes from the extra that startHelpActivity writes. It must match one of the
		// HELP_ constants for a layout to be set, and each of those layouts must contain okButton
		// for the listener below.
		int option = getIntent().getExtras().getInt("br.com.cynorel.data");

		switch (option) {
			case HELP_FILTER_LOCK:
				setContentView(R.layout.help_filter_lock);
				break;

			case HELP_MAP_FUNCTIONS:
				setContentView(R.layout.help_map_functions);
				break;

			case HELP_REGISTER_WELCOME:
				setContentView(R.layout.help_register_welcome);
				break;
		}

		findViewById(R.id.okButton).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	public static class HelpController {
		public static final String PREFS_HELP = "Help";
		public static final String PREF_FILTER_WELCOME = "filterWelcome";
		public static final String PREF_FILTER_LOCK = "filterLock";
		public static final String PREF_MAP_FUNCTIONS = "mapFunctions";
		public static final String PREF_REGISTER_WELCOME = "registerWelcome";

		/**
		 * This is a lazily created singleton, so its preferences come from whichever context made
		 * the first call.
		 */
		private static HelpController me;

		private SharedPreferences preferences;

		private HelpController(Context context) {
			preferences = context.getSharedPreferences(PREFS_HELP, Context.MODE_PRIVATE);
		}

		public static HelpController getInstance(Context context) {
			if (me == null)
				me = new HelpController(context);

			return me;
		}

		/**
		 * Na primeira chamada apenas registra que foi exibida.
		 * Na segunda mostra uma dica sobre a função de bloqueio de alguns tipos de imóveis
		 */
		public void showWelcomeFilter(Context context) {
			// Trace on a phone: call 1 only stores filterWelcome; call 2 stores filterLock and
			// opens the filter-lock help; call 3 and later do nothing. Where the tablet10 resource
			// is true, the lock tip is never shown and filterLock stays unset.
			boolean showed = preferences.getBoolean(PREF_FILTER_WELCOME, false);

			if (!showed)
				preferences.edit().putBoolean(PREF_FILTER_WELCOME, true).commit();
			else {
				// A segunda vez só chama para celulares

				if (!preferences.getBoolean(PREF_FILTER_LOCK, false) && !context.getResources().getBoolean(R.bool.tablet10)) {
					preferences.edit().putBoolean(PREF_FILTER_LOCK, true).commit();
					startHelpActivity(context, HELP_FILTER_LOCK);
				}
			}
		}

		/**
		 * Mostra a ajuda do mapa apenas na primeira chamada
		 */
		public void showWelcomeMap(Context context) {
			boolean showed = preferences.getBoolean(PREF_MAP_FUNCTIONS, false);

			if (!showed) {
				// The flag is committed before the activity starts, so a repeat call shows nothing
				// even if the help screen is dismissed at once.
				preferences.edit().putBoolean(PREF_MAP_FUNCTIONS, true).commit();
				startHelpActivity(context, HELP_MAP_FUNCTIONS);
			}
		}

		/**
		 * Mostra a ajuda de cadastro de imóvel apenas na primeira chamada
		 */
		public void showWelcomeRegister(Context context) {
			boolean showed = preferences.getBoolean(PREF_REGISTER_WELCOME, false);

			if (!showed) {
				preferences.edit().putBoolean(PREF_REGISTER_WELCOME, true).commit();
				startHelpActivity(context, HELP_REGISTER_WELCOME);
			}
		}

		private void startHelpActivity(Context context, int data) {
			Intent intent = new Intent(context, HelpActivity.class);
			// NEW_TASK is required because the caller's context may not be an Activity. setPackage
			// keeps the intent inside this app.
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.setPackage(context.getPackageName());
			intent.putExtra("br.com.cynorel.data", data);
			context.startActivity(intent);
		}
	}
}
