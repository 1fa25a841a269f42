/*
 * Stand-in for Google Play services' BitmapDescriptor: the image of a marker, kept as the bitmap
 * or the drawable resource id it was made from (see BitmapDescriptorFactory).
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {

	private final Bitmap bitmap;

	private final int resourceId;

	BitmapDescriptor(Bitmap bitmap, int resourceId) {
		this.bitmap = bitmap;
		this.resourceId = resourceId;
	}
}
