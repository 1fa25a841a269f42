package br.com.cynorel.app;

import android.app.Application;

import br.com.cynorel.lib.R;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

/**
 * Application of the app; hands out the one Analytics tracker that every screen reports to.
 */
public class MovingApplication extends Application {

	/**
	 * Only getTracker reads or writes this field, under the instance lock, so concurrent first
	 * calls still build a single tracker.
	 */
	private Tracker tracker;

	/**
	 * The tracker is created on the first call and the same one is returned afterwards.
	 */
	public synchronized Tracker getTracker() {
		if (tracker == null) {
			GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
			tracker = analytics.newTracker(getString(R.string.ga_tracking_id));
		}

		return tracker;
	}

}
