/*
 * Lists property releases either inside the map's visible bounds or inside an area the user draws
 * with a finger, and keeps map markers in step with the list rows. Filter and sort preferences,
 * together with the bounds or the drawn polygon, go into a loader built in onCreateLoader.
 * onLoadFinished appends each page to the adapter and rebuilds the markers from the whole adapter.
 * The markers array and markersMap share the adapter's indexes, so info-window clicks, list clicks
 * and the locate action all resolve back to the same Release. The drawerMode flag picks which
 * loader pair runs and which results are accepted. onActivityCreated must run before any loader,
 * since it wires the views and the map that the loaders update.
 */
package br.com.cynorel.app.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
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
import br.com.cynorel.app.MovingActivity;
import br.com.cynorel.app.ReleasesFilterActivity;
import br.com.cynorel.app.dialog.AlertSupportDialog;
import br.com.cynorel.app.dialog.SingleChoiceDialog;
import br.com.cynorel.app.extras.MarkerDrawer;
import br.com.cynorel.app.extras.MovingListContract;
import br.com.cynorel.content.loader.ReleaseListInPolygonLoader;
import br.com.cynorel.content.loader.ReleaseListLoader;
import br.com.cynorel.content.model.MovingRestContext;
import br.com.cynorel.content.model.Realty;
import br.com.cynorel.content.model.Release;
import br.com.cynorel.content.model.ReleaseList;
import br.com.cynorel.content.preferences.MovingPreferences;
import br.com.cynorel.content.preferences.ReleasesFilterPreferences;
import br.com.cynorel.lib.R;
import br.com.cynorel.utils.AppUtils;
import br.com.cynorel.utils.FormatUtils;
import br.com.cynorel.utils.GeometryUtils;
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
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;

/**
 * The fragment is its own LoaderCallbacks for all four loader ids, and its public map methods let
 * the hosting screen push camera changes into the list search.
 */
public class ReleasesListFragment extends ListFragment implements MovingListContract,
		ListSwipeView.OnSwipeListener, LoaderManager.LoaderCallbacks<ReleaseList> {
	/**
	 * The LIST pair searches the map bounds by page number and the DRAW pair searches the polygon
	 * by start item; each base id starts over and its MORE id appends the next page.
	 */
	private static final int LOADER_DRAW = 2;
	private static final int LOADER_DRAW_MORE = 3;
	private static final int LOADER_LIST = 0;
	private static final int LOADER_LIST_MORE = 1;
	private static final int REQUEST_FILTER = 100;
	/**
	 * One key for both the creation argument and the saved-state bundle, so onCreate reads bounds
	 * the same way in either case.
	 */
	public static final String ARG_MAP_BOUNDS = "mapBounds";

	private ActionMode actionMode;
	/**
	 * True from the tap that starts drawing until the tap that ends it; onLoadFinished drops any
	 * result whose loader id belongs to the other mode.
	 */
	private boolean drawerMode = false;
	private ListAdapter adapter;
	private MenuItem filterMenu;
	private MapFingerDrawView fingerView;
	private View listLayout;
	private LoadingPageView loadingView;
	private GoogleMap map;
	/**
	 * Bounds searched by the list loaders; when still null, onCreateLoader takes the map's current
	 * visible region.
	 */
	private LatLngBounds mapBounds;
	/**
	 * Set whenever an info window's contents are built, so onMapSizeChanged can hide that window
	 * when the map closes.
	 */
	private Marker markerOpened;
	/**
	 * Parallel to the adapter: markers[i] is the pin of adapter item i, and markersMap maps a
	 * marker id back to i; clearMapMarkers sets both to null together.
	 */
	private Marker[] markers;
	private Hashtable<String, Integer> markersMap;
	private int maxResults;
	/**
	 * Page index used only by LOADER_LIST_MORE; LOADER_LIST resets it to 0 and onLoadMore
	 * increments it.
	 */
	private int page;
	private boolean pinPrice;
	private Polygon polygon;
	private View progressLayout;
	private TextView recordsMapView;
	private TextView recordsView;
	private TextView showingMapView;
	private TextView showingView;
	private String sortOrder;
	/**
	 * Offset for the polygon loader; LOADER_DRAW resets it to 0 and each polygon page moves it to
	 * data.lastItem.
	 */
	private int startItem;
	/**
	 * Header texts captured in onSaveInstanceState and written back in onActivityCreated when the
	 * adapter still holds rows.
	 */
	private CharSequence textRecords;
	private CharSequence textShowin;

	/**
	 * Goes from the marker id through markersMap to the adapter position, then opens that release;
	 * this needs markersMap to have been built from the current adapter contents.
	 */
	private GoogleMap.OnInfoWindowClickListener infoWindowClickListener = new GoogleMap.OnInfoWindowClickListener() {
		public void onInfoWindowClick(Marker marker) {
			int position = markersMap.get(marker.getId());
			Release release = adapter.getItem(position);
			AppUtils.startViewActivity(getActivity(), Release.ENTITY, release.id);
		}
	};

	/**
	 * A static nested class holds no fragment reference, so the list fragment is looked up by its
	 * container id each time a choice is made.
	 */
	public static class SortDialog extends SingleChoiceDialog {
		@Override
		public void onSelected(DialogInterface dialog, int which) {
			FragmentManager fm = getFragmentManager();
			ReleasesListFragment fragment = (ReleasesListFragment) fm
					.findFragmentById(R.id.listContainer);
			// The position chosen in the dialog indexes the values array, which is parallel to the
			// labels array shown by onOptionsItemSelected.
			fragment.sortOrder = getResources().getStringArray(
					R.array.sort_releases_values)[which];

			// In draw mode with no polygon yet there is nothing to re-sort; the new sortOrder is
			// used when the polygon loader starts.
			if (fragment.drawerMode) {
				if (fragment.polygon != null) {
					fragment.getLoaderManager().destroyLoader(LOADER_DRAW_MORE);
					fragment.getLoaderManager().restartLoader(LOADER_DRAW, null,
							fragment);
				}
			} else {
				fragment.getLoaderManager().destroyLoader(LOADER_LIST_MORE);
				fragment.getLoaderManager().restartLoader(LOADER_LIST, null,
						fragment);
			}

			SharedPreferences.Editor editor = MovingPreferences.getInstance(
					getActivity()).getEditor();
			// The index is stored rather than the value, so onCreate maps it through the values
			// array again.
			editor.putInt("sortReleases2", which);
			editor.commit();

			dialog.dismiss();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Without this, onCreateOptionsMenu and onOptionsItemSelected are never called for this
		// fragment.
		setHasOptionsMenu(true);

		MovingRestContext movingCtx = MovingRestContext.getInstance();
		movingCtx.setEntity(Release.ENTITY);

		Activity activity = getActivity();

		MovingPreferences prefs = MovingPreferences.getInstance(activity);
		// With price pins, createMapMarkers draws one bitmap per release; otherwise all markers
		// share one default icon.
		pinPrice = prefs.getMapPinType(activity).equals("price");

		Resources res = getResources();
		sortOrder = res.getStringArray(R.array.sort_releases_values)[prefs
				.getSortReleases(activity)];
		maxResults = res.getInteger(R.integer.max_results);

		// Built once per fragment instance and outliving the views, so onActivityCreated can check
		// its count to decide whether to reuse rows or search again.
		adapter = new ListAdapter(activity, R.layout.moving_list_item,
				new ArrayList<Release>());

		// On first creation the bounds come from the arguments, or stay null; on restore they come
		// from what onSaveInstanceState wrote.
		if (savedInstanceState == null) {
			Bundle args = getArguments();
			if (args != null)
				mapBounds = args.getParcelable(ARG_MAP_BOUNDS);
			else
				mapBounds = null;
		} else {
			mapBounds = savedInstanceState.getParcelable(ARG_MAP_BOUNDS);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Activity activity = getActivity();

		// The icon shows what the next tap does: the gesture icon starts drawing, the delete icon
		// discards the drawing and goes back to the bounds search.
		ImageButton drawButton = (ImageButton) activity.findViewById(R.id.drawButton);
		drawButton.setImageResource(R.drawable.ic_body_gesture);
		drawButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (drawerMode) {
					((ImageButton) v).setImageResource(R.drawable.ic_body_gesture);
					destroyDrawMode();
				} else {
					((ImageButton) v).setImageResource(R.drawable.ic_delete);
					createDrawMode();
				}
			}
		});

		LayoutInflater inflater = (LayoutInflater) activity
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Header row holding the record and showing counts; tapping it opens the map unless the
		// map is configured to stay open.
		View totalView = inflater.inflate(R.layout.results_list_item_2, null);
        if (! getResources().getBoolean(R.bool.map_always_open)) {
        	totalView.setOnClickListener(new View.OnClickListener() {
        		public void onClick(View v) {
        			((MovingActivity) getActivity()).mapOpen();
        		}
        	});
        }

		// onLoadMore advances page and runs the MORE loader for the current mode, while onTryAgain
		// reruns the same page without advancing; in draw mode the polygon loader reads startItem,
		// so page only matters for list loads.
		loadingView = new LoadingPageView(activity);
		loadingView.setOnClickListener(new LoadingPageView.OnClickListener() {
			public void onLoadMore() {
				page++;
				if (drawerMode)
					getLoaderManager().restartLoader(LOADER_DRAW_MORE, null,
							ReleasesListFragment.this);
				else
					getLoaderManager().restartLoader(LOADER_LIST_MORE, null,
							ReleasesListFragment.this);
			}

			public void onTryAgain() {
				if (drawerMode)
					getLoaderManager().restartLoader(LOADER_DRAW_MORE, null,
							ReleasesListFragment.this);
				else
					getLoaderManager().restartLoader(LOADER_LIST_MORE, null,
							ReleasesListFragment.this);
			}
		});

		ListView listView = getListView();
		// The adapter watches scroll state to defer thumbnail loading until the list settles.
		listView.setOnScrollListener(adapter);
		// Header and footer go in before setAdapter, which older ListView versions require.
		listView.addHeaderView(totalView);
		listView.addFooterView(loadingView);
		listView.setAdapter(adapter);

		listLayout = activity.findViewById(R.id.listLayout);
		progressLayout = activity.findViewById(R.id.progressLayout);
		// These two views live in the activity layout and may be absent, which is why the text
		// setters check them for null.
		recordsMapView = (TextView) activity.findViewById(R.id.recordsMapView);
		showingMapView = (TextView) activity.findViewById(R.id.showingMapView);
		recordsView = (TextView) totalView.findViewById(R.id.recordsView);
		showingView = (TextView) totalView.findViewById(R.id.showingView);

		FragmentManager fm = getFragmentManager();
		// The map comes from the sibling SupportMapFragment, so that fragment must already be
		// attached when this runs.
		map = ((SupportMapFragment) fm.findFragmentById(R.id.map)).getMap();
		map.setInfoWindowAdapter(new InfoAdapter());
		map.setOnInfoWindowClickListener(infoWindowClickListener);

		// When the views are rebuilt in draw mode, either the drawing layer is put back (no
		// polygon yet) or the markers and polygon are redrawn.
		if (drawerMode) {
			drawButton.setImageResource(R.drawable.ic_delete);
			setRecordsViewText(textRecords);
			setShowingViewText(textShowin);
			if (polygon == null) {
				createDrawMode();
			} else {
				createMapMarkers();
				// A new polygon is built from the stored one's width, colors and points and
				// replaces the field.
				polygon = map.addPolygon(new PolygonOptions()
						.strokeWidth(polygon.getStrokeWidth())
						.strokeColor(polygon.getStrokeColor())
						.fillColor(polygon.getFillColor())
						.addAll(polygon.getPoints()));
			}
		} else {
			// Rows kept in the adapter are reused without a new search. With an empty adapter, a
			// search starts only when the camera target latitude is not zero and bounds are known;
			// initLoader reuses an existing LOADER_LIST instead of restarting it.
			if (adapter.getCount() > 0) {
				createMapMarkers();
				setRecordsViewText(textRecords);
				setShowingViewText(textShowin);
			} else {
				if (map.getCameraPosition().target.latitude != 0 && mapBounds != null) {
					getLoaderManager().initLoader(LOADER_LIST, null, this);
				}
			}
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case REQUEST_FILTER:
			if (resultCode == Activity.RESULT_OK) {
				// A next page still loading belongs to the old search and is dropped; with no area
				// drawn yet there is nothing to search.
				if (drawerMode) {
					if (polygon != null) {
						getLoaderManager().destroyLoader(LOADER_DRAW_MORE);
						getLoaderManager().restartLoader(LOADER_DRAW, null, this);
					}
				} else {
					getLoaderManager().destroyLoader(LOADER_LIST_MORE);
					getLoaderManager().restartLoader(LOADER_LIST, null, this);
				}
				// The filter screen may have changed the preferences, so the icon is recomputed.
				changeFilterIcon();
			}
			break;
		}
	}

	public Loader<ReleaseList> onCreateLoader(int id, Bundle args) {
		// Each loader start also resets the UI to a loading state: the footer shows progress and
		// both header texts show wait messages.
		loadingView.showProgress();
		setRecordsViewText(R.string.Wait_Loading_Realties);
		setShowingViewText(R.string.Wait_Please);
		if (progressLayout != null)
			progressLayout.setVisibility(View.VISIBLE);

		Loader<ReleaseList> loader = null;
		Activity activity = getActivity();
		ReleasesFilterPreferences prefs = ReleasesFilterPreferences
				.getInstance(activity);

		// Category and status bit masks; all bits set means no filter
		Integer category = null;
		int categories = (prefs.getApartment() ? Release.CATEGORY_APARTMENT : 0)
				| (prefs.getHouse() ? Release.CATEGORY_HOUSE : 0)
				| (prefs.getLand() ? Release.CATEGORY_LAND : 0)
				| (prefs.getCommercial() ? Release.CATEGORY_COMMERCIAL : 0)
				| (prefs.getHotel() ? Release.CATEGORY_HOTEL : 0);
		// With all five categories checked the mask equals 31, the XOR gives 0 and category stays
		// null, so no category filter is sent; unchecking any box leaves a nonzero XOR and the
		// mask itself is sent, even when it is 0.
		if ((categories ^ 31) != 0)
			category = categories;

		Integer status = null;
		int statuses = (prefs.getStatusComesoon() ? Release.STATUS_COMESOON : 0)
				| (prefs.getStatusRelease() ? Release.STATUS_RELEASE : 0)
				| (prefs.getStatusConstruction() ? Release.STATUS_CONSTRUCTION : 0)
				| (prefs.getStatusConstructed() ? Release.STATUS_CONSTRUCTED : 0)
				| (prefs.getStatusReady() ? Release.STATUS_READY : 0);
		if ((statuses ^ 31) != 0)
			status = statuses;

		// The preferences use 0 for an open minimum and Integer.MAX_VALUE for an open maximum;
		// both become null below. For example, priceMin 0 and priceMax 500000 are sent as null and
		// 500000.
		Integer priceMin = prefs.getPriceMin();
		Integer priceMax = prefs.getPriceMax();
		Integer areaMin = prefs.getAreaMin();
		Integer areaMax = prefs.getAreaMax();
		Integer bedroomsMin = prefs.getBedroomsMin();
		Integer bedroomsMax = prefs.getBedroomsMax();
		Integer vacanciesMin = prefs.getVacanciesMin();
		Integer vacanciesMax = prefs.getVacanciesMax();

		priceMin = (priceMin != 0) ? priceMin : null;
		priceMax = (priceMax != Integer.MAX_VALUE) ? priceMax : null;
		areaMin = (areaMin != 0) ? areaMin : null;
		areaMax = (areaMax != Integer.MAX_VALUE) ? areaMax : null;
		bedroomsMin = (bedroomsMin != 0) ? bedroomsMin : null;
		bedroomsMax = (bedroomsMax != Integer.MAX_VALUE) ? bedroomsMax : null;
		vacanciesMin = (vacanciesMin != 0) ? vacanciesMin : null;
		vacanciesMax = (vacanciesMax != Integer.MAX_VALUE) ? vacanciesMax : null;

		// Each base id falls through into its MORE case after resetting its offset and clearing
		// the rows, so a fresh search and a next page share one loader construction.
		switch (id) {
		case LOADER_LIST:
			page = 0;
			adapter.clear();
		case LOADER_LIST_MORE:
			// Markers index adapter positions, so they are removed before the rows change and
			// rebuilt in onLoadFinished.
			clearMapMarkers();
			if (mapBounds == null)
				mapBounds = map.getProjection().getVisibleRegion().latLngBounds;

			LatLng ne = mapBounds.northeast;
			LatLng sw = mapBounds.southwest;

			// The bounds are passed as south latitude, north latitude, west longitude, east
			// longitude.
			loader = new ReleaseListLoader(activity, page, maxResults,
					sw.latitude, ne.latitude, sw.longitude, ne.longitude,
					category, status, priceMin, priceMax, areaMin, areaMax,
					bedroomsMin, bedroomsMax, vacanciesMin, vacanciesMax,
					sortOrder);
			break;

		case LOADER_DRAW:
			startItem = 0;
			adapter.clear();
		case LOADER_DRAW_MORE:
			clearMapMarkers();

			// The encoded polygon points are sent to the polygon loader, and the mapBounds field is
			// left unchanged.
			String points = GeometryUtils.encodePolygon(polygon.getPoints());
			loader = new ReleaseListInPolygonLoader(activity, startItem,
					maxResults, points, category, status, priceMin,
					priceMax, areaMin, areaMax, bedroomsMin, bedroomsMax,
					vacanciesMin, vacanciesMax, sortOrder);
			break;
		}

		// An unknown id falls out of the switch and returns null.
		return loader;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The filter item's icon reflects the active filters, and the search view is bound to the
		// activity's searchable configuration.
		inflater.inflate(R.menu.moving_item, menu);

		filterMenu = menu.findItem(R.id.menu_filter);
		changeFilterIcon();

		Activity act = getActivity();
		MenuItem searchItem = menu.findItem(R.id.menu_search);
		SearchManager searchManager = (SearchManager) act
				.getSystemService(Context.SEARCH_SERVICE);
		SearchView searchView = (SearchView) MenuItemCompat
				.getActionView(searchItem);
		searchView.setSearchableInfo(searchManager
				.getSearchableInfo(act.getComponentName()));
	}

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    	// The swipe listener is set only when the map can be closed, since a swipe opens the map.
    	View view = inflater.inflate(R.layout.simple_list_swipe, container,
    			false);
        if (! getResources().getBoolean(R.bool.map_always_open)) {
        	ListSwipeView list = (ListSwipeView) view.findViewById(android.R.id.list);
        	list.setOnSwipeListener(this);
        }
        return view;
    }

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Markers and polygon are removed from the map; the overridden clear also finishes any
		// open action mode before the adapter is dropped.
		clearMapMarkers();
		adapter.clear();
		adapter = null;

		if (polygon != null) {
			polygon.remove();
			polygon = null;
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Position 0 is the header view added in onActivityCreated, so adapter indexes are shifted
		// by one; the footer follows the items.
		if (position >= 1 && position <= adapter.getCount()) {
			long entityId = adapter.getItem(position - 1).id;
			AppUtils.startViewActivity(getActivity(), Release.ENTITY, entityId);
		}
	}

	public void onListSwipe() {
        ((MovingActivity) getActivity()).mapOpen();
	}

	/**
	 * A result for the other mode returns at once, so a bounds search that finishes after drawing
	 * starts adds no rows. On error, data is set to null so no markers are rebuilt, the header
	 * shows the error only when no rows exist yet, and a toast is shown only while the list layout
	 * is gone.
	 */
	public void onLoadFinished(Loader<ReleaseList> loader, ReleaseList data) {
		Exception e;
		Resources res = getResources();

		switch (loader.getId()) {
		case LOADER_LIST:
		case LOADER_LIST_MORE:
			if (drawerMode)
				return;

			e = ((ReleaseListLoader) loader).getException();
			if (e != null) {
				data = null;
				if (adapter.getCount() < 1) {
					setRecordsViewText(R.string.error_loading_realties);
				}

				if (listLayout != null && listLayout.getVisibility() == View.GONE)
					ToastHelper.show(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_LONG);
				loadingView.showError(e.getLocalizedMessage());
			} else if (data.count < 1) {
				setRecordsViewText(R.string.No_realty_found);
				loadingView.showHelp(R.string.tip_no_realty_found);
			} else {
				setRecordsViewText(res.getQuantityString(
						R.plurals.n_realties_found, data.count, data.count));

				if (data.list != null)
					adapter.addAll(data.list);
				// Example with 45 matches and 20 per page: after the first page the adapter has 20
				// < 45 and the load-more footer shows; after the third page it has 45 and the
				// footer is hidden.
				if (adapter.getCount() < data.count)
					loadingView.showLoadMore();
				else
					loadingView.gone();
			}
			break;

		case LOADER_DRAW:
		case LOADER_DRAW_MORE:
			if (!drawerMode)
				return;

			e = ((ReleaseListInPolygonLoader) loader).getException();
			if (e != null) {
				data = null;
				if (adapter.getCount() < 1) {
					setRecordsViewText(R.string.error_loading_realties);
				}

				if (listLayout != null && listLayout.getVisibility() == View.GONE)
					ToastHelper.show(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_LONG);
				loadingView.showError(e.getLocalizedMessage());
			} else if (data.count < 1) {
				setRecordsViewText(R.string.No_realty_found);
				loadingView.gone();
			} else {
				setRecordsViewText(R.string.Drawing_mode);
				// The polygon search pages by item offset: the next request starts at
				// data.lastItem, and a lastItem below 1 means there is nothing more.
				startItem = data.lastItem;

				if (data.list != null)
					adapter.addAll(data.list);
				if (data.lastItem < 1)
					loadingView.gone();
				else
					loadingView.showLoadMore();
			}
			break;
		}

		// onCreateLoader removed every marker, so markers are rebuilt for every row, not just the
		// new page.
		if (data != null && data.list != null)
			createMapMarkers();

		// The showing count is all rows loaded so far, not the total number of matches.
		int count = adapter.getCount();
		setShowingViewText(res.getQuantityString(R.plurals.showing_n_realties,
				count, count));

		if (progressLayout != null)
			progressLayout.setVisibility(View.GONE);
	}

	/**
	 * Nothing happens on reset; the adapter keeps its rows.
	 */
	public void onLoaderReset(Loader<ReleaseList> loader) {
	}

	/**
	 * Takes the bounds reported with the loaded map and starts a fresh list search on them.
	 */
	public void onMapLoaded(LatLngBounds mapBounds) {
		this.mapBounds = mapBounds;
		getLoaderManager().restartLoader(LOADER_LIST, null, this);
	}

	public void onMapMoved() {
		// The polygon search does not depend on the camera, so moves are ignored in draw mode, and
		// also before the fragment is added.
		if (!isAdded() || drawerMode)
			return;

		mapBounds = map.getProjection().getVisibleRegion().latLngBounds;
		getLoaderManager().destroyLoader(LOADER_LIST_MORE);
		getLoaderManager().restartLoader(LOADER_LIST, null, this);
	}

	public void onMapSizeChanged(boolean closing) {
		// The camera is refit to the searched bounds whenever the map resizes; an open info window
		// is hidden only when the map closes.
		changeMapZoomByBounds();
		if (markerOpened != null && closing) {
			markerOpened.hideInfoWindow();
			markerOpened = null;
		}
	}

	/**
	 * Filter opens a screen whose result arrives in onActivityResult; sort opens a dialog
	 * preselected on the stored sort index.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.menu_filter) {
			Intent intent = new Intent(getActivity(),
					ReleasesFilterActivity.class);
			startActivityForResult(intent, REQUEST_FILTER);
		} else if (id == R.id.menu_sort) {
			Activity activity = getActivity();
			MovingPreferences prefs = MovingPreferences.getInstance(activity);
			SortDialog dialog = new SortDialog();
			dialog.setArguments(R.string.Sort_by, R.array.sort_releases,
					prefs.getSortReleases(activity));
			dialog.show(getFragmentManager(), "dialog");
		} else {
			return false;
		}

		return true;
	}

	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Header texts are captured for onActivityCreated, and the bounds go into the bundle that
		// onCreate reads on restore.
		textRecords = recordsView.getText();
		textShowin = showingView.getText();
		outState.putParcelable(ARG_MAP_BOUNDS, mapBounds);
	}

	public LatLngBounds getMapBounds() {
		return mapBounds;
	}

	/**
	 * Shows the selected filter icon when any setting narrows the search: a status or category box
	 * unchecked, or any range bound moved off 0 or Integer.MAX_VALUE. The nested checks stop at
	 * the first narrowing one; for example, with every box checked and areaMax set to 200, the
	 * area check sets changeIcon.
	 */
	private void changeFilterIcon() {
		boolean changeIcon = false;

		if (filterMenu != null) {
			ReleasesFilterPreferences prefs = ReleasesFilterPreferences.getInstance(getActivity());

			// Check whether one or more status are not selected
			int statuses = (prefs.getStatusComesoon() ? Release.STATUS_COMESOON : 0)
					| (prefs.getStatusRelease() ? Release.STATUS_RELEASE : 0)
					| (prefs.getStatusConstruction() ? Release.STATUS_CONSTRUCTION : 0)
					| (prefs.getStatusConstructed() ? Release.STATUS_CONSTRUCTED : 0)
					| (prefs.getStatusReady() ? Release.STATUS_READY : 0);
			
			changeIcon = (statuses ^ 31) != 0;
			if (changeIcon) {
				// Do nothing... Go to set the selected image bellow!
			} else {
				// Check whether one or more categories are not selected
				int categories = (prefs.getApartment() ? Release.CATEGORY_APARTMENT : 0)
						| (prefs.getHouse() ? Release.CATEGORY_HOUSE : 0)
						| (prefs.getLand() ? Release.CATEGORY_LAND : 0)
						| (prefs.getCommercial() ? Release.CATEGORY_COMMERCIAL : 0)
						| (prefs.getHotel() ? Release.CATEGORY_HOTEL : 0);
				changeIcon = (categories ^ 31) != 0;
				
				if (changeIcon) {
					// Do nothing... Go to set the selected image bellow!
				} else {
					// Check whether the price range filter has been set
					changeIcon = prefs.getPriceMin() > 0 || prefs.getPriceMax() < Integer.MAX_VALUE;
					if (changeIcon) {
						// Do nothing... Go to set the selected image bellow!
					} else {
						// Check whether the total area range filter has been set
						changeIcon = prefs.getAreaMin() > 0 || prefs.getAreaMax() < Integer.MAX_VALUE;
						if (changeIcon) {
							// Do nothing... Go to set the selected image bellow!
						} else {
							// Check whether the bedroom range filter has been set
							changeIcon = prefs.getBedroomsMin() > 0 || prefs.getBedroomsMax() < Integer.MAX_VALUE;
							if (changeIcon) {
								// Do nothing... Go to set the selected image bellow!
							} else {
								// Check whether the vacancies range filter has been set
								changeIcon = prefs.getVacanciesMin() > 0 || prefs.getVacanciesMax() < Integer.MAX_VALUE;
							}
						}
					}
				}
			}
			
			filterMenu.setIcon(changeIcon ?
					R.drawable.ic_action_filter_selected : R.drawable.ic_action_filter);
		}
	}

	private void changeMapZoomByBounds() {
		// Zero padding fits the bounds to the map's edges; with no bounds yet the camera is left
		// alone.
		if (mapBounds != null)
			map.animateCamera(CameraUpdateFactory.newLatLngBounds(mapBounds, 0));
	}

	private void clearMapMarkers() {
		// Each marker is removed from the map, not just dropped from the array.
		if (markers != null) {
			for (Marker marker : markers)
				marker.remove();

			markers = null;
			markersMap = null;
		}
	}

	/**
	 * Clears the rows and markers and lays a drawing view over the map. A stroke with fewer than
	 * three points only shows a toast and leaves the drawing view in place for another try; a
	 * valid one becomes the polygon, the drawing view is removed and LOADER_DRAW starts.
	 */
	private void createDrawMode() {
		clearMapMarkers();
		adapter.clear();
		// The footer of the list search (load more, try again) has no polygon to page through
		loadingView.gone();
		drawerMode = true;

		setRecordsViewText(R.string.Drawing_mode);
		setShowingViewText(R.string.Draw_area_over_map);

		Activity activity = getActivity();
		Fragment fragment = getFragmentManager().findFragmentById(R.id.map);
		View fragmentView = fragment.getView();
		fingerView = new MapFingerDrawView(activity);
		fingerView.prepare(map);
		fingerView.setOnDrawListener(new MapFingerDrawView.OnDrawListener() {
			public void onDrawFinished(List<LatLng> points) {
				Activity activity = getActivity();
				if (points.size() < 3) {
					ToastHelper.show(activity, R.string.error_invalid_drawing, Toast.LENGTH_SHORT);
				} else {
					Resources res = getResources();
					polygon = map.addPolygon(new PolygonOptions()
						.strokeWidth(res.getDimension(R.dimen.map_route_width))
						.strokeColor(res.getColor(R.color.map_draw))
						.fillColor(res.getColor(R.color.map_draw_fill))
						.addAll(points));
	
					ViewGroup viewGroup = (ViewGroup) activity.findViewById(R.id.movingLayout);
					viewGroup.removeView(fingerView);
					fingerView = null;
					getLoaderManager().restartLoader(LOADER_DRAW, null, ReleasesListFragment.this);
				}
			}
		});

		// Places the drawing layer right above the map
		ViewGroup viewGroup = (ViewGroup) activity.findViewById(R.id.movingLayout);
		// Index plus one puts the drawing view directly above the map, and the map's layout params
		// make it cover the same area.
		int index = viewGroup.indexOfChild(fragmentView);
		viewGroup.addView(fingerView, index + 1, fragmentView.getLayoutParams());
	}

	/**
	 * One marker per adapter row at position i, so markers and markersMap line up with the
	 * adapter.
	 */
	private void createMapMarkers() {
		int length = adapter.getCount();

		if (length >= 0) {
			markers = new Marker[length];
			markersMap = new Hashtable<String, Integer>(length);
			MarkerDrawer drawer = MarkerDrawer.getInstance(getActivity());

			// With default pins one descriptor serves all markers; with price pins it is replaced
			// by a fresh bitmap for each release inside the loop.
			BitmapDescriptor descriptor = pinPrice ? null : BitmapDescriptorFactory.fromResource(R.drawable.ic_map_default);
			Bitmap bmp;

            for (int i = 0; i < length; i++) {
            	Release release = adapter.getItem(i);

            	if (pinPrice) {
            		bmp = drawer.draw(release.price, Release.ENTITY);
            		descriptor = BitmapDescriptorFactory.fromBitmap(bmp);
            	}

            	markers[i] = map.addMarker(new MarkerOptions()
                    .position(new LatLng(release.latitude, release.longitude)).icon(descriptor));
            	// Marker ids are strings, so the map is keyed by id to find the row again from
            	// click and info-window callbacks.
            	markersMap.put(markers[i].getId(), i);
            }
		}
	}

	private void destroyDrawMode() {
		// Leaving draw mode searches the current visible region rather than any earlier bounds,
		// and drops any pending next page of the list search.
		drawerMode = false;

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

		mapBounds = map.getProjection().getVisibleRegion().latLngBounds;
		getLoaderManager().destroyLoader(LOADER_LIST_MORE);
		getLoaderManager().restartLoader(LOADER_LIST, null, this);
	}

	/**
	 * Each text setter writes the header row and, when present, the matching view over the map, so
	 * both always show the same text.
	 */
	private void setRecordsViewText(int resid) {
		recordsView.setText(resid);
		if (recordsMapView != null)
			recordsMapView.setText(resid);
	}

	private void setRecordsViewText(CharSequence text) {
		recordsView.setText(text);
		if (recordsMapView != null)
			recordsMapView.setText(text);
	}

	private void setShowingViewText(int resid) {
		showingView.setText(resid);
		if (showingMapView != null)
			showingMapView.setText(resid);
	}

	private void setShowingViewText(CharSequence text) {
		showingView.setText(text);
		if (showingMapView != null)
			showingMapView.setText(text);
	}

	/**
	 * Returning null from getInfoWindow makes the map keep its default window frame and fill it
	 * with getInfoContents, which builds the text from the release at the marker's adapter
	 * position.
	 */
	private class InfoAdapter implements GoogleMap.InfoWindowAdapter {
		private LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		public View getInfoContents(Marker marker) {
			View view = inflater.inflate(R.layout.moving_info, null);
			int position = markersMap.get(marker.getId());
			Release release = adapter.getItem(position);

			Context context = getActivity();
			String bedrooms = FormatUtils.formatBedroom(context, release.bedrooms);
			String vacancies = FormatUtils.formatVacancy(context, release.vacancies);
			String info2 = FormatUtils.contact(",  ", release.area, bedrooms, vacancies);
			String price = FormatUtils.formatPrice(context, release.price);

			((TextView) view.findViewById(R.id.titleText)).setText(release.title);
			((TextView) view.findViewById(R.id.info1Text)).setText(release.address);
			((TextView) view.findViewById(R.id.info2Text)).setText(info2);
			((TextView) view.findViewById(R.id.priceText)).setText(price);

			markerOpened = marker;
			return view;
		}

		public View getInfoWindow(Marker marker) {
			return null;
		}
	}

	private final class ListActionMode implements ActionMode.Callback {
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			int id = item.getItemId();
			if (id == R.id.menu_compare) {
				// Compare needs at least two checked rows; with one, an alert explains this and
				// the action mode stays open.
				if (adapter.checkedCount >= 2) {
					long[] ids = new long[adapter.checkedCount];
					int length = adapter.getCount();
					// Checked ids are collected in list order; j stays within the array as long as
					// checkedCount equals the number of checked rows.
					for (int i = 0, j = 0; i < length; i++) {
						Release release = adapter.getItem(i);
						if (release.checked)
							ids[j++] = release.id;
					}

					int[] entities = new int[adapter.checkedCount];
					// Every compared item is a release, so the entity array holds the same code
					// once per id.
					Arrays.fill(entities, Release.ENTITY);
					Intent intent = new Intent(getActivity(),
							CompareActivity.class);
					intent.putExtra("br.com.cynorel.entities", entities);
					intent.putExtra("br.com.cynorel.ids", ids);
					startActivity(intent);
					mode.finish();
				} else {
					AlertSupportDialog dialog = new AlertSupportDialog();
					dialog.setArguments(getString(R.string.error_only_one_to_compare));
					dialog.show(getFragmentManager(), "dialog");
				}
			} else if (id == R.id.menu_locate) {
				if (! getResources().getBoolean(R.bool.map_always_open))
					((MovingActivity) getActivity()).mapOpen();

				// markers is null while a page loads or after it failed, until createMapMarkers runs
				// again
				for (int i = 0, length = adapter.getCount(); i < length; i++) {
					if (adapter.getItem(i).checked && markers != null) {
						markerOpened = markers[i];
						markerOpened.showInfoWindow();
						map.animateCamera(CameraUpdateFactory
								.newLatLng(markerOpened.getPosition()));
						break;
					}
				}

				mode.finish();
			} else {
				return false;
			}

			return true;
		}

		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			MenuInflater inflater = mode.getMenuInflater();
			inflater.inflate(R.menu.moving_action_mode, menu);
			return true;
		}

		public void onDestroyActionMode(ActionMode mode) {
			// Ending the mode, whether by finish or by the user, unchecks every row, resets the
			// count and redraws the rows with their unchecked backgrounds.
			for (int i = 0, length = adapter.getCount(); i < length; i++)
				adapter.getItem(i).checked = false;

			actionMode = null;
			adapter.checkedCount = 0;
			adapter.notifyDataSetChanged();
		}

		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// The menu never changes after creation, so no update is reported.
			return false;
		}
	}

	/**
	 * Adapter for release rows. Tapping a thumbnail flips it to toggle the row's check, and
	 * thumbnails are deferred while the list scrolls.
	 */
	private class ListAdapter extends ArrayAdapter<Release> implements
			AbsListView.OnScrollListener {
		private Animation animation1;
		private Animation animation2;
		private int checkedCount = 0;
		private CharacterDrawable check;
		private LazyImageLoader imageLoader;
		private LayoutInflater inflater;
		private ImageView ivFlip;
		private int paddingLeft;
		private int paddingTop;
		private boolean scrolling = false;

		/**
		 * The position stored under R.id.image picks the release whose check the finished flip
		 * will toggle.
		 */
		private View.OnClickListener imageViewClickListerner = new View.OnClickListener() {
			public void onClick(View v) {
				ivFlip = (ImageView) v;
				ivFlip.clearAnimation();
				ivFlip.setAnimation(animation1);
				ivFlip.startAnimation(animation1);
				setAnimListners(getItem((Integer) v
						.getTag(R.id.image)));
			}
		};

		public ListAdapter(Context context, int resourceId,
				List<Release> objects) {
			super(context, resourceId, objects);

			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			imageLoader = LazyImageLoader.getInstance(context);

			animation1 = AnimationUtils.loadAnimation(context, R.anim.to_middle);
			animation2 = AnimationUtils.loadAnimation(context, R.anim.from_middle);

			Resources res = getResources();
			int colorThumb = res.getColor(R.color.thumb_checked);
			int colorThumbText = res.getColor(R.color.thumb_checked_text);
			check = new CharacterDrawable('\u2713', colorThumb, colorThumbText);
		}

		@SuppressLint("NewApi")
		@Override
		public void addAll(Collection<? extends Release> collection) {
			// ArrayAdapter.addAll exists only from API 11, so older devices add items one at a
			// time.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
				super.addAll(collection);
			} else {
				for (Release object : collection)
					super.add(object);
			}

		}

		@Override
		public void clear() {
			super.clear();
			// The checked rows go with the list, so their selection ends too and checkedCount is
			// reset by onDestroyActionMode.
			if (actionMode != null)
				actionMode.finish();
		}

		@Override
		public long getItemId(int position) {
			// Row ids are release ids, which is why hasStableIds can report true.
			return getItem(position).id;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Context context = getContext();
			Release release = getItem(position);
			ImageView imageView;

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.moving_list_item,
						parent, false);
				// Padding is read from the first inflated row. setBackgroundResource can replace a
				// view's padding with the drawable's, so unchecked rows get it back.
				paddingTop = convertView.getPaddingTop();
				paddingLeft = convertView.getPaddingLeft();
			}

			imageView = (ImageView) convertView.findViewById(R.id.thumbView);
			// The keyed tag holds the position for the click listener, while the plain tag holds a
			// deferred thumbnail URL for onScrollStateChanged.
			imageView.setTag(R.id.image, position);
			imageView.setOnClickListener(imageViewClickListerner);

			if (release.checked) {
				convertView.setBackgroundColor(getResources().getColor(
						R.color.list_activated));
				imageView.setImageDrawable(check);
				// Clearing the plain tag keeps a finished scroll from loading a thumbnail over the
				// check mark.
				imageView.setTag(null);
			} else {
				convertView.setBackgroundResource(R.drawable.moving_item_background_white);
				convertView.setPadding(paddingLeft, paddingTop, paddingLeft,
						paddingTop);

				if (!scrolling) {
					if (release.thumbUrl != null) {
			        	imageLoader.displayImage(release.thumbUrl, imageView);
					} else {
						// No thumbnail: the tag of a recycled row is cleared too, so no earlier URL
						// is loaded into it
						imageView.setImageResource(android.R.color.transparent);
						imageView.setTag(null);
					}
				} else {
					// Defer the thumbnail until scrolling stops
					imageView.setImageResource(android.R.color.transparent);
					imageView.setTag(release.thumbUrl);
				}
			}

			String bedrooms = FormatUtils.formatBedroom(context, release.bedrooms);
			String vacancies = FormatUtils.formatVacancy(context, release.vacancies);
			String info2 = FormatUtils.contact(",  ", release.area, bedrooms, vacancies);
			String price = FormatUtils.formatPrice(context, release.price);
			String priceMeter = FormatUtils.formatPriceMeter(context, release.priceMeter);

			((TextView) convertView.findViewById(R.id.titleText)).setText(release.title);
			((TextView) convertView.findViewById(R.id.info1Text)).setText(release.address);
			((TextView) convertView.findViewById(R.id.info2Text)).setText(info2);
			((TextView) convertView.findViewById(R.id.priceText)).setText(price);
			((TextView) convertView.findViewById(R.id.priceMeterText)).setText(priceMeter);

			return convertView;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
		}

		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// Touch scroll and fling both only set the flag; loading waits for idle.
			switch (scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				scrolling = true;
				break;

			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				scrolling = true;
				break;

			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				scrolling = false;
				// On idle each visible child's deferred URL is loaded; header and footer children
				// have no thumbView and are skipped.
				int j = view.getChildCount();
				for (int i = 0; i < j; i++) {
					ImageView v = (ImageView) view.getChildAt(i).findViewById(
							R.id.thumbView);
					if (v != null) {
						String thumbUrl = (String) v.getTag();
						if (thumbUrl != null) {
							imageLoader.displayImage(thumbUrl, v);
						}
					}
				}
				break;
			}
		}

		/**
		 * One listener serves both halves of the flip and is replaced on every click, so it always
		 * acts on the last tapped row and ivFlip. The end of the first half swaps the image to the
		 * state after the toggle and starts the second half. The end of the second half flips
		 * checked, updates the count and syncs the action mode.
		 */
		private void setAnimListners(final Realty realty) {
			Animation.AnimationListener animListner = new Animation.AnimationListener() {
				public void onAnimationEnd(Animation animation) {
					if (animation == animation1) {
						if (realty.checked) {
							if (realty.thumbUrl != null) {
								imageLoader.displayImage(realty.thumbUrl,
										ivFlip);
							} else {
								ivFlip.setImageResource(android.R.color.transparent);
							}
						} else {
							ivFlip.setImageDrawable(check);
						}

						ivFlip.setAnimation(animation2);
						ivFlip.startAnimation(animation2);
					} else {
						realty.checked = !realty.checked;
						setCount();
						setActionMode();
					}
				}

				public void onAnimationRepeat(Animation animation) {
				}

				public void onAnimationStart(Animation animation) {
				}

				// The first checked row opens the action mode and the last unchecked one closes
				// it; the title shows the count, and the redraw refreshes the row backgrounds.
				private void setActionMode() {
					if (checkedCount > 0) {
						if (actionMode == null)
							actionMode = ((AppCompatActivity) getActivity())
									.startSupportActionMode(new ListActionMode());
					} else {
						if (actionMode != null) {
							actionMode.finish();
							actionMode = null;
						}
					}

					if (actionMode != null) {
						String title = getResources().getQuantityString(
								R.plurals.n_items_selected, checkedCount,
								checkedCount);
						actionMode.setTitle(title);
					}

					notifyDataSetChanged();
				}

				private void setCount() {
					// The decrement stops at zero, so checkedCount never goes negative.
					if (realty.checked)
						checkedCount++;
					else if (checkedCount != 0)
						checkedCount--;
				}
			};

			animation1.setAnimationListener(animListner);
			animation2.setAnimationListener(animListner);
		}
	}
}
