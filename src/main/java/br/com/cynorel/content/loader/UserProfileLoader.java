package br.com.cynorel.content.loader;

import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.Log;

import br.com.cynorel.content.UserProfileFacade;

/**
 * Loads the device owner's profile on a background thread. A null result means the profile could
 * not be read.
 */
public class UserProfileLoader extends AsyncTaskLoader<UserProfileFacade.UserProfile> {
	private UserProfileFacade.UserProfile data;

	public UserProfileLoader(Context context) {
		super(context);
	}

	@Override
	public void deliverResult(UserProfileFacade.UserProfile data) {
		// The result is cached so that onStartLoading can deliver it again without reloading.
		this.data = data;

		if (isReset()) {
			// The Loader has been reset; invalidate the cached data.
			this.data = null;
		}

		if (isStarted()) {
			// If the Loader is in a started state, deliver the results to the client.
			super.deliverResult(data);
		}
	}

	@Override
	public UserProfileFacade.UserProfile loadInBackground() {
		try {
			return UserProfileFacade.get(getContext());

		} catch (Exception ex) {
			// For example no profile provider, or no permission to read contacts.
			Log.e("Moving Lib", "Error loading user profile.", ex);
			return null;
		}
	}

	@Override
	protected void onReset() {
		super.onReset();

		// Ensure the loader is stopped
		onStopLoading();
		// Clearing the cache makes the next start load again.
		this.data = null;
	}

	@Override
	protected void onStartLoading() {
		// A null result is never cached, so a failed read is retried on every start.
		if (data != null) deliverResult(data);

		// A reload happens only when the content changed or nothing is cached.
		if (takeContentChanged() || data == null) {
			forceLoad();
		}
	}

}
