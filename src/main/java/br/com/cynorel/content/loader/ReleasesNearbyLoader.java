/*
 * Fetches the releases near one entity, chosen by an entity kind and id, in the background and
 * caches the list. onStartLoading delivers the cache, or calls forceLoad when nothing is cached or
 * the content changed. loadInBackground asks MovingRest.getReleasesNearby, with no auth token, and
 * parses the response's data array into Release objects that carry a distance. A failure returns
 * null and keeps the cause for getException.
 */
package br.com.cynorel.content.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.JsonReader;
import android.util.Log;

import br.com.cynorel.content.model.MovingRest;
import br.com.cynorel.content.model.Release;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;

public class ReleasesNearbyLoader extends AsyncTaskLoader<ArrayList<Release>> {

    /**
     * Keys read from the response and from each release. Any other key is skipped.
     */
    private static final String KEY_DATA = "data";
    private static final String KEY_ID = "id";
    private static final String KEY_DISTANCE = "distance";
    private static final String KEY_TITLE = "title";
    private static final String KEY_THUMB_URL = "thumbUrl";
    private static final String KEY_PRICE = "price";
    private static final String KEY_AREA = "area";
    private static final String KEY_BEDROOMS = "bedrooms";
    private static final String KEY_VACANCIES = "vacancies";

    /**
     * Arguments passed unchanged to getReleasesNearby on every load.
     */
    private int entity;
    private long entityId;
    /**
     * Cached list from the last delivery. Null makes the next start fetch again.
     */
    private ArrayList<Release> data;
    private Exception exception;

    public ReleasesNearbyLoader(Context context, int entity, long entityId) {
        super(context);

        this.entity = entity;
        this.entityId = entityId;
    }

    /**
     * Returns the error of the latest load, or null. A null list with a null exception means no
     * releases were returned, not a failure.
     */
    public Exception getException() {
        return exception;
    }

    /**
     * Keeps each result, null included, as the cache. A reset loader clears the cache and the
     * error, and the result goes to the listener only while started.
     */
    @Override
    public void deliverResult(ArrayList<Release> data) {
        this.data = data;

        if (isReset()) {
            this.data = null;
            this.exception = null;
        }

        if (isStarted())
            super.deliverResult(data);
    }

    @Override
    public ArrayList<Release> loadInBackground() {
        // Cleared before the request, so a successful reload reports no old error.
        this.exception = null;
        JsonReader reader = null;
        try {
            Context context = getContext();
            ArrayList<Release> data = null;
            InputStream stream;
            String key;

            stream = MovingRest.getInstance(context).getReleasesNearby(entity, entityId);
            reader = new JsonReader(new InputStreamReader(stream, Charset.forName("UTF-8")));

            // Expected shape, e.g. {"data": [{"id": 5, "distance": 300}]}: one Release with id 5
            // and distance 300 is added, and other top-level keys are skipped.
            reader.beginObject();
            while (reader.hasNext()) {
                key = reader.nextName();

                if (key.equals(KEY_DATA)) {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        // The list is created on the first element, so an empty or missing data
                        // array returns null rather than an empty list.
                        if (data == null)
                            data = new ArrayList<Release>();

                        Release release = new Release();
                        data.add(release);

                        reader.beginObject();
                        while (reader.hasNext()) {
                            key = reader.nextName();

                            if (key.equals(KEY_ID)) {
                                release.id = reader.nextLong();
                            } else if (key.equals(KEY_TITLE)) {
                                release.title = reader.nextString();
                            } else if (key.equals(KEY_THUMB_URL)) {
                                release.thumbUrl = reader.nextString();
                            } else if (key.equals(KEY_PRICE)) {
                                release.price = reader.nextDouble();
                            } else if (key.equals(KEY_AREA)) {
                                release.area = reader.nextString();
                            } else if (key.equals(KEY_BEDROOMS)) {
                                release.bedrooms = reader.nextString();
                            } else if (key.equals(KEY_VACANCIES)) {
                                release.vacancies = reader.nextString();
                            } else if (key.equals(KEY_DISTANCE)) {
                                release.distance = reader.nextInt();
                            } else {
                                reader.skipValue();
                            }
                        }
                        reader.endObject();
                    }
                    reader.endArray();
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            reader.close();

            return data;
        } catch (Exception ex) {
            Log.e("Moving Lib", "Error loading nearby releases.", ex);
            exception = ex;
            try {
                if (reader != null)
                    reader.close();
            } catch (IOException ignored) {
                // the load has failed already, and its error is the one kept
            }

            return null;
        }
    }

    /**
     * Clears the cached list and the error after stopping, so a start after the reset loads again.
     */
    @Override
    protected void onReset() {
        super.onReset();

        onStopLoading();
        this.data = null;
        this.exception = null;
    }

    /**
     * Delivers the cached list at once, then fetches only when nothing is cached or
     * takeContentChanged reports a change.
     */
    @Override
    protected void onStartLoading() {
        if (data != null)
            deliverResult(data);

        if (takeContentChanged() || (data == null))
            forceLoad();
    }

}
