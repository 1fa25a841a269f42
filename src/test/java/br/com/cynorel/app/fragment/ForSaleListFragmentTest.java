/*
 * Exercises the for-sale list, the section the launcher opens with: a map search narrowed to one
 * listing, the price filter, the range bar built in code, and two races, a filter saved while
 * drawing and an area searched while the next page loads. The filter() helper opens
 * ForSaleFilterActivity from the menu, sets, keeps or resets the price bar, and hands the screen's
 * result code back to the launcher through receiveResult, waiting for the search that follows.
 * footerText() is also used by ListSearchTestSupport to read the list's last row. tearDown clears
 * every saved filter value so each test starts unfiltered.
 */
package br.com.cynorel.app.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import br.com.cynorel.TestSupport;
import br.com.cynorel.app.ForSaleFilterActivity;
import br.com.cynorel.app.ForSaleViewActivity;
import br.com.cynorel.app.MovingActivity;
import br.com.cynorel.content.model.Realty;
import br.com.cynorel.content.preferences.ForSaleFilterPreferences;
import br.com.cynorel.lib.R;
import br.com.cynorel.view.RangeSeekBar;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.Arrays;
import java.util.List;

import static br.com.cynorel.app.fragment.ListSearchTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Homes for sale in the map's area; the filter rules (shared in kind by the three lists). */
@RunWith(RobolectricTestRunner.class)
public class ForSaleListFragmentTest {

	@Before
	public void setUp() {
		TestSupport.resetSingletons();
		TestSupport.awaitServer();
	}

	@After
	public void tearDown() {
		// the preferences object outlives the test's application
		ForSaleFilterPreferences.getInstance(RuntimeEnvironment.getApplication()).getEditor().clear().commit();
	}

	@Test
	public void searchHereShowsTheAreaListingsAsRowsAndMarkersThatOpenTheListing() {
		// launch(2) clicks no drawer item, since the launcher already opens on the for-sale
		// section.
		final MovingActivity activity = launch(2);
		GoogleMap map = map(activity);
		// Casa Forte, sale 105 alone at this zoom
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-8.0338, -34.9170), 16));
		search(activity, () -> activity.findViewById(R.id.searchMapButton).performClick());

		assertEquals(Arrays.asList(105L), ids(activity));
		assertEquals("1 imóvel encontrado", records(activity));
		assertEquals(1, map.getMarkers().size());
		Marker marker = map.getMarkers().get(0);
		// The marker sits at the listing's longitude, matching the camera target to within 1e-9
		// degrees.
		assertEquals(-34.9170, marker.getPosition().longitude, 1e-9);

		ShadowActivity shadow = shadowOf(activity);
		assertTrue(map.performMarkerClick(marker));
		map.performInfoWindowClick(marker);
		// Both the info window and the list row must open ForSaleViewActivity for sale 105.
		assertViewOf(105L, shadow.getNextStartedActivity());

		ListView lv = list(activity).getListView();
		lv.performItemClick(null, 1, lv.getAdapter().getItemId(1));
		assertViewOf(105L, shadow.getNextStartedActivity());
	}

	@Test
	public void filterSentLeavesOnlyTheRangeEmptyShowsTheTipAndResetBringsAllBack() {
		final MovingActivity activity = launch(2);
		// Count taken unfiltered, compared again after the reset.
		int all = items(activity).size();

		// price 200.000 to 500.000 (indexes of the filter's price table)
		filter(activity, 4, 7);
		// Six listings fall in the range, and each price is checked against both bounds,
		// inclusive.
		assertEquals(6, items(activity).size());
		for (Realty realty : items(activity)) {
			assertTrue(realty.price >= 200000 && realty.price <= 500000);
		}
		// One marker per filtered row.
		assertEquals(6, map(activity).getMarkers().size());

		// a saved range comes back unchanged (R$ 300.000 to R$ 1.500.000) and OK keeps the list
		filter(activity, 5, 13);
		List<Long> kept = ids(activity);
		// KEEP leaves the bar as the screen restored it, so its indexes must equal what was saved
		// and the rows must not change.
		RangeSeekBar price = filter(activity, KEEP, KEEP);
		assertEquals(5, price.getProgressMin());
		assertEquals(13, price.getProgressMax());
		assertEquals(kept, ids(activity));

		// from 20.000.000: nothing
		filter(activity, 18, 22);
		assertEquals(0, items(activity).size());
		// With no match, the bar shows the no-realty text and the footer starts with the tip.
		assertEquals(activity.getString(R.string.No_realty_found), records(activity));
		assertTrue(footerText(activity).startsWith("Nenhum imóvel encontrado nesta área."));

		// -1 taps the reset menu instead of moving the bar, which must bring back every listing.
		filter(activity, -1, -1);
		assertEquals(all, items(activity).size());
	}

	@Test
	public void aRangeBarMadeInCodeMeasuresAndDraws() {
		// A bare Activity hosts the bar, so it is built from code with no XML attributes.
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		RangeSeekBar bar = new RangeSeekBar(activity);
		FrameLayout layout = new FrameLayout(activity);
		layout.addView(bar);
		activity.setContentView(layout);
		// Exactly 400 px wide with an unspecified height, the bar must pick its own height, then
		// lay out and draw onto a 400 by 100 bitmap without throwing.
		bar.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
				View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		bar.layout(0, 0, 400, bar.getMeasuredHeight());
		bar.draw(new Canvas(Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888)));
		assertTrue(bar.getMeasuredHeight() > 0);
	}

	@Test
	public void aFilterSavedBeforeAnAreaIsDrawnKeepsTheDrawing() {
		final MovingActivity activity = launch(2);
		ReflectionHelpers.setField(list(activity), "maxResults", 5);
		// A first search with pages of 5 leaves a load more footer that drawing mode must drop.
		search(activity, () -> activity.findViewById(R.id.searchMapButton).performClick());
		activity.findViewById(R.id.drawButton).performClick();
		// Saving a filter while drawing must leave the bar in drawing mode with no rows.
		filter(activity, 4, 7);
		assertEquals(activity.getString(R.string.Drawing_mode), records(activity));
		assertEquals(0, items(activity).size());
		// the list's "load more" went with the list
		assertEquals("", footerText(activity));
	}

	@Test
	public void anAreaSearchedWhileTheNextPageLoadsShowsOnlyThatArea() {
		final MovingActivity activity = launch(2);
		ReflectionHelpers.setField(list(activity), "maxResults", 5);
		search(activity, () -> activity.findViewById(R.id.searchMapButton).performClick());
		ListView lv = list(activity).getListView();
		// Starts the next page and, without waiting, searches a smaller area; the late page must
		// add nothing to the new result.
		lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv).performClick();
		// Casa Forte, sale 105 alone
		map(activity).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-8.0338, -34.9170), 16));
		activity.findViewById(R.id.searchMapButton).performClick();
		// Waits on both the bar and the fragment's loaders, so a late page answer would already
		// have landed before the check.
		TestSupport.waitUntil(() -> !loading(activity) && !list(activity).getLoaderManager().hasRunningLoaders());
		assertEquals(Arrays.asList(105L), ids(activity));
		assertEquals(1, map(activity).getMarkers().size());
	}

	@Test
	public void locateAfterAFailedLoadMoreKeepsTheRows() {
		MovingActivity activity = launch(2);
		// Locate keeps the two rows loaded before the failure and clears the first one's check
		// mark.
		locateAfterAFailedLoadMore(activity);
		assertEquals(2, items(activity).size());
		assertFalse(items(activity).get(0).checked);
	}

	/**
	 * Tells filter() to leave the price bar untouched; -1 means reset, any other value is an index
	 * into the filter's price table.
	 */
	private static final int KEEP = -2;

	/** Opens the filter screen from the menu, sets the price bar (resets all, or keeps it) and saves. */
	private static RangeSeekBar filter(final MovingActivity activity, int priceMin, int priceMax) {
		// The menu item starts the filter screen for a result; its intent is reused both to build
		// that screen and to deliver the result.
		ShadowActivity shadow = shadowOf(activity);
		shadow.clickMenuItem(R.id.menu_filter);
		Intent intent = shadow.getNextStartedActivityForResult().intent;
		assertEquals(ForSaleFilterActivity.class.getName(), intent.getComponent().getClassName());
		ForSaleFilterActivity filter = Robolectric.buildActivity(ForSaleFilterActivity.class, intent).setup().get();
		RangeSeekBar price = (RangeSeekBar) filter.findViewById(R.id.priceSeek);
		if (priceMin == -1) {
			shadowOf(filter).clickMenuItem(R.id.menu_reset);
		} else if (priceMin != KEEP) {
			// The indexes are set on the bar directly rather than by dragging its thumbs.
			price.setProgressMax(priceMax);
			price.setProgressMin(priceMin);
		}
		filter.findViewById(R.id.okButton).performClick();
		// OK must finish the screen before its result code is passed back.
		assertTrue(filter.isFinishing());
		// Delivers the filter screen's result code, with no data, to the launcher, which searches
		// again; search() waits for it to end.
		search(activity, () -> shadow.receiveResult(intent, shadowOf(filter).getResultCode(), null));
		// Returned so a caller can read the bar as the screen showed it.
		return price;
	}

	/**
	 * Reads the last adapter row; a footer group with no children gives an empty string, meaning
	 * neither load more nor a tip is shown.
	 */
	static String footerText(MovingActivity activity) {
		ListView lv = list(activity).getListView();
		android.view.ViewGroup footer = (android.view.ViewGroup) lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv);
		return footer.getChildCount() == 0 ? "" : ((android.widget.TextView) footer.getChildAt(0)).getText().toString();
	}

	/**
	 * The intent must target ForSaleViewActivity and carry the id in the entityId extra, -1 if
	 * absent.
	 */
	private static void assertViewOf(long id, Intent intent) {
		assertEquals(ForSaleViewActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals(id, intent.getLongExtra("br.com.cynorel.entityId", -1));
	}
}
