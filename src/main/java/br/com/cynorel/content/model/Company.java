/*
 * Serializable company data with an id, name, logo URL and an exactLocation flag.
 */
package br.com.cynorel.content.model;

import java.io.Serializable;

public class Company implements Serializable {
	private static final long serialVersionUID = -5753064109652248733L;

	public long id;
	public String name;
	public String logoUrl;
	public boolean exactLocation;
}
