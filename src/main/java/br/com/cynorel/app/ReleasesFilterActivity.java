/*
 * Lets the user edit the release-listing filter and stores it in ReleasesFilterPreferences. The
 * filter is made of property-type and status checkboxes plus four min/max range sliders for area,
 * price, bedrooms and vacancies. Each slider moves over an index into a fixed, sorted value table,
 * and onProgressChanged turns those indices into label text. On first creation the stored values
 * are mapped back to indices; after recreation the indices kept in the instance bundle are used
 * instead. OK saves and returns RESULT_OK, while cancel and home only finish, and the menu can
 * also toggle a persisted remember flag or reset every control.
 */
package br.com.cynorel.app;

import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import br.com.cynorel.content.preferences.ReleasesFilterPreferences;
import br.com.cynorel.lib.R;
import br.com.cynorel.utils.AppUtils;
import br.com.cynorel.view.RangeSeekBar;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Arrays;

public class ReleasesFilterActivity extends AppCompatActivity implements RangeSeekBar.OnRangeSeekBarChangeListener {
	/**
	 * Master checkbox for the five type boxes below; onClickType keeps it checked exactly when all
	 * five are checked, and checking it pushes its state to all five.
	 */
	private CheckBox typeCheck;
	private CheckBox apartmentCheck;
	private CheckBox houseCheck;
	private CheckBox landCheck;
	private CheckBox commercialCheck;
	private CheckBox hotelCheck;

	/**
	 * Master checkbox for the five status boxes, kept in step with them by onClickStatus in the
	 * same way as typeCheck.
	 */
	private CheckBox statusCheck;
	private CheckBox statusComesoonCheck;
	private CheckBox statusReleaseCheck;
	private CheckBox statusConstructionCheck;
	private CheckBox statusConstructedCheck;
	private CheckBox statusReadyCheck;

	private RangeSeekBar areaSeek;
	private TextView areaMinText;
	private TextView areaMaxText;
	/**
	 * Slider positions map to these values by index, so the table must stay sorted ascending for
	 * the binarySearch in onCreate. Integer.MAX_VALUE is the open upper end and is shown as "All"
	 * rather than as a number.
	 */
	private static final int AREA_RANGE[] = {
		0, 50, 75, 100, 125, 150, 175, 200, 300, 400, 500, 800, 1000, 1500, 2000, 5000, 10000, 20000, 30000, 60000, 100000,
		Integer.MAX_VALUE
	};
	private RangeSeekBar priceSeek;
	private TextView priceMinText;
	private TextView priceMaxText;
	/**
	 * Same index-to-value scheme as AREA_RANGE; index 12, for example, is 1000000, and the last
	 * entry means no upper limit.
	 */
	private static final int PRICE_RANGE[] = {
			0, 50000, 75000, 100000, 200000, 300000, 400000, 500000, 600000, 700000, 800000, 900000, 1000000, 1500000, 2000000,
			4000000, 8000000, 12000000, 20000000, 30000000, 40000000, 50000000,
			Integer.MAX_VALUE
	};
	private RangeSeekBar bedroomsSeek;
	private TextView bedroomsMinText;
	private TextView bedroomsMaxText;
	/**
	 * Bedroom counts by index, where index n is n for 0 to 10 and index 11 is the unbounded "All"
	 * entry.
	 */
	private static final int BEDROOMS_RANGE[] = {
		0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, Integer.MAX_VALUE
	};
	private RangeSeekBar vacanciesSeek;
	private TextView vacanciesMinText;
	private TextView vacanciesMaxText;
	/**
	 * Vacancy counts by index, where index n is n for 0 to 20 and the last index is the unbounded
	 * "All" entry.
	 */
	private static final int VACANCIES_RANGE[] = {
		0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, Integer.MAX_VALUE
	};


	/**
	 * Set only in onCreateOptionsMenu, so drawRememberMenu must not run before the menu has been
	 * created.
	 */
	private MenuItem rememberMenu;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.releases_filter);

		// Use popup style when large screen
		AppUtils.popupWhenLarge(this, 760);

		Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		typeCheck = (CheckBox)findViewById(R.id.typeCheck);
		apartmentCheck = (CheckBox)findViewById(R.id.apartmentCheck);
		houseCheck = (CheckBox)findViewById(R.id.houseCheck);
		landCheck = (CheckBox)findViewById(R.id.landCheck);
		commercialCheck = (CheckBox)findViewById(R.id.commercialCheck);
		hotelCheck = (CheckBox)findViewById(R.id.hotelCheck);

		statusCheck = (CheckBox)findViewById(R.id.statusCheck);
		statusComesoonCheck = (CheckBox)findViewById(R.id.statusComesoonCheck);
		statusReleaseCheck = (CheckBox)findViewById(R.id.statusReleaseCheck);
		statusConstructionCheck = (CheckBox)findViewById(R.id.statusConstructionCheck);
		statusConstructedCheck = (CheckBox)findViewById(R.id.statusConstructedCheck);
		statusReadyCheck = (CheckBox)findViewById(R.id.statusReadyCheck);

		areaSeek = (RangeSeekBar)findViewById(R.id.areaSeek);
		// Each slider is given the full index range of its table, 0 to length-1, and never the raw
		// values themselves.
		areaSeek.prepare(0, AREA_RANGE.length - 1);
		areaSeek.setOnRangeSeekBarChangeListener(this);
		priceSeek = (RangeSeekBar)findViewById(R.id.priceSeek);
		priceSeek.prepare(0, PRICE_RANGE.length - 1);
		priceSeek.setOnRangeSeekBarChangeListener(this);
		bedroomsSeek = (RangeSeekBar)findViewById(R.id.bedroomsSeek);
		bedroomsSeek.prepare(0, BEDROOMS_RANGE.length - 1);
		bedroomsSeek.setOnRangeSeekBarChangeListener(this);
		vacanciesSeek = (RangeSeekBar)findViewById(R.id.vacanciesSeek);
		vacanciesSeek.prepare(0, VACANCIES_RANGE.length - 1);
		vacanciesSeek.setOnRangeSeekBarChangeListener(this);

		areaMinText = (TextView)findViewById(R.id.areaMinText);
		areaMaxText = (TextView)findViewById(R.id.areaMaxText);
		priceMinText = (TextView)findViewById(R.id.priceMinText);
		priceMaxText = (TextView)findViewById(R.id.priceMaxText);
		bedroomsMinText = (TextView)findViewById(R.id.bedroomsMinText);
		bedroomsMaxText = (TextView)findViewById(R.id.bedroomsMaxText);
		vacanciesMinText = (TextView)findViewById(R.id.vacanciesMinText);
		vacanciesMaxText = (TextView)findViewById(R.id.vacanciesMaxText);

		View okButton = findViewById(R.id.okButton);
		View cancelButton = findViewById(R.id.cancelButton);
		// The buttons are null-checked because a layout may not contain them; the menu offers the
		// same OK and cancel actions either way.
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
					// No setResult call here, so the caller receives Android's default
					// RESULT_CANCELED.
					finish();
				}
			});
		}

		if (savedInstanceState == null) {
			// First creation: the stored values are turned back into slider indices by searching
			// the tables, so a stored area minimum of 150 becomes index 5.
			ReleasesFilterPreferences prefs = ReleasesFilterPreferences.getInstance(this);
			apartmentCheck.setChecked(prefs.getApartment());
			houseCheck.setChecked(prefs.getHouse());
			landCheck.setChecked(prefs.getLand());
			commercialCheck.setChecked(prefs.getCommercial());
			hotelCheck.setChecked(prefs.getHotel());
			statusComesoonCheck.setChecked(prefs.getStatusComesoon());
			statusReleaseCheck.setChecked(prefs.getStatusRelease());
			statusConstructionCheck.setChecked(prefs.getStatusConstruction());
			statusConstructedCheck.setChecked(prefs.getStatusConstructed());
			statusReadyCheck.setChecked(prefs.getStatusReady());
			areaSeek.setProgressMin(Arrays.binarySearch(AREA_RANGE, prefs.getAreaMin()));
			areaSeek.setProgressMax(Arrays.binarySearch(AREA_RANGE, prefs.getAreaMax()));
			priceSeek.setProgressMin(Arrays.binarySearch(PRICE_RANGE, prefs.getPriceMin()));
			priceSeek.setProgressMax(Arrays.binarySearch(PRICE_RANGE, prefs.getPriceMax()));
			bedroomsSeek.setProgressMin(Arrays.binarySearch(BEDROOMS_RANGE, prefs.getBedroomsMin()));
			bedroomsSeek.setProgressMax(Arrays.binarySearch(BEDROOMS_RANGE, prefs.getBedroomsMax()));
			vacanciesSeek.setProgressMin(Arrays.binarySearch(VACANCIES_RANGE, prefs.getVacanciesMin()));
			vacanciesSeek.setProgressMax(Arrays.binarySearch(VACANCIES_RANGE, prefs.getVacanciesMax()));
		}
		else {
			// Recreation: the bundle holds slider indices written by onSaveInstanceState, so they
			// are applied directly with no table lookup.
			apartmentCheck.setChecked(savedInstanceState.getBoolean("apartment"));
			houseCheck.setChecked(savedInstanceState.getBoolean("house"));
			landCheck.setChecked(savedInstanceState.getBoolean("land"));
			commercialCheck.setChecked(savedInstanceState.getBoolean("commercial"));
			hotelCheck.setChecked(savedInstanceState.getBoolean("hotel"));
			statusComesoonCheck.setChecked(savedInstanceState.getBoolean("statusComesoon"));
			statusReleaseCheck.setChecked(savedInstanceState.getBoolean("statusRelease"));
			statusConstructionCheck.setChecked(savedInstanceState.getBoolean("statusConstruction"));
			statusConstructedCheck.setChecked(savedInstanceState.getBoolean("statusConstructed"));
			statusReadyCheck.setChecked(savedInstanceState.getBoolean("statusReady"));
			areaSeek.setProgressMin(savedInstanceState.getInt("areaMin"));
			areaSeek.setProgressMax(savedInstanceState.getInt("areaMax"));
			priceSeek.setProgressMin(savedInstanceState.getInt("priceMin"));
			priceSeek.setProgressMax(savedInstanceState.getInt("priceMax"));
			bedroomsSeek.setProgressMin(savedInstanceState.getInt("bedroomsMin"));
			bedroomsSeek.setProgressMax(savedInstanceState.getInt("bedroomsMax"));
			vacanciesSeek.setProgressMin(savedInstanceState.getInt("vacanciesMin"));
			vacanciesSeek.setProgressMax(savedInstanceState.getInt("vacanciesMax"));
		}

		// Passing a child box makes each master checkbox take the AND of its children, so it
		// reflects the restored state.
		onClickType(apartmentCheck);
		onClickStatus(statusComesoonCheck);

		// The labels are filled in explicitly here so that they match the restored positions right
		// away.
		onProgressChanged(areaSeek, areaSeek.getProgressMin(), areaSeek.getProgressMax());
		onProgressChanged(priceSeek, priceSeek.getProgressMin(), priceSeek.getProgressMax());
		onProgressChanged(bedroomsSeek, bedroomsSeek.getProgressMin(), bedroomsSeek.getProgressMax());
		onProgressChanged(vacanciesSeek, vacanciesSeek.getProgressMin(), vacanciesSeek.getProgressMax());

		Resources res = getResources();
		// Type boxes can be hidden per build through boolean resources, but a hidden box keeps its
		// checked state and is still saved and counted by onClickType.
		if (!res.getBoolean(R.bool.filter_releases_apartment)) {
			apartmentCheck.setVisibility(View.GONE);
		}
		if (!res.getBoolean(R.bool.filter_releases_house)) {
			houseCheck.setVisibility(View.GONE);
		}
		if (!res.getBoolean(R.bool.filter_releases_land)) {
			landCheck.setVisibility(View.GONE);
		}
		if (!res.getBoolean(R.bool.filter_releases_commercial)) {
			commercialCheck.setVisibility(View.GONE);
		}
		if (!res.getBoolean(R.bool.filter_releases_hotel)) {
			hotelCheck.setVisibility(View.GONE);
		}

		// Show welcome message
		HelpActivity.HelpController.getInstance(this).showWelcomeFilter(this);

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.moving_filter, menu);
		// The item is kept so that drawRememberMenu can swap its icon whenever the flag changes.
		rememberMenu = menu.findItem(R.id.menu_remember);
		drawRememberMenu();
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		int id = item.getItemId();
		if (id == android.R.id.home) {
			finish();
		}
		else if (id == R.id.menu_ok) {
			savePreferences();
			setResult(RESULT_OK);
			finish();
		}
		else if (id == R.id.menu_cancel) {
			finish();
		}
		else if (id == R.id.menu_remember) {
			ReleasesFilterPreferences prefs = ReleasesFilterPreferences.getInstance(this);
			SharedPreferences.Editor editor = prefs.getEditor();
			editor.putBoolean("remember", !prefs.getRemember());
			editor.commit();
			drawRememberMenu();
		}
		else if (id == R.id.menu_reset) {
			reset();
		}
		else {
			result = false;
		}
		return result;
	}

	@Override
	public void onProgressChanged(RangeSeekBar seekBar, int progressMin, int progressMax) {
		int id = seekBar.getId();
		if (id == R.id.areaSeek) {
			int valueMin = AREA_RANGE[progressMin];
			areaMinText.setText(getString(R.string.format_area_int, valueMin));
			int valueMax = AREA_RANGE[progressMax];
			// Only the maximum is checked for the sentinel; the minimum label always shows a
			// number.
			if (valueMax == Integer.MAX_VALUE) {
				areaMaxText.setText(R.string.All);
			}
			else {
				areaMaxText.setText(getString(R.string.format_area_int, valueMax));
			}
		}
		else if (id == R.id.priceSeek) {
			int valueMin = PRICE_RANGE[progressMin];
			priceMinText.setText(getString(R.string.format_price_int, valueMin));
			int valueMax = PRICE_RANGE[progressMax];
			if (valueMax == Integer.MAX_VALUE) {
				priceMaxText.setText(R.string.All);
			}
			else {
				priceMaxText.setText(getString(R.string.format_price_int, valueMax));
			}
		}
		else if (id == R.id.bedroomsSeek) {
			int valueMin = BEDROOMS_RANGE[progressMin];
			// Counts are shown as plain numbers, without the area or price format strings.
			bedroomsMinText.setText(String.valueOf(valueMin));
			int valueMax = BEDROOMS_RANGE[progressMax];
			if (valueMax == Integer.MAX_VALUE) {
				bedroomsMaxText.setText(R.string.All);
			}
			else {
				bedroomsMaxText.setText(String.valueOf(valueMax));
			}
		}
		else if (id == R.id.vacanciesSeek) {
			int valueMin = VACANCIES_RANGE[progressMin];
			vacanciesMinText.setText(String.valueOf(valueMin));
			int valueMax = VACANCIES_RANGE[progressMax];
			if (valueMax == Integer.MAX_VALUE) {
				vacanciesMaxText.setText(R.string.All);
			}
			else {
				vacanciesMaxText.setText(String.valueOf(valueMax));
			}
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Slider indices are saved here, not table values, which is why the restore branch in
		// onCreate needs no binarySearch.
		super.onSaveInstanceState(outState);
		outState.putBoolean("apartment", apartmentCheck.isChecked());
		outState.putBoolean("house", houseCheck.isChecked());
		outState.putBoolean("land", landCheck.isChecked());
		outState.putBoolean("commercial", commercialCheck.isChecked());
		outState.putBoolean("hotel", hotelCheck.isChecked());
		outState.putBoolean("statusComesoon", statusComesoonCheck.isChecked());
		outState.putBoolean("statusRelease", statusReleaseCheck.isChecked());
		outState.putBoolean("statusConstruction", statusConstructionCheck.isChecked());
		outState.putBoolean("statusConstructed", statusConstructedCheck.isChecked());
		outState.putBoolean("statusReady", statusReadyCheck.isChecked());
		outState.putInt("areaMin", areaSeek.getProgressMin());
		outState.putInt("areaMax", areaSeek.getProgressMax());
		outState.putInt("priceMin", priceSeek.getProgressMin());
		outState.putInt("priceMax", priceSeek.getProgressMax());
		outState.putInt("bedroomsMin", bedroomsSeek.getProgressMin());
		outState.putInt("bedroomsMax", bedroomsSeek.getProgressMax());
		outState.putInt("vacanciesMin", vacanciesSeek.getProgressMin());
		outState.putInt("vacanciesMax", vacanciesSeek.getProgressMax());
	}

    @Override
    protected void onStart() {
        // Each time the activity becomes visible it sends one screen-view hit under the name
        // "Releases filter" through the tracker held by the application object.
        super.onStart();

        // Get tracker.
        Tracker t = ((MovingApplication) getApplication()).getTracker();
        // Set screen name.
        t.setScreenName("Releases filter");
        // Send a screen view.
        t.send(new HitBuilders.AppViewBuilder().build());

    }

	/**
	 * Tapping the master box copies its state to all five status boxes. Tapping any other box
	 * recomputes the master as the AND of the five, so unchecking just one status clears the
	 * master.
	 */
	public void onClickStatus(View v) {
		int id = v.getId();
		if (id == R.id.statusCheck) {
			statusComesoonCheck.setChecked(statusCheck.isChecked());
			statusReleaseCheck.setChecked(statusCheck.isChecked());
			statusConstructionCheck.setChecked(statusCheck.isChecked());
			statusConstructedCheck.setChecked(statusCheck.isChecked());
			statusReadyCheck.setChecked(statusCheck.isChecked());
		}
		else {
			statusCheck.setChecked(
				statusComesoonCheck.isChecked() &&
				statusReleaseCheck.isChecked() &&
				statusConstructionCheck.isChecked() &&
				statusConstructedCheck.isChecked() &&
				statusReadyCheck.isChecked()
			);
		}
	}

	/**
	 * Works like onClickStatus for the five property-type boxes and typeCheck.
	 */
	public void onClickType(View v) {
		int id = v.getId();
		if (id == R.id.typeCheck) {
			apartmentCheck.setChecked(typeCheck.isChecked());
			houseCheck.setChecked(typeCheck.isChecked());
			landCheck.setChecked(typeCheck.isChecked());
			commercialCheck.setChecked(typeCheck.isChecked());
			hotelCheck.setChecked(typeCheck.isChecked());
		}
		else {
			typeCheck.setChecked(
				apartmentCheck.isChecked() &&
				houseCheck.isChecked() &&
				landCheck.isChecked() &&
				commercialCheck.isChecked() &&
				hotelCheck.isChecked()
			);
		}
	}

	/**
	 * Reads the persisted flag each time it runs, showing the closed lock when remember is on and
	 * the open lock otherwise.
	 */
	private void drawRememberMenu() {
		ReleasesFilterPreferences prefs = ReleasesFilterPreferences.getInstance(this);
		if (prefs.getRemember()) {
			rememberMenu.setIcon(R.drawable.ic_action_lock_closed);
		}
		else {
			rememberMenu.setIcon(R.drawable.ic_action_lock_open);
		}
	}

	/**
	 * Widens every control, with all boxes checked and every slider spanning from index 0 to its
	 * "All" entry. Nothing is saved until OK.
	 */
	private void reset() {
		typeCheck.setChecked(true);
		apartmentCheck.setChecked(true);
		houseCheck.setChecked(true);
		landCheck.setChecked(true);
		commercialCheck.setChecked(true);
		hotelCheck.setChecked(true);
		statusCheck.setChecked(true);
		statusComesoonCheck.setChecked(true);
		statusReleaseCheck.setChecked(true);
		statusConstructionCheck.setChecked(true);
		statusConstructedCheck.setChecked(true);
		statusReadyCheck.setChecked(true);
		areaSeek.setProgressMin(0);
		areaSeek.setProgressMax(AREA_RANGE.length - 1);
		priceSeek.setProgressMin(0);
		priceSeek.setProgressMax(PRICE_RANGE.length - 1);
		bedroomsSeek.setProgressMin(0);
		bedroomsSeek.setProgressMax(BEDROOMS_RANGE.length - 1);
		vacanciesSeek.setProgressMin(0);
		vacanciesSeek.setProgressMax(VACANCIES_RANGE.length - 1);
		// The labels are refreshed explicitly, the same way onCreate does after setting positions.
		onProgressChanged(areaSeek, areaSeek.getProgressMin(), areaSeek.getProgressMax());
		onProgressChanged(priceSeek, priceSeek.getProgressMin(), priceSeek.getProgressMax());
		onProgressChanged(bedroomsSeek, bedroomsSeek.getProgressMin(), bedroomsSeek.getProgressMax());
		onProgressChanged(vacanciesSeek, vacanciesSeek.getProgressMin(), vacanciesSeek.getProgressMax());
	}

	/**
	 * Turns slider indices back into table values, so a vacancies maximum at index 21 is stored as
	 * Integer.MAX_VALUE. This is the form that onCreate searches for on the next launch.
	 */
	private void savePreferences() {
		ReleasesFilterPreferences prefs = ReleasesFilterPreferences.getInstance(this);
		// The remember flag is read before clear() wipes every key and is written back, so saving
		// a filter never turns it off.
		boolean remember = prefs.getRemember();
		// Clearing first means only the keys written below remain in the preferences file.
		SharedPreferences.Editor editor = prefs.getEditor().clear();
		editor.putBoolean("remember", remember);
		editor.putBoolean("apartment", apartmentCheck.isChecked());
		editor.putBoolean("house", houseCheck.isChecked());
		editor.putBoolean("land", landCheck.isChecked());
		editor.putBoolean("commercial", commercialCheck.isChecked());
		editor.putBoolean("hotel", hotelCheck.isChecked());
		editor.putBoolean("statusComesoon", statusComesoonCheck.isChecked());
		editor.putBoolean("statusRelease", statusReleaseCheck.isChecked());
		editor.putBoolean("statusConstruction", statusConstructionCheck.isChecked());
		editor.putBoolean("statusConstructed", statusConstructedCheck.isChecked());
		editor.putBoolean("statusReady", statusReadyCheck.isChecked());
		int areaIdxMin = areaSeek.getProgressMin();
		int areaIdxMax = areaSeek.getProgressMax();
		int priceIdxMin = priceSeek.getProgressMin();
		int priceIdxMax = priceSeek.getProgressMax();
		int bedroomsIdxMin = bedroomsSeek.getProgressMin();
		int bedroomsIdxMax = bedroomsSeek.getProgressMax();
		int vacanciesIdxMin = vacanciesSeek.getProgressMin();
		int vacanciesIdxMax = vacanciesSeek.getProgressMax();
		editor.putInt("areaMin", ReleasesFilterActivity.AREA_RANGE[areaIdxMin]);
		editor.putInt("areaMax", ReleasesFilterActivity.AREA_RANGE[areaIdxMax]);
		editor.putInt("priceMin", ReleasesFilterActivity.PRICE_RANGE[priceIdxMin]);
		editor.putInt("priceMax", ReleasesFilterActivity.PRICE_RANGE[priceIdxMax]);
		editor.putInt("bedroomsMin", ReleasesFilterActivity.BEDROOMS_RANGE[bedroomsIdxMin]);
		editor.putInt("bedroomsMax", ReleasesFilterActivity.BEDROOMS_RANGE[bedroomsIdxMax]);
		editor.putInt("vacanciesMin", ReleasesFilterActivity.VACANCIES_RANGE[vacanciesIdxMin]);
		editor.putInt("vacanciesMax", ReleasesFilterActivity.VACANCIES_RANGE[vacanciesIdxMax]);
		// commit writes synchronously, so the values are on disk before finish returns control to
		// the caller.
		editor.commit();
	}

}
