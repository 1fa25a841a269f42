/*
 * Tests the favorites table through the ContentResolver. QueryBuilder conditions are combined with
 * sort orders and limits, and item uris must combine their id with the caller's own selection for
 * update and delete. favorite() inserts a row with only the columns under test and returns its
 * uri, and titles() reads the first column of a result into a "title;" string and closes the
 * cursor.
 */
package br.com.cynorel.content;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import br.com.cynorel.lib.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/** The rules of the favorites table: QueryBuilder's selections and MovingProvider's uris. */
@RunWith(RobolectricTestRunner.class)
public class MovingProviderTest {

	private final Context context = RuntimeEnvironment.getApplication();
	private final ContentResolver resolver = context.getContentResolver();

	/**
	 * The returned uri addresses the inserted row, and the second test uses it as an item uri.
	 */
	private Uri favorite(String title, double price, double latitude, int syncStatus) {
		ContentValues values = new ContentValues();
		values.put("title", title);
		values.put("price", price);
		values.put("latitude", latitude);
		values.put("syncStatus", syncStatus);
		return resolver.insert(Moving.FavoriteDB.getContentUri(context), values);
	}

	private static String titles(Cursor cursor) {
		StringBuilder titles = new StringBuilder();
		while (cursor.moveToNext()) {
			// Each title is followed by ';', so two rows give "A;B;" and an empty cursor gives "".
			titles.append(cursor.getString(0)).append(';');
		}
		cursor.close();
		return titles.toString();
	}

	@Test
	public void queryBuilderBindsItsConditionsAndCarriesSortAndLimit() {
		favorite("Casa", 900000, -8.03, 1);
		favorite("casa de praia", 500000, -8.12, 0);
		favorite("Apartamento", 300000, -8.05, 0);
		favorite("Cobertura", 700000, -8.04, 3);
		QueryBuilder query = new QueryBuilder(Moving.FavoriteDB.getContentUri(context), new String[] { "title" });
		query.buildNE("syncStatus", "3");
		query.buildBetween("latitude", "-8.10", "-8.00");
		query.setSortOrder("price DESC");
		// NE on syncStatus 3 drops Cobertura, and between -8.10 and -8.00 drops casa de praia at
		// -8.12. That leaves Casa at 900000 and Apartamento at 300000, which price DESC puts in
		// that order.
		assertEquals("Casa;Apartamento;", titles(query.query(context)));

		query.clear();
		// clear() removes the earlier conditions. The like on "casa" matches both "Casa" and "casa
		// de praia", so 2 rows are counted once the limit is 2.
		query.buildLike("title", "casa", true);
		query.setMaxResults(1);
		assertEquals("Casa;", titles(query.queryLoader(context).loadInBackground()));
		query.setSortOrder(null);
		query.setMaxResults(2);
		assertEquals(2, query.queryLoader(context).loadInBackground().getCount());

		query.clear();
		query.buildGE("price", "400000");
		query.buildLE("price", "800000");
		query.setSortOrder("title");
		// Prices from 400000 to 800000 leave Cobertura and casa de praia. Sorting by title puts
		// the uppercase 'C' before the lowercase 'c', as in a binary comparison.
		assertEquals("Cobertura;casa de praia;", titles(query.query(context)));
	}

	@Test
	public void itemUrisJoinTheCallersFilterAndUnknownUrisAreRefused() {
		Uri item = favorite("Casa", 900000, -8.03, 1);
		ContentValues values = new ContentValues();
		values.put("syncStatus", 3);
		// The row's syncStatus is 1, so the caller's filter on 0 matches nothing and the filter on
		// 1 updates it to 3.
		assertEquals(0, resolver.update(item, values, "syncStatus = ?", new String[] { "0" }));
		assertEquals(1, resolver.update(item, values, "syncStatus = ?", new String[] { "1" }));
		// After the update the row holds 3, so "<> 3" deletes nothing, while a null selection
		// deletes the row by its id alone.
		assertEquals(0, resolver.delete(item, "syncStatus <> ?", new String[] { "3" }));
		assertEquals(1, resolver.delete(item, null, null));

		Uri unknown = Uri.parse("content://" + context.getString(R.string.authority) + "/history");
		// A path the provider does not handle must raise IllegalArgumentException, and reaching
		// fail means it was accepted.
		try {
			resolver.query(unknown, null, null, null, null);
			fail("query of " + unknown);
		} catch (IllegalArgumentException expected) {
		}
	}
}
