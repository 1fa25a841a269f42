/*
 * Loads the full details of one rental listing, chosen by id, in the background and parses the
 * JSON reply into a ForRent. The listing sits under the top-level "data" key, and its fields are
 * copied into the model: plain values, picture and video URL arrays, a creation date and a nested
 * company object. deliverResult keeps the last result, and onStartLoading hands it back and
 * reloads only when needed. A failure returns null, and its error stays available through
 * getException.
 */
package br.com.cynorel.content.loader;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.support.v4.content.AsyncTaskLoader;
import android.util.JsonReader;
import android.util.Log;

import br.com.cynorel.content.model.Company;
import br.com.cynorel.content.model.ForRent;
import br.com.cynorel.content.model.MovingRest;
import br.com.cynorel.lib.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;

public class ForRentLoader extends AsyncTaskLoader<ForRent> {

	/**
	 * Error from the last failed load, or null; set during loadInBackground and read by the caller
	 * through getException after a null result.
	 */
	private Exception exception;
	/**
	 * Cached result; null forces a fresh load at the next start.
	 */
	private ForRent data;
	
	/**
	 * KEY_ID is read only inside the company object, because the listing's own id comes from the
	 * constructor.
	 */
	private static final String KEY_ID = "id";
	private static final String KEY_TITLE = "title";
	private static final String KEY_REFERENCE = "reference";
	private static final String KEY_DESCRIPTION = "description";
	private static final String KEY_THUMB_URL = "thumbUrl";
	private static final String KEY_CATEGORY = "category";
	private static final String KEY_ADDRESS = "address";
	private static final String KEY_ADDRESS_NUMBER = "addressNumber";
	private static final String KEY_ADDRESS_COMPL = "addressCompl";
	private static final String KEY_NEIGHBORHOOD = "neighborhood";
	private static final String KEY_CITY = "city";
	private static final String KEY_STATE = "state";
	/**
	 * Full latitude/longitude key names, unlike the short lat/lng keys of the list replies.
	 */
	private static final String KEY_LATITUDE = "latitude";
	private static final String KEY_LONGITUDE = "longitude";
	private static final String KEY_PRICE = "price";
	private static final String KEY_PRICE_METER = "priceMeter";
	private static final String KEY_PRICE_SALE = "priceSale";
	private static final String KEY_PRICE_CONDOMINIUM = "priceCondominium";
	private static final String KEY_PRICE_TAX = "priceTax";
	private static final String KEY_AREA = "area";
	private static final String KEY_AREA_LAND = "areaLand";
	private static final String KEY_AREA_TOTAL = "areaTotal";
	private static final String KEY_BEDROOMS = "bedrooms";
	private static final String KEY_SUITES = "suites";
	private static final String KEY_ROOMS = "rooms";
	private static final String KEY_TOILETS = "toilets";
	private static final String KEY_VACANCIES = "vacancies";
	private static final String KEY_FLOOR = "floor";
	private static final String KEY_FLOORS = "floors";
	private static final String KEY_PER_FLOOR = "perFloor";
	private static final String KEY_YEAR = "year";
	private static final String KEY_FEATURES = "features";
	private static final String KEY_CONTACT_PHONE = "contactPhone";
	private static final String KEY_CONTACT_ONLINE_URL = "contactOnlineUrl";
	private static final String KEY_RECORD_URL = "recordUrl";
	private static final String KEY_PICTURES = "pictures";
	private static final String KEY_VIDEOS = "videos";
	private static final String KEY_CREATED_DATE = "createdDate";
	private static final String KEY_COMPANY = "company";
	private static final String KEY_DATA = "data";
	private static final String KEY_NAME = "name";
	private static final String KEY_LOGO_URL = "logoUrl";
	private static final String KEY_EXACT_LOCATION = "exactLocation";
	
	/**
	 * Id of the listing to fetch; it is also written into the result as its id.
	 */
	private long entityId;

	public ForRentLoader(Context context, long entityId) {
		super(context);

		this.entityId = entityId;
	}

	public Exception getException() {
		return exception;
	}

	@Override
	public void deliverResult(ForRent data) {
		// Cached even when null, so a failed load makes the next start retry.
		this.data = data;

		// After reset, any late result and stored error are discarded.
		if (isReset()) {
			this.data = null;
			exception = null;
		}

		// Only a started loader notifies its listener; otherwise the result just waits in the
		// cache.
		if (isStarted()) {
			super.deliverResult(data);
		}
	}

	@Override
	public ForRent loadInBackground() {
		// Cleared so an earlier failure is not reported after this run.
		exception = null;
		JsonReader reader = null;

		try {
			Context context = getContext();
			AccountManager accountManager = AccountManager.get(context);
			Account[] accounts = accountManager.getAccountsByType(context.getString(R.string.account_agent_type));
			
			String authToken = null;
			// Uses the first agent account's cached token, if any; otherwise the request goes out
			// with a null token.
			if (accounts != null && accounts.length > 0)
				authToken = accountManager.peekAuthToken(accounts[0], context.getString(R.string.authtoken_agent_type));

			// Stays null unless the reply has a "data" key, so such a reply returns null while
			// getException also returns null.
			ForRent data = null;
			
			InputStream input = MovingRest.getInstance(context).getForRent(entityId, authToken);

			reader = new JsonReader(new InputStreamReader(input, Charset.forName("UTF-8")));
			String name = null;
			
			reader.beginObject();
			while (reader.hasNext()) {
				name = reader.nextName();
				
				// Only "data" is read at the top level; other keys are skipped, and a second
				// "data" key would replace the first result with a fresh one.
				if (name.equals(KEY_DATA)) {
					data = new ForRent();
					// The id comes from the request, not from the reply.
					data.id = entityId;
					reader.beginObject();
					while (reader.hasNext()) {
						name = reader.nextName();
						
						if (name.equals(KEY_TITLE)) {
							data.title = reader.nextString();
						} else if (name.equals(KEY_REFERENCE)) {
							data.reference = reader.nextString();
						} else if (name.equals(KEY_DESCRIPTION)) {
							data.description = reader.nextString();
						} else if (name.equals(KEY_THUMB_URL)) {
							data.thumbUrl = reader.nextString();
						} else if (name.equals(KEY_CATEGORY)) {
							// category and features are read with nextInt, so a non-integer or
							// null value throws and fails the whole load.
							data.category = reader.nextInt();
						} else if (name.equals(KEY_ADDRESS)) {
							data.address = reader.nextString();
						} else if (name.equals(KEY_ADDRESS_NUMBER)) {
							data.addressNumber = reader.nextString();
						} else if (name.equals(KEY_ADDRESS_COMPL)) {
							data.addressCompl = reader.nextString();
						} else if (name.equals(KEY_NEIGHBORHOOD)) {
							data.neighborhood = reader.nextString();
						} else if (name.equals(KEY_CITY)) {
							data.city = reader.nextString();
						} else if (name.equals(KEY_STATE)) {
							data.state = reader.nextString();
						} else if (name.equals(KEY_LATITUDE)) {
							data.latitude = reader.nextDouble();
						} else if (name.equals(KEY_LONGITUDE)) {
							data.longitude = reader.nextDouble();
						} else if (name.equals(KEY_PRICE)) {
							data.price = reader.nextDouble();
						} else if (name.equals(KEY_PRICE_METER)) {
							data.priceMeter = reader.nextDouble();
						} else if (name.equals(KEY_PRICE_SALE)) {
							data.priceSale = reader.nextDouble();
						} else if (name.equals(KEY_PRICE_CONDOMINIUM)) {
							data.priceCondominium = reader.nextDouble();
						} else if (name.equals(KEY_PRICE_TAX)) {
							data.priceTax = reader.nextDouble();
						} else if (name.equals(KEY_AREA)) {
							data.area = reader.nextDouble();
						} else if (name.equals(KEY_AREA_LAND)) {
							data.areaLand = reader.nextDouble();
						} else if (name.equals(KEY_AREA_TOTAL)) {
							data.areaTotal = reader.nextDouble();
						} else if (name.equals(KEY_BEDROOMS)) {
							data.bedrooms = reader.nextInt();
						} else if (name.equals(KEY_SUITES)) {
							data.suites = reader.nextInt();
						} else if (name.equals(KEY_ROOMS)) {
							data.rooms = reader.nextInt();
						} else if (name.equals(KEY_TOILETS)) {
							data.toilets = reader.nextInt();
						} else if (name.equals(KEY_VACANCIES)) {
							data.vacancies = reader.nextInt();
						} else if (name.equals(KEY_FLOOR)) {
							data.floor = reader.nextInt();
						} else if (name.equals(KEY_FLOORS)) {
							data.floors = reader.nextInt();
						} else if (name.equals(KEY_PER_FLOOR)) {
							data.perFloor = reader.nextInt();
						} else if (name.equals(KEY_YEAR)) {
							data.year = reader.nextInt();
						} else if (name.equals(KEY_FEATURES)) {
							data.features = reader.nextInt();
						} else if (name.equals(KEY_CONTACT_PHONE)) {
							data.contactPhone = reader.nextString();
						} else if (name.equals(KEY_CONTACT_ONLINE_URL)) {
							data.contactOnlineUrl = reader.nextString();
						} else if (name.equals(KEY_RECORD_URL)) {
							data.recordUrl = reader.nextString();
						} else if (name.equals(KEY_PICTURES)) {
							// Values are gathered in a list first because the array length is
							// unknown; an empty JSON array gives a zero-length array, while a
							// missing key leaves the field as the model's default.
							ArrayList<String> pictures = new ArrayList<String>();
							reader.beginArray();
							while (reader.hasNext()) {
								pictures.add(reader.nextString());
							}
							reader.endArray();
							// toArray fills this presized array and returns it.
							String[] arr = new String[pictures.size()];
							data.pictures = pictures.toArray(arr);
						} else if (name.equals(KEY_VIDEOS)) {
							ArrayList<String> videos = new ArrayList<String>();
							reader.beginArray();
							while (reader.hasNext()) {
								videos.add(reader.nextString());
							}
							reader.endArray();
							String[] arr = new String[videos.size()];
							data.videos = videos.toArray(arr);
						} else if (name.equals(KEY_CREATED_DATE)) {
							// A new formatter is made for this field, with the pattern replacing
							// the locale default; a string that does not match makes parse throw a
							// ParseException, which fails the whole load.
							SimpleDateFormat formater = (SimpleDateFormat) SimpleDateFormat.getDateInstance();
							formater.applyPattern("yyyy-MM-dd'T'HH:mm:ssZ");
							data.createdDate = formater.parse(reader.nextString());
						} else if (name.equals(KEY_COMPANY)) {
							// The company object is made only when its key is present; its id is
							// read as an int, exactLocation as a boolean, and unknown company keys
							// are skipped.
							data.company = new Company();
							reader.beginObject();
							while (reader.hasNext()) {
								name = reader.nextName();

								if (name.equals(KEY_ID)) {
									data.company.id = reader.nextInt();
								} else if (name.equals(KEY_NAME)) {
									data.company.name = reader.nextString();
								} else if (name.equals(KEY_LOGO_URL)) {
									data.company.logoUrl = reader.nextString();
								} else if (name.equals(KEY_EXACT_LOCATION)) {
									data.company.exactLocation = reader.nextBoolean();
								} else {
									reader.skipValue();
								}
							}
							reader.endObject();
						} else {
							// Unknown listing keys are skipped, so added server fields do not
							// break parsing.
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
			return data;

		} catch (Exception e) {
			// Every failure, including a bad date or a wrong value type, lands here: the error is
			// kept, the reader closed, and null returned.
			Log.e("Moving Lib", "Error loading for rent.", e);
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

		// Reload on a content change or when nothing is cached, so a start after a failed load
		// tries again.
		if (takeContentChanged() || data == null) {
			forceLoad();
		}
	}
}
