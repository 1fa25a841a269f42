/*
 * Stand-in for Google Play services' PlusOneButton: the Google "+1" button for a URL, declared in
 * layouts. It is a plain button labelled "+1" that keeps the URL it was given.
 */
package com.google.android.gms.plus;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Button;

public class PlusOneButton extends Button {

	private String url;

	private int activityRequestCode;

	public PlusOneButton(Context context, AttributeSet attrs) {
		super(context, attrs);
		setText("+1");
	}

	/**
	 * Only kept; clicks start no +1 activity, unlike Play services.
	 */
	public void initialize(String url, int activityRequestCode) {
		this.url = url;
		this.activityRequestCode = activityRequestCode;
	}
}
