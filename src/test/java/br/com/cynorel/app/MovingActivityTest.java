package br.com.cynorel.app;

import android.content.Intent;
import android.support.v4.app.ListFragment;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import br.com.cynorel.TestSupport;
import br.com.cynorel.app.fragment.ForRentListFragment;
import br.com.cynorel.app.fragment.ForSaleListFragment;
import br.com.cynorel.content.model.ForRent;
import br.com.cynorel.content.model.ForSale;
import br.com.cynorel.lib.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 1: the launcher screen, its drawer and the list section it selects. */
@RunWith(RobolectricTestRunner.class)
public class MovingActivityTest {

	@Before
	public void setUp() {
		TestSupport.awaitServer();
	}

	@Test
	public void launcherSearchesTheMapAreaAndADrawerSectionSearchesAgain() {
		final MovingActivity activity = Robolectric.buildActivity(MovingActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		assertTrue(listFragment(activity) instanceof ForSaleListFragment);
		TestSupport.waitUntil(() -> rows(activity) > 0);
		assertTrue(firstItem(activity) instanceof ForSale);
		assertEquals(activity.getString(R.string.For_sales), activity.getSupportActionBar().getTitle());

		ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
		// position 3: header, Releases, For sale, For rent
		drawer.performItemClick(null, 3, 0);
		TestSupport.waitUntil(() -> listFragment(activity) instanceof ForRentListFragment && rows(activity) > 0);
		assertTrue(firstItem(activity) instanceof ForRent);
		assertEquals(activity.getString(R.string.For_rents), activity.getSupportActionBar().getTitle());
	}

	static ListFragment listFragment(MovingActivity activity) {
		return (ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.listContainer);
	}

	static int rows(MovingActivity activity) {
		ListFragment fragment = listFragment(activity);
		if (fragment == null || fragment.getView() == null || fragment.getListView().getAdapter() == null) {
			return 0;
		}
		ListView list = fragment.getListView();
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	static Object firstItem(MovingActivity activity) {
		ListView list = listFragment(activity).getListView();
		return list.getAdapter().getItem(list.getHeaderViewsCount());
	}
}
