/*
 * Fetches the companies near a coordinate for a given action from the REST service, with no
 * authentication. The reply's "companies" array becomes a list of Company objects holding id, name
 * and logo URL, and other keys and fields are skipped. A failure gives a null result and keeps the
 * cause for getException. The last delivered list is cached and redelivered on restart, and a
 * reload runs only when content changed or nothing is cached.
 */
package br.com.cynorel.content.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.JsonReader;
import android.util.Log;

import br.com.cynorel.content.model.Company;
import br.com.cynorel.content.model.MovingRest;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class CompaniesAroundLoader extends AsyncTaskLoader<List<Company>> {
	private static final String KEY_COMPANIES = "companies";
	private static final String KEY_ID = "id";
	private static final String KEY_NAME = "name";
	private static final String KEY_LOGO_URL = "logoUrl";

	private double latitude;
	private double longitude;
	private String action;
	private Exception exception;
	private List<Company> data;

	public CompaniesAroundLoader(Context context, double latitude,
			double longitude, String action) {
		super(context);
		this.latitude = latitude;
		this.longitude = longitude;
		this.action = action;
	}

	public Exception getException() {
		return exception;
	}

	@Override
	public void deliverResult(List<Company> data) {
		this.data = data;

		// After reset the list and error are not cached, so the next start queries again.
		if (isReset()) {
			this.data = null;
			this.exception = null;
		}

		if (isStarted()) {
			super.deliverResult(data);
		}
	}

	@Override
	public List<Company> loadInBackground() {
		this.exception = null;
		JsonReader reader = null;
		List<Company> data = null;

		try {
			InputStream responseStream = MovingRest.getInstance(getContext())
					.getCompaniesAround(this.latitude, this.longitude,
							this.action);
			reader = new JsonReader(new InputStreamReader(responseStream,
					Charset.forName("UTF-8")));
			reader.beginObject();
			while (reader.hasNext()) {
				String name = reader.nextName();
				if (name.equals(KEY_COMPANIES)) {
					reader.beginArray();
					while (reader.hasNext()) {
						// The list is created at the first element, so an absent or empty
						// "companies" array returns null with no exception set.
						if (data == null) {
							data = new ArrayList<Company>();
						}
						// Each company is added before its fields are read. A parse failure midway
						// still loses nothing extra, because the catch drops the whole list.
						Company company = new Company();
						data.add(company);
						reader.beginObject();
						while (reader.hasNext()) {
							name = reader.nextName();
							if (name.equals(KEY_ID)) {
								company.id = reader.nextInt();
							} else if (name.equals(KEY_NAME)) {
								company.name = reader.nextString();
							} else if (name.equals(KEY_LOGO_URL)) {
								company.logoUrl = reader.nextString();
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

		} catch (Exception e) {
			Log.e("Moving Lib", "Error getting companies.", e);
			this.exception = e;
			try {
				// The reader is closed on failure to release the stream, and data is nulled so a
				// partly parsed list is never returned.
				if (reader != null)
					reader.close();
			} catch (IOException ignored) {
				// the load has failed already, and its error is the one kept
			}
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

		// A cached list with no content change is simply redelivered, without a new request.
		if (takeContentChanged() || this.data == null) {
			forceLoad();
		}
	}
}
