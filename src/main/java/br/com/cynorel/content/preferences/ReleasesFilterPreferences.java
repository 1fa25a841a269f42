/*
 * Persists the releases filter in a private file through one lazily created instance. It holds min
 * and max bounds for area, bedrooms, price and vacancies, one flag for each of five categories and
 * five construction statuses, and a remember flag. Unlike the for-rent and for-sale filters,
 * category defaults here are constants rather than resource bits: every category and status flag
 * starts true, so an unsaved filter selects all of them. Range bounds fall back to 0 and
 * Integer.MAX_VALUE, and writes go through the editor from getEditor.
 */
package br.com.cynorel.content.preferences;

import android.content.Context;
import android.content.SharedPreferences;

public class ReleasesFilterPreferences {
	private static ReleasesFilterPreferences me;

	private SharedPreferences preferences;

	public static final String PREF_AREA_MIN = "areaMin";
	public static final String PREF_AREA_MAX = "areaMax";
	public static final String PREF_BEDROOMS_MIN = "bedroomsMin";
	public static final String PREF_BEDROOMS_MAX = "bedroomsMax";
	public static final String PREF_HOUSE = "house";
	public static final String PREF_LAND = "land";
	public static final String PREF_APARTMENT = "apartment";
	public static final String PREF_COMMERCIAL = "commercial";
	public static final String PREF_HOTEL = "hotel";
	public static final String PREF_PRICE_MIN = "priceMin";
	public static final String PREF_PRICE_MAX = "priceMax";
	public static final String PREF_VACANCIES_MIN = "vacanciesMin";
	public static final String PREF_VACANCIES_MAX = "vacanciesMax";
	public static final String PREF_STATUS_RELEASE = "statusRelease";
	public static final String PREF_STATUS_COMESOON = "statusComesoon";
	public static final String PREF_STATUS_CONSTRUCTION = "statusConstruction";
	public static final String PREF_STATUS_CONSTRUCTED = "statusConstructed";
	public static final String PREF_STATUS_READY = "statusReady";
	public static final String PREF_REMEMBER = "remember";

	/**
	 * 0x1F sets five bits, matching the five category keys, and ALL_STATUS matches the five status
	 * keys; the getters in this class read booleans and do not test these masks.
	 */
	public static final int ALL_CATEGORIES = 0x1F;
	public static final int ALL_STATUS = 0x1F;

	private static final String PREFS_FILTER = "FilterRelease";

	/**
	 * Later calls return the instance built from the first context.
	 */
	public static ReleasesFilterPreferences getInstance(Context context) {
		if (me == null) {
			me = new ReleasesFilterPreferences(context);
		}
		return me;
	}

	private ReleasesFilterPreferences(Context context) {
		preferences = context.getSharedPreferences(PREFS_FILTER,
				Context.MODE_PRIVATE);
	}

	public SharedPreferences.Editor getEditor() {
		return preferences.edit();
	}

	/**
	 * Takes no Context because its default is the constant true, not a resource bit.
	 */
	public boolean getApartment() {
		return preferences.getBoolean(PREF_APARTMENT, true);
	}

	public int getAreaMax() {
		return preferences.getInt(PREF_AREA_MAX, Integer.MAX_VALUE);
	}

	public int getAreaMin() {
		return preferences.getInt(PREF_AREA_MIN, 0);
	}

	public int getBedroomsMax() {
		return preferences.getInt(PREF_BEDROOMS_MAX, Integer.MAX_VALUE);
	}

	public int getBedroomsMin() {
		return preferences.getInt(PREF_BEDROOMS_MIN, 0);
	}

	public boolean getCommercial() {
		return preferences.getBoolean(PREF_COMMERCIAL, true);
	}

	public boolean getHotel() {
		return preferences.getBoolean(PREF_HOTEL, true);
	}

	public boolean getHouse() {
		return preferences.getBoolean(PREF_HOUSE, true);
	}

	public boolean getLand() {
		return preferences.getBoolean(PREF_LAND, true);
	}

	/**
	 * Min 0 and max Integer.MAX_VALUE together leave the price range unbounded when nothing is
	 * saved.
	 */
	public int getPriceMax() {
		return preferences.getInt(PREF_PRICE_MAX, Integer.MAX_VALUE);
	}

	public int getPriceMin() {
		return preferences.getInt(PREF_PRICE_MIN, 0);
	}

	/**
	 * Defaults to false, unlike every category and status flag here.
	 */
	public boolean getRemember() {
		return preferences.getBoolean(PREF_REMEMBER, false);
	}

	public boolean getStatusComesoon() {
		return preferences.getBoolean(PREF_STATUS_COMESOON, true);
	}

	public boolean getStatusConstructed() {
		return preferences.getBoolean(PREF_STATUS_CONSTRUCTED, true);
	}

	public boolean getStatusConstruction() {
		return preferences.getBoolean(PREF_STATUS_CONSTRUCTION, true);
	}

	public boolean getStatusReady() {
		return preferences.getBoolean(PREF_STATUS_READY, true);
	}

	public boolean getStatusRelease() {
		return preferences.getBoolean(PREF_STATUS_RELEASE, true);
	}

	/**
	 * Open-ended at Integer.MAX_VALUE until a maximum is stored, like the other max getters.
	 */
	public int getVacanciesMax() {
		return preferences.getInt(PREF_VACANCIES_MAX, Integer.MAX_VALUE);
	}

	public int getVacanciesMin() {
		return preferences.getInt(PREF_VACANCIES_MIN, 0);
	}
}
