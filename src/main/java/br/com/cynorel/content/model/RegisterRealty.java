/*
 * Serializable form data for registering a property, with company ids and names held in separate
 * arrays.
 */
package br.com.cynorel.content.model;

import java.io.Serializable;

public class RegisterRealty implements Serializable {
	private static final long serialVersionUID = 7747877462977659975L;

	// 0 - forSale / 1 - forRent
	public int action;
	public int category;
	public String categoryName;
	public String address;
	public long[] companyIds;
	public String[] companyNames;
	public Integer price, area, bedrooms;
	public double latitude, longitude;

	/**
	 * Any value other than 0, e.g. 1 or 2, yields "forRent".
	 */
	public String getActionString() {
		return action == 0 ? "forSale" : "forRent";
	}

}
