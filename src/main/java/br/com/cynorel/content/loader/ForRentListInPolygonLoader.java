/*
 * Fetches one page of for-rent listings inside a polygon on a background thread. The page starts
 * at startItem and holds pageSize items, narrowed by optional category, price, area, bedroom,
 * vacancy and condominium bounds and sorted by order. The request carries an agent token when one
 * is cached, but works without one. The reply's count, lastItem and "list" array are read into a
 * ForRentList, and other keys and fields are skipped. A failure gives a null result and keeps the
 * cause for getException. The last delivered page is cached and redelivered on restart.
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

public class ForRentListInPolygonLoader extends
		AsyncTaskLoader<ForRentList> {
	private static final String KEY_COUNT = "count";
	private static final String KEY_LAST_ITEM = "lastItem";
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

	private ForRentList data;
	private Exception exception;
	private int startItem;
	private int pageSize;
	private String polygon;
	/**
	 * The filters are boxed so each one can be null, and they go unchanged to
	 * listForRentInPolygon.
	 */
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

	public ForRentListInPolygonLoader(Context context, int startItem,
			int pageSize, String polygon, Integer category, Integer priceMin,
			Integer priceMax, Integer areaMin, Integer areaMax,
			Integer bedroomsMin, Integer bedroomsMax, Integer vacanciesMin,
			Integer vacanciesMax, Integer condominium, String order) {
		super(context);
		this.startItem = startItem;
		this.pageSize = pageSize;
		this.polygon = polygon;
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
		this.data = data;

		if (isReset()) {
			this.data = null;
			this.exception = null;
		}

		if (isStarted()) {
			super.deliverResult(data);
		}
	}

	@Override
	public ForRentList loadInBackground() {
		this.exception = null;
		JsonReader reader = null;
		ForRentList data = null;

		try {
			Context context = getContext();

			// The token is optional here. peekAuthToken only reads a cached token and never
			// prompts or blocks, so with no account or no cached token the request is sent with a
			// null token rather than failing.
			String authToken = null;
			AccountManager am = AccountManager.get(context);
			Account[] accounts = am.getAccountsByType(context
					.getString(R.string.account_agent_type));
			if (accounts != null && accounts.length > 0) {
				authToken = am.peekAuthToken(accounts[0],
						context.getString(R.string.authtoken_agent_type));
			}

			// The page object exists before the request. A reply with no "list" key therefore
			// still returns a ForRentList whose list is null, and any of count or lastItem the
			// reply lacks stays unset.
			data = new ForRentList();
			InputStream responseStream = MovingRest.getInstance(context)
					.listForRentInPolygon(this.startItem, this.pageSize,
							this.polygon, this.category, this.priceMin,
							this.priceMax, this.areaMin, this.areaMax,
							this.bedroomsMin, this.bedroomsMax,
							this.vacanciesMin, this.vacanciesMax,
							this.condominium, this.order, authToken);
			reader = new JsonReader(new InputStreamReader(
					responseStream, Charset.forName("UTF-8")));
			reader.beginObject();
			while (reader.hasNext()) {
				String name = reader.nextName();
				// count and lastItem are parsed with nextInt, so a value outside int range throws
				// and fails the load.
				if (name.equals(KEY_COUNT)) {
					data.count = reader.nextInt();
				} else if (name.equals(KEY_LAST_ITEM)) {
					data.lastItem = reader.nextInt();
				} else if (name.equals(KEY_LIST)) {
					reader.beginArray();
					while (reader.hasNext()) {
						// The list is created on the first element, so an empty array leaves list
						// null rather than empty.
						if (data.list == null) {
							data.list = new ArrayList<ForRent>();
						}
						ForRent forRent = new ForRent();
						data.list.add(forRent);
						reader.beginObject();
						while (reader.hasNext()) {
							name = reader.nextName();
							if (name.equals(KEY_ID)) {
								// The listing id is read as a long.
								forRent.id = reader.nextLong();
							} else if (name.equals(KEY_TITLE)) {
								forRent.title = reader.nextString();
							} else if (name.equals(KEY_THUMB_URL)) {
								forRent.thumbUrl = reader.nextString();
							} else if (name.equals(KEY_ADDRESS)) {
								forRent.address = reader.nextString();
							} else if (name.equals(KEY_LATITUDE)) {
								// Coordinates come under the short keys "lat" and "lng", not the
								// full words.
								forRent.latitude = reader.nextDouble();
							} else if (name.equals(KEY_LONGITUDE)) {
								forRent.longitude = reader.nextDouble();
							} else if (name.equals(KEY_PRICE)) {
								// price, priceMeter and area are read as doubles, so integer
								// values in the reply are accepted too.
								forRent.price = reader.nextDouble();
							} else if (name.equals(KEY_PRICE_METER)) {
								forRent.priceMeter = reader.nextDouble();
							} else if (name.equals(KEY_AREA)) {
								forRent.area = reader.nextDouble();
							} else if (name.equals(KEY_BEDROOMS)) {
								forRent.bedrooms = reader.nextInt();
							} else if (name.equals(KEY_VACANCIES)) {
								forRent.vacancies = reader.nextInt();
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
		} catch (Exception e) {
			Log.e("Moving Lib", "Error loading for rent list in polygon.", e);
			this.exception = e;
			try {
				// The reader is closed on failure to release the response stream. data is then
				// nulled, so no partial page is returned even though the page object was created
				// before the request.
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
		onStopLoading();
		// Cancels any pending load before dropping the cached page and error, so the next start
		// fetches again.
		this.data = null;
		this.exception = null;
	}

	@Override
	protected void onStartLoading() {
		if (this.data != null) {
			// A cached page is redelivered first. A new request runs only when content changed or
			// nothing is cached.
			deliverResult(this.data);
		}

		if (takeContentChanged() || this.data == null) {
			forceLoad();
		}
	}
}
