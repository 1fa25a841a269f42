/*
 * Loads one page of for-sale listings in the background and parses the JSON reply into a
 * ForSaleList. The constructor fixes every filter: page, a bounding box given as latitude and
 * longitude ranges, optional Integer filters where null is passed on as-is, and an order string.
 * loadInBackground sends these, with the first agent account's cached token, to
 * MovingRest.listForSale and reads the returned stream with JsonReader. deliverResult caches the
 * result in data, onStartLoading re-delivers that cache or forces a new load, and onReset clears
 * both the cache and the last exception.
 */
package br.com.cynorel.content.loader;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.JsonReader;
import android.util.Log;

import br.com.cynorel.content.model.ForSale;
import br.com.cynorel.content.model.ForSaleList;
import br.com.cynorel.content.model.MovingRest;
import br.com.cynorel.lib.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.util.ArrayList;

/**
 * As a support AsyncTaskLoader, loadInBackground runs on a worker thread while the delivery and
 * start or reset hooks run on the main thread.
 */
public class ForSaleListLoader extends AsyncTaskLoader<ForSaleList> {

    /**
     * Last result handed to deliverResult; a failed load delivers null here, so the next
     * onStartLoading forces a fresh load instead of re-delivering.
     */
    private ForSaleList data;
    /**
     * Set only in the catch of loadInBackground, and cleared at the start of each load and on
     * reset.
     */
    private Exception exception;

    /**
     * Passed unchanged to listForSale; no range check is made here on it or on pageSize.
     */
    private int page;
    private int pageSize;
    /**
     * Bounding-box limits passed as given; min is not checked against max here.
     */
    private double latMin;
    private double latMax;
    private double lngMin;
    private double lngMax;
    /**
     * Optional filters: any may be null and is then passed to listForSale as null.
     */
    private Integer category;
    private Integer priceMin;
    private Integer priceMax;
    private Integer areaMin;
    private Integer areaMax;
    private Integer bedroomsMin;
    private Integer bedroomsMax;
    private Integer vacanciesMin;
    private Integer vacanciesMax;
    private Integer condominium;
    private String order;

    /**
     * Top-level keys of the reply object; any other top-level key is skipped.
     */
    private static final String KEY_COUNT = "count";
    private static final String KEY_LIST = "list";

    /**
     * Keys read from each element of the list array; coordinates arrive under the short names lat
     * and lng.
     */
    private static final String KEY_ID = "id";
    private static final String KEY_TITLE = "title";
    private static final String KEY_THUMB_URL = "thumbUrl";
    private static final String KEY_ADDRESS = "address";
    private static final String KEY_LATITUDE = "lat";
    private static final String KEY_LONGITUDE = "lng";
    private static final String KEY_PRICE = "price";
    private static final String KEY_PRICE_METER = "priceMeter";
    private static final String KEY_AREA = "area";
    private static final String KEY_BEDROOMS = "bedrooms";
    private static final String KEY_VACANCIES = "vacancies";

    public ForSaleListLoader(Context context, int page, int pageSize, double latMin, double latMax, double lngMin, double lngMax,
                                 Integer category, Integer priceMin, Integer priceMax, Integer areaMin, Integer areaMax, Integer bedroomsMin, Integer bedroomsMax, Integer vacanciesMin, Integer vacanciesMax,
                                 Integer condominium, String order)
    {
        super(context);
        this.page = page;
        this.pageSize = pageSize;
        this.latMin = latMin;
        this.latMax = latMax;
        this.lngMin = lngMin;
        this.lngMax = lngMax;
        this.category = category;
        this.priceMin = priceMin;
        this.priceMax = priceMax;
        this.areaMin = areaMin;
        this.areaMax = areaMax;
        this.bedroomsMin = bedroomsMin;
        this.bedroomsMax = bedroomsMax;
        this.vacanciesMin = vacanciesMin;
        this.vacanciesMax = vacanciesMax;
        this.condominium = condominium;
        this.order = order;
    }

    /**
     * Holds the exception from the last load, or null. A null result with a null exception here
     * means the last load did not fail.
     */
    public Exception getException() { return this.exception; }

    @Override
    public void deliverResult(ForSaleList list) {
        // Cached before the reset check so a started loader can re-deliver it from onStartLoading.
        this.data = list;

        // A result arriving after reset is not kept, so a reset loader holds no stale list or
        // error.
        if(isReset()) {
            data = null;
            exception = null;
        }

        // Only a started loader passes the result on; a stopped one keeps it in data for the next
        // start.
        if(isStarted())
        {
            super.deliverResult(list);
        }
    }

    @Override
    public ForSaleList loadInBackground() {
        // Cleared first so an error from an earlier load is not reported with this result.
        this.exception = null;
        JsonReader jreader = null;
        try {
            Context ctx = getContext();

            AccountManager am = AccountManager.get(ctx);
            // Only the first account of the agent type is used; with no account the token stays
            // null and the request is still made.
            Account accs[] = am.getAccountsByType(ctx.getString(R.string.account_agent_type));

            String token = null;

            if(accs != null && accs.length > 0) {
                // peekAuthToken returns a cached token or null and never prompts the user, which
                // suits a worker thread.
                token = am.peekAuthToken(accs[0], ctx.getString(R.string.authtoken_agent_type));
            }

            ForSaleList list = new ForSaleList();

            InputStream io = MovingRest.getInstance(ctx).listForSale(
                    page, pageSize, latMin, latMax, lngMin, lngMax, category, priceMin, priceMax, areaMin, areaMax, bedroomsMin, bedroomsMax, vacanciesMin, vacanciesMax, condominium, order, token);

            // The reply is decoded as UTF-8 whatever the stream's source declares.
            Reader reader = new InputStreamReader(io, Charset.forName("UTF-8"));
            jreader = new JsonReader(reader);

            jreader.beginObject();

            // Keys may come in any order; each is dispatched by name.
            while (jreader.hasNext()) {
                String name = jreader.nextName();

                if(name.equals(KEY_COUNT)) {
                    list.count = jreader.nextInt();
                }
                else if(name.equals(KEY_LIST)) {
                    jreader.beginArray();

                    while (jreader.hasNext()){
                        // The ArrayList is made lazily, so an empty or missing list array leaves
                        // list.list null: {"count":0,"list":[]} yields count 0 and a null list.
                        if(list.list == null)
                            list.list = new ArrayList<ForSale>();

                        ForSale item = new ForSale();
                        list.list.add(item);

                        jreader.beginObject();

                        while (jreader.hasNext())
                        {
                            name = jreader.nextName();

                            if(name.equals(KEY_ID)) {
                                item.id = jreader.nextLong();
                            }
                            else if(name.equals(KEY_TITLE)) {
                                item.title = jreader.nextString();
                            }
                            else if(name.equals(KEY_THUMB_URL)) {
                                item.thumbUrl = jreader.nextString();
                            }
                            else if(name.equals(KEY_ADDRESS)) {
                                item.address = jreader.nextString();
                            }
                            else if(name.equals(KEY_LATITUDE)) {
                                item.latitude = jreader.nextDouble();
                            }
                            else if(name.equals(KEY_LONGITUDE)) {
                                item.longitude = jreader.nextDouble();
                            }
                            else if(name.equals(KEY_PRICE)) {
                                item.price = jreader.nextDouble();
                            }
                            else if(name.equals(KEY_PRICE_METER)) {
                                item.priceMeter = jreader.nextDouble();
                            }
                            else if(name.equals(KEY_AREA)) {
                                item.area = jreader.nextDouble();
                            }
                            else if(name.equals(KEY_BEDROOMS)) {
                                item.bedrooms = jreader.nextInt();
                            }
                            else if(name.equals(KEY_VACANCIES)) {
                                item.vacancies = jreader.nextInt();
                            }
                            else
                            {
                                // Unknown item keys are skipped so extra fields in the reply do
                                // not break parsing.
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
            // Closing the JsonReader also closes the wrapped reader and with it the stream from
            // listForSale.
            jreader.close();

            return list;
        } catch (Exception ex) {
            Log.e("Moving Lib", "Error loading for sale list.", ex);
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

        // Resetting also stops loading and clears the cache.
        onStopLoading();
        this.data = null;
        this.exception = null;
    }

    @Override
    protected void onStartLoading() {
        // A cached list is handed back at once; a new load follows only if content changed or
        // nothing is cached.
        if(data != null){
            deliverResult(data);
        }

        // takeContentChanged also clears the changed flag, so one content change triggers one
        // reload.
        if(takeContentChanged() || data == null) {
            forceLoad();
        }
    }
}
