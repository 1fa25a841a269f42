/*
 * Persists the for-rent search filter in a private preferences file reached through one lazily
 * created instance: min and max bounds for area, bedrooms, price and vacancies, a yes/no flag per
 * property category, a condominium value and a remember flag. Range getters fall back to 0 and
 * Integer.MAX_VALUE, so an unset bound does not narrow anything. Category getters fall back to one
 * bit of the integer resource filter_initial, so the build chooses which categories start
 * selected. Writes go through the editor from getEditor and must be applied or committed before
 * the getters see them.
 */
package br.com.cynorel.content.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import br.com.cynorel.lib.R;

public class ForRentFilterPreferences {
	private static ForRentFilterPreferences me;

	private SharedPreferences preferences;

	/**
	 * These key names repeat those of the for-sale filter; the separate file named in PREFS_FILTER
	 * keeps the two sets apart.
	 */
	public static final String PREF_AREA_MIN = "areaMin";
	public static final String PREF_AREA_MAX = "areaMax";
	public static final String PREF_BEDROOMS_MIN = "bedroomsMin";
	public static final String PREF_BEDROOMS_MAX = "bedroomsMax";
	public static final String PREF_COUNTRY = "country";
	public static final String PREF_FLAT = "flat";
	public static final String PREF_BUILDING = "building";
	public static final String PREF_HOUSE = "house";
	public static final String PREF_OFFICE = "office";
	public static final String PREF_COMMERCIAL = "commercial";
	public static final String PREF_LAND = "land";
	public static final String PREF_PENTHOUSE = "penthouse";
	public static final String PREF_APARTMENT = "apartment";
	public static final String PREF_VACANCY = "vacancy";
	public static final String PREF_KITNET = "kitnet";
	public static final String PREF_HOTEL = "hotel";
	public static final String PREF_CONDOMINIUM = "condominium";
	public static final String PREF_PRICE_MIN = "priceMin";
	public static final String PREF_PRICE_MAX = "priceMax";
	public static final String PREF_VACANCIES_MIN = "vacanciesMin";
	public static final String PREF_VACANCIES_MAX = "vacanciesMax";
	public static final String PREF_REMEMBER = "remember";

	/**
	 * Twelve bits set, one for each category mask used by the getters below, from 0x001 for
	 * apartment up to 0x800 for vacancy.
	 */
	public static final int ALL_CATEGORIES = 0xFFF;
	
	private static final String PREFS_FILTER = "FilterForRent";

	/**
	 * Only the first call's context is used to open the file; later arguments are ignored.
	 */
	public static ForRentFilterPreferences getInstance(Context context) {
		if (me == null) {
			me = new ForRentFilterPreferences(context);
		}
		return me;
	}

	private ForRentFilterPreferences(Context context) {
		preferences = context.getSharedPreferences(PREFS_FILTER,
				Context.MODE_PRIVATE);
	}

	public SharedPreferences.Editor getEditor() {
		return preferences.edit();
	}

	/**
	 * Bit 0x001 of filter_initial gives the default. For example, with a resource value of 0x11
	 * this returns true until a value is stored, as does getHouse (0x10), while getFlat (0x08)
	 * returns false. The resource is read on every call, even when the key is already stored.
	 */
	public boolean getApartment(Context context) {
		return preferences.getBoolean(PREF_APARTMENT,
				(context.getResources().getInteger(R.integer.filter_initial) & 1) > 0);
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

	public boolean getBuilding(Context context) {
		return preferences.getBoolean(PREF_BUILDING,
				(context.getResources().getInteger(R.integer.filter_initial) & 0x100) > 0);
	}

	public boolean getCommercial(Context context) {
		return preferences.getBoolean(PREF_COMMERCIAL,
				(context.getResources().getInteger(R.integer.filter_initial) & 0x40) > 0);
	}

	/**
	 * Returns -1 when no condominium value has been saved.
	 */
	public int getCondominium() {
		return preferences.getInt(PREF_CONDOMINIUM, -1);
	}

	public boolean getCountry(Context context) {
		return preferences.getBoolean(PREF_COUNTRY,
				(context.getResources().getInteger(R.integer.filter_initial) & 0x400) > 0);
	}

	public boolean getFlat(Context context) {
		return preferences.getBoolean(PREF_FLAT, (context.getResources()
				.getInteger(R.integer.filter_initial) & 0x08) > 0);
	}

	public boolean getHotel(Context context) {
		return preferences.getBoolean(PREF_HOTEL,
				(context.getResources().getInteger(R.integer.filter_initial) & 0x200) > 0);
	}

	public boolean getHouse(Context context) {
		return preferences.getBoolean(PREF_HOUSE, (context.getResources()
				.getInteger(R.integer.filter_initial) & 0x10) > 0);
	}

	public boolean getKitnet(Context context) {
		return preferences.getBoolean(PREF_KITNET, (context.getResources()
				.getInteger(R.integer.filter_initial) & 0x04) > 0);
	}

	public boolean getLand(Context context) {
		return preferences.getBoolean(PREF_LAND, (context.getResources()
				.getInteger(R.integer.filter_initial) & 0x20) > 0);
	}

	public boolean getOffice(Context context) {
		return preferences.getBoolean(PREF_OFFICE,
				(context.getResources().getInteger(R.integer.filter_initial) & 0x80) > 0);
	}

	public boolean getPenthouse(Context context) {
		return preferences.getBoolean(PREF_PENTHOUSE,
				(context.getResources().getInteger(R.integer.filter_initial) & 0x02) > 0);
	}

	/**
	 * Integer.MAX_VALUE as the fallback leaves the upper price bound open; the other max getters
	 * work the same way.
	 */
	public int getPriceMax() {
		return preferences.getInt(PREF_PRICE_MAX, Integer.MAX_VALUE);
	}

	public int getPriceMin() {
		return preferences.getInt(PREF_PRICE_MIN, 0);
	}

	/**
	 * False until saved, unlike the category flags, whose defaults come from the resource.
	 */
	public boolean getRemember() {
		return preferences.getBoolean(PREF_REMEMBER, false);
	}

	public int getVacanciesMax() {
		return preferences.getInt(PREF_VACANCIES_MAX, Integer.MAX_VALUE);
	}

	public int getVacanciesMin() {
		return preferences.getInt(PREF_VACANCIES_MIN, 0);
	}

	public boolean getVacancy(Context context) {
		return preferences.getBoolean(PREF_VACANCY,
				(context.getResources().getInteger(R.integer.filter_initial) & 0x800) > 0);
	}

}
