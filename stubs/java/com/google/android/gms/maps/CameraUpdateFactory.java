/*
 * Stand-in for Google Play services' CameraUpdateFactory: makes the camera changes that
 * GoogleMap.moveCamera and animateCamera apply.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

	private CameraUpdateFactory() {
	}

	/**
	 * Moves the target, keeping zoom and bearing.
	 */
	public static CameraUpdate newLatLng(LatLng latLng) {
		return new CameraUpdate(latLng, Float.NaN, Float.NaN, null, 0);
	}

	/**
	 * Moves the target and sets the zoom, keeping the bearing.
	 */
	public static CameraUpdate newLatLngZoom(LatLng latLng, float zoom) {
		return new CameraUpdate(latLng, zoom, Float.NaN, null, 0);
	}

	/**
	 * Fits the bounds in the map's free area less padding pixels on each side, facing north.
	 * The zoom is computed when the update is applied, from the map's size at that moment.
	 */
	public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
		// Applied before layout, the real update throws IllegalStateException; this stub uses the
		// screen size instead.
		return new CameraUpdate(null, Float.NaN, Float.NaN, bounds, padding);
	}

	public static CameraUpdate newCameraPosition(CameraPosition camera) {
		return new CameraUpdate(camera.target, camera.zoom, camera.bearing, null, 0);
	}
}
