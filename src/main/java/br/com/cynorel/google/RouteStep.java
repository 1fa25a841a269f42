package br.com.cynorel.google;

import java.io.Serializable;

/**
 * One step of a route. coords holds the step's path as {lat, lng} pairs, and instruction may
 * contain HTML.
 */
public class RouteStep implements Serializable {
	/**
	 * Fixed so serialized steps stay readable while the fields stay compatible.
	 */
	private static final long serialVersionUID = 6517797541290383614L;

	public String distance;
	public String duration;
	public String instruction;
	public double[][] coords;
}
