/*
 * Stand-in for Google Play services' CircleOptions: the centre, radius (metres) and colours of a
 * circle to add to the map. Unset, the stroke is 10 px black and the fill transparent.
 */
package com.google.android.gms.maps.model;

public final class CircleOptions {

	LatLng center;

	double radius;

	float strokeWidth = 10.0f;

	int strokeColor = 0xff000000;

	int fillColor = 0x00000000;

	public CircleOptions() {
	}

	public CircleOptions center(LatLng center) {
		this.center = center;
		return this;
	}

	public CircleOptions radius(double radius) {
		this.radius = radius;
		return this;
	}

	public CircleOptions strokeWidth(float width) {
		strokeWidth = width;
		return this;
	}

	public CircleOptions strokeColor(int color) {
		strokeColor = color;
		return this;
	}

	public CircleOptions fillColor(int color) {
		fillColor = color;
		return this;
	}
}
