/*
 * Asks the Google Directions web API for a route between two coordinates and turns its JSON answer
 * into a Route. traceRoute builds the query, fetches the stream through GoogleGeocoder.httpGet and
 * reads it with a streaming JsonReader; readRoute, readLeg and readStep each consume one object
 * level, taking the keys they need and skipping the rest. readText and GoogleGeocoder.readPoint
 * read the small nested objects. Step polylines are decoded by GeometryUtils and stored as
 * latitude and longitude pairs.
 */
package br.com.cynorel.google;

import android.content.Context;
import android.util.JsonReader;

import br.com.cynorel.lib.R;
import br.com.cynorel.utils.GeometryUtils;

import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Client of the Google Directions web API.
 */
public class GoogleDirections {
	private static final String URL_DIRECTIONS = "http://maps.googleapis.com/maps/api/directions/json";
	private static final String KEY_ROUTES = "routes", KEY_STATUS = "status", KEY_BOUNDS = "bounds",
			KEY_NORTHEAST = "northeast", KEY_SOUTHWEST = "southwest", KEY_LEGS = "legs",
			KEY_DISTANCE = "distance", KEY_DURATION = "duration", KEY_TEXT = "text",
			KEY_START_LOCATION = "start_location", KEY_STEPS = "steps",
			KEY_HTML_INSTRUCTIONS = "html_instructions", KEY_POLYLINE = "polyline", KEY_POINTS = "points";

	/**
	 * Traces a route from the origin to the destination, using the first route and its first leg.
	 * Returns null when no route is found (NOT_FOUND or ZERO_RESULTS); other statuses throw an
	 * exception whose message can be shown to the user.
	 */
	public static Route traceRoute(Context context, double latOri, double lngOri, double latDst, double lngDst,
			String mode) throws Exception {
		StringBuilder url = new StringBuilder();
		url.append(URL_DIRECTIONS);
		// Doubles are appended with Java's locale-independent formatting, so -23.5 and -46.6 give
		// "origin=-23.5,-46.6".
		url.append("?origin=").append(latOri).append(',').append(lngOri);
		url.append("&destination=").append(latDst).append(',').append(lngDst);
		// Only mode is caller text, so only it is URL-encoded.
		url.append("&mode=").append(URLEncoder.encode(mode, "UTF-8"));
		// The language parameter sets the locale of the distance, duration and instruction texts.
		url.append("&sensor=false&language=pt-BR");

		InputStream is = GoogleGeocoder.httpGet(context, url.toString(), R.string.error_directions);

		Route route = null;
		String status = null;

		JsonReader reader = new JsonReader(new InputStreamReader(is, Charset.forName("UTF-8")));
		// The finally closes the reader, and with it the HTTP stream, even when parsing throws.
		try {
			reader.beginObject();
			while (reader.hasNext()) {
				String key = reader.nextName();
				if (key.equals(KEY_ROUTES)) {
					reader.beginArray();
					while (reader.hasNext()) {
						// Only the first route is used.
						if (route == null) {
							route = readRoute(reader);
						} else {
							// skipValue consumes a whole route object, so the array loop can move
							// on to the next element.
							reader.skipValue();
						}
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
			reader.close();
		}

		// The status comes after the routes in Google's answer, so it is checked at the end.
		if ("NOT_FOUND".equals(status) || "ZERO_RESULTS".equals(status))
			return null;
		// Any status other than OK throws, including a missing one (null). OK with an empty routes
		// array returns a null route.
		if (!"OK".equals(status))
			throw new Exception(context.getString(R.string.error_directions, status));

		return route;
	}

	private static Route readRoute(JsonReader reader) throws IOException {
		Route route = new Route();
		// A separate flag, not a Route field, marks that the first leg was taken, since a leg may
		// lack any of its fields.
		boolean legRead = false;
		reader.beginObject();
		while (reader.hasNext()) {
			String key = reader.nextName();
			if (key.equals(KEY_BOUNDS)) {
				reader.beginObject();
				while (reader.hasNext()) {
					key = reader.nextName();
					if (key.equals(KEY_NORTHEAST)) {
						// Index 0 is the latitude and 1 the longitude, as for each readPoint call
						// here.
						double[] point = GoogleGeocoder.readPoint(reader);
						route.neLat = point[0];
						route.neLng = point[1];
					} else if (key.equals(KEY_SOUTHWEST)) {
						double[] point = GoogleGeocoder.readPoint(reader);
						route.swLat = point[0];
						route.swLng = point[1];
					} else {
						reader.skipValue();
					}
				}
				reader.endObject();
			} else if (key.equals(KEY_LEGS)) {
				reader.beginArray();
				while (reader.hasNext()) {
					// Only the first leg is used; without waypoints there is just one.
					if (!legRead) {
						readLeg(reader, route);
						legRead = true;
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
		return route;
	}

	private static void readLeg(JsonReader reader, Route route) throws IOException {
		reader.beginObject();
		while (reader.hasNext()) {
			String key = reader.nextName();
			if (key.equals(KEY_DISTANCE)) {
				route.distance = readText(reader);
			} else if (key.equals(KEY_DURATION)) {
				route.duration = readText(reader);
			} else if (key.equals(KEY_START_LOCATION)) {
				double[] point = GoogleGeocoder.readPoint(reader);
				route.startLat = point[0];
				route.startLng = point[1];
			} else if (key.equals(KEY_STEPS)) {
				List<RouteStep> steps = new ArrayList<RouteStep>();
				reader.beginArray();
				while (reader.hasNext()) {
					steps.add(readStep(reader));
				}
				reader.endArray();
				// Steps are gathered in a list because their count is only known at the end of the
				// array; a leg without "steps" leaves route.steps unset.
				route.steps = steps.toArray(new RouteStep[steps.size()]);
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
	}

	private static RouteStep readStep(JsonReader reader) throws IOException {
		RouteStep step = new RouteStep();
		reader.beginObject();
		while (reader.hasNext()) {
			String key = reader.nextName();
			if (key.equals(KEY_DISTANCE)) {
				step.distance = readText(reader);
			} else if (key.equals(KEY_DURATION)) {
				step.duration = readText(reader);
			} else if (key.equals(KEY_HTML_INSTRUCTIONS)) {
				// The instruction is kept as the raw HTML text.
				step.instruction = reader.nextString();
			} else if (key.equals(KEY_POLYLINE)) {
				reader.beginObject();
				while (reader.hasNext()) {
					if (reader.nextName().equals(KEY_POINTS)) {
						// The encoded polyline is decoded into LatLng points, then flattened; two
						// points become {{lat0, lng0}, {lat1, lng1}}.
						step.coords = toCoords(GeometryUtils.decodePolyline(reader.nextString()));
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
		return step;
	}

	/**
	 * Reads the "text" of a {"text":..,"value":..} object.
	 */
	private static String readText(JsonReader reader) throws IOException {
		// Stays null when the object has no "text" key.
		String text = null;
		reader.beginObject();
		while (reader.hasNext()) {
			if (reader.nextName().equals(KEY_TEXT)) {
				text = reader.nextString();
			} else {
				reader.skipValue();
			}
		}
		reader.endObject();
		return text;
	}

	private static double[][] toCoords(List<LatLng> points) {
		// An empty point list gives an empty array; each row is a fresh two-element array.
		double[][] coords = new double[points.size()][];
		for (int i = 0; i < coords.length; i++) {
			LatLng point = points.get(i);
			coords[i] = new double[] { point.latitude, point.longitude };
		}
		return coords;
	}

}
