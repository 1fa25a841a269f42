/*
 * Stand-in for Google Play services' analytics Tracker: takes the hits the app sends (screen
 * views, events), adds the tracking id and current screen name, logs each one and keeps it in a
 * list, since there is no analytics server here.
 */
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {

	private static final String TAG = "Analytics";

	private final String trackingId;

	private final List<Map<String, String>> sentHits = new ArrayList<Map<String, String>>();

	private String screenName;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	/**
	 * The screen that the following hits belong to.
	 */
	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	public void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>(params);
		hit.put("&tid", trackingId);
		if (screenName != null && !hit.containsKey("&cd")) {
			hit.put("&cd", screenName);
		}
		synchronized (sentHits) {
			sentHits.add(Collections.unmodifiableMap(hit));
		}
		Log.i(TAG, "hit " + hit);
	}

	/**
	 * What the analytics server would receive: the hits sent so far, oldest first.
	 */
	public List<Map<String, String>> getSentHits() {
		// This method exists only in this stub. The real Tracker keeps no record of the hits it
		// sent.
		synchronized (sentHits) {
			return new ArrayList<Map<String, String>>(sentHits);
		}
	}
}
