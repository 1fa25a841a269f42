/*
 * Fetches price statistics for the area around one entity, within a given radius, in the
 * background and caches them. onStartLoading delivers the cache, or calls forceLoad when there is
 * none or the content changed. loadInBackground asks MovingRest.getStatistics, with no auth token,
 * and reads the response's statistics object. That object holds three nested id/value pairs, for
 * the most expensive, median and cheapest entries, plus an average per square metre. A failure
 * returns null and keeps the cause for getException.
 */
package br.com.cynorel.content.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.JsonReader;
import android.util.Log;

import br.com.cynorel.content.model.MovingRest;
import br.com.cynorel.content.model.Statistics;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

public class StatisticsLoader extends AsyncTaskLoader<Statistics> {

    /**
     * Keys of the statistics response. id and value are shared by the expensive, median and
     * cheaper sub-objects, and other keys are skipped.
     */
    private static final String KEY_STATISTICS = "statistics";
    private static final String KEY_EXPENSIVE = "expensive";
    private static final String KEY_ID = "id";
    private static final String KEY_VALUE = "value";
    private static final String KEY_MEDIAN = "median";
    private static final String KEY_CHEAPER = "cheaper";
    private static final String KEY_AVERAGE_M2 = "averageM2";

    /**
     * Request arguments, fixed at construction and sent unchanged on every load.
     */
    private int entity;
    private long entityId;
    private int radius;
    /**
     * Cached result from the last delivery. Null makes the next start fetch again.
     */
    private Statistics data;
    private Exception exception;

    public StatisticsLoader(Context context, int entity, long entityId, int radius) {
        super(context);

        this.entity = entity;
        this.entityId = entityId;
        this.radius = radius;
    }

    /**
     * Returns the error of the latest load, or null. A null result with a null exception means the
     * response had no statistics key.
     */
    public Exception getException() {
        return exception;
    }

    /**
     * Stores every result, null included, as the cache. A reset loader clears the cache and the
     * error, and only a started loader forwards the result.
     */
    @Override
    public void deliverResult(Statistics data) {
        this.data = data;

        if (isReset()) {
            this.data = null;
            this.exception = null;
        }

        if (isStarted())
            super.deliverResult(data);
    }

    @Override
    public Statistics loadInBackground() {
        // Cleared first, so a successful reload reports no earlier error.
        this.exception = null;
        JsonReader reader = null;
        try {
            Context context = getContext();
            Statistics data = null;
            InputStream stream;
            String key;

            stream = MovingRest.getInstance(context).getStatistics(entity, entityId, radius);
            reader = new JsonReader(new InputStreamReader(stream, Charset.forName("UTF-8")));

            reader.beginObject();
            while (reader.hasNext()) {
                key = reader.nextName();

                // Example: {"statistics": {"expensive": {"id": 7, "value": 500000.0}, "averageM2":
                // 4200.5}} sets expensiveId 7, expensiveValue 500000.0 and averageM2 4200.5. The
                // median and cheaper fields keep whatever Statistics starts them with.
                if (key.equals(KEY_STATISTICS)) {
                    data = new Statistics();

                    reader.beginObject();
                    while (reader.hasNext()) {
                        key = reader.nextName();

                        // Each of the three sub-objects is parsed the same way, as a long id and a
                        // double value, and only the target fields differ.
                        if (key.equals(KEY_EXPENSIVE)) {
                            reader.beginObject();
                            while (reader.hasNext()) {
                                key = reader.nextName();

                                if (key.equals(KEY_ID)) {
                                    data.expensiveId = reader.nextLong();
                                } else if (key.equals(KEY_VALUE)) {
                                    data.expensiveValue = reader.nextDouble();
                                } else {
                                    reader.skipValue();
                                }
                            }
                            reader.endObject();
                        } else if (key.equals(KEY_MEDIAN)) {
                            reader.beginObject();
                            while (reader.hasNext()) {
                                key = reader.nextName();

                                if (key.equals(KEY_ID)) {
                                    data.medianId = reader.nextLong();
                                } else if (key.equals(KEY_VALUE)) {
                                    data.medianValue = reader.nextDouble();
                                } else {
                                    reader.skipValue();
                                }
                            }
                            reader.endObject();
                        } else if (key.equals(KEY_CHEAPER)) {
                            reader.beginObject();
                            while (reader.hasNext()) {
                                key = reader.nextName();

                                if (key.equals(KEY_ID)) {
                                    data.cheaperId = reader.nextLong();
                                } else if (key.equals(KEY_VALUE)) {
                                    data.cheaperValue = reader.nextDouble();
                                } else {
                                    reader.skipValue();
                                }
                            }
                            reader.endObject();
                        } else if (key.equals(KEY_AVERAGE_M2)) {
                            // averageM2 is a plain number directly inside statistics, not a nested
                            // object.
                            data.averageM2 = reader.nextDouble();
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
            // Any failure is logged, kept for getException and turned into a null result, which
            // the next start retries.
            Log.e("Moving Lib", "Error loading statistics data.", ex);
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

        // The cached statistics and error are cleared on reset, so a later start loads again.
        onStopLoading();
        this.data = null;
        this.exception = null;
    }

    /**
     * Delivers the cached statistics at once, then fetches only when none are cached or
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
