/*
 * Serializable price figures and their ids, all boxed so each stays null when absent.
 */
package br.com.cynorel.content.model;

import java.io.Serializable;

public class Statistics implements Serializable {
	private static final long serialVersionUID = -5674922325295322508L;
	
	public Double averageM2, cheaperValue, medianValue, expensiveValue;
	public Long cheaperId, medianId, expensiveId;

}
