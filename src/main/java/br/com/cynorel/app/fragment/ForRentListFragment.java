/*
 * Shows rental listings for a map area as a paged list with matching map markers, and can instead
 * search inside an area the user draws on the map. Searches go through the support LoaderManager
 * under four ids: the list pair queries the map bounds by page number, and the draw pair queries
 * an encoded polygon starting from the last item returned. The plain ids clear the list first,
 * while the MORE ids append a page. onCreateLoader reads the filter and sort preferences, and
 * onLoadFinished fills the adapter, footer and counters, then rebuilds the markers so that
 * markers[i] and markersMap line up with adapter position i. The drawerMode flag decides which
 * loaders start and which results are accepted, and the nested adapter handles thumbnails and a
 * flip-to-check selection that drives a compare/locate action mode.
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
import br.com.cynorel.app.ForRentFilterActivity;
import br.com.cynorel.app.MovingActivity;
import br.com.cynorel.app.dialog.AlertSupportDialog;
import br.com.cynorel.app.dialog.SingleChoiceDialog;
import br.com.cynorel.app.extras.MarkerDrawer;
import br.com.cynorel.app.extras.MovingListContract;
import br.com.cynorel.content.loader.ForRentListInPolygonLoader;
import br.com.cynorel.content.loader.ForRentListLoader;
import br.com.cynorel.content.model.ForRent;
import br.com.cynorel.content.model.ForRentList;
import br.com.cynorel.content.model.MovingRestContext;
import br.com.cynorel.content.model.Realty;
import br.com.cynorel.content.preferences.ForRentFilterPreferences;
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
 * Map events from the host (onMapLoaded, onMapMoved, onMapSizeChanged, getMapBounds) and list
 * swipes reach this fragment through the implemented interfaces.
 */
public class ForRentListFragment extends ListFragment implements MovingListContract, 
ListSwipeView.OnSwipeListener, LoaderManager.LoaderCallbacks<ForRentList>
{
	/**
	 * Bundle key used for the initial argument and for saved state, holding the LatLngBounds to
	 * search.
	 */
	public static final String ARG_MAP_BOUNDS = "mapBounds";
	
	/**
	 * LIST and LIST_MORE search a bounding box by page number, while DRAW and DRAW_MORE search the
	 * drawn polygon by start item; onCreateLoader clears the list only for the non-MORE ids.
	 */
	private static final int LOADER_LIST = 0;
	private static final int LOADER_LIST_MORE = 1;
	private static final int LOADER_DRAW = 2;
	private static final int LOADER_DRAW_MORE = 3;
	/**
	 * Request code matched in onActivityResult when the filter screen returns.
	 */
	private static final int REQUEST_FILTER = 100;

	/**
	 * Non-null while the checked-items action mode is showing; set in the adapter's setActionMode
	 * and cleared in onDestroyActionMode.
	 */
	private ActionMode actionMode;
	private ListAdapter adapter;
	private MenuItem filterMenu;
	private MapFingerDrawView fingerView;
	private View listLayout;
	private LoadingPageView loadingView;
	private GoogleMap map;
	private LatLngBounds mapBounds;
	private Marker markerOpened;
	/**
	 * Parallel to the adapter, so markers[i] is the pin for adapter.getItem(i); null from
	 * clearMapMarkers until the next createMapMarkers.
	 */
	private Marker markers[];
	/**
	 * Marker id to adapter position, used by the info window and its click handler to find the
	 * listing behind a pin.
	 */
	private Hashtable<String, Integer> markersMap;
	private int maxResults;
	/**
	 * List-mode page index, reset to 0 by LOADER_LIST and incremented by load more.
	 */
	private int page;
	/**
	 * True when the pin-type preference is "price"; each marker then gets its own bitmap with the
	 * price instead of the shared default icon.
	 */
	private boolean pinPrice;
	/**
	 * The drawn area, null until a drawing of at least three points is finished; its points are
	 * what the draw loaders search.
	 */
	private Polygon polygon;
	private View progressLayout;
	private TextView recordsMapView;
	private TextView recordsView;
	private TextView showingMapView;
	private TextView showingView;
	private String sortOrder;
	/**
	 * Draw-mode offset, taken from lastItem of the previous draw result and reset to 0 by
	 * LOADER_DRAW.
	 */
	private int startItem;

	/**
	 * Header texts captured in onSaveInstanceState and written back in onActivityCreated.
	 */
	private CharSequence textRecords;
	private CharSequence textShowin;

	/**
	 * True while drawing or searching a drawn area; onLoadFinished ignores results whose loader id
	 * belongs to the other mode.
	 */
	private boolean drawerMode = false;

	private GoogleMap.OnInfoWindowClickListener infoWindowClickListener = new GoogleMap.OnInfoWindowClickListener(){

		@Override
		public void onInfoWindowClick(Marker marker)
		{
			// Markers are created in adapter order, so the stored index is also the adapter
			// position.
			int position = markersMap.get(marker.getId());
			ForRent forRent = adapter.getItem(position);
			AppUtils.startViewActivity(getActivity(), ForRent.ENTITY, forRent.id);
		}
	};
	
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        // Sets the shared REST context entity to rentals before any loader is created.
        MovingRestContext.getInstance().setEntity(ForRent.ENTITY);

        Activity activity = getActivity();
		MovingPreferences prefs = MovingPreferences.getInstance(activity);
		this.pinPrice = prefs.getMapPinType(activity).equals("price");
        Resources res  = this.getResources();
		// The stored sort preference is an index into the values array, so an index of 2 selects
		// the third entry of sort_for_rent_values.
		this.sortOrder = res.getStringArray(R.array.sort_for_rent_values)[prefs.getSortForRent(activity)];
		this.maxResults = res.getInteger(R.integer.max_results);
		this.adapter = new ListAdapter(activity, R.layout.moving_list_item, 
				new ArrayList<ForRent>());
		// A first creation takes the bounds from the arguments, which may be absent, and a
		// recreation takes them from saved state; null bounds are later filled from the visible
		// map region when a list loader is created.
		if(savedInstanceState == null) {
			Bundle args = getArguments();
			mapBounds = args != null ? (LatLngBounds)args.getParcelable(ARG_MAP_BOUNDS) : null;
		} else {
			mapBounds = savedInstanceState.getParcelable(ARG_MAP_BOUNDS);
		}
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);

		Activity activity = getActivity();

		ImageButton drawButton = (ImageButton)activity.findViewById(R.id.drawButton);
		drawButton.setImageResource(R.drawable.ic_body_gesture);
		// Toggles the mode: the icon shows delete while drawing, and leaving draw mode restarts
		// the list search through destroyDrawMode.
		drawButton.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v)
			{
				if(drawerMode) {
					ImageButton ib = (ImageButton)v;
					ib.setImageResource(R.drawable.ic_body_gesture);
					destroyDrawMode();
				} else {
					ImageButton ib = (ImageButton)v;
					ib.setImageResource(R.drawable.ic_delete);
					createDrawMode();
				}
			}
		});

		LayoutInflater inflater = (LayoutInflater)activity.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		// Header row with the result counts; tapping it opens the map unless the layout keeps the
		// map open permanently.
		View totalView = inflater.inflate(R.layout.results_list_item_2, null);
		if(getResources().getBoolean(R.bool.map_always_open) == false) {
			totalView.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View v)
				{
					MovingActivity activity = (MovingActivity)getActivity();
					activity.mapOpen();
				}
			});
		}

		loadingView = new LoadingPageView(activity);
		loadingView.setOnClickListener(new LoadingPageView.OnClickListener(){

			// page is incremented before the MORE loader is restarted; draw-mode paging uses
			// startItem instead, so page only matters in list mode.
			@Override
			public void onLoadMore()
			{
				page++;
				if(drawerMode) {
					getLoaderManager().restartLoader(LOADER_DRAW_MORE, null, ForRentListFragment.this);
				} else {
					getLoaderManager().restartLoader(LOADER_LIST_MORE, null, ForRentListFragment.this);
				}
			}

			@Override
			public void onTryAgain()
			{
				if(drawerMode) {
					getLoaderManager().restartLoader(LOADER_DRAW_MORE, null, ForRentListFragment.this);
				} else {
					getLoaderManager().restartLoader(LOADER_LIST_MORE, null, ForRentListFragment.this);
				}
			}
		});

		// The adapter also listens to scrolling so it can defer thumbnail loading; header and
		// footer are added before the adapter is set.
		ListView listView = getListView();
		listView.setOnScrollListener(adapter);
		listView.addHeaderView(totalView);
		listView.addFooterView(loadingView);
		listView.setAdapter(adapter);

		listLayout = activity.findViewById(R.id.listLayout);
		progressLayout = activity.findViewById(R.id.progressLayout);
		recordsMapView = (TextView)activity.findViewById(R.id.recordsMapView);
		showingMapView = (TextView)activity.findViewById(R.id.showingMapView);
		recordsView = (TextView)totalView.findViewById(R.id.recordsView);
		showingView = (TextView)totalView.findViewById(R.id.showingView);

		// The map fragment must already be in the activity layout at this point, because its map
		// is used right away.
		map = ((SupportMapFragment)getFragmentManager().findFragmentById(R.id.map)).getMap();
		map.setInfoWindowAdapter(new InfoAdapter());
		map.setOnInfoWindowClickListener(infoWindowClickListener);

		// Para quando voltando de salva de estado (mudança de tela)
		if(drawerMode) {
			drawButton.setImageResource(R.drawable.ic_delete);
			this.setRecordsViewText(textRecords);
			this.setShowingViewText(textShowin);
			// If draw mode was on but no area was finished, drawing starts over; otherwise markers
			// and a new polygon copied from the old one's stroke, fill and points are added to
			// this map.
			if(polygon == null) {
				this.createDrawMode();
			} else {
				this.createMapMarkers();
				polygon = map.addPolygon(new PolygonOptions()
				   .strokeWidth(polygon.getStrokeWidth())
				   .strokeColor(polygon.getStrokeColor())
				   .fillColor(polygon.getFillColor())
				   .addAll(polygon.getPoints()));
			}
		} else if(this.adapter.getCount() > 0){
			this.createMapMarkers();
			this.setRecordsViewText(textRecords);
			this.setShowingViewText(textShowin);
		} else if(map.getCameraPosition().target.latitude != 0 && mapBounds != null) {
			getLoaderManager().initLoader(LOADER_LIST, null, this);
		}
    }
    
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
		switch(requestCode) {
		case REQUEST_FILTER:
			if(resultCode == Activity.RESULT_OK) {
				// A next page still loading belongs to the old search and is dropped; with no area
				// drawn yet there is nothing to search.
				if(drawerMode) {
					if(polygon != null) {
						getLoaderManager().destroyLoader(LOADER_DRAW_MORE);
						getLoaderManager().restartLoader(LOADER_DRAW, null, this);
					}
				} else {
					getLoaderManager().destroyLoader(LOADER_LIST_MORE);
					getLoaderManager().restartLoader(LOADER_LIST, null, this);
				}
				// The icon is refreshed so it shows whether any filter is now active.
				changeFilterIcon();
			}
			break;
		}
	}
    
    @Override
    public Loader<ForRentList> onCreateLoader(int id, Bundle args)
    {
    	// The loading state is shown in the footer, header and progress layout for every id before
    	// the loader is built.
    	loadingView.showProgress();
    	this.setRecordsViewText(R.string.Wait_Loading_Realties);
    	this.setShowingViewText(R.string.Wait_Please);
    	if(progressLayout != null)
    		progressLayout.setVisibility(View.VISIBLE);

    	Activity context = getActivity();
    	ForRentFilterPreferences prefs = ForRentFilterPreferences.getInstance(context);
    	// Bitmask of the selected categories; all selected means no category filter
    	Integer category = (prefs.getApartment(context)   ? ForRent.CATEGORY_APARTMENT : 0) |
				           (prefs.getPenthouse(context)   ? ForRent.CATEGORY_PENTHOUSE : 0) |
				           (prefs.getKitnet(context)      ? ForRent.CATEGORY_KITNET : 0) |
				           (prefs.getFlat(context)        ? ForRent.CATEGORY_FLAT : 0) |
				           (prefs.getHouse(context)       ? ForRent.CATEGORY_HOUSE : 0) |
				           (prefs.getLand(context)        ? ForRent.CATEGORY_LAND : 0) |
    	                   (prefs.getCommercial(context)  ? ForRent.CATEGORY_COMMERCIAL : 0) |
    	                   (prefs.getOffice(context)      ? ForRent.CATEGORY_OFFICE : 0) |
    	                   (prefs.getBuilding(context)    ? ForRent.CATEGORY_BUILDING : 0) |
    	                   (prefs.getHotel(context)       ? ForRent.CATEGORY_HOTEL : 0) |
    	                   (prefs.getCountry(context)     ? ForRent.CATEGORY_COUNTRY : 0) |
    	                   (prefs.getVacancy(context)     ? ForRent.CATEGORY_VACANCY : 0);
    	if((category ^ 0xfff) == 0)
    		category = null;
    	Integer priceMin = prefs.getPriceMin();
    	Integer priceMax = prefs.getPriceMax();
    	Integer areaMin = prefs.getAreaMin();
    	Integer areaMax = prefs.getAreaMax();
    	Integer bedroomsMin = prefs.getBedroomsMin();
    	Integer bedroomsMax = prefs.getBedroomsMax();
    	Integer vacanciesMin = prefs.getVacanciesMin();
    	Integer vacanciesMax = prefs.getVacanciesMax();
    	Integer condominium = prefs.getCondominium();
    	// A preference at its "no limit" value (0 for a minimum, Integer.MAX_VALUE for a maximum,
    	// negative for condominium) is passed as null; for example, priceMin 0 and priceMax 1500
    	// reach the loader as null and 1500.
    	if(priceMin == 0)
    		priceMin = null;
    	if(priceMax == Integer.MAX_VALUE)
    		priceMax = null;
    	if(areaMin == 0)
    		areaMin = null;
    	if(areaMax == Integer.MAX_VALUE)
    		areaMax = null;
    	if(bedroomsMin == 0)
    		bedroomsMin = null;
    	if(bedroomsMax == Integer.MAX_VALUE)
    		bedroomsMax = null;
    	if(vacanciesMin == 0)
    		vacanciesMin = null;
    	if(vacanciesMax == Integer.MAX_VALUE)
    		vacanciesMax = null;
    	if(condominium < 0)
    		condominium = null;

    	AsyncTaskLoader<ForRentList> loader = null;
    	// LOADER_LIST resets page and clears the list, then falls through into LOADER_LIST_MORE so
    	// both share the request building; the draw pair does the same with startItem.
    	switch(id) {
    	case LOADER_LIST:
    		page = 0;
    		adapter.clear();
    	case LOADER_LIST_MORE:
			// Markers are removed whenever a loader is created, because onLoadFinished rebuilds
			// them from the whole adapter.
			clearMapMarkers();
			// Without bounds, the currently visible map region is used and kept for later pages.
			if(mapBounds == null)
				mapBounds = map.getProjection().getVisibleRegion().latLngBounds;
			LatLng ne = mapBounds.northeast;
			LatLng sw = mapBounds.southwest;
    		loader = new ForRentListLoader(context, page, maxResults, sw.latitude, ne.latitude, 
    				sw.longitude, ne.longitude, category, priceMin, priceMax, 
    				areaMin, areaMax, bedroomsMin, bedroomsMax, vacanciesMin, vacanciesMax, condominium, sortOrder);
    		break;
    	case LOADER_DRAW:
    		startItem = 0;
    		adapter.clear();
    	case LOADER_DRAW_MORE:
			clearMapMarkers();
			// The drawn points are encoded into one string for the in-polygon loader.
			String polyline = GeometryUtils.encodePolygon(polygon.getPoints());
			loader = new ForRentListInPolygonLoader(context, startItem, 
					maxResults, polyline, category, priceMin, priceMax, 
					areaMin, areaMax, bedroomsMin, bedroomsMax, vacanciesMin, vacanciesMax, condominium, sortOrder);
			break;
    	}
    	// An id that matches no case returns null.
    	return loader;
    }
    
    @Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// The filter item is kept so changeFilterIcon can update it later, for example after the
		// filter screen returns.
		inflater.inflate(R.menu.moving_item, menu);
		this.filterMenu = menu.findItem(R.id.menu_filter);
		this.changeFilterIcon();

		Activity activity = getActivity();
		MenuItem searchItem = menu.findItem(R.id.menu_search);
		SearchManager searchManager = (SearchManager)activity.getSystemService(Context.SEARCH_SERVICE);
		SearchView searchView = (SearchView)MenuItemCompat.getActionView(searchItem);
		// Connects the search view to the searchable configuration of the host activity.
		searchView.setSearchableInfo(searchManager.getSearchableInfo(activity.getComponentName()));
	}
    
    @Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View view = inflater.inflate(R.layout.simple_list_swipe, container, false);
		// A swipe on the list opens the map only when the map is not permanently shown.
		if(getResources().getBoolean(R.bool.map_always_open) == false) {
			ListSwipeView list = (ListSwipeView)view.findViewById(android.R.id.list);
			list.setOnSwipeListener(this);
		}
		return view;
	}

    @Override
	public void onDestroy()
	{
		// Removes the markers and polygon this fragment added to the map and drops the adapter.
		super.onDestroy();
		this.clearMapMarkers();
		this.adapter.clear();
		this.adapter = null;
		if(polygon != null) {
			polygon.remove();
			polygon = null;
		}
	}

    @Override
	public void onListItemClick(ListView l, View v, int position, long id)
	{
    	// Position 0 is the header view, and the one after the items the footer
    	if(position >= 1 && position <= adapter.getCount()) {
    		// With 20 items, positions 1 to 20 map to items 0 to 19, and position 21, the footer,
    		// is ignored.
    		ForRent forRent = adapter.getItem(position - 1);
    		AppUtils.startViewActivity(getActivity(), ForRent.ENTITY, forRent.id);
    	}
	}

	@Override
	public void onListSwipe()
	{
		MovingActivity activity = (MovingActivity)getActivity();
		activity.mapOpen();
	}
	
	@Override
	public void onLoadFinished(Loader<ForRentList> loader, ForRentList forRentList)
	{
		Resources res = this.getResources();
		// Results are routed by loader id, so a late response from the other mode cannot fill the
		// list.
		switch(loader.getId()) {
		case LOADER_LIST:
		case LOADER_LIST_MORE:
			if(drawerMode) {
				return;
			}
			Exception exption = ((ForRentListLoader)loader).getException();
			// On failure the header shows an error only if the list is empty, a toast appears only
			// when the list layout is hidden, and the footer offers a retry; forRentList becomes
			// null so markers are not rebuilt.
			if(exption != null){
				if(adapter.getCount() < 1)
					this.setRecordsViewText(R.string.error_loading_realties);
				if(listLayout != null && listLayout.getVisibility() == View.GONE)
					ToastHelper.show(getActivity(), exption.getLocalizedMessage(), 
							Toast.LENGTH_LONG);
				loadingView.showError(exption.getLocalizedMessage());
				forRentList = null;
			} else if(forRentList.count < 1){
				this.setRecordsViewText(R.string.No_realty_found);
				loadingView.showHelp(R.string.tip_no_realty_found);
			} else {
				// count is the total number of matches, so with count 45 and pages of 20 the
				// footer offers more after 20 and 40 items and disappears at 45.
				this.setRecordsViewText(res.getQuantityString(
						R.plurals.n_realties_found, forRentList.count, forRentList.count));
				if(forRentList.list != null)
					adapter.addAll(forRentList.list);
				if(adapter.getCount() < forRentList.count) {
					loadingView.showLoadMore();
				} else {
					loadingView.gone();
				}
			}
			break;
		case LOADER_DRAW:
		case LOADER_DRAW_MORE:
			if(drawerMode == false) {
				return;
			}
			Exception exption2 = ((ForRentListInPolygonLoader)loader).getException();
			if(exption2 != null){
				if(adapter.getCount() < 1)
					this.setRecordsViewText(R.string.error_loading_realties);
				if(listLayout != null && listLayout.getVisibility() == View.GONE)
					ToastHelper.show(getActivity(), exption2.getLocalizedMessage(), 
							Toast.LENGTH_LONG);
				loadingView.showError(exption2.getLocalizedMessage());
				forRentList = null;
			} else if(forRentList.count < 1){
				this.setRecordsViewText(R.string.No_realty_found);
				loadingView.gone();
			} else {
				this.setRecordsViewText(R.string.Drawing_mode);
				// The next draw request starts at lastItem, and a lastItem below 1 means no
				// further page.
				startItem = forRentList.lastItem;
				if(forRentList.list != null)
					adapter.addAll(forRentList.list);
				if(forRentList.lastItem < 1) {
					loadingView.gone();
				} else {
					loadingView.showLoadMore();
				}
			}
			break;
		}

		// Markers are rebuilt for the whole adapter, not just the new page, since all of them were
		// removed when the loader was created.
		if(forRentList != null) {
			if(forRentList.list != null)
				this.createMapMarkers();
		}
		// The "showing" text always reflects how many listings are in the adapter.
		int count = adapter.getCount();
		this.setShowingViewText(res.getQuantityString(
				R.plurals.showing_n_realties, count, count));
		if(progressLayout != null)
			progressLayout.setVisibility(View.GONE);
	}

	@Override
	public void onLoaderReset(Loader<ForRentList> loader)
	{
		// When a loader is reset, the listings and pins built from its data are dropped.
		this.adapter.clear();
		clearMapMarkers();
	}
	
	@Override
	public void onMapLoaded(LatLngBounds mapBounds)
	{
		this.mapBounds = mapBounds;
		// The first bounds come from the host, and LOADER_LIST resets the page and clears the
		// list.
		getLoaderManager().restartLoader(LOADER_LIST, null, ForRentListFragment.this);
	}
	
	@Override
	public void onMapMoved()
	{
		// Panning does not change a drawn search; in list mode the new visible region replaces the
		// bounds and a pending next page is destroyed so it cannot append to the new search.
		if(isAdded() && drawerMode == false) {
	    	mapBounds = map.getProjection().getVisibleRegion().latLngBounds;
			getLoaderManager().destroyLoader(LOADER_LIST_MORE);
			getLoaderManager().restartLoader(LOADER_LIST, null, ForRentListFragment.this);
		}
	}

	@Override
	public void onMapSizeChanged(boolean closing)
	{
		// Refits the camera to the searched bounds with no padding, and closes an open info window
		// when the map is closing.
		this.changeMapZoomByBounds();
		if(markerOpened != null && closing) {
			markerOpened.hideInfoWindow();
			markerOpened = null;
		}
	}
	
    @Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean ret = true;
		int itemId = item.getItemId();
		if(itemId == R.id.menu_filter) {
			Intent intent = new Intent(getActivity(), ForRentFilterActivity.class);
			// The result comes back to onActivityResult under REQUEST_FILTER.
			startActivityForResult(intent, REQUEST_FILTER);
		} else if(itemId == R.id.menu_sort) {
			Activity context = getActivity();
			MovingPreferences prefs = MovingPreferences.getInstance(context);
			SortDialog dlg = new SortDialog();
			// The dialog preselects the stored sort index.
			dlg.setArguments(R.string.Sort_by, R.array.sort_for_rent, 
					prefs.getSortForRent(context));
			dlg.show(getFragmentManager(), "dialog");
		} else {
			ret = false;
		}
		return ret;
	}
    
    @Override
	public void onSaveInstanceState(Bundle outState)
	{
    	super.onSaveInstanceState(outState);
    	// Header texts are kept for onActivityCreated to restore.
    	this.textRecords = recordsView.getText();
    	this.textShowin = showingView.getText();
    	// Saved under the same key that onCreate reads on recreation.
    	outState.putParcelable(ARG_MAP_BOUNDS, mapBounds);
	}
    
	@Override
	public LatLngBounds getMapBounds()
	{
		return this.mapBounds;
	}
	
    /**
     * Shows the highlighted icon when any category is deselected or any limit differs from its "no
     * limit" value, the same values onCreateLoader turns into null.
     */
    private void changeFilterIcon()
    {
		if(filterMenu != null) {
			Activity context = this.getActivity();
			ForRentFilterPreferences prefs = ForRentFilterPreferences.getInstance(
					this.getActivity());
	    	int category = (prefs.getApartment(context)   ? ForRent.CATEGORY_APARTMENT : 0) |
				  	       (prefs.getPenthouse(context)   ? ForRent.CATEGORY_PENTHOUSE : 0) |
					       (prefs.getKitnet(context)      ? ForRent.CATEGORY_KITNET : 0) |
					       (prefs.getFlat(context)        ? ForRent.CATEGORY_FLAT : 0) |
					       (prefs.getHouse(context)       ? ForRent.CATEGORY_HOUSE : 0) |
					       (prefs.getLand(context)        ? ForRent.CATEGORY_LAND : 0) |
	                       (prefs.getCommercial(context)  ? ForRent.CATEGORY_COMMERCIAL : 0) |
	                       (prefs.getOffice(context)      ? ForRent.CATEGORY_OFFICE : 0) |
	                       (prefs.getBuilding(context)    ? ForRent.CATEGORY_BUILDING : 0) |
	                       (prefs.getHotel(context)       ? ForRent.CATEGORY_HOTEL : 0) |
	                       (prefs.getCountry(context)     ? ForRent.CATEGORY_COUNTRY : 0) |
	                       (prefs.getVacancy(context)     ? ForRent.CATEGORY_VACANCY : 0);
	    	boolean filter = (category ^ 0xfff) != 0 ||
	    			prefs.getAreaMin() > 0 || prefs.getAreaMax() < Integer.MAX_VALUE || 
	    			prefs.getPriceMin() > 0 || prefs.getPriceMax() < Integer.MAX_VALUE ||
	    			prefs.getBedroomsMin() > 0 || prefs.getBedroomsMax() < Integer.MAX_VALUE ||
	    			prefs.getVacanciesMin() > 0 || prefs.getVacanciesMax() < Integer.MAX_VALUE ||
	    			prefs.getCondominium() > -1;
	    	int icon = filter ? R.drawable.ic_action_filter_selected : R.drawable.ic_action_filter;
	    	filterMenu.setIcon(icon);
		}
    }
    
    private void changeMapZoomByBounds()
    {
		// Does nothing until bounds are known.
		if(this.mapBounds != null) {
			map.animateCamera(CameraUpdateFactory.newLatLngBounds(this.mapBounds, 0));
		}
    }
    
    private void clearMapMarkers()
    {
    	// Removes every pin from the map and drops both index structures; does nothing when no
    	// markers exist.
    	if(markers != null) {
    		for(Marker marker : markers) {
    			marker.remove();
    		}
    		markers = null;
    		markersMap = null;
    	}
    }
    
    /**
     * Clears list and pins, switches drawerMode on, and places a finger-drawing overlay on the
     * map; the search starts only once a drawing is finished.
     */
    private void createDrawMode()
    {
    	this.clearMapMarkers();
    	this.adapter.clear();
    	// The footer of the list search (load more, try again) has no polygon to page through
    	this.loadingView.gone();
		this.drawerMode = true;
    	this.setRecordsViewText(R.string.Drawing_mode);
    	this.setShowingViewText(R.string.Draw_area_over_map);
    	Activity activity = getActivity();
		SupportMapFragment frag = (SupportMapFragment)getFragmentManager().findFragmentById(R.id.map);
		View mapView = frag.getView();
		fingerView = new MapFingerDrawView(activity);
		fingerView.prepare(map);
		fingerView.setOnDrawListener(new MapFingerDrawView.OnDrawListener(){

			@Override
			public void onDrawFinished(List<LatLng> list)
			{
				Activity activity = getActivity();
				// Fewer than three points cannot form an area; the overlay stays in place so the
				// user can draw again.
				if(list.size() < 3) {
					ToastHelper.show(activity, 
							R.string.error_invalid_drawing, 
							Toast.LENGTH_SHORT);
				} else {
					Resources res = getResources();
					polygon = map.addPolygon(new PolygonOptions()
									   .strokeWidth(res.getDimension(R.dimen.map_route_width))
									   .strokeColor(res.getColor(R.color.map_draw))
									   .fillColor(res.getColor(R.color.map_draw_fill))
									   .addAll(list));
		    		// After a valid drawing the overlay is removed so the map gets touches again,
		    		// and LOADER_DRAW resets startItem and searches the polygon.
		    		ViewGroup mapLayout = (ViewGroup)activity.findViewById(R.id.movingLayout);
		    		mapLayout.removeView(fingerView);
		    		fingerView = null;
			    	getLoaderManager().restartLoader(LOADER_DRAW, null, ForRentListFragment.this);
				}
			}
		});

		// Overlay the drawing view right above the map
		ViewGroup contentLayout = (ViewGroup)activity.findViewById(R.id.movingLayout);
		// index + 1 puts the overlay directly after the map in child order, so it is drawn over
		// the map with the same layout params.
		int index = contentLayout.indexOfChild(mapView);
		contentLayout.addView(fingerView, index + 1, mapView.getLayoutParams());
    }
    
    private void createMapMarkers()
    {
		// One marker per adapter item in order, with its index stored under the marker id; a
		// shared default icon is used unless price pins are on, which draws a bitmap per item.
		int size = this.adapter.getCount();
		if(size >= 0) {
			markers = new Marker[size];
			markersMap = new Hashtable<String, Integer>(size);
			MarkerDrawer drawer = MarkerDrawer.getInstance(getActivity());
			BitmapDescriptor desc = this.pinPrice ? null : 
					BitmapDescriptorFactory.fromResource(R.drawable.ic_map_default);
			for(int i = 0; i < size; i++){
				ForRent item = adapter.getItem(i);
				if(this.pinPrice) {
					Bitmap bmp = drawer.draw(item.price, ForRent.ENTITY);
					desc = BitmapDescriptorFactory.fromBitmap(bmp);
				}
				markers[i] = map.addMarker(new MarkerOptions()
					.position(new LatLng(item.latitude, item.longitude))
					.icon(desc));
				markersMap.put(markers[i].getId(), i);
			}
		}
    }
    
    /**
     * Switches draw mode off, removes the polygon and any unfinished overlay, then searches the
     * list for the current visible region.
     */
    private void destroyDrawMode()
    {
    	this.drawerMode = false;
    	if(polygon != null) {
			polygon.remove();
			polygon = null;
    	}
		if(fingerView != null) {
    		ViewGroup mapLayout = (ViewGroup)getActivity().findViewById(R.id.movingLayout);
    		mapLayout.removeView(fingerView);
    		fingerView = null;
		}
    	mapBounds = map.getProjection().getVisibleRegion().latLngBounds;
    	// A pending next page from before is destroyed so it cannot append to the new search.
    	getLoaderManager().destroyLoader(LOADER_LIST_MORE);
    	getLoaderManager().restartLoader(LOADER_LIST, null, this);
    }
    
    /**
     * These helpers update the list header and also the map's counter views when the layout has
     * them.
     */
    private void setRecordsViewText(int resId)
    {
    	recordsView.setText(resId);
    	if(recordsMapView != null)
    		recordsMapView.setText(resId);
    }
    
    private void setRecordsViewText(CharSequence text)
    {
    	recordsView.setText(text);
    	if(recordsMapView != null)
    		recordsMapView.setText(text);
    }
    
    private void setShowingViewText(int resId)
    {
    	showingView.setText(resId);
    	if(showingMapView != null)
    		showingMapView.setText(resId);
    }
    
    private void setShowingViewText(CharSequence text)
    {
    	showingView.setText(text);
    	if(showingMapView != null)
    		showingMapView.setText(text);
    }
    
	/**
	 * Returning null from getInfoWindow makes the map use its default frame around the view built
	 * in getInfoContents.
	 */
	private class InfoAdapter implements GoogleMap.InfoWindowAdapter
	{
		private LayoutInflater inflater;

		public InfoAdapter()
		{
			this.inflater = (LayoutInflater)getActivity().getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getInfoContents(Marker marker)
		{
			View layout = inflater.inflate(R.layout.moving_info, null);
			// The marker id gives the adapter position of the listing shown in the window.
			int position = markersMap.get(marker.getId());
			ForRent item = adapter.getItem(position);
			Context context = getActivity();
			String area = FormatUtils.formatArea(context, item.area);
			String bedrooms = FormatUtils.formatBedroom(context, item.bedrooms);
			String vacancies = FormatUtils.formatVacancy(context, item.vacancies);
			String info2 = FormatUtils.contact(",  ", area, bedrooms, vacancies);
			String price = FormatUtils.formatPrice(context, item.price);

			((TextView)layout.findViewById(R.id.titleText)).setText(item.title);
			((TextView)layout.findViewById(R.id.info1Text)).setText(item.address);
			((TextView)layout.findViewById(R.id.info2Text)).setText(info2);
			((TextView)layout.findViewById(R.id.priceText)).setText(price);
			// Remembered so onMapSizeChanged or locate can hide or reopen it.
			markerOpened = marker; 
			return layout;
		}

		@Override
		public View getInfoWindow(Marker marker)
		{
			return null;
		}
	}

	/**
	 * Builds the list rows, defers thumbnails while scrolling, and turns a thumbnail tap into a
	 * flip that checks or unchecks the listing.
	 */
	private class ListAdapter extends ArrayAdapter<ForRent> implements AbsListView.OnScrollListener 
	{
		private Animation animation1;
		private Animation animation2;
		private CharacterDrawable check;
		/**
		 * Number of items whose checked flag is true, kept in step by setCount and reset in
		 * onDestroyActionMode.
		 */
		private int checkedCount = 0;
		private LazyImageLoader imageLoader;
		private LayoutInflater inflater;
		private int paddingTop;
		private int paddingLeft;
		/**
		 * True during touch scrolling or a fling, when getView defers thumbnail loading.
		 */
		private boolean scrolling = false;
		/**
		 * The thumbnail currently flipping, shared with the animation listener.
		 */
		private ImageView ivFlip;

		public ListAdapter(Context context, int textViewResourceId, List<ForRent> objects)
		{
			super(context, textViewResourceId, objects);
			this.inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			this.imageLoader = LazyImageLoader.getInstance(context);
			this.animation1 = AnimationUtils.loadAnimation(context, R.anim.to_middle);
			this.animation2 = AnimationUtils.loadAnimation(context, R.anim.from_middle);
			Resources res = getResources();
			int color = res.getColor(R.color.thumb_checked);
			int colorText = res.getColor(R.color.thumb_checked_text);
			this.check = new CharacterDrawable((char)0x2713, color, colorText);
		}
		
	    @SuppressLint("NewApi")
		@Override
	    public void addAll(Collection<? extends ForRent> collection) {
	        // ArrayAdapter.addAll exists only from API 11, so older devices add the items one by
	        // one.
	        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
	            super.addAll(collection);
	        } else {
	            for (ForRent object: collection) {
	                super.add(object);
	            }
	        }
	    }

		@Override
		public void clear()
		{
			super.clear();
			// The checked items go with the list, so their selection ends too and checkedCount
			// is reset by onDestroyActionMode.
			if(actionMode != null)
				actionMode.finish();
		}

		@Override
		public long getItemId(int position)
		{
			// Row ids are listing ids, which is why hasStableIds can return true.
			ForRent item = getItem(position);
			return item.id;
		}

		@Override
		public boolean hasStableIds()
		{
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			Context context = getContext();
			ForRent item = getItem(position);
			if(convertView == null) {
				convertView = inflater.inflate(R.layout.moving_list_item, parent, false);
				// Padding from the first inflated row is restored after the background resource is
				// set, since a background drawable can replace the padding.
				paddingTop = convertView.getPaddingTop();
				paddingLeft = convertView.getPaddingLeft();
			}
			ImageView imageView = (ImageView)convertView.findViewById(R.id.thumbView);
			// The position tag lets the click handler find the item, and the untyped tag holds a
			// deferred thumbnail URL.
			imageView.setTag(R.id.image, position);
			imageView.setOnClickListener(imageViewClickListerner);
			// A checked row shows the check drawable and clears the URL tag, so the scroll-idle
			// pass does not load a thumbnail over it.
			if(item.checked) {
				convertView.setBackgroundColor(getResources().getColor(R.color.list_activated));
				imageView.setImageDrawable(check);
				imageView.setTag(null);
			} else {
				convertView.setBackgroundResource(R.drawable.moving_item_background_white);
				convertView.setPadding(paddingLeft, paddingTop, paddingLeft, paddingTop);
				if(scrolling == false) {
					if(item.thumbUrl != null) {
						imageLoader.displayImage(item.thumbUrl, imageView);
					} else {
						// No thumbnail: the tag of a recycled row is cleared too, so no earlier URL
						// is loaded into it
						imageView.setImageResource(android.R.color.transparent);
						imageView.setTag(null);
					}
				} else {
					// Defer loading: the URL is kept in the tag until scrolling stops
					imageView.setImageResource(android.R.color.transparent);
					imageView.setTag(item.thumbUrl);
				}
			}
			String area = FormatUtils.formatArea(context, item.area);
			String bedrooms = FormatUtils.formatBedroom(context, item.bedrooms);
			String vacancies = FormatUtils.formatVacancy(context, item.vacancies);
			String info2 = FormatUtils.contact(",  ", area, bedrooms, vacancies);
			String price = FormatUtils.formatPrice(context, item.price);
			String priceMeter = FormatUtils.formatPriceMeter(context, item.priceMeter);
			((TextView)convertView.findViewById(R.id.titleText)).setText(item.title);
			((TextView)convertView.findViewById(R.id.info1Text)).setText(item.address);
			((TextView)convertView.findViewById(R.id.info2Text)).setText(info2);
			((TextView)convertView.findViewById(R.id.priceText)).setText(price);
			((TextView)convertView.findViewById(R.id.priceMeterText)).setText(priceMeter);
			return convertView;
		}
		
	    private View.OnClickListener imageViewClickListerner = new View.OnClickListener(){

			@Override
			public void onClick(View v)
			{
				// Only the first half of the flip starts here; the listener set below does the
				// rest.
				ivFlip = (ImageView)v;
				ivFlip.clearAnimation();
				ivFlip.setAnimation(animation1);
				ivFlip.startAnimation(animation1);
				int position = (Integer)v.getTag(R.id.image);
				Realty realty = getItem(position);
				// The listener is installed on both halves for this item, replacing the one from
				// any earlier tap.
				setAnimListners(realty);
			}
		};
	    
	    private void setAnimListners(final Realty realty)
	    {
	    	Animation.AnimationListener animListner = new Animation.AnimationListener(){

				@Override
				public void onAnimationEnd(Animation animation)
				{
					// After the first half the opposite face is shown (thumbnail if currently
					// checked, check mark if not) and the second half runs; after the second half
					// the flag toggles, the count updates and the action mode follows.
					if(animation == animation1) {
						if(realty.checked) {
							if(realty.thumbUrl != null) {
								imageLoader.displayImage(realty.thumbUrl, ivFlip);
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

				@Override
				public void onAnimationRepeat(Animation animation)
				{
				}

				@Override
				public void onAnimationStart(Animation animation)
				{
				}
				
				private void setActionMode()
				{
					// Starts the action mode at the first checked item and finishes it at zero;
					// with 3 checked the title is the n_items_selected plural for 3.
					if(checkedCount > 0) {
						if(actionMode == null)
							actionMode = ((AppCompatActivity)getActivity()).startSupportActionMode(
									new ListActionMode());
					} else if(actionMode != null){
						actionMode.finish();
						actionMode = null;
					}
					if(actionMode != null) {
						String title = getResources().getQuantityString(
								R.plurals.n_items_selected, checkedCount, checkedCount);
						actionMode.setTitle(title);
					}
					notifyDataSetChanged();
				}
				
				private void setCount()
				{
					// The decrement stops at zero, so the count never goes negative.
					if(realty.checked)
						checkedCount++;
					else if(checkedCount != 0)
						checkedCount--;
				}
	    	};
			animation1.setAnimationListener(animListner);
			animation2.setAnimationListener(animListner);
	    }
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount)
		{
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState)
		{
			switch(scrollState) {
			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				this.scrolling = false;
				// When scrolling stops, visible rows that kept a URL in their tag get their
				// thumbnails.
				int count = view.getChildCount();
				for(int i = 0; i < count; i++){
					View child = view.getChildAt(i);
					ImageView iv = (ImageView)child.findViewById(R.id.thumbView);
					if(iv != null) {
						String thumbUrl = (String)iv.getTag();
						if(thumbUrl != null)
							imageLoader.displayImage(thumbUrl, iv);
					}
				}
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				this.scrolling = true;
				break;
			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				this.scrolling = true;
				break;
			}
		}

		public final class ListActionMode implements ActionMode.Callback
		{

			@Override
			public boolean onActionItemClicked(ActionMode mode, MenuItem item)
			{
				boolean ret;
				int itemId = item.getItemId();
				if(itemId == R.id.menu_compare) {
					// Comparing needs at least two checked items; if items 0, 3 and 5 are checked,
					// ids holds their ids in that order and entities holds three ForRent.ENTITY
					// values.
					if(checkedCount >= 2) {
						long ids[] = new long[checkedCount];
						int count = adapter.getCount();
						for(int i = 0, j = 0; i < count; i++) {
							Realty realty = getItem(i);
							if(realty.checked)
								ids[j++] = realty.id;
						}
						int entities[] = new int[checkedCount];
						Arrays.fill(entities, ForRent.ENTITY);
						Intent intent = new Intent(getActivity(), CompareActivity.class);
						intent.putExtra("br.com.cynorel.entities", entities);
						intent.putExtra("br.com.cynorel.ids", ids);
						startActivity(intent);
						mode.finish();
					} else {
						AlertSupportDialog dlg = new AlertSupportDialog();
						dlg.setArguments(getString(R.string.error_only_one_to_compare));
						dlg.show(getFragmentManager(), "dialog");
					}
					ret = true;
				} else if(itemId == R.id.menu_locate) {
					if(getResources().getBoolean(R.bool.map_always_open) == false) {
						MovingActivity activity = (MovingActivity)getActivity();
						activity.mapOpen();
					}
					// The first checked item in adapter order is located, using the same index
					// into markers.
					int count = getCount();
					for(int i = 0; i < count; i++) {
						ForRent realty = getItem(i);
						// markers is null while a page loads or after it failed, until createMapMarkers
						// runs again
						if(realty.checked && markers != null) {
							markerOpened = markers[i];
							markerOpened.showInfoWindow();
							map.animateCamera(CameraUpdateFactory.newLatLng(markerOpened.getPosition()));
							break;
						}
					}
					mode.finish();
					return true;
				} else {
					ret = false;
				}
				return ret;
			}

			@Override
			public boolean onCreateActionMode(ActionMode mode, Menu menu)
			{
				MenuInflater inflater = mode.getMenuInflater();
				inflater.inflate(R.menu.moving_action_mode, menu);
				return true;
			}

			@Override
			public void onDestroyActionMode(ActionMode mode)
			{
				// Unchecks every item and resets the count, whether the mode was finished by the
				// user, by clear(), or after compare or locate.
				int count = adapter.getCount();
				for(int i = 0; i < count; i++){
					ForRent realty = adapter.getItem(i);
					realty.checked = false;
				}
				actionMode = null;
				checkedCount = 0;
				notifyDataSetChanged();
			}

			@Override
			public boolean onPrepareActionMode(ActionMode mode, Menu menu)
			{
				// Returning false leaves the menu as created.
				return false;
			}
		}
	}
	
	public static class SortDialog extends SingleChoiceDialog
	{

		@Override
		public void onSelected(DialogInterface dialog, int which)
		{
	        // Finds the list fragment in its container, applies the new sort, restarts the search
	        // for the current mode, and stores the chosen index.
	        FragmentManager fm = getFragmentManager();
	        ForRentListFragment fragment = (ForRentListFragment)fm.findFragmentById(R.id.listContainer);
			fragment.sortOrder = getResources().getStringArray(R.array.sort_for_rent_values)[which];
			if(fragment.drawerMode) {
				if(fragment.polygon != null) {
					fragment.getLoaderManager().destroyLoader(LOADER_DRAW_MORE);
					fragment.getLoaderManager().restartLoader(LOADER_DRAW, null, fragment);
				}
			} else {
				fragment.getLoaderManager().destroyLoader(LOADER_LIST_MORE);
				fragment.getLoaderManager().restartLoader(LOADER_LIST, null, fragment);
			}
			SharedPreferences.Editor editor = MovingPreferences.getInstance(getActivity()).getEditor();
			// The stored value is the position in the sort array.
			editor.putInt("sortForRent2", which);
			editor.commit();
			dialog.dismiss();
		}
	}

}
