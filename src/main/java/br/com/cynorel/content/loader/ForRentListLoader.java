/*
 * Fetches one page of rental listings inside a latitude/longitude box, filtered as given, on a
 * background thread, and parses the JSON reply into a ForRentList. loadInBackground reads a cached
 * auth token, asks MovingRest for the reply stream and walks it with a JsonReader. deliverResult
 * caches each result, so onStartLoading can hand it back at once and load again only when nothing
 * is cached or the content changed. A failed load returns null and keeps its error for
 * getException; the next load and onReset clear that error.
 */
package br.com.cynorel.content.loader;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.JsonReader;
import android.util.Log;

import br.com.cynorel.content.model.ForRent;
import br.com.cynorel.content.model.ForRentList;
import br.com.cynorel.content.model.MovingRest;
import br.com.cynorel.lib.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;

public class ForRentListLoader extends AsyncTaskLoader<ForRentList> {

	/**
	 * Error of the last failed load, or null; callers check it after receiving a null result to
	 * tell a failure from an ordinary result.
	 */
	private Exception exception;
	/**
	 * Last delivered result, kept so a restart can show it without a new request; null means
	 * nothing is cached and forces a load.
	 */
	private ForRentList data;

	/**
	 * JSON keys read from the reply; any other key is skipped, so extra server fields do not break
	 * parsing.
	 */
	private static final String KEY_COUNT = "count";
	private static final String KEY_LIST = "list";
	private static final String KEY_ID = "id";
	private static final String KEY_TITLE = "title";
	private static final String KEY_THUMB_URL = "thumbUrl";
	private static final String KEY_ADDRESS = "address";
	private static final String KEY_LATITUDE = "lat";
	private static final String KEY_LONGITUDE = "lng";
	private static final String KEY_PRICE = "price";
	private static final String KEY_PRICE_METER = "priceMeter";
	private static final String KEY_AREA = "area";
	private static final String KEY_BEDROOMS = "bedrooms";
	private static final String KEY_VACANCIES = "vacancies";

	/**
	 * Query parameters fixed at construction; the Integer filters may be null and are passed to
	 * MovingRest as they are.
	 */
	private int page;
	private int pageSize;
	private double latMin;
	private double latMax;
	private double lngMin;
	private double lngMax;
	private Integer category;
	private Integer priceMin;
	private Integer priceMax;
	private Integer areaMin;
	private Integer areaMax;
	private Integer bedroomsMin;
	private Integer bedroomsMax;
	private Integer vacanciesMin;
	private Integer vacanciesMax;
	private Integer condominium;
	private String order;
	
	public ForRentListLoader(Context context, int page, int pageSize, double latMin, double latMax, double lngMin, double lngMax, Integer category, Integer priceMin, Integer priceMax, Integer areaMin, Integer areaMax, Integer bedroomsMin, Integer bedroomsMax, Integer vacanciesMin, Integer vacanciesMax, Integer condominium, String order) {
		super(context);

		this.page = page;
		this.pageSize = pageSize;
		this.latMin = latMin;
		this.latMax = latMax;
		this.lngMin = lngMin;
		this.lngMax = lngMax;
		this.category = category;
		this.priceMin = priceMin;
		this.priceMax = priceMax;
		this.areaMin = areaMin;
		this.areaMax = areaMax;
		this.bedroomsMin = bedroomsMin;
		this.bedroomsMax = bedroomsMax;
		this.vacanciesMin = vacanciesMin;
		this.vacanciesMax = vacanciesMax;
		this.condominium = condominium;
		this.order = order;

	}

	public Exception getException() {
		return exception;
	}

	@Override
	public void deliverResult(ForRentList data) {
		// The result is cached before the reset check, so even the null of a failed load is
		// stored, which makes the next onStartLoading load again.
		this.data = data;

		// A result that arrives after reset is dropped together with any stored error.
		if (isReset()) {
			this.data = null;
			exception = null;
		}

		// Only a started loader passes the result on; a stopped one just keeps it cached for its
		// next start.
		if (isStarted()) {
			super.deliverResult(data);
		}
	}

	@Override
	public ForRentList loadInBackground() {
		// Cleared first so an error from an earlier run is not reported after a successful one.
		exception = null;
		JsonReader reader = null;

		try {
			Context context = getContext();
			AccountManager accountManager = AccountManager.get(context);
			// Only the first account of the agent type is used; peekAuthToken returns a cached
			// token without prompting, so with no account or no cached token the request carries a
			// null token.
			Account[] accounts = accountManager.getAccountsByType(context.getString(R.string.account_agent_type));
			String authToken = null;
			if (accounts != null && accounts.length > 0)
				authToken = accountManager.peekAuthToken(accounts[0], context.getString(R.string.authtoken_agent_type));

			ForRentList data = new ForRentList();
			
			InputStream input = MovingRest.getInstance(context).listForRent(page, pageSize, latMin, latMax, lngMin, lngMax, category, priceMin, priceMax, areaMin, areaMax, bedroomsMin, bedroomsMax, vacanciesMin, vacanciesMax, condominium, order, authToken);

			reader = new JsonReader(new InputStreamReader(input, Charset.forName("UTF-8")));
			String name = null;
			
			reader.beginObject();
			// Top-level keys may come in any order; count and list are read, all others skipped.
			while (reader.hasNext()) {
				name = reader.nextName();
				
				if (name.equals(KEY_COUNT)) {
					data.count = reader.nextInt();
					
				} else if (name.equals(KEY_LIST)) {
					reader.beginArray();
					
					while (reader.hasNext()) {
						// The list is created on its first element, so a reply whose list is empty
						// or absent leaves data.list null rather than empty, and callers must
						// handle null.
						if (data.list == null) {
							data.list = new ArrayList<ForRent>();
						}
						ForRent item = new ForRent();
						data.list.add(item);
						reader.beginObject();
						while (reader.hasNext()) {
							name = reader.nextName();
							
							if (name.equals(KEY_ID)) {
								item.id = reader.nextLong();
							} else if (name.equals(KEY_TITLE)) {
								item.title = reader.nextString();
							} else if (name.equals(KEY_THUMB_URL)) {
								item.thumbUrl = reader.nextString();
							} else if (name.equals(KEY_ADDRESS)) {
								item.address = reader.nextString();
							} else if (name.equals(KEY_LATITUDE)) {
								item.latitude = reader.nextDouble();
							} else if (name.equals(KEY_LONGITUDE)) {
								item.longitude = reader.nextDouble();
							} else if (name.equals(KEY_PRICE)) {
								item.price = reader.nextDouble();
							} else if (name.equals(KEY_PRICE_METER)) {
								item.priceMeter = reader.nextDouble();
							} else if (name.equals(KEY_AREA)) {
								item.area = reader.nextDouble();
							} else if (name.equals(KEY_BEDROOMS)) {
								item.bedrooms = reader.nextInt();
							} else if (name.equals(KEY_VACANCIES)) {
								item.vacancies = reader.nextInt();
							} else {
								reader.skipValue();
							}							
						}
						reader.endObject();
					}
					reader.endArray();
					
				} else {
					reader.skipValue();
				}
			}
			reader.endObject();
			reader.close();
			return data;

		} catch (Exception e) {
			// Any failure ends here, whether network, malformed JSON or a wrong value type such as
			// text where nextInt expects a number; the reader is closed and null is returned.
			Log.e("Moving Lib", "Error loading for rent list.", e);
			exception = e;
			try {
				if (reader != null)
					reader.close();
			} catch (IOException ignored) {
				// the load has failed already, and its error is the one kept
			}
		}

		return null;
	}

	@Override
	protected void onReset() {
		super.onReset();
		onStopLoading();
		this.data = null;
		exception = null;
	}

	@Override
	protected void onStartLoading() {
		if (data != null) {
			deliverResult(data);
		}

		// Reload when the content was marked changed or nothing is cached; after a failed load
		// data is null, so a new start retries.
		if (takeContentChanged() || data == null) {
			forceLoad();
		}
	}
}
