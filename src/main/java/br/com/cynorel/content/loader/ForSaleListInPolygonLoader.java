/*
 * Fetches a slice of sale listings inside a polygon, from a given start item with the given
 * filters, and parses the JSON reply into a ForSaleList. The reply's count, lastItem and list of
 * items are copied into the result; any other key is skipped. The loader caches each delivered
 * result and redelivers it on start. It loads again only when nothing is cached or the content
 * changed. A failure returns null and keeps its error for getException.
 */
package br.com.cynorel.content.loader;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.JsonReader;
import android.util.Log;

import br.com.cynorel.content.model.ForSale;
import br.com.cynorel.content.model.ForSaleList;
import br.com.cynorel.content.model.MovingRest;
import br.com.cynorel.lib.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.util.ArrayList;

public class ForSaleListInPolygonLoader extends AsyncTaskLoader<ForSaleList> {

	/**
	 * Error of the last failed load, or null; cleared by each new load and by onReset.
	 */
	private Exception exception;
	/**
	 * Cached result; null forces a load at the next start.
	 */
	private ForSaleList data;

	private static final String KEY_COUNT = "count";
	/**
	 * lastItem is read next to count; a key absent from the reply leaves the model's default.
	 */
	private static final String KEY_LAST_ITEM = "lastItem";
	private static final String KEY_LIST = "list";
	private static final String KEY_ID = "id";
	private static final String KEY_TITLE = "title";
	private static final String KEY_THUMB_URL = "thumbUrl";
	private static final String KEY_ADDRESS = "address";
	/**
	 * List replies use the short lat/lng key names.
	 */
	private static final String KEY_LATITUDE = "lat";
	private static final String KEY_LONGITUDE = "lng";
	private static final String KEY_PRICE = "price";
	private static final String KEY_PRICE_METER = "priceMeter";
	private static final String KEY_AREA = "area";
	private static final String KEY_BEDROOMS = "bedrooms";
	private static final String KEY_VACANCIES = "vacancies";

	/**
	 * Passed to MovingRest unchanged together with pageSize; the polygon string is sent as given
	 * and is not checked here.
	 */
	private int startItem;
	private int pageSize;
	private String polygon;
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
	
	public ForSaleListInPolygonLoader(Context context, int startItem, int pageSize, String polygon, Integer category, Integer priceMin, Integer priceMax, Integer areaMin, Integer areaMax, Integer bedroomsMin, Integer bedroomsMax, Integer vacanciesMin, Integer vacanciesMax, Integer condominium, String order) {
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
	public void deliverResult(ForSaleList data) {
		// Stored even when null, so a failed load leads to a retry on the next start.
		this.data = data;

		// A result that arrives after reset is dropped, together with any stored error.
		if (isReset()) {
			this.data = null;
			exception = null;
		}

		// Only a started loader forwards the result; a stopped one keeps it cached.
		if (isStarted()) {
			super.deliverResult(data);
		}
	}

	@Override
	public ForSaleList loadInBackground() {
		// Cleared first so a past failure is not reported after this run.
		exception = null;
		JsonReader reader = null;

		try {
			Context context = getContext();
			AccountManager accountManager = AccountManager.get(context);
			Account[] accounts = accountManager.getAccountsByType(context.getString(R.string.account_agent_type));
			String authToken = null;
			// Only the first agent account's cached token is used; with no account or no cached
			// token the request carries a null token.
			if (accounts != null && accounts.length > 0)
				authToken = accountManager.peekAuthToken(accounts[0], context.getString(R.string.authtoken_agent_type));

			ForSaleList data = new ForSaleList();
			
			InputStream input = MovingRest.getInstance(context).listForSaleInPolygon(startItem, pageSize, polygon, category, priceMin, priceMax, areaMin, areaMax, bedroomsMin, bedroomsMax, vacanciesMin, vacanciesMax, condominium, order, authToken);

			reader = new JsonReader(new InputStreamReader(input, Charset.forName("UTF-8")));
			String name = null;
			
			reader.beginObject();
			while (reader.hasNext()) {
				name = reader.nextName();
				
				if (name.equals(KEY_COUNT)) {
					data.count = reader.nextInt();

				} else if (name.equals(KEY_LAST_ITEM)) {
					data.lastItem = reader.nextInt();
										
				} else if (name.equals(KEY_LIST)) {
					reader.beginArray();
					while (reader.hasNext()) {
						// Created on the first element, so an empty or absent list leaves
						// data.list null; callers must handle null, not just an empty list.
						if (data.list == null) {
							data.list = new ArrayList<ForSale>();
						}
						ForSale item = new ForSale();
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
			// Network errors, malformed JSON and wrong value types all end here: the reader is
			// closed and null returned, with the error kept.
			Log.e("Moving Lib", "Error loading for sale list in polygon.", e);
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

		// Reload when the content changed or nothing is cached, as after a failed load.
		if (takeContentChanged() || data == null) {
			forceLoad();
		}
	}
}
