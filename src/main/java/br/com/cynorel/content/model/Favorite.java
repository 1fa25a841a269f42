/*
 * Serializable flat summary keyed by entity and entityId; bedrooms, area and vacancies are
 * Strings, while price and coordinates are doubles defaulting to 0.
 */
package br.com.cynorel.content.model;

import java.io.Serializable;

public class Favorite implements Serializable {
	private static final long serialVersionUID = 4429846701814288960L;

	public long id;
	public int entity;
	public long entityId;
	public boolean checked;
	public boolean visited;
	public String title, neighborhood, city, thumbUrl, bedrooms, area, vacancies;
	public double price, latitude, longitude;
}
