/*
 * Fetches one agent contact by id from the REST service on a background thread. It authenticates
 * with the first account of the agent account type. The reply's "data" object is read field by
 * field into an AgentContact, and other top-level keys and unknown fields are skipped. With no
 * account, no token, or a failed call or parse, the result is null and the cause is kept for
 * getException. The last delivered contact is cached and redelivered when the loader starts again.
 */
package br.com.cynorel.content.loader;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.JsonReader;
import android.util.Log;

import br.com.cynorel.content.model.AgentContact;
import br.com.cynorel.content.model.MovingRest;
import br.com.cynorel.content.model.UnauthorizedException;
import br.com.cynorel.lib.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;

public class AgentContactLoader extends AsyncTaskLoader<AgentContact> {
	private static final String KEY_DATA = "data";

	private static final String KEY_ID = "id";
	private static final String KEY_CONTACT_NAME = "contactName";
	private static final String KEY_CONTACT_EMAIL = "contactEmail";
	private static final String KEY_CONTACT_PHONE = "contactPhone";
	private static final String KEY_CONTACT_MESSAGE = "contactMessage";
	private static final String KEY_ENTITY = "entity";
	private static final String KEY_ENTITY_ID = "entityId";
	private static final String KEY_CREATED_DATE = "createdDate";

	private long contactId;
	private AgentContact data;
	private Exception exception;

	public AgentContactLoader(Context context, long contactId) {
		super(context);
		this.contactId = contactId;
	}

	public Exception getException() {
		return exception;
	}

	@Override
	public void deliverResult(AgentContact data) {
		this.data = data;

		// Once reset, the delivered contact and error are not kept, so the next start loads
		// afresh.
		if (isReset()) {
			this.data = null;
			this.exception = null;
		}

		if (isStarted()) {
			super.deliverResult(data);
		}
	}

	@Override
	public AgentContact loadInBackground() {
		this.exception = null;
		JsonReader reader = null;
		AgentContact data = null;

		try {
			Context context = getContext();

			AccountManager am = AccountManager.get(context);
			Account[] accounts = am.getAccountsByType(context
					.getString(R.string.account_agent_type));
			// With no account of the agent type the service is never called. The load returns null
			// with a plain Exception explaining why.
			if (accounts == null || accounts.length < 1) {
				this.exception = new Exception(context.getString(R.string.error_user_not_authenticated));
			} else {
				// Blocks the background thread until the token is obtained. The false argument
				// asks for no notification when authentication fails, and a null token turns into
				// an UnauthorizedException.
				String authToken = am.blockingGetAuthToken(accounts[0],
						context.getString(R.string.authtoken_agent_type), false);
				if (authToken == null) {
					this.exception = new UnauthorizedException(
							context.getString(R.string.error_unauthorized));
				} else {
					InputStream responseStream = MovingRest.getInstance(context)
							.agentGetContact(
									authToken,
									this.contactId);
					reader = new JsonReader(new InputStreamReader(
							responseStream, Charset.forName("UTF-8")));
					reader.beginObject();
					while (reader.hasNext()) {
						String name = reader.nextName();
						// data is created only when a "data" key appears. A reply without one
						// returns null with no exception set, which a caller can tell from a
						// failure only through getException.
						if (name.equals(KEY_DATA)) {
							data = new AgentContact();
							reader.beginObject();
							while (reader.hasNext()) {
								name = reader.nextName();
								if (name.equals(KEY_ID)) {
									// The id is read as a long, so the whole contact id range
									// fits.
									data.id = reader.nextLong();
								} else if (name.equals(KEY_CONTACT_NAME)) {
									data.contactName = reader.nextString();
								} else if (name.equals(KEY_CONTACT_EMAIL)) {
									data.contactEmail = reader.nextString();
								} else if (name.equals(KEY_CONTACT_PHONE)) {
									data.contactPhone = reader.nextString();
								} else if (name.equals(KEY_CONTACT_MESSAGE)) {
									data.contactMessage = reader.nextString();
								} else if (name.equals(KEY_ENTITY)) {
									data.entity = reader.nextInt();
								} else if (name.equals(KEY_ENTITY_ID)) {
									data.entityId = reader.nextLong();
								} else if (name.equals(KEY_CREATED_DATE)) {
									// A new formatter with the default locale is built for each
									// createdDate. A value that doesn't match the pattern makes
									// parse throw, which fails the whole load and discards the
									// contact.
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
					// Closing the reader also closes the response stream under it.
					reader.close();
				}
			}
		} catch (Exception e) {
			Log.e("Moving Lib", "Error loading user account.", e);
			this.exception = e;
			// The reader is closed again on failure to release the response stream. data is then
			// nulled so a partly filled contact is never returned.
			try {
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
		// Cancels any pending load before dropping the cached contact and error.
		onStopLoading();
		this.data = null;
		this.exception = null;
	}

	@Override
	protected void onStartLoading() {
		if (this.data != null) {
			deliverResult(this.data);
		}

		// Loads again only if content changed or no contact is cached. Otherwise the redelivered
		// cache is enough.
		if (takeContentChanged() || this.data == null) {
			forceLoad();
		}
	}

}
