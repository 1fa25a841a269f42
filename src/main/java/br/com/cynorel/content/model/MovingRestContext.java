package br.com.cynorel.content.model;

/**
 * Process-wide holder of the section entity, the map position and the screen width that the REST
 * queries are built with.
 */
public class MovingRestContext {

	private static MovingRestContext me;

	private int entity;
	private double latitude;
	private double longitude;
	private int width;
	/**
	 * Separate flags are needed because 0.0 is a valid coordinate, so the value alone cannot tell
	 * whether it was set.
	 */
	private boolean latitudeSet, longitudeSet;

	private MovingRestContext() {
	}

	/**
	 * synchronized makes sure a single instance is created even when the first calls come from
	 * several threads.
	 */
	public static synchronized MovingRestContext getInstance() {
		if (me == null)
			me = new MovingRestContext();
		return me;
	}

	public int getEntity() {
		return entity;
	}

	/**
	 * 1 release, 2 for sale, 3 for rent; -1 for favorites.
	 */
	public void setEntity(int entity) {
		this.entity = entity;
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
		latitudeSet = true;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
		longitudeSet = true;
	}

	public int getWidth() {
		return width;
	}

	public void setWidth(int width) {
		this.width = width;
	}

	/**
	 * True once both a latitude and a longitude have been set.
	 */
	public boolean hasLocation() {
		// Each setter turns on its own flag, so setting only the latitude is not enough.
		return latitudeSet && longitudeSet;
	}

}
