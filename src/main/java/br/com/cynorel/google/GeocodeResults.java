package br.com.cynorel.google;

import java.util.ArrayList;
import java.util.List;

/**
 * The answer of the geocoding API: a list of results, each a point with its NE/SW viewport.
 */
public class GeocodeResults {

	/**
	 * The list starts empty rather than null.
	 */
	public List<GeocoderResult> results = new ArrayList<GeocoderResult>();

	public static class GeocoderResult {
		public double lat, lng;
		public double latNe, lngNe, latSw, lngSw;
	}

}
