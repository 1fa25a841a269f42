/*
 * Runs the screen where the user edits a search filter for rentals, with property-type checkboxes,
 * a condominium choice and four two-thumb range bars for area, price, bedrooms and vacancies. Each
 * bar works in index units over a fixed, sorted table of steps. onProgressChanged turns indices
 * into values for the labels, savePreferences turns them into values written to
 * ForRentFilterPreferences, and onCreate turns stored values back into indices with a binary
 * search. A fresh start reads the preferences, while a recreated activity reads the Bundle written
 * by onSaveInstanceState, which holds indices and radio ids instead. OK saves and returns
 * RESULT_OK; cancel and home just finish, dropping the edits.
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
import android.widget.RadioGroup;
import android.widget.TextView;

import br.com.cynorel.content.preferences.ForRentFilterPreferences;
import br.com.cynorel.lib.R;
import br.com.cynorel.utils.AppUtils;
import br.com.cynorel.view.RangeSeekBar;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Arrays;

public class ForRentFilterActivity extends AppCompatActivity implements RangeSeekBar.OnRangeSeekBarChangeListener {

    /**
     * Area steps, indexed by the area bar's progress. The table must stay sorted ascending for
     * Arrays.binarySearch in onCreate. The last entry, Integer.MAX_VALUE, means no upper limit and
     * is shown as "All". With 22 entries the progress runs from 0 to 21.
     */
    private static final int[] AREA_RANGE = {0, 50, 75, 100, 125, 150, 175, 200, 300, 400, 500, 800, 1000,
            1500, 2000, 5000, 10000, 20000, 30000, 60000, 100000, Integer.MAX_VALUE};
    /**
     * Price steps, used the same way as AREA_RANGE and also kept sorted. There are 24 entries, so
     * the progress runs from 0 to 23, and index 23 means no upper price limit.
     */
    private static final int[] PRICE_RANGE = {0, 500, 1000, 1500, 2000, 2500, 3000, 4000, 5000, 6000,8000, 10000, 20000, 40000,
            60000, 100000, 200000, 500000, 1000000, 2000000, 5000000, 8000000, 10000000, Integer.MAX_VALUE};
    /**
     * For indices 0 to 10 the index equals the bedroom count. Index 11 holds Integer.MAX_VALUE and
     * means any number of bedrooms.
     */
    private static final int[] BEDROOMS_RANGE = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, Integer.MAX_VALUE};
    /**
     * Index equals the vacancy count for 0 to 20. Index 21, Integer.MAX_VALUE, means no upper
     * limit.
     */
    private static final int[] VACANCIES_RANGE = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20,
            Integer.MAX_VALUE};

    /**
     * Set in onCreateOptionsMenu; drawRememberMenu dereferences it, so it may only run after the
     * menu exists.
     */
    private MenuItem rememberMenu;
    /**
     * Master "all types" box. It is never saved on its own; onClickType derives it from the twelve
     * type boxes.
     */
    private CheckBox typeCheck;
    private CheckBox houseCheck;
    private CheckBox apartmentCheck;
    private CheckBox penthouseCheck;
    private CheckBox kitnetCheck;
    private CheckBox flatCheck;
    private CheckBox landCheck;
    private CheckBox commercialCheck;
    private CheckBox officeCheck;
    private CheckBox buildingCheck;
    private CheckBox hotelCheck;
    private CheckBox countryCheck;
    private CheckBox vacancyCheck;
    /**
     * Holds three radios: all, yes and no. They are stored in the preferences as -1, 1 and 0.
     */
    private RadioGroup condominiumGroup;
    private RangeSeekBar areaSeek;
    private RangeSeekBar priceSeek;
    private RangeSeekBar bedroomsSeek;
    private RangeSeekBar vacanciesSeek;
    private TextView areaMinText;
    private TextView areaMaxText;
    private TextView priceMinText;
    private TextView priceMaxText;
    private TextView bedroomsMinText;
    private TextView bedroomsMaxText;
    private TextView vacanciesMinText;
    private TextView vacanciesMaxText;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.for_rent_filter);

        AppUtils.popupWhenLarge(this, 760);

        // Action Bar
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        // Check Boxes
        typeCheck = (CheckBox) findViewById(R.id.typeCheck);
        houseCheck = (CheckBox) findViewById(R.id.houseCheck);
        apartmentCheck = (CheckBox) findViewById(R.id.apartmentCheck);
        penthouseCheck = (CheckBox) findViewById(R.id.penthouseCheck);
        kitnetCheck = (CheckBox) findViewById(R.id.kitnetCheck);
        flatCheck = (CheckBox) findViewById(R.id.flatCheck);
        landCheck = (CheckBox) findViewById(R.id.landCheck);
        commercialCheck = (CheckBox) findViewById(R.id.commercialCheck);
        officeCheck = (CheckBox) findViewById(R.id.officeCheck);
        buildingCheck = (CheckBox) findViewById(R.id.buildingCheck);
        hotelCheck = (CheckBox) findViewById(R.id.hotelCheck);
        countryCheck = (CheckBox) findViewById(R.id.countryCheck);
        vacancyCheck = (CheckBox) findViewById(R.id.vacancyCheck);

        // Radio group for condominium
        condominiumGroup = (RadioGroup) findViewById(R.id.condominiumGroup);

        // Seeks bars
        areaSeek = (RangeSeekBar) findViewById(R.id.areaSeek);
        // The bar gets the index bounds 0 to length - 1 of its table, so its progress is always a
        // position in AREA_RANGE. The bounds must be set before the progress values are restored
        // below.
        areaSeek.prepare(0, AREA_RANGE.length - 1);
        areaSeek.setOnRangeSeekBarChangeListener(this);
        priceSeek = (RangeSeekBar) findViewById(R.id.priceSeek);
        priceSeek.prepare(0, PRICE_RANGE.length - 1);
        priceSeek.setOnRangeSeekBarChangeListener(this);
        bedroomsSeek = (RangeSeekBar) findViewById(R.id.bedroomsSeek);
        bedroomsSeek.prepare(0, BEDROOMS_RANGE.length - 1);
        bedroomsSeek.setOnRangeSeekBarChangeListener(this);
        vacanciesSeek = (RangeSeekBar) findViewById(R.id.vacanciesSeek);
        vacanciesSeek.prepare(0, VACANCIES_RANGE.length - 1);
        vacanciesSeek.setOnRangeSeekBarChangeListener(this);

        // Seeks text bars
        areaMinText = (TextView) findViewById(R.id.areaMinText);
        areaMaxText = (TextView) findViewById(R.id.areaMaxText);
        priceMinText = (TextView) findViewById(R.id.priceMinText);
        priceMaxText = (TextView) findViewById(R.id.priceMaxText);
        bedroomsMinText = (TextView) findViewById(R.id.bedroomsMinText);
        bedroomsMaxText = (TextView) findViewById(R.id.bedroomsMaxText);
        vacanciesMinText = (TextView) findViewById(R.id.vacanciesMinText);
        vacanciesMaxText = (TextView) findViewById(R.id.vacanciesMaxText);

        // Buttons
        View okButton = findViewById(R.id.okButton);
        View cancelButton = findViewById(R.id.cancelButton);

        // Set the proper values to the components
        if (savedInstanceState == null) {
            ForRentFilterPreferences pref = ForRentFilterPreferences.getInstance(this);
            houseCheck.setChecked(pref.getHouse(this));
            apartmentCheck.setChecked(pref.getApartment(this));
            penthouseCheck.setChecked(pref.getPenthouse(this));
            kitnetCheck.setChecked(pref.getKitnet(this));
            flatCheck.setChecked(pref.getFlat(this));
            landCheck.setChecked(pref.getLand(this));
            commercialCheck.setChecked(pref.getCommercial(this));
            officeCheck.setChecked(pref.getOffice(this));
            buildingCheck.setChecked(pref.getBuilding(this));
            hotelCheck.setChecked(pref.getHotel(this));
            countryCheck.setChecked(pref.getCountry(this));
            vacancyCheck.setChecked(pref.getVacancy(this));
            // Maps the stored code -1, 0 or 1 to its radio. Any other code leaves the group as the
            // layout defines it.
            switch (pref.getCondominium()) {
                case -1:
                    condominiumGroup.check(R.id.condAllRadio);
                    break;
                case 0:
                    condominiumGroup.check(R.id.condNoRadio);
                    break;
                case 1:
                    condominiumGroup.check(R.id.condYesRadio);
                    break;
            }
            // Stored values are converted back to bar indices. For example, an areaMin of 100 is
            // found at index 3, and an areaMax of Integer.MAX_VALUE is found at index 21.
            areaSeek.setProgressMin(Arrays.binarySearch(AREA_RANGE, pref.getAreaMin()));
            areaSeek.setProgressMax(Arrays.binarySearch(AREA_RANGE, pref.getAreaMax()));
            priceSeek.setProgressMin(Arrays.binarySearch(PRICE_RANGE, pref.getPriceMin()));
            priceSeek.setProgressMax(Arrays.binarySearch(PRICE_RANGE, pref.getPriceMax()));
            bedroomsSeek.setProgressMin(Arrays.binarySearch(BEDROOMS_RANGE, pref.getBedroomsMin()));
            bedroomsSeek.setProgressMax(Arrays.binarySearch(BEDROOMS_RANGE, pref.getBedroomsMax()));
            vacanciesSeek.setProgressMin(Arrays.binarySearch(VACANCIES_RANGE, pref.getVacanciesMin()));
            vacanciesSeek.setProgressMax(Arrays.binarySearch(VACANCIES_RANGE, pref.getVacanciesMax()));
        } else {
            // Recover from saved state
            houseCheck.setChecked(savedInstanceState.getBoolean("house"));
            apartmentCheck.setChecked(savedInstanceState.getBoolean("apartment"));
            penthouseCheck.setChecked(savedInstanceState.getBoolean("penthouse"));
            kitnetCheck.setChecked(savedInstanceState.getBoolean("kitnet"));
            flatCheck.setChecked(savedInstanceState.getBoolean("flat"));
            landCheck.setChecked(savedInstanceState.getBoolean("land"));
            commercialCheck.setChecked(savedInstanceState.getBoolean("commercial"));
            officeCheck.setChecked(savedInstanceState.getBoolean("office"));
            buildingCheck.setChecked(savedInstanceState.getBoolean("building"));
            hotelCheck.setChecked(savedInstanceState.getBoolean("hotel"));
            countryCheck.setChecked(savedInstanceState.getBoolean("country"));
            vacancyCheck.setChecked(savedInstanceState.getBoolean("vacancy"));
            condominiumGroup.check(savedInstanceState.getInt("condominium"));
            areaSeek.setProgressMin(savedInstanceState.getInt("areaMin"));
            areaSeek.setProgressMax(savedInstanceState.getInt("areaMax"));
            priceSeek.setProgressMin(savedInstanceState.getInt("priceMin"));
            priceSeek.setProgressMax(savedInstanceState.getInt("priceMax"));
            bedroomsSeek.setProgressMin(savedInstanceState.getInt("bedroomsMin"));
            bedroomsSeek.setProgressMax(savedInstanceState.getInt("bedroomsMax"));
            vacanciesSeek.setProgressMin(savedInstanceState.getInt("vacanciesMin"));
            vacanciesSeek.setProgressMax(savedInstanceState.getInt("vacanciesMax"));
        }

        // Update components
        onClickType(vacancyCheck);
        // The labels are filled by calling the listener directly with the current indices, once
        // per bar.
        onProgressChanged(areaSeek, areaSeek.getProgressMin(), areaSeek.getProgressMax());
        onProgressChanged(priceSeek, priceSeek.getProgressMin(), priceSeek.getProgressMax());
        onProgressChanged(bedroomsSeek, bedroomsSeek.getProgressMin(), bedroomsSeek.getProgressMax());
        onProgressChanged(vacanciesSeek, vacanciesSeek.getProgressMin(), vacanciesSeek.getProgressMax());

        // Hide components to customize the configuration for this project
        Resources res = getResources();
        if (!res.getBoolean(R.bool.filter_condominium)) {
            findViewById(R.id.condominiumLayout).setVisibility(View.GONE);
        }
        if (!res.getBoolean(R.bool.filter_for_sale_house)) {
            houseCheck.setVisibility(View.GONE);
        }
        if (!res.getBoolean(R.bool.filter_for_sale_apartment)) {
            apartmentCheck.setVisibility(View.GONE);
        }
        if (!res.getBoolean(R.bool.filter_for_sale_penthouse)) {
            penthouseCheck.setVisibility(View.GONE);
        }
        if (!res.getBoolean(R.bool.filter_for_sale_kitchenette)) {
            kitnetCheck.setVisibility(View.GONE);
        }
        if (!res.getBoolean(R.bool.filter_for_sale_flat)) {
            flatCheck.setVisibility(View.GONE);
        }
        if (!res.getBoolean(R.bool.filter_for_sale_land)) {
            landCheck.setVisibility(View.GONE);
        }
        if (!res.getBoolean(R.bool.filter_for_sale_commercial)) {
            commercialCheck.setVisibility(View.GONE);
        }
        if (!res.getBoolean(R.bool.filter_for_sale_office)) {
            officeCheck.setVisibility(View.GONE);
        }
        if (!res.getBoolean(R.bool.filter_for_sale_building)) {
            buildingCheck.setVisibility(View.GONE);
        }
        if (!res.getBoolean(R.bool.filter_for_sale_hotel)) {
            hotelCheck.setVisibility(View.GONE);
        }
        if (!res.getBoolean(R.bool.filter_for_sale_country)) {
            countryCheck.setVisibility(View.GONE);
        }
        if (!res.getBoolean(R.bool.filter_for_sale_vacancy)) {
            vacancyCheck.setVisibility(View.GONE);
        }

        // Listeners to buttons
        if (okButton != null) {
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Preferences are committed before the result is set and the activity
                    // finishes, so the caller handling RESULT_OK can read the new filter.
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

        // Help about this screen
        HelpActivity.HelpController helpController = HelpActivity.HelpController.getInstance(this);
        helpController.showWelcomeFilter(this);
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
        // Returns true for items handled here and false for anything else, so other handlers can
        // still process it.
        boolean ret = true;

        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
        } else if (id == R.id.menu_ok) {
            savePreferences();
            setResult(RESULT_OK);
            finish();
        } else if (id == R.id.menu_cancel) {
            finish();
        } else if (id == R.id.menu_remember) {
            // Toggling remember commits at once, independent of OK, so cancelling the screen does
            // not undo it. savePreferences reads it back before clearing so the flag survives a
            // save.
            ForRentFilterPreferences pref = ForRentFilterPreferences.getInstance(this);
            SharedPreferences.Editor editor = pref.getEditor();
            editor.putBoolean("remember", !pref.getRemember());
            editor.commit();
            drawRememberMenu();
        } else if (id == R.id.menu_reset) {
            reset();
        } else {
            ret = false;
        }
        return ret;
    }

    @Override
    public void onProgressChanged(RangeSeekBar rangeSeekBar,
             int progressMin, int progressMax) {
        int id = rangeSeekBar.getId();
        if (id == R.id.areaSeek) {
            int areaMin = AREA_RANGE[progressMin];
            areaMinText.setText(getString(R.string.format_area_int, areaMin));
            int areaMax = AREA_RANGE[progressMax];
            if (areaMax == Integer.MAX_VALUE) {
                areaMaxText.setText(R.string.All);
            } else {
                areaMaxText.setText(getString(R.string.format_area_int, areaMax));
            }
        } else if (id == R.id.priceSeek) {
            int priceMin = PRICE_RANGE[progressMin];
            priceMinText.setText(getString(R.string.format_price_int, priceMin));
            int priceMax = PRICE_RANGE[progressMax];
            if (priceMax == Integer.MAX_VALUE) {
                priceMaxText.setText(R.string.All);
            } else {
                priceMaxText.setText(getString(R.string.format_price_int, priceMax));
            }
        } else if (id == R.id.bedroomsSeek) {
            int bedroomsMin = BEDROOMS_RANGE[progressMin];
            bedroomsMinText.setText(String.valueOf(bedroomsMin));
            int bedroomsMax = BEDROOMS_RANGE[progressMax];
            if (bedroomsMax == Integer.MAX_VALUE) {
                bedroomsMaxText.setText(R.string.All);
            } else {
                bedroomsMaxText.setText(String.valueOf(bedroomsMax));
            }
        } else if (id == R.id.vacanciesSeek) {
            int vacanciesMin = VACANCIES_RANGE[progressMin];
            vacanciesMinText.setText(String.valueOf(vacanciesMin));
            int vacanciesMax = VACANCIES_RANGE[progressMax];
            if (vacanciesMax == Integer.MAX_VALUE) {
                vacanciesMaxText.setText(R.string.All);
            } else {
                vacanciesMaxText.setText(String.valueOf(vacanciesMax));
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        outState.putBoolean("house", houseCheck.isChecked());
        outState.putBoolean("apartment", apartmentCheck.isChecked());
        outState.putBoolean("penthouse", penthouseCheck.isChecked());
        outState.putBoolean("kitnet", kitnetCheck.isChecked());
        outState.putBoolean("flat", flatCheck.isChecked());
        outState.putBoolean("land", landCheck.isChecked());
        outState.putBoolean("commercial", commercialCheck.isChecked());
        outState.putBoolean("office", officeCheck.isChecked());
        outState.putBoolean("building", buildingCheck.isChecked());
        outState.putBoolean("hotel", hotelCheck.isChecked());
        outState.putBoolean("country", countryCheck.isChecked());
        outState.putBoolean("vacancy", vacancyCheck.isChecked());
        outState.putInt("condominium", condominiumGroup.getCheckedRadioButtonId());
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
        super.onStart();

        Tracker tracker = ((MovingApplication) getApplication()).getTracker();
        tracker.setScreenName("For rent filter");
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * Keeps the master box and the type boxes consistent. A click on typeCheck copies its state to
     * all twelve type boxes. A click on any other view sets typeCheck to the AND of those twelve,
     * so clearing one box clears the master.
     */
    public void onClickType(View v) {
        if (v.getId() == R.id.typeCheck) {
            houseCheck.setChecked(typeCheck.isChecked());
            apartmentCheck.setChecked(typeCheck.isChecked());
            penthouseCheck.setChecked(typeCheck.isChecked());
            kitnetCheck.setChecked(typeCheck.isChecked());
            flatCheck.setChecked(typeCheck.isChecked());
            landCheck.setChecked(typeCheck.isChecked());
            commercialCheck.setChecked(typeCheck.isChecked());
            officeCheck.setChecked(typeCheck.isChecked());
            buildingCheck.setChecked(typeCheck.isChecked());
            hotelCheck.setChecked(typeCheck.isChecked());
            countryCheck.setChecked(typeCheck.isChecked());
            vacancyCheck.setChecked(typeCheck.isChecked());
        } else {
            typeCheck.setChecked(houseCheck.isChecked() && apartmentCheck.isChecked() &&
                    penthouseCheck.isChecked() &&
                    kitnetCheck.isChecked() && flatCheck.isChecked() && landCheck.isChecked() &&
                    commercialCheck.isChecked() && officeCheck.isChecked() &&
                    buildingCheck.isChecked() && hotelCheck.isChecked() && countryCheck.isChecked() &&
                    vacancyCheck.isChecked());
        }
    }

    /**
     * Shows a closed lock when remember is on and an open lock otherwise. It reads the preference
     * each time instead of caching it.
     */
    private void drawRememberMenu() {
        ForRentFilterPreferences pref = ForRentFilterPreferences.getInstance(this);
        if (pref.getRemember()) {
            rememberMenu.setIcon(R.drawable.ic_action_lock_closed);
        } else {
            rememberMenu.setIcon(R.drawable.ic_action_lock_open);
        }
    }

    /**
     * Restores the widest filter: every type, any condominium, and each bar spanning from index 0
     * to its table's last index. Nothing is persisted until OK is chosen.
     */
    private void reset() {
        typeCheck.setChecked(true);
        houseCheck.setChecked(true);
        apartmentCheck.setChecked(true);
        penthouseCheck.setChecked(true);
        kitnetCheck.setChecked(true);
        flatCheck.setChecked(true);
        landCheck.setChecked(true);
        commercialCheck.setChecked(true);
        officeCheck.setChecked(true);
        buildingCheck.setChecked(true);
        hotelCheck.setChecked(true);
        countryCheck.setChecked(true);
        vacancyCheck.setChecked(true);
        // The "all" radio corresponds to the stored condominium code -1.
        condominiumGroup.check(R.id.condAllRadio);
        areaSeek.setProgressMin(0);
        areaSeek.setProgressMax(AREA_RANGE.length - 1);
        priceSeek.setProgressMin(0);
        priceSeek.setProgressMax(PRICE_RANGE.length - 1);
        bedroomsSeek.setProgressMin(0);
        bedroomsSeek.setProgressMax(BEDROOMS_RANGE.length - 1);
        vacanciesSeek.setProgressMin(0);
        vacanciesSeek.setProgressMax(VACANCIES_RANGE.length - 1);
        // Setting progress in code does not update the labels here, so the listener is called
        // explicitly for each bar, as in onCreate.
        onProgressChanged(areaSeek, areaSeek.getProgressMin(), areaSeek.getProgressMax());
        onProgressChanged(priceSeek, priceSeek.getProgressMin(), priceSeek.getProgressMax());
        onProgressChanged(bedroomsSeek, bedroomsSeek.getProgressMin(), bedroomsSeek.getProgressMax());
        onProgressChanged(vacanciesSeek, vacanciesSeek.getProgressMin(), vacanciesSeek.getProgressMax());
    }

    /**
     * Rebuilds the preference file from scratch. clear() drops every key, so remember is read
     * first and written back. Every filter key is then rewritten from the controls, and commit()
     * writes synchronously before the caller finishes.
     */
    private void savePreferences() {
        ForRentFilterPreferences pref = ForRentFilterPreferences.getInstance(this);
        boolean remember = pref.getRemember();
        SharedPreferences.Editor editor = pref.getEditor().clear();
        editor.putBoolean("remember", remember);
        editor.putBoolean("house", houseCheck.isChecked());
        editor.putBoolean("apartment", apartmentCheck.isChecked());
        editor.putBoolean("penthouse", penthouseCheck.isChecked());
        editor.putBoolean("kitnet", kitnetCheck.isChecked());
        editor.putBoolean("flat", flatCheck.isChecked());
        editor.putBoolean("land", landCheck.isChecked());
        editor.putBoolean("commercial", commercialCheck.isChecked());
        editor.putBoolean("office", officeCheck.isChecked());
        editor.putBoolean("building", buildingCheck.isChecked());
        editor.putBoolean("hotel", hotelCheck.isChecked());
        editor.putBoolean("country", countryCheck.isChecked());
        editor.putBoolean("vacancy", vacancyCheck.isChecked());
        // Converts the checked radio's view id back into the stored code: all is -1, yes is 1 and
        // no is 0.
        int id = condominiumGroup.getCheckedRadioButtonId();
        if (id == R.id.condAllRadio) {
            editor.putInt("condominium", -1);
        } else if (id == R.id.condYesRadio) {
            editor.putInt("condominium", 1);
        } else if (id == R.id.condNoRadio) {
            editor.putInt("condominium", 0);
        }
        int areaMin = areaSeek.getProgressMin();
        int areaMax = areaSeek.getProgressMax();
        int priceMin = priceSeek.getProgressMin();
        int priceMax = priceSeek.getProgressMax();
        int bedroomsMin = bedroomsSeek.getProgressMin();
        int bedroomsMax = bedroomsSeek.getProgressMax();
        int vacanciesMin = vacanciesSeek.getProgressMin();
        int vacanciesMax = vacanciesSeek.getProgressMax();
        // Stores values, not indices, which onCreate reverses with binarySearch. For example, area
        // indices 2 and 21 are saved as 75 and Integer.MAX_VALUE.
        editor.putInt("areaMin", AREA_RANGE[areaMin]);
        editor.putInt("areaMax", AREA_RANGE[areaMax]);
        editor.putInt("priceMin", PRICE_RANGE[priceMin]);
        editor.putInt("priceMax", PRICE_RANGE[priceMax]);
        editor.putInt("bedroomsMin", BEDROOMS_RANGE[bedroomsMin]);
        editor.putInt("bedroomsMax", BEDROOMS_RANGE[bedroomsMax]);
        editor.putInt("vacanciesMin", VACANCIES_RANGE[vacanciesMin]);
        editor.putInt("vacanciesMax", VACANCIES_RANGE[vacanciesMax]);
        editor.commit();
    }

}
