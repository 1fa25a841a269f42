/*
 * Stand-in for Google Play services' Api: names a Google service that a GoogleApiClient connects
 * to (see Plus.API).
 */
package com.google.android.gms.common.api;

public final class Api {

	private final String name;

	public Api(String name) {
		this.name = name;
	}
}
