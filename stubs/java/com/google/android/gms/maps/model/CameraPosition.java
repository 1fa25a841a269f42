/*
 * Stand-in for Google Play services' CameraPosition: where the map camera looks (target), how
 * close (zoom, where the world is 256 * 2^zoom pixels wide) and where it points (bearing, degrees
 * clockwise from north).
 */
package com.google.android.gms.maps.model;

/**
 * Unlike the real class, it has no tilt, and its Builder sets only the bearing.
 */
public final class CameraPosition {

	public final LatLng target;

	public final float zoom;

	public final float bearing;

	public CameraPosition(LatLng target, float zoom, float bearing) {
		this.target = target;
		this.zoom = zoom;
		this.bearing = bearing;
	}

	public static Builder builder(CameraPosition camera) {
		return new Builder(camera);
	}

	/**
	 * Makes a camera from another one with some values changed.
	 */
	public static final class Builder {
		private LatLng target;
		private float zoom;
		private float bearing;

		private Builder(CameraPosition camera) {
			target = camera.target;
			zoom = camera.zoom;
			bearing = camera.bearing;
		}

		public Builder bearing(float bearing) {
			this.bearing = bearing;
			return this;
		}

		public CameraPosition build() {
			return new CameraPosition(target, zoom, bearing);
		}
	}
}
