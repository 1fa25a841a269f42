/*
 * Serializable bundle of a ForSale list with count and lastItem integers; an unset list is null.
 */
package br.com.cynorel.content.model;

import java.io.Serializable;
import java.util.ArrayList;

public class ForSaleList implements Serializable {
	private static final long serialVersionUID = -5264198163144772021L;

	public ArrayList<ForSale> list;
	public int count, lastItem;
}
