/*
 * Fetches a suggested price from the MovingRest service on a background thread and hands it to the
 * client through the support-library loader lifecycle. onStartLoading replays the cached price and
 * forces a load when nothing is cached or content changed. loadInBackground calls the service and
 * parses its JSON. deliverResult caches and forwards the result, and onReset clears it. A failed
 * load returns null and keeps its cause for getException.
 */
package br.com.cynorel.content.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.JsonReader;
import android.util.Log;

import br.com.cynorel.content.model.MovingRest;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

public class SuggestPriceLoader extends AsyncTaskLoader<Double> {
	private static final String KEY_PRICE = "price";
	private static final String KEY_SUGGESTION = "suggestion";

	/**
	 * Last delivered price; while it is null, onStartLoading forces a new load.
	 */
	private Double data;
	/**
	 * Cleared at the start of each load and set only when that load fails, so it describes the
	 * latest attempt alone.
	 */
	private Exception exception;
	private int entity, category;
	private double latitude, longitude;
	private Integer area, bedrooms;

	public SuggestPriceLoader(Context context, int entity, int category, double latitude, double longitude, Integer area, Integer bedrooms) {
		super(context);
		this.entity = entity;
		this.category = category;
		this.latitude = latitude;
		this.longitude = longitude;
		this.area = area;
		this.bedrooms = bedrooms;

	}

	public Exception getException() {
		return exception;
	}

	@Override
	public void deliverResult(Double data) {
		this.data = data;

		if (isReset()) {
			// The Loader has been reset; invalidate the cached data.
			this.data = null;
			exception = null;
		}

		if (isStarted()) {
			// If the Loader is in a started state, deliver the results to the client.
			super.deliverResult(data);
		}
	}

	@Override
	public Double loadInBackground() {
		exception = null;
		JsonReader reader = null;
		try {
			InputStream is = MovingRest.getInstance(getContext()).suggestPrice(entity, category, latitude, longitude, area, bedrooms);
			reader = new JsonReader(new InputStreamReader(is, Charset.forName("UTF-8")));

			// Stays null when the response has no suggestion object or that object has no price,
			// so the client gets null with no exception set.
			Double price = null;
			reader.beginObject();
			while (reader.hasNext()) {
				String key = reader.nextName();
				// Only price inside suggestion is read and every other key at either level is
				// skipped, e.g. {"suggestion":{"price":1500.0,"n":1},"x":2} yields 1500.0.
				if (key.equals(KEY_SUGGESTION)) {
					reader.beginObject();
					while (reader.hasNext()) {
						key = reader.nextName();
						if (key.equals(KEY_PRICE)) price = reader.nextDouble();
						else reader.skipValue();
					}
					reader.endObject();
				} else {
					reader.skipValue();
				}

			}
			reader.endObject();
			reader.close();

			return price;

		} catch (Exception ex) {
			Log.e("Moving Lib", "Error getting suggested price.", ex);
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

		// Ensure the loader is stopped
		onStopLoading();
		this.data = null;
		exception = null;
	}

	@Override
	protected void onStartLoading() {
		if (data != null) deliverResult(data);

		// takeContentChanged also clears the changed flag, so one content change causes one
		// reload.
		if (takeContentChanged() || data == null) {
			forceLoad();
		}
	}

}
