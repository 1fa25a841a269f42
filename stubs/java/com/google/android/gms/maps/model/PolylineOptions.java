/*
 * Stand-in for Google Play services' PolylineOptions: the points, colour and width of a line to
 * add to the map. Unset, the line is 10 px black.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolylineOptions {

	final List<LatLng> points = new ArrayList<LatLng>();

	int color = 0xff000000;

	float width = 10.0f;

	public PolylineOptions() {
	}

	public PolylineOptions color(int color) {
		this.color = color;
		return this;
	}

	public PolylineOptions width(float width) {
		this.width = width;
		return this;
	}

	public PolylineOptions add(LatLng point) {
		points.add(point);
		return this;
	}
}
