/*
 * Builds a content-provider query one step at a time. Each build call adds one condition to a
 * selection string, joined to earlier ones with and, and stores the values for its ? placeholders
 * in the same order. query runs the query at once through the context's ContentResolver.
 * queryLoader wraps the same uri, projection, selection, values and sort order in a CursorLoader.
 * The sort order and the result limit stay on the builder until clear or the setters change them.
 */
package br.com.cynorel.content;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;

import java.util.ArrayList;
import java.util.Locale;

public class QueryBuilder {

	private static final String GT = " >? ";

	private static final String GE = " >=? ";

	private static final String AND = " and ";

	private static final String COMMA = ",";

	private static final String IN = " in (";

	private static final String CLOSE_IN = ") ";

	private static final String LE = " <=? ";

	private static final String LT = " <? ";

	private static final String NE = " <>? ";

	private static final String EQ = " =? ";

	private static final String BETWEEN = " between ? and ? ";

	private static final String IS_NULL = " is null ";

	private static final String IS_NOT_NULL = " is not null ";

	private static final String UPPER_OPEN = " upper(";

	private static final String FUNC_CLOSE = ") ";

	private static final String LIKE = " like ? ";

	private static final String LIMIT = " limit ";

	private static final String LIMIT_NO_SORT = "1" + LIMIT;

	/**
	 * Holds the WHERE text; each ? placed in it is matched by a value added to selectionArgs at
	 * the same step, so conditions and values stay in order.
	 */
	private StringBuilder selection;

	private ArrayList<String> selectionArgs;

	/**
	 * A value of -1 means no limit; queryLoader applies any value above -1, including 0.
	 */
	private int maxResults;

	private String[] projection;

	private Uri uri;

	private String sortOrder;

	public QueryBuilder(Uri uri, String[] projection) {
		this.uri = uri;
		this.projection = projection;
		selection = new StringBuilder();
		selectionArgs = new ArrayList<String>();
		maxResults = -1;
	}
	
	/**
	 * Resets only the conditions and the limit, while uri, projection and sort order stay, so the
	 * builder can be reused for another query on the same source.
	 */
	public void clear() {
		selection.setLength(0);
		selectionArgs.clear();
		maxResults = -1;
	}

	public void buildBetween(String key, String value1, String value2) {
		// The first condition is written bare and each later one is prefixed with and, so all
		// conditions must hold; this one adds two values, one for each placeholder.
		if (selection.length() > 0)
			selection.append(AND);
		selection.append(key);
		selection.append(BETWEEN);
		selectionArgs.add(value1);
		selectionArgs.add(value2);
	}

	/**
	 * Matches the column against the powers of two of the bits set in flags, checking only the
	 * lowest numberOfBits bits; flags 5 with 3 bits gives 'column in (1,4) '. The numbers go
	 * straight into the text, so no selection value is added.
	 */
	public void buildBitwiseIn(String column, int flags, int numberOfBits) {
		if (selection.length() > 0)
			selection.append(AND);
		boolean first = true;
		selection.append(column);
		selection.append(IN);
		// every set bit of flags contributes its power-of-two value to the list
		for (int i = 0; i < numberOfBits; i++) {
			if (((flags >> i) & 1) == 1) {
				if (first)
					first = false;
				else
					selection.append(COMMA);
				selection.append((int) Math.pow(2, i));
			}
		}
		selection.append(CLOSE_IN);
	}

	public void buildEQ(String key, String value) {
		if (selection.length() > 0)
			selection.append(AND);
		selection.append(key);
		selection.append(EQ);
		selectionArgs.add(value);
	}

	public void buildGE(String key, String value) {
		if (selection.length() > 0)
			selection.append(AND);
		selection.append(key);
		selection.append(GE);
		selectionArgs.add(value);
	}

	public void buildGT(String key, String value) {
		if (selection.length() > 0)
			selection.append(AND);
		selection.append(key);
		selection.append(GT);
		selectionArgs.add(value);
	}

	public void buildIsNull(String key) {
		if (selection.length() > 0)
			selection.append(AND);
		selection.append(key);
		selection.append(IS_NULL);
	}

	public void buildIsNotNull(String key) {
		if (selection.length() > 0)
			selection.append(AND);
		selection.append(key);
		selection.append(IS_NOT_NULL);
	}

	public void buildLE(String key, String value) {
		if (selection.length() > 0)
			selection.append(AND);
		selection.append(key);
		selection.append(LE);
		selectionArgs.add(value);
	}

	public void buildLT(String key, String value) {
		if (selection.length() > 0)
			selection.append(AND);
		selection.append(key);
		selection.append(LT);
		selectionArgs.add(value);
	}

	public void buildLike(String key, String value, boolean ignorecase) {
		if (selection.length() > 0)
			selection.append(AND);
		// Case-insensitive matching wraps the column in upper() and upper-cases the value with the
		// default locale. Either way the value is wrapped in %, so it matches anywhere in the
		// column; 'casa' becomes '%CASA%'.
		if (ignorecase) {
			Locale locale = Locale.getDefault();
			selection.append(UPPER_OPEN);
			selection.append(key);
			selection.append(FUNC_CLOSE);
			selection.append(LIKE);
			selectionArgs.add("%" + value.toUpperCase(locale) + "%");
		} else {
			selection.append(key);
			selection.append(LIKE);
			selectionArgs.add("%" + value + "%");
		}
	}

	public void buildNE(String key, String value) {
		if (selection.length() > 0)
			selection.append(AND);
		selection.append(key);
		selection.append(NE);
		selectionArgs.add(value);
	}

	public Cursor query(Context context) {
		// The sort order is passed unchanged here, so a limit set by setMaxResults takes effect
		// only through queryLoader.
		String[] strSelectionArgs = new String[selectionArgs.size()];
		strSelectionArgs = selectionArgs.toArray(strSelectionArgs);
		return context.getContentResolver().query(uri, projection, selection.toString(), strSelectionArgs, sortOrder);
	}

	public CursorLoader queryLoader(Context context) {
		String newSort = sortOrder;
		String[] strSelectionArgs = new String[selectionArgs.size()];
		strSelectionArgs = selectionArgs.toArray(strSelectionArgs);
		// The limit is appended to the sort order string; with no sort, '1' is put first so the
		// string still begins with a sort term. maxResults 10 gives '1 limit 10', or 'name limit
		// 10' for the sort 'name'.
		if (maxResults > -1) {
			if (newSort == null)
				newSort = LIMIT_NO_SORT + maxResults;
			else
				newSort += LIMIT + maxResults;
		}
		return new CursorLoader(context, uri, projection, selection.toString(), strSelectionArgs, newSort);
	}

	public void setMaxResults(int maxResults) {
		this.maxResults = maxResults;
	}
	
	public void setSortOrder(String sortOrder) {
		this.sortOrder = sortOrder;
	}
}
