/*
 * Stand-in for Google Play services' VisibleRegion: the part of the world the camera shows, as the
 * box that holds it.
 */
package com.google.android.gms.maps.model;

public final class VisibleRegion {

	/**
	 * Only the box; the real class also holds the four corner points.
	 */
	public final LatLngBounds latLngBounds;

	public VisibleRegion(LatLngBounds latLngBounds) {
		this.latLngBounds = latLngBounds;
	}
}
