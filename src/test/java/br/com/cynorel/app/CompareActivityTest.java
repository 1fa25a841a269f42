/*
 * Tests comparing favorites. Two favorites are created through FavoritesActivityTest.favorite, and
 * the main activity is launched and opens the favorites list from its drawer. Rows are selected by
 * tapping their thumbnails. The compare action first refuses a single selection with an alert,
 * then starts CompareActivity, whose table is checked for a label column plus one column per
 * favorite.
 */
package br.com.cynorel.app;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;

import br.com.cynorel.TestSupport;
import br.com.cynorel.app.fragment.FavoritesListFragment;
import br.com.cynorel.lib.R;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Favorites selected in the list are compared side by side. */
@RunWith(RobolectricTestRunner.class)
public class CompareActivityTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.awaitServer();
		// Runs before anything is launched, so the singletons are rebuilt with this test's
		// application.
		TestSupport.resetSingletons();
	}

	/** Taps the thumbnail of a row, which flips it to the check mark and selects it. */
	private static void select(ListView list, int row) {
		// Header views come before the data rows in the list's positions, so row 0 is at position
		// getHeaderViewsCount().
		int position = list.getHeaderViewsCount() + row;
		list.setSelection(position);
		shadowOf(Looper.getMainLooper()).idle();
		// Child views exist only for visible rows, so the adapter position is turned into a child
		// index by subtracting the first visible position.
		list.getChildAt(position - list.getFirstVisiblePosition()).findViewById(R.id.thumbView).performClick();
		// Runs a second of delayed main-looper work, such as the flip to the check mark, before
		// the next step.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
	}

	@Test
	public void selectedFavoritesAreComparedSideBySide() {
		FavoritesActivityTest.favorite(2, 101, "Apartamento nas Graças com varanda", 680000, 0, null);
		FavoritesActivityTest.favorite(1, 301, "Residencial Jardins das Graças", 650000, 0, null);
		final MovingActivity main = MovingActivityTest.launch();
		((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 4, 0);
		// The list loads on background threads, so the test waits for both the fragment swap and
		// the two rows.
		TestSupport.waitUntil(() -> MovingActivityTest.listFragment(main) instanceof FavoritesListFragment
				&& MovingActivityTest.rows(main) == 2);
		ListView list = MovingActivityTest.listFragment(main).getListView();

		// one alone is not compared
		select(list, 0);
		main.getWindow().getDecorView().findViewById(R.id.menu_compare).performClick();
		TestSupport.waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		assertEquals(main.getString(R.string.error_only_one_to_compare),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();

		select(list, 1);
		main.getWindow().getDecorView().findViewById(R.id.menu_compare).performClick();
		// Builds CompareActivity from the intent the compare action started.
		final CompareActivity compare = Robolectric.buildActivity(CompareActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		final TableLayout table = (TableLayout) compare.findViewById(R.id.tableLayout);
		// Rows are added after a background load, so the table is polled until it holds more than
		// the header row.
		TestSupport.waitUntil(() -> table.getChildCount() > 1);
		// the label column, then the favorites in list order
		TableRow header = (TableRow) table.getChildAt(0);
		assertEquals(3, header.getChildCount());
		assertEquals("Apartamento nas Graças com varanda", title(header, 1));
		assertEquals("Residencial Jardins das Graças", title(header, 2));
		// The first data row also has three cells: its label and one cell per favorite.
		assertEquals(3, ((TableRow) table.getChildAt(1)).getChildCount());
	}

	private static String title(TableRow header, int column) {
		android.view.ViewGroup cell = (android.view.ViewGroup) header.getChildAt(column);
		// Each header cell is a ViewGroup, and its second child holds the title text.
		return ((TextView) cell.getChildAt(1)).getText().toString();
	}
}
