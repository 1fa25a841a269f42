/*
 * Geocodes a free-text query in the background, under a progress dialog, and hands the listener
 * the result nearest a given point. doInBackground returns one of three things through a single
 * Object: the nearest GeocoderResult, null when there are no results, or the exception thrown.
 * onPostExecute branches on which it got, showing a toast, an error dialog, or calling the
 * listener. With no listener set, a found address is dropped.
 */
package br.com.cynorel.app.extras;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.location.Location;
import android.os.AsyncTask;
import android.widget.Toast;

import br.com.cynorel.google.GeocodeResults;
import br.com.cynorel.google.GeocodeResults.GeocoderResult;
import br.com.cynorel.google.GoogleGeocoder;
import br.com.cynorel.lib.R;

public class SearchAddressTask extends AsyncTask<Void, Void, Object> {

	private Activity activity;
	private ProgressDialog dialog;
	private SearchAddressListener listener;

	private String query;
	/**
	 * The reference point; among the geocoder's results, the one nearest it is chosen.
	 */
	private double lat;
	private double lng;

	public interface SearchAddressListener {
		void onAddressFound(GeocoderResult address);
	}

	public SearchAddressTask(Activity activity, String query, double lat, double lng) {
		super();
		this.activity = activity;
		this.query = query;
		this.lat = lat;
		this.lng = lng;
	}

	public void setSearchAddressListener(SearchAddressListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onPreExecute() {
		dialog = new ProgressDialog(activity);
		dialog.setMessage(activity.getText(R.string.Wait_Searching_Address));
		// No cancel listener is set, so backing out only closes the dialog; the task keeps running
		// and still reports its result.
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		dialog.show();
	}

	@Override
	protected Object doInBackground(Void... nothing) {
		
		try {
			GeocodeResults geocode = GoogleGeocoder.geocodeApi(activity, query);
			if (geocode.results.size() > 0) {
				// distanceBetween writes the distance in metres into results[0].
				float[] results = new float[1];
				// Starts at the largest float, so the first address always becomes the nearest;
				// the strict comparison keeps the earlier one on ties.
				float distance = Float.MAX_VALUE;
				GeocoderResult nearest = null;
				for (GeocoderResult address : geocode.results) {
					Location.distanceBetween(lat, lng, address.lat, address.lng, results);
					if (results[0] < distance) {
						nearest = address;
						distance = results[0];
					}
				}
				return nearest;
			} else {
				return null;
			}
		} catch (Exception e) {
			// The exception is returned as a value, so its message reaches the error dialog on the
			// UI thread.
			return e;
		}
	}

	@Override
	protected void onPostExecute(Object object) {
		if (!isCancelled()) {
			if (object == null) {
				Toast.makeText(activity, R.string.Address_not_found, Toast.LENGTH_SHORT).show();
			} else if (object instanceof Exception) {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(android.R.string.dialog_alert_title);
				builder.setMessage(((Exception) object).getMessage());
				builder.setIcon(android.R.drawable.ic_dialog_alert);
				builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.show();
			} else if (listener != null) {
				listener.onAddressFound((GeocoderResult) object);
			}
		}
		// The dialog is dismissed on every path.
		dialog.dismiss();
	}
}
