/*
 * Serializable geocoded address holding coordinates and formatted text, compared by id alone.
 */
package br.com.cynorel.content.model;

import java.io.Serializable;

public class GeoAddress implements Serializable {
	private static final long serialVersionUID = 5182182205415613761L;

	public int id;
	public double latitude, longitude, latSw, lngSw, latNe, lngNe;
	public String formattedAddress;

	/**
	 * Only id is compared, so two addresses with the same id but different coordinates are equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null) return false;
		if (getClass() != o.getClass()) return false;
		GeoAddress other = (GeoAddress) o;
		if (id != other.id) return false;
		return true;
	}

	@Override
	public int hashCode() {
		// Hashes id alone to stay consistent with equals, e.g. id 7 gives 38.
		return 31 + id;
	}

	@Override
	public String toString() {
		return formattedAddress != null ? formattedAddress : "undefined";
	}
}
