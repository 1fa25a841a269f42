/*
 * Stand-in for Google Play services' CameraUpdate: a change of the map camera, made by
 * CameraUpdateFactory and applied by GoogleMap.moveCamera / animateCamera.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

	/** The new target, or null to keep it (also null for bounds). */
	private final LatLng target;

	/** The new zoom, or NaN to keep it. */
	private final float zoom;

	/** The new bearing, or NaN to keep it. */
	private final float bearing;

	/** The box to fit, or null. */
	private final LatLngBounds bounds;

	private final int padding;

	CameraUpdate(LatLng target, float zoom, float bearing, LatLngBounds bounds, int padding) {
		this.target = target;
		this.zoom = zoom;
		this.bearing = bearing;
		this.bounds = bounds;
		this.padding = padding;
	}

	/**
	 * The camera after this update, for a map whose free area (its view less the map padding) is
	 * width x height pixels.
	 */
	CameraPosition applyTo(CameraPosition camera, int width, int height) {
		if (bounds != null) {
			return fit(width, height);
		}
		LatLng newTarget = target != null ? target : camera.target;
		float newZoom = Float.isNaN(zoom) ? camera.zoom : zoom;
		float newBearing = Float.isNaN(bearing) ? camera.bearing : bearing;
		return new CameraPosition(newTarget, WebMercator.clampZoom(newZoom), newBearing);
	}

	/**
	 * The camera, facing north, whose view shows the bounds as large as fits inside the free area
	 * less the padding on each side. Its target is the middle of the bounds on the projected map.
	 */
	private CameraPosition fit(int width, int height) {
		double west = WebMercator.x(bounds.southwest.longitude);
		double spanX = WebMercator.x(bounds.northeast.longitude) - west;
		if (spanX < 0) {
			// the bounds cross the 180th meridian
			spanX += 1.0;
		}
		double north = WebMercator.y(bounds.northeast.latitude);
		double spanY = WebMercator.y(bounds.southwest.latitude) - north;

		double usableWidth = Math.max(1, width - 2 * padding);
		double usableHeight = Math.max(1, height - 2 * padding);
		double zoomX = log2(usableWidth / (WebMercator.TILE_SIZE * spanX));
		double zoomY = log2(usableHeight / (WebMercator.TILE_SIZE * spanY));
		// A span of 0 gives an infinite zoom, which the clamp turns into the closest one.
		float newZoom = WebMercator.clampZoom((float) Math.min(zoomX, zoomY));

		LatLng center = WebMercator.toLatLng(west + spanX / 2.0, north + spanY / 2.0);
		return new CameraPosition(center, newZoom, 0.0f);
	}

	private static double log2(double value) {
		return Math.log(value) / Math.log(2.0);
	}
}
