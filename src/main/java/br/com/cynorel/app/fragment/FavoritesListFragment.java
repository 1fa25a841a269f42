/*
 * Shows the user's saved favorites as a list, and as markers on a Google map that belongs to the
 * host activity. A cursor loader queries the favorites content provider, applying the visit-status
 * and evaluation filter preferences and the chosen sort order. onLoadFinished copies each row into
 * a Favorite in the adapter and then rebuilds the markers, so marker index i always matches
 * adapter position i. In draw mode a finger-drawing overlay sits on the map, and the drawn area's
 * bounding box restricts a second loader. Tapping a thumbnail flips it and toggles that item's
 * selection, which drives an action mode for comparing or locating items; the static dialogs find
 * this fragment in the listContainer slot to delete or re-sort and then reload.
 */
package br.com.cynorel.app.fragment;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.SearchManager;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.view.ActionMode;
import android.support.v7.widget.SearchView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.cynorel.app.CompareActivity;
import br.com.cynorel.app.FavoritesFilterActivity;
import br.com.cynorel.app.MovingActivity;
import br.com.cynorel.app.dialog.AlertSupportDialog;
import br.com.cynorel.app.dialog.SingleChoiceDialog;
import br.com.cynorel.app.dialog.YesNoDialog;
import br.com.cynorel.app.extras.MarkerDrawer;
import br.com.cynorel.app.extras.MovingListContract;
import br.com.cynorel.content.Moving;
import br.com.cynorel.content.QueryBuilder;
import br.com.cynorel.content.model.Favorite;
import br.com.cynorel.content.model.MovingRestContext;
import br.com.cynorel.content.preferences.FavoritesFilterPreferences;
import br.com.cynorel.content.preferences.MovingPreferences;
import br.com.cynorel.lib.R;
import br.com.cynorel.utils.AppUtils;
import br.com.cynorel.utils.FormatUtils;
import br.com.cynorel.utils.GeoBounds;
import br.com.cynorel.utils.LazyImageLoader;
import br.com.cynorel.utils.ToastHelper;
import br.com.cynorel.view.CharacterDrawable;
import br.com.cynorel.view.ListSwipeView;
import br.com.cynorel.view.LoadingPageView;
import br.com.cynorel.view.MapFingerDrawView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class FavoritesListFragment
extends ListFragment 
implements MovingListContract,
		   ListSwipeView.OnSwipeListener,
		   LoaderManager.LoaderCallbacks<Cursor> {
	
	/**
	 * Key for the LatLngBounds held in externalMapBounds, used both in the fragment arguments and
	 * in saved state; when non-null, onDestroy animates the camera back to these bounds.
	 */
	public static final String ARG_MAP_BOUNDS = "mapBounds";
	
	/**
	 * Loader id for every favorite that passes the filter preferences; onLoadFinished switches on
	 * the loader id to choose how rows are copied.
	 */
	private static final int LOADER_LIST = 0;
	
	/**
	 * Loader id for favorites inside the drawn area; it adds latitude and longitude ranges taken
	 * from drawBounds, so it may only start after drawBounds has been set.
	 */
	private static final int LOADER_DRAW = 1;
	
	/**
	 * Request code for the filter screen; onActivityResult reloads and refreshes the filter icon
	 * only when that screen returns RESULT_OK.
	 */
	private static final int REQUEST_FILTER = 100;
	
	/**
	 * The order of this array is fixed by the COLUMN_INDEX_* constants below, and _id is read
	 * directly as column 0. Inserting or reordering a column means shifting every index after it.
	 */
	private static final String[] PROJECTION = {
		"_id",
		"entity",
		"entityId",
		"title",
		"thumbUrl",
		"neighborhood",
		"city",
		"area",
		"bedrooms",
		"vacancies",
		"price",
		"latitude",
		"longitude",
		"visited"
	};
	
	private static final int COLUMN_INDEX_ENTITY = 1;
	
	private static final int COLUMN_INDEX_ENTITY_ID = 2;
	
	private static final int COLUMN_INDEX_TITLE = 3;
	
	private static final int COLUMN_INDEX_THUMB_URL = 4;
	
	private static final int COLUMN_INDEX_NEIGHBORHOOD = 5;
	
	private static final int COLUMN_INDEX_CITY = 6;
	
	private static final int COLUMN_INDEX_AREA = 7;
	
	private static final int COLUMN_INDEX_BEDROOMS = 8;
	
	private static final int COLUMN_INDEX_VACANCIES = 9;
	
	private static final int COLUMN_INDEX_PRICE = 10;
	
	private static final int COLUMN_INDEX_LATITUDE = 11;
	
	private static final int COLUMN_INDEX_LONGITUDE = 12;
	
	private static final int COLUMN_INDEX_VISITED = 13;
	
	/**
	 * True from createDrawMode until destroyDrawMode. It lives on the fragment instance, so
	 * onActivityCreated can restore the draw button icon and the polygon when the views are
	 * rebuilt.
	 */
	private boolean drawerMode = false;
	
	/**
	 * Read once in onCreate. When true, each marker gets its own bitmap drawn from its price and
	 * entity; otherwise every marker shares the default pin icon.
	 */
	private boolean pinPrice;
	
	/**
	 * Pixel padding passed with every newLatLngBounds camera update, so markers at the edge are
	 * not clipped.
	 */
	private int mapPadding;
	
	/**
	 * One entry of sort_favorites_values, handed to the query as its sort order; SortDialog
	 * replaces it and reloads.
	 */
	private String sortOrder;
	
	private TextView recordsView, recordsMapView;
	
	private TextView showingView, showingMapView;
	
	/**
	 * Header texts captured in onSaveInstanceState and written back in onActivityCreated when the
	 * fragment instance is kept but its views are recreated.
	 */
	private CharSequence textRecords, textShowin;
	
	/**
	 * Non-null while at least one item is checked; set and cleared by setActionMode and cleared
	 * again by onDestroyActionMode.
	 */
	private ActionMode actionMode;
	
	private LoadingPageView loadingView;

	private View progressLayout;
	
	/**
	 * Bounds supplied by the host through the arguments, saved state or onMapLoaded; getMapBounds
	 * returns them, and onActivityCreated starts the first load only when they are known.
	 */
	private LatLngBounds externalMapBounds;
	
	/**
	 * Bounds enclosing every current marker, built by createMapMarkers. clearMapMarkers does not
	 * reset it, so it keeps the last value after the list empties.
	 */
	private LatLngBounds mapBounds;

	private ListAdapter adapter;
	
	private MenuItem filterMenu;
	
	private GoogleMap map;
	
	/**
	 * markers[i] is the marker for adapter item i, and markersMap maps a marker id back to that
	 * index; both are null whenever no markers exist.
	 */
	private Marker[] markers;
	
	private Hashtable<String, Integer> markersMap;
	
	/**
	 * Marker whose info window was built last; onMapSizeChanged hides it when the map closes.
	 */
	private Marker markerOpened;
	
	/**
	 * Bounding box of the drawn polygon; null outside draw mode and before a valid drawing, which
	 * restartLoader checks before starting LOADER_DRAW.
	 */
	private GeoBounds drawBounds;

	private MapFingerDrawView fingerView;

	private Polygon polygon;
	
	/**
	 * Resolves the tapped marker to its adapter position through markersMap, then opens the detail
	 * screen for that favorite's entity and entityId.
	 */
	private GoogleMap.OnInfoWindowClickListener infoWindowClickListener = new GoogleMap.OnInfoWindowClickListener() {
		@Override
		public void onInfoWindowClick(Marker marker) {
			int position = markersMap.get(marker.getId());
			Favorite e = adapter.getItem(position);
			AppUtils.startViewActivity(getActivity(), e.entity, e.entityId);
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setHasOptionsMenu(true);
		
		MovingRestContext.getInstance().setEntity(-1);
		
		Activity activity = getActivity();
		MovingPreferences preferences = MovingPreferences.getInstance(activity);
		pinPrice = preferences.getMapPinType(activity).equals("price");
		Resources res = getResources();
		// The stored sort preference is an index into the values array; for example, index 2 picks
		// the third sort value.
		sortOrder = res.getStringArray(R.array.sort_favorites_values)[preferences.getSortFavorites(activity)];
		mapPadding = (int) res.getDimension(R.dimen.map_bounds_padding);
		// The adapter is created once per fragment instance, so its items outlive view recreation;
		// onActivityCreated uses its count to redraw markers without reloading.
		adapter = new ListAdapter(activity, R.layout.favorites_item, new ArrayList<Favorite>());
		// On a fresh start the bounds come from the arguments, which may be missing; after
		// recreation they come from the saved state written in onSaveInstanceState.
		if (savedInstanceState == null) {
			Bundle args = getArguments();
			externalMapBounds = args != null ? (LatLngBounds) args.getParcelable(ARG_MAP_BOUNDS) : null;
		}
		else {
			externalMapBounds = savedInstanceState.getParcelable(ARG_MAP_BOUNDS);
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Activity activity = getActivity();
		
		// The button icon shows what the next tap does: the gesture icon enters draw mode, and the
		// delete icon leaves it and reloads the full list.
		ImageButton drawButton = (ImageButton) activity.findViewById(R.id.drawButton);
		drawButton.setImageResource(R.drawable.ic_body_gesture);
		drawButton.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (drawerMode) {
					((ImageButton)v).setImageResource(R.drawable.ic_body_gesture);
					destroyDrawMode();
				}
				else {
					((ImageButton)v).setImageResource(R.drawable.ic_delete);
					createDrawMode();
				}
			}
		});
		
		// The header is inflated without a parent. When the map can be closed, tapping the header
		// asks the host activity to open the map.
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View totalView = inflater.inflate(R.layout.results_list_item_2, null);
		if (!getResources().getBoolean(R.bool.map_always_open)) {
			totalView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((MovingActivity)getActivity()).mapOpen();
				}
			});
		}
		
		loadingView = new LoadingPageView(activity);
		
		// Header and footer are added before setAdapter, as older ListView versions require. They
		// shift list positions by one, which onListItemClick accounts for.
		ListView listView = getListView();
		// The adapter also listens for scroll state changes, so it can put off thumbnail downloads
		// until scrolling stops.
		listView.setOnScrollListener(adapter);
		listView.addHeaderView(totalView);
		listView.addFooterView(loadingView);
		listView.setAdapter(adapter);
		
		// The progress layout and the map text views live in the activity layout and may be
		// absent, hence the null checks where they are used.
		progressLayout = activity.findViewById(R.id.progressLayout);
		
		recordsMapView = (TextView) activity.findViewById(R.id.recordsMapView);
		showingMapView = (TextView) activity.findViewById(R.id.showingMapView);
		
		recordsView = (TextView) totalView.findViewById(R.id.recordsView);
		showingView = (TextView) totalView.findViewById(R.id.showingView);
		
		// Map listeners are set each time the views are rebuilt, because the info adapter and
		// click listener read this fragment's markersMap and adapter.
		map = ((SupportMapFragment)this.getFragmentManager().findFragmentById(R.id.map)).getMap();
		map.setInfoWindowAdapter(new InfoAdapter());
		map.setOnInfoWindowClickListener(infoWindowClickListener);
		
		// Restoring the screen: in draw mode, either reopen the drawing overlay or redraw the
		// polygon and its markers; otherwise, redraw markers from items already loaded; otherwise,
		// start the first load only when the camera has a non-zero latitude and external bounds
		// are known, and leave later loads to onMapLoaded.
		if (drawerMode) {
			drawButton.setImageResource(R.drawable.ic_delete);
			setRecordsViewText(textRecords);
			setShowingViewText(textShowin);
			if (polygon == null) {
				createDrawMode();
			}
			else {
				createMapMarkers();
				// A new polygon is added to the current map, copying stroke, fill and points from
				// the previous Polygon object.
				polygon = map.addPolygon(new PolygonOptions()
					.strokeWidth(polygon.getStrokeWidth())
					.strokeColor(polygon.getStrokeColor())
					.fillColor(polygon.getFillColor())
					.addAll(polygon.getPoints())
				);
			}
		}
		else if (adapter.getCount() > 0) {
			createMapMarkers();
			setRecordsViewText(textRecords);
			setShowingViewText(textShowin);
		}
		else if (map.getCameraPosition().target.latitude != 0 && externalMapBounds != null) {
			// initLoader reuses an existing LOADER_LIST if one is already running, rather than
			// starting a new query.
			getLoaderManager().initLoader(LOADER_LIST, null, this);
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		switch (requestCode) {
			case REQUEST_FILTER:
				if (resultCode == Activity.RESULT_OK) {
					restartLoader();
					changeFilterIcon();
				}
			break;
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The swipe gesture that opens the map is wired only when the map is not always open.
		View view = inflater.inflate(R.layout.simple_list_swipe, container, false);
		if (!getResources().getBoolean(R.bool.map_always_open)) {
			ListSwipeView list = (ListSwipeView) view.findViewById(android.R.id.list);
			list.setOnSwipeListener(this);
		}
		return view;
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The progress layout is shown here and hidden again at the end of onLoadFinished.
		if (progressLayout != null) {
			progressLayout.setVisibility(View.VISIBLE);
		}
		
		Activity activity = getActivity();
		FavoritesFilterPreferences preferences = FavoritesFilterPreferences.getInstance(activity);
		QueryBuilder query = new QueryBuilder(Moving.FavoriteDB.getContentUri(activity), PROJECTION);
		
		// skip favorites already marked for deletion
		query.buildNE("syncStatus", String.valueOf(Moving.FavoriteDB.SYNC_STATUS_DELETED));
		// The draw loader adds a latitude range from south to north and a longitude range from
		// west to east. For example, south -23.6 and north -23.5 limit latitude to that band.
		if (id == LOADER_DRAW) {
			query.buildBetween(
					"latitude",
					String.valueOf(drawBounds.south),
					String.valueOf(drawBounds.north));
			query.buildBetween(
					"longitude",
					String.valueOf(drawBounds.west),
					String.valueOf(drawBounds.east));
		}
		
		// Any visit-status value other than the two handled here adds no condition, so both
		// visited and unvisited favorites are returned.
		switch (preferences.getVisitStatus()) {
			case FavoritesFilterPreferences.INDEX_VISIT_STATUS_YES: // visited only
				query.buildEQ("visited", "1");
			break;
			case FavoritesFilterPreferences.INDEX_VISIT_STATUS_NOT: // not visited only
				query.buildEQ("visited", "0");
			break;
		}
		
		// Evaluation limits at the ends of the 0 to 5 scale add no condition. For example, min 0
		// and max 5 filter nothing, while min 2.5 adds visitEvaluation >= 2.5.
		float evaluationMin = preferences.getEvaluationMin();
		float evaluationMax = preferences.getEvaluationMax();
		if (evaluationMin > 0) {
			query.buildGE("visitEvaluation", String.valueOf(evaluationMin));
		}
		if (evaluationMax < 5) {
			query.buildLE("visitEvaluation", String.valueOf(evaluationMax));
		}

		query.setSortOrder(sortOrder);
		
		return query.queryLoader(activity);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.moving_item, menu);
		filterMenu = menu.findItem(R.id.menu_filter);
		// Runs after filterMenu is assigned, because changeFilterIcon does nothing while
		// filterMenu is null.
		changeFilterIcon();
		
		Activity activity = getActivity();
		MenuItem searchItem = menu.findItem(R.id.menu_search);
		SearchManager searchManager = (SearchManager) activity.getSystemService(Context.SEARCH_SERVICE);
		SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		searchView.setSearchableInfo(searchManager.getSearchableInfo(activity.getComponentName()));
	}

	@Override
	public void onDestroy() {
		// Removes this fragment's markers from the shared map and empties the adapter, then moves
		// the camera back to the host's bounds with no padding.
		super.onDestroy();
		clearMapMarkers();
		adapter.clear();
		if (externalMapBounds != null) {
			map.animateCamera(CameraUpdateFactory.newLatLngBounds(externalMapBounds, 0));
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// position 0 is the header view, and the one after the items the footer
		if (position >= 1 && position <= adapter.getCount()) {
			Favorite e = adapter.getItem(position - 1);
			AppUtils.startViewActivity(getActivity(), e.entity, e.entityId);
		}
	}

	@Override
	public void onListSwipe() {
		((MovingActivity)getActivity()).mapOpen();
	}
	
	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
		// A null cursor is treated as an empty result.
		int count = data == null ? 0 : data.getCount();
		
		// Markers are cleared before the adapter, so markers and markersMap never index into a
		// different list.
		clearMapMarkers();
		adapter.clear();
		
		switch (loader.getId()) {
			// Every row is copied into a Favorite, so the adapter keeps no reference to the
			// cursor.
			case LOADER_LIST: {
				if (count > 0) {
					ArrayList<Favorite> list = new ArrayList<Favorite>(count);
					Favorite e;
					for (int i = 0; i < count; i++) {
						data.moveToPosition(i);
						
						e = new Favorite();
						e.id = data.getLong(0);
						e.entity = data.getInt(COLUMN_INDEX_ENTITY);
						e.entityId = data.getLong(COLUMN_INDEX_ENTITY_ID);
						e.title = data.getString(COLUMN_INDEX_TITLE);
						e.thumbUrl = data.getString(COLUMN_INDEX_THUMB_URL);
						e.neighborhood = data.getString(COLUMN_INDEX_NEIGHBORHOOD);
						e.city = data.getString(COLUMN_INDEX_CITY);
						e.area = data.getString(COLUMN_INDEX_AREA);
						e.bedrooms = data.getString(COLUMN_INDEX_BEDROOMS);
						e.vacancies = data.getString(COLUMN_INDEX_VACANCIES);
						e.price = data.getDouble(COLUMN_INDEX_PRICE);
						e.latitude = data.getDouble(COLUMN_INDEX_LATITUDE);
						e.longitude = data.getDouble(COLUMN_INDEX_LONGITUDE);
						e.visited = data.getInt(COLUMN_INDEX_VISITED) > 0;
						
						list.add(e);
					}
					adapter.addAll(list);
					
					createMapMarkers();
					
					// A newLatLngBounds update with padding needs the map to be laid out, so it
					// waits for the map-loaded callback. A single favorite would give a zero-size
					// box, so the camera only centers on it.
					if (count > 1) {
						map.setOnMapLoadedCallback(new GoogleMap.OnMapLoadedCallback() {
							@Override
							public void onMapLoaded() {
								map.animateCamera(CameraUpdateFactory.newLatLngBounds(mapBounds, mapPadding));
							}
						});
					}
					else {
						map.animateCamera(CameraUpdateFactory.newLatLng(mapBounds.getCenter()));
					}
				}
				setShowingViewText(R.string.Showing_all_favorites);
			} break;
			// The query range is already the bounding box; each row is also checked with
			// drawBounds.contains, and rows where that is false are skipped.
			case LOADER_DRAW: {
				if (count > 0) {
					ArrayList<Favorite> list = new ArrayList<Favorite>(count);
					Favorite e;
					for (int i = 0; i < count; i++) {
						data.moveToPosition(i);
						
						double latitude = data.getDouble(COLUMN_INDEX_LATITUDE);
						double longitude = data.getDouble(COLUMN_INDEX_LONGITUDE);
						LatLng point = new LatLng(latitude, longitude);
						if (drawBounds.contains(point)) {
							e = new Favorite();
							
							e.id = data.getLong(0);
							e.entity = data.getInt(COLUMN_INDEX_ENTITY);
							e.entityId = data.getLong(COLUMN_INDEX_ENTITY_ID);
							e.title = data.getString(COLUMN_INDEX_TITLE);
							e.thumbUrl = data.getString(COLUMN_INDEX_THUMB_URL);
							e.neighborhood = data.getString(COLUMN_INDEX_NEIGHBORHOOD);
							e.city = data.getString(COLUMN_INDEX_CITY);
							e.area = data.getString(COLUMN_INDEX_AREA);
							e.bedrooms = data.getString(COLUMN_INDEX_BEDROOMS);
							e.vacancies = data.getString(COLUMN_INDEX_VACANCIES);
							e.price = data.getDouble(COLUMN_INDEX_PRICE);
							e.latitude = latitude;
							e.longitude = longitude;
							e.visited = data.getInt(COLUMN_INDEX_VISITED) > 0;
							
							list.add(e);
						}
					}
					adapter.addAll(list);
					
					createMapMarkers();
				}
				setShowingViewText(R.string.Drawing_mode);
			} break;
		}
		
		// The count is taken from the adapter, because the draw branch may skip rows; for example,
		// 10 rows with 4 kept gives the plural text for 4.
		count = adapter.getCount();
		if (count > 0) {
			String n_favorites_found = getResources().getQuantityString(R.plurals.n_favorites_found, count, count);
			setRecordsViewText(n_favorites_found);
		}
		else {
			setRecordsViewText(R.string.No_favorite_found);
		}
		
		// Hides the footer's loading indicator after any load, including an empty one.
		loadingView.gone();
		
		if (progressLayout != null) {
			progressLayout.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
	}
	
	@Override
	public void onMapLoaded(LatLngBounds mapBounds) {
		// Called by the host with its visible bounds. It stores them and restarts LOADER_LIST
		// whatever the current mode, replacing whatever list was loaded.
		externalMapBounds = mapBounds;
		getLoaderManager().restartLoader(LOADER_LIST, null, this);
	}
	
	@Override
	public void onMapMoved() {
	}

	@Override
	public void onMapSizeChanged(boolean closing) {
		// Refits the camera whenever the map is resized. Only when the map is closing is the open
		// info window hidden and forgotten.
		changeMapZoomByBounds();
		if (markerOpened != null && closing) {
			markerOpened.hideInfoWindow();
			markerOpened = null;
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns false for items it does not handle, so the activity and other fragments may
		// handle them.
		boolean handled = true;
		
		int itemId = item.getItemId();
		if (itemId == R.id.menu_filter) {
			Intent filterActivity = new Intent(getActivity(), FavoritesFilterActivity.class);
			startActivityForResult(filterActivity, REQUEST_FILTER);
		}
		else if (itemId == R.id.menu_sort) {
			Activity activity = getActivity();
			MovingPreferences preferences = MovingPreferences.getInstance(activity);
			
			SortDialog sd = new SortDialog();
			// Opens the sort dialog with the stored sort index preselected; SortDialog applies the
			// choice.
			sd.setArguments(R.string.Sort_by, R.array.sort_favorites, preferences.getSortFavorites(activity));
			sd.show(getFragmentManager(), "dialog");
		}
		else {
			handled = false;
		}
		
		return handled;
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The header texts are copied into fields rather than the bundle, so they survive only
		// while this fragment instance is kept.
		textRecords = recordsView.getText();
		textShowin = showingView.getText();
		
		outState.putParcelable(ARG_MAP_BOUNDS, externalMapBounds);
	}
	
	@Override
	public LatLngBounds getMapBounds() {
		return externalMapBounds;
	}

	private void changeFilterIcon() {
		if (filterMenu != null) {
			FavoritesFilterPreferences preferences = FavoritesFilterPreferences.getInstance(getActivity());
			// The filter icon is highlighted when a visit status is selected or the evaluation
			// range is narrower than 0 to 5; the same test decides which conditions onCreateLoader
			// adds.
			boolean hasFilter = true;
			if (preferences.getVisitStatus() == FavoritesFilterPreferences.INDEX_VISIT_STATUS_YES
					|| preferences.getVisitStatus() == FavoritesFilterPreferences.INDEX_VISIT_STATUS_NOT
					|| preferences.getEvaluationMin() > 0 
					|| preferences.getEvaluationMax() < 5) {
				hasFilter = true;
			}
			else {
				hasFilter = false;
			}
			filterMenu.setIcon(hasFilter ? R.drawable.ic_action_filter_selected : R.drawable.ic_action_filter);
		}
	}

	/**
	 * Camera target, in order of priority: the drawn area; otherwise the bounds of all markers;
	 * and when at most one item is loaded, just the center of mapBounds.
	 */
	private void changeMapZoomByBounds() {
		if (drawBounds != null) {
			LatLng southwest = new LatLng(drawBounds.south, drawBounds.west);
			LatLng northeast = new LatLng(drawBounds.north, drawBounds.east);
			LatLngBounds bounds = new LatLngBounds(southwest, northeast);
			map.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, mapPadding));
		}
		else if (mapBounds != null) {
			if (adapter.getCount() > 1) {
				map.animateCamera(CameraUpdateFactory.newLatLngBounds(mapBounds, mapPadding));
			}
			else {
				map.animateCamera(CameraUpdateFactory.newLatLng(mapBounds.getCenter()));
			}
		}
	}

	/**
	 * Removes every marker from the map and drops the index lookup; mapBounds is kept.
	 */
	private void clearMapMarkers() {
		if (markers != null) {
			for (Marker marker : markers) {
				marker.remove();
			}
			markers = null;
			markersMap = null;
		}
	}
	
	private void createDrawMode() {
		// Entering draw mode empties the list and the map before anything is drawn.
		clearMapMarkers();
		adapter.clear();
		
		drawerMode = true;
		
		setRecordsViewText(R.string.Drawing_mode);
		setShowingViewText(R.string.Draw_area_over_map);
		
		Activity activity = getActivity();
		Fragment fragment = this.getFragmentManager().findFragmentById(R.id.map);
		View fragmentView = fragment.getView();
		
		fingerView = new MapFingerDrawView(activity);
		fingerView.prepare(map);
		fingerView.setOnDrawListener(new MapFingerDrawView.OnDrawListener() {
			@Override
			public void onDrawFinished(List<LatLng> points) {
				Activity activity = getActivity();
				// A polygon needs at least 3 points. With fewer, a toast is shown and the overlay
				// stays for another try; drawerMode stays true either way.
				if (points.size() >= 3) {
					Resources res = getResources();
					polygon = map.addPolygon(new PolygonOptions()
						.strokeWidth(res.getDimension(R.dimen.map_route_width))
						.strokeColor(res.getColor(R.color.map_draw))
						.fillColor(res.getColor(R.color.map_draw_fill))
						.addAll(points)
					);
					
					// The bounding box is grown point by point over every drawn vertex, and it
					// becomes the range used by LOADER_DRAW.
					drawBounds = new GeoBounds();
					for (LatLng point : points) {
						drawBounds.add(point);
					}
					
					ViewGroup viewGroup = (ViewGroup) activity.findViewById(R.id.movingLayout);
					viewGroup.removeView(fingerView);
					fingerView = null;
					getLoaderManager().restartLoader(LOADER_DRAW, null, FavoritesListFragment.this);
				}
				else {
					ToastHelper.show(activity, R.string.error_invalid_drawing, Toast.LENGTH_SHORT);
				}
			}
		});
		
		// place the drawing overlay right above the map
		ViewGroup viewGroup = (ViewGroup) activity.findViewById(R.id.movingLayout);
		// Adding the overlay at the map view's index + 1 places it right after the map in child
		// order, so it is drawn on top. Sharing the map's layout params makes it cover the same
		// area.
		int index = viewGroup.indexOfChild(fragmentView);
		viewGroup.addView(fingerView, index + 1, fragmentView.getLayoutParams());
	}

	/**
	 * Markers are added in adapter order, so markers[i] and the markersMap value i both point to
	 * adapter item i. The bounds include every marker position.
	 */
	private void createMapMarkers() {
		int count = adapter.getCount();
		if (count > 0) {
			LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
			
			markers = new Marker[count];
			markersMap = new Hashtable<String, Integer>(count);
			
			MarkerDrawer markerDrawer = MarkerDrawer.getInstance(getActivity());
			
			BitmapDescriptor bmpDesc = null;
			// Without price pins one icon descriptor is built once and shared by every marker;
			// with price pins a bitmap is drawn for each favorite.
			if (!pinPrice) {
				bmpDesc = BitmapDescriptorFactory.fromResource(R.drawable.ic_map_default);
			}
			
			LatLng position;
			Favorite e;
			for (int i = 0; i < count; i++) {
				e = adapter.getItem(i);
				if (pinPrice) {
					Bitmap bmp = markerDrawer.draw(e.price, e.entity);
					bmpDesc = BitmapDescriptorFactory.fromBitmap(bmp);
				}
				position = new LatLng(e.latitude, e.longitude);
				boundsBuilder.include(position);
				markers[i] = map.addMarker(new MarkerOptions()
					.position(position)
					.icon(bmpDesc)
				);
				markersMap.put(markers[i].getId(), i);
			}
			mapBounds = boundsBuilder.build();
		}
	}
	
	/**
	 * Leaving draw mode removes the polygon and any open overlay, clears drawBounds so
	 * changeMapZoomByBounds falls back to mapBounds, and reloads the full list.
	 */
	private void destroyDrawMode() {
		drawerMode = false;
		drawBounds = null;
		
		if (polygon != null) {
			polygon.remove();
			polygon = null;
		}
		
		if (fingerView != null) {
			Activity activity = getActivity();
			ViewGroup viewGroup = (ViewGroup) activity.findViewById(R.id.movingLayout);
			viewGroup.removeView(fingerView);
			fingerView = null;
		}
		
		getLoaderManager().restartLoader(LOADER_LIST, null, this);
	}

	private void restartLoader() {
		// After a filter, sort or delete, the loader for the current mode is restarted.
		if (!drawerMode) {
			getLoaderManager().restartLoader(LOADER_LIST, null, this);
		}
		// with no area drawn yet there is nothing to search
		else if (drawBounds != null) {
			getLoaderManager().restartLoader(LOADER_DRAW, null, this);
		}
	}
	
	/**
	 * Each header text is also mirrored to the matching map text view when the layout has one.
	 */
	private void setRecordsViewText(int resid) {
		recordsView.setText(resid);
		if (recordsMapView != null) {
			recordsMapView.setText(resid);
		}
	}

	private void setRecordsViewText(CharSequence text) {
		recordsView.setText(text);
		if (recordsMapView != null) {
			recordsMapView.setText(text);
		}
	}

	private void setShowingViewText(int resid) {
		showingView.setText(resid);
		if (showingMapView != null) {
			showingMapView.setText(resid);
		}
	}
	
	private void setShowingViewText(CharSequence text) {
		showingView.setText(text);
		if (showingMapView != null) {
			showingMapView.setText(text);
		}
	}
	
	/**
	 * Deletes the favorites checked in the list fragment found in the listContainer slot, then
	 * reloads it. Rows that are only flagged are hidden by the syncStatus condition in
	 * onCreateLoader.
	 */
	public static class AskDeleteDialog extends YesNoDialog {
		@Override
		public void onYes(DialogInterface dialog, int whichButton) {
			FragmentManager fragmentManager = getFragmentManager();
			FavoritesListFragment list = (FavoritesListFragment) fragmentManager.findFragmentById(R.id.listContainer);
			
			// without a user account the favorites are deleted right away,
			// otherwise they are only marked as deleted
			AccountManager accountManager = AccountManager.get(getActivity());
			Account[] accounts = accountManager.getAccountsByType(getString(R.string.account_user_type));
			boolean remove = false;
			// A null or empty account array means the favorites are deleted at once.
			if (accounts == null || accounts.length < 1) {
				remove = true;
			}
			
			ContentValues values = null;
			if (!remove) {
				values = new ContentValues();
				values.put("syncStatus", Integer.valueOf(Moving.FavoriteDB.SYNC_STATUS_DELETED));
			}
			
			ContentResolver resolver = getActivity().getContentResolver();
			Uri contentUri = Moving.FavoriteDB.getContentUri(getActivity());
			// The ListView returns row ids through the adapter's stable getItemId, so each id is a
			// favorite's _id and can be appended to the content URI.
			long[] ids = list.getListView().getCheckedItemIds();
			Uri uri;
			for (long id : ids) {
				uri = ContentUris.withAppendedId(contentUri, id);
				if (remove) {
					resolver.delete(uri, null, null);
				}
				else {
					resolver.update(uri, values, null, null);
				}
			}

			list.restartLoader();
			
			dialog.dismiss();
		}
	}
	
	/**
	 * getInfoWindow returns null, so the map draws its default frame around the view from
	 * getInfoContents. Each call also records the marker in markerOpened.
	 */
	private class InfoAdapter implements GoogleMap.InfoWindowAdapter {
		private LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		public InfoAdapter() {
		}

		@Override
		public View getInfoContents(Marker marker) {
			View view = inflater.inflate(R.layout.moving_info, null);
			
			// The marker id is turned back into an adapter position through markersMap, which
			// createMapMarkers fills in the same order as the adapter.
			int position = markersMap.get(marker.getId());
			Favorite item = adapter.getItem(position);
			Context context = getActivity();
			
			String formatedBedroom = FormatUtils.formatBedroom(context, item.bedrooms);
			String formatedVacancy = FormatUtils.formatVacancy(context, item.vacancies);
			String info1 = FormatUtils.contact(" - ", item.neighborhood, item.city);
			String info2 = FormatUtils.contact(",  ", item.area, formatedBedroom, formatedVacancy);
			String price = FormatUtils.formatPrice(context, item.price);

			((TextView) view.findViewById(R.id.titleText)).setText(item.title);
			((TextView) view.findViewById(R.id.info1Text)).setText(info1);
			((TextView) view.findViewById(R.id.info2Text)).setText(info2);
			((TextView) view.findViewById(R.id.priceText)).setText(price);
			
			markerOpened = marker;
			
			return view;
		}
		
		@Override
		public View getInfoWindow(Marker marker) {
			return null;
		}
	}
	
	/**
	 * Builds list rows for favorites and handles the thumbnail flip that toggles selection. It
	 * also defers thumbnail loads while the list is scrolling.
	 */
	private class ListAdapter 
	extends ArrayAdapter<Favorite> 
	implements AbsListView.OnScrollListener {

		private LayoutInflater inflater;
		private LazyImageLoader imageLoader;
		private CharacterDrawable check;
		private Animation animation1;
		private Animation animation2;
		/**
		 * Number of checked items, raised and lowered by setCount after each flip and reset to 0
		 * when the action mode ends.
		 */
		private int checkedCount;
		/**
		 * Padding captured from the first inflated row and reapplied after setBackgroundResource,
		 * since setting a background drawable can replace a view's padding.
		 */
		private int paddingTop;
		private int paddingLeft;
		private boolean scrolling = false;
		/**
		 * The image being flipped; it is shared between the click listener and the animation
		 * listener, so only the latest flip is tracked.
		 */
		private ImageView ivFlip;
		
		public ListAdapter(
				Context context, 
				int resource, 
				List<Favorite> objects) {
			super(context, resource, objects);
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			imageLoader = LazyImageLoader.getInstance(context);
			

			animation1 = AnimationUtils.loadAnimation(context, R.anim.to_middle);
			animation2 = AnimationUtils.loadAnimation(context, R.anim.from_middle);
			
			Resources res = getResources();
			int colorThumb = res.getColor(R.color.thumb_checked);
			int colorThumbText = res.getColor(R.color.thumb_checked_text);
			check = new CharacterDrawable('\u2713', colorThumb, colorThumbText);
			
			checkedCount = 0;
		}
		
		@SuppressLint("NewApi")
		@Override
		public void addAll(Collection<? extends Favorite> collection) {
			// ArrayAdapter.addAll(Collection) only exists above GINGERBREAD_MR1, so older
			// platforms add the items one at a time.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
				super.addAll(collection);
			}
			else {
				Iterator<? extends Favorite> iterator = collection.iterator();
				while (iterator.hasNext()) {
					super.add(iterator.next());
				}
			}
		}
		
		@Override
		public long getItemId(int position) {
			// Stable ids are the favorite row ids, which getCheckedItemIds in AskDeleteDialog
			// depends on.
			return getItem(position).id;
		}
		
		@Override
		public boolean hasStableIds() {
			return true;
		}
		
		@Override
		public View getView(
				int position, 
				View view, 
				ViewGroup parent) {
			Context context = getContext();
			Favorite item = getItem(position);
			
			if (view == null) {
				view = inflater.inflate(R.layout.favorites_item, parent, false);
				paddingTop = view.getPaddingTop();
				paddingLeft = view.getPaddingLeft();
			}
			
			ImageView imageView = (ImageView)view.findViewById(R.id.thumbView);
			// The position tag under R.id.image lets the click listener find the item. The plain
			// tag holds a thumbnail URL waiting to load, or null.
			imageView.setTag(R.id.image, position);
			imageView.setOnClickListener(imageViewClickListerner);
			
			// Checked rows show the check mark and clear the pending URL, so the idle scroll
			// handler will not replace the mark with a thumbnail.
			if (item.checked) {
				view.setBackgroundColor(getResources().getColor(R.color.list_activated));
				imageView.setImageDrawable(check);
				imageView.setTag(null);
			}
			else {
				view.setBackgroundResource(R.drawable.moving_item_background_white);
				view.setPadding(paddingLeft, paddingTop, paddingLeft, paddingTop);
				if (!scrolling) {
					if (item.thumbUrl != null) {
						imageLoader.displayImage(item.thumbUrl, imageView);
					}
					else {
						imageView.setImageResource(android.R.color.transparent);
					}
				}
				else {
					// defer loading the thumbnail until scrolling stops
					imageView.setImageResource(android.R.color.transparent);
					// The URL is parked in the tag and loaded by onScrollStateChanged once the
					// list goes idle.
					imageView.setTag(item.thumbUrl);
				}
			}
			
			String formatedArea = FormatUtils.formatArea(context, item.area);
			String formatedBedroom = FormatUtils.formatBedroom(context, item.bedrooms);
			String formatedVacancy = FormatUtils.formatVacancy(context, item.vacancies);
			String info1 = FormatUtils.contact(" - ", item.neighborhood, item.city);
			String info2 = FormatUtils.contact(",  ", formatedArea, formatedBedroom, formatedVacancy);
			String price = FormatUtils.formatPrice(context, item.price);
			
			((TextView) view.findViewById(R.id.titleText)).setText(item.title);
			((TextView) view.findViewById(R.id.info1Text)).setText(info1);
			((TextView) view.findViewById(R.id.info2Text)).setText(info2);
			((TextView) view.findViewById(R.id.priceText)).setText(price);
			
			view.findViewById(R.id.visitedLabel)
				.setVisibility(item.visited ? View.VISIBLE : View.GONE);
			
			return view;
		}
		
		@Override
		public void onScroll(
				AbsListView view, 
				int firstVisibleItem, 
				int visibleItemCount, 
				int totalItemCount) {
		}
		
		@Override
		public void onScrollStateChanged(
				AbsListView view, 
				int scrollState) {
			// When scrolling stops, a thumbnail is loaded for each visible row that has a URL in
			// its tag. Header and footer have no thumbView, hence the null check.
			switch (scrollState) {
				case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
					scrolling = false;
					int count = view.getChildCount();
					ImageView imageView;
					String thumbUrl;
					for (int i = 0; i < count; i++) {
						imageView = (ImageView)view.getChildAt(i).findViewById(R.id.thumbView);
						if (imageView != null) {
							thumbUrl = (String)imageView.getTag();
							if (thumbUrl != null) {
								imageLoader.displayImage(thumbUrl, imageView);
							}
						}
					}
				break;
				case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
					scrolling = true;
				break;
				case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
					scrolling = true;
				break;
			}
		}
		
		/**
		 * One listener, capturing the tapped item, is attached to both shared animations. Each tap
		 * replaces it, so it always acts on the last tapped item.
		 */
		private void setAnimListners(final Favorite item) {
			Animation.AnimationListener animListner = new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {}

				@Override
				public void onAnimationRepeat(Animation animation) {}

				@Override
				public void onAnimationEnd(Animation animation) {
					// first half of the flip swaps the image, second half toggles the selection
					if (animation == animation1) {
						if (item.checked) {
							if (item.thumbUrl != null) {
								imageLoader.displayImage(item.thumbUrl, ivFlip);
							}
							else {
								ivFlip.setImageResource(android.R.color.transparent);
							}
						}
						else {
							ivFlip.setImageDrawable(check);
						}
						ivFlip.setAnimation(animation2);
						ivFlip.startAnimation(animation2);
					}
					else {
						item.checked = !item.checked;
						setCount();
						setActionMode();
					}
				}

				// The action mode starts on the first selection, finishes when the count reaches 0
				// and otherwise has its title updated. The final notifyDataSetChanged redraws row
				// backgrounds.
				private void setActionMode() {
					if (checkedCount > 0) {
						if (actionMode == null) {
							AppCompatActivity activity = (AppCompatActivity) getActivity();
							actionMode = activity.startSupportActionMode(new ListActionMode());
						}
					}
					else if (actionMode != null) {
						actionMode.finish();
						actionMode = null;
					}

					if (actionMode != null) {
						Resources res = getResources();
						String n_items_selected = res.getQuantityString(R.plurals.n_items_selected, checkedCount, checkedCount);
						actionMode.setTitle(n_items_selected);
					}
					
					notifyDataSetChanged();
				}

				// Keeps checkedCount in step with the toggled flag; the decrement is skipped at
				// zero, so the count never goes negative.
				private void setCount() {
					if (item.checked) {
						checkedCount++;
					}
					else if (checkedCount != 0) {
						checkedCount--;
					}
				}
			};

			animation1.setAnimationListener(animListner);
			animation2.setAnimationListener(animListner);
		}
		
		private View.OnClickListener imageViewClickListerner = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ivFlip = (ImageView)v;
				// Any running flip is cancelled before a new one starts on this image.
				ivFlip.clearAnimation();
				ivFlip.setAnimation(animation1);
				ivFlip.startAnimation(animation1);
				setAnimListners(getItem((Integer)v.getTag(R.id.image)));
			}
		};
		
		public final class ListActionMode 
		implements ActionMode.Callback { 
			@Override
			public boolean onActionItemClicked(
					ActionMode mode,
					MenuItem item) {
				boolean handled = true;
				
				int itemId = item.getItemId();
				if (itemId == R.id.menu_compare) {
					// Comparing needs at least two items. The parallel arrays are filled in list
					// order; for example, with items 0 and 3 checked, index 0 holds item 0's
					// entity and id and index 1 holds item 3's.
					if (checkedCount >= 2) {
						long[] ids = new long[checkedCount];
						int[] entities = new int[checkedCount];
						Favorite e;
						int count = adapter.getCount();
						int j = 0;
						for (int i = 0; i < count; i++) {
							e = getItem(i);
							if (e.checked) {
								entities[j] = e.entity;
								ids[j++] = e.entityId;
							}
						}
						Intent intent = new Intent(getActivity(), CompareActivity.class);
						intent.putExtra("br.com.cynorel.entities", entities);
						intent.putExtra("br.com.cynorel.ids", ids);
						startActivity(intent);
						mode.finish();
					}
					else {
						AlertSupportDialog asd = new AlertSupportDialog();
						asd.setArguments(getString(R.string.error_only_one_to_compare));
						asd.show(getFragmentManager(), "dialog");
					}
				}
				else if (itemId == R.id.menu_locate) {
					// Opens the map when it can be closed, shows the info window of the first
					// checked item's marker and centers on it. This relies on markers[i] matching
					// adapter item i.
					if (!getResources().getBoolean(R.bool.map_always_open)) {
						((MovingActivity)getActivity()).mapOpen();
					}

					int count = getCount();
					for (int i = 0; i < count; i++) {
						if (getItem(i).checked) {
							markerOpened = markers[i];
							markerOpened.showInfoWindow();
							map.animateCamera(CameraUpdateFactory.newLatLng(markerOpened.getPosition()));
							break;
						}
					}
					mode.finish();
				}
				else {
					handled = false;
				}
				
				return handled;
			}

			@Override
			public boolean onCreateActionMode(
					ActionMode mode,
					Menu menu) {
				MenuInflater inflater = mode.getMenuInflater();
				inflater.inflate(R.menu.moving_action_mode, menu);
				return true;
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {
				// Every item is unchecked whenever the mode ends, including after compare or
				// locate call mode.finish.
				for (int i = 0, j = adapter.getCount(); i < j; i++) {
					adapter.getItem(i).checked = false;
				}
				
				actionMode = null;
				checkedCount = 0;
				notifyDataSetChanged();
			}

			@Override
			public boolean onPrepareActionMode(
					ActionMode mode,
					Menu menu) {
				// Returning false tells the action mode that the menu was not changed.
				return false;
			}
		}
	}

	/**
	 * Stores the chosen sort value in the list fragment, reloads it, and saves the chosen index
	 * under sortFavorites.
	 */
	public static class SortDialog 
	extends SingleChoiceDialog {
		@Override
		public void onSelected(DialogInterface dialog, int which) {
			FragmentManager fragmentManager = getFragmentManager();
			FavoritesListFragment list = (FavoritesListFragment) fragmentManager.findFragmentById(R.id.listContainer);
			list.sortOrder = getResources().getStringArray(R.array.sort_favorites_values)[which];
			list.restartLoader();
			
			MovingPreferences preferences = MovingPreferences.getInstance(getActivity());
			SharedPreferences.Editor editor = preferences.getEditor();
			editor.putInt("sortFavorites", which);
			editor.commit();
			
			dialog.dismiss();
		}
	}
}
