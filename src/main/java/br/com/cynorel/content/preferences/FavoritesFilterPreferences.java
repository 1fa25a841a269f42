/*
 * Keeps the favorites list filter in its own private preferences file, behind one lazily created
 * instance: a visit status choice, an evaluation range and a remember flag. Writes go through the
 * editor from getEditor, and each getter falls back to a default that narrows nothing when its key
 * is absent.
 */
package br.com.cynorel.content.preferences;

import android.content.Context;
import android.content.SharedPreferences;

public class FavoritesFilterPreferences {
	private static FavoritesFilterPreferences me;

	private SharedPreferences preferences;

	public static final String PREF_VISIT_STATUS = "visitStatus";
	public static final String PREF_EVALUATION_MIN = "evaluationMin";
	public static final String PREF_EVALUATION_MAX = "evaluationMax";
	public static final String PREF_REMEMBER = "remember";

	private static final String PREFS_FILTER = "FilterFavorites";
			
	/**
	 * Values stored under PREF_VISIT_STATUS; ALL is the fallback in getVisitStatus, so an unset
	 * filter reads as every visit status.
	 */
	public static final int INDEX_VISIT_STATUS_ALL  = 0;
	public static final int INDEX_VISIT_STATUS_YES  = 1;
	public static final int INDEX_VISIT_STATUS_NOT  = 2;

	/**
	 * Only the first call's context opens the file; later calls reuse that instance.
	 */
	public static FavoritesFilterPreferences getInstance(Context context) {
		if (me == null) {
			me = new FavoritesFilterPreferences(context);
		}
		return me;
	}

	private FavoritesFilterPreferences(Context context) {
		preferences = context.getSharedPreferences(PREFS_FILTER,
				Context.MODE_PRIVATE);
	}
	
	public SharedPreferences.Editor getEditor() {
		return preferences.edit();
	}

	/**
	 * With nothing stored, this and getEvaluationMin span 0 to 5.
	 */
	public float getEvaluationMax() {
		return preferences.getFloat(PREF_EVALUATION_MAX, 5f);
	}

	public float getEvaluationMin() {
		return preferences.getFloat(PREF_EVALUATION_MIN, 0f);
	}

	public boolean getRemember() {
		return preferences.getBoolean(PREF_REMEMBER, false);
	}

	public int getVisitStatus() {
		return preferences.getInt(PREF_VISIT_STATUS, INDEX_VISIT_STATUS_ALL);
	}
}
