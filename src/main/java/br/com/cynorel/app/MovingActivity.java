/*
 * Runs the app's home screen: a map with a swappable result list, switched between sections from a
 * navigation drawer. Each camera change copies the map centre into the shared MovingRestContext.
 * The list fragment in listContainer acts as a MovingListContract and is told through onMapLoaded,
 * onMapMoved and onMapSizeChanged when the visible bounds or the map's size change. One-shot
 * callbacks place the camera on first start, from either saved bounds or the first location fix.
 * mapClose and mapOpen animate the list in and out, and the map's bottom padding is changed so
 * that only a strip of it is used while the list shows. createDrawerNavigation must run before any
 * drawer selection, because it assigns the TAG position numbers and the titles that the selection
 * code reads.
 */
package br.com.cynorel.app;

import android.annotation.SuppressLint;
import android.app.SearchManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import br.com.cynorel.app.agent.AgentContactActivity;
import br.com.cynorel.app.agent.AgentViewActivity;
import br.com.cynorel.app.agent.SyncAgentUtils;
import br.com.cynorel.app.dialog.MapTypeDialog;
import br.com.cynorel.app.dialog.TurnOnLocationDialog;
import br.com.cynorel.app.extras.CompassMap;
import br.com.cynorel.app.extras.MovingListContract;
import br.com.cynorel.app.extras.SearchAddressTask;
import br.com.cynorel.app.extras.SearchGeoAddressTask;
import br.com.cynorel.app.fragment.FavoritesListFragment;
import br.com.cynorel.app.fragment.ForRentListFragment;
import br.com.cynorel.app.fragment.ForSaleListFragment;
import br.com.cynorel.app.fragment.ReleasesListFragment;
import br.com.cynorel.app.user.SyncUserUtils;
import br.com.cynorel.app.user.UserViewActivity;
import br.com.cynorel.content.model.ForRent;
import br.com.cynorel.content.model.ForSale;
import br.com.cynorel.content.model.GeoAddress;
import br.com.cynorel.content.model.MovingRest;
import br.com.cynorel.content.model.MovingRestContext;
import br.com.cynorel.content.model.Release;
import br.com.cynorel.content.preferences.FavoritesFilterPreferences;
import br.com.cynorel.content.preferences.ForRentFilterPreferences;
import br.com.cynorel.content.preferences.ForSaleFilterPreferences;
import br.com.cynorel.content.preferences.MovingPreferences;
import br.com.cynorel.content.preferences.ReleasesFilterPreferences;
import br.com.cynorel.google.GeocodeResults;
import br.com.cynorel.lib.R;
import br.com.cynorel.utils.AppUtils;
import br.com.cynorel.utils.LazyImageLoader;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.UiSettings;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

public class MovingActivity extends AppCompatActivity {

	/**
	 * Request code passed to the Play Services error dialog in checkPlayServices when the services
	 * are missing but the user can resolve the problem.
	 */
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
	/**
	 * Bundle key under which onSaveInstanceState stores listLayout's visibility; onCreate reads it
	 * back to reopen the full map after recreation.
	 */
	private static final String KEY_LIST_VISIBILITY = "listVisibility";

	/**
	 * Obtained in onCreate from the map fragment; when getMap returns null the whole map setup
	 * block there is skipped.
	 */
	private GoogleMap map;
	/**
	 * The list fragment currently shown in listContainer. replaceListFragment sets it, and
	 * onCreate re-binds it after recreation. It receives every map bounds and size event.
	 */
	private MovingListContract mapListener;

	private View resultsLayout;
	private View listLayout;
	/**
	 * drawButton, searchMapButton and the two buttons below are shown only while the map is open
	 * (list GONE), and hidden again by mapClose.
	 */
	private View drawButton;
	private View searchMapButton;

	private ImageButton compassButton;
	private View myLocationButton;
	private View magazineButton;

	private DrawerLayout drawerLayout;
	private ActionBarDrawerToggle drawerToggle;
	private ListView drawerList;

	/**
	 * Row titles in drawer order; the title for ListView position p is drawerTitles.get(p - 1),
	 * because the header view takes position 0.
	 */
	private ArrayList<String> drawerTitles;
	/**
	 * 1-based ListView positions of each drawer entry, or -1 when the entry is not added, so a
	 * disabled entry never matches a real position. Example with every optional entry on:
	 * Releases=1, For sale=2, For rent=3, Favorites=4, Register=5, then the "Connect yourself"
	 * section header uses 6 without a TAG, so User account=7 and Notifications=8.
	 */
	private int TAG_RELEASES = -1;
	private int TAG_FOR_SALE = -1;
	private int TAG_FOR_RENT = -1;
	private int TAG_FAVORITES = -1;
	private int TAG_REGISTER = -1;
	private int TAG_MAGAZNE = -1;
	private int TAG_NOTIFICATIONS = -1;
	private int TAG_USER_ACCOUNT = -1;
	private int TAG_AGENT_ACCOUNT = -1;
	private int TAG_AGENT_CONTACTS = -1;
	private int TAG_SETTINGS = -1;
	private int TAG_ABOUT = -1;

	/**
	 * Also handed to AppUtils.goToMyLocation, so it can act as the animation callback whose
	 * onFinish and onCancel notify the list.
	 */
	private OnCameraChangeListener cameraListener;
	/**
	 * Non-null exactly while compass mode is on; compassButton's icon switches together with it.
	 */
	private CompassMap compassMap;
	private View mapView;

	private int mapStartZoom;
	/**
	 * Drawer position of the list section on show. It indexes drawerTitles, drives
	 * onDrawerListSelected on first start and is saved as "navigationIndex2" in onDestroy.
	 */
	private int navigationIndex;
	/**
	 * Badge counts last rendered in the drawer; onResume compares them with the stored counts to
	 * decide whether to rebuild the rows.
	 */
	private int countUserNotification;
	private int countAgentContact;



	/**
	 * This listener is executed after the Google Map data is available.
	 */
	private GoogleMap.OnMapLoadedCallback mapLoadedFisrtTimeCallback = new GoogleMap.OnMapLoadedCallback() {
		
		@Override
		public void onMapLoaded() {
			Context context = getApplicationContext();
			MovingPreferences prefs = MovingPreferences.getInstance(context);
			// Saved bounds are used only when the "lastPosition" start mode is set and a non-zero
			// NE latitude is stored. onDestroy writes the bounds only when it knows them, so zero
			// is read as no saved bounds.
			if (prefs.getMapInitPosition(context).equals("lastPosition") && prefs.getMapNeLatitude(context) != 0) {
				LatLngBounds mapBounds = LatLngBounds.builder()
						.include(new LatLng(prefs.getMapNeLatitude(context), prefs.getMapNeLongitude(context)))
						.include(new LatLng(prefs.getMapSwLatitude(context), prefs.getMapSwLongitude(context)))
						.build();
				// newLatLngBounds with no explicit size needs the map to have been laid out, which
				// is why this runs in the map-loaded callback and not in onCreate. Padding 0 fits
				// the bounds edge to edge.
				map.moveCamera(CameraUpdateFactory.newLatLngBounds(mapBounds, 0));
				
				// Performs a search notifying the list fragment:
				if (mapListener != null) {
					mapListener.onMapLoaded(mapBounds);
				}
			}

			// Read after any camera move above, so the context gets either the restored centre or
			// the position set in onCreate.
			LatLng target = map.getCameraPosition().target;
			DisplayMetrics metrics = new DisplayMetrics();
			MovingActivity.this.getWindowManager().getDefaultDisplay().getMetrics(metrics);
			// The shorter screen side, so the value does not depend on orientation; for example,
			// 1080x1920 and 1920x1080 both give 1080.
			int width = Math.min(metrics.widthPixels, metrics.heightPixels);

			MovingRestContext movingCtx = MovingRestContext.getInstance();
			movingCtx.setLatitude(target.latitude);
			movingCtx.setLongitude(target.longitude);
			movingCtx.setWidth(width);

			// Throws away this callback:
			map.setOnMapLoadedCallback(null);
			// Dropping the field as well leaves no reference to this one-shot callback after the
			// first load.
			mapLoadedFisrtTimeCallback = null;
		}
	};
	
	/**
	 * This listener is executed when the map is displayed and after a layout causes a size change.
	 */
	private GoogleMap.OnMapLoadedCallback mapLoadedInLayoutCallback = new GoogleMap.OnMapLoadedCallback() {
		
		@Override
		public void onMapLoaded() {
			if (mapListener != null) {
				// Sends false, the same value mapOpen sends after hiding the list; registered only
				// when the activity is recreated.
				mapListener.onMapSizeChanged(false);
			}
			
			// Throws away this callback:
			map.setOnMapLoadedCallback(null);
			mapLoadedInLayoutCallback = null;
		}
	};

	/**
	 * One-shot centring on the first location fix. onCreate registers it when the start mode is
	 * "currentPosition" or when no bounds were saved.
	 */
	private GoogleMap.OnMyLocationChangeListener mapLocationFirstFixListener = new GoogleMap.OnMyLocationChangeListener() {

		public void onMyLocationChange(Location loc) {
			LatLng pos = new LatLng(loc.getLatitude(), loc.getLongitude());
			// moveCamera takes effect at once, so the projection read below already shows the
			// region around the fix.
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, mapStartZoom));

			// Throws away this callback:			
			map.setOnMyLocationChangeListener(null);
			mapLocationFirstFixListener = null;
			
			if (mapListener != null) {
				mapListener.onMapLoaded(map.getProjection().getVisibleRegion().latLngBounds);
			}
		}
	};


	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.moving);
		
		Resources res = getResources();
        FragmentManager fm = getSupportFragmentManager();
		MovingPreferences prefs = MovingPreferences.getInstance(this);

		// Zoom level used for every "centre on a point" move in this class.
		mapStartZoom = res.getInteger(R.integer.map_start_zoom);

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		
		drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);

		// Must be read before onDrawerListSelected runs below, since that call selects this saved
		// section.
		navigationIndex = prefs.getNavigationIndex(this);
		// Fills drawerTitles and the TAG positions. Both the title lookups and
		// onDrawerListSelected further down depend on them.
		createDrawerNavigation();

		resultsLayout = findViewById(R.id.resultsLayout);
		// Only some layouts include resultsLayout; tapping it brings the list back over the map.
		if (resultsLayout != null) {
			resultsLayout.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					mapClose();
				}
			});
		}

		myLocationButton = findViewById(R.id.myLocationButton);
		myLocationButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				AppUtils.goToMyLocation(v.getContext(), map, cameraListener);
			}
		});

		compassButton = (ImageButton) findViewById(R.id.compassButton);
		compassButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Each tap flips compass mode. The icon changes to a close symbol while it is on,
				// and turning it off passes true to uninstall.
				if (compassMap == null) {
					compassButton.setImageResource(R.drawable.ic_delete);
					compassMap = new CompassMap(map);
					compassMap.install(v.getContext());
				} else {
					compassButton.setImageResource(R.drawable.ic_body_compass);
					compassMap.uninstall(true);
					compassMap = null;
				}
			}
		});

		searchMapButton = findViewById(R.id.searchMapButton);
		searchMapButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				mapListener.onMapMoved();
			}
		});

		listLayout = findViewById(R.id.listLayout);
		drawButton = findViewById(R.id.drawButton);

		// With map_always_open the map keeps full padding and a saved map-open state is not
		// restored.
		boolean mapAlwaysOpen = res.getBoolean(R.bool.map_always_open);
		boolean mapPaddingSmall = mapAlwaysOpen ? false : true;
		if (savedInstanceState != null) {
			// A missing key defaults to VISIBLE, so the list is shown unless GONE was saved.
			int listVisibility = savedInstanceState.getInt(KEY_LIST_VISIBILITY, View.VISIBLE);
			if (listVisibility == View.GONE && !mapAlwaysOpen) {
				myLocationButton.setVisibility(View.VISIBLE);
				compassButton.setVisibility(View.VISIBLE);
				drawButton.setVisibility(View.VISIBLE);
				searchMapButton.setVisibility(View.VISIBLE);
				listLayout.setVisibility(View.GONE);
				mapPaddingSmall = false;
			}

			// List fragments are created with setRetainInstance(true), so the existing instance is
			// re-bound here instead of a new one being built.
			Fragment listFragment = fm.findFragmentById(R.id.listContainer);
			if (listFragment instanceof MovingListContract) {
				mapListener = (MovingListContract) listFragment;
			}
		} else {
			// Executes the following actions only the first time the activity is created.
			// Registration runs only when Play Services is usable and there is no stored ID that
			// is valid for the current app version.
			if (checkPlayServices() && getGCMRegistrationId() == null) {
				registerGCMInBackground();
			}

			// The allowed-providers setting lists the enabled location providers; when it is empty
			// and the preference allows it, the user is offered the turn-on-location dialog.
			if (prefs.getSuggestTurnOnLocation()
					&& TextUtils.isEmpty(Settings.Secure.getString(getContentResolver(),
							Settings.Secure.LOCATION_PROVIDERS_ALLOWED))) {
				TurnOnLocationDialog turnOnLocation = new TurnOnLocationDialog();
				turnOnLocation.show(getSupportFragmentManager(), "turnOnLocation");
			}
		}

		// The map fragment's root view is kept so mapPaddingForSmallsize can read its height.
		Fragment f = fm.findFragmentById(R.id.map);
		mapView = f.getView();
		
		map = ((SupportMapFragment) f).getMap();
		if (map != null) {
			// Shrinks the usable map area to a strip above the list unless the map is to start
			// fully open.
			if (mapPaddingSmall) {
				mapPaddingForSmallsize();
			}
			
			// Initializes some parameter of the map itself:
			cameraListener = new OnCameraChangeListener();
			map.setMapType(prefs.getMapType());
			map.setMyLocationEnabled(true);
			map.setOnCameraChangeListener(cameraListener);
			UiSettings settings = map.getUiSettings();
			// The activity provides its own location, compass and zoom behaviour, so the built-in
			// controls and rotate/tilt gestures are turned off.
			settings.setMyLocationButtonEnabled(false);
			settings.setZoomControlsEnabled(false);
			settings.setRotateGesturesEnabled(false);
			settings.setTiltGesturesEnabled(false);

			if (savedInstanceState == null) {
				// On first creation this loads the list fragment for the saved section; position 0
				// would do nothing.
				onDrawerListSelected(navigationIndex);
				// Centres on the last known location straight away, before the first-load callback
				// or any live fix runs.
				Location loc = AppUtils.getUserPhysicalLocation(this);
				if (loc != null) {
					LatLng pos = new LatLng(loc.getLatitude(), loc.getLongitude());
					map.moveCamera(CameraUpdateFactory.newLatLngZoom(pos, mapStartZoom));
				}
				map.setOnMapLoadedCallback(mapLoadedFisrtTimeCallback);
				// Both callbacks can be registered. If saved bounds exist and a fix arrives later,
				// the fix listener moves the camera again.
				if (prefs.getMapInitPosition(this).equals("currentPosition") || prefs.getMapNeLatitude(this) == 0f) {
					map.setOnMyLocationChangeListener(mapLocationFirstFixListener);
				}
			} else {
				// On recreation the retained fragment is still attached, so only the title needs
				// restoring, using the position - 1 offset for the header row.
				getSupportActionBar().setTitle(drawerTitles.get(navigationIndex - 1));
				map.setOnMapLoadedCallback(mapLoadedInLayoutCallback);
			}
		}

		// After the first section is selected, whose drawer close would shut the welcome drawer:
		if (savedInstanceState == null) {
			onApplicationStarted();
		}

		// Check if the activity was initiated by a view link:
		Intent intent = getIntent();
		String action = intent.getAction();
		// An ACTION_VIEW launch forwards its data URI so the matching detail screen opens on top
		// of the map.
		if (action != null && action.equals(Intent.ACTION_VIEW)) {
			AppUtils.startViewActivity(this, intent.getData());
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		Resources res = getResources();
		// The menu is inflated only when the tablet10 resource is true; returning true still shows
		// the menu, empty or not.
		if (res.getBoolean(R.bool.tablet10)) {
			MenuInflater inflater = getMenuInflater();
			inflater.inflate(R.menu.moving, menu);
		}

		return true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		MovingPreferences prefs = MovingPreferences.getInstance(this);
		
		SharedPreferences.Editor editor = prefs.getEditor();
		LatLngBounds mapBounds = null;
		if (mapListener != null) {
			// The list fragment's bounds take priority; the map's visible region is used only when
			// the fragment reports none.
			mapBounds = mapListener.getMapBounds();
		}
		if (map != null && mapBounds == null) {
			mapBounds = map.getProjection().getVisibleRegion().latLngBounds;
		}
		if (mapBounds != null) {
			// Coordinates are stored as floats, so the restored bounds are slightly less precise
			// than the original doubles.
			editor.putFloat("mapNeLatitude", (float) mapBounds.northeast.latitude);
			editor.putFloat("mapNeLongitude", (float) mapBounds.northeast.longitude);
			editor.putFloat("mapSwLatitude", (float) mapBounds.southwest.latitude);
			editor.putFloat("mapSwLongitude", (float) mapBounds.southwest.longitude);
		}
		editor.putInt("navigationIndex2", navigationIndex);
		// commit writes synchronously, so the values are on disk before the activity is gone.
		editor.commit();

		// isFinishing is false during a configuration change, so the image cache and the filters
		// the user did not choose to remember are cleared only on a real exit.
		if (isFinishing()) {
			LazyImageLoader imageLoader = LazyImageLoader.getInstance(this);
			imageLoader.stopThread();
			imageLoader.clearCache();
			
			ReleasesFilterPreferences releasePrefs = ReleasesFilterPreferences.getInstance(this);
			if (!releasePrefs.getRemember()) {
				releasePrefs.getEditor().clear().commit();
			}
			ForSaleFilterPreferences forSalePrefs = ForSaleFilterPreferences.getInstance(this);
			if (!forSalePrefs.getRemember()) {
				forSalePrefs.getEditor().clear().commit();
			}
			ForRentFilterPreferences forRentPrefs = ForRentFilterPreferences.getInstance(this);
			if (!forRentPrefs.getRemember()) {
				forRentPrefs.getEditor().clear().commit();
			}
			FavoritesFilterPreferences favoritesPrefs = FavoritesFilterPreferences.getInstance(this);
			if (!favoritesPrefs.getRemember()) {
				favoritesPrefs.getEditor().clear().commit();
			}
		}
	}

	@SuppressLint("RtlHardcoded")
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The menu key toggles the drawer and consumes the event.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (drawerLayout.isDrawerOpen(drawerList)) {
				drawerLayout.closeDrawer(Gravity.LEFT);
			} else {
				drawerLayout.openDrawer(Gravity.LEFT);
			}
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Back closes an open drawer first, then collapses an open map back to the list; only
			// when neither applies does it reach the default handling.
			if (drawerLayout.isDrawerOpen(drawerList)) {
				drawerLayout.closeDrawer(Gravity.LEFT);
				return true;
			} else if (listLayout != null && listLayout.getVisibility() == View.GONE) {
				mapClose();
				return true;
			}
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onNewIntent(Intent intent) {
		// Handles searches delivered to the running activity: a text query takes priority,
		// otherwise an ACTION_VIEW suggestion URI is routed by its MIME type.
		String action = intent.getAction();
		
		// Handle search by text:
		String query = intent.getStringExtra(SearchManager.QUERY);
		if (!TextUtils.isEmpty(query)) {
			// The current camera target is passed to the search task as the reference point for
			// the query.
			LatLng currentPosition = map.getCameraPosition().target;
			SearchAddressTask searchTask = new SearchAddressTask(this, query, currentPosition.latitude, currentPosition.longitude);
			searchTask.setSearchAddressListener(new SearchAddressTask.SearchAddressListener() {

				@Override
				public void onAddressFound(GeocodeResults.GeocoderResult address) {
					LatLngBounds mapBounds = LatLngBounds.builder()
							.include(new LatLng(address.latNe, address.lngNe))
							.include(new LatLng(address.latSw, address.lngSw))
							.build();
					// The list is told about the target bounds at once instead of waiting for the
					// animation to end.
					map.animateCamera(CameraUpdateFactory.newLatLngBounds(mapBounds, 0));

					// This listener notifies the list fragment about the new map position:
					if (mapListener != null) {
						mapListener.onMapLoaded(mapBounds);
					}
				}
			});
			searchTask.execute();

		// Handle search by address suggestion:
		} else if (Intent.ACTION_VIEW.equals(action)) {
			Uri uri = intent.getData();
			// The row id is the last path segment of the suggestion URI; it is either passed to
			// the geo-address task or used to open a detail screen.
			long rowId = ContentUris.parseId(uri);
			String mimeType = getContentResolver().getType(uri);

			// Address suggestions move the map, while release, for-sale and for-rent suggestions
			// open a detail screen; any other type is ignored.
			if (mimeType.equals("vnd.android.cursor.dir/vnd.moving.address")) {
				SearchGeoAddressTask searchTask = new SearchGeoAddressTask(this);
				searchTask.setSearchAddressListener(new SearchGeoAddressTask.SearchGeoAddressListener() {
					
					@Override
					public void onAddressFound(GeoAddress address) {
						LatLngBounds mapBounds = LatLngBounds.builder()
								.include(new LatLng(address.latNe, address.lngNe))
								.include(new LatLng(address.latSw, address.lngSw))
								.build();
						map.animateCamera(CameraUpdateFactory.newLatLngBounds(mapBounds, 0));

						// This listener notifies the list fragment about the new map position:
						if (mapListener != null) {
							mapListener.onMapLoaded(mapBounds);
						}
					}
				});
				searchTask.execute(Long.valueOf(rowId));
			} else if (mimeType.equals("vnd.android.cursor.dir/vnd.moving.release")) {
				AppUtils.startViewActivity(this, Release.ENTITY, rowId);
			} else if (mimeType.equals("vnd.android.cursor.dir/vnd.moving.forSale")) {
				AppUtils.startViewActivity(this, ForSale.ENTITY, rowId);
			} else if (mimeType.equals("vnd.android.cursor.dir/vnd.moving.forRent")) {
				AppUtils.startViewActivity(this, ForRent.ENTITY, rowId);
			} 
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean eventConsumed = false;
		// The drawer toggle gets the first chance at the item (the home button); an item neither
		// handles returns false.
		if (drawerToggle == null || !drawerToggle.onOptionsItemSelected(item)) {
			// Handle action buttons
			int itemId = item.getItemId();
			if (itemId == R.id.menu_maptype) {
				SelectMapTypeDialog selectMapType = new SelectMapTypeDialog();
		    	selectMapType.show(getSupportFragmentManager(), "dialog");
		    	eventConsumed = true;
			}
		} else {
			eventConsumed = true;
		}

		return eventConsumed;
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Disables the campass before the activity goes to background:
		if (compassMap != null) {
			// The icon is reset and the field cleared so that the next tap on the button installs
			// a new compass.
			compassButton.setImageResource(R.drawable.ic_body_compass);
			compassMap.uninstall(false);
			compassMap = null;
		}
	}

	@Override
	protected void onPostCreate (Bundle savedInstanceState) {
	    super.onPostCreate(savedInstanceState);

	    // Sync the toggle state after onRestoreInstanceState has occurred.
	    if (drawerToggle != null) {
		    drawerToggle.syncState();
	    }
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Checks whether the number of notifications has changed:
		MovingPreferences prefs = MovingPreferences.getInstance(this);
		int userNotifications = prefs.getCountUserNotification();
		int agentContacts = prefs.getCountAgentContact();
		// countUserNotification and countAgentContact start at 0, so the first resume with
		// non-zero counts also rebuilds the rows.
		if (userNotifications != countUserNotification || agentContacts != countAgentContact) {
			countUserNotification = userNotifications;
			countAgentContact = agentContacts;
			
			// Removing the row views and requesting layout makes the ListView call getView again,
			// so the badge rows show the new counts.
			drawerList.removeAllViewsInLayout();
			drawerList.requestLayout();
		}

		// Logs 'app activate' App Event for Facebook
		String facebookAppId = getString(R.string.facebook_app_id);
		// App events are sent only when a Facebook app id is set in the resources.
		if (!TextUtils.isEmpty(facebookAppId)) {
			FacebookSdk.sdkInitialize(this);
			AppEventsLogger.activateApp(this, facebookAppId);
		}

		// Run on every resume, so a recoverable error shows its dialog again and an unsupported
		// device finishes the activity.
		checkPlayServices();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		if (listLayout != null) {
			// Saved only when the layout has a list; onCreate reads the value with a VISIBLE
			// default.
			outState.putInt(KEY_LIST_VISIBILITY, listLayout.getVisibility());
		}
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		Tracker t = ((MovingApplication) getApplication()).getTracker();
		// Sends a "Home" screen view each time the activity starts.
		t.setScreenName("Home");
		t.send(new HitBuilders.AppViewBuilder().build());
	}
	
	/**
	 * Despite its name, this shrinks the map back to a strip by sliding the list in. The list is
	 * made visible first, as a GONE view runs no animation, and the map controls are hidden when
	 * the animation starts.
	 */
	public void mapClose() {
		Animation inAnim = AnimationUtils.loadAnimation(this, R.anim.abc_slide_in_bottom);
		inAnim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				myLocationButton.setVisibility(View.GONE);
				compassButton.setVisibility(View.GONE);
				drawButton.setVisibility(View.GONE);
				searchMapButton.setVisibility(View.GONE);
				if (magazineButton != null) {
					magazineButton.setVisibility(View.GONE);
				}
				
				// Disables the campass before entering the list view:
				if (compassMap != null) {
					compassButton.setImageResource(R.drawable.ic_body_compass);
					compassMap.uninstall(false);
					compassMap = null;
				}
				
				// The map strip is restored while the list slides in, not after it has finished.
				mapPaddingForSmallsize();
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				listLayout.setVisibility(View.VISIBLE);
				if (mapListener != null) {
					// true reports that the list now covers the map again; mapOpen sends false for
					// the opposite state.
					mapListener.onMapSizeChanged(true);
				}
			}
		});

		listLayout.setVisibility(View.VISIBLE);
		listLayout.startAnimation(inAnim);
	}
	
	/**
	 * Opposite of mapClose: the list slides out, and the map controls reappear and the list hears
	 * of the size change only when the animation ends. The welcome help for the map is also
	 * requested each time the map opens.
	 */
	public void mapOpen() {
		Animation outAnim = AnimationUtils.loadAnimation(this, R.anim.abc_slide_out_bottom);
		outAnim.setAnimationListener(new Animation.AnimationListener() {

			@Override
			public void onAnimationStart(Animation animation) {
				// The map's bottom padding becomes resultsLayout's height at the start of the
				// slide, so map content stays clear of that strip.
				map.setPadding(0, 0, 0, resultsLayout.getHeight());
			}
			
			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				listLayout.setVisibility(View.GONE);
				myLocationButton.setVisibility(View.VISIBLE);
				compassButton.setVisibility(View.VISIBLE);
				drawButton.setVisibility(View.VISIBLE);
				searchMapButton.setVisibility(View.VISIBLE);
				if (magazineButton != null) {
					magazineButton.setVisibility(View.VISIBLE);
				}
				if (mapListener != null) {
					mapListener.onMapSizeChanged(false);
				}
				
				// Welcome messages to the MapFragment:
				HelpActivity.HelpController help = HelpActivity.HelpController.getInstance(MovingActivity.this);
				help.showWelcomeMap(MovingActivity.this);
			}
		});
		 
		listLayout.startAnimation(outAnim);
	}
	
	/**
	 * A static nested dialog, so the framework can recreate it; it reaches the map through its
	 * hosting activity.
	 */
	public static class SelectMapTypeDialog extends MapTypeDialog {
		
		@Override
		protected void onSelected(DialogInterface dialog, int type) {
			MovingActivity activity = (MovingActivity) getActivity();
			activity.map.setMapType(type);
		}
	}
	
	/**
	 * Returns true only on SUCCESS. A recoverable error shows the resolution dialog and returns
	 * false; any other error logs, finishes the activity and returns false.
	 */
	private boolean checkPlayServices() {
		int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		boolean result = false;
		if (resultCode != ConnectionResult.SUCCESS) {
			if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
				GooglePlayServicesUtil.getErrorDialog(resultCode, this,
						PLAY_SERVICES_RESOLUTION_REQUEST).show();
			} else {
				Log.i("Moving Lib", "This device is not supported.");
				finish();
			}
		} else {
			result = true;
		}
		return result;
	}

	/**
	 * Builds titles and icons as parallel lists, using -1 as the icon of a non-clickable section
	 * header. Counter i tracks the ListView position of each row so the TAG fields match click
	 * positions.
	 */
	private void createDrawerNavigation() {
    	drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
		drawerToggle = new ActionBarDrawerToggle(
				this,
				drawerLayout,
				R.string.Open,
				R.string.Close) {

			@Override
			public void onDrawerClosed(View view) {
			}

			@Override
			public void onDrawerOpened(View drawerView) {
			}
		};

		// Set the drawer toggle as the DrawerListener
	    drawerLayout.setDrawerListener(drawerToggle);
	    // Starts at 1 because position 0 belongs to the header view added below.
	    int i = 1;
	    
        Resources res = getResources();
		// The 6 is only an initial capacity; both lists grow to as many rows as are added.
		drawerTitles = new ArrayList<String>(6);
		ArrayList<Integer> drawerIcons = new ArrayList<Integer>(6);
		if (res.getBoolean(R.bool.nav_releases)) {
			drawerTitles.add(getString(R.string.Releases));
			drawerIcons.add(Integer.valueOf(R.drawable.ic_drawer_home));
			TAG_RELEASES = i++;
		}
		if (res.getBoolean(R.bool.nav_for_sale)) {
			drawerTitles.add(getString(R.string.For_sales));
			drawerIcons.add(Integer.valueOf(R.drawable.ic_drawer_home));
			TAG_FOR_SALE = i++;
		}
		if (res.getBoolean(R.bool.nav_for_rent)) {
			drawerTitles.add(getString(R.string.For_rents));
			drawerIcons.add(Integer.valueOf(R.drawable.ic_drawer_home));
			TAG_FOR_RENT = i++;
		}
		// Favorites is the only list section added unconditionally.
		drawerTitles.add(getString(R.string.Favorites));
		drawerIcons.add(Integer.valueOf(R.drawable.ic_drawer_star));
		TAG_FAVORITES = i++;
		if (res.getBoolean(R.bool.register_realty)) {
			drawerTitles.add(getString(R.string.Register));
			drawerIcons.add(Integer.valueOf(R.drawable.ic_drawer_advertise));
			TAG_REGISTER = i++;
		}
		
		// User account settings:
		drawerTitles.add(getString(R.string.Connect_yourself));
		drawerIcons.add(Integer.valueOf(-1));
		// The header row takes a position number but gets no TAG, so clicks on it match none of
		// the branches.
		i++;
		drawerTitles.add(getString(R.string.User_Account));
		drawerIcons.add(Integer.valueOf(R.drawable.ic_drawer_user));
		TAG_USER_ACCOUNT = i++;
		drawerTitles.add(getString(R.string.Notifications));
		drawerIcons.add(Integer.valueOf(R.drawable.ic_drawer_warning));
		TAG_NOTIFICATIONS = i++;
		
		String magazineUrl = getString(R.string.magazine_url);
		// The magazine entry appears only when a magazine URL is configured; onDrawerListSelected
		// opens that same URL.
		if (!TextUtils.isEmpty(magazineUrl)) {
			drawerTitles.add(getString(R.string.Magazine));
			drawerIcons.add(Integer.valueOf(R.drawable.ic_drawer_book));
			TAG_MAGAZNE = i++;
		}
		
		if (res.getBoolean(R.bool.agent_account)) {
			drawerTitles.add(getString(R.string.Agent));
			drawerIcons.add(Integer.valueOf(-1));
			i++;
			drawerTitles.add(getString(R.string.Agent_Account));
			drawerIcons.add(Integer.valueOf(R.drawable.ic_drawer_user));
			TAG_AGENT_ACCOUNT = i++;
			drawerTitles.add(getString(R.string.Contacts));
			drawerIcons.add(Integer.valueOf(R.drawable.ic_drawer_inbox));
			TAG_AGENT_CONTACTS = i++;
		}

		// Application settings:
		drawerTitles.add(getString(R.string.Application));
		drawerIcons.add(Integer.valueOf(-1));
		i++;
		drawerTitles.add(getString(R.string.Settings));
		drawerIcons.add(Integer.valueOf(R.drawable.ic_drawer_settings));
		TAG_SETTINGS = i++;
		drawerTitles.add(getString(R.string.About));
		drawerIcons.add(Integer.valueOf(R.drawable.ic_drawer_info));
		TAG_ABOUT = i++;
		
		DrawerAdapter adapter = new DrawerAdapter(this, R.layout.drawer_list_item, drawerTitles, drawerIcons);
		View headerView = getLayoutInflater().inflate(R.layout.drawer_header, null);

		drawerList = (ListView) findViewById(R.id.left_drawer);
		// The header is added before setAdapter, as older ListView versions require, and it is not
		// selectable.
		drawerList.addHeaderView(headerView, null, false);
		drawerList.setAdapter(adapter);
		drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// The click position counts the header view, which matches the 1-based TAG
				// numbering.
				onDrawerListSelected(position);
			}
		});
	}

	/**
	 * Returns null when no ID is stored or when it was stored under a different app version code;
	 * either case makes onCreate register again.
	 */
	private String getGCMRegistrationId() {
		MovingPreferences prefs = MovingPreferences.getInstance(this);
		String registrationId = prefs.getGCMRegistrationId();
		if (registrationId == null) {
			return null;
		}

		// Check if app was updated; if so, it must clear the registration ID
		// since the existing regID is not guaranteed to work with the new
		// app version.
		int registeredVersion = prefs.getAppVersion();
		int currentVersion = AppUtils.getAppVersionCode(this);
		if (registeredVersion != currentVersion) {
			return null;
		}

		return registrationId;
	}

	@SuppressLint("RtlHardcoded")
	private void onApplicationStarted() {
		
		// Runs the sync service to ensure that all user data is updated:
		SyncUserUtils.requestSync(this);

		// Runs the agent sync service to ensure that all contact data is updated:
		SyncAgentUtils.requestSync(this);

		MovingPreferences prefs = MovingPreferences.getInstance(this);
		
		// Opens the drawer list at first application launch:
		boolean welcomeDrawer = prefs.getWelcomeDrawer();
		if (!welcomeDrawer) {
			drawerLayout.openDrawer(Gravity.LEFT);
			
			SharedPreferences.Editor editor = prefs.getEditor();
			editor.putBoolean("welcomeDrawer", true);
			editor.commit();
		}
	}

	/**
	 * Position 0 (the header) is ignored. Entries that start another activity leave the current
	 * list and navigationIndex unchanged; any other position replaces the list fragment. The
	 * drawer closes in every non-zero case.
	 */
	private void onDrawerListSelected(int position) {
		if (position != 0) {
			if (position == TAG_REGISTER) {
				Intent intent = new Intent(this, RegisterRealtyActivity.class);
				intent.setPackage(getPackageName());
				startActivity(intent);
			} else if (position == TAG_MAGAZNE) {
				String magazineUrl = getString(R.string.magazine_url);
				Intent viewIntent = new Intent(Intent.ACTION_VIEW);
				viewIntent.setData(Uri.parse(magazineUrl));
				startActivity(viewIntent);
			} else if (position == TAG_NOTIFICATIONS) {
				Intent intent = new Intent(this, NotificationActivity.class);
				intent.setPackage(getPackageName());
				startActivity(intent);
			} else if (position == TAG_USER_ACCOUNT) {
				Intent intent = new Intent(this, UserViewActivity.class);
				intent.setPackage(getPackageName());
				startActivity(intent);
			} else if (position == TAG_AGENT_ACCOUNT) {
				Intent intent = new Intent(this, AgentViewActivity.class);
				intent.setPackage(getPackageName());
				startActivity(intent);
			} else if (position == TAG_AGENT_CONTACTS) {
				Intent intent = new Intent(this, AgentContactActivity.class);
				intent.setPackage(getPackageName());
				startActivity(intent);
			} else if (position == TAG_SETTINGS) {
				Intent intent = new Intent(this, SettingsActivity.class);
				intent.setPackage(getPackageName());
				startActivity(intent);
			} else if (position == TAG_ABOUT) {
				Intent intent = new Intent(this, AboutActivity.class);
				intent.setPackage(getPackageName());
				startActivity(intent);
			} else {
				FragmentManager fm = getSupportFragmentManager();
				FragmentTransaction ft = fm.beginTransaction();
				replaceListFragment(position, ft);
				ft.commit();

				// Title and checked row are set only for list sections, using the position - 1
				// offset into drawerTitles.
				getSupportActionBar().setTitle(drawerTitles.get(position - 1));
				drawerList.setItemChecked(position, true);
			}
			drawerLayout.closeDrawer(drawerList);
		}
	}
	
	/**
	 * Sets the map's bottom padding so the usable area is the top map_height strip. Example: view
	 * height 1600 and map_height 400 give padding 1200. Before layout the view height is 0, so the
	 * screen height minus map_height and the action bar is used, e.g. 1920 - (400 + 112) = 1408.
	 */
	private void mapPaddingForSmallsize() {
		Resources res = getResources();
		int screeHeight = mapView.getHeight();
		int mapHeight = (int) res.getDimension(R.dimen.map_height);
		if (screeHeight > 0) {
			map.setPadding(0, 0, 0, screeHeight - mapHeight);
		} else {
			int actionBarHeight = getSupportActionBar().getHeight();
			screeHeight = res.getDisplayMetrics().heightPixels;
			// The action bar may not be measured yet either, so its default material height from
			// the resources is used instead.
			if (actionBarHeight < 1) {
				actionBarHeight = (int) res.getDimension(R.dimen.abc_action_bar_default_height_material); 
			}
			map.setPadding(0, 0, 0, screeHeight - (mapHeight + actionBarHeight));
		}
	}
	
	/**
	 * Registers with GCM off the UI thread, sends the ID to the server, then stores it with the
	 * current version code. If any step throws, the error is logged and nothing is stored, so the
	 * next fresh start tries again.
	 */
	private void registerGCMInBackground() {
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				try {
					Context context = getApplicationContext();
					Resources res = context.getResources();
					String GCM_PROJECT_NUMBER = res.getString(R.string.google_project_number);
					GoogleCloudMessaging gcm = GoogleCloudMessaging.getInstance(context);
					String regid = gcm.register(GCM_PROJECT_NUMBER);

					MovingRest moving = MovingRest.getInstance(context);
					// The server is told about the device before the ID is saved locally; if this
					// call fails, the ID is not persisted.
					moving.storeDevice(regid);

					// Persist the regID - no need to register again.
					int appVersion = AppUtils.getAppVersionCode(context);
					MovingPreferences prefs = MovingPreferences.getInstance(context);
					SharedPreferences.Editor editor = prefs.getEditor();
					editor.putString("gcmRegistrationId", regid);
					editor.putInt("appVersion", appVersion);
					editor.commit();
				} catch (Exception ex) {
					Log.e("Moving Lib", "Error registering on GCM server.", ex);
				}
				
				return null;
			}
		}.execute(null, null, null);
	}

	/**
	 * Fills the list container for a section and records it as the current one. While the map is
	 * open, or when there is no list layout, the visible map region is passed on; otherwise the
	 * current list's bounds are reused, and args stays null if none are known. A fragment of the
	 * right type is kept, and no replace is added to the transaction.
	 */
	private void replaceListFragment(int tag, FragmentTransaction ft) {
        FragmentManager fm = getSupportFragmentManager();
		Fragment fragment = fm.findFragmentById(R.id.listContainer);
		
		Bundle args = null;
		if (listLayout == null || listLayout.getVisibility() == View.GONE) {
			LatLngBounds mapBounds = map.getProjection().getVisibleRegion().latLngBounds;
			args = new Bundle();
			args.putParcelable("mapBounds", mapBounds);
		} else if (mapListener != null) {
			LatLngBounds mapBounds = mapListener.getMapBounds();
			if (mapBounds != null) {
				args = new Bundle();
				args.putParcelable("mapBounds", mapBounds);
			}
		}
		
		if (tag == TAG_RELEASES) {
			if (fragment == null || !(fragment instanceof ReleasesListFragment)) {
				fragment = new ReleasesListFragment();
				fragment.setRetainInstance(true);
				fragment.setArguments(args);
				ft.replace(R.id.listContainer, fragment);
			}
		} else if (tag == TAG_FOR_SALE) {
			if (fragment == null || !(fragment instanceof ForSaleListFragment)) {
				fragment = new ForSaleListFragment();
				fragment.setRetainInstance(true);
				fragment.setArguments(args);
				ft.replace(R.id.listContainer, fragment);
			}
		} else if (tag == TAG_FOR_RENT) {
			if (fragment == null || !(fragment instanceof ForRentListFragment)) {
				fragment = new ForRentListFragment();
				fragment.setRetainInstance(true);
				fragment.setArguments(args);
				ft.replace(R.id.listContainer, fragment);
			}
		} else if (tag == TAG_FAVORITES) {
			if (fragment == null || !(fragment instanceof FavoritesListFragment)) {
				fragment = new FavoritesListFragment();
				fragment.setRetainInstance(true);
				fragment.setArguments(args);
				ft.replace(R.id.listContainer, fragment);
			}
		}

		// When the container's fragment is reused, the listener is simply re-pointed at it; the
		// cast assumes every list fragment implements MovingListContract.
		mapListener = (MovingListContract) fragment;
		navigationIndex = tag;
	}

	/**
	 * Drawer rows in three view types: section header (icon -1, type 0), plain item (type 1) and
	 * item with a count badge (type 2). Each getView call inflates a new view.
	 */
	private class DrawerAdapter extends ArrayAdapter<String> {

		private List<Integer> icons;
		private LayoutInflater inflater;

		public DrawerAdapter(Context context, int resourceId, List<String> options, List<Integer> icons) {
			super(context, resourceId, options);

			this.icons = icons;
			this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public boolean areAllItemsEnabled() {
			// false makes the ListView ask isEnabled per row, which is what makes header rows
			// unclickable.
			return false;
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			return getView(position, convertView, parent);
		}

		@Override
		public int getItemViewType(int position) {
			// The TAG values are 1-based, so the 0-based adapter position is bumped by one, as in
			// getView.
			if (position + 1 == MovingActivity.this.TAG_AGENT_CONTACTS
					|| position + 1 == MovingActivity.this.TAG_NOTIFICATIONS) {
				return 2;
			} else {
				return icons.get(position).intValue() == -1 ? 0 : 1;
			}
		}

		@Override
		public int getViewTypeCount() {
			// Matches the three values 0, 1 and 2 that getItemViewType returns.
			return 3;
		}

		@Override
		public boolean isEnabled(int position) {
			// Uses the 0-based adapter position, which does not include the ListView header view.
			return icons.get(position).intValue() != -1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			// Icon and text are read with the 0-based position before it is shifted to the 1-based
			// TAG numbering.
			int icon = icons.get(position).intValue();
			String text = getItem(position);

			position++; // Starting with 1
			if (icon == -1) {
				view = inflater.inflate(R.layout.drawer_list_header, null);
				TextView textView = (TextView) view.findViewById(android.R.id.text1);
				textView.setText(text);
			} else if (position == MovingActivity.this.TAG_NOTIFICATIONS) {
				Drawable d = getResources().getDrawable(icon);
				// setCompoundDrawables draws with the bounds as given, so they are set to the
				// intrinsic size first.
				d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());

				view = inflater.inflate(R.layout.drawer_list_item_count, null);
				TextView textView = (TextView) view.findViewById(android.R.id.text1);
				textView.setText(text);
				textView.setCompoundDrawables(d, null, null, null);
				textView = (TextView) view.findViewById(android.R.id.text2);
				// Shows the activity's count, which onResume refreshes before asking for the rows
				// to be rebuilt.
				textView.setText(String.valueOf(countUserNotification));
			} else if (position == MovingActivity.this.TAG_AGENT_CONTACTS) {
				Drawable d = getResources().getDrawable(icon);
				d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());

				view = inflater.inflate(R.layout.drawer_list_item_count, null);
				TextView textView = (TextView) view.findViewById(android.R.id.text1);
				textView.setText(text);
				textView.setCompoundDrawables(d, null, null, null);
				textView = (TextView) view.findViewById(android.R.id.text2);
				textView.setText(String.valueOf(countAgentContact));
			} else {
				Drawable d = getResources().getDrawable(icon);
				d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());

				TextView textView = (TextView) inflater.inflate(R.layout.drawer_list_item, null);
				textView.setText(text);
				textView.setCompoundDrawables(d, null, null, null);
				view = textView;
			}

			return view;
		}
	}

	/**
	 * Serves both as the map's camera listener and as an animation callback. Every camera change
	 * updates the shared centre in MovingRestContext, and when an animation ends or is cancelled
	 * the list also receives onMapMoved.
	 */
	private class OnCameraChangeListener implements GoogleMap.OnCameraChangeListener, GoogleMap.CancelableCallback {

		@Override
		public void onCameraChange(CameraPosition newPos) {
			LatLng target = newPos.target;

			MovingRestContext movingCtx = MovingRestContext.getInstance();
			movingCtx.setLatitude(target.latitude);
			movingCtx.setLongitude(target.longitude);
		}

		@Override
		public void onCancel() {
			// The callback receives no position, so the map's current camera is read and passed
			// through the same update path.
			onCameraChange(map.getCameraPosition());
			mapListener.onMapMoved();
		}

		@Override
		public void onFinish() {
			onCameraChange(map.getCameraPosition());
			mapListener.onMapMoved();
		}
	}
}
