/*
 * Loads one page of release listings inside a polygon in the background and parses the JSON reply
 * into a ReleaseList. The constructor stores the start item, page size, polygon string and
 * optional filters. loadInBackground passes these, with the first agent account's cached token, to
 * MovingRest.listReleaseInPolygon, then reads count, lastItem and the list array with JsonReader.
 * Results go through deliverResult into a cache that onStartLoading re-delivers, and onReset drops
 * the cache and the stored exception.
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
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.ArrayList;

public class ReleaseListInPolygonLoader extends AsyncTaskLoader<ReleaseList> {

    /**
     * Last delivered list; null after a failure or reset, which makes the next start load again.
     */
    private ReleaseList data;
    /**
     * Error from the last load, or null; cleared when a load begins and on reset.
     */
    private Exception exception;

    /**
     * Item offset rather than a page number, passed unchanged to listReleaseInPolygon.
     */
    private int startItem;
    private int pageSize;
    /**
     * Passed as an opaque string; this class neither builds nor checks it.
     */
    private String polygon;
    /**
     * Optional filters, each passed on as null when unset; status is one the for-sale list loader
     * does not have.
     */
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

    private static final String KEY_COUNT = "count";
    private static final String KEY_LIST = "list";
    /**
     * Parsed into list.lastItem; a reply without it leaves that field untouched.
     */
    private static final String KEY_LAST_ITEM = "lastItem";

    private static final String KEY_ID = "id";
    private static final String KEY_TITLE = "title";
    private static final String KEY_THUMB_URL = "thumbUrl";
    private static final String KEY_ADDRESS = "address";
    /**
     * Coordinates arrive under the short names lat and lng.
     */
    private static final String KEY_LATITUDE = "lat";
    private static final String KEY_LONGITUDE = "lng";
    private static final String KEY_PRICE = "price";
    private static final String KEY_PRICE_METER = "priceMeter";
    private static final String KEY_AREA = "area";
    private static final String KEY_BEDROOMS = "bedrooms";
    private static final String KEY_VACANCIES = "vacancies";

    public ReleaseListInPolygonLoader(Context context, int startItem, int pageSize, String polygon,
                       Integer category, Integer status, Integer priceMin, Integer priceMax, Integer areaMin, Integer areaMax, Integer bedroomsMin, Integer bedroomsMax, Integer vacanciesMin, Integer vacanciesMax, String order)
    {
        super(context);
        this.startItem = startItem;
        this.pageSize = pageSize;
        this.polygon = polygon;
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

    public Exception getException() { return this.exception; }

    @Override
    public void deliverResult(ReleaseList list) {
        // Cached so onStartLoading can re-deliver it without a new request.
        this.data = list;

        // After reset the cache and error are cleared, so nothing stale survives.
        if(isReset()) {
            data = null;
            exception = null;
        }

        // A stopped loader keeps the result for its next start instead of passing it on.
        if(isStarted())
        {
            super.deliverResult(list);
        }
    }

    @Override
    public ReleaseList loadInBackground() {
        // Cleared first so a previous failure is not reported with this result.
        this.exception = null;
        JsonReader jreader = null;
        try {
            Context ctx = getContext();

            AccountManager am = AccountManager.get(ctx);
            // Only the first agent account is used; with none the token stays null and the request
            // still goes out.
            Account accs[] = am.getAccountsByType(ctx.getString(R.string.account_agent_type));

            String token = null;

            if(accs != null && accs.length > 0) {
                // peekAuthToken returns a cached token or null and never prompts, fitting a worker
                // thread.
                token = am.peekAuthToken(accs[0], ctx.getString(R.string.authtoken_agent_type));
            }

            ReleaseList list = new ReleaseList();

            InputStream io = MovingRest.getInstance(ctx).listReleaseInPolygon(
                    startItem, pageSize, polygon, category, status, priceMin, priceMax, areaMin, areaMax, bedroomsMin, bedroomsMax, vacanciesMin, vacanciesMax, order, token);

            Reader reader = new InputStreamReader(io, Charset.forName("UTF-8"));
            jreader = new JsonReader(reader);

            jreader.beginObject();

            // Top-level keys may come in any order; unknown ones are skipped.
            while (jreader.hasNext()) {
                String name = jreader.nextName();

                if(name.equals(KEY_COUNT)) {
                    list.count = jreader.nextInt();
                }
                else if(name.equals(KEY_LAST_ITEM)) {
                    list.lastItem = jreader.nextInt();
                }
                else if(name.equals(KEY_LIST)) {
                    jreader.beginArray();

                    while (jreader.hasNext()){
                        // The list is created lazily, so an empty or missing list array leaves
                        // list.list null rather than empty.
                        if(list.list == null)
                            list.list = new ArrayList<Release>();

                        Release release = new Release();
                        list.list.add(release);

                        jreader.beginObject();

                        while (jreader.hasNext())
                        {
                            name = jreader.nextName();

                            if(name.equals(KEY_ID)) {
                                release.id = jreader.nextLong();
                            }
                            else if(name.equals(KEY_TITLE)) {
                                release.title = jreader.nextString();
                            }
                            else if(name.equals(KEY_THUMB_URL)) {
                                release.thumbUrl = jreader.nextString();
                            }
                            else if(name.equals(KEY_ADDRESS)) {
                                release.address = jreader.nextString();
                            }
                            else if(name.equals(KEY_LATITUDE)) {
                                release.latitude = jreader.nextDouble();
                            }
                            else if(name.equals(KEY_LONGITUDE)) {
                                release.longitude = jreader.nextDouble();
                            }
                            else if(name.equals(KEY_PRICE)) {
                                release.price = jreader.nextDouble();
                            }
                            else if(name.equals(KEY_PRICE_METER)) {
                                release.priceMeter = jreader.nextDouble();
                            }
                            else if(name.equals(KEY_AREA)) {
                                // area, bedrooms and vacancies are read as strings; nextString
                                // also accepts a number and returns its text, so 85 becomes "85".
                                release.area = jreader.nextString();
                            }
                            else if(name.equals(KEY_BEDROOMS)) {
                                release.bedrooms = jreader.nextString();
                            }
                            else if(name.equals(KEY_VACANCIES)) {
                                release.vacancies = jreader.nextString();
                            }
                            else
                            {
                                // Unknown item keys are skipped so extra fields do not break
                                // parsing.
                                jreader.skipValue();
                            }
                        }

                        jreader.endObject();
                    }

                    jreader.endArray();
                }
                else              {
                    jreader.skipValue();
                }
            }

            jreader.endObject();
            // Closing the JsonReader also closes the reader and stream it wraps.
            jreader.close();

            return list;
        } catch (Exception ex) {
            // Any failure ends here: it is logged and kept for getException, and null becomes the
            // delivered result.
            Log.e("Moving Lib", "Error loading release list in polygon.", ex);
            exception = ex;
            try {
                if (jreader != null)
                    jreader.close();
            } catch (IOException ignored) {
                // the load has failed already, and its error is the one kept
            }
            return null;
        }
    }

    @Override
    protected void onReset() {
        super.onReset();

        // Runs the stop hook, then drops the cache and error so the next start loads afresh.
        onStopLoading();
        this.data = null;
        this.exception = null;
    }

    @Override
    protected void onStartLoading() {
        // A cached list is delivered again at once on each start.
        if(data != null){
            deliverResult(data);
        }

        // A reload happens only when content changed, since takeContentChanged also clears the
        // flag, or when nothing is cached.
        if(takeContentChanged() || data == null) {
            forceLoad();
        }
    }
}
