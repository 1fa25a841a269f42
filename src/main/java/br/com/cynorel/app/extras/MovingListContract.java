/*
 * Callbacks for map load with bounds, map movement and collapsed-size changes, plus a query for
 * the current map bounds.
 */
package br.com.cynorel.app.extras;

import com.google.android.gms.maps.model.LatLngBounds;

public interface MovingListContract {

	public void onMapLoaded(LatLngBounds bounds);

	public void onMapMoved();

	public void onMapSizeChanged(boolean collapsed);

	public LatLngBounds getMapBounds();
}
