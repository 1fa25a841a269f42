/*
 * Stand-in for Google Play services' GoogleMap: the map shown by a SupportMapFragment. There is no
 * renderer or map data here; the map keeps its camera (target, zoom, bearing), applies the camera
 * updates, projects with Web Mercator (256 px tiles) over the size of the fragment's view, and
 * keeps the markers, polygons, polylines and circles added to it as objects. "My location" is the
 * last known location of the device's LocationManager.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {

	public interface CancelableCallback {
		void onFinish();

		void onCancel();
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMapLoadedCallback {
		void onMapLoaded();
	}

	public interface OnMyLocationChangeListener {
		void onMyLocationChange(Location location);
	}

	private final SupportMapFragment fragment;

	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	private final UiSettings uiSettings = new UiSettings();

	/** Work that waits for the fragment to create its view. */
	private final List<Runnable> waitingForView = new ArrayList<Runnable>();

	private final List<Marker> markers = new ArrayList<Marker>();

	private final List<Polygon> polygons = new ArrayList<Polygon>();

	private final List<Polyline> polylines = new ArrayList<Polyline>();

	private final List<Circle> circles = new ArrayList<Circle>();

	private int nextMarkerId;

	private CameraPosition camera = new CameraPosition(new LatLng(0.0, 0.0), WebMercator.MIN_ZOOM, 0.0f);

	/** 1 is the normal (road) map. */
	private int mapType = 1;

	private int paddingLeft;

	private int paddingTop;

	private int paddingRight;

	private int paddingBottom;

	private boolean myLocationEnabled;

	private boolean myLocationPending;

	private MapMarker infoWindowMarker;

	private InfoWindowAdapter infoWindowAdapter;

	private OnInfoWindowClickListener infoWindowClickListener;

	private OnMapLoadedCallback mapLoadedCallback;

	private OnMyLocationChangeListener myLocationChangeListener;

	private OnCameraChangeListener cameraChangeListener;

	GoogleMap(SupportMapFragment fragment) {
		this.fragment = fragment;
	}

	public CameraPosition getCameraPosition() {
		return camera;
	}

	/**
	 * A projection of the current camera over the current size of the map view.
	 */
	public Projection getProjection() {
		int[] size = getSize();
		return new Projection(camera, size[0], size[1], paddingLeft, paddingTop, paddingRight, paddingBottom);
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public void moveCamera(CameraUpdate update) {
		int[] size = getSize();
		int width = size[0] - paddingLeft - paddingRight;
		int height = size[1] - paddingTop - paddingBottom;
		camera = update.applyTo(camera, width, height);
		if (cameraChangeListener != null) {
			cameraChangeListener.onCameraChange(camera);
		}
	}

	/**
	 * Without a renderer there is nothing to animate: the camera moves at once.
	 */
	public void animateCamera(CameraUpdate update) {
		moveCamera(update);
	}

	public void animateCamera(CameraUpdate update, CancelableCallback callback) {
		moveCamera(update);
		if (callback != null) {
			callback.onFinish();
		}
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new MapMarker("m" + nextMarkerId++, options);
		markers.add(marker);
		return marker;
	}

	public Polygon addPolygon(PolygonOptions options) {
		Polygon polygon = new Polygon(options) {

			@Override
			public void remove() {
				polygons.remove(this);
			}
		};
		polygons.add(polygon);
		return polygon;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(options) {

			@Override
			public void remove() {
				polylines.remove(this);
			}
		};
		polylines.add(polyline);
		return polyline;
	}

	public Circle addCircle(CircleOptions options) {
		Circle circle = new Circle(options) {
		};
		circles.add(circle);
		return circle;
	}

	public void setMapType(int type) {
		mapType = type;
	}

	/**
	 * Stands for what the renderer shows: the map type last set.
	 */
	public int getMapType() {
		return mapType;
	}

	/**
	 * Stands for what the renderer shows: the markers on the map, in the order they were added.
	 */
	public List<Marker> getMarkers() {
		return Collections.unmodifiableList(markers);
	}

	/**
	 * Stands for what the renderer shows: the polygons on the map.
	 */
	public List<Polygon> getPolygons() {
		return Collections.unmodifiableList(polygons);
	}

	/**
	 * Stands for what the renderer shows: the polylines on the map.
	 */
	public List<Polyline> getPolylines() {
		return Collections.unmodifiableList(polylines);
	}

	/**
	 * Stands for the touch on the map: a tap on a marker of this map shows its info window.
	 *
	 * @return false when the marker is not on this map
	 */
	public boolean performMarkerClick(Marker marker) {
		if (!markers.contains(marker)) {
			return false;
		}
		// A real tap also centres the camera on the marker; here the camera stays.
		marker.showInfoWindow();
		return true;
	}

	/**
	 * Stands for the touch on the map: a tap on the info window shown for the marker calls the
	 * info window click listener. Nothing happens when the marker's info window is not shown.
	 */
	public void performInfoWindowClick(Marker marker) {
		if (marker == infoWindowMarker && infoWindowClickListener != null) {
			infoWindowClickListener.onInfoWindowClick(marker);
		}
	}

	/**
	 * When enabled, the last known location is given to the my-location listener once the map
	 * view has a size.
	 */
	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
		if (enabled) {
			// Only one last known fix is given, unlike the real map, which reports each new
			// location.
			postMyLocation();
		}
	}

	/**
	 * The camera target stays at the centre of the area left free by the padding.
	 */
	public void setPadding(int left, int top, int right, int bottom) {
		paddingLeft = left;
		paddingTop = top;
		paddingRight = right;
		paddingBottom = bottom;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		infoWindowClickListener = listener;
	}

	/**
	 * The callback runs once, on the main thread, as soon as the map view has a size; a null
	 * callback clears the one waiting.
	 */
	public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
		// Here the map counts as loaded once sized; the real one waits until its tiles are
		// rendered.
		mapLoadedCallback = callback;
		if (callback != null) {
			whenSized(new Runnable() {

				@Override
				public void run() {
					// Only when it was not replaced or cleared meanwhile.
					if (mapLoadedCallback == callback) {
						mapLoadedCallback = null;
						callback.onMapLoaded();
					}
				}
			});
		}
	}

	/**
	 * With my location enabled, the listener is given the last known location once the map view
	 * has a size.
	 */
	public void setOnMyLocationChangeListener(OnMyLocationChangeListener listener) {
		myLocationChangeListener = listener;
		if (listener != null && myLocationEnabled) {
			postMyLocation();
		}
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraChangeListener = listener;
	}

	/**
	 * Called by SupportMapFragment once its view exists.
	 */
	void onViewCreated() {
		List<Runnable> waiting = new ArrayList<Runnable>(waitingForView);
		waitingForView.clear();
		for (Runnable r : waiting) {
			whenSized(r);
		}
	}

	/**
	 * The size of the map view; before it is laid out, the size of the screen.
	 */
	private int[] getSize() {
		View view = fragment.getView();
		if (view != null && view.getWidth() > 0 && view.getHeight() > 0) {
			return new int[] { view.getWidth(), view.getHeight() };
		}
		Resources res = fragment.isAdded() ? fragment.getResources() : Resources.getSystem();
		DisplayMetrics metrics = res.getDisplayMetrics();
		return new int[] { metrics.widthPixels, metrics.heightPixels };
	}

	/**
	 * Runs the work on the main thread once the map view exists and has a size.
	 */
	private void whenSized(final Runnable work) {
		final View view = fragment.getView();
		if (view == null) {
			waitingForView.add(work);
		} else if (view.getWidth() > 0 && view.getHeight() > 0) {
			mainHandler.post(work);
		} else {
			view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

				@Override
				public void onGlobalLayout() {
					if (view.getWidth() > 0 && view.getHeight() > 0) {
						view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
						mainHandler.post(work);
					}
				}
			});
		}
	}

	private void postMyLocation() {
		if (myLocationPending) {
			return;
		}
		myLocationPending = true;
		whenSized(new Runnable() {

			@Override
			public void run() {
				myLocationPending = false;
				OnMyLocationChangeListener listener = myLocationChangeListener;
				Context context = fragment.getActivity();
				if (myLocationEnabled && listener != null && context != null) {
					Location location = getLastKnownLocation(context);
					if (location != null) {
						listener.onMyLocationChange(location);
					}
				}
			}
		});
	}

	private static Location getLastKnownLocation(Context context) {
		LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (location == null) {
			location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		return location;
	}

	/**
	 * A marker of this map. One info window is open at a time; its view comes from the info
	 * window adapter (getInfoWindow, then getInfoContents when that gives null) and is kept while
	 * the window is open.
	 */
	private class MapMarker extends Marker {

		private View infoWindow;

		MapMarker(String id, MarkerOptions options) {
			super(id, options);
		}

		@Override
		public void showInfoWindow() {
			if (infoWindowMarker != null && infoWindowMarker != this) {
				infoWindowMarker.hideInfoWindow();
			}
			infoWindowMarker = this;
			View view = null;
			if (infoWindowAdapter != null) {
				view = infoWindowAdapter.getInfoWindow(this);
				if (view == null) {
					view = infoWindowAdapter.getInfoContents(this);
				}
			}
			infoWindow = view;
		}

		@Override
		public void hideInfoWindow() {
			if (infoWindowMarker == this) {
				infoWindowMarker = null;
			}
			infoWindow = null;
		}

		@Override
		public void remove() {
			hideInfoWindow();
			markers.remove(this);
		}
	}
}
