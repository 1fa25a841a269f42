/*
 * Subtype of Realty for releases, serialized with its inherited fields; unlike ForSale and
 * ForRent, its counts and areas are Strings.
 */
package br.com.cynorel.content.model;

import java.io.Serializable;

public class Release extends Realty implements Serializable {
	/**
	 * Value that Realty.getEntity returns for any Release.
	 */
	public static final int ENTITY = 1;

	/**
	 * Status values are distinct powers of two, so they can be combined, e.g. RELEASE |
	 * CONSTRUCTION = 6.
	 */
	public static final int STATUS_COMESOON = 1;
	public static final int STATUS_RELEASE = 2;
	public static final int STATUS_CONSTRUCTION = 4;
	public static final int STATUS_CONSTRUCTED = 8;
	public static final int STATUS_READY = 16;

	/**
	 * Category values are powers of two but differ from ForSale's and ForRent's, so a category
	 * number needs its entity to be read, e.g. 2 is HOUSE here.
	 */
	public static final int CATEGORY_APARTMENT = 1;
	public static final int CATEGORY_HOUSE = 2;
	public static final int CATEGORY_LAND = 4;
	public static final int CATEGORY_COMMERCIAL = 8;
	public static final int CATEGORY_HOTEL = 16;
	public static final int CATEGORY_MIX_APARTMENT_HOUSE = 32;
	public static final int CATEGORY_MIX_APARTMENT_COMMERCIAL = 64;

	private static final long serialVersionUID = 5544426114885627083L;

	public int status;
	public String statusName, categoryName, goalName;
	public String bedrooms, suites, toilets, rooms, vacancies, floors, perFloor, units, towers, legal, areaLand, area, schedule;
	public String[] picturesPlan;
	public int distance;
}
