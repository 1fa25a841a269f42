/*
 * Shows a grid of releases near a given entity. The entity type and id passed in the arguments are
 * given to a ReleasesNearbyLoader. The loader is started once the activity exists. When it returns
 * at least one release with no exception, the grid is filled and the parent container is made
 * visible. Tapping a cell opens the view screen for that release, using the release id as the item
 * id.
 */
package br.com.cynorel.app.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import br.com.cynorel.content.loader.ReleasesNearbyLoader;
import br.com.cynorel.content.model.Release;
import br.com.cynorel.lib.R;
import br.com.cynorel.utils.AppUtils;
import br.com.cynorel.utils.FormatUtils;
import br.com.cynorel.utils.LazyImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ReleasesNearbyFragment extends Fragment implements LoaderManager.LoaderCallbacks<ArrayList<Release>> {

    /**
     * Argument keys for the entity type and id. onCreate reads them without checking for a missing
     * bundle, so the arguments must be set before the fragment is added.
     */
    public static final String ARG_ENTITY = "entity";
    public static final String ARG_ENTITY_ID = "entityId";

    /**
     * The entity type is compared with Release.ENTITY to pick the grid title, and it is passed to
     * the loader together with entityId.
     */
    private int entity;
    private long entityId;

    private GridView gridView;
    /**
     * The parent passed to onCreateView, kept so onLoadFinished can make it visible. This fragment
     * only ever sets it to visible.
     */
    private ViewGroup container;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle args = getArguments();
        entity = args.getInt(ARG_ENTITY);
        entityId = args.getLong(ARG_ENTITY_ID);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Uses loader id 0 with no arguments. initLoader reuses an existing loader with that id
        // across recreation and delivers its last result again instead of starting a new load.
        getLoaderManager().initLoader(0, null, this);
    }

    public Loader<ArrayList<Release>> onCreateLoader(int id, Bundle args) {
        // Built from the entity fields set in onCreate, which runs before the loader is started in
        // onActivityCreated.
        return new ReleasesNearbyLoader(getActivity(), entity, entityId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.container = container;

        View view = inflater.inflate(R.layout.releases_nearby, container, false);
        TextView gridTitle = (TextView) view.findViewById(R.id.nearbyGridTitle);
        // A release shows the "another releases" title, because it is itself a release in that
        // area; any other entity shows the plain title.
        if (entity == Release.ENTITY) {
            gridTitle.setText(R.string.Another_releases_around);
        } else {
            gridTitle.setText(R.string.Releases_around);
        }

        gridView = (GridView) view.findViewById(R.id.nearbyGridView);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The id here comes from GridAdapter.getItemId, so it is the release id, not the
                // grid position.
                AppUtils.startViewActivity(v.getContext(), Release.ENTITY, id);
            }
        });

        return view;
    }

    public void onLoadFinished(Loader<ArrayList<Release>> loader, ArrayList<Release> data) {

        // The cast holds because onCreateLoader creates only this loader type. Failures are
        // reported through getException rather than through the data.
        ReleasesNearbyLoader l = (ReleasesNearbyLoader) loader;
        Exception exception = l.getException();
        if (exception == null && data != null) {
            // An empty list, null data or an exception leaves the grid without an adapter and the
            // container visibility unchanged.
            if (data.size() >= 1) {
                // The container view is only shown when there are items to display.
                container.setVisibility(View.VISIBLE);
                // Each finished load gets a new adapter over the returned list.
                GridAdapter adapter = new GridAdapter(getActivity(), R.layout.releases_nearby_item, data);
                gridView.setAdapter(adapter);
            }
        }
    }

    @Override
    public void onLoaderReset(Loader<ArrayList<Release>> loader) {
    }

    private class GridAdapter extends ArrayAdapter<Release> {

        private LayoutInflater inflater;
        /**
         * Obtained through getInstance with the adapter's context and used to load each cell's
         * thumbnail from its URL.
         */
        private LazyImageLoader imageLoader;

        public GridAdapter(Context context, int resourceId, List<Release> objects) {
            super(context, resourceId, objects);
            inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            imageLoader = LazyImageLoader.getInstance(context);
        }

        @Override
        public long getItemId(int position) {
            // The release id serves as the item id, which is why hasStableIds can return true.
            Release release = getItem(position);
            return release.id;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            Context context = getContext();
            Release item = getItem(position);
            if (convertView == null) {
                // A new cell is inflated only when there is no view to recycle; every field below
                // is set either way, so no text from a previous item remains.
                convertView = inflater.inflate(R.layout.releases_nearby_item, parent, false);
            }

            // With no thumbnail a recycled view is cleared, its tag too, so no earlier item's image
            // is shown or loaded into it.
            ImageView thumb = (ImageView) convertView.findViewById(R.id.nearbyItemThumb);
            if (item.thumbUrl != null) {
                imageLoader.displayImage(item.thumbUrl, thumb);
            } else {
                thumb.setTag(null);
                thumb.setImageResource(android.R.color.transparent);
            }

            // The bedroom count is formatted first, then joined with the area by ", " through
            // FormatUtils.contact to form the info line.
            String bedrooms = FormatUtils.formatBedroom(context, item.bedrooms);

            ((TextView) convertView.findViewById(R.id.nearbyItemTitle)).setText(item.title);
            ((TextView) convertView.findViewById(R.id.nearbyItemDistance)).setText(FormatUtils.formatDistanceFull(context, item.distance));
            ((TextView) convertView.findViewById(R.id.nearbyItemInfo)).setText(FormatUtils.contact(", ", item.area, bedrooms));
            ((TextView) convertView.findViewById(R.id.nearbyItemPrice)).setText(FormatUtils.formatPrice(context, item.price));

            return convertView;
        }
    }
}
