/*
 * Stand-in for Google Play services' Circle: a circle on the map with the centre, radius and
 * colours of its options, made by GoogleMap.addCircle.
 */
package com.google.android.gms.maps.model;

/**
 * Unlike the real Circle, it has no remove().
 */
public abstract class Circle {

	private final LatLng center;

	private final double radius;

	private final float strokeWidth;

	private final int strokeColor;

	private final int fillColor;

	protected Circle(CircleOptions options) {
		center = options.center;
		radius = options.radius;
		strokeWidth = options.strokeWidth;
		strokeColor = options.strokeColor;
		fillColor = options.fillColor;
	}
}
