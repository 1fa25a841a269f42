/*
 * Supplies search suggestions from a remote service as a read-only content provider. query takes
 * the typed text from the first selection argument and fetches a JSON reply through MovingRest. It
 * turns the reply's realty and address arrays into rows of a MatrixCursor laid out in the
 * suggestion columns. onCreate builds the URI matcher and four content URIs from the authority
 * string resource; getType maps matched URIs to MIME types, and readJson uses the URIs as each
 * row's intent data. Insert, update and delete change nothing.
 */
package br.com.cynorel.content;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.JsonReader;
import android.util.Log;

import br.com.cynorel.content.model.ForRent;
import br.com.cynorel.content.model.ForSale;
import br.com.cynorel.content.model.MovingRest;
import br.com.cynorel.content.model.MovingRestContext;
import br.com.cynorel.content.model.Release;
import br.com.cynorel.lib.R;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;

public class SuggestionProvider extends ContentProvider {

	public static final String CONTENT_TYPE_ADDRESS = "vnd.android.cursor.dir/vnd.moving.address";

	public static final String CONTENT_TYPE_RELEASE = "vnd.android.cursor.dir/vnd.moving.release";

	public static final String CONTENT_TYPE_FOR_SALE = "vnd.android.cursor.dir/vnd.moving.forSale";

	public static final String CONTENT_TYPE_FOR_RENT = "vnd.android.cursor.dir/vnd.moving.forRent";

	private static final int ADDRESS = 1;

	private static final int RELEASE = 2;

	private static final int FOR_SALE = 3;

	private static final int FOR_RENT = 4;

	private static final String KEY_ADDRESS = "address";

	private static final String KEY_TITLE = "title";

	private static final String KEY_LABEL = "label";

	private static final String KEY_ID = "id";

	private static final String KEY_REALTY = "realty";

	/**
	 * Column order is fixed because readJson fills rows by index: 0 is the row id, 1 and 2 the two
	 * text lines, 3 the intent data URI, 4 the intent data id and 5 the icon. Reordering here
	 * means changing those indexes too.
	 */
	private static final String[] COLUMNS;

	static {
		COLUMNS = new String[6];
		COLUMNS[0] = BaseColumns._ID;
		COLUMNS[1] = SearchManager.SUGGEST_COLUMN_TEXT_1;
		COLUMNS[2] = SearchManager.SUGGEST_COLUMN_TEXT_2;
		COLUMNS[3] = SearchManager.SUGGEST_COLUMN_INTENT_DATA;
		COLUMNS[4] = SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID;
		COLUMNS[5] = SearchManager.SUGGEST_COLUMN_ICON_1;
	}

	// ==|Attributes|===========================================================

	private UriMatcher uriMatcher;

	private Uri addressUri;

	private Uri releaseUri;

	private Uri forSaleUri;

	private Uri forRentUri;

	// ==|Public Methods|========================================================

	@Override
	public int delete(Uri uri, String where, String[] whereArgs) {
		return 0;
	}

	@Override
	public String getType(Uri uri) {
		String type;
		// A path ending in a number maps to the same type as its base path; any other URI gives
		// null.
		switch (uriMatcher.match(uri)) {
		case ADDRESS:
			type = CONTENT_TYPE_ADDRESS;
			break;
		case RELEASE:
			type = CONTENT_TYPE_RELEASE;
			break;
		case FOR_SALE:
			type = CONTENT_TYPE_FOR_SALE;
			break;
		case FOR_RENT:
			type = CONTENT_TYPE_FOR_RENT;
			break;
		default:
			type = null;
		}
		return type;
	}

	@Override
	public Uri insert(Uri uri, ContentValues initialValues) {
		return null;
	}

	@Override
	public boolean onCreate() {
		// The matcher and the entity URIs are built from one authority string, so the URIs placed
		// in suggestion rows match the patterns registered here.
		String authority = getContext().getString(R.string.authority_suggestion);
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(authority, "address", ADDRESS);
		uriMatcher.addURI(authority, "address/#", ADDRESS);
		uriMatcher.addURI(authority, "release", RELEASE);
		uriMatcher.addURI(authority, "release/#", RELEASE);
		uriMatcher.addURI(authority, "forSale", FOR_SALE);
		uriMatcher.addURI(authority, "forSale/#", FOR_SALE);
		uriMatcher.addURI(authority, "forRent", FOR_RENT);
		uriMatcher.addURI(authority, "forRent/#", FOR_RENT);
		addressUri = Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + authority + "/address");
		releaseUri = Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + authority + "/release");
		forSaleUri = Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + authority + "/forSale");
		forRentUri = Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + authority + "/forRent");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		MatrixCursor cursor = new MatrixCursor(COLUMNS);
		// Needs at least one selection argument, read as the search text. An empty or null text
		// returns the cursor with its columns but no rows. A failure while fetching or parsing is
		// logged, and the rows added before it are still returned.
		String query = selectionArgs[0];
		if (!TextUtils.isEmpty(query)) {
			try {
				readJson(cursor, query);
			} catch (Exception e) {
				Log.e("Moving Lib", "Error loading suggestions from server.", e);
			}
		}
		return cursor;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	// ==|Private Methods|=======================================================

	private Uri getUriByEntity() {
		// Picks the URI for the entity currently set in the MovingRestContext singleton; any
		// entity other than the three listed gives null, and realty rows then carry no intent data
		// URI.
		MovingRestContext movingCtx = MovingRestContext.getInstance();
		Uri uri;
		switch (movingCtx.getEntity()) {
		case Release.ENTITY:
			uri = releaseUri;
			break;
		case ForSale.ENTITY:
			uri = forSaleUri;
			break;
		case ForRent.ENTITY:
			uri = forRentUri;
			break;
		default:
			uri = null;
		}
		return uri;
	}

	private void readJson(MatrixCursor cursor, String query) throws Exception {
		InputStream is = MovingRest.getInstance(getContext()).suggest(query);
		String name;
		// Row ids count across both arrays, so each row in the cursor gets a distinct _id; two
		// realty entries followed by one address get 1, 2 and 3.
		int id = 0;
		JsonReader reader = new JsonReader(new InputStreamReader(is, Charset.forName("UTF-8")));
		try {
			reader.beginObject();
			while (reader.hasNext()) {
				name = reader.nextName();
				if (name.equals(KEY_REALTY)) {
					// Looked up once per realty array, so all realty rows share one target URI and
					// differ only in their intent data id.
					Uri uri = getUriByEntity();
					reader.beginArray();
					while (reader.hasNext()) {
						Object[] columns = new Object[COLUMNS.length];
						columns[0] = ++id;
						columns[3] = uri;
						columns[5] = R.drawable.ic_action_home;
						reader.beginObject();
						while (reader.hasNext()) {
							name = reader.nextName();
							// title fills the first text line, label the second, and id the intent
							// data id. A key that is absent leaves its column null, and unknown
							// keys are skipped so the reader stays at the next name.
							if (name.equals(KEY_ID))
								columns[4] = reader.nextLong();
							else if (name.equals(KEY_LABEL))
								columns[2] = reader.nextString();
							else if (name.equals(KEY_TITLE))
								columns[1] = reader.nextString();
							else
								reader.skipValue();
						}
						reader.endObject();
						cursor.addRow(columns);
					}
					reader.endArray();
				} else if (name.equals(KEY_ADDRESS)) {
					reader.beginArray();
					while (reader.hasNext()) {
						Object[] columns = new Object[COLUMNS.length];
						columns[0] = ++id;
						// Address rows read no label, so their second text line stays null, and
						// their intent data is the address URI.
						columns[3] = addressUri;
						columns[5] = R.drawable.ic_action_location;
						reader.beginObject();
						while (reader.hasNext()) {
							name = reader.nextName();
							if (name.equals(KEY_ID))
								columns[4] = reader.nextLong();
							else if (name.equals(KEY_TITLE))
								columns[1] = reader.nextString();
							else
								reader.skipValue();
						}
						reader.endObject();
						cursor.addRow(columns);
					}
					reader.endArray();
				} else
					reader.skipValue();
			}
			reader.endObject();
		} finally {
			// Closing the reader in finally also closes the server stream, whether parsing
			// succeeded or threw.
			reader.close();
		}
	}

}
