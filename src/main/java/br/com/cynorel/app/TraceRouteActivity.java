package br.com.cynorel.app;

import android.content.Intent;
import android.content.res.Resources;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import br.com.cynorel.app.fragment.TraceRouteListFragment;
import br.com.cynorel.content.loader.TraceRouteLoader;
import br.com.cynorel.content.preferences.MovingPreferences;
import br.com.cynorel.google.Route;
import br.com.cynorel.lib.R;
import br.com.cynorel.utils.AppUtils;
import br.com.cynorel.utils.ToastHelper;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Route from the device's last known location to the realty passed in the intent, drawn on the
 * map with its steps listed below. Like NeighborhoodActivity, the list can slide away so the map
 * fills the screen.
 */
public class TraceRouteActivity extends AppCompatActivity implements LoaderManager.LoaderCallbacks<Route> {

	/**
	 * Key for the list's visibility, saved only when the layout has a list.
	 */
	private static final String KEY_LIST_VISIBILITY = "listVisibility";
	private static final String KEY_LATITUDE = "latitude";
	private static final String KEY_LONGITUDE = "longitude";
	/**
	 * Travel mode of the directions request.
	 */
	private static final String MODE = "driving";

	private GoogleMap map;
	private TraceRouteListFragment fragment;
	private View resultsLayout;
	private View listLayout;
	private View mapView;
	private double latitude;
	private double longitude;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.trace_route);

		Resources res = getResources();
		Intent intent = getIntent();
		// The destination is the realty; a missing extra defaults to 0.0.
		latitude = intent.getDoubleExtra("br.com.cynorel.latitude", 0.0);
		longitude = intent.getDoubleExtra("br.com.cynorel.longitude", 0.0);
		boolean exactLocation = intent.getBooleanExtra("br.com.cynorel.exactLocation", false);
		// With both extras missing, the destination is 0,0, and the camera and the route still use
		// it.
		LatLng destination = new LatLng(latitude, longitude);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		// The list fragment is declared in the layout, after the map it looks up.
		FragmentManager fm = getSupportFragmentManager();
		fragment = (TraceRouteListFragment) fm.findFragmentById(R.id.listContainer);

		// Configure sliding the map
		listLayout = findViewById(R.id.listLayout);
		resultsLayout = findViewById(R.id.resultsLayout);
		// The results bar may be missing from the layout; when present, a tap on it slides the
		// list back in.
		if (resultsLayout != null) {
			resultsLayout.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					mapClose();
				}
			});
		}

		// Bottom padding is applied only while the list covers the lower part of the map.
		boolean autoPadding = !res.getBoolean(R.bool.map_always_open);
		if (savedInstanceState != null) {
			// A missing key defaults to VISIBLE, so the list stays shown unless it was hidden when
			// saved.
			int listVisibility = savedInstanceState.getInt(KEY_LIST_VISIBILITY, View.VISIBLE);
			if (listVisibility == View.GONE && listLayout != null) {
				listLayout.setVisibility(View.GONE);
				autoPadding = false;
			}
		}

		// Configure map settings
		Fragment mapFragment = fm.findFragmentById(R.id.map);
		mapView = mapFragment.getView();
		// getMap may return null while the map is unavailable. Then no camera, padding or
		// destination mark is set, though the route is still loaded.
		map = ((SupportMapFragment) mapFragment).getMap();
		if (map != null) {
			map.setMapType(MovingPreferences.getInstance(this).getMapType());
			// Zoom 15 gives a street-level view centred on the destination.
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(destination, 15));
			UiSettings mapSettings = map.getUiSettings();
			mapSettings.setMyLocationButtonEnabled(false);
			mapSettings.setZoomControlsEnabled(false);

			if (autoPadding)
				mapPaddingForSmallsize();

			// The destination is marked as in NeighborhoodActivity: a pin when the location is
			// exact, otherwise a 300-metre circle.
			if (exactLocation) {
				map.addMarker(new MarkerOptions()
						.position(destination)
						.icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_map_default)));
			} else {
				map.addCircle(new CircleOptions()
						.center(destination)
						.radius(300.0)
						.strokeWidth(res.getDimension(R.dimen.map_circle_width))
						.strokeColor(res.getColor(R.color.map_draw))
						.fillColor(res.getColor(R.color.map_draw_fill)));
			}
		}

		// The origin is the device's last known location: GPS first, then network. Without one
		// no route is asked for.
		Location location = AppUtils.getUserPhysicalLocation(this);
		if (location == null) {
			ToastHelper.show(this, R.string.location_unavailable, Toast.LENGTH_LONG);
		} else {
			Bundle args = new Bundle();
			args.putDouble(KEY_LATITUDE, location.getLatitude());
			args.putDouble(KEY_LONGITUDE, location.getLongitude());
			// initLoader reuses the loaded route after a configuration change.
			getSupportLoaderManager().initLoader(0, args, this);
		}
	}

	@Override
	public Loader<Route> onCreateLoader(int id, Bundle args) {
		// The origin comes from the loader args and the destination from the fields set in
		// onCreate before initLoader.
		return new TraceRouteLoader(this, args.getDouble(KEY_LATITUDE), args.getDouble(KEY_LONGITUDE), latitude, longitude, MODE);
	}

	@Override
	public void onLoadFinished(Loader<Route> loader, Route data) {
		// A loader exception takes precedence; a null route with no exception is a failed trace.
		Exception exception = ((TraceRouteLoader) loader).getException();
		if (exception != null) {
			// The exception message is shown as the toast text without change.
			ToastHelper.show(this, exception.getMessage(), Toast.LENGTH_LONG);
		} else if (data == null) {
			ToastHelper.show(this, R.string.error_route_not_found, Toast.LENGTH_LONG);
		} else {
			fragment.onDataChanged(data);
		}
	}

	@Override
	public void onLoaderReset(Loader<Route> loader) {

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;

		if (item.getItemId() == android.R.id.home) {
			finish();
			handled = true;
		}

		return handled;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean handled = false;
		// Back first slides the list back in when it is hidden, and only then leaves the screen.
		if (keyCode == KeyEvent.KEYCODE_BACK && listLayout != null && listLayout.getVisibility() == View.GONE) {
			mapClose();
			handled = true;
		} else
			handled = super.onKeyDown(keyCode, event);

		return handled;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Nothing is saved without a list, and the restore then keeps its VISIBLE default.
		if (listLayout != null)
			outState.putInt(KEY_LIST_VISIBILITY, listLayout.getVisibility());
	}

	@Override
	protected void onStart() {
		super.onStart();

		Tracker t = ((MovingApplication) getApplication()).getTracker();
		t.setScreenName("Trace route");
		t.send(new HitBuilders.AppViewBuilder().build());
	}

	/**
	 * The list slides in from the bottom; it is made VISIBLE first, as a GONE view runs no
	 * animation, and the padding is restored when the animation starts. Assumes listLayout exists.
	 */
	public void mapClose() {
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.abc_slide_in_bottom);
		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				TraceRouteActivity.this.mapPaddingForSmallsize();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				// Do nothing
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				TraceRouteActivity.this.listLayout.setVisibility(View.VISIBLE);
				TraceRouteActivity.this.fragment.onMapSizeChanged(true);
			}
		});
		// Calling mapClose while the list is already shown replays the slide-in and resets the
		// padding.
		listLayout.setVisibility(View.VISIBLE);
		listLayout.startAnimation(anim);
	}

	/**
	 * The list slides out, and the padding drops to the results bar height at the start so the
	 * map expands under it. The list is set to GONE only after the animation.
	 */
	public void mapOpen() {
		Animation anim = AnimationUtils.loadAnimation(this, R.anim.abc_slide_out_bottom);
		anim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				// Assumes map and resultsLayout exist, as both are dereferenced when the animation
				// starts.
				TraceRouteActivity.this.map.setPadding(0, 0, 0, TraceRouteActivity.this.resultsLayout.getHeight());
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
				// Do nothing
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				TraceRouteActivity.this.listLayout.setVisibility(View.GONE);
				TraceRouteActivity.this.fragment.onMapSizeChanged(false);
			}
		});
		listLayout.startAnimation(anim);
	}

	/**
	 * Pads the bottom of the map so that only map_height pixels at the top stay as the visible
	 * map area.
	 */
	private void mapPaddingForSmallsize() {
		Resources res = getResources();
		int screeHeight = mapView.getHeight();
		int mapHeight = (int) res.getDimension(R.dimen.map_height);
		// Before layout the view height is 0; the height is then estimated from the display
		// height minus the action bar.
		if (screeHeight > 0)
			map.setPadding(0, 0, 0, screeHeight - mapHeight);
		else {
			int actionBarHeight = getSupportActionBar().getHeight();
			screeHeight = res.getDisplayMetrics().heightPixels;
			// Before layout the action bar can also report 0, so the material default height is
			// used instead.
			if (actionBarHeight < 1)
				actionBarHeight = (int) res.getDimension(R.dimen.abc_action_bar_default_height_material);
			// With a 1920 px display, map_height 400 and an action bar of 112, the padding is 1920
			// - (400 + 112) = 1408 px.
			map.setPadding(0, 0, 0, screeHeight - (mapHeight + actionBarHeight));
		}
	}

}
