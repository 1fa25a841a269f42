/*
 * Turns a free-text address into geocoding results. geocodeApi builds the query URL, and httpGet
 * fetches the reply using shared timeouts and turns HTTP and network failures into exceptions with
 * user-readable messages. A streaming JsonReader then walks the reply once. readResult and
 * readPoint each consume exactly one JSON object and skip every key they do not use, so extra
 * fields in the reply do not break parsing. The reply's status is collected while reading and is
 * checked only after the whole body has been consumed.
 */
package br.com.cynorel.google;

import android.content.Context;
import android.util.JsonReader;

import br.com.cynorel.google.GeocodeResults.GeocoderResult;
import br.com.cynorel.lib.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.nio.charset.Charset;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Client of the Google Geocoding web API.
 */
public class GoogleGeocoder {
	private static final String URL_GEOCODE = "http://maps.googleapis.com/maps/api/geocode/json";
	private static final String KEY_RESULTS = "results", KEY_STATUS = "status", KEY_GEOMETRY = "geometry",
			KEY_LOCATION = "location", KEY_VIEWPORT = "viewport", KEY_NORTHEAST = "northeast",
			KEY_SOUTHWEST = "southwest", KEY_LAT = "lat", KEY_LNG = "lng";

	/**
	 * Built once in the static block and shared by every client made in httpGet. It allows 10 s to
	 * connect and 20 s of socket read timeout, and sends the platform's default agent string as
	 * the user agent.
	 */
	private static final HttpParams httpParams;

	static {
		httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
		HttpConnectionParams.setSoTimeout(httpParams, 20000);
		httpParams.setParameter("http.useragent", System.getProperty("http.agent"));
	}

	/**
	 * Geocodes free text into its results. Statuses other than OK and ZERO_RESULTS throw an
	 * exception whose message can be shown to the user.
	 */
	public static GeocodeResults geocodeApi(Context context, String query) throws Exception {
		// The query is URL-encoded as UTF-8, so spaces, commas and accents in an address such as
		// "Rua das Flores, 10" reach the API as escaped bytes. sensor=false is sent with every
		// request.
		String url = URL_GEOCODE + "?address=" + URLEncoder.encode(query, "UTF-8") + "&sensor=false";

		InputStream is = httpGet(context, url, R.string.error_geocoder);

		GeocodeResults geocode = new GeocodeResults();
		// Stays null when the reply has no status key; the check after parsing then throws,
		// because null matches neither accepted status.
		String status = null;

		JsonReader reader = new JsonReader(new InputStreamReader(is, Charset.forName("UTF-8")));
		try {
			reader.beginObject();
			// Every top-level key other than results and status is skipped with skipValue, so the
			// reader is always positioned on the next name.
			while (reader.hasNext()) {
				String key = reader.nextName();
				if (key.equals(KEY_RESULTS)) {
					reader.beginArray();
					while (reader.hasNext()) {
						geocode.results.add(readResult(reader));
					}
					reader.endArray();
				} else if (key.equals(KEY_STATUS)) {
					status = reader.nextString();
				} else {
					reader.skipValue();
				}
			}
			reader.endObject();
		} finally {
			// Closing the reader in finally also closes the response stream, even when malformed
			// JSON makes a parse call throw.
			reader.close();
		}

		// The status comes after the results in Google's answer, so it is checked at the end.
		if (!"OK".equals(status) && !"ZERO_RESULTS".equals(status))
			throw new Exception(context.getString(R.string.error_geocoder, status));

		return geocode;
	}

	/**
	 * Reads one element of the results array, and only its geometry. location fills lat and lng,
	 * and the viewport's northeast and southwest corners fill the matching corner fields. A field
	 * absent from the reply is left unset by this method.
	 */
	private static GeocoderResult readResult(JsonReader reader) throws IOException {
		GeocoderResult result = new GeocoderResult();
		reader.beginObject();
		while (reader.hasNext()) {
			if (reader.nextName().equals(KEY_GEOMETRY)) {
				reader.beginObject();
				while (reader.hasNext()) {
					String key = reader.nextName();
					if (key.equals(KEY_LOCATION)) {
						double[] point = readPoint(reader);
						result.lat = point[0];
						result.lng = point[1];
					} else if (key.equals(KEY_VIEWPORT)) {
						reader.beginObject();
						while (reader.hasNext()) {
							key = reader.nextName();
							if (key.equals(KEY_NORTHEAST)) {
								double[] point = readPoint(reader);
								result.latNe = point[0];
								result.lngNe = point[1];
							} else if (key.equals(KEY_SOUTHWEST)) {
								double[] point = readPoint(reader);
								result.latSw = point[0];
								result.lngSw = point[1];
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
		return result;
	}

	/**
	 * Gets the answer of a Google web API. An HTTP status other than 200 throws the error of
	 * errorResId (with the status as its argument), a network failure the connection error.
	 */
	static InputStream httpGet(Context context, String url, int errorResId) throws Exception {
		try {
			// A new client is made for each call, all sharing httpParams. The caller owns the
			// returned content stream and has to close it, as geocodeApi does through its reader.
			HttpClient httpClient = new DefaultHttpClient(httpParams);
			HttpResponse httpResponse = httpClient.execute(new HttpGet(url));
			int code = httpResponse.getStatusLine().getStatusCode();
			// Only 200 is accepted. For example, a 500 reply throws the message of errorResId
			// formatted with the argument "HTTP 500".
			if (code != 200)
				throw new Exception(context.getString(errorResId, "HTTP " + code));
			return httpResponse.getEntity().getContent();
		} catch (IOException e) {
			// Only IOException, which includes connect and read timeouts, becomes the connection
			// error. The plain Exception thrown for a bad status is not caught here and keeps its
			// own message.
			throw new Exception(context.getString(R.string.error_connection), e);
		}
	}

	/**
	 * Reads a {"lat":..,"lng":..} object into {lat, lng}.
	 */
	static double[] readPoint(JsonReader reader) throws IOException {
		// Each slot stays 0.0 when its key is absent, so an object with only lat reads as {lat,
		// 0.0}.
		double[] point = new double[2];
		reader.beginObject();
		while (reader.hasNext()) {
			String key = reader.nextName();
			if (key.equals(KEY_LAT)) {
				point[0] = reader.nextDouble();
			} else if (key.equals(KEY_LNG)) {
				point[1] = reader.nextDouble();
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
		return point;
	}

}
