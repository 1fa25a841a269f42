package br.com.cynorel.google;

import java.io.Serializable;

/**
 * A route traced by the directions API: its bounds, start point, total distance and duration as
 * texts, and its steps.
 */
public class Route implements Serializable {
	/**
	 * Fixed so serialized routes stay readable while the fields stay compatible.
	 */
	private static final long serialVersionUID = -2402374717393245907L;

	public double neLat, neLng, swLat, swLng;
	public double startLat, startLng;
	public String distance;
	public String duration;
	public RouteStep[] steps;
}
