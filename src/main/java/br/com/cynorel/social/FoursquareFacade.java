/*
 * Searches Foursquare venues of one category around a point and turns the JSON reply into an array
 * of FoursquareVenue. searchVenuesByCategory builds the query with the app's client credentials
 * from resources and reads the body whatever the HTTP status. A single JsonReader pass takes the
 * result code and error detail from meta and hands each element of response.venues to readVenue,
 * which passes the first category to readCategory. The code is acted on only after the whole body
 * has been read, so a reply with an error code throws instead of returning venues.
 */
package br.com.cynorel.social;

import android.content.Context;
import android.util.JsonReader;

import br.com.cynorel.lib.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Client of the Foursquare venue search.
 */
public class FoursquareFacade {
	private static final String URL_VENUES_SEARCH = "http://api.foursquare.com/v2/venues/search";
	/**
	 * Sent unchanged as the v parameter of every request.
	 */
	private static final String API_VERSION = "20150101";
	private static final String KEY_META = "meta", KEY_CODE = "code", KEY_ERROR_DETAIL = "errorDetail",
			KEY_RESPONSE = "response", KEY_VENUES = "venues", KEY_NAME = "name", KEY_LOCATION = "location",
			KEY_LAT = "lat", KEY_LNG = "lng", KEY_DISTANCE = "distance", KEY_CATEGORIES = "categories",
			KEY_ICON = "icon", KEY_PREFIX = "prefix", KEY_SUFFIX = "suffix";
	/**
	 * Icon size and background that go between the icon's prefix and suffix.
	 */
	private static final String ICON_SIZE = "bg_64";

	/**
	 * Shared by every client made in searchVenuesByCategory. It allows 10 s to connect and 20 s of
	 * socket read timeout, and sends the platform's default user agent.
	 */
	private static final HttpParams httpParams;

	static {
		httpParams = new BasicHttpParams();
		HttpConnectionParams.setConnectionTimeout(httpParams, 10000);
		HttpConnectionParams.setSoTimeout(httpParams, 20000);
		httpParams.setParameter("http.useragent", System.getProperty("http.agent"));
	}

	/**
	 * Searches the venues of one category within radius meters of the point, at most limit of
	 * them. A meta code other than 200 throws an exception with Foursquare's error detail.
	 */
	public static FoursquareVenue[] searchVenuesByCategory(Context context, String categoryId, double latitude,
			double longitude, int radius, int limit) throws Exception {
		StringBuilder url = new StringBuilder();
		url.append(URL_VENUES_SEARCH);
		// Coordinates are appended with Java's locale-independent double formatting; for example,
		// latitude -8.05 and longitude -34.9 give ll=-8.05,-34.9. Only the category id and the
		// credentials are URL-encoded.
		url.append("?ll=").append(latitude).append(',').append(longitude);
		url.append("&categoryId=").append(URLEncoder.encode(categoryId, "UTF-8"));
		url.append("&radius=").append(radius);
		url.append("&limit=").append(limit);
		url.append("&intent=browse");
		// The client id and secret are read from string resources on every call.
		url.append("&client_id=").append(URLEncoder.encode(context.getString(R.string.foursquare_client_id), "UTF-8"));
		url.append("&client_secret=").append(URLEncoder.encode(context.getString(R.string.foursquare_client_secret), "UTF-8"));
		url.append("&v=").append(API_VERSION);

		InputStream is;
		// An IOException from connecting or opening the content becomes the connection error,
		// while an HTTP error status does not throw here.
		try {
			HttpClient httpClient = new DefaultHttpClient(httpParams);
			// Errors come with an HTTP error status and a meta object in the body, so the status
			// is not checked here.
			HttpResponse httpResponse = httpClient.execute(new HttpGet(url.toString()));
			is = httpResponse.getEntity().getContent();
		} catch (IOException e) {
			throw new Exception(context.getString(R.string.error_connection), e);
		}

		List<FoursquareVenue> venues = new ArrayList<FoursquareVenue>();
		// Starts at 200, so a reply with no meta object or no code counts as success and returns
		// whatever venues were read.
		int code = 200;
		// Stays null when meta has no errorDetail; the exception thrown at the end then has a null
		// message.
		String errorDetail = null;

		JsonReader reader = new JsonReader(new InputStreamReader(is, Charset.forName("UTF-8")));
		try {
			reader.beginObject();
			while (reader.hasNext()) {
				String key = reader.nextName();
				if (key.equals(KEY_META)) {
					reader.beginObject();
					while (reader.hasNext()) {
						key = reader.nextName();
						if (key.equals(KEY_CODE)) {
							code = reader.nextInt();
						} else if (key.equals(KEY_ERROR_DETAIL)) {
							errorDetail = reader.nextString();
						} else {
							reader.skipValue();
						}
					}
					reader.endObject();
				} else if (key.equals(KEY_RESPONSE)) {
					reader.beginObject();
					while (reader.hasNext()) {
						if (reader.nextName().equals(KEY_VENUES)) {
							reader.beginArray();
							while (reader.hasNext()) {
								// Venues keep the reply's order. A missing response or an empty
								// venues array yields a zero-length array, not null.
								venues.add(readVenue(reader));
							}
							reader.endArray();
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
		} finally {
			// Closing the reader also closes the response stream, including when a parse step
			// throws.
			reader.close();
		}

		// Checked after parsing because meta may come before or after response. For example, a
		// body with code 400 throws even if venues were already read.
		if (code != 200)
			throw new Exception(errorDetail);

		return venues.toArray(new FoursquareVenue[venues.size()]);
	}

	/**
	 * Reads one venue object: name, the lat, lng and distance inside location, and the first
	 * usable element of categories. Any other key is skipped, and a field absent from the reply is
	 * not set.
	 */
	private static FoursquareVenue readVenue(JsonReader reader) throws IOException {
		FoursquareVenue venue = new FoursquareVenue();
		reader.beginObject();
		while (reader.hasNext()) {
			String key = reader.nextName();
			if (key.equals(KEY_NAME)) {
				venue.name = reader.nextString();
			} else if (key.equals(KEY_LOCATION)) {
				reader.beginObject();
				while (reader.hasNext()) {
					key = reader.nextName();
					if (key.equals(KEY_LAT)) {
						venue.latitude = reader.nextDouble();
					} else if (key.equals(KEY_LNG)) {
						venue.longitude = reader.nextDouble();
					} else if (key.equals(KEY_DISTANCE)) {
						venue.distance = reader.nextInt();
					} else {
						reader.skipValue();
					}
				}
				reader.endObject();
			} else if (key.equals(KEY_CATEGORIES)) {
				reader.beginArray();
				while (reader.hasNext()) {
					// The first category is the venue's primary one.
					if (venue.category == null) {
						readCategory(reader, venue);
					} else {
						reader.skipValue();
					}
				}
				reader.endArray();
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
		return venue;
	}

	private static void readCategory(JsonReader reader, FoursquareVenue venue) throws IOException {
		reader.beginObject();
		while (reader.hasNext()) {
			String key = reader.nextName();
			if (key.equals(KEY_NAME)) {
				venue.category = reader.nextString();
			} else if (key.equals(KEY_ICON)) {
				String prefix = null, suffix = null;
				reader.beginObject();
				while (reader.hasNext()) {
					key = reader.nextName();
					if (key.equals(KEY_PREFIX)) {
						prefix = reader.nextString();
					} else if (key.equals(KEY_SUFFIX)) {
						suffix = reader.nextString();
					} else {
						reader.skipValue();
					}
				}
				reader.endObject();
				// The size code goes between the two parts. For example, a prefix ending in "/"
				// and a suffix ".png" give prefix + "bg_64" + ".png".
				venue.iconUri = prefix + ICON_SIZE + suffix;
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
	}

}
