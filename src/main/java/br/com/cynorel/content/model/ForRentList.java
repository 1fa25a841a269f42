/*
 * Serializable bundle of a ForRent list with count and lastItem integers; an unset list is null.
 */
package br.com.cynorel.content.model;

import java.io.Serializable;
import java.util.ArrayList;

public class ForRentList implements Serializable {
	private static final long serialVersionUID = -3893049925513574602L;

	public ArrayList<ForRent> list;
	public int count, lastItem;
}
