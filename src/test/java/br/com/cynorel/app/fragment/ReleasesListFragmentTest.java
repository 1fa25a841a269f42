/*
 * Robolectric tests of the releases list, which is searched by map area and uses the static
 * helpers of ListSearchTestSupport to launch, search and read back rows, ids, markers and the
 * results bar. Tests move the camera or draw an area, run a search, and check the rows, markers
 * and what opens on a click. They also set the fragment's maxResults by reflection to force a
 * refused request or to split results into pages. They depend on the server holding release
 * listings 301 to 308.
 */
package br.com.cynorel.app.fragment;

import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import br.com.cynorel.TestSupport;
import br.com.cynorel.app.MovingActivity;
import br.com.cynorel.app.ReleasesViewActivity;
import br.com.cynorel.content.model.Release;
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

/** New releases in the map's area; a server error shown. */
@RunWith(RobolectricTestRunner.class)
public class ReleasesListFragmentTest {

	@Before
	public void setUp() {
		TestSupport.resetSingletons();
		TestSupport.awaitServer();
	}

	@Test
	public void searchHereShowsTheAreaListingsAsRowsAndMarkersThatOpenTheListing() {
		final MovingActivity activity = launch(1);
		// The first row is already a Release before any search, so the list loads on launch.
		assertTrue(items(activity).get(0) instanceof Release);
		GoogleMap map = map(activity);
		// Casa Forte Residence alone at this zoom
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-8.0328, -34.9205), 16));
		search(activity, () -> activity.findViewById(R.id.searchMapButton).performClick());

		assertEquals(Arrays.asList(304L), ids(activity));
		assertEquals("1 imóvel encontrado", records(activity));
		// One row gives one marker, so the markers follow the same results as the list.
		assertEquals(1, map.getMarkers().size());
		Marker marker = map.getMarkers().get(0);
		// performMarkerClick returns true only when the marker click is handled.
		assertTrue(map.performMarkerClick(marker));
		map.performInfoWindowClick(marker);
		assertEquals(ReleasesViewActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		ListView lv = list(activity).getListView();
		// Position 1, not 0, is used: with a single result, the row for 304 follows one leading
		// list entry, so index 0 would not reach it.
		lv.performItemClick(null, 1, lv.getAdapter().getItemId(1));
		// The default of -1 makes a missing extra fail the assertion instead of matching.
		assertEquals(304L, shadowOf(activity).getNextStartedActivity().getLongExtra("br.com.cynorel.entityId", -1));
	}

	@Test
	public void aServerErrorIsShownInTheResultsBarAndTheList() {
		final MovingActivity activity = launch(1);
		// a page size the server refuses (400)
		ReflectionHelpers.setField(list(activity), "maxResults", 0);
		search(activity, () -> activity.findViewById(R.id.searchMapButton).performClick());

		assertEquals(activity.getString(R.string.error_loading_realties), records(activity));
		assertEquals(0, items(activity).size());
		assertEquals(0, map(activity).getMarkers().size());
		// The bad-request message is shown in the footer, while the results bar shows the generic
		// loading error.
		assertEquals(activity.getString(R.string.error_bad_request), ForSaleListFragmentTest.footerText(activity));
	}

	@Test
	public void loadMoreInADrawnAreaAddsOnlyTheNextPages() {
		MovingActivity activity = launch(1);
		// pages of 5 for the eight releases listings inside the drawn area
		ReflectionHelpers.setField(list(activity), "maxResults", 5);
		List<Long> ids = drawAllAndLoadMore(activity);
		// The size of the set equals the size of the list only when no id was added twice.
		assertEquals(ids.toString(), new HashSet<Long>(ids).size(), ids.size());
		for (long id = 301; id <= 308; id++) {
			assertTrue(ids.contains(id));
		}
	}

	@Test
	public void locateAfterAFailedLoadMoreKeepsTheRows() {
		MovingActivity activity = launch(1);
		locateAfterAFailedLoadMore(activity);
		// The two rows loaded before the failed load more are still there after locating, and the
		// first is unchecked.
		assertEquals(2, items(activity).size());
		assertFalse(items(activity).get(0).checked);
	}

	@Test
	public void rowsCheckedBeforeTheListReloadsCannotBeCompared() {
		MovingActivity activity = launch(1);
		// Casa Forte Residence alone
		checkTwoThenSearch(activity, new LatLng(-8.0328, -34.9205));
		// the selection went with its rows: no compare of rows that are gone
		assertNull(activity.getWindow().getDecorView().findViewById(R.id.menu_compare));
	}
}
