/*
 * Stand-in for Google Play services' Polygon: a polygon on the map with the points and colours of
 * its options, made by GoogleMap.addPolygon, which also supplies removal.
 */
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public abstract class Polygon {

	private final List<LatLng> points;

	private final float strokeWidth;

	private final int strokeColor;

	private final int fillColor;

	protected Polygon(PolygonOptions options) {
		points = new ArrayList<LatLng>(options.points);
		strokeWidth = options.strokeWidth;
		strokeColor = options.strokeColor;
		fillColor = options.fillColor;
	}

	/**
	 * A copy of the outline points.
	 */
	public List<LatLng> getPoints() {
		return new ArrayList<LatLng>(points);
	}

	public float getStrokeWidth() {
		return strokeWidth;
	}

	public int getStrokeColor() {
		return strokeColor;
	}

	public int getFillColor() {
		return fillColor;
	}

	public abstract void remove();
}
