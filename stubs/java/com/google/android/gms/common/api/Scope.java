/*
 * Stand-in for Google Play services' Scope: an OAuth 2.0 scope the app asks for.
 */
package com.google.android.gms.common.api;

public final class Scope {

	private final String uri;

	public Scope(String uri) {
		this.uri = uri;
	}
}
