/*
 * Edits the filter applied to the favorites list: a visit-status radio group and minimum and
 * maximum evaluation ratings. onRatingChanged keeps the minimum no greater than the maximum. On
 * first creation the widgets are filled from FavoritesFilterPreferences. Nothing is written to the
 * filter values until OK is chosen from the button or the menu, which rewrites the preferences;
 * cancel, up and the cancel button just finish. The remember toggle is the exception and is
 * committed immediately.
 */
package br.com.cynorel.app;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.RatingBar;

import br.com.cynorel.content.preferences.FavoritesFilterPreferences;
import br.com.cynorel.lib.R;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

/**
 * Activity which filters the favorites list.
 */

public class FavoritesFilterActivity extends AppCompatActivity implements RatingBar.OnRatingBarChangeListener {
	
	private RatingBar evaluationMaxRating;
	private RatingBar evaluationMinRating;
	private MenuItem rememberMenu;
	private RadioGroup visitedGroup;
	
	/**
     * Sets the FavoritesFilterActivity layout and loads the filter preferences.
     * @param Bundle savedInstanceState */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.favorites_filter);

		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		visitedGroup = (RadioGroup) findViewById(R.id.visitedGroup);
		evaluationMaxRating = (RatingBar) findViewById(R.id.evaluationMaxRating);
		// Both bars share this activity as their listener, so adjusting one bar can move the
		// other.
		evaluationMaxRating.setOnRatingBarChangeListener(this);
		evaluationMinRating = (RatingBar) findViewById(R.id.evaluationMinRating);
		evaluationMinRating.setOnRatingBarChangeListener(this);

		View okButton = findViewById(R.id.okButton);
		View cancelButton = findViewById(R.id.cancelButton);
		// The buttons may be absent from the layout, so their listeners are attached only when the
		// views exist.
		if (okButton != null) {
			okButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					savePreferences();
					setResult(RESULT_OK);
					finish();
				}
			});
		}
		if (cancelButton != null) {
			cancelButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					finish();
				}
			});
		}

		// An empty bundle is treated like a first start; on a real restore the widgets keep the
		// values the views saved themselves, and only the fields are looked up again.
		if (savedInstanceState == null || savedInstanceState.size() < 1) {
			FavoritesFilterPreferences preferences = FavoritesFilterPreferences.getInstance(this);

			evaluationMaxRating.setRating(preferences.getEvaluationMax());
			evaluationMinRating.setRating(preferences.getEvaluationMin());
			// A stored status other than the three constants leaves no radio button checked.
			switch (preferences.getVisitStatus()) {
			
			case FavoritesFilterPreferences.INDEX_VISIT_STATUS_ALL:
				visitedGroup.check(R.id.allRadio);
				break;
			case FavoritesFilterPreferences.INDEX_VISIT_STATUS_NOT:
				visitedGroup.check(R.id.notVisitedRadio);
				break;
			case FavoritesFilterPreferences.INDEX_VISIT_STATUS_YES:
				visitedGroup.check(R.id.visitedRadio);
				break;
			default:
			}
		} else {
			visitedGroup = (RadioGroup) findViewById(R.id.visitedGroup);
			evaluationMaxRating = (RatingBar) findViewById(R.id.evaluationMaxRating);
			evaluationMinRating = (RatingBar) findViewById(R.id.evaluationMinRating);
        }
	    HelpActivity.HelpController.getInstance(this).showWelcomeFilter(this);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.moving_filter, menu);

		rememberMenu = menu.findItem(R.id.menu_remember);
		drawRememberMenu();

		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		int itemId = item.getItemId();
		
		 if (itemId == android.R.id.home) {
			 finish();
		 } else if (itemId == R.id.menu_ok) {
			savePreferences();
			setResult(RESULT_OK);
			finish();
		} else if (itemId == R.id.menu_cancel) {
			finish();
		} else if (itemId == R.id.menu_remember) {
			FavoritesFilterPreferences preferences = FavoritesFilterPreferences.getInstance(this);
			SharedPreferences.Editor editor = preferences.getEditor();
			// The toggle is committed at once, independently of OK or cancel, and then the icon is
			// redrawn.
			editor.putBoolean("remember", !preferences.getRemember());
			editor.commit();

			drawRememberMenu();
		} else if (itemId == R.id.menu_reset) {
			reset();
		} else {
			result = false;
		}

		return result;
	}
	
	@Override
	public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
		int id = ratingBar.getId();
		if (id == R.id.evaluationMinRating) {
			// For example, with max at 2, setting min to 3 raises max to 3; that setRating fires
			// this listener for the max bar, finds min 3 not above 3, and the chain stops.
			if (evaluationMaxRating.getRating() < rating) {
				evaluationMaxRating.setRating(rating);
			}
		} else if (id == R.id.evaluationMaxRating) {
			if (evaluationMinRating.getRating() > rating) {
				evaluationMinRating.setRating(rating);
			}
		}
	}


	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Stores the checked radio view id, not the preference index.
		outState.putInt("visitStatus", visitedGroup.getCheckedRadioButtonId());
		outState.putFloat("evaluationMax", evaluationMaxRating.getRating());
		outState.putFloat("evaluationMin", evaluationMinRating.getRating());
	}

	@Override
	protected void onStart() {
		super.onStart();

		Tracker t = ((MovingApplication) getApplication()).getTracker();
		t.setScreenName("Favorites filter");
		t.send(new HitBuilders.AppViewBuilder().build());
	}
	
	/** Changes the remember menu icon to closed or open lock according to {@link FavoritesFilterPreferences#getRemember()}
	 * value. */
	private void drawRememberMenu() {
		// Relies on rememberMenu having been set in onCreateOptionsMenu before it is called.
		FavoritesFilterPreferences preferences = FavoritesFilterPreferences.getInstance(this);
		if (preferences.getRemember()) {
			rememberMenu.setIcon(R.drawable.ic_action_lock_closed);
		} else {
			rememberMenu.setIcon(R.drawable.ic_action_lock_open);
		}
	}

	/** Initializes the elements to filter to its default values: no evaluation, evaluation maximum value, and all
	 * visit status. Nothing is saved to preferences until ok action is forced by user. */
	private void reset() {
		visitedGroup.check(R.id.allRadio);
		evaluationMinRating.setRating(0.0f);
		evaluationMaxRating.setRating(5.0f);
	}
	
	/**
	 * Saves the filter values to preferences. */
	private void savePreferences() {
		FavoritesFilterPreferences preferences = FavoritesFilterPreferences.getInstance(this);
		boolean remember = preferences.getRemember();
		// clear removes every key in these preferences, so remember is read first and written
		// back; any other key not rewritten below is lost.
		SharedPreferences.Editor editor = preferences.getEditor().clear();
		editor.putBoolean("remember", remember);
		editor.putFloat("evaluationMax", evaluationMaxRating.getRating());
		editor.putFloat("evaluationMin", evaluationMinRating.getRating());
		// If no radio button is checked, no visitStatus is written, so after the clear the key is
		// absent.
		if (visitedGroup.getCheckedRadioButtonId() == R.id.allRadio) {
			editor.putInt("visitStatus", FavoritesFilterPreferences.INDEX_VISIT_STATUS_ALL);
		} else if (visitedGroup.getCheckedRadioButtonId() == R.id.visitedRadio) {
			editor.putInt("visitStatus", FavoritesFilterPreferences.INDEX_VISIT_STATUS_YES);
		} else if (visitedGroup.getCheckedRadioButtonId() == R.id.notVisitedRadio) {
			editor.putInt("visitStatus", FavoritesFilterPreferences.INDEX_VISIT_STATUS_NOT);
		}
		editor.commit();
	}
}
