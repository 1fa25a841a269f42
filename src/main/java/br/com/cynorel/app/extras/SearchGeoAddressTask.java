/*
 * Fetches the geographic address of a listing by id from the app's REST source, under a cancelable
 * progress dialog. The JSON reply is parsed as a stream into a GeoAddress. Only the top-level
 * "data" object is read: formatted address, latitude, longitude and a nested bounds object with NE
 * and SW corners; any other key at any level is skipped. doInBackground returns the address, null
 * when no data object came, or the exception thrown, and onPostExecute shows a toast, an error
 * dialog, or calls the listener.
 */
package br.com.cynorel.app.extras;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.os.AsyncTask;
import android.util.JsonReader;
import android.widget.Toast;

import br.com.cynorel.content.model.GeoAddress;
import br.com.cynorel.content.model.MovingRest;
import br.com.cynorel.lib.R;
import br.com.cynorel.utils.ToastHelper;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

public class SearchGeoAddressTask extends AsyncTask<Long, Void, Object> {

	/**
	 * Expected shape:
	 * {"data":{"formattedAddress":"…","latitude":1.0,"longitude":2.0,"bounds":{"latNe":…,"latSw":…,"lngNe":…,"lngSw":…}}}.
	 */
	private static final String KEY_DATA = "data";
	private static final String KEY_FORMATTED_ADDRESS = "formattedAddress";
	private static final String KEY_LATITUDE = "latitude";
	private static final String KEY_LONGITUDE = "longitude";
	private static final String KEY_BOUNDS = "bounds";
	private static final String KEY_LATITUDE_NE = "latNe";
	private static final String KEY_LATITUDE_SW = "latSw";
	private static final String KEY_LONGITUDE_NE = "lngNe";
	private static final String KEY_LONGITUDE_SW = "lngSw";

	private Activity activity;
	private ProgressDialog dialog;
	private SearchGeoAddressListener listener;

	public interface SearchGeoAddressListener {
		void onAddressFound(GeoAddress address);
	}

	public SearchGeoAddressTask(Activity activity) {
		super();
		this.activity = activity;
	}

	public void setSearchAddressListener(SearchGeoAddressListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onPreExecute() {
		dialog = new ProgressDialog(activity);
		dialog.setMessage(activity.getText(R.string.Wait_Searching_Address));
		dialog.setCancelable(true);
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnCancelListener(new OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// cancel(true) interrupts the background thread, and AsyncTask then skips
				// onPostExecute; cancelling the dialog has already dismissed it.
				SearchGeoAddressTask.this.cancel(true);
			}
		});
		dialog.show();
	}

	/**
	 * Silences the resource warning for the reader, which is closed by hand on both the success
	 * path and the error path.
	 */
	@SuppressWarnings("resource")
	@Override
	protected Object doInBackground(Long... listing) {
		JsonReader reader = null;
		try {
			// Stays null if the reply has no "data" key, which is reported as address not found.
			GeoAddress geoAddress = null;

			// Only the first id is used, so execute needs at least one.
			InputStream is = MovingRest.getInstance(activity).getGeoAddress(listing[0]);
			reader = new JsonReader(new InputStreamReader(is, Charset.forName("UTF-8")));

			reader.beginObject();
			while (reader.hasNext()) {
				String name = reader.nextName();
				if (name.equals(KEY_DATA)) {
					// A repeated "data" key replaces the earlier address with a fresh one.
					geoAddress = new GeoAddress();
					reader.beginObject();
					while (reader.hasNext()) {
						name = reader.nextName();
						if (name.equals(KEY_FORMATTED_ADDRESS)) {
							geoAddress.formattedAddress = reader.nextString();
						} else if (name.equals(KEY_LATITUDE)) {
							// JsonReader.nextDouble also accepts a quoted numeric string.
							geoAddress.latitude = reader.nextDouble();
						} else if (name.equals(KEY_LONGITUDE)) {
							geoAddress.longitude = reader.nextDouble();
						} else if (name.equals(KEY_BOUNDS)) {
							reader.beginObject();
							while (reader.hasNext()) {
								name = reader.nextName();
								if (name.equals(KEY_LATITUDE_NE)) {
									geoAddress.latNe = reader.nextDouble();
								} else if (name.equals(KEY_LATITUDE_SW)) {
									geoAddress.latSw = reader.nextDouble();
								} else if (name.equals(KEY_LONGITUDE_NE)) {
									geoAddress.lngNe = reader.nextDouble();
								} else if (name.equals(KEY_LONGITUDE_SW)) {
									geoAddress.lngSw = reader.nextDouble();
								} else {
									// Skipping whole values keeps the reader aligned past unknown
									// keys, even when their values are nested objects or arrays.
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

			// Fails with an exception if the top-level object is not properly closed, which is
			// then returned like any other error.
			reader.endObject();
			// On a parse error the catch block closes the reader.
			reader.close();

			return geoAddress;

		} catch (Exception e) {
			try {
				if (reader != null)
					reader.close();
			} catch (IOException ignored) {
				// the search has failed already, and its error is the one returned
			}
			// The returned exception's message becomes the text of the alert.
			return e;
		}
	}

	@Override
	protected void onPostExecute(Object object) {
		if (!isCancelled()) {
			if (object == null) {
				ToastHelper.show(activity, R.string.Address_not_found, Toast.LENGTH_SHORT);
			} else if (object instanceof Exception) {
				AlertDialog.Builder builder = new AlertDialog.Builder(activity);
				builder.setTitle(android.R.string.dialog_alert_title);
				builder.setMessage(((Exception) object).getMessage());
				builder.setNeutralButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
				builder.show();
			} else if (listener != null) {
				listener.onAddressFound((GeoAddress) object);
			}
		}

		// Reached after not-found, errors and success alike, so the dialog always closes when the
		// task completes.
		dialog.dismiss();
	}
}
