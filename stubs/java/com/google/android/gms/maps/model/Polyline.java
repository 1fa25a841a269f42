/*
 * Stand-in for Google Play services' Polyline: a line on the map with the points, colour and width
 * of its options, made by GoogleMap.addPolyline, which also supplies removal.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public abstract class Polyline {

	private final List<LatLng> points;

	private final int color;

	private final float width;

	protected Polyline(PolylineOptions options) {
		points = new ArrayList<LatLng>(options.points);
		color = options.color;
		width = options.width;
	}

	public abstract void remove();
}
