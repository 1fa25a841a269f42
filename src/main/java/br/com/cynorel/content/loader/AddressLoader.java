/*
 * Geocodes either a place-name query or a latitude/longitude pair into at most maxResults
 * addresses on a background thread. The last delivered list is cached, so a restarted loader hands
 * it back at once instead of querying again. When the lookup fails, the result is null and the
 * cause is kept for getException.
 */
package br.com.cynorel.content.loader;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.support.v4.content.AsyncTaskLoader;
import android.text.TextUtils;
import android.util.Log;

import java.util.List;

public class AddressLoader extends AsyncTaskLoader<List<Address>> {
	private String query;
	private double latitude;
	private double longitude;
	private int maxResults;
	private List<Address> data;
	private Exception exception;

	public AddressLoader(Context context, String query) {
		super(context);
		this.query = query;
		// Without an explicit count the limit is five results, the same default the coordinate
		// constructors set.
		this.maxResults = 5;
	}

	public AddressLoader(Context context, String query, int maxResults) {
		super(context);
		this.query = query;
		this.maxResults = maxResults;
	}

	public AddressLoader(Context context, double latitude, double longitude) {
		super(context);
		this.latitude = latitude;
		this.longitude = longitude;
		this.maxResults = 5;
	}

	public AddressLoader(Context context, double latitude, double longitude, int maxResults) {
		super(context);
		this.latitude = latitude;
		this.longitude = longitude;
		this.maxResults = maxResults;
	}

	public Exception getException() {
		return exception;
	}

	@Override
	public void deliverResult(List<Address> data) {
		this.data = data;

		// A result that arrives after reset is not kept, so a reset loader never holds a stale
		// list or error.
		if (isReset()) {
			this.data = null;
			this.exception = null;
		}

		if (isStarted()) {
			super.deliverResult(data);
		}
	}

	@Override
	public List<Address> loadInBackground() {
		this.exception = null;
		List<Address> data = null;

		try {
			Geocoder geocoder = new Geocoder(getContext());

			// A non-empty query selects a name search. A null or empty query falls back to the
			// coordinates, which stay 0.0, 0.0 when a query constructor was used.
			if (!TextUtils.isEmpty(this.query)) {
				data = geocoder.getFromLocationName(this.query, this.maxResults);

			} else {
				data = geocoder.getFromLocation(this.latitude, this.longitude, this.maxResults);

			}

		} catch (Exception e) {
			Log.e("Moving Lib", "Error geocoding address.", e);
			this.exception = e;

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
		// The cached list is delivered first. A new lookup runs only if content changed or nothing
		// is cached.
		if (this.data != null) {
			deliverResult(this.data);
		}

		if (takeContentChanged() || this.data == null) {
			forceLoad();
		}
	}

}
