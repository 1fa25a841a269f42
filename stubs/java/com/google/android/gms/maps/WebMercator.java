/*
 * Part of the stand-in for Google Play services' maps: the Web Mercator math shared by the camera
 * updates and the projection. World coordinates are normalized to [0, 1] (x east from the 180th
 * meridian, y south from the top edge near latitude 85.05); at zoom z the world is 256 * 2^z
 * pixels wide, as with 256 px tiles.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

final class WebMercator {

	static final double TILE_SIZE = 256.0;

	static final float MIN_ZOOM = 2.0f;

	static final float MAX_ZOOM = 21.0f;

	private WebMercator() {
	}

	/**
	 * The width of the world in pixels at the given zoom.
	 */
	static double worldSize(float zoom) {
		return TILE_SIZE * Math.pow(2.0, zoom);
	}

	static double x(double longitude) {
		return (longitude + 180.0) / 360.0;
	}

	static double y(double latitude) {
		double sin = Math.sin(Math.toRadians(latitude));
		// The poles are infinitely far; limiting the sine keeps y finite (just outside [0, 1]).
		sin = Math.max(-0.9999, Math.min(0.9999, sin));
		return 0.5 - Math.log((1.0 + sin) / (1.0 - sin)) / (4.0 * Math.PI);
	}

	static double longitude(double x) {
		return x * 360.0 - 180.0;
	}

	static double latitude(double y) {
		return Math.toDegrees(2.0 * Math.atan(Math.exp((0.5 - y) * 2.0 * Math.PI)) - Math.PI / 2.0);
	}

	static LatLng toLatLng(double x, double y) {
		return new LatLng(latitude(Math.max(0.0, Math.min(1.0, y))), longitude(x));
	}

	static float clampZoom(float zoom) {
		return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, zoom));
	}
}
