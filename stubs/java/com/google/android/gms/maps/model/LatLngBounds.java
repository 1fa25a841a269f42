/*
 * Stand-in for Google Play services' LatLngBounds: a box between a southwest and a northeast
 * corner. It travels in Bundles as a Parcelable.
 */
package com.google.android.gms.maps.model;

import android.os.Parcel;
import android.os.Parcelable;

public final class LatLngBounds implements Parcelable {

	public final LatLng southwest;

	public final LatLng northeast;

	/**
	 * Unchecked here; Play services rejects a south latitude above the north one.
	 */
	public LatLngBounds(LatLng southwest, LatLng northeast) {
		this.southwest = southwest;
		this.northeast = northeast;
	}

	/**
	 * The middle of the box. When the box crosses the 180th meridian (west longitude greater than
	 * the east one), the middle is taken across it.
	 */
	public LatLng getCenter() {
		double lat = (southwest.latitude + northeast.latitude) / 2.0;
		double west = southwest.longitude;
		double east = northeast.longitude;
		if (west > east) {
			east += 360.0;
		}
		return new LatLng(lat, (west + east) / 2.0);
	}

	public static Builder builder() {
		return new Builder();
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeDouble(southwest.latitude);
		dest.writeDouble(southwest.longitude);
		dest.writeDouble(northeast.latitude);
		dest.writeDouble(northeast.longitude);
	}

	public static final Parcelable.Creator<LatLngBounds> CREATOR = new Parcelable.Creator<LatLngBounds>() {

		@Override
		public LatLngBounds createFromParcel(Parcel source) {
			LatLng sw = new LatLng(source.readDouble(), source.readDouble());
			LatLng ne = new LatLng(source.readDouble(), source.readDouble());
			return new LatLngBounds(sw, ne);
		}

		@Override
		public LatLngBounds[] newArray(int size) {
			return new LatLngBounds[size];
		}
	};

	/**
	 * Grows a box around the points given to include().
	 */
	public static final class Builder {
		private double south = Double.POSITIVE_INFINITY;
		private double north = Double.NEGATIVE_INFINITY;
		private double west = Double.POSITIVE_INFINITY;
		private double east = Double.NEGATIVE_INFINITY;

		public Builder() {
		}

		/**
		 * Plain min and max never span the 180th meridian, unlike Play services.
		 */
		public Builder include(LatLng point) {
			south = Math.min(south, point.latitude);
			north = Math.max(north, point.latitude);
			west = Math.min(west, point.longitude);
			east = Math.max(east, point.longitude);
			return this;
		}

		public LatLngBounds build() {
			if (south > north) {
				throw new IllegalStateException("no included points");
			}
			return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
		}
	}
}
