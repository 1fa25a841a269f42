/*
 * Shows venues near a latitude and longitude taken from the activity's intent, for a chosen
 * category, both as a list and as map markers. onCategoryChanged clears the markers and the list,
 * then either reuses a per-category cache or runs SearchVenuesTask in the background; both paths
 * end in showVenues. showVenues sorts with the current comparator, fills ListAdapter, builds
 * markers in the same order and updates the count text. onActivityCreated must run before any
 * category change, because it sets the map, the count views and the loading footer. SortDialog
 * re-sorts the shown array and rebuilds the markers, and InfoAdapter maps a tapped marker back to
 * its venue through markersMap.
 */
package br.com.cynorel.app.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.ListFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import br.com.cynorel.app.NeighborhoodActivity;
import br.com.cynorel.app.dialog.SingleChoiceDialog;
import br.com.cynorel.content.preferences.MovingPreferences;
import br.com.cynorel.lib.R;
import br.com.cynorel.social.FoursquareFacade;
import br.com.cynorel.social.FoursquareVenue;
import br.com.cynorel.utils.LazyImageLoader;
import br.com.cynorel.utils.ToastHelper;
import br.com.cynorel.view.ListSwipeView;
import br.com.cynorel.view.LoadingPageView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Hashtable;

public class NeighborhoodListFragment extends ListFragment implements ListSwipeView.OnSwipeListener {

	private static final String KEY_BOUNDS = "bounds";
	private static final String KEY_VENUES = "venues";

	private double latitude;
	private double longitude;

	private String categoryId;

	private LatLng mapCenter;
	private GoogleMap map;
	private LatLngBounds mapBounds;
	/**
	 * Maps a marker id to its index in markers, which is also the venue's adapter position,
	 * because the list and the markers are built from the same sorted array.
	 */
	private Hashtable<String, Integer> markersMap;
	private Marker[] markers;
	private Marker markerOpened;
	private int mapPadding;

	/**
	 * Keyed by category id; a category stays in here even when its search found nothing, so it is
	 * not searched again.
	 */
	private HashMap<String, FoursquareVenue[]> cache = new HashMap<String, FoursquareVenue[]>();
	private FoursquareVenue[] venues;
	private SearchVenuesTask searchVenuesTask;
	private ListAdapter adapter;
	private TextView recordsView;
	private TextView recordsMapView;
	private LoadingPageView lodingView;
	private View listLayout;
	private View progressLayout;
	private Comparator<FoursquareVenue> comparator;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Activity activity = getActivity();
		Intent intent = activity.getIntent();
		// A missing extra defaults to 0, which puts the center at 0,0.
		latitude = intent.getDoubleExtra("br.com.cynorel.latitude", 0);
		longitude = intent.getDoubleExtra("br.com.cynorel.longitude", 0);
		mapCenter = new LatLng(latitude, longitude);
		// getDimension returns pixels as a float; the cast drops the fraction.
		mapPadding = (int) getResources().getDimension(R.dimen.map_bounds_padding);
		adapter = new ListAdapter(activity, R.layout.neighborhood_list_item);

		MovingPreferences prefs = MovingPreferences.getInstance(activity);
		// The comparator must be set before any venues are shown, because showVenues sorts with
		// it.
		defineComparator(prefs.getSortNeighborhood());

		if (savedInstanceState != null) {
			mapBounds = savedInstanceState.getParcelable(KEY_BOUNDS);
			// Only the bounds and the cache are restored; the saved cache replaces the empty map
			// created by the field initializer.
			cache = ((HashMap<String, FoursquareVenue[]>) savedInstanceState.getSerializable(KEY_VENUES));
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Activity activity = getActivity();

		SupportMapFragment mapFragment = (SupportMapFragment) getFragmentManager().findFragmentById(R.id.map);
		map = mapFragment.getMap();
		map.setInfoWindowAdapter(new InfoAdapter());

		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View totalView = inflater.inflate(R.layout.neighborhood_list_results, null);
		// When the map can be closed, tapping the header row opens it.
		if (!getResources().getBoolean(R.bool.map_always_open)) {
			totalView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					((NeighborhoodActivity) getActivity()).mapOpen();
				}
			});
		}

		listLayout = activity.findViewById(R.id.listLayout);
		progressLayout = activity.findViewById(R.id.progressLayout);
		recordsView = (TextView) totalView.findViewById(R.id.recordsView);
		recordsMapView = (TextView) activity.findViewById(R.id.recordsMapView);
		setRecordsViewText(R.string.Select_category);

		lodingView = new LoadingPageView(activity);
		lodingView.setOnClickListener(new LoadingPageView.OnClickListener() {
			public void onTryAgain() {
				// A failed search leaves nothing in the cache, so retrying the same category
				// starts a new search.
				onCategoryChanged(categoryId);
			}

			@Override
			public void onLoadMore() {
			}
		});

		ListView listView = getListView();
		listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
		listView.setOnScrollListener(adapter);
		// The header takes position 0, so every venue row sits one position after its adapter
		// index. The footer is added as not selectable.
		listView.addHeaderView(totalView);
		listView.addFooterView(lodingView, null, false);
		listView.setAdapter(adapter);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.simple_list_swipe, container, false);

		// Swiping to open the map is wired only when the map is not always open.
		if (!getResources().getBoolean(R.bool.map_always_open)) {
			ListSwipeView list = (ListSwipeView) view.findViewById(android.R.id.list);
			list.setOnSwipeListener(this);
		}
		return view;
	}

	public void onCategoryChanged(String categoryId) {
		this.categoryId = categoryId;

		clearMarkers();

		adapter.clear();

		// An empty or null id only restores the prompt, because the list and the markers were
		// already cleared above.
		if (TextUtils.isEmpty(categoryId)) {
			setRecordsViewText(R.string.Select_category);
		} else if (cache.containsKey(categoryId)) {
			FoursquareVenue[] venues = cache.get(categoryId);
			showVenues(venues, categoryId);
		} else {
			// Only one search runs at a time; a search still pending for another category is
			// cancelled, so its venues are not shown under this one.
			if (searchVenuesTask != null) {
				searchVenuesTask.cancel(true);
			}
			searchVenuesTask = new SearchVenuesTask();
			searchVenuesTask.execute(categoryId);
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		// Position 0 is the header view
		if (position >= 1) {
			// Subtracting one removes the header offset; for example, list position 3 opens the
			// marker for venue index 2.
			markers[position - 1].showInfoWindow();
		}
	}

	@Override
	public void onListSwipe() {
		((NeighborhoodActivity) getActivity()).mapOpen();
	}

	/**
	 * Frames all the results, or just the center when there are none. The open info window is
	 * hidden only when the map is closing.
	 */
	public void onMapSizeChanged(boolean closing) {
		if (mapBounds != null) {
			map.animateCamera(CameraUpdateFactory.newLatLngBounds(mapBounds, mapPadding));
		} else {
			map.animateCamera(CameraUpdateFactory.newLatLng(mapCenter));
		}
		if (markerOpened != null && closing) {
			markerOpened.hideInfoWindow();
			markerOpened = null;
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable(KEY_BOUNDS, mapBounds);
		outState.putSerializable(KEY_VENUES, cache);
	}

	public void requestSort() {
		MovingPreferences prefs = MovingPreferences.getInstance(getActivity());
		SortDialog dialog = new SortDialog();
		// The dialog opens with the stored sort choice preselected.
		dialog.setArguments(R.string.Sort_by, R.array.sort_neighborhood, prefs.getSortNeighborhood());
		dialog.show(getFragmentManager(), "dialog");
	}

	/**
	 * Nothing is reset when markers is null, so mapBounds keeps its value, for example bounds
	 * restored from saved state.
	 */
	private void clearMarkers() {
		if (markers != null) {
			for (Marker marker : markers) {
				marker.remove();
			}
			markers = null;
			markersMap = null;
			markerOpened = null;
			mapBounds = null;
		}
	}

	private void createMapMarkers(FoursquareVenue[] venues, String categoryId) {
		clearMarkers();

		if (venues.length > 0) {
			// The icon is looked up by category id and unboxed to an int resource id.
			int iconId = NeighborhoodActivity.CATEGORY_ICON.get(categoryId);

			markers = new Marker[venues.length];
			markersMap = new Hashtable<String, Integer>(venues.length);
			LatLngBounds.Builder boundsBuilder = new LatLngBounds.Builder();
			// The search point is included so that it stays in view alongside the venues.
			boundsBuilder.include(mapCenter);

			int i = 0;
			for (FoursquareVenue venue : venues) {
				LatLng position = new LatLng(venue.latitude, venue.longitude);
				boundsBuilder.include(position);
				markers[i] = map.addMarker(new MarkerOptions().position(position).icon(BitmapDescriptorFactory.fromResource(iconId)));
				// Index i matches both markers[i] and the venue's position in the sorted array.
				markersMap.put(markers[i].getId(), i);
				i++;
			}
			mapBounds = boundsBuilder.build();
			map.animateCamera(CameraUpdateFactory.newLatLngBounds(mapBounds, mapPadding));
		}
	}

	/**
	 * The index is the position chosen in the sort dialog; any value outside 0 to 3 leaves the
	 * previous comparator in place.
	 */
	private void defineComparator(int index) {
		switch (index) {
		case 0:
			comparator = FoursquareVenue.NAME_COMPARATOR_ASC;
			break;
		case 1:
			comparator = FoursquareVenue.CATEGORY_COMPARATOR_ASC;
			break;
		case 2:
			comparator = FoursquareVenue.DISTANCE_ASC;
			break;
		case 3:
			comparator = FoursquareVenue.DISTANCE_DESC;
			break;
		}
	}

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

	private void showVenues(FoursquareVenue[] venues, String categoryId) {
		// Null and empty results are cached too, so the category shows "no place found" next time
		// without a new search.
		cache.put(categoryId, venues);

		this.venues = venues;

		String records;
		if (venues != null && venues.length >= 1) {
			// The sort works in place on the cached array, so the cache also keeps the latest
			// order.
			Arrays.sort(venues, comparator);
			adapter.addAll(venues);
			createMapMarkers(venues, categoryId);
			// The count picks the plural form and fills in the number; for example, 12 venues
			// gives the plural string formatted with 12.
			records = getResources().getQuantityString(R.plurals.n_places_found, venues.length, venues.length);
		} else {
			records = getString(R.string.No_place_found);
			// The toast appears only when the list layout is hidden, since then the count text may
			// not be visible.
			if (listLayout != null && listLayout.getVisibility() == View.GONE) {
				ToastHelper.show(getActivity(), R.string.No_place_found, Toast.LENGTH_SHORT);
			}
		}

		setRecordsViewText(records);
	}

	public static class SortDialog extends SingleChoiceDialog {
		@Override
		public void onSelected(DialogInterface dialog, int which) {
			FragmentManager fm = getFragmentManager();
			// The dialog class is static and holds no reference to the fragment, so it looks the
			// fragment up by its container id.
			NeighborhoodListFragment fragment = (NeighborhoodListFragment) fm.findFragmentById(R.id.listContainer);
			fragment.defineComparator(which);
			if (fragment.venues != null) {
				// fragment.venues is the same array that is held in the cache, so the cached order
				// changes as well.
				Arrays.sort(fragment.venues, fragment.comparator);
				fragment.adapter.clear();
				fragment.adapter.addAll(fragment.venues);

				fragment.clearMarkers();
				// The markers are rebuilt so that their indexes follow the new list order, which
				// markersMap and onListItemClick depend on.
				fragment.createMapMarkers(fragment.venues, fragment.categoryId);
			}
			SharedPreferences.Editor editor = MovingPreferences.getInstance(getActivity()).getEditor();
			editor.putInt("sortNeighborhood", which);
			editor.commit();

			dialog.dismiss();
		}
	}

	private class SearchVenuesTask extends AsyncTask<String, Void, Object> {

		/**
		 * Captured on the background thread so that the result is cached under the category
		 * actually searched, even if the fragment's categoryId changes meanwhile.
		 */
		private String categoryId;

		@Override
		protected void onPreExecute() {
			setRecordsViewText(R.string.Loading);
			lodingView.showProgress();
			if (progressLayout != null) {
				progressLayout.setVisibility(View.VISIBLE);
			}
		}

		@Override
		protected Object doInBackground(String... params) {
			Object object;
			try {
				categoryId = params[0];
				object = FoursquareFacade.searchVenuesByCategory(getActivity(), categoryId, latitude, longitude, 1000, 30);
			} catch (Exception e) {
				// A failure is returned as the result, so onPostExecute handles it on the UI
				// thread.
				object = e;
			}
			return object;
		}

		@Override
		protected void onPostExecute(Object result) {
			if (progressLayout != null) {
				progressLayout.setVisibility(View.GONE);
			}
			// A cancelled task leaves searchVenuesTask alone: it already holds the search that
			// replaced it.
			if (!isCancelled()) {
				if (result instanceof Exception) {
					Exception e = (Exception) result;
					lodingView.showError(e.getMessage());
					if (listLayout != null && listLayout.getVisibility() == View.GONE) {
						ToastHelper.show(getActivity(), e.getLocalizedMessage(), Toast.LENGTH_LONG);
					}
				} else if (isAdded()) {
					FoursquareVenue[] venues = (FoursquareVenue[]) result;
					showVenues(venues, categoryId);
					lodingView.gone();
				}
				// Cleared so that the next category change does not cancel a search that has
				// already finished.
				searchVenuesTask = null;
			}
		}
	}

	private class InfoAdapter implements GoogleMap.InfoWindowAdapter {

		private LayoutInflater inflater;

		public InfoAdapter() {
			inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public View getInfoContents(Marker marker) {
			View contentView = inflater.inflate(R.layout.neighborhood_info, null);

			// The index comes back from the marker id; it matches the adapter item only while both
			// were built from the same sorted array.
			int position = markersMap.get(marker.getId());

			FoursquareVenue venue = adapter.getItem(position);

			TextView infoNameView = (TextView) contentView.findViewById(R.id.nameText);
			infoNameView.setText(venue.name);

			TextView infoCategoryView = (TextView) contentView.findViewById(R.id.categoryText);
			infoCategoryView.setText(venue.category);

			TextView infoDistanceView = (TextView) contentView.findViewById(R.id.distanceText);
			infoDistanceView.setText(getResources().getQuantityString(R.plurals.format_distance, venue.distance, venue.distance));

			// Remembered so that onMapSizeChanged can hide this window when the map closes.
			markerOpened = marker;

			return contentView;
		}

		@Override
		public View getInfoWindow(Marker marker) {
			// Returning null keeps the default window frame and fills it with getInfoContents.
			return null;
		}

	}

	private class ListAdapter extends ArrayAdapter<FoursquareVenue> implements AbsListView.OnScrollListener {

		private LayoutInflater inflater;
		private LazyImageLoader imageLoader;
		private boolean scrolling = false;

		public ListAdapter(Context context, int resourceId) {
			super(context, resourceId);

			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

			imageLoader = LazyImageLoader.getInstance(context);
		}

		@Override
		@SuppressLint("NewApi")
		public void addAll(FoursquareVenue... venues) {
			// ArrayAdapter.addAll with varargs exists only after Gingerbread MR1; older versions
			// add the items one at a time.
			if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
				super.addAll(venues);
			} else {
				for (FoursquareVenue object : venues) {
					super.add(object);
				}
			}
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			FoursquareVenue place = getItem(position);

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.neighborhood_list_item, parent, false);
			}

			ImageView iconView = (ImageView) convertView.findViewById(R.id.iconView);
			// While the list is idle the icon loads at once; during a scroll the row is blanked
			// and the icon URI is parked in the tag, to be loaded when scrolling stops.
			if (scrolling == false) {
				// A tag left from a scroll is cleared, so the idle pass loads no other venue's icon
				convertView.setTag(null);
				if (place.iconUri != null) {
					imageLoader.displayImage(place.iconUri, iconView);
				} else {
					// The transparent image clears any icon left on a recycled row.
					iconView.setImageResource(android.R.color.transparent);
				}
			} else {
				iconView.setImageResource(android.R.color.transparent);
				convertView.setTag(place.iconUri);
			}
			TextView nameView = (TextView) convertView.findViewById(R.id.nameText);
			nameView.setText(place.name);
			TextView categoryView = (TextView) convertView.findViewById(R.id.categoryText);
			categoryView.setText(place.category);
			TextView distanceView = (TextView) convertView.findViewById(R.id.distanceText);
			// The integer distance both selects the plural form and fills the format.
			distanceView.setText(getResources().getQuantityString(R.plurals.format_distance, place.distance, place.distance));

			return convertView;
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			switch (scrollState) {
			// Both fling and touch scrolling defer icon loading.
			case AbsListView.OnScrollListener.SCROLL_STATE_FLING:
				scrolling = true;
				break;

			case AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
				scrolling = true;
				break;

			case AbsListView.OnScrollListener.SCROLL_STATE_IDLE:
				scrolling = false;

				// Only the rows currently on screen are checked; rows bound during the scroll that
				// have scrolled away are never loaded here.
				int count = view.getChildCount();
				for (int i = 0; i < count; i++) {
					View child = view.getChildAt(i);
					// Rows drawn while idle have their tag cleared, so only rows bound during a
					// scroll are loaded.
					if (child.getTag() != null) {
						ImageView iconView = (ImageView) child.findViewById(R.id.iconView);
						imageLoader.displayImage((String) child.getTag(), iconView);
					}
				}
				break;
			}
		}

		@Override
		public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		}
	}

}
