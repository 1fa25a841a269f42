package br.com.cynorel.app.fragment;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

import br.com.cynorel.TestSupport;
import br.com.cynorel.app.MovingActivity;
import br.com.cynorel.content.model.Realty;
import br.com.cynorel.lib.R;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The launcher screen of the list searches, as their tests use it. */
public final class ListSearchTestSupport {

	private ListSearchTestSupport() {
	}

	/** Starts the launcher and selects the drawer section (1 releases, 2 for sale, 3 for rent). */
	public static MovingActivity launch(int drawerPosition) {
		final MovingActivity activity = Robolectric.buildActivity(MovingActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		// The launcher opens on the for-sale section, so position 2 needs no tap.
		if (drawerPosition != 2) {
			((ListView) activity.findViewById(R.id.left_drawer)).performItemClick(null, drawerPosition, 0);
		}
		// Waits until the first search has ended with at least one row.
		TestSupport.waitUntil(() -> !loading(activity) && items(activity).size() > 0);
		return activity;
	}

	public static ListFragment list(MovingActivity activity) {
		return (ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.listContainer);
	}

	public static GoogleMap map(MovingActivity activity) {
		return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	/** The listings shown as rows (header and footer left out). */
	public static List<Realty> items(MovingActivity activity) {
		List<Realty> items = new ArrayList<Realty>();
		ListFragment fragment = list(activity);
		// Empty while the fragment, its view or its adapter is not there yet, so waits can poll
		// from the first moment.
		if (fragment == null || fragment.getView() == null || fragment.getListView().getAdapter() == null) {
			return items;
		}
		ListView lv = fragment.getListView();
		// For example, one header, 5 rows and one footer give a count of 7, and the loop reads 1
		// to 5.
		for (int i = lv.getHeaderViewsCount(); i < lv.getAdapter().getCount() - lv.getFooterViewsCount(); i++) {
			items.add((Realty) lv.getAdapter().getItem(i));
		}
		return items;
	}

	public static List<Long> ids(MovingActivity activity) {
		List<Long> ids = new ArrayList<Long>();
		for (Realty realty : items(activity)) {
			ids.add(realty.id);
		}
		return ids;
	}

	/** The count in the results bar over the map. */
	public static String records(MovingActivity activity) {
		return ((TextView) activity.findViewById(R.id.recordsMapView)).getText().toString();
	}

	/** True while a search runs (its waiting text is in the results bar). */
	public static boolean loading(MovingActivity activity) {
		return records(activity).equals(activity.getString(R.string.Wait_Loading_Realties));
	}

	/** Runs a search and waits for its answer. */
	public static void search(MovingActivity activity, Runnable action) {
		action.run();
		// The wait only looks for the waiting text. The action must set that text before it
		// returns, or this returns at once.
		TestSupport.waitUntil(() -> !loading(activity));
	}

	/** Draws the map's frame around all of Recife's listings, then taps "load more" while it shows. */
	public static List<Long> drawAllAndLoadMore(MovingActivity activity) {
		map(activity).moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-8.06, -34.896), 11));
		View mapView = activity.getSupportFragmentManager().findFragmentById(R.id.map).getView();
		activity.findViewById(R.id.drawButton).performClick();
		ViewGroup layout = (ViewGroup) activity.findViewById(R.id.movingLayout);
		// Touches go to the view right after the map in the layout, the surface that takes the
		// drawing.
		final View finger = layout.getChildAt(layout.indexOfChild(mapView) + 1);
		// Minus 1 keeps the far corners inside the view.
		final int w = mapView.getWidth() - 1, h = mapView.getHeight() - 1;
		final int[][] path = { { 1, 1 }, { w, 1 }, { w, h }, { 1, h } };
		search(activity, () -> {
			// path.length + 1 events: DOWN on the first corner, MOVE on the other three, then UP
			// again on the last corner. The event times are 0 to 4 ms.
			for (int i = 0; i <= path.length; i++) {
				int[] p = path[Math.min(i, path.length - 1)];
				int action = i == 0 ? MotionEvent.ACTION_DOWN : i < path.length ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
				finger.dispatchTouchEvent(MotionEvent.obtain(0, i, action, p[0], p[1], 0));
			}
		});
		final ListView lv = list(activity).getListView();
		// At most 4 taps, and only while the footer reads Load_more. For example, 15 listings in
		// pages of 5 need 2 taps after the first page.
		for (int n = 0; n < 4 && ForSaleListFragmentTest.footerText(activity).equals(activity.getString(R.string.Load_more)); n++) {
			search(activity, () -> lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv).performClick());
		}
		return ids(activity);
	}

	/** Taps the thumbnail of a row, which flips it to the check mark and opens the action mode. */
	public static void select(MovingActivity activity, int row) {
		ListView lv = list(activity).getListView();
		int position = lv.getHeaderViewsCount() + row;
		lv.setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
		// The child index is relative to the first visible row, so setSelection and the idle must
		// come first.
		lv.getChildAt(position - lv.getFirstVisiblePosition()).findViewById(R.id.thumbView).performClick();
		// Idling one second lets the delayed work of the tap run before the next step.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	/** Taps a button of the action mode. */
	public static void action(MovingActivity activity, int id) {
		// Action mode buttons live in the window's decor view, not in the activity's content.
		activity.getWindow().getDecorView().findViewById(id).performClick();
	}

	/** Pages of 2; the first row checked, the next page fails (a page size the server refuses), locate. */
	public static void locateAfterAFailedLoadMore(MovingActivity activity) {
		// Pages of 2, so the first page leaves a "load more" footer.
		ReflectionHelpers.setField(list(activity), "maxResults", 2);
		search(activity, () -> activity.findViewById(R.id.searchMapButton).performClick());
		select(activity, 0);
		// A page size of 0, which the server refuses, so the next page fails.
		ReflectionHelpers.setField(list(activity), "maxResults", 0);
		final ListView lv = list(activity).getListView();
		lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv).performClick();
		// the footer's progress, then the error
		TestSupport.waitUntil(() -> ((ViewGroup) lv.getAdapter().getView(lv.getAdapter().getCount() - 1, null, lv)).getChildAt(0) instanceof TextView);
		assertEquals(activity.getString(R.string.error_bad_request), ForSaleListFragmentTest.footerText(activity));
		action(activity, R.id.menu_locate);
	}

	/** Checks the first two rows, then searches another area while the action mode is open. */
	public static void checkTwoThenSearch(MovingActivity activity, LatLng elsewhere) {
		select(activity, 0);
		select(activity, 1);
		map(activity).moveCamera(CameraUpdateFactory.newLatLngZoom(elsewhere, 16));
		search(activity, () -> activity.findViewById(R.id.searchMapButton).performClick());
	}
}
