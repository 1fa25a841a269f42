/*
 * Robolectric tests of NeighborhoodActivity, opened with the intent that a listing's map tab
 * starts. Choosing a category in the toolbar spinner searches for places around the listing. The
 * results fill both the list and the map markers, and one marker always stays for the listing. A
 * sort menu reorders the rows, and a later category replaces the earlier results. The static
 * helpers fromMapTab, rows, venue and find are shared with the route test; rows and venue skip the
 * list's headers and footers.
 */
package br.com.cynorel.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.Spinner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import br.com.cynorel.TestSupport;
import br.com.cynorel.app.fragment.MovingViewMapFragment;
import br.com.cynorel.lib.R;
import br.com.cynorel.social.FoursquareVenue;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Places around a listing, by category. */
@RunWith(RobolectricTestRunner.class)
public class NeighborhoodActivityTest {

	@Before
	public void setUp() {
		// Each test starts from fresh singletons, and then waits for the server the searches
		// query.
		TestSupport.resetSingletons();
		TestSupport.awaitServer();
	}

	@Test
	public void placesOfTheChosenCategoryAroundTheListing() {
		// rent 202, Boa Vista: two theatres within 1 km, no place to eat
		final NeighborhoodActivity activity = Robolectric.buildActivity(NeighborhoodActivity.class,
				fromMapTab(202, R.id.neighborhoodText)).setup().get();
		final ListView list = (ListView) activity.findViewById(android.R.id.list);
		final GoogleMap map = ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		// Before any category is chosen, the only marker is the listing's own.
		assertEquals(1, map.getMarkers().size());

		Spinner categories = find((ViewGroup) activity.findViewById(R.id.toolbar), Spinner.class);
		// Spinner position 2 is the category the test expects to hold the two theatres; selecting
		// it starts the search.
		categories.setSelection(2);
		// Results arrive asynchronously, so the test polls until both rows are in.
		TestSupport.waitUntil(() -> rows(list) == 2);
		assertEquals("Teatro de Santa Isabel", venue(list, 0).name);
		assertEquals("Teatro do Parque", venue(list, 1).name);
		// The distance text is awaited on its own, as it may appear after the rows do.
		TestSupport.waitUntil(() -> MovingViewActivityTest.hasText(list, "176 metros"));
		assertTrue(MovingViewActivityTest.hasText(list, "2 locais encontrados"));
		// There are three markers: the listing's plus one for each of the two venues found.
		assertEquals(3, map.getMarkers().size());

		// sort by the nearest
		shadowOf(activity).clickMenuItem(R.id.menu_sort);
		TestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
		// Item 2 of the sort dialog orders by distance, which moves the nearer theatre to the top.
		shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
		assertEquals("Teatro do Parque", venue(list, 0).name);

		// another category searches again: nothing to eat nearby
		categories.setSelection(1);
		// The empty-result text replaces the rows, and the map drops back to the listing's marker
		// alone, so earlier results are cleared rather than kept.
		TestSupport.waitUntil(() -> MovingViewActivityTest.hasText(list, activity.getString(R.string.No_place_found)));
		assertEquals(0, rows(list));
		assertEquals(1, map.getMarkers().size());
	}

	@Test
	public void aCategoryPickedWhileAnotherIsSearchedIsTheOneShown() {
		final NeighborhoodActivity activity = Robolectric.buildActivity(NeighborhoodActivity.class,
				fromMapTab(202, R.id.neighborhoodText)).setup().get();
		final ListView list = (ListView) activity.findViewById(android.R.id.list);
		Spinner categories = find((ViewGroup) activity.findViewById(R.id.toolbar), Spinner.class);
		List<Runnable> held = new ArrayList<>();
		// Every AsyncTask is queued in the list instead of run, so both searches are pending
		// before either finishes.
		ShadowPausedAsyncTask.overrideExecutor(held::add);
		categories.setSelection(2);
		// Idling the main looper lets the spinner's listener run and queue its search.
		shadowOf(Looper.getMainLooper()).idle();
		categories.setSelection(1);
		shadowOf(Looper.getMainLooper()).idle();
		// Held tasks run in the order they were queued, so the earlier search for category 2
		// completes first; the list must still end on the later pick, which has no places.
		held.forEach(Runnable::run);
		TestSupport.waitUntil(() -> MovingViewActivityTest.hasText(list, activity.getString(R.string.No_place_found)));
		assertEquals(0, rows(list));
	}

	/** The intent that a listing's map tab starts from the view with the given id. */
	static Intent fromMapTab(long rentId, int viewId) {
		// Opens the rent listing with this id through the shared helper; the pager is then moved
		// to page 1, the map tab.
		final ForRentViewActivity listing = MovingViewActivityTest.open(ForRentViewActivity.class, 3, rentId);
		((ViewPager) listing.findViewById(R.id.pager)).setCurrentItem(1);
		MovingViewMapFragment mapTab = MovingViewActivityTest.fragment(listing, MovingViewMapFragment.class);
		mapTab.getView().findViewById(viewId).performClick();
		// Under Robolectric the click does not start the next activity, so the intent it would
		// start is taken from the shadow and returned.
		return shadowOf(listing).getNextStartedActivity();
	}

	static int rows(ListView list) {
		// A null adapter counts as zero rows. Headers and footers are subtracted, so an adapter of
		// 3 items with one header gives 2 rows.
		return list.getAdapter() == null ? 0 : list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	static FoursquareVenue venue(ListView list, int row) {
		// Offsets by the header count so that row 0 is the first venue, not a header.
		return (FoursquareVenue) list.getAdapter().getItem(list.getHeaderViewsCount() + row);
	}

	static <V extends View> V find(ViewGroup group, Class<V> type) {
		return MovingViewActivityTest.find(group, type);
	}
}
