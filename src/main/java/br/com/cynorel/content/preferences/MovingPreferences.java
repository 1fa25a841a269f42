/*
 * Holds app-wide settings in the private file named by PREFS_APP. These cover the stored app
 * version and push registration id, the last sync timestamp, the navigation index and sort
 * choices, notification switches, the map type, pin style and start position, the map's north-east
 * and south-west corners, and one-time prompt flags. One lazily created instance serves all
 * callers, and writes go through the editor from getEditor. Several defaults come from app
 * resources, so the getters that take a Context let the build decide the starting value when
 * nothing is stored.
 */
package br.com.cynorel.content.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import br.com.cynorel.lib.R;

public class MovingPreferences {
	private static MovingPreferences me;

	private SharedPreferences preferences;

	public static final String PREFS_APP = "App";

	public static final String PREF_APP_VERION = "appVersion";
	public static final String PREF_GCM_REGISTRATION_ID = "gcmRegistrationId";
	public static final String PREF_LAST_SYNC = "lastSync2";
	public static final String PREF_NAVIGATION_INDEX = "navigationIndex2";
	public static final String PREF_SUGGEST_TURN_ON_LOCATION = "suggestTurnOnLocation";
	public static final String PREF_SUGGEST_ACCOUNT = "suggestAccount";
	public static final String PREF_COUNT_AGENT_CONTACT = "countAgentContact";
	public static final String PREF_COUNT_USER_NOTIFICATION = "countUserNotification";
	public static final String PREF_NOTIFY_BROADCAST = "notifyBroadcast";
	public static final String PREF_NOTIFY_SOUND = "notifySound";
	public static final String PREF_NOTIFY_VISIT = "notifyVisit";
	public static final String PREF_SORT_FAVORITES = "sortFavorites";
	public static final String PREF_SORT_FOR_RENT = "sortForRent2";
	public static final String PREF_SORT_FOR_SALE = "sortForSale2";
	public static final String PREF_SORT_NEIGHBORHOOD = "sortNeighborhood";
	public static final String PREF_SORT_RELEASES = "sortReleases2";
	public static final String PREF_STATISTICS_RADIUS = "statisticsRadius";
	public static final String PREF_MAP_INIT_POSITION = "mapInitPosition";
	public static final String PREF_MAP_TYPE = "mapType";
	public static final String PREF_MAP_PIN_TYPE = "mapPinType";
	public static final String PREF_MAP_NE_LATITUDE = "mapNeLatitude";
	public static final String PREF_MAP_NE_LONGITUDE = "mapNeLongitude";
	public static final String PREF_MAP_SW_LATITUDE = "mapSwLatitude";
	public static final String PREF_MAP_SW_LONGITUDE = "mapSwLongitude";
	public static final String PREF_WELCOME_DRAWER = "welcomeDrawer";

	/**
	 * Values expected under PREF_MAP_INIT_POSITION and PREF_MAP_PIN_TYPE. Their getters return any
	 * stored string as is and fall back to resource strings.
	 */
	public static final String VALUE_MAP_INIT_LAST_POSITION = "lastPosition";
	public static final String VALUE_MAP_INIT_CURRENT_POSITION = "currentPosition";
	public static final String VALUE_MAP_PIN_PRICE = "price";
	public static final String VALUE_MAP_PIN_ICON = "icon";

	/**
	 * The first caller's context opens the file; later calls get the same instance regardless of
	 * their argument.
	 */
	public static MovingPreferences getInstance(Context context) {
		if (me == null) {
			me = new MovingPreferences(context);
		}
		return me;
	}

	private MovingPreferences(Context context) {
		preferences = context.getSharedPreferences(PREFS_APP,
				Context.MODE_PRIVATE);
	}

	/**
	 * The non-short-circuit | evaluates both getters. With nothing stored, both default to true,
	 * so this returns true; it becomes false only once both switches are stored as false.
	 */
	public boolean anyNotification() {
		return getNotifyBroadcast() | getNotifyVisit();
	}

	public SharedPreferences.Editor getEditor() {
		return preferences.edit();
	}

	/**
	 * Reads 0 until a version has been stored.
	 */
	public int getAppVersion() {
		return preferences.getInt(PREF_APP_VERION, 0);
	}

	public int getCountAgentContact() {
		return preferences.getInt(PREF_COUNT_AGENT_CONTACT, 0);
	}

	public int getCountUserNotification() {
		return preferences.getInt(PREF_COUNT_USER_NOTIFICATION, 0);
	}

	/**
	 * Returns null until an id has been stored.
	 */
	public String getGCMRegistrationId() {
		return preferences.getString(PREF_GCM_REGISTRATION_ID, null);
	}

	/**
	 * Falls back to a fixed timestamp string, so callers never get null here, even before a first
	 * sync is recorded.
	 */
	public String getLastSync() {
		return preferences.getString(PREF_LAST_SYNC, "2012-01-01T00:00:00-0000");
	}

	public String getMapInitPosition(Context context) {
		return preferences.getString(PREF_MAP_INIT_POSITION,
				context.getString(R.string.config_map_init_position));
	}

	public String getMapPinType(Context context) {
		return preferences.getString(PREF_MAP_PIN_TYPE,
				context.getString(R.string.config_map_pin_type));
	}

	/**
	 * The fallback is parsed from a string resource with Float.parseFloat on every call, even when
	 * a value is stored. A resource that is not a number therefore throws NumberFormatException
	 * here, and the same holds for the other three corner getters.
	 */
	public float getMapNeLatitude(Context context) {
		return preferences.getFloat(PREF_MAP_NE_LATITUDE,
				Float.parseFloat(context.getString(R.string.latitude_ne)));
	}

	public float getMapNeLongitude(Context context) {
		return preferences.getFloat(PREF_MAP_NE_LONGITUDE,
				Float.parseFloat(context.getString(R.string.longitude_ne)));
	}

	public float getMapSwLatitude(Context context) {
		return preferences.getFloat(PREF_MAP_SW_LATITUDE,
				Float.parseFloat(context.getString(R.string.latitude_sw)));
	}

	public float getMapSwLongitude(Context context) {
		return preferences.getFloat(PREF_MAP_SW_LONGITUDE,
				Float.parseFloat(context.getString(R.string.longitude_sw)));
	}

	/**
	 * Returns 1 when no map type is stored.
	 */
	public int getMapType() {
		return preferences.getInt(PREF_MAP_TYPE, 1);
	}

	/**
	 * The default comes from the integer resource nav_initial_index.
	 */
	public int getNavigationIndex(Context context) {
		return preferences.getInt(PREF_NAVIGATION_INDEX,
				context.getResources().getInteger(R.integer.nav_initial_index));
	}

	public boolean getNotifyBroadcast() {
		return preferences.getBoolean(PREF_NOTIFY_BROADCAST, true);
	}

	public boolean getNotifySound() {
		return preferences.getBoolean(PREF_NOTIFY_SOUND, false);
	}

	public boolean getNotifyVisit() {
		return preferences.getBoolean(PREF_NOTIFY_VISIT, true);
	}

	/**
	 * Like the for-rent, for-sale and releases sort getters, this takes its default from a
	 * resource; getSortNeighborhood alone uses a constant, 0.
	 */
	public int getSortFavorites(Context context) {
		return preferences.getInt(PREF_SORT_FAVORITES,
				context.getResources().getInteger(R.integer.sort_favorites));
	}

	public int getSortForRent(Context context) {
		return preferences.getInt(PREF_SORT_FOR_RENT,
				context.getResources().getInteger(R.integer.sort_for_rent));
	}

	public int getSortForSale(Context context) {
		return preferences.getInt(PREF_SORT_FOR_SALE,
				context.getResources().getInteger(R.integer.sort_for_sale));
	}

	public int getSortNeighborhood() {
		return preferences.getInt(PREF_SORT_NEIGHBORHOOD, 0);
	}

	public int getSortReleases(Context context) {
		return preferences.getInt(PREF_SORT_RELEASES,
				context.getResources().getInteger(R.integer.sort_releases));
	}

	/**
	 * Starts true, as does getSuggestTurnOnLocation, whereas getWelcomeDrawer starts false.
	 */
	public boolean getSuggestAccount() {
		return preferences.getBoolean(PREF_SUGGEST_ACCOUNT, true);
	}

	public boolean getSuggestTurnOnLocation() {
		return preferences.getBoolean(PREF_SUGGEST_TURN_ON_LOCATION, true);
	}

	/**
	 * Returns 1 when nothing is stored.
	 */
	public int getStatisticsRadius() {
		return preferences.getInt(PREF_STATISTICS_RADIUS, 1);
	}

	public boolean getWelcomeDrawer() {
		return preferences.getBoolean(PREF_WELCOME_DRAWER, false);
	}

}
