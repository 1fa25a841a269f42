package br.com.cynorel.social;

import java.io.Serializable;
import java.util.Comparator;

/**
 * A place found by the Foursquare venue search. distance is in meters from the searched point;
 * category and iconUri are null when the venue has no category.
 */
public class FoursquareVenue implements Serializable {
	private static final long serialVersionUID = -4390427931702517318L;

	public String name;
	public String category;
	public int distance;
	public String iconUri;
	public double latitude, longitude;

	/**
	 * Case-insensitive by name; venues without a name come first.
	 */
	public static final Comparator<FoursquareVenue> NAME_COMPARATOR_ASC = new Comparator<FoursquareVenue>() {
		@Override
		public int compare(FoursquareVenue lhs, FoursquareVenue rhs) {
			return compareText(lhs.name, rhs.name);
		}
	};

	/**
	 * Venues without a category come first.
	 */
	public static final Comparator<FoursquareVenue> CATEGORY_COMPARATOR_ASC = new Comparator<FoursquareVenue>() {
		@Override
		public int compare(FoursquareVenue lhs, FoursquareVenue rhs) {
			return compareText(lhs.category, rhs.category);
		}
	};

	public static final Comparator<FoursquareVenue> DISTANCE_ASC = new Comparator<FoursquareVenue>() {
		@Override
		public int compare(FoursquareVenue lhs, FoursquareVenue rhs) {
			// Compares instead of subtracting, so distances far apart cannot overflow into the
			// wrong sign.
			return lhs.distance < rhs.distance ? -1 : (lhs.distance == rhs.distance ? 0 : 1);
		}
	};

	public static final Comparator<FoursquareVenue> DISTANCE_DESC = new Comparator<FoursquareVenue>() {
		@Override
		public int compare(FoursquareVenue lhs, FoursquareVenue rhs) {
			// Swapping the arguments reverses the order and keeps equal distances equal.
			return DISTANCE_ASC.compare(rhs, lhs);
		}
	};

	/**
	 * Case-insensitive order; a missing text sorts first.
	 */
	private static int compareText(String lhs, String rhs) {
		if (lhs == null) return rhs == null ? 0 : -1;
		if (rhs == null) return 1;
		return lhs.compareToIgnoreCase(rhs);
	}

}
