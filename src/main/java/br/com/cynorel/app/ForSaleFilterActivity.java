/*
 * Edits a for-sale property filter made of type checkboxes, a condominium radio choice and four
 * range seek bars for area, price, bedrooms and vacancies. Each seek bar works in index space over
 * a fixed step table, and real amounts are produced only when labels are drawn and when the filter
 * is saved. On first creation the controls are loaded from ForSaleFilterPreferences by looking
 * stored amounts up in those tables; after recreation they come from the saved Bundle, which holds
 * indices and a radio id instead. OK writes the controls back to preferences and returns
 * RESULT_OK, while cancel and home finish without saving.
 */
package br.com.cynorel.app;

import android.app.Activity;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.TextView;

import br.com.cynorel.content.preferences.ForSaleFilterPreferences;
import br.com.cynorel.lib.R;
import br.com.cynorel.utils.AppUtils;
import br.com.cynorel.view.RangeSeekBar;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.Arrays;

/**
 * Listens to all four of its range seek bars through one callback, which tells them apart by view
 * id so each label pair follows its own thumbs.
 */
public class ForSaleFilterActivity extends AppCompatActivity implements RangeSeekBar.OnRangeSeekBarChangeListener {

    /**
     * Area step table: seek bar progress is an index into it, so progress 3 means 100. It must
     * stay sorted ascending because onCreate maps stored amounts back to indices with
     * Arrays.binarySearch. The final Integer.MAX_VALUE entry is the open upper end, shown as "All"
     * and stored as that value.
     */
    private static final int[] AREA_RANGE = {
        0, 50, 75, 100, 125, 150, 175, 200, 300, 400,
        500, 800, 1000, 1500, 2000, 5000, 10000, 20000, 30000, 60000,
        100000, Integer.MAX_VALUE
    };

    /**
     * Same index scheme for price: 23 entries give indices 0 to 22, so index 8 is 600000 and index
     * 22 is the open top.
     */
    private static final int[] PRICE_RANGE = {
        0, 50000, 75000, 100000, 200000, 300000, 400000, 500000, 600000, 700000,
        800000, 900000, 1000000, 1500000, 2000000, 4000000, 8000000, 12000000, 20000000, 30000000,
        40000000, 50000000, Integer.MAX_VALUE
    };

    /**
     * Twelve entries where index equals the bedroom count for 0 to 10, and index 11 is the open
     * top.
     */
    private static final int[] BEDROOMS_RANGE = {
        0, 1, 2, 3, 4, 5, 6, 7, 8, 9,
        10, Integer.MAX_VALUE
    };

    /**
     * Twenty-two entries where index equals the count for 0 to 20, and index 21 is the open top.
     */
    private static final int[] VACANCIES_RANGE = {
        0, 1, 2, 3, 4, 5, 6, 7, 8, 9,
        10, 11, 12, 13, 14, 15, 16, 17, 18, 19,
        20, Integer.MAX_VALUE
    };

    /**
     * Master "all types" box; it is never saved itself and is always derived from, or copied to,
     * the twelve type boxes by onClickType.
     */
    private CheckBox typeCheck;
    private CheckBox houseCheck;
    private CheckBox apartmentCheck;
    private CheckBox penthouseCheck;
    private CheckBox kitchenetteCheck;
    private CheckBox flatCheck;
    private CheckBox landCheck;
    private CheckBox commercialCheck;
    private CheckBox officeCheck;
    private CheckBox buildingCheck;
    private CheckBox hotelCheck;
    private CheckBox countryCheck;
    private CheckBox vacancyCheck;
    /**
     * Its checked radio id is what onSaveInstanceState stores, while preferences store the code
     * -1, 0 or 1 instead.
     */
    private RadioGroup condominiumGroup;
    private RangeSeekBar areaSeek;
    private RangeSeekBar priceSeek;
    private RangeSeekBar bedroomsSeek;
    private RangeSeekBar vacanciesSeek;
    /**
     * The eight label views are written only by onProgressChanged.
     */
    private TextView areaMinText;
    private TextView areaMaxText;
    private TextView priceMinText;
    private TextView priceMaxText;
    private TextView bedroomsMinText;
    private TextView bedroomsMaxText;
    private TextView vacanciesMinText;
    private TextView vacanciesMaxText;
    /**
     * Set in onCreateOptionsMenu; drawRememberMenu dereferences it without a check, so it may only
     * run after the menu has been inflated.
     */
    private MenuItem rememberMenu;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.for_sale_filter);
        AppUtils.popupWhenLarge(this, 760);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        typeCheck = (CheckBox) findViewById(R.id.typeCheck);
        houseCheck = (CheckBox) findViewById(R.id.houseCheck);
        apartmentCheck = (CheckBox) findViewById(R.id.apartmentCheck);
        penthouseCheck = (CheckBox) findViewById(R.id.penthouseCheck);
        kitchenetteCheck = (CheckBox) findViewById(R.id.kitnetCheck);
        flatCheck = (CheckBox) findViewById(R.id.flatCheck);
        landCheck = (CheckBox) findViewById(R.id.landCheck);
        commercialCheck = (CheckBox) findViewById(R.id.commercialCheck);
        officeCheck = (CheckBox) findViewById(R.id.officeCheck);
        buildingCheck = (CheckBox) findViewById(R.id.buildingCheck);
        hotelCheck = (CheckBox) findViewById(R.id.hotelCheck);
        countryCheck = (CheckBox) findViewById(R.id.countryCheck);
        vacancyCheck = (CheckBox) findViewById(R.id.vacancyCheck);
        condominiumGroup = (RadioGroup) findViewById(R.id.condominiumGroup);
        areaSeek = (RangeSeekBar) findViewById(R.id.areaSeek);
        // The bar range is given as table indices, 0 to 21 for area, so progress values can index
        // AREA_RANGE directly; registering this activity keeps the labels in step with thumb
        // moves.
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
        areaMinText = (TextView) findViewById(R.id.areaMinText);
        areaMaxText = (TextView) findViewById(R.id.areaMaxText);
        priceMinText = (TextView) findViewById(R.id.priceMinText);
        priceMaxText = (TextView) findViewById(R.id.priceMaxText);
        bedroomsMinText = (TextView) findViewById(R.id.bedroomsMinText);
        bedroomsMaxText = (TextView) findViewById(R.id.bedroomsMaxText);
        vacanciesMinText = (TextView) findViewById(R.id.vacanciesMinText);
        vacanciesMaxText = (TextView) findViewById(R.id.vacanciesMaxText);

        View okButton = findViewById(R.id.okButton);
        View cancelButton = findViewById(R.id.cancelButton);

        // Both buttons are optional in the layout; when missing, the menu_ok and menu_cancel items
        // in onOptionsItemSelected do the same work.
        if (okButton != null) {
            okButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Preferences are committed before setResult and finish, so the caller
                    // handling RESULT_OK reads the new filter.
                    savePreferences();
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            });
        }
        if (cancelButton != null) {
            cancelButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // No setResult here, so the caller gets the default result and stored
                    // preferences stay untouched.
                    finish();
                }
            });
        }

        // A null Bundle means first creation, so the saved filter is loaded; otherwise the unsaved
        // edits in progress are restored, so they survive recreation.
        if (savedInstanceState == null) {
            ForSaleFilterPreferences prefs = ForSaleFilterPreferences.getInstance(this);
            houseCheck.setChecked(prefs.getHouse(this));
            apartmentCheck.setChecked(prefs.getApartment(this));
            penthouseCheck.setChecked(prefs.getPenthouse(this));
            kitchenetteCheck.setChecked(prefs.getKitnet(this));
            flatCheck.setChecked(prefs.getFlat(this));
            landCheck.setChecked(prefs.getLand(this));
            commercialCheck.setChecked(prefs.getCommercial(this));
            officeCheck.setChecked(prefs.getOffice(this));
            buildingCheck.setChecked(prefs.getBuilding(this));
            hotelCheck.setChecked(prefs.getHotel(this));
            countryCheck.setChecked(prefs.getCountry(this));
            vacancyCheck.setChecked(prefs.getVacancy(this));
            // Preferences encode condominium as 1 yes, 0 no and -1 all; any other value matches no
            // case and leaves the group as the layout set it.
            switch (prefs.getCondominium()) {
                case 1:
                    condominiumGroup.check(R.id.condYesRadio);
                    break;
                case 0:
                    condominiumGroup.check(R.id.condNoRadio);
                    break;
                case -1:
                    condominiumGroup.check(R.id.condAllRadio);
                    break;
            }
            // Preferences hold real amounts, so each is turned back into a table index; a stored
            // areaMin of 100 becomes index 3.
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
            houseCheck.setChecked(savedInstanceState.getBoolean("house"));
            apartmentCheck.setChecked(savedInstanceState.getBoolean("apartment"));
            penthouseCheck.setChecked(savedInstanceState.getBoolean("penthouse"));
            kitchenetteCheck.setChecked(savedInstanceState.getBoolean("kitnet"));
            flatCheck.setChecked(savedInstanceState.getBoolean("flat"));
            landCheck.setChecked(savedInstanceState.getBoolean("land"));
            commercialCheck.setChecked(savedInstanceState.getBoolean("commercial"));
            officeCheck.setChecked(savedInstanceState.getBoolean("office"));
            buildingCheck.setChecked(savedInstanceState.getBoolean("building"));
            hotelCheck.setChecked(savedInstanceState.getBoolean("hotel"));
            countryCheck.setChecked(savedInstanceState.getBoolean("country"));
            vacancyCheck.setChecked(savedInstanceState.getBoolean("vacancy"));
            // The Bundle holds the radio button id itself, so it can be checked directly without
            // the -1/0/1 mapping.
            condominiumGroup.check(savedInstanceState.getInt("condominium"));
            // Unlike preferences, the Bundle holds progress indices, so no table lookup is needed
            // here.
            areaSeek.setProgressMin(savedInstanceState.getInt("areaMin"));
            areaSeek.setProgressMax(savedInstanceState.getInt("areaMax"));
            priceSeek.setProgressMin(savedInstanceState.getInt("priceMin"));
            priceSeek.setProgressMax(savedInstanceState.getInt("priceMax"));
            bedroomsSeek.setProgressMin(savedInstanceState.getInt("bedroomsMin"));
            bedroomsSeek.setProgressMax(savedInstanceState.getInt("bedroomsMax"));
            vacanciesSeek.setProgressMin(savedInstanceState.getInt("vacanciesMin"));
            vacanciesSeek.setProgressMax(savedInstanceState.getInt("vacanciesMax"));
        }

        // Sync the "all types" checkbox with the individual type checkboxes
        onClickType(vacancyCheck);
        // Labels are filled directly from the current progress so they reflect the loaded or
        // restored indices before any thumb is moved.
        onProgressChanged(areaSeek, areaSeek.getProgressMin(), areaSeek.getProgressMax());
        onProgressChanged(priceSeek, priceSeek.getProgressMin(), priceSeek.getProgressMax());
        onProgressChanged(bedroomsSeek, bedroomsSeek.getProgressMin(), bedroomsSeek.getProgressMax());
        onProgressChanged(vacanciesSeek, vacanciesSeek.getProgressMin(), vacanciesSeek.getProgressMax());

        // Resource flags hide options; a hidden type checkbox is still read by onClickType, saved,
        // and restored with whatever state it had.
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
            kitchenetteCheck.setVisibility(View.GONE);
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

        HelpActivity.HelpController.getInstance(this).showWelcomeFilter(this);
    }

    /**
     * Captures the remember item before drawing it, since drawRememberMenu needs the field set.
     */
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
    	int id = item.getItemId();
    	// Home leaves like cancel, with nothing saved.
    	if (id == android.R.id.home) {
    		finish();
    	}
    	else if (id == R.id.menu_ok) {
            savePreferences();
            setResult(Activity.RESULT_OK);
            finish();
    	}
        else if (id == R.id.menu_cancel) {
            finish();
        }
        else if (id == R.id.menu_remember) {
            // The remember flag is toggled and committed at once, apart from OK; savePreferences
            // later keeps this value across its clear.
            ForSaleFilterPreferences prefs = ForSaleFilterPreferences.getInstance(this);
            SharedPreferences.Editor editor = prefs.getEditor();
            editor.putBoolean("remember", !prefs.getRemember());
            editor.commit();
            drawRememberMenu();
        }
        else if (id == R.id.menu_reset) {
            // Only the controls change; nothing is stored until OK is chosen.
            reset();
        }
        else {
            // Unhandled items return false so the framework may handle them.
            return false;
        }
        return true;
    }

    /**
     * Maps both indices through the matching table and writes the labels; the Integer.MAX_VALUE
     * top shows "All". For priceSeek with progress 2 and 22, the min label formats 75000 and the
     * max label shows "All".
     */
    @Override
    public void onProgressChanged(RangeSeekBar seekBar, int progressMin, int progressMax) {
        int id = seekBar.getId();
        if (id == R.id.areaSeek) {
            int areaMin = AREA_RANGE[progressMin];
            areaMinText.setText(getString(R.string.format_area_int, areaMin));
            int areaMax = AREA_RANGE[progressMax];
            if (areaMax == Integer.MAX_VALUE) {
                areaMaxText.setText(R.string.All);
            }
            else {
                areaMaxText.setText(getString(R.string.format_area_int, areaMax));
            }
        }
        else if (id == R.id.priceSeek) {
            int priceMin = PRICE_RANGE[progressMin];
            priceMinText.setText(getString(R.string.format_price_int, priceMin));
            int priceMax = PRICE_RANGE[progressMax];
            if (priceMax == Integer.MAX_VALUE) {
                priceMaxText.setText(R.string.All);
            }
            else {
                priceMaxText.setText(getString(R.string.format_price_int, priceMax));
            }
        }
        else if (id == R.id.bedroomsSeek) {
            int bedroomsMin = BEDROOMS_RANGE[progressMin];
            // Bedrooms and vacancies are plain numbers, while area and price go through format
            // strings.
            bedroomsMinText.setText(String.valueOf(bedroomsMin));
            int bedroomsMax = BEDROOMS_RANGE[progressMax];
            if (bedroomsMax == Integer.MAX_VALUE) {
                bedroomsMaxText.setText(R.string.All);
            }
            else {
                bedroomsMaxText.setText(String.valueOf(bedroomsMax));
            }
        }
        else if (id == R.id.vacanciesSeek) {
            int vacanciesMin = VACANCIES_RANGE[progressMin];
            vacanciesMinText.setText(String.valueOf(vacanciesMin));
            int vacanciesMax = VACANCIES_RANGE[progressMax];
            if (vacanciesMax == Integer.MAX_VALUE) {
                vacanciesMaxText.setText(R.string.All);
            }
            else {
                vacanciesMaxText.setText(String.valueOf(vacanciesMax));
            }
        }
    }

    /**
     * Uses the same key names as preferences, but here the ranges are indices and condominium is a
     * radio id, matching how onCreate reads the Bundle back.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("house", houseCheck.isChecked());
        outState.putBoolean("apartment", apartmentCheck.isChecked());
        outState.putBoolean("penthouse", penthouseCheck.isChecked());
        outState.putBoolean("kitnet", kitchenetteCheck.isChecked());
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
        // getApplication() must be a MovingApplication or this cast throws; a screen view is sent
        // every time the activity starts, including returns to it.
        Tracker tracker = ((MovingApplication) getApplication()).getTracker();
        tracker.setScreenName("For sale filter");
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }

    /**
     * For the master box, copies its state to all twelve type boxes; for any other view, sets the
     * master to the AND of the twelve. Unchecking hotel clears the master, and checking the master
     * afterwards checks hotel again. onCreate passes vacancyCheck only to take the second branch.
     */
    public void onClickType(View v) {
        if (v.getId() == R.id.typeCheck) {
            houseCheck.setChecked(typeCheck.isChecked());
            apartmentCheck.setChecked(typeCheck.isChecked());
            penthouseCheck.setChecked(typeCheck.isChecked());
            kitchenetteCheck.setChecked(typeCheck.isChecked());
            flatCheck.setChecked(typeCheck.isChecked());
            landCheck.setChecked(typeCheck.isChecked());
            commercialCheck.setChecked(typeCheck.isChecked());
            officeCheck.setChecked(typeCheck.isChecked());
            buildingCheck.setChecked(typeCheck.isChecked());
            hotelCheck.setChecked(typeCheck.isChecked());
            countryCheck.setChecked(typeCheck.isChecked());
            vacancyCheck.setChecked(typeCheck.isChecked());
        }
        else {
            typeCheck.setChecked(houseCheck.isChecked() &&
                apartmentCheck.isChecked() &&
                penthouseCheck.isChecked() &&
                kitchenetteCheck.isChecked() &&
                flatCheck.isChecked() &&
                landCheck.isChecked() &&
                commercialCheck.isChecked() &&
                officeCheck.isChecked() &&
                buildingCheck.isChecked() &&
                hotelCheck.isChecked() &&
				countryCheck.isChecked() &&
                vacancyCheck.isChecked());
        }
    }

    /**
     * Reveals the nine type boxes after penthouse with one shared fade-in animation, and hides the
     * pressed view with a fade-out; house, apartment and penthouse are left as they are.
     */
    public void onClickSeeMore(View v) {
        Animation fadeIn = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        Animation fadeOut = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        kitchenetteCheck.setVisibility(View.VISIBLE);
        flatCheck.setVisibility(View.VISIBLE);
        landCheck.setVisibility(View.VISIBLE);
        commercialCheck.setVisibility(View.VISIBLE);
        officeCheck.setVisibility(View.VISIBLE);
        buildingCheck.setVisibility(View.VISIBLE);
        hotelCheck.setVisibility(View.VISIBLE);
        countryCheck.setVisibility(View.VISIBLE);
        vacancyCheck.setVisibility(View.VISIBLE);
        kitchenetteCheck.setAnimation(fadeIn);
        flatCheck.setAnimation(fadeIn);
        landCheck.setAnimation(fadeIn);
        commercialCheck.setAnimation(fadeIn);
        officeCheck.setAnimation(fadeIn);
        buildingCheck.setAnimation(fadeIn);
        hotelCheck.setAnimation(fadeIn);
        countryCheck.setAnimation(fadeIn);
        vacancyCheck.setAnimation(fadeIn);
        v.setVisibility(View.GONE);
        v.setAnimation(fadeOut);
    }

    /**
     * Shows a closed lock when the remember flag is set and an open lock otherwise, reading the
     * flag fresh from preferences each time.
     */
    private void drawRememberMenu() {
        ForSaleFilterPreferences prefs = ForSaleFilterPreferences.getInstance(this);
        if (prefs.getRemember()) {
            rememberMenu.setIcon(R.drawable.ic_action_lock_closed);
        }
        else {
            rememberMenu.setIcon(R.drawable.ic_action_lock_open);
        }
    }

    /**
     * Sets the master box directly instead of going through onClickType, since all twelve type
     * boxes are set true as well. Every range goes to the full table, for area indices 0 to 21, so
     * labels become the formatted 0 and "All"; they are refreshed explicitly afterwards.
     */
    private void reset() {
        typeCheck.setChecked(true);
        houseCheck.setChecked(true);
        apartmentCheck.setChecked(true);
        penthouseCheck.setChecked(true);
        kitchenetteCheck.setChecked(true);
        flatCheck.setChecked(true);
        landCheck.setChecked(true);
        commercialCheck.setChecked(true);
        officeCheck.setChecked(true);
        buildingCheck.setChecked(true);
        hotelCheck.setChecked(true);
        countryCheck.setChecked(true);
        vacancyCheck.setChecked(true);
        condominiumGroup.check(R.id.condAllRadio);
        areaSeek.setProgressMin(0);
        areaSeek.setProgressMax(AREA_RANGE.length - 1);
        priceSeek.setProgressMin(0);
        priceSeek.setProgressMax(PRICE_RANGE.length - 1);
        bedroomsSeek.setProgressMin(0);
        bedroomsSeek.setProgressMax(BEDROOMS_RANGE.length - 1);
        vacanciesSeek.setProgressMin(0);
        vacanciesSeek.setProgressMax(VACANCIES_RANGE.length - 1);
        onProgressChanged(areaSeek, areaSeek.getProgressMin(), areaSeek.getProgressMax());
        onProgressChanged(priceSeek, priceSeek.getProgressMin(), priceSeek.getProgressMax());
        onProgressChanged(bedroomsSeek, bedroomsSeek.getProgressMin(), bedroomsSeek.getProgressMax());
        onProgressChanged(vacanciesSeek, vacanciesSeek.getProgressMin(), vacanciesSeek.getProgressMax());
    }

    /**
     * Clearing the editor removes every key before rewriting, so remember is read first and put
     * back to survive the clear. If no radio matches, no condominium key is written after the
     * clear. Progress indices are converted to table amounts, the form onCreate expects to
     * binary-search.
     */
    private void savePreferences() {
        ForSaleFilterPreferences prefs = ForSaleFilterPreferences.getInstance(this);
        boolean remember = prefs.getRemember();
        SharedPreferences.Editor editor = prefs.getEditor().clear();
        editor.putBoolean("remember", remember);
        editor.putBoolean("house", houseCheck.isChecked());
        editor.putBoolean("apartment", apartmentCheck.isChecked());
        editor.putBoolean("penthouse", penthouseCheck.isChecked());
        editor.putBoolean("kitnet", kitchenetteCheck.isChecked());
        editor.putBoolean("flat", flatCheck.isChecked());
        editor.putBoolean("land", landCheck.isChecked());
        editor.putBoolean("commercial", commercialCheck.isChecked());
        editor.putBoolean("office", officeCheck.isChecked());
        editor.putBoolean("building", buildingCheck.isChecked());
        editor.putBoolean("hotel", hotelCheck.isChecked());
        editor.putBoolean("country", countryCheck.isChecked());
        editor.putBoolean("vacancy", vacancyCheck.isChecked());
        int radioId = condominiumGroup.getCheckedRadioButtonId();
        if (radioId == R.id.condAllRadio) {
            editor.putInt("condominium", -1);
        }
        else if (radioId == R.id.condYesRadio) {
            editor.putInt("condominium", 1);
        }
        else if (radioId == R.id.condNoRadio) {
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
        editor.putInt("areaMin", AREA_RANGE[areaMin]);
        editor.putInt("areaMax", AREA_RANGE[areaMax]);
        editor.putInt("priceMin", PRICE_RANGE[priceMin]);
        editor.putInt("priceMax", PRICE_RANGE[priceMax]);
        editor.putInt("bedroomsMin", BEDROOMS_RANGE[bedroomsMin]);
        editor.putInt("bedroomsMax", BEDROOMS_RANGE[bedroomsMax]);
        editor.putInt("vacanciesMin", VACANCIES_RANGE[vacanciesMin]);
        editor.putInt("vacanciesMax", VACANCIES_RANGE[vacanciesMax]);
        // commit writes synchronously, so the stored filter is in place before the caller finishes
        // this activity.
        editor.commit();
    }
    
}
