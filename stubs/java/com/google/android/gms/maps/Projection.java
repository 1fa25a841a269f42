/*
 * Stand-in for Google Play services' Projection: converts screen points of the map view into
 * geographic points for the camera and view size it was taken with (Web Mercator, 256 px tiles).
 * The camera target sits at the centre of the area left free by the map padding, and the visible
 * region is that free area.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

/**
 * Unlike the real Projection, this one has no toScreenLocation.
 */
public final class Projection {

	private final CameraPosition camera;

	private final int width;

	private final int height;

	private final int left;

	private final int top;

	private final int right;

	private final int bottom;

	Projection(CameraPosition camera, int width, int height, int left, int top, int right, int bottom) {
		this.camera = camera;
		this.width = width;
		this.height = height;
		this.left = left;
		this.top = top;
		this.right = right;
		this.bottom = bottom;
	}

	/**
	 * The geographic point under a point of the map view (pixels from its top left corner).
	 */
	public LatLng fromScreenLocation(Point point) {
		return fromScreen(point.x, point.y);
	}

	public VisibleRegion getVisibleRegion() {
		LatLngBounds bounds = new LatLngBounds.Builder()
				.include(fromScreen(left, top))
				.include(fromScreen(width - right, top))
				.include(fromScreen(left, height - bottom))
				.include(fromScreen(width - right, height - bottom))
				.build();
		return new VisibleRegion(bounds);
	}

	private LatLng fromScreen(double screenX, double screenY) {
		double centerX = left + (width - left - right) / 2.0;
		double centerY = top + (height - top - bottom) / 2.0;
		double dx = screenX - centerX;
		double dy = screenY - centerY;

		// The screen's up points to the bearing: turn the offset clockwise by it (y grows down).
		double angle = Math.toRadians(camera.bearing);
		double cos = Math.cos(angle);
		double sin = Math.sin(angle);
		double worldDx = dx * cos - dy * sin;
		double worldDy = dx * sin + dy * cos;

		double size = WebMercator.worldSize(camera.zoom);
		double x = WebMercator.x(camera.target.longitude) + worldDx / size;
		double y = WebMercator.y(camera.target.latitude) + worldDy / size;
		return WebMercator.toLatLng(x, y);
	}
}
