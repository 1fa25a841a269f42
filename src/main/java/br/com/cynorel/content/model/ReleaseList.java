/*
 * Serializable bundle of a Release list with count and lastItem integers; an unset list is null.
 */
package br.com.cynorel.content.model;

import java.io.Serializable;
import java.util.ArrayList;

public class ReleaseList implements Serializable {
	private static final long serialVersionUID = 5176852124441082177L;

	public ArrayList<Release> list;
	public int count, lastItem;
}
