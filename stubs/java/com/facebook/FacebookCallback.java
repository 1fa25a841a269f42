/*
 * Stand-in for the Facebook SDK's FacebookCallback: receives the end of a Facebook operation,
 * such as the login.
 */
package com.facebook;

public interface FacebookCallback<RESULT> {

	void onSuccess(RESULT result);

	void onCancel();

	void onError(FacebookException error);
}
