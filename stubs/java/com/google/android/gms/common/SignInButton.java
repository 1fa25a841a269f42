/*
 * Stand-in for Google Play services' SignInButton: the "sign in with Google" button, declared in
 * layouts. It is a plain button labelled "Google+"; the click listener the app sets does the work.
 */
package com.google.android.gms.common;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class SignInButton extends Button {

	public SignInButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setText("Google+");
	}
}
