/*
 * Fetches the full details of one release, chosen by entityId, in the background and caches the
 * parsed Release. onStartLoading delivers the cache, or calls forceLoad when there is none or the
 * content changed. loadInBackground sends the first agent account's cached token to
 * MovingRest.getRelease and reads the release from the response's data object, including its
 * picture, plan and video lists, creation date and nested company. deliverResult keeps the outcome
 * as the cache, and a failure returns null with the cause kept for getException.
 */
package br.com.cynorel.content.loader;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.JsonReader;
import android.util.Log;

import br.com.cynorel.content.model.Company;
import br.com.cynorel.content.model.MovingRest;
import br.com.cynorel.content.model.Release;
import br.com.cynorel.lib.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class ReleaseLoader extends AsyncTaskLoader<Release> {

    /**
     * JSON keys of the detail response. id is read only inside the nested company object, since
     * the release's own id comes from entityId. The coordinate keys here are the long latitude and
     * longitude forms. Keys without a constant are skipped.
     */
    private static final String KEY_DATA = "data";
    private static final String KEY_ID = "id";
    private static final String KEY_TITLE = "title";
    private static final String KEY_DESCRIPTION = "description";
    private static final String KEY_THUMB_URL = "thumbUrl";
    private static final String KEY_CATEGORY = "category";
    private static final String KEY_CATEGORY_NAME = "categoryName";
    private static final String KEY_GOAL_NAME = "goalName";
    private static final String KEY_STATUS = "status";
    private static final String KEY_STATUS_NAME = "statusName";
    private static final String KEY_ADDRESS = "address";
    private static final String KEY_NEIGHBORHOOD = "neighborhood";
    private static final String KEY_CITY = "city";
    private static final String KEY_STATE = "state";
    private static final String KEY_LATITUDE = "latitude";
    private static final String KEY_LONGITUDE = "longitude";
    private static final String KEY_PRICE = "price";
    private static final String KEY_PRICE_METER = "priceMeter";
    private static final String KEY_AREA = "area";
    private static final String KEY_AREA_LAND = "areaLand";
    private static final String KEY_BEDROOMS = "bedrooms";
    private static final String KEY_SUITES = "suites";
    private static final String KEY_ROOMS = "rooms";
    private static final String KEY_TOILETS = "toilets";
    private static final String KEY_VACANCIES = "vacancies";
    private static final String KEY_UNITS = "units";
    private static final String KEY_TOWERS = "towers";
    private static final String KEY_FLOORS = "floors";
    private static final String KEY_PER_FLOOR = "perFloor";
    private static final String KEY_SCHEDULE = "schedule";
    private static final String KEY_LEGAL = "legal";
    private static final String KEY_FEATURES = "features";
    private static final String KEY_CONTACT_PHONE = "contactPhone";
    private static final String KEY_CONTACT_ONLINE_URL = "contactOnlineUrl";
    private static final String KEY_RECORD_URL = "recordUrl";
    private static final String KEY_PICTURES = "pictures";
    private static final String KEY_PICTURES_PLAN = "picturesPlan";
    private static final String KEY_VIDEOS = "videos";
    private static final String KEY_CREATED_DATE = "createdDate";
    private static final String KEY_COMPANY = "company";
    private static final String KEY_NAME = "name";
    private static final String KEY_LOGO_URL = "logoUrl";
    private static final String KEY_EXACT_LOCATION = "exactLocation";

    /**
     * Id of the release to request. It is also written as the id of the parsed release.
     */
    private long entityId;
    /**
     * Cached result from the last delivery. Null means the next start fetches again.
     */
    private Release data;
    /**
     * Error of the latest failed load. It is cleared when each load begins and on reset.
     */
    private Exception exception;

    public ReleaseLoader(Context context, long entityId) {
        super(context);

        this.entityId = entityId;
    }

    /**
     * Returns the error of the latest load, or null. A null release with a null exception means
     * the response held no data object.
     */
    public Exception getException() {
        return exception;
    }

    /**
     * Keeps the result as the cache, even when it is null. A reset loader clears the cache and the
     * error, and only a started loader forwards the result to its listener.
     */
    @Override
    public void deliverResult(Release data) {
        this.data = data;

        if (isReset()) {
            this.data = null;
            this.exception = null;
        }

        if (isStarted())
            super.deliverResult(data);
    }

    /**
     * Runs on the loader's background thread, and its return value arrives in deliverResult.
     */
    @Override
    public Release loadInBackground() {
        // Cleared first, so an error from an earlier load is not reported after this one succeeds.
        this.exception = null;
        JsonReader reader = null;
        try {
            Context context = getContext();
            Release data = null;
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

            // Both the token and the account list may be absent; with no agent account the token
            // stays null and is passed that way.
            stream = MovingRest.getInstance(context).getRelease(entityId, authToken);
            reader = new JsonReader(new InputStreamReader(stream, Charset.forName("UTF-8")));

            // Only the top-level data key is read, e.g. {"data": {"title": "...", "pictures":
            // ["a", "b"]}, "meta": {...}}: the release gets that title and a two-element pictures
            // array, and meta is skipped. Without a data key, null is returned and no error is
            // set.
            reader.beginObject();
            while (reader.hasNext()) {
                key = reader.nextName();

                if (key.equals(KEY_DATA)) {
                    data = new Release();
                    // The id comes from the request argument, not from the response.
                    data.id = entityId;

                    reader.beginObject();
                    while (reader.hasNext()) {
                        key = reader.nextName();

                        if (key.equals(KEY_TITLE)) {
                            data.title = reader.nextString();
                        } else if (key.equals(KEY_DESCRIPTION)) {
                            data.description = reader.nextString();
                        } else if (key.equals(KEY_THUMB_URL)) {
                            data.thumbUrl = reader.nextString();
                        } else if (key.equals(KEY_CATEGORY)) {
                            data.category = reader.nextInt();
                        } else if (key.equals(KEY_CATEGORY_NAME)) {
                            data.categoryName = reader.nextString();
                        } else if (key.equals(KEY_GOAL_NAME)) {
                            data.goalName = reader.nextString();
                        } else if (key.equals(KEY_STATUS)) {
                            data.status = reader.nextInt();
                        } else if (key.equals(KEY_STATUS_NAME)) {
                            data.statusName = reader.nextString();
                        } else if (key.equals(KEY_ADDRESS)) {
                            data.address = reader.nextString();
                        } else if (key.equals(KEY_NEIGHBORHOOD)) {
                            data.neighborhood = reader.nextString();
                        } else if (key.equals(KEY_CITY)) {
                            data.city = reader.nextString();
                        } else if (key.equals(KEY_STATE)) {
                            data.state = reader.nextString();
                        } else if (key.equals(KEY_LATITUDE)) {
                            data.latitude = reader.nextDouble();
                        } else if (key.equals(KEY_LONGITUDE)) {
                            data.longitude = reader.nextDouble();
                        } else if (key.equals(KEY_PRICE)) {
                            data.price = reader.nextDouble();
                        } else if (key.equals(KEY_PRICE_METER)) {
                            data.priceMeter = reader.nextDouble();
                        } else if (key.equals(KEY_AREA)) {
                            // Counts such as area, bedrooms, suites, rooms and units are kept as
                            // text. A JSON number is returned in string form, and a JSON null
                            // throws and fails the load.
                            data.area = reader.nextString();
                        } else if (key.equals(KEY_AREA_LAND)) {
                            data.areaLand = reader.nextString();
                        } else if (key.equals(KEY_BEDROOMS)) {
                            data.bedrooms = reader.nextString();
                        } else if (key.equals(KEY_SUITES)) {
                            data.suites = reader.nextString();
                        } else if (key.equals(KEY_ROOMS)) {
                            data.rooms = reader.nextString();
                        } else if (key.equals(KEY_TOILETS)) {
                            data.toilets = reader.nextString();
                        } else if (key.equals(KEY_VACANCIES)) {
                            data.vacancies = reader.nextString();
                        } else if (key.equals(KEY_UNITS)) {
                            data.units = reader.nextString();
                        } else if (key.equals(KEY_TOWERS)) {
                            data.towers = reader.nextString();
                        } else if (key.equals(KEY_FLOORS)) {
                            data.floors = reader.nextString();
                        } else if (key.equals(KEY_PER_FLOOR)) {
                            data.perFloor = reader.nextString();
                        } else if (key.equals(KEY_SCHEDULE)) {
                            data.schedule = reader.nextString();
                        } else if (key.equals(KEY_FEATURES)) {
                            // features is read as one int, not as a list.
                            data.features = reader.nextInt();
                        } else if (key.equals(KEY_LEGAL)) {
                            data.legal = reader.nextString();
                        } else if (key.equals(KEY_CONTACT_PHONE)) {
                            data.contactPhone = reader.nextString();
                        } else if (key.equals(KEY_CONTACT_ONLINE_URL)) {
                            data.contactOnlineUrl = reader.nextString();
                        } else if (key.equals(KEY_RECORD_URL)) {
                            data.recordUrl = reader.nextString();
                        } else if (key.equals(KEY_PICTURES)) {
                            // The URLs are gathered in a list because their count is known only at
                            // the array's end. They are then copied into an array of exactly that
                            // size, so an empty JSON array gives a zero-length array.
                            ArrayList<String> list = new ArrayList<String>();

                            reader.beginArray();
                            while (reader.hasNext()) {
                                list.add(reader.nextString());
                            }
                            reader.endArray();

                            data.pictures = new String[list.size()];
                            data.pictures = list.toArray(data.pictures);
                        } else if (key.equals(KEY_PICTURES_PLAN)) {
                            // Same collection as pictures, for the floor-plan images.
                            ArrayList<String> list = new ArrayList<String>();

                            reader.beginArray();
                            while (reader.hasNext()) {
                                list.add(reader.nextString());
                            }
                            reader.endArray();

                            data.picturesPlan = new String[list.size()];
                            data.picturesPlan = list.toArray(data.picturesPlan);
                        } else if (key.equals(KEY_VIDEOS)) {
                            // Same collection as pictures, for the video URLs.
                            ArrayList<String> list = new ArrayList<String>();

                            reader.beginArray();
                            while (reader.hasNext()) {
                                list.add(reader.nextString());
                            }
                            reader.endArray();

                            data.videos = new String[list.size()];
                            data.videos = list.toArray(data.videos);
                        } else if (key.equals(KEY_CREATED_DATE)) {
                            // A new formatter is made for each date, so no formatter state is
                            // shared between loads or threads.
                            SimpleDateFormat formater = (SimpleDateFormat) SimpleDateFormat.getDateInstance();

                            // The pattern expects a numeric zone offset such as -0300 after the
                            // seconds. A text that does not match makes parse throw a
                            // ParseException, which fails the whole load.
                            formater.applyPattern("yyyy-MM-dd'T'HH:mm:ssZ");
                            data.createdDate = formater.parse(reader.nextString());
                        } else if (key.equals(KEY_COMPANY)) {
                            // The company object replaces any earlier one. Its id is read as an
                            // int, while the release id is a long.
                            data.company = new Company();

                            reader.beginObject();
                            while (reader.hasNext()) {
                                key = reader.nextName();

                                if (key.equals(KEY_ID)) {
                                    data.company.id = reader.nextInt();
                                } else if (key.equals(KEY_NAME)) {
                                    data.company.name = reader.nextString();
                                } else if (key.equals(KEY_LOGO_URL)) {
                                    data.company.logoUrl = reader.nextString();
                                } else if (key.equals(KEY_EXACT_LOCATION)) {
                                    data.company.exactLocation = reader.nextBoolean();
                                } else {
                                    reader.skipValue();
                                }
                            }
                            reader.endObject();
                        } else {
                            reader.skipValue();
                        }
                    }
                    reader.endObject();
                } else {
                    reader.skipValue();
                }
            }
            reader.endObject();
            reader.close();

            return data;
        } catch (Exception ex) {
            Log.e("Moving Lib", "Error loading release.", ex);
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

        // The cached release and error are cleared on reset, so a later start loads again.
        onStopLoading();
        this.data = null;
        this.exception = null;
    }

    /**
     * Delivers the cached release at once, then fetches only if nothing is cached or
     * takeContentChanged reports a change. A failed load caches null, so the next start retries.
     */
    @Override
    protected void onStartLoading() {
        if (data != null)
            deliverResult(data);

        if (takeContentChanged() || (data == null))
            forceLoad();
    }

}
