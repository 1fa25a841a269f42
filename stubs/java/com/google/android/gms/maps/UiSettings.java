/*
 * Stand-in for Google Play services' UiSettings: the map's controls and gestures switches. With no
 * renderer here the values are only kept.
 */
package com.google.android.gms.maps;

public final class UiSettings {

	private boolean allGesturesEnabled = true;

	private boolean myLocationButtonEnabled = true;

	private boolean rotateGesturesEnabled = true;

	private boolean tiltGesturesEnabled = true;

	private boolean zoomControlsEnabled = true;

	UiSettings() {
	}

	/**
	 * Unlike the real one, leaves the rotate and tilt flags unchanged.
	 */
	public void setAllGesturesEnabled(boolean enabled) {
		allGesturesEnabled = enabled;
	}

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButtonEnabled = enabled;
	}

	public void setRotateGesturesEnabled(boolean enabled) {
		rotateGesturesEnabled = enabled;
	}

	public void setTiltGesturesEnabled(boolean enabled) {
		tiltGesturesEnabled = enabled;
	}

	public void setZoomControlsEnabled(boolean enabled) {
		zoomControlsEnabled = enabled;
	}
}
