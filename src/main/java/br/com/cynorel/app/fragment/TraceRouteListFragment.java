/*
 * Shows the steps of a traced route in a list under a header with the total distance, duration and
 * step count, and draws the same route on the activity's map fragment. A route arrives through
 * onDataChanged or is restored from saved state, and createRoute then rebuilds the texts, the
 * adapter and the map objects. The map objects are one dot marker per step, a polyline through
 * every step coordinate and a start marker. Tapping a row opens the info window of that step's
 * marker, and the info window looks the step up through the marker id. Unless map_always_open is
 * set, a header tap or a list swipe asks TraceRouteActivity to open the map.
 */
package br.com.cynorel.app.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import br.com.cynorel.app.TraceRouteActivity;
import br.com.cynorel.google.Route;
import br.com.cynorel.google.RouteStep;
import br.com.cynorel.lib.R;
import br.com.cynorel.view.ListSwipeView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.Hashtable;

public class TraceRouteListFragment extends ListFragment implements ListSwipeView.OnSwipeListener {

    /**
     * Keys for saving the route and the map bounds across recreation.
     */
    private static final String KEY_ROUTE = "route";
    private static final String KEY_MAP_BOUNDS = "mapBounds";

    private GoogleMap map;
    private TextView recordsView;
    private TextView showingView;
    private TextView recordsMapView;
    private TextView showingMapView;
    private PointsAdapter adapter;

    private Route route;
    private LatLngBounds mapBounds;
    /**
     * Padding in pixels, read once from a dimension and used every time the camera is fitted to
     * mapBounds.
     */
    private int mapPadding;
    private Marker markerStart;
    /**
     * The last marker whose info contents were built, so onMapSizeChanged can hide its window when
     * the map closes.
     */
    private Marker markerOpened;
    private Polyline polyline;
    /**
     * markers[i] is the marker for route step i, which is list position i + 1 because of the
     * header. markersMap maps a marker's id back to that index.
     */
    private Marker[] markers;
    private Hashtable<String, Integer> markersMap;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mapPadding = (int) getResources().getDimension(R.dimen.map_bounds_padding);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        Activity activity = getActivity();

        SupportMapFragment mapFragment = (SupportMapFragment) getFragmentManager().findFragmentById(R.id.map);
        // The info window adapter is set before any marker exists, so every marker created later
        // uses it.
        map = mapFragment.getMap();
        map.setInfoWindowAdapter(new InfoAdapter());

        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // The header row is inflated here without a parent and added to the list below.
        View totalView = inflater.inflate(R.layout.results_list_item_2, null);

        recordsView = (TextView) totalView.findViewById(R.id.recordsView);
        showingView = (TextView) totalView.findViewById(R.id.showingView);
        // These labels are looked up in the activity layout and may be absent there, which is why
        // createRoute checks them for null.
        recordsMapView = (TextView) activity.findViewById(R.id.recordsMapView);
        showingMapView = (TextView) activity.findViewById(R.id.showingMapView);

        // With the map always open, the header gets no click handler and onCreateView registers no
        // swipe listener.
        if (getResources().getBoolean(R.bool.map_always_open) == false) {
            totalView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    TraceRouteActivity activity = (TraceRouteActivity) getActivity();
                    activity.mapOpen();
                }
            });
        }

        // An empty adapter lets the list show its header before any route arrives. The header is
        // added before setAdapter, which older Android versions require.
        RouteStep[] array = {};
        adapter = new PointsAdapter(activity, R.layout.trace_route_list_item, array);

        ListView listView = getListView();
        listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
        listView.addHeaderView(totalView);
        listView.setAdapter(adapter);

        // On restore the route is drawn again but the camera is not animated, unlike in
        // onDataChanged.
        if (savedInstanceState != null) {
            this.mapBounds = savedInstanceState.getParcelable(KEY_MAP_BOUNDS);
            this.route = (Route) savedInstanceState.getSerializable(KEY_ROUTE);

            // The saved route is null when the state was saved before any route arrived, so
            // nothing is drawn.
            if (this.route != null) {
                createRoute();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.simple_list_swipe, container, false);
        if (getResources().getBoolean(R.bool.map_always_open) == false) {
            ListSwipeView list = (ListSwipeView) view.findViewById(android.R.id.list);
            list.setOnSwipeListener(this);
        }

        return view;
    }

    public void onDataChanged(Route route) {

        this.route = route;

        // The camera bounds come from the route's south-west and north-east corners.
        LatLng southwest = new LatLng(route.swLat, route.swLng);
        LatLng northeast = new LatLng(route.neLat, route.neLng);
        this.mapBounds = new LatLngBounds(southwest, northeast);

        createRoute();

        // The camera is fitted only after the markers and polyline are drawn.
        map.animateCamera(CameraUpdateFactory.newLatLngBounds(mapBounds, mapPadding));
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // Position 0 is the header view row
        if (position >= 1) {
            // The header takes position 0, so position 3 opens markers[2], the marker of the third
            // step.
            markers[position - 1].showInfoWindow();
        }
    }

    @Override
    public void onListSwipe() {

        TraceRouteActivity activity = (TraceRouteActivity) getActivity();
        activity.mapOpen();
    }

    public void onMapSizeChanged(boolean closing) {
        // The camera is refitted to the same bounds whenever the map is resized, whether it is
        // opening or closing.
        map.animateCamera(CameraUpdateFactory.newLatLngBounds(mapBounds, mapPadding));

        // An open info window is hidden only when the map is closing.
        if (markerOpened != null && closing) {
            markerOpened.hideInfoWindow();
            markerOpened = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putParcelable(KEY_MAP_BOUNDS, mapBounds);
        // The route is saved as a Serializable and the bounds as a Parcelable, matching how they
        // are read back in onActivityCreated.
        outState.putSerializable(KEY_ROUTE, route);
    }

    private void clearMapMarkers() {

        // A null markers array means nothing has been drawn yet. The start marker and the polyline
        // are created together with it, so this single check guards all three.
        if (markers != null) {

            for (Marker marker : markers) {
                marker.remove();
            }

            markerStart.remove();

            markers = null;
            markersMap = null;
            markerStart = null;

            polyline.remove();
            polyline = null;
        }
    }

    private void createRoute() {

        Activity activity = getActivity();
        Resources res = getResources();
        int quantity = route.steps.length;
        // The records text is built from the route's distance and duration. The showing text uses
        // a plural form chosen by the step count, for example one step versus five steps.
        String records = getString(R.string.format_route_distance, route.distance, route.duration);
        String showing = res.getQuantityString(R.plurals.n_steps_until, quantity, quantity);

        recordsView.setText(records);
        showingView.setText(showing);

        if (recordsMapView != null) {
            recordsMapView.setText(records);
        }
        if (showingMapView != null) {
            showingMapView.setText(showing);
        }

        // A new adapter over route.steps replaces the empty or previous one; the header stays
        // because it is attached to the list view.
        adapter = new PointsAdapter(activity, R.layout.trace_route_list_item, route.steps);
        getListView().setAdapter(adapter);

        // The old markers and polyline are removed before new ones are drawn, so repeated calls to
        // onDataChanged do not stack routes on the map.
        clearMapMarkers();

        int length = route.steps.length;
        int ri = 0;

        // A single descriptor is shared by every step marker.
        BitmapDescriptor icon = BitmapDescriptorFactory.fromResource(R.drawable.measurement_dot);

        markers = new Marker[length];
        markersMap = new Hashtable<String, Integer>(length);

        PolylineOptions polyOpts = new PolylineOptions();
        polyOpts.color(res.getColor(R.color.map_route));
        polyOpts.width(res.getDimension(R.dimen.map_route_width));

        for (RouteStep step : route.steps) {

            // Each step's marker sits at its first coordinate; each coordinate is a pair of
            // latitude then longitude.
            LatLng latLng = new LatLng(step.coords[0][0], step.coords[0][1]);

            markers[ri] = map.addMarker(new MarkerOptions().position(latLng).icon(icon));
            // Maps the new marker's id to its step index, so the third marker is stored with index
            // 2.
            markersMap.put(markers[ri].getId(), ri);
            ri++;

            // Every coordinate of every step is appended in order, so the polyline runs
            // continuously from step to step.
            for (double[] coord : step.coords) {
                latLng = new LatLng(coord[0], coord[1]);
                polyOpts.add(latLng);
            }
        }

        polyline = map.addPolyline(polyOpts);

        // A marker for the starting point
        LatLng latLng = new LatLng(route.startLat, route.startLng);
        markerStart = map.addMarker(new MarkerOptions().position(latLng).icon(BitmapDescriptorFactory.fromResource(R.drawable.ic_maps_indicator_startpoint_route)));
    }

    private class InfoAdapter implements GoogleMap.InfoWindowAdapter {

        private LayoutInflater inflater;

        public InfoAdapter() {
            inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getInfoWindow(Marker marker) {
            // Return null here, so that getInfoContents() is called next.
            return null;
        }

        @Override
        public View getInfoContents(Marker marker) {

            // The starting point marker has no step
            Integer index = markersMap != null ? markersMap.get(marker.getId()) : null;
            // Markers with no entry, such as the start marker, get the default info window.
            if (index == null) {
                return null;
            }

            View view = inflater.inflate(R.layout.trace_route_info, null);
            // The index matches the adapter because createRoute builds both the adapter and the
            // markers from the same route.steps.
            RouteStep step = adapter.getItem(index);

            ((TextView) view.findViewById(R.id.distanceText)).setText(step.distance);
            ((TextView) view.findViewById(R.id.durationText)).setText(step.duration);
            ((TextView) view.findViewById(R.id.instructionText)).setText(Html.fromHtml(step.instruction));

            // Remembered so onMapSizeChanged can hide this window when the map closes.
            markerOpened = marker;
            return view;
        }
    }

    private class PointsAdapter extends ArrayAdapter<RouteStep> {

        private LayoutInflater inflater;

        public PointsAdapter(Context context, int resourceId, RouteStep[] objects) {
            super(context, resourceId, objects);
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // Each row shows one step, and the step's HTML instruction is rendered through
            // Html.fromHtml, as in the info window.
            RouteStep item = getItem(position);
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.trace_route_list_item, parent, false);
            }

            ((TextView) convertView.findViewById(R.id.distanceText)).setText(item.distance);
            ((TextView) convertView.findViewById(R.id.durationText)).setText(item.duration);
            ((TextView) convertView.findViewById(R.id.instructionText)).setText(Html.fromHtml(item.instruction));

            return convertView;
        }
    }

}
