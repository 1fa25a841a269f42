/*
 * Shows properties for sale as a paged list next to a map, searching either the map's visible
 * bounds or an area drawn with a finger, and puts one map marker on each listed item. Map events,
 * filter results and sort choices restart a loader. onCreateLoader turns the saved filter into
 * query arguments, and onLoadFinished appends the page to the adapter, updates the header and
 * footer, and rebuilds every marker. Adapter positions and markers stay index-aligned through
 * markersMap, which maps marker ids to positions. drawerMode picks which pair of loaders is live,
 * and results from the other pair are dropped. Flipping a row's thumbnail checks it, which opens
 * an action mode to compare or locate the checked items.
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
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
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
import br.com.cynorel.app.ForSaleFilterActivity;
import br.com.cynorel.app.MovingActivity;
import br.com.cynorel.app.dialog.AlertSupportDialog;
import br.com.cynorel.app.dialog.SingleChoiceDialog;
import br.com.cynorel.app.extras.MarkerDrawer;
import br.com.cynorel.app.extras.MovingListContract;
import br.com.cynorel.content.loader.ForSaleListInPolygonLoader;
import br.com.cynorel.content.loader.ForSaleListLoader;
import br.com.cynorel.content.model.ForSale;
import br.com.cynorel.content.model.ForSaleList;
import br.com.cynorel.content.model.MovingRestContext;
import br.com.cynorel.content.model.Realty;
import br.com.cynorel.content.preferences.ForSaleFilterPreferences;
import br.com.cynorel.content.preferences.MovingPreferences;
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
 * The hosting activity reports map load, move and resize events through MovingListContract, a
 * swipe on the list opens the map, and the loader callbacks drive both search modes.
 */
@SuppressWarnings("unchecked")
public class ForSaleListFragment extends ListFragment implements MovingListContract, ListSwipeView.OnSwipeListener, LoaderManager.LoaderCallbacks<ForSaleList> {
	/**
	 * Key used both for the fragment arguments and for the saved instance state.
	 */
	public final static String ARG_MAP_BOUNDS = "mapBounds";
	
	/**
	 * LOADER_LIST and LOADER_DRAW start a new search and clear the list. The two *_MORE ids fetch
	 * the next page and append it to the items already shown.
	 */
	private static final int LOADER_LIST = 0;
	private static final int LOADER_LIST_MORE = LOADER_LIST + 1;
	private static final int LOADER_DRAW = LOADER_LIST_MORE + 1; 
	private static final int LOADER_DRAW_MORE = LOADER_DRAW + 1; 
	/**
	 * Request code matched in onActivityResult when the filter screen returns.
	 */
	private static final int REQUEST_FILTER = 100;

	private ListAdapter adapter;
	/**
	 * markers[i] is the marker of adapter position i as built by createMapMarkers. It is null from
	 * the start of each load until a page arrives.
	 */
	private Marker[] markers;
	private Polygon polygon;
	/**
	 * Page size passed to both loaders, read from resources.
	 */
	private int maxResults;
	private View listLayout;
	private TextView recordsMapView;
	private TextView recordsView;
	private TextView showingMapView;
	private TextView showingView;
	private LoadingPageView loadingView;
	private View progressLayout;
	private String sortOrder;
	private GoogleMap map;
	private LatLngBounds mapBounds;
	private MapFingerDrawView fingerView;
	private Marker markerOpened;
	private MenuItem filterMenu;
	/**
	 * Offset of the next page in a drawn-area search, taken from the last result's lastItem and
	 * reset to 0 by LOADER_DRAW.
	 */
	private int startItem;
	/**
	 * Page number of the next bounds search. LOADER_LIST resets it to 0 and onLoadMore increments
	 * it.
	 */
	private int page;
	/**
	 * True when the map pin preference is "price", so each marker is drawn with its item's price
	 * instead of the default icon.
	 */
	private boolean pinPrice;
	/**
	 * True while searching a drawn area; the bounds loaders' results are ignored then, and the
	 * polygon loaders' results are ignored otherwise.
	 */
	private boolean drawerMode = false;
	private ActionMode actionMode;
	/**
	 * Maps marker ids to adapter positions so info window callbacks can find the item behind a
	 * marker.
	 */
	private Hashtable<String, Integer> markersMap;
	/**
	 * Header texts held in plain fields, not in the Bundle, so they only come back in
	 * onActivityCreated while this same instance lives.
	 */
	private CharSequence textRecords;
	private CharSequence textShowin;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setHasOptionsMenu(true);
		// Marks the shared REST context as working on for-sale entities before any loader runs.
		MovingRestContext.getInstance().setEntity(ForSale.ENTITY);

		Activity owner = getActivity();
		MovingPreferences mp = MovingPreferences.getInstance(owner);
		pinPrice = mp.getMapPinType(owner).equals("price");
		Resources r = getResources();
		String[] entries = r.getStringArray(R.array.sort_for_sale_values);
		int index = mp.getSortForSale(owner);
		// The stored index has to lie inside the array, or this lookup throws.
		sortOrder = entries[index];
		maxResults = r.getInteger(R.integer.max_results);
		// Created empty here so it exists before onActivityCreated attaches it to the list.
		adapter = new ListAdapter(owner, R.layout.moving_list_item, new ArrayList<ForSale>());
		if (savedInstanceState == null) {
			Bundle data = getArguments();
			mapBounds = data != null ? (LatLngBounds) data.getParcelable(ARG_MAP_BOUNDS) : null;
		} else {
			mapBounds = savedInstanceState.getParcelable(ARG_MAP_BOUNDS);
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// getting views
		final Activity owner = getActivity();
		ImageButton bn = (ImageButton) owner.findViewById(R.id.drawButton);
		bn.setImageResource(R.drawable.ic_body_gesture);
		// The button toggles draw mode, and its icon shows the action the next tap will take.
		bn.setOnClickListener(new View.OnClickListener() {
			@Override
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
		LayoutInflater inflater = (LayoutInflater) owner.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		@SuppressLint("InflateParams")
		View headerView = inflater.inflate(R.layout.results_list_item_2, null);
		// When the map is not always shown, tapping the header opens it.
		if (!getResources().getBoolean(R.bool.map_always_open)) {
			headerView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					((MovingActivity) getActivity()).mapOpen();
				}
			});
		}
		loadingView = new LoadingPageView(owner);
		// onLoadMore advances page before restarting. onTryAgain keeps page and startItem, so the
		// page that failed is requested again. Draw loaders page by startItem, so the page
		// increment does not affect them.
		loadingView.setOnClickListener(new LoadingPageView.OnClickListener() {

			@Override
			public void onLoadMore() {
				page++;
				if (drawerMode) {
					getLoaderManager().restartLoader(LOADER_DRAW_MORE, null, ForSaleListFragment.this);
				} else {
					getLoaderManager().restartLoader(LOADER_LIST_MORE, null, ForSaleListFragment.this);
				}
			}

			@Override
			public void onTryAgain() {
				if (drawerMode) {
					getLoaderManager().restartLoader(LOADER_DRAW_MORE, null, ForSaleListFragment.this);
				} else {
					getLoaderManager().restartLoader(LOADER_LIST_MORE, null, ForSaleListFragment.this);
				}
			}
		});
		// Header and footer are added before setAdapter, which older Android versions require. The
		// header shifts every item's list position by one.
		ListView lv = getListView();
		lv.setOnScrollListener(adapter);
		lv.addHeaderView(headerView);
		lv.addFooterView(loadingView);
		lv.setAdapter(adapter);
		listLayout = owner.findViewById(R.id.listLayout);
		progressLayout = owner.findViewById(R.id.progressLayout);
		// The map-side labels may be absent from the layout; the setText helpers check them for
		// null.
		recordsMapView = (TextView) owner.findViewById(R.id.recordsMapView);
		showingMapView = (TextView) owner.findViewById(R.id.showingMapView);
		recordsView = (TextView) headerView.findViewById(R.id.recordsView);
		showingView = (TextView) headerView.findViewById(R.id.showingView);

		FragmentManager m = getFragmentManager();
		SupportMapFragment mapFragment = (SupportMapFragment) m.findFragmentById(R.id.map);
		map = mapFragment.getMap();
		map.setInfoWindowAdapter(new InfoAdapter());
		map.setOnInfoWindowClickListener(infoWindowClickListener);
		if (drawerMode) {
			bn.setImageResource(R.drawable.ic_delete);
			setRecordsViewText(textRecords);
			setShowingViewText(textShowin);
			// In draw mode with no polygon the user was still drawing, so the overlay is put back.
			if (polygon == null) {
				createDrawMode();
			} else {
				createMapMarkers();
				// Draws a copy of the previous polygon on the current map, taking its stroke, fill
				// and points, and keeps the new object.
				polygon = map.addPolygon(new PolygonOptions().strokeWidth(polygon.getStrokeWidth())
						.strokeColor(polygon.getStrokeColor()).fillColor(polygon.getFillColor()).addAll(polygon.getPoints()));
			}
		} else if (adapter.getCount() > 0) {
			createMapMarkers();
			setRecordsViewText(textRecords);
			setShowingViewText(textShowin);
		} else if (map.getCameraPosition().target.latitude != 0d && mapBounds != null) {
			getLoaderManager().initLoader(LOADER_LIST, null, this);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case REQUEST_FILTER:
			if (resultCode == Activity.RESULT_OK) {
				// load list; a next page still loading belongs to the old search and is dropped, and
				// with no area drawn yet there is nothing to search
				if (drawerMode) {
					if (polygon != null) {
						getLoaderManager().destroyLoader(LOADER_DRAW_MORE);
						getLoaderManager().restartLoader(LOADER_DRAW, null, this);
					}
				} else {
					getLoaderManager().destroyLoader(LOADER_LIST_MORE);
					getLoaderManager().restartLoader(LOADER_LIST, null, this);
				}
				// The filter icon is refreshed after every accepted filter change, even in draw
				// mode with no area drawn.
				changeFilterIcon();
			}
			break;

		default:
			break;
		}
	}

	@Override	
	public Loader<ForSaleList> onCreateLoader(int id, Bundle args) {
		loadingView.showProgress();
		setRecordsViewText(R.string.Wait_Loading_Realties);
		setShowingViewText(R.string.Wait_Please);
		if (progressLayout != null) {
			progressLayout.setVisibility(View.VISIBLE);
		}
		// filter
		Activity owner = getActivity();
		ForSaleFilterPreferences mp = ForSaleFilterPreferences.getInstance(owner);
		// Each enabled category ORs its flag into a bitmask. With none enabled the mask is 0 and
		// is still sent as a filter.
		Integer category = (mp.getApartment(owner) ? ForSale.CATEGORY_APARTMENT : 0) 
				| (mp.getPenthouse(owner) ? ForSale.CATEGORY_PENTHOUSE : 0)
				| (mp.getKitnet(owner) ? ForSale.CATEGORY_KITNET : 0) | (mp.getFlat(owner) ? ForSale.CATEGORY_FLAT : 0) 
				| (mp.getHouse(owner) ? ForSale.CATEGORY_HOUSE : 0) | (mp.getLand(owner) ? ForSale.CATEGORY_LAND : 0) 
				| (mp.getCommercial(owner) ? ForSale.CATEGORY_COMMERCIAL : 0) | (mp.getOffice(owner) ? ForSale.CATEGORY_OFFICE : 0) 
				| (mp.getBuilding(owner) ? ForSale.CATEGORY_BUILDING : 0) | (mp.getHotel(owner) ? ForSale.CATEGORY_HOTEL : 0) 
				| (mp.getCountry(owner) ? ForSale.CATEGORY_COUNTRY : 0) | (mp.getVacancy(owner) ? ForSale.CATEGORY_VACANCY : 0);
		// all categories selected means no category filter
		if ((category ^ 0xfff) == 0) {
			category = null;
		}
		// Sentinels mean "no limit": 0 for a minimum, Integer.MAX_VALUE for a maximum, and below 0
		// for condominium. The comparisons below unbox these values, so the getters must not
		// return null.
		Integer priceMin = mp.getPriceMin();
		Integer priceMax = mp.getPriceMax();
		Integer areaMin = mp.getAreaMin();
		Integer areaMax = mp.getAreaMax();
		Integer bedroomsMin = mp.getBedroomsMin();
		Integer bedroomsMax = mp.getBedroomsMax();
		Integer vacanciesMin = mp.getVacanciesMin();
		Integer vacanciesMax = mp.getVacanciesMax();
		Integer condominium = mp.getCondominium();

		// setting lower and upper bounds to null
		if (priceMin == 0) {
			priceMin = null;
		}
		if (priceMax == Integer.MAX_VALUE) {
			priceMax = null;
		}
		if (areaMin == 0) {
			areaMin = null;
		}
		if (areaMax == Integer.MAX_VALUE) {
			areaMax = null;
		}
		if (bedroomsMin == 0) {
			bedroomsMin = null;
		}
		if (bedroomsMax == Integer.MAX_VALUE) {
			bedroomsMax = null;
		}
		if (vacanciesMin == 0) {
			vacanciesMin = null;
		}
		if (vacanciesMax == Integer.MAX_VALUE) {
			vacanciesMax = null;
		}
		// For example -1 becomes null, while 0 stays a real filter value, matching the > -1 test
		// in changeFilterIcon.
		if (condominium < 0) {
			condominium = null;
		}

		AsyncTaskLoader<ForSaleList> loader = null;
		switch (id) {
		// LOADER_LIST resets paging and clears the list, then falls through to build the same
		// loader as LOADER_LIST_MORE.
		case LOADER_LIST:
			page = 0;
			adapter.clear();
		// LOADER_LIST_MORE keeps the current items and page.
		case LOADER_LIST_MORE:
		{
			// All markers go now. onLoadFinished recreates them for the whole list once a page
			// arrives.
			clearMapMarkers();
			// With no stored bounds, the map's visible region right now is used and kept.
			if (mapBounds == null) {
				mapBounds = map.getProjection().getVisibleRegion().latLngBounds;
			}
			LatLng ne = mapBounds.northeast;
			LatLng sw = mapBounds.southwest;
			// The box is passed as south latitude, north latitude, west longitude, east longitude,
			// taken from the southwest and northeast corners.
			loader = new ForSaleListLoader(owner, page, maxResults, sw.latitude, ne.latitude, sw.longitude, ne.longitude, category, priceMin,
					priceMax, areaMin, areaMax, bedroomsMin, bedroomsMax, vacanciesMin, vacanciesMax, condominium, sortOrder);
		}
		break;
		// LOADER_DRAW restarts from offset 0 with an empty list, then falls through like the list
		// case.
		case LOADER_DRAW:
			startItem = 0;
			adapter.clear();
		case LOADER_DRAW_MORE:
		{
			clearMapMarkers();
			// polygon has to be set before a draw loader is created. The restarts of LOADER_DRAW
			// run from onDrawFinished right after it is assigned, or behind a polygon != null
			// check.
			String points = GeometryUtils.encodePolygon(polygon.getPoints());
			loader = new ForSaleListInPolygonLoader(owner, startItem, maxResults, points, category, priceMin, priceMax, areaMin, areaMax,
					bedroomsMin, bedroomsMax, vacanciesMin, vacanciesMax, condominium, sortOrder);
		}
		break;
		}
		// Stays null for an id none of the cases handles.
		return loader;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.moving_item, menu);
		filterMenu = menu.findItem(R.id.menu_filter);
		changeFilterIcon();

		// get the SearchView and set the searchable configuration
		Activity owner = getActivity();
		MenuItem searchItem = menu.findItem(R.id.menu_search);
		SearchManager searchManager = (SearchManager) owner.getSystemService(Context.SEARCH_SERVICE);
		SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
		searchView.setSearchableInfo(searchManager.getSearchableInfo(owner.getComponentName()));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.simple_list_swipe, container, false);

		if (!getResources().getBoolean(R.bool.map_always_open)) {
			ListSwipeView lsv = (ListSwipeView) view.findViewById(android.R.id.list);
			lsv.setOnSwipeListener(this);
		}

		return view;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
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
		// skipping the header view, and the footer after the items
		position--;
		// For example, the first item arrives as position 1 and becomes 0. The footer, after
		// decrementing, equals getCount and fails the check.
		if (position >= 0 && position < adapter.getCount()) {
			long realtyId = adapter.getItem(position).id;
			AppUtils.startViewActivity(getActivity(), ForSale.ENTITY, realtyId);
		}
	}

	@Override
	public void onListSwipe() {
		((MovingActivity) getActivity()).mapOpen();
	}

	@Override
	public void onLoadFinished(Loader<ForSaleList> loader, ForSaleList list) {

		int loaderId = loader.getId();
		Resources r = getResources();
		Exception error = null;
		switch (loaderId) {
		case LOADER_LIST:
		case LOADER_LIST_MORE:
			if (drawerMode) {
				return;
			}
			error = ((ForSaleListLoader) loader).getException();
			// The header error only replaces a list that is empty. The toast appears only while
			// the list layout is gone, so the error is seen outside the list. Setting list to null
			// keeps the markers cleared.
			if (error != null) {
				if (adapter.getCount() < 1) {
					setRecordsViewText(R.string.error_loading_realties);
				}
				if (listLayout != null && listLayout.getVisibility() == View.GONE) {
					ToastHelper.show(getActivity(), error.getLocalizedMessage(), Toast.LENGTH_LONG);
				}
				loadingView.showError(error.getLocalizedMessage());
				list = null;
			} else if (list.count < 1) {
				setRecordsViewText(R.string.No_realty_found);
				loadingView.showHelp(R.string.tip_no_realty_found);
			} else {
				// Showing records
				setRecordsViewText(r.getQuantityString(R.plurals.n_realties_found, list.count, list.count));
				if (list.list != null) {
					adapter.addAll(list.list);
				}
				// list.count is the total number of matches. For example, with 45 matches and 20
				// per page, 40 loaded items keep the load-more footer and the third page hides it.
				if (adapter.getCount() >= list.count) {
					loadingView.gone();
				} else {
					loadingView.showLoadMore();
				}
			}
			break;

		case LOADER_DRAW:
		case LOADER_DRAW_MORE:
			// Drawn-area results page by offset: lastItem becomes the next startItem, and a
			// lastItem below 1 means no further page.
			if (!drawerMode) {
				return;
			}
			error = ((ForSaleListInPolygonLoader) loader).getException();
			if (error != null) {
				if (adapter.getCount() < 1) {
					setRecordsViewText(R.string.error_loading_realties);
				}
				if (listLayout != null && listLayout.getVisibility() == View.GONE) {
					ToastHelper.show(getActivity(), error.getLocalizedMessage(), Toast.LENGTH_LONG);
				}
				loadingView.showError(error.getLocalizedMessage());
				list = null;
			} else if (list.count < 1) {
				setRecordsViewText(R.string.No_realty_found);
				loadingView.gone();
			} else {
				// Showing records
				setRecordsViewText(R.string.Drawing_mode);
				startItem = list.lastItem;
				if (list.list != null) {
					adapter.addAll(list.list);
				}
				if (list.lastItem < 1) {
					loadingView.gone();
				} else {
					loadingView.showLoadMore();
				}
			}
			break;
		}
		// Markers are rebuilt for the whole adapter, not just the new page, since onCreateLoader
		// removed all of them.
		if (list != null && list.list != null) {
			createMapMarkers();
		}
		// Showing records
		int count = adapter.getCount();
		setShowingViewText(r.getQuantityString(R.plurals.showing_n_realties, count, count));
		if (progressLayout != null) {
			progressLayout.setVisibility(View.GONE);
		}
	}

	@Override
	public void onLoaderReset(Loader<ForSaleList> data) {
		adapter.clear();
		clearMapMarkers();
	}

	@Override
	public void onMapLoaded(LatLngBounds bounds) {
		mapBounds = bounds;
		getLoaderManager().restartLoader(LOADER_LIST, null, this);
	}

	@Override
	public void onMapMoved() {
		if (isAdded() && !drawerMode) {
			// adjusting mapBounds
			mapBounds = map.getProjection().getVisibleRegion().latLngBounds;
			getLoaderManager().destroyLoader(LOADER_LIST_MORE);
			getLoaderManager().restartLoader(LOADER_LIST, null, this);
		}
	}

	@Override
	public void onMapSizeChanged(boolean closing) {
		changeMapZoomByBounds();
		if (markerOpened != null && closing) {
			markerOpened.hideInfoWindow();
			markerOpened = null;
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = true;

		int itemId = item.getItemId();
		if (itemId == R.id.menu_filter) {
			Intent intent = new Intent(getActivity(), ForSaleFilterActivity.class);
			startActivityForResult(intent, REQUEST_FILTER);
		} else if (itemId == R.id.menu_sort) {
			Activity owner = getActivity();
			MovingPreferences mp = MovingPreferences.getInstance(owner);
			SortDialog dialog = new SortDialog();
			dialog.setArguments(R.string.Sort_by, R.array.sort_for_sale, mp.getSortForSale(owner));
			dialog.show(getFragmentManager(), "dialog");
		} else {
			handled = false;
		}
		return handled;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		textRecords = recordsView.getText();
		textShowin = showingView.getText();
		outState.putParcelable(ARG_MAP_BOUNDS, mapBounds);
	}

	@Override
	public LatLngBounds getMapBounds() {
		return mapBounds;
	}

	/**
	 * Builds the same category mask as onCreateLoader and shows the highlighted icon if any
	 * category is off or any bound is set. For example, priceMin 100000 or condominium 0 counts as
	 * filtered.
	 */
	private void changeFilterIcon() {
		if (filterMenu != null) {
			Activity owner = getActivity();
			ForSaleFilterPreferences prefsFilter = ForSaleFilterPreferences.getInstance(getActivity());
			// Changing the menu filter icon
			Integer category = (prefsFilter.getApartment(owner) ? ForSale.CATEGORY_APARTMENT : 0) 
					| (prefsFilter.getPenthouse(owner) ? ForSale.CATEGORY_PENTHOUSE : 0)
					| (prefsFilter.getKitnet(owner) ? ForSale.CATEGORY_KITNET : 0) 
					| (prefsFilter.getFlat(owner) ? ForSale.CATEGORY_FLAT : 0) 
					| (prefsFilter.getHouse(owner) ? ForSale.CATEGORY_HOUSE : 0) 
					| (prefsFilter.getLand(owner) ? ForSale.CATEGORY_LAND : 0) 
					| (prefsFilter.getCommercial(owner) ? ForSale.CATEGORY_COMMERCIAL : 0) 
					| (prefsFilter.getOffice(owner) ? ForSale.CATEGORY_OFFICE : 0) 
					| (prefsFilter.getBuilding(owner) ? ForSale.CATEGORY_BUILDING : 0) 
					| (prefsFilter.getHotel(owner) ? ForSale.CATEGORY_HOTEL : 0) 
					| (prefsFilter.getCountry(owner) ? ForSale.CATEGORY_COUNTRY : 0) 
					| (prefsFilter.getVacancy(owner) ? ForSale.CATEGORY_VACANCY : 0);
			boolean filtered = (category ^ 0xfff) != 0 || prefsFilter.getAreaMin() > 0
					|| prefsFilter.getAreaMax() < Integer.MAX_VALUE || prefsFilter.getPriceMin() > 0
					|| prefsFilter.getPriceMax() < Integer.MAX_VALUE || prefsFilter.getBedroomsMin() > 0
					|| prefsFilter.getBedroomsMax() < Integer.MAX_VALUE || prefsFilter.getVacanciesMin() > 0
					|| prefsFilter.getVacanciesMax() < Integer.MAX_VALUE || prefsFilter.getCondominium() > -1;
			filterMenu.setIcon(filtered ? R.drawable.ic_action_filter_selected : R.drawable.ic_action_filter);
		}
	}

	private void changeMapZoomByBounds() {
		// A padding of 0 fits the bounds to the map's edges.
		if (mapBounds != null) {
			map.animateCamera(CameraUpdateFactory.newLatLngBounds(mapBounds, 0));
		}
	}

	private void clearMapMarkers() {
		// Removes each marker from the map and drops both lookups. Once markers is null, further
		// calls do nothing.
		if (markers != null) {
			for (int i = 0, count = markers.length; i < count; i++) {
				markers[i].remove();
			}
			markers = null;
			markersMap = null;
		}
	}

	private void createDrawMode() {
		// Empties the list and the markers, sets drawerMode so late bounds results are dropped,
		// and lays a drawing view over the map.
		clearMapMarkers();
		adapter.clear();
		// The footer of the list search (load more, try again) has no polygon to page through
		loadingView.gone();
		drawerMode = true;
		setRecordsViewText(R.string.Drawing_mode);
		setShowingViewText(R.string.Draw_area_over_map);

		Activity owner = getActivity();
		FragmentManager m = getFragmentManager();
		SupportMapFragment mapFragment = (SupportMapFragment) m.findFragmentById(R.id.map);
		View frame = mapFragment.getView();
		fingerView = new MapFingerDrawView(owner);
		fingerView.prepare(map);
		fingerView.setOnDrawListener(new MapFingerDrawView.OnDrawListener() {

			@Override
			public void onDrawFinished(List<LatLng> pointsList) {
				Activity owner = getActivity();
				// Fewer than three points cannot enclose an area. The overlay stays, so the user
				// can draw again.
				if (pointsList.size() < 3) {
					ToastHelper.show(owner, R.string.error_invalid_drawing, Toast.LENGTH_SHORT);
				} else {
					Resources r = getResources();
					// The polygon is styled from resources and kept in the field that the draw
					// loaders read.
					polygon = map.addPolygon(new PolygonOptions().strokeWidth(r.getDimension(R.dimen.map_route_width))
							.strokeColor(r.getColor(R.color.map_draw)).fillColor(r.getColor(R.color.map_draw_fill)).addAll(pointsList));
					// removing the drawing view
					ViewGroup layout = (ViewGroup) owner.findViewById(R.id.movingLayout);
					layout.removeView(fingerView);
					fingerView = null;
					// get properties
					getLoaderManager().restartLoader(LOADER_DRAW, null, ForSaleListFragment.this);
				}
			}
		});
		// inserting the drawing view right after the map
		ViewGroup layout = (ViewGroup) owner.findViewById(R.id.movingLayout);
		// Inserting the overlay right after the map frame, with the same layout params, draws it
		// over the map at the same size.
		int index = layout.indexOfChild(frame);
		layout.addView(fingerView, index + 1, frame.getLayoutParams());
	}

	private void createMapMarkers() {
		// Adds one marker per adapter item, so markers[i] belongs to position i. For example, 3
		// items give markers[0..2] and three markersMap entries. Without price pins, a single
		// default icon is shared; with them, a bitmap is drawn per item's price.
		int count = adapter.getCount();
		Marker[] array = null;
		if (count >= 0) {
			array = new Marker[count];
			markersMap = new Hashtable<String, Integer>(count);
			MarkerDrawer drawer = MarkerDrawer.getInstance(getActivity());
			BitmapDescriptor markerImage = pinPrice ? null : BitmapDescriptorFactory.fromResource(R.drawable.ic_map_default);
			for (int i = 0; i < count; i++) {
				ForSale item = adapter.getItem(i);
				if (pinPrice) {
					Bitmap bmp = drawer.draw(item.price, ForSale.ENTITY);
					markerImage = BitmapDescriptorFactory.fromBitmap(bmp);
				}
				array[i] = map.addMarker(new MarkerOptions().position(new LatLng(item.latitude, item.longitude)).icon(markerImage));
				markersMap.put(array[i].getId(), i);
			}
		}
		this.markers = array;
	}

	private void destroyDrawMode() {
		// drawerMode is cleared first so late draw results are dropped. The polygon and any
		// unfinished overlay are removed, then a bounds search of the visible region replaces the
		// drawn-area list, discarding a pending next page.
		drawerMode = false;
		if (polygon != null) {
			polygon.remove();
			polygon = null;
		}
		if (fingerView != null) {
			ViewGroup layout = (ViewGroup) getActivity().findViewById(R.id.movingLayout);
			layout.removeView(fingerView);
			fingerView = null;
		}
		mapBounds = map.getProjection().getVisibleRegion().latLngBounds;
		getLoaderManager().destroyLoader(LOADER_LIST_MORE);
		getLoaderManager().restartLoader(LOADER_LIST, null, this);
	}

	private GoogleMap.OnInfoWindowClickListener infoWindowClickListener = new GoogleMap.OnInfoWindowClickListener() {

		@Override
		public void onInfoWindowClick(Marker marker) {
			// Getting the adapter position
			int position = markersMap.get(marker.getId());
			ForSale info = adapter.getItem(position);
			AppUtils.startViewActivity(getActivity(), ForSale.ENTITY, info.id);
		}
	};

	/**
	 * Each text setter updates the list header and, when the layout has one, the matching label on
	 * the map.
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
	 * getInfoWindow returns null, so the map keeps its default window frame and fills it with
	 * getInfoContents.
	 */
	private class InfoAdapter implements GoogleMap.InfoWindowAdapter {
		private LayoutInflater inflater;

		@SuppressLint("InflateParams")
		public InfoAdapter() {
			inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getInfoContents(Marker marker) {
			View view = inflater.inflate(R.layout.moving_info, null);
			// Getting the adapter position
			int position = markersMap.get(marker.getId());
			ForSale data = adapter.getItem(position);
			Context context = getActivity();
			String area = FormatUtils.formatArea(context, data.area);
			String bedrooms = FormatUtils.formatBedroom(context, data.bedrooms);
			String vacancies = FormatUtils.formatVacancy(context, data.vacancies);
			String info2 = FormatUtils.contact(",  ", area, bedrooms, vacancies);
			String price = FormatUtils.formatPrice(context, data.price);
			((TextView) view.findViewById(R.id.titleText)).setText(data.title);
			((TextView) view.findViewById(R.id.info1Text)).setText(data.address);
			((TextView) view.findViewById(R.id.info2Text)).setText(info2);
			((TextView) view.findViewById(R.id.priceText)).setText(price);
			// Remembered so onMapSizeChanged can hide the window when the map closes.
			markerOpened = marker;
			return view;
		}

		@Override
		public View getInfoWindow(Marker marker) {
			return null;
		}

	}

	/**
	 * Besides showing the rows, it defers thumbnail loading while the list scrolls, and flips a
	 * thumbnail to check or uncheck its item.
	 */
	private class ListAdapter extends ArrayAdapter<ForSale> implements AbsListView.OnScrollListener {
		private boolean scrolling = false;
		/**
		 * Padding of the first inflated row, reapplied after setBackgroundResource because a
		 * background drawable can replace a view's padding.
		 */
		private int paddingTop;
		private int paddingLeft;
		private LazyImageLoader imageLoader;
		private CharacterDrawable check;
		/**
		 * Number of checked items. It drives the action mode and sizes the compare arrays.
		 */
		private int checkedCount = 0;
		private LayoutInflater inflater;
		/**
		 * Thumbnail being flipped. Both animations are shared, so only the latest flip is tracked.
		 */
		private ImageView ivFlip;
		private Animation animation1;
		private Animation animation2;

		public ListAdapter(Context context, int res, List<ForSale> data) {
			super(context, res, data);

			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			imageLoader = LazyImageLoader.getInstance(context);
			animation1 = AnimationUtils.loadAnimation(context, R.anim.to_middle);
			animation2 = AnimationUtils.loadAnimation(context, R.anim.from_middle);

			Resources r = getResources();
			int thumbCheckedColor = r.getColor(R.color.thumb_checked);
			int thumbCheckedText = r.getColor(R.color.thumb_checked_text);
			// Drawable shown in place of a checked row's thumbnail.
			check = new CharacterDrawable('\u2713', thumbCheckedColor, thumbCheckedText);
		}

		/**
		 * Custom addAll method that is compatible for all versions
		 * 
		 * @param items
		 *            new items to add to list
		 */
		@SuppressWarnings("deprecation")
		@SuppressLint("NewApi") 
		public void addAll(Collection<? extends ForSale> items) {
			// ArrayAdapter.addAll exists from Honeycomb on. Older versions add the items one at a
			// time.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
				super.addAll(items);
			} else {
				for (ForSale object : items) {
					super.add(object);
				}
			}
		}

		@Override
		public void clear() {
			super.clear();
			// The checked items go with the list, so their selection ends too and checkedCount is
			// reset by onDestroyActionMode.
			if (actionMode != null) {
				actionMode.finish();
			}
		}

		@Override
		public long getItemId(int position) {
			return getItem(position).id;
		}

		@SuppressLint("InflateParams")
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			Context context = getContext();
			final ForSale data = getItem(position);
			if (view == null) {
				view = inflater.inflate(R.layout.moving_list_item, parent, false);
				paddingTop = view.getPaddingTop();
				paddingLeft = view.getPaddingLeft();
			}
			ImageView thumb = (ImageView) view.findViewById(R.id.thumbView);
			// The R.id.image tag holds the position for the flip click. The default tag holds a
			// URL still waiting to load.
			thumb.setTag(R.id.image, position);
			thumb.setOnClickListener(imageViewClickListerner);
			if (data.checked) {
				view.setBackgroundColor(getResources().getColor(R.color.list_activated));
				thumb.setImageDrawable(check);
				// The tag is cleared so an idle scroll cannot load a thumbnail over the check
				// drawable.
				thumb.setTag(null);
			} else {
				view.setBackgroundResource(R.drawable.moving_item_background_white);
				view.setPadding(paddingLeft, paddingTop, paddingLeft, paddingTop);
				if (!scrolling) {
					if (data.thumbUrl != null) {
						imageLoader.displayImage(data.thumbUrl, thumb);
					} else {
						// No thumbnail: the tag of a recycled row is cleared too, so no earlier URL
						// is loaded into it
						thumb.setImageResource(android.R.color.transparent);
						thumb.setTag(null);
					}
				} else {
					// thumbnail is loaded once scrolling stops
					thumb.setImageResource(android.R.color.transparent);
					// onScrollStateChanged loads this URL once scrolling stops.
					thumb.setTag(data.thumbUrl);
				}
			}
			String area = FormatUtils.formatArea(context, data.area);
			String bedrooms = FormatUtils.formatBedroom(context, data.bedrooms);
			String vacancies = FormatUtils.formatVacancy(context, data.vacancies);
			String info2 = FormatUtils.contact(",  ", area, bedrooms, vacancies);
			String price = FormatUtils.formatPrice(context, data.price);
			String priceMeter = FormatUtils.formatPriceMeter(context, data.priceMeter);
			((TextView) view.findViewById(R.id.titleText)).setText(data.title);
			((TextView) view.findViewById(R.id.info1Text)).setText(data.address);
			((TextView) view.findViewById(R.id.info2Text)).setText(info2);
			((TextView) view.findViewById(R.id.priceText)).setText(price);
			((TextView) view.findViewById(R.id.priceMeterText)).setText(priceMeter);
			return view;
		}

		@Override
		public boolean hasStableIds() {
			return true;
		}

		@Override
		public void onScroll(AbsListView view, int first, int visible, int total) {
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int status) {
			switch (status) {
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				scrolling = false;
				int count = view.getChildCount();
				for (int i = 0; i < count; i++) {
					View child = view.getChildAt(i);
					ImageView thumb = (ImageView) child.findViewById(R.id.thumbView);
					if (thumb != null) {
						String url = (String) thumb.getTag();
						if (url != null) {
							imageLoader.displayImage(url, thumb);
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
		 * Starts the first half of the flip for the clicked thumbnail and binds both halves to the
		 * item at the position tag.
		 */
		private View.OnClickListener imageViewClickListerner = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ivFlip = (ImageView) v;
				ivFlip.clearAnimation();
				ivFlip.setAnimation(animation1);
				ivFlip.startAnimation(animation1);
				setAnimListners(getItem((Integer) v.getTag(R.id.image)));
			}
		};

		/**
		 * Replaces the listener on both shared animations, so the item clicked last owns them.
		 */
		private void setAnimListners(final Realty item) {
			Animation.AnimationListener animListner = new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// At the end of the first half, the opposite image is shown: the thumbnail
					// when unchecking, the check mark when checking. checked only flips when the
					// second half ends.
					if (animation == animation1) {
						if (item.checked) {
							if (item.thumbUrl != null) {
								imageLoader.displayImage(item.thumbUrl, ivFlip);
							} else {
								ivFlip.setImageResource(android.R.color.transparent);
							}
						} else {
							ivFlip.setImageDrawable(check);
						}
						ivFlip.setAnimation(animation2);
						ivFlip.startAnimation(animation2);
					} else {
						item.checked = !item.checked;
						setCount();
						setActionMode();
					}
				}

				private void setActionMode() {
					// Starting action mode
					if (checkedCount > 0) {
						if (actionMode == null) {
							actionMode = ((AppCompatActivity) getActivity()).startSupportActionMode(new ListActionMode());
						}
					} else if (actionMode != null) {
						actionMode.finish();
						actionMode = null;
					}
					if (actionMode != null) {
						String title = getResources().getQuantityString(R.plurals.n_items_selected, checkedCount, checkedCount);
						actionMode.setTitle(title);
					}
					notifyDataSetChanged();
				}

				private void setCount() {
					// Decrement is guarded so the count cannot go below zero.
					if (item.checked) {
						checkedCount++;
					} else if (checkedCount != 0) {
						checkedCount--;
					}
				}
			};
			animation1.setAnimationListener(animListner);
			animation2.setAnimationListener(animListner);
		}

		/**
		 * Action bar shown while items are checked, offering compare and locate.
		 */
		public final class ListActionMode implements ActionMode.Callback {

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
				final int id = item.getItemId();
				if (id == R.id.menu_compare) {
					// Copies ids of checked items in list order. checkedCount must equal the
					// number of checked items, or the ids array will not match them. Every entity
					// is ForSale.ENTITY.
					if (checkedCount >= 2) {
						long ids[] = new long[checkedCount];
						int index = 0;
						for (int i = 0, size = getCount(); i < size; i++) {
							Realty realty = getItem(i);
							if (realty.checked) {
								ids[index++] = realty.id;
							}
						}
						int entities[] = new int[checkedCount];
						Arrays.fill(entities, ForSale.ENTITY);
						Intent intent = new Intent(getActivity(), CompareActivity.class);
						intent.putExtra("br.com.cynorel.entities", entities);
						intent.putExtra("br.com.cynorel.ids", ids);
						startActivity(intent);
						// Finishing the mode unchecks every item through onDestroyActionMode.
						mode.finish();
					} else {
						AlertSupportDialog dialog = new AlertSupportDialog();
						dialog.setArguments(getString(R.string.error_only_one_to_compare));
						dialog.show(getFragmentManager(), "dialog");
					}
					return true;
				} else if (id == R.id.menu_locate) {
					// Opens the map when it can be closed, then shows the first checked item's
					// marker, found by the same index, and centres the camera on it.
					if (!getResources().getBoolean(R.bool.map_always_open)) {
						((MovingActivity) getActivity()).mapOpen();
					}

					Realty realty = null;
					for (int i = 0, count = getCount(); i < count; i++) {
						realty = getItem(i);
						// markers is null while a page loads or after it failed, until
						// createMapMarkers runs again
						if (realty.checked && markers != null) {
							markerOpened = markers[i];
							markerOpened.showInfoWindow();
							map.animateCamera(CameraUpdateFactory.newLatLng(markerOpened.getPosition()));
							break;
						}
					}
					mode.finish();
					return true;
				}
				// Other action items are not handled here.
				return false;
			}

			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu) {
				MenuInflater inflater = mode.getMenuInflater();
				inflater.inflate(R.menu.moving_action_mode, menu);
				return true;
			}

			@Override
			public void onDestroyActionMode(ActionMode mode) {
				// Unchecks all items and resets the count, so finishing the mode from anywhere
				// clears the selection.
				for (int i = 0, count = adapter.getCount(); i < count; i++) {
					adapter.getItem(i).checked = false;
				}
				actionMode = null;
				checkedCount = 0;
				notifyDataSetChanged();
			}

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
				// Returning false means the menu was not changed.
				return false;
			}
		}
	}

	/**
	 * Nested static, so the dialog reaches the list through the fragment manager instead of
	 * holding a reference to it.
	 */
	public static class SortDialog extends SingleChoiceDialog {

		@Override
		public void onSelected(DialogInterface dialog, int which) {
			FragmentManager m = getFragmentManager();
			// The listContainer slot has to hold a ForSaleListFragment for this cast.
			ForSaleListFragment fragment = (ForSaleListFragment) m.findFragmentById(R.id.listContainer);
			Resources r = getResources();
			String[] values = r.getStringArray(R.array.sort_for_sale_values);
			// which indexes the values array, which lines up with the sort_for_sale labels shown
			// in the dialog. For example, choosing the second label gives values[1].
			fragment.sortOrder = values[which];
			// Reruns the current mode's search from its first page with the new order. In draw
			// mode nothing runs until an area is drawn.
			if (fragment.drawerMode) {
				if (fragment.polygon != null) {
					fragment.getLoaderManager().destroyLoader(LOADER_DRAW_MORE);
					fragment.getLoaderManager().restartLoader(LOADER_DRAW, null, fragment);
				}
			} else {
				fragment.getLoaderManager().destroyLoader(LOADER_LIST_MORE);
				fragment.getLoaderManager().restartLoader(LOADER_LIST, null, fragment);
			}
			MovingPreferences rp = MovingPreferences.getInstance(getActivity());
			SharedPreferences.Editor editor = rp.getEditor();
			// commit writes the chosen index synchronously before the dialog closes.
			editor.putInt("sortForSale2", which);
			editor.commit();
			dialog.dismiss();
		}
	}
}
