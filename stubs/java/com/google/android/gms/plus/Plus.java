/*
 * Stand-in for Google Play services' Plus: the Google+ service handed to GoogleApiClient, its
 * scopes, and the account of the signed-in user.
 */
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Scope;

public final class Plus {

	public static final Api API = new Api("plus");

	public static final Scope SCOPE_PLUS_LOGIN = new Scope("https://www.googleapis.com/auth/plus.login");

	public static final Scope SCOPE_PLUS_PROFILE = new Scope("https://www.googleapis.com/auth/plus.me");

	public static final Account AccountApi = new Account();

	private Plus() {
	}

	/**
	 * The account of the user signed in through a GoogleApiClient.
	 */
	public static final class Account {

		private Account() {
		}

		/**
		 * The name (e-mail) of the Google account the client is connected with.
		 *
		 * @throws IllegalStateException when the client is not connected
		 */
		public String getAccountName(GoogleApiClient client) {
			String name = client.getAccountName();
			if (name == null) {
				throw new IllegalStateException("GoogleApiClient não está conectado");
			}
			return name;
		}
	}
}
