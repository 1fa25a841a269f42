/*
 * Checks that an address search re-centres the map and searches the list again there. The first
 * test queries the suggestion provider as the SearchManager does while the user types, picks the
 * "Casa Forte" address row and delivers its uri as an ACTION_VIEW intent. The second test sends
 * typed ACTION_SEARCH queries, one that matches and one that does not. The launch, loading, ids
 * and map helpers come from the statically imported ListSearchTestSupport.
 */
package br.com.cynorel.app;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import br.com.cynorel.TestSupport;
import br.com.cynorel.lib.R;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import java.util.Arrays;

import static br.com.cynorel.app.fragment.ListSearchTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** An address from the toolbar's search moves the map and the list searches there. */
@RunWith(RobolectricTestRunner.class)
public class MovingActivityAddressTest {

	@Before
	public void setUp() {
		// Unlike the other test classes, this one resets the singletons before waiting for the
		// server.
		TestSupport.resetSingletons();
		TestSupport.awaitServer();
	}

	@Test
	public void aChosenSuggestionMovesTheMapThereAndSearchesThatArea() {
		final MovingActivity activity = launch(2);
		// as the SearchManager asks the searchable's provider while the user types
		Cursor cursor = activity.getContentResolver().query(
				Uri.parse("content://br.com.lorrabex.moving.suggestion/search_suggest_query/Casa%20Forte?limit=50"),
				null, " ?", new String[] { "Casa Forte" }, null);
		Uri data = null;
		// Scans all suggestion rows and keeps the last one whose intent data ends in "/address"
		// and whose text starts with "Casa Forte".
		while (cursor.moveToNext()) {
			String text = cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1));
			String uri = cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA));
			if (uri.endsWith("/address") && text.startsWith("Casa Forte")) {
				// Appends "/" and the row's data id to the intent data, which is how the
				// SearchManager builds a suggestion's uri when SUGGEST_COLUMN_INTENT_DATA_ID is
				// present.
				data = Uri.parse(uri + "/" + cursor.getString(cursor.getColumnIndex(SearchManager.SUGGEST_COLUMN_INTENT_DATA_ID)));
			}
		}
		cursor.close();
		assertTrue(data != null);

		// The suggestion's uri is delivered through onNewIntent, as a chosen suggestion reaches an
		// activity that is already running.
		activity.onNewIntent(new Intent(Intent.ACTION_VIEW, data));
		// the neighborhood's bounds: -8.0280/-34.9130 to -8.0380/-34.9250
		TestSupport.waitUntil(() -> !loading(activity) && ids(activity).equals(Arrays.asList(105L)));
		LatLng target = map(activity).getCameraPosition().target;
		// The target is the centre of the bounds: (-8.0280 + -8.0380) / 2 = -8.033 and (-34.9130 +
		// -34.9250) / 2 = -34.919, each within 0.001.
		assertEquals(-8.033, target.latitude, 0.001);
		assertEquals(-34.919, target.longitude, 0.001);
	}

	@Test
	public void aTypedQueryGoesToTheNearestResultAndAnUnknownOneIsNotFound() {
		final MovingActivity activity = launch(2);
		// many avenues match; the map is over Pina, so Av. Herculano Bandeira is the one
		map(activity).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-8.0870, -34.8850), 15));
		activity.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Avenida"));
		TestSupport.waitUntil(() -> !loading(activity) && ids(activity).equals(Arrays.asList(114L)));
		// The camera moved to the chosen avenue, whose latitude lies within 0.001 of -8.087.
		assertEquals(-8.087, map(activity).getCameraPosition().target.latitude, 0.001);

		activity.onNewIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "Rua Inexistente do Nada"));
		// An unknown address shows the Address_not_found toast.
		TestSupport.waitUntil(() -> activity.getString(R.string.Address_not_found).equals(ShadowToast.getTextOfLatestToast()));
		// The failed search changes nothing, and the list still holds only listing 114 from the
		// previous search.
		assertEquals(Arrays.asList(114L), ids(activity));
	}
}
