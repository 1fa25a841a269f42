/*
 * Exercises the for-rent list of the launcher screen, opened as drawer section 3 through
 * ListSearchTestSupport: a map search narrowed to one listing, the sort dialog with paged loading,
 * paging inside a drawn area, a sort picked while drawing, the footer row, locate after a failed
 * page, and a selection dropped when the list reloads. Several tests shrink the fragment's private
 * maxResults by reflection so that the server's listings span several pages. Every search helper
 * waits until the results bar leaves its loading text.
 */
package br.com.cynorel.app.fragment;

import android.app.AlertDialog;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import br.com.cynorel.TestSupport;
import br.com.cynorel.app.ForRentViewActivity;
import br.com.cynorel.app.MovingActivity;
import br.com.cynorel.content.model.ForRent;
import br.com.cynorel.content.model.Realty;
import br.com.cynorel.content.preferences.MovingPreferences;
import br.com.cynorel.lib.R;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static br.com.cynorel.app.fragment.ListSearchTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Homes for rent in the map's area; the sort order and the next page. */
@RunWith(RobolectricTestRunner.class)
public class ForRentListFragmentTest {

	@Before
	public void setUp() {
		TestSupport.resetSingletons();
		TestSupport.awaitServer();
	}

	@After
	public void tearDown() {
		// the preferences object outlives the test's application
		MovingPreferences.getInstance(RuntimeEnvironment.getApplication()).getEditor()
				.remove(MovingPreferences.PREF_SORT_FOR_RENT).commit();
	}

	@Test
	public void searchHereShowsTheAreaListingsAsRowsAndMarkersThatOpenTheListing() {
		// launch waits until rows show, so the first item can be checked to be a ForRent.
		final MovingActivity activity = launch(3);
		assertTrue(items(activity).get(0) instanceof ForRent);
		GoogleMap map = map(activity);
		// Graças: rent 203 alone at this zoom
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-8.0440, -34.8970), 16));
		search(activity, () -> activity.findViewById(R.id.searchMapButton).performClick());

		assertEquals(Arrays.asList(203L), ids(activity));
		// The results bar uses the singular wording for a single listing.
		assertEquals("1 imóvel encontrado", records(activity));
		assertEquals(1, map.getMarkers().size());
		Marker marker = map.getMarkers().get(0);
		// The marker click must be handled, returning true, before its info window click starts
		// ForRentViewActivity.
		assertTrue(map.performMarkerClick(marker));
		map.performInfoWindowClick(marker);
		assertEquals(ForRentViewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		ListView lv = list(activity).getListView();
		// Position 1 is the only listing row, so a header sits at 0; the started intent carries
		// its id as the entityId extra, -1 meaning the extra is absent.
		lv.performItemClick(null, 1, lv.getAdapter().getItemId(1));
		assertEquals(203L, shadowOf(activity).getNextStartedActivity().getLongExtra("br.com.cynorel.entityId", -1));
	}

	@Test
	public void sortDialogOrdersTheRowsAndLoadMoreAppendsTheNextPage() {
		final MovingActivity activity = launch(3);
		// Under the default page size every rent listing loads, and more than 10 is needed so the
		// third page of 5 is not empty.
		int all = items(activity).size();
		assertTrue(all > 10);
		// pages of 5 (max_results is 20, more than the server's listings)
		ReflectionHelpers.setField(list(activity), "maxResults", 5);

		shadowOf(activity).clickMenuItem(R.id.menu_sort);
		// The dialog appears on the main looper, so the test polls for it.
		TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		final AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		// "Maior preço"
		search(activity, () -> dialog.getListView().performItemClick(null, 1, 1));
		// The sort reruns the search with pages of 5, so 5 rows show while the bar counts every
		// match.
		assertEquals(5, items(activity).size());
		assertEquals(all + " imóveis encontrados", records(activity));

		final ListView lv = list(activity).getListView();
		// The last adapter position is the load more footer; clicking it appends the next 5 rows
		// and their markers.
		search(activity, () -> lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv).performClick());
		assertEquals(10, items(activity).size());
		assertEquals(10, map(activity).getMarkers().size());
		List<Realty> rows = items(activity);
		// Prices must not rise across both pages, showing the order holds over the appended page
		// too.
		for (int i = 1; i < rows.size(); i++) {
			assertTrue(rows.get(i - 1).price >= rows.get(i).price);
		}
		search(activity, () -> lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv).performClick());
		// The third page adds up to 5 more; min keeps the check true if fewer than 15 listings
		// exist.
		assertEquals(Math.min(all, 15), items(activity).size());
		// Dialog position 1 is what gets saved as the rent sort preference.
		assertEquals(1, MovingPreferences.getInstance(activity).getSortForRent(activity));
	}

	@Test
	public void loadMoreInADrawnAreaAddsOnlyTheNextPages() {
		MovingActivity activity = launch(3);
		// pages of 5 for the fifteen rent listings inside the drawn area
		ReflectionHelpers.setField(list(activity), "maxResults", 5);
		List<Long> ids = drawAllAndLoadMore(activity);
		// Set and list sizes match only if no id repeats across pages; the message lists the ids
		// on failure.
		assertEquals(ids.toString(), new HashSet<Long>(ids).size(), ids.size());
		// All fifteen ids, 201 to 215, must arrive across the pages.
		for (long id = 201; id <= 215; id++) {
			assertTrue(ids.contains(id));
		}
	}

	@Test
	public void aSortPickedBeforeAnAreaIsDrawnKeepsTheDrawing() {
		MovingActivity activity = launch(3);
		// Drawing mode is entered before the sort is picked, so the sorted search must not replace
		// the drawing with map results.
		activity.findViewById(R.id.drawButton).performClick();
		shadowOf(activity).clickMenuItem(R.id.menu_sort);
		TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).getListView().performItemClick(null, 1, 1);
		assertEquals(activity.getString(R.string.Drawing_mode), records(activity));
		assertEquals(0, items(activity).size());
	}

	@Test
	public void theFooterRowOpensNoListing() {
		MovingActivity activity = launch(3);
		ListView lv = list(activity).getListView();
		// The footer is the last row; clicking it with its own view and id must start no activity.
		int footer = lv.getCount() - 1;
		lv.performItemClick(lv.getAdapter().getView(footer, null, lv), footer, lv.getItemIdAtPosition(footer));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void locateAfterAFailedLoadMoreKeepsTheRows() {
		MovingActivity activity = launch(3);
		locateAfterAFailedLoadMore(activity);
		// Locate keeps the two rows loaded before the failure and clears the check mark on the
		// first.
		assertEquals(2, items(activity).size());
		assertFalse(items(activity).get(0).checked);
	}

	@Test
	public void rowsCheckedBeforeTheListReloadsCannotBeCompared() {
		MovingActivity activity = launch(3);
		// Graças: rent 203 alone
		checkTwoThenSearch(activity, new LatLng(-8.0440, -34.8970));
		// the selection went with its rows: no compare of rows that are gone
		assertNull(activity.getWindow().getDecorView().findViewById(R.id.menu_compare));
	}
}
