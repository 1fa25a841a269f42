/*
 * Fetches one page of releases in the background as a ReleaseList, filtered by a map bounding box
 * and optional ranges, and caches the result for the loader's lifetime. When the loader is
 * started, onStartLoading hands back any cached list, and it calls forceLoad when nothing is
 * cached or the content changed. loadInBackground then gets a stream from MovingRest, using the
 * first agent account's cached token, and parses its JSON into the list. deliverResult stores that
 * result as the new cache. A failure yields a null result and leaves the cause in exception, where
 * getException returns it.
 */
package br.com.cynorel.content.loader;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.JsonReader;
import android.util.Log;

import br.com.cynorel.content.model.MovingRest;
import br.com.cynorel.content.model.Release;
import br.com.cynorel.content.model.ReleaseList;
import br.com.cynorel.lib.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;

public class ReleaseListLoader extends AsyncTaskLoader<ReleaseList> {

    /**
     * JSON keys read from the response, both at the top level and inside each release. Any key
     * without a constant here is passed over with skipValue, so extra fields from the server do
     * not break parsing. The coordinate keys here are the short lat and lng forms.
     */
    private static final String KEY_COUNT = "count";
    private static final String KEY_LIST = "list";
    private static final String KEY_ID = "id";
    private static final String KEY_TITLE = "title";
    private static final String KEY_THUMB_URL = "thumbUrl";
    private static final String KEY_ADDRESS = "address";
    private static final String KEY_PRICE = "price";
    private static final String KEY_PRICE_METER = "priceMeter";
    private static final String KEY_AREA = "area";
    private static final String KEY_BEDROOMS = "bedrooms";
    private static final String KEY_VACANCIES = "vacancies";
    private static final String KEY_LATITUDE = "lat";
    private static final String KEY_LONGITUDE = "lng";

    /**
     * Query arguments, fixed at construction and sent unchanged on every load. The Integer filters
     * and order may be null, and they are handed to MovingRest as they are.
     */
    private int page;
    private int pageSize;
    private double latMin;
    private double latMax;
    private double lngMin;
    private double lngMax;
    private Integer category;
    private Integer status;
    private Integer priceMin;
    private Integer priceMax;
    private Integer areaMin;
    private Integer areaMax;
    private Integer bedroomsMin;
    private Integer bedroomsMax;
    private Integer vacanciesMin;
    private Integer vacanciesMax;
    private String order;
    /**
     * Last delivered result, used as the cache. Null means nothing is cached, so the next start
     * fetches again.
     */
    private ReleaseList data;
    /**
     * This is set only when loading fails. Each new load and a reset clear it.
     */
    private Exception exception;

    public ReleaseListLoader(Context context, int page, int pageSize, double latMin, double latMax, double lngMin,
                             double lngMax, Integer category, Integer status, Integer priceMin, Integer priceMax,
                             Integer areaMin, Integer areaMax, Integer bedroomsMin, Integer bedroomsMax,
                             Integer vacanciesMin, Integer vacanciesMax, String order) {
        super(context);

        this.page = page;
        this.pageSize = pageSize;
        this.latMin = latMin;
        this.latMax = latMax;
        this.lngMin = lngMin;
        this.lngMax = lngMax;
        this.category = category;
        this.status = status;
        this.priceMin = priceMin;
        this.priceMax = priceMax;
        this.areaMin = areaMin;
        this.areaMax = areaMax;
        this.bedroomsMin = bedroomsMin;
        this.bedroomsMax = bedroomsMax;
        this.vacanciesMin = vacanciesMin;
        this.vacanciesMax = vacanciesMax;
        this.order = order;
    }

    /**
     * Returns the error of the latest load, or null. It is written on the background thread in
     * loadInBackground, so a null delivered list together with a non-null exception marks a failed
     * load.
     */
    public Exception getException() {
        return exception;
    }

    /**
     * Stores every result as the cache, including the null from a failed load. A reset loader
     * drops both the cache and the error, and only a started loader passes the result on to its
     * listener.
     */
    @Override
    public void deliverResult(ReleaseList data) {
        this.data = data;

        if (isReset()) {
            this.data = null;
            this.exception = null;
        }

        if (isStarted())
            super.deliverResult(data);
    }

    @Override
    public ReleaseList loadInBackground() {
        // Clears the previous error first, so a successful reload does not keep reporting an old
        // failure.
        this.exception = null;
        JsonReader reader = null;
        try {
            Context context = getContext();
            ReleaseList data = null;
            InputStream stream;
            AccountManager accountManager;
            Account[] accounts;
            String authToken, key;

            accountManager = AccountManager.get(context);
            authToken = null;
            accounts = accountManager.getAccountsByType(context.getString(R.string.account_agent_type));

            // Use the cached token of the first agent account, if any
            if ((accounts != null) && (accounts.length > 0))
                authToken = accountManager.peekAuthToken(accounts[0], context.getString(R.string.authtoken_agent_type));

            // The ReleaseList is built before the request is sent, but it is returned only if the
            // whole response parses.
            data = new ReleaseList();
            stream = MovingRest.getInstance(context).listRelease(page, pageSize, latMin, latMax, lngMin, lngMax,
                    category, status, priceMin, priceMax, areaMin, areaMax, bedroomsMin, bedroomsMax, vacanciesMin,
                    vacanciesMax, order, authToken);
            reader = new JsonReader(new InputStreamReader(stream, Charset.forName("UTF-8")));

            // Expected shape, e.g. {"count": 2, "list": [{...}, {...}], "page": 1}: count becomes
            // 2, two Release objects are appended in response order, and page is skipped. If count
            // is absent, the field keeps its default.
            reader.beginObject();
            while (reader.hasNext()) {
                key = reader.nextName();

                if (key.equals(KEY_COUNT)) {
                    data.count = reader.nextInt();
                } else if (key.equals(KEY_LIST)) {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        // The list is created on the first element, so an empty or missing list
                        // array leaves data.list null rather than empty.
                        if (data.list == null)
                            data.list = new ArrayList<Release>();

                        Release release = new Release();
                        data.list.add(release);

                        reader.beginObject();
                        while (reader.hasNext()) {
                            key = reader.nextName();

                            if (key.equals(KEY_ID)) {
                                release.id = reader.nextLong();
                            } else if (key.equals(KEY_TITLE)) {
                                release.title = reader.nextString();
                            } else if (key.equals(KEY_THUMB_URL)) {
                                release.thumbUrl = reader.nextString();
                            } else if (key.equals(KEY_ADDRESS)) {
                                release.address = reader.nextString();
                            } else if (key.equals(KEY_LATITUDE)) {
                                release.latitude = reader.nextDouble();
                            } else if (key.equals(KEY_LONGITUDE)) {
                                release.longitude = reader.nextDouble();
                            } else if (key.equals(KEY_PRICE)) {
                                release.price = reader.nextDouble();
                            } else if (key.equals(KEY_PRICE_METER)) {
                                release.priceMeter = reader.nextDouble();
                            } else if (key.equals(KEY_AREA)) {
                                // Area, bedrooms and vacancies are kept as text. A JSON number
                                // here comes back in its string form, while a JSON null throws and
                                // fails the whole load.
                                release.area = reader.nextString();
                            } else if (key.equals(KEY_BEDROOMS)) {
                                release.bedrooms = reader.nextString();
                            } else if (key.equals(KEY_VACANCIES)) {
                                release.vacancies = reader.nextString();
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
            // If parsing throws, the catch block closes the reader and so the stream.
            reader.close();

            return data;
        } catch (Exception ex) {
            Log.e("Moving Lib", "Error loading for sale list.", ex);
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

    @Override
    protected void onReset() {
        super.onReset();

        // The cache and the error are dropped on reset, so a start after it loads anew.
        onStopLoading();
        this.data = null;
        this.exception = null;
    }

    /**
     * Hands back the cached list at once, then fetches only when there is none or
     * takeContentChanged reports a change. A failed load caches null, so each later start tries
     * again.
     */
    @Override
    protected void onStartLoading() {
        if (data != null)
            deliverResult(data);

        if (takeContentChanged() || (data == null))
            forceLoad();
    }

}
