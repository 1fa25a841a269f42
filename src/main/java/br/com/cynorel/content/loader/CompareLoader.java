/*
 * Loads comparison data for several entities, each given by a type in entities and an id at the
 * same index in ids. The reply's "data" object maps each attribute name to an array with one value
 * per entity. It becomes a LinkedHashMap, so attributes keep the reply's order. A failure gives a
 * null result and keeps the cause for getException. The last delivered map is cached and
 * redelivered on restart.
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
import java.util.LinkedHashMap;
import java.util.Map;

public class CompareLoader extends
		AsyncTaskLoader<Map<String, String[]>> {
	private static final String KEY_DATA = "data";

	private int[] entities;
	private long[] ids;
	private Map<String, String[]> data;
	private Exception exception;

	public CompareLoader(Context context, int[] entities, long[] ids) {
		super(context);
		this.entities = entities;
		this.ids = ids;
	}

	public Exception getException() {
		return exception;
	}

	@Override
	public void deliverResult(Map<String, String[]> data) {
		this.data = data;

		// After reset the map and error are not cached.
		if (isReset()) {
			this.data = null;
			this.exception = null;
		}

		if (isStarted()) {
			super.deliverResult(data);
		}
	}

	@Override
	public Map<String, String[]> loadInBackground() {
		this.exception = null;
		JsonReader reader = null;
		Map<String, String[]> data = null;

		try {
			InputStream responseStream = MovingRest.getInstance(getContext()).getCompare(this.entities,
					this.ids);
			reader = new JsonReader(new InputStreamReader(
					responseStream, Charset.forName("UTF-8")));
			reader.beginObject();
			while (reader.hasNext()) {
				String name = reader.nextName();
				if (name.equals(KEY_DATA)) {
					data = new LinkedHashMap<String, String[]>();
					reader.beginObject();
					while (reader.hasNext()) {
						name = reader.nextName();
						// Slots are sized from entities, so values line up with the entity order.
						// An array with more items than entities throws
						// ArrayIndexOutOfBoundsException and fails the whole load.
						String[] info = new String[this.entities.length];
						data.put(name, info);
						reader.beginArray();
						int index = 0;
						while (reader.hasNext()) {
							// nextString returns a number as its text but throws
							// IllegalStateException on a JSON null. nextNull then consumes the
							// null, and that slot stays null. For example, with three entities,
							// ["a", null, 5] becomes {"a", null, "5"}.
							try {
								info[index] = reader.nextString();
							} catch (IllegalStateException e) {
								reader.nextNull();
							}
							// The index advances for null values too, so later values keep their
							// positions.
							index++;
						}
						reader.endArray();
					}
					reader.endObject();
				} else {
					reader.skipValue();
				}
			}
			reader.endObject();
			reader.close();

		} catch (Exception e) {
			Log.e("Moving Lib", "Error loading compare data.", e);
			this.exception = e;
			try {
				if (reader != null)
					reader.close();
			} catch (IOException ignored) {
				// the load has failed already, and its error is the one kept
			}
			// The map is nulled so a partly filled comparison is never returned.
			data = null;
		}

		return data;
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		this.data = null;
		this.exception = null;
	}

	@Override
	protected void onStartLoading() {
		if (this.data != null) {
			deliverResult(this.data);
		}

		if (takeContentChanged() || this.data == null) {
			forceLoad();
		}
	}
}
