package br.com.cynorel.app;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import br.com.cynorel.content.preferences.MovingPreferences;
import br.com.cynorel.lib.R;

/**
 * Settings screen; the preferences are kept in the "App" file that MovingPreferences reads.
 */
public class SettingsActivity extends PreferenceActivity {

	/**
	 * The annotation covers addPreferencesFromResource, the PreferenceActivity way of loading
	 * preferences without a fragment.
	 */
	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The file name must be set before the preferences are inflated, otherwise they are
		// written to the default file.
		getPreferenceManager().setSharedPreferencesName(MovingPreferences.PREFS_APP);
		addPreferencesFromResource(R.xml.settings);
	}

}
