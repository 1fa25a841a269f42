/*
 * Loads the full details of one for-sale listing, chosen by entityId, in the background and parses
 * the JSON reply into a ForSale. loadInBackground takes the first agent account's cached token,
 * asks MovingRest.getForSale for a stream, and reads only the object under the top-level data key.
 * From it, it fills scalar fields, the pictures and videos string arrays, a parsed creation date
 * and a nested Company. The result flows through deliverResult into the data cache, which
 * onStartLoading re-delivers on later starts. onReset clears both the cache and the stored
 * exception, and getException exposes the error of a failed load.
 */
package br.com.cynorel.content.loader;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.JsonReader;
import android.util.Log;

import br.com.cynorel.content.model.Company;
import br.com.cynorel.content.model.ForSale;
import br.com.cynorel.content.model.MovingRest;
import br.com.cynorel.lib.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

/**
 * Follows the same loader life cycle as the list loaders, with a single listing as its result.
 */
public class ForSaleLoader extends AsyncTaskLoader<ForSale> {

    /**
     * Last delivery. It is null after a failed load, after a reply without a data key, or after
     * reset, and in each case the next start loads again.
     */
    private ForSale data;
    /**
     * Error caught by the last loadInBackground, or null; a null result with a null exception
     * means the reply had no data object.
     */
    private Exception exception;
    /**
     * Id of the listing to fetch; it is also copied into the result, because an id key inside data
     * is not read.
     */
    private long entityId;

    /**
     * Only the value under this top-level key is parsed; every other top-level key is skipped.
     */
    private static final String KEY_DATA = "data";

    /**
     * Matched only inside the nested company object; an id key directly in the data object falls
     * to skipValue.
     */
    private static final String KEY_ID = "id";
    private static final String KEY_TITLE = "title";
    private static final String KEY_REFERENCE = "reference";
    private static final String KEY_DESCRIPTION = "description";
    private static final String KEY_THUMB_URL = "thumbUrl";
    private static final String KEY_CATEGORY = "category";
    private static final String KEY_ADDRESS = "address";
    private static final String KEY_ADDRESS_NUMBER = "addressNumber";
    private static final String KEY_ADDRESS_COMPL = "addressCompl";
    private static final String KEY_NEIGHBORHOOD = "neighborhood";
    private static final String KEY_CITY = "city";
    private static final String KEY_STATE = "state";
    /**
     * Unlike the list loaders, the detail reply spells the coordinates out as latitude and
     * longitude.
     */
    private static final String KEY_LATITUDE = "latitude";
    private static final String KEY_LONGITUDE = "longitude";
    private static final String KEY_PRICE = "price";
    private static final String KEY_PRICE_RENT = "priceRent";
    private static final String KEY_PRICE_CONDOMINIUM = "priceCondominium";
    private static final String KEY_PRICE_TAX = "priceTax";
    private static final String KEY_PRICE_METER = "priceMeter";
    private static final String KEY_AREA = "area";
    private static final String KEY_AREA_LAND = "areaLand";
    private static final String KEY_AREA_TOTAL = "areaTotal";
    private static final String KEY_BEDROOMS = "bedrooms";
    private static final String KEY_SUITES = "suites";
    private static final String KEY_ROOMS = "rooms";
    private static final String KEY_TOILETS = "toilets";
    private static final String KEY_VACANCIES = "vacancies";
    private static final String KEY_FLOOR = "floor";
    private static final String KEY_FLOORS = "floors";
    private static final String KEY_PER_FLOOR = "perFloor";
    private static final String KEY_YEAR = "year";
    private static final String KEY_FEATURES = "features";
    private static final String KEY_CONTACT_PHONE = "contactPhone";
    private static final String KEY_CONTACT_ONLINE_URL = "contactOnlineUrl";
    private static final String KEY_RECORD_URL = "recordUrl";
    private static final String KEY_PICTURES = "pictures";
    private static final String KEY_VIDEOS = "videos";
    private static final String KEY_CREATED_DATE = "createdDate";

    /**
     * Keys of the nested company object, read only after the company key is seen.
     */
    private static final String KEY_COMPANY = "company";
    private static final String KEY_NAME = "name";
    private static final String KEY_LOGO_URL = "logoUrl";
    private static final String KEY_EXACT_LOCATION = "exactLocation";

    public ForSaleLoader(Context context, long entityId)
    {
        super(context);
        this.entityId = entityId;
    }

    /**
     * Cleared at the start of each load and on reset, so it describes the most recent load only.
     */
    public Exception getException() { return this.exception; }

    @Override
    public void deliverResult(ForSale forSale) {
        // Cached first so a later onStartLoading can re-deliver without another request.
        this.data = forSale;

        // A delivery arriving after reset is dropped from the cache together with any error.
        if(isReset()) {
            data = null;
            exception = null;
        }

        // A stopped loader only keeps the result; it is handed out on the next start.
        if(isStarted())
        {
            super.deliverResult(forSale);
        }
    }

    @Override
    public ForSale loadInBackground() {
        // Cleared up front so an earlier failure is not reported alongside this load's result.
        this.exception = null;
        JsonReader jreader = null;
        try {
            Context ctx = getContext();

            AccountManager am = AccountManager.get(ctx);
            // Only the first account of the agent type is consulted; with none, the request goes
            // out with a null token.
            Account accs[] = am.getAccountsByType(ctx.getString(R.string.account_agent_type));

            String token = null;

            if(accs != null && accs.length > 0) {
                // peekAuthToken reads a cached token or returns null without prompting, so this
                // never blocks on user input.
                token = am.peekAuthToken(accs[0], ctx.getString(R.string.authtoken_agent_type));
            }

            // Stays null unless the reply has a data key, so such a reply returns null while
            // exception stays null.
            ForSale forSale = null;

            // Only the entity id and the possibly null token are passed.
            InputStream io = MovingRest.getInstance(ctx).getForSale(entityId, token);

            Reader reader = new InputStreamReader(io, Charset.forName("UTF-8"));
            jreader = new JsonReader(reader);

            jreader.beginObject();

            while (jreader.hasNext()) {
                String name = jreader.nextName();

                if(name.equals(KEY_DATA)) {
                    // A second data key in the same reply would replace the listing parsed from
                    // the first.
                    forSale = new ForSale();
                    // Set from the requested id instead of the reply, so the result matches what
                    // was asked for.
                    forSale.id = this.entityId;

                    jreader.beginObject();

                    while (jreader.hasNext()) {
                        name = jreader.nextName();

                        if(name.equals(KEY_TITLE)) {
                            forSale.title = jreader.nextString();
                        }
                        else if(name.equals(KEY_REFERENCE)) {
                            forSale.reference = jreader.nextString();
                        }
                        else if(name.equals(KEY_DESCRIPTION)) {
                            forSale.description = jreader.nextString();
                        }
                        else if(name.equals(KEY_THUMB_URL)) {
                            forSale.thumbUrl = jreader.nextString();
                        }
                        else if(name.equals(KEY_CATEGORY)) {
                            // A value that is not a number throws here, and the catch below fails
                            // the whole load rather than just this field.
                            forSale.category = jreader.nextInt();
                        }
                        else if(name.equals(KEY_ADDRESS)) {
                            forSale.address = jreader.nextString();
                        }
                        else if(name.equals(KEY_ADDRESS_NUMBER)) {
                            forSale.addressNumber = jreader.nextString();
                        }
                        else if(name.equals(KEY_ADDRESS_COMPL)) {
                            forSale.addressCompl = jreader.nextString();
                        }
                        else if(name.equals(KEY_NEIGHBORHOOD)) {
                            forSale.neighborhood = jreader.nextString();
                        }
                        else if(name.equals(KEY_CITY)) {
                            forSale.city = jreader.nextString();
                        }
                        else if(name.equals(KEY_STATE)) {
                            forSale.state = jreader.nextString();
                        }
                        else if(name.equals(KEY_LATITUDE)) {
                            forSale.latitude = jreader.nextDouble();
                        }
                        else if(name.equals(KEY_LONGITUDE)) {
                            forSale.longitude = jreader.nextDouble();
                        }
                        else if(name.equals(KEY_PRICE)) {
                            forSale.price = jreader.nextDouble();
                        }
                        else if(name.equals(KEY_PRICE_METER)) {
                            forSale.priceMeter = jreader.nextDouble();
                        }
                        else if(name.equals(KEY_PRICE_RENT)) {
                            forSale.priceRent = jreader.nextDouble();
                        }
                        else if(name.equals(KEY_PRICE_CONDOMINIUM)) {
                            forSale.priceCondominium = jreader.nextDouble();
                        }
                        else if(name.equals(KEY_PRICE_TAX)) {
                            forSale.priceTax = jreader.nextDouble();
                        }
                        else if(name.equals(KEY_AREA)) {
                            forSale.area = jreader.nextDouble();
                        }
                        else if(name.equals(KEY_AREA_LAND)) {
                            forSale.areaLand = jreader.nextDouble();
                        }
                        else if(name.equals(KEY_AREA_TOTAL)) {
                            forSale.areaTotal = jreader.nextDouble();
                        }
                        else if(name.equals(KEY_BEDROOMS)) {
                            forSale.bedrooms = jreader.nextInt();
                        }
                        else if(name.equals(KEY_SUITES)) {
                            forSale.suites = jreader.nextInt();
                        }
                        else if(name.equals(KEY_ROOMS)) {
                            forSale.rooms = jreader.nextInt();
                        }
                        else if(name.equals(KEY_TOILETS)) {
                            forSale.toilets = jreader.nextInt();
                        }
                        else if(name.equals(KEY_VACANCIES)) {
                            forSale.vacancies = jreader.nextInt();
                        }
                        else if(name.equals(KEY_FLOOR)) {
                            forSale.floor = jreader.nextInt();
                        }
                        else if(name.equals(KEY_FLOORS)) {
                            forSale.floors = jreader.nextInt();
                        }
                        else if(name.equals(KEY_PER_FLOOR)) {
                            forSale.perFloor = jreader.nextInt();
                        }
                        else if(name.equals(KEY_YEAR)) {
                            forSale.year = jreader.nextInt();
                        }
                        else if(name.equals(KEY_FEATURES)) {
                            // features arrives as one integer, not as a list.
                            forSale.features = jreader.nextInt();
                        }
                        else if(name.equals(KEY_CONTACT_PHONE)) {
                            forSale.contactPhone = jreader.nextString();
                        }
                        else if(name.equals(KEY_CONTACT_ONLINE_URL)) {
                            forSale.contactOnlineUrl = jreader.nextString();
                        }
                        else if(name.equals(KEY_RECORD_URL)) {
                            forSale.recordUrl = jreader.nextString();
                        }
                        else if(name.equals(KEY_PICTURES)) {
                            // Collected into a growable list because the length is unknown until
                            // endArray; an empty JSON array gives a zero-length array, while a
                            // missing key leaves the field untouched.
                            List<String> pictures = new ArrayList<String>();

                            jreader.beginArray();

                            while (jreader.hasNext()) {
                                pictures.add(jreader.nextString());
                            }

                            jreader.endArray();

                            // Sizing the array exactly lets toArray fill and return this same
                            // array.
                            String pictureArray[] = new String[pictures.size()];
                            forSale.pictures = pictures.toArray(pictureArray);
                        }
                        else if(name.equals(KEY_VIDEOS)) {
                            List<String> videos = new ArrayList<String>();

                            jreader.beginArray();

                            while (jreader.hasNext()) {
                                 videos.add(jreader.nextString());
                            }

                            jreader.endArray();

                            String videoArray[] = new String[videos.size()];
                            forSale.videos = videos.toArray(videoArray);
                        }
                        else if(name.equals(KEY_CREATED_DATE)) {
                            // getDateInstance supplies a formatter for the default locale, and
                            // applyPattern then replaces its pattern with a fixed one whose Z
                            // expects a numeric offset such as -0300.
                            SimpleDateFormat sdf = (SimpleDateFormat) SimpleDateFormat.getDateInstance();
                            sdf.applyPattern("yyyy-MM-dd'T'HH:mm:ssZ");

                            // A string that does not match the pattern makes parse throw
                            // ParseException, which the catch turns into a failed load for the
                            // whole listing.
                            forSale.createdDate = sdf.parse(jreader.nextString());
                        }
                        else if(name.equals(KEY_COMPANY)) {
                            // A company key yields a Company object even when its nested object is
                            // empty.
                            forSale.company = new Company();

                            jreader.beginObject();

                            while (jreader.hasNext()) {
                                name = jreader.nextName();

                                if(name.equals(KEY_ID)) {
                                    // The company id is read as an int, unlike the listing's long
                                    // id.
                                    forSale.company.id = jreader.nextInt();
                                }
                                else if(name.equals(KEY_NAME)) {
                                    forSale.company.name = jreader.nextString();
                                }
                                else if(name.equals(KEY_LOGO_URL)) {
                                    forSale.company.logoUrl = jreader.nextString();
                                }
                                else if(name.equals(KEY_EXACT_LOCATION)) {
                                    // exactLocation must be a JSON boolean; a quoted "true" is a
                                    // string token and makes nextBoolean throw.
                                    forSale.company.exactLocation = jreader.nextBoolean();
                                }
                                else
                                {
                                    jreader.skipValue();
                                }
                            }

                            jreader.endObject();
                        }
                        else {
                            // Unknown keys, including a top-level id here, are skipped so extra
                            // fields do not break parsing.
                            jreader.skipValue();
                        }
                    }

                    jreader.endObject();
                }
                else              {
                    jreader.skipValue();
                }
            }

            jreader.endObject();
            // Closing the JsonReader closes the wrapped reader and the stream from getForSale.
            jreader.close();

            return forSale;
        }
        catch (Exception ex) {
            // Every failure ends here: the error is logged and kept for getException, and null
            // becomes the delivered result.
            Log.e("Moving Lib", "Error loading for sale.", ex);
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

        // Runs the stop hook before dropping the cache and error, so a reset loader starts from
        // nothing on its next start.
        onStopLoading();
        this.data = null;
        this.exception = null;
    }

    @Override
    protected void onStartLoading() {
        // A cached listing is handed back at once on each start.
        if(data != null){
            deliverResult(data);
        }

        // takeContentChanged clears its flag as it reads it, so one content change yields one
        // reload; with no cache a load is forced.
        if(takeContentChanged() || data == null) {
            forceLoad();
        }
    }
}
