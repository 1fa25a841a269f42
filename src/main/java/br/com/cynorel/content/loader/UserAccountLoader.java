/*
 * Loads the signed-in user's profile in the background. It takes the first account of the
 * configured type from AccountManager, then gets an auth token for it. It passes the token to
 * MovingRest.userGetAccount and builds a UserAccount from the data object of the JSON reply. A
 * missing account, a missing token or any exception ends the load with a null result and a cause
 * kept for getException. Caching, restart and reset follow the same lifecycle as the other
 * loaders.
 */
package br.com.cynorel.content.loader;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.JsonReader;
import android.util.Log;

import br.com.cynorel.content.model.MovingRest;
import br.com.cynorel.content.model.UnauthorizedException;
import br.com.cynorel.content.model.UserAccount;
import br.com.cynorel.lib.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.sql.Date;
import java.text.SimpleDateFormat;

public class UserAccountLoader extends AsyncTaskLoader<UserAccount> {
	private static final String KEY_DATA = "data", KEY_ID = "id", KEY_EMAIL = "email",
			KEY_NAME = "name", KEY_PHONE = "phone", KEY_GENDER = "gender",
			KEY_BIRTHDAY = "birthday", KEY_AGENT = "agent", KEY_CREATED_DATE = "createdDate";

	private UserAccount data;
	private Exception exception;

	public UserAccountLoader(Context context) {
		super(context);
	}

	public Exception getException() {
		return exception;
	}

	@Override
	public void deliverResult(UserAccount data) {
		this.data = data;

		if (isReset()) {
			// The Loader has been reset; invalidate the cached data.
			this.data = null;
			exception = null;
		}

		if (isStarted()) {
			// If the Loader is in a started state, deliver the results to the client.
			super.deliverResult(data);
		}
	}

	@Override
	public UserAccount loadInBackground() {
		exception = null;
		JsonReader reader = null;
		try {
			Context ctx = getContext();
			AccountManager accManager = AccountManager.get(ctx);
			// Only the first account is used; with none, the load stops before any server call and
			// reports a plain Exception.
			Account[] accounts = accManager.getAccountsByType(ctx.getString(R.string.account_user_type));

			if (accounts == null || accounts.length < 1) {
				exception = new Exception(ctx.getString(R.string.error_user_not_authenticated));
				return null;
			}

			// With the last argument false, no notification is shown when the authenticator needs
			// the user; the null token returned then is reported as UnauthorizedException, which
			// callers can tell apart from other failures.
			String token = accManager.blockingGetAuthToken(accounts[0], ctx.getString(R.string.authtoken_user_type), false);

			if (token == null) {
				exception = new UnauthorizedException(ctx.getString(R.string.error_unauthorized));
				return null;
			}

			InputStream is = MovingRest.getInstance(ctx).userGetAccount(token);

			reader = new JsonReader(new InputStreamReader(is, Charset.forName("UTF-8")));

			// Stays null when the reply has no data key, which reaches the client as a null result
			// with no exception set.
			UserAccount userAccount = null;
			reader.beginObject();
			while (reader.hasNext()) {
				String key = reader.nextName();
				if (key.equals(KEY_DATA)) {

					// A fresh object per data key means a repeated data key replaces the earlier
					// account, so the last one wins.
					userAccount = new UserAccount();

					reader.beginObject();
					while (reader.hasNext()) {
						key = reader.nextName();

						if (key.equals(KEY_ID)) {
							userAccount.id = reader.nextInt();
						} else if (key.equals(KEY_EMAIL)) {
							userAccount.email = reader.nextString();
						} else if (key.equals(KEY_NAME)) {
							userAccount.name = reader.nextString();
						} else if (key.equals(KEY_PHONE)) {
							userAccount.phone = reader.nextString();
						} else if (key.equals(KEY_GENDER)) {
							userAccount.gender = reader.nextInt();
						} else if (key.equals(KEY_BIRTHDAY)) {
							// Date.valueOf accepts only the yyyy-[m]m-[d]d form, e.g. 1990-05-21;
							// any other text throws IllegalArgumentException, and the catch below
							// turns that into a failed load.
							userAccount.birthday = Date.valueOf(reader.nextString());
						} else if (key.equals(KEY_AGENT)) {
							userAccount.agent = reader.nextBoolean();
						} else if (key.equals(KEY_CREATED_DATE)) {
							// A new formatter is built for each value. The Z in the pattern
							// expects a numeric offset, e.g. 2015-03-01T10:20:30-0300. Text that
							// parse cannot read throws ParseException and fails the whole load.
							SimpleDateFormat formater = (SimpleDateFormat) SimpleDateFormat.getDateInstance();
							formater.applyPattern("yyyy-MM-dd'T'HH:mm:ssZ");
							userAccount.createdDate = formater.parse(reader.nextString());
						} else {
							reader.skipValue();
						}

					}
					reader.endObject();

				} else {
					reader.skipValue();
				}

			}
			reader.endObject();
			reader.close();

			// Then return the UserAccount
			return userAccount;

		} catch (Exception ex) {
			Log.e("Moving Lib", "Error loading user account.", ex);
			exception = ex;
			try {
				if (reader != null)
					reader.close();
			} catch (IOException ignored) {
				// the load has failed already, and its error is the one kept
			}
			return null;
		}
	}

	@Override
	protected void onReset() {
		super.onReset();

		// Ensure the loader is stopped
		onStopLoading();
		this.data = null;
		exception = null;
	}

	@Override
	protected void onStartLoading() {
		if (data != null) deliverResult(data);

		if (takeContentChanged() || data == null) {
			forceLoad();
		}
	}

}
