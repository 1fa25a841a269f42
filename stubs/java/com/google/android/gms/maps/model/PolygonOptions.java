/*
 * Stand-in for Google Play services' PolygonOptions: the outline and colours of a polygon to add
 * to the map. Unset, the stroke is 10 px black and the fill transparent.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class PolygonOptions {

	final List<LatLng> points = new ArrayList<LatLng>();

	float strokeWidth = 10.0f;

	int strokeColor = 0xff000000;

	int fillColor = 0x00000000;

	public PolygonOptions() {
	}

	public PolygonOptions strokeWidth(float width) {
		strokeWidth = width;
		return this;
	}

	public PolygonOptions strokeColor(int color) {
		strokeColor = color;
		return this;
	}

	public PolygonOptions fillColor(int color) {
		fillColor = color;
		return this;
	}

	public PolygonOptions addAll(Iterable<LatLng> points) {
		for (LatLng point : points) {
			this.points.add(point);
		}
		return this;
	}
}
