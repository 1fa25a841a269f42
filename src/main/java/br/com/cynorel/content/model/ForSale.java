/*
 * Sale subtype of Realty; being Serializable, its own fields are saved along with the inherited
 * ones, and boxed fields stay null when unset.
 */
package br.com.cynorel.content.model;

import java.io.Serializable;

public class ForSale extends Realty implements Serializable {
	/**
	 * Value that Realty.getEntity returns for any ForSale.
	 */
	public static final int ENTITY = 2;

	/**
	 * Distinct powers of two, so categories can be combined, e.g. KITNET | FLAT = 12. They equal
	 * ForRent's values, but a Release reads the same number differently, e.g. 4 is LAND there.
	 */
	public static final int CATEGORY_APARTMENT = 1;
	public static final int CATEGORY_PENTHOUSE = 2;
	public static final int CATEGORY_KITNET = 4;
	public static final int CATEGORY_FLAT = 8;
	public static final int CATEGORY_HOUSE = 16;
	public static final int CATEGORY_LAND = 32;
	public static final int CATEGORY_COMMERCIAL = 64;
	public static final int CATEGORY_OFFICE = 128;
	public static final int CATEGORY_BUILDING = 256;
	public static final int CATEGORY_HOTEL = 512;
	public static final int CATEGORY_COUNTRY = 1024;
	public static final int CATEGORY_VACANCY = 2048;

	private static final long serialVersionUID = 3555867902797092071L;

	public Double priceTax, priceCondominium;
	public Integer bedrooms, suites, toilets, rooms, vacancies, floor, floors, perFloor, year;
	public Double area, areaTotal, areaLand, priceRent;
	public boolean condominium;
	public String reference;
}
