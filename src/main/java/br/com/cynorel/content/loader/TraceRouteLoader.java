/*
 * Loads a route between an origin and a destination coordinate through GoogleDirections.traceRoute
 * in the background. It uses the same caching lifecycle as the other loaders: the last route is
 * replayed on restart, a load is forced when none is cached, and an exception becomes a null
 * result with its cause kept for getException.
 */
package br.com.cynorel.content.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import br.com.cynorel.google.GoogleDirections;
import br.com.cynorel.google.Route;

public class TraceRouteLoader extends AsyncTaskLoader<Route> {
	private Route data;
	private Exception exception;
	private double latOri, lngOri, latDst, lngDst;
	/**
	 * Passed to traceRoute unchanged; the loader does not check it.
	 */
	private String mode;

	public TraceRouteLoader(Context context, double latOri, double lngOri, double latDst, double lngDst, String mode) {
		super(context);
		this.latOri = latOri;
		this.lngOri = lngOri;
		this.latDst = latDst;
		this.lngDst = lngDst;
		this.mode = mode;
	}

	public Exception getException() {
		return exception;
	}

	@Override
	public void deliverResult(Route data) {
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
	public Route loadInBackground() {
		exception = null;
		try {
			return GoogleDirections.traceRoute(getContext(), latOri, lngOri, latDst, lngDst, mode);

		} catch (Exception ex) {
			Log.e("Moving Lib", "Error loading route.", ex);
			exception = ex;
			// A null result with exception set marks a failure; the client reads the cause through
			// getException.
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

		if (takeContentChanged() || data == null) {
			forceLoad();
		}
	}

}
