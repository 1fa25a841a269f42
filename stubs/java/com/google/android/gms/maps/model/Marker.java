/*
 * Stand-in for Google Play services' Marker: a marker on the map, made by GoogleMap.addMarker,
 * which also supplies the info window and removal (they depend on the map).
 */
package com.google.android.gms.maps.model;

public abstract class Marker {

	private final String id;

	private final LatLng position;

	protected Marker(String id, MarkerOptions options) {
		this.id = id;
		this.position = options.position;
	}

	/**
	 * Unique among the markers of one map.
	 */
	public String getId() {
		return id;
	}

	public LatLng getPosition() {
		return position;
	}

	public abstract void showInfoWindow();

	public abstract void hideInfoWindow();

	public abstract void remove();
}
