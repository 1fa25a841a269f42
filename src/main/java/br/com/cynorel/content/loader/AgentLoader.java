/*
 * Loads the signed-in agent's own account from the REST service on a background thread. It uses
 * the token of the first account of the agent account type. The reply's "data" object is parsed
 * into an Agent, and other keys and unknown fields are skipped. With no account, no token, or a
 * failed call or parse, the result is null and the cause is kept for getException. The last
 * delivered agent is cached and redelivered on restart.
 */
package br.com.cynorel.content.loader;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.JsonReader;
import android.util.Log;

import br.com.cynorel.content.model.Agent;
import br.com.cynorel.content.model.MovingRest;
import br.com.cynorel.content.model.UnauthorizedException;
import br.com.cynorel.lib.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.sql.Date;
import java.text.SimpleDateFormat;

public class AgentLoader extends AsyncTaskLoader<Agent> {
	private static final String KEY_DATA = "data";

	private static final String KEY_ID = "id";
	private static final String KEY_EMAIL = "email";
	private static final String KEY_NAME = "name";
	private static final String KEY_PHONE = "phone";
	private static final String KEY_THUMB_URL = "thumbUrl";
	private static final String KEY_BIRTHDAY = "birthday";
	private static final String KEY_CREATED_DATE = "createdDate";

	private Agent data;
	private Exception exception;

	public AgentLoader(Context context) {
		super(context);
	}

	public Exception getException() {
		return exception;
	}

	@Override
	public void deliverResult(Agent data) {
		this.data = data;

		// After reset the delivered agent and error are not kept, so nothing stale survives into
		// the next start.
		if (isReset()) {
			this.data = null;
			this.exception = null;
		}

		if (isStarted()) {
			super.deliverResult(data);
		}
	}

	@Override
	public Agent loadInBackground() {
		this.exception = null;
		JsonReader reader = null;
		Agent data = null;

		try {
			Context context = getContext();

			AccountManager am = AccountManager.get(context);
			Account[] accounts = am.getAccountsByType(context
					.getString(R.string.account_agent_type));
			// With no account of the agent type the service is never called, and the plain
			// Exception tells why.
			if (accounts == null || accounts.length < 1) {
				this.exception = new Exception(context.getString(R.string.error_user_not_authenticated));
			} else {
				// Waits for the token without raising a failure notification. A null token ends
				// the load with an UnauthorizedException instead of calling the service.
				String authToken = am.blockingGetAuthToken(accounts[0],
						context.getString(R.string.authtoken_agent_type), false);
				if (authToken == null) {
					this.exception = new UnauthorizedException(
							context.getString(R.string.error_unauthorized));
				} else {
					InputStream responseStream = MovingRest.getInstance(context)
							.agentGetAccount(
									authToken);
					reader = new JsonReader(new InputStreamReader(
							responseStream, Charset.forName("UTF-8")));
					reader.beginObject();
					while (reader.hasNext()) {
						String name = reader.nextName();
						// Without a "data" key the result stays null and no exception is set.
						if (name.equals(KEY_DATA)) {
							data = new Agent();
							reader.beginObject();
							while (reader.hasNext()) {
								name = reader.nextName();
								if (name.equals(KEY_ID)) {
									// nextInt throws when the id doesn't fit an int, and that
									// fails the whole load.
									data.id = reader.nextInt();
								} else if (name.equals(KEY_EMAIL)) {
									data.email = reader.nextString();
								} else if (name.equals(KEY_NAME)) {
									data.name = reader.nextString();
								} else if (name.equals(KEY_PHONE)) {
									data.phone = reader.nextString();
								} else if (name.equals(KEY_THUMB_URL)) {
									data.thumbUrl = reader.nextString();
								} else if (name.equals(KEY_BIRTHDAY)) {
									// java.sql.Date.valueOf accepts only a year-month-day string
									// with dashes. Anything else throws IllegalArgumentException
									// and the agent is discarded.
									data.birthday = Date
											.valueOf(reader.nextString());
								} else if (name.equals(KEY_CREATED_DATE)) {
									// A fresh formatter is made for each createdDate. A
									// mismatching value makes parse throw and fails the load.
									SimpleDateFormat formater = (SimpleDateFormat) SimpleDateFormat
											.getDateInstance();
									formater.applyPattern("yyyy-MM-dd'T'HH:mm:ssZ");
									data.createdDate = formater.parse(reader
											.nextString());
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
				}
			}
		} catch (Exception e) {
			Log.e("Moving Lib", "Error loading user account.", e);
			this.exception = e;
			try {
				// The reader is closed on failure to release the stream, and data is nulled so no
				// partial agent is returned.
				if (reader != null)
					reader.close();
			} catch (IOException ignored) {
				// the load has failed already, and its error is the one kept
			}
			data = null;
		}

		return data;
	}

	@Override
	protected void onReset() {
		super.onReset();
		// Cancels any pending load before the cache and error are cleared.
		onStopLoading();
		this.data = null;
		this.exception = null;
	}

	@Override
	protected void onStartLoading() {
		if (this.data != null) {
			deliverResult(this.data);
		}

		if (takeContentChanged() || this.data == null) {
			forceLoad();
		}
	}

}
