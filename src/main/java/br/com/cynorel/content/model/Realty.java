/*
 * Collects the fields that every listing subtype shares; features and the prices are boxed and may
 * be null, and the latitude and longitude default to 0.
 */
package br.com.cynorel.content.model;

import java.io.Serializable;
import java.util.Date;

/**
 * The base class for Release, ForSale and ForRent. It is Serializable, so its fields go with theirs.
 */
public abstract class Realty implements Serializable {
	private static final long serialVersionUID = 1L;

	public long id;
	public int category;
	public String thumbUrl;

	public String address, addressNumber, addressCompl, neighborhood, city, state, contactPhone, contactOnlineUrl;
	public double latitude, longitude;
	public String title, description, recordUrl;
	public Double price, priceMeter;

	public Integer features;
	public Company company;
	public String[] pictures, videos;
	public Date createdDate;
	public boolean checked;

	/**
	 * Tests the runtime class in the order Release, ForSale, ForRent and returns its ENTITY (1, 2
	 * or 3); any other subclass gets -1.
	 */
	public int getEntity() {
		if (this instanceof Release) return Release.ENTITY;
		if (this instanceof ForSale) return ForSale.ENTITY;
		if (this instanceof ForRent) return ForRent.ENTITY;
		return -1;
	}
}
