/*
 * Drives the favorites flow end to end in Robolectric, using MovingActivityTest's static helpers
 * to reach the main screen's list, drawer and map. In the first test a listing is starred and
 * rated, checked in the favorites section with its marker, and then deleted through the confirm
 * dialog. The second test inserts a row straight into the provider and edits it across a recreate.
 * The third test inserts three rows and sorts and filters them. Robolectric starts no activity by
 * itself, so each next screen is built by hand from the intent its caller recorded. The provider
 * and the app's singletons are shared between tests, and setUp runs around every test to reset
 * them.
 */
package br.com.cynorel.app;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import br.com.cynorel.TestSupport;
import br.com.cynorel.app.fragment.FavoritesListFragment;
import br.com.cynorel.content.Moving;
import br.com.cynorel.content.model.Favorite;
import br.com.cynorel.content.model.ForSale;
import br.com.cynorel.content.preferences.FavoritesFilterPreferences;
import br.com.cynorel.lib.R;
import com.google.android.gms.maps.GoogleMap;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** Favorites added from a listing, listed with their markers, filtered, sorted, deleted. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesActivityTest {

	@Before
	@After
	public void setUp() throws Exception {
		TestSupport.awaitServer();
		TestSupport.resetSingletons();
	}

	/** Drops the app's preference singletons, which keep the preferences of the first context. */
	@Test
	public void listingAddedToFavoritesIsListedAndDeleted() {
		// launch() starts MovingActivity with the launcher intent, which opens on the for-sale
		// section.
		final MovingActivity main = MovingActivityTest.launch();
		TestSupport.waitUntil(() -> MovingActivityTest.rows(main) > 0);
		ForSale listing = (ForSale) MovingActivityTest.firstItem(main);
		ListView results = MovingActivityTest.listFragment(main).getListView();
		// The position is the header count, so the click hits the first data row, which is the
		// item firstItem just returned; the view is null and the id is 0.
		results.performItemClick(null, results.getHeaderViewsCount(), 0);

		// The intent the main screen recorded for the click is used to build the listing screen.
		final ForSaleViewActivity view = Robolectric.buildActivity(ForSaleViewActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		// The menu is only used once loaded is true; the unknown-id test in MovingViewActivityTest
		// shows the menu refusing actions while it is false.
		TestSupport.waitUntil(() -> view.loaded);
		shadowOf(view).clickMenuItem(R.id.menu_favorite);
		final FavoritesActivity favorite = Robolectric.buildActivity(FavoritesActivity.class,
				shadowOf(view).getNextStartedActivity()).setup().get();
		// Waits for the editor's loaders to finish, so the stored favorite is in the form before
		// its rating is changed.
		TestSupport.waitUntil(() -> !favorite.getSupportLoaderManager().hasRunningLoaders());
		((RatingBar) favorite.findViewById(R.id.evaluationRating)).setRating(4f);
		// Leaving through Up keeps the rating of 4, which is read back later when the same
		// favorite is opened again.
		shadowOf(favorite).clickMenuItem(android.R.id.home);

		ListView drawer = (ListView) main.findViewById(R.id.left_drawer);
		// Drawer position 4 selects the favorites section, which the next wait confirms by the
		// fragment's type.
		drawer.performItemClick(null, 4, 0);
		TestSupport.waitUntil(() -> MovingActivityTest.listFragment(main) instanceof FavoritesListFragment
				&& MovingActivityTest.rows(main) > 0);
		Favorite row = (Favorite) MovingActivityTest.firstItem(main);
		// The favorite row points back at the listing that was starred: its entityId equals the
		// listing's id.
		assertEquals(listing.id, row.entityId);
		GoogleMap map = MovingActivityTest.map(main);
		// One favorite gives one marker; map is kept so the same GoogleMap can be checked after
		// the delete.
		assertEquals(1, map.getMarkers().size());

		// the row opens the listing again, whose star opens the stored favorite to delete it
		ListView favorites = MovingActivityTest.listFragment(main).getListView();
		// The favorite row opens the listing screen again, built from the recorded intent as
		// before.
		favorites.performItemClick(null, favorites.getHeaderViewsCount(), 0);
		final ForSaleViewActivity again = Robolectric.buildActivity(ForSaleViewActivity.class,
				shadowOf(main).getNextStartedActivity()).setup().get();
		TestSupport.waitUntil(() -> again.loaded);
		shadowOf(again).clickMenuItem(R.id.menu_favorite);
		final FavoritesActivity stored = Robolectric.buildActivity(FavoritesActivity.class,
				shadowOf(again).getNextStartedActivity()).setup().get();
		// Waiting for the rating to read 4 also waits for the load, and it proves the earlier edit
		// was stored.
		TestSupport.waitUntil(() -> ((RatingBar) stored.findViewById(R.id.evaluationRating)).getRating() == 4f);
		shadowOf(stored).clickMenuItem(R.id.menu_delete);
		// The confirmation is a DialogFragment tagged "confirm" that is shown asynchronously,
		// hence the wait before it is looked up.
		TestSupport.waitUntil(() -> stored.getSupportFragmentManager().findFragmentByTag("confirm") != null);
		DialogFragment ask = (DialogFragment) stored.getSupportFragmentManager().findFragmentByTag("confirm");
		((AlertDialog) ask.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// The editor finishes after the delete; only after that does the main list drop to zero
		// rows.
		TestSupport.waitUntil(stored::isFinishing);
		TestSupport.waitUntil(() -> MovingActivityTest.rows(main) == 0);
		// favorites is the list view taken before the delete; its recordsView shows the empty-list
		// text once no row is left.
		TextView records = (TextView) favorites.findViewById(R.id.recordsView);
		assertEquals(main.getString(R.string.No_favorite_found), records.getText().toString());
		assertEquals(0, map.getMarkers().size());
	}

	@Test
	public void aNewFavoriteEditedAfterARotationStaysNew() {
		// The inserted row has syncStatus 1, is not visited and has no evaluation; the returned
		// uri addresses that one row.
		Uri uri = favorite(2, 104, "Casa no Recife Antigo", 450000, 0, null);
		// The row's uri is the intent data, so the activity edits that stored favorite.
		final ActivityController<FavoritesActivity> controller = Robolectric.buildActivity(FavoritesActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), FavoritesActivity.class).setData(uri)).setup();
		TestSupport.waitUntil(() -> !controller.get().getSupportLoaderManager().hasRunningLoaders());
		// recreate destroys the activity and builds it again with its saved state, the way a
		// rotation does.
		FavoritesActivity rotated = controller.recreate().get();
		((RatingBar) rotated.findViewById(R.id.evaluationRating)).setRating(3f);
		// Back leaves the editor with the new rating, and the row is then read straight from the
		// provider.
		rotated.onBackPressed();
		Cursor row = rotated.getContentResolver().query(uri, new String[] { "syncStatus" }, null, null, null);
		row.moveToFirst();
		// 1 is the syncStatus that favorite() wrote; the edit after the recreate must leave it at
		// that value.
		assertEquals(1, row.getInt(0));
		row.close();
	}

	/** A favorite row as ForSaleViewActivity.insertFavorite stores it, with visit data. */
	static Uri favorite(int entity, long entityId, String title, double price, int visited, Float evaluation) {
		Context context = RuntimeEnvironment.getApplication();
		ContentValues values = new ContentValues();
		values.put("entity", entity);
		values.put("entityId", entityId);
		values.put("title", title);
		// All rows share one fixed point near Recife, so every inserted favorite gets a marker in
		// the same place.
		values.put("latitude", -8.04);
		values.put("longitude", -34.90);
		values.put("price", price);
		values.put("visited", visited);
		// evaluation may be null, as for an unvisited favorite; ContentValues stores it as a null
		// column value.
		values.put("visitEvaluation", evaluation);
		values.put("visitNotified", 0);
		values.put("syncStatus", 1);
		return context.getContentResolver().insert(Moving.FavoriteDB.getContentUri(context), values);
	}

	/**
	 * Joins the titles of the shown data rows, each followed by ";": rows A, B give "A;B;" and an
	 * empty list gives "". Comparing the whole string checks both which rows are shown and their
	 * order.
	 */
	private static String titles(MovingActivity main) {
		ListView list = MovingActivityTest.listFragment(main).getListView();
		String titles = "";
		// rows() already excludes header and footer views, so the loop reads exactly the data rows
		// after the headers.
		for (int i = 0; i < MovingActivityTest.rows(main); i++) {
			titles += ((Favorite) list.getAdapter().getItem(list.getHeaderViewsCount() + i)).title + ";";
		}
		return titles;
	}

	/** The intent of the activity of this class that the activity started last. */
	static Intent started(android.app.Activity activity, Class<?> started) {
		Intent intent;
		do {
			// Each call removes one intent from the shadow's queue, so intents for other
			// activities are dropped; if the queue runs out the call returns null and getComponent
			// throws.
			intent = shadowOf(activity).getNextStartedActivity();
		} while (!intent.getComponent().getClassName().equals(started.getName()));
		return intent;
	}

	@Test
	public void filterAndSortNarrowAndOrderTheFavorites() {
		// Three favorites: visited and rated 4 at 900000, visited and rated 2 at 680000, and
		// unvisited with no rating at 150000.
		favorite(2, 101, "Casa em Casa Forte", 900000, 1, 4f);
		favorite(2, 102, "Apartamento nas Graças", 680000, 1, 2f);
		favorite(2, 103, "Kitnet na Boa Vista", 150000, 0, null);
		final MovingActivity main = MovingActivityTest.launch();
		((ListView) main.findViewById(R.id.left_drawer)).performItemClick(null, 4, 0);
		// The first order is alphabetical by title, not the insertion order 101, 102, 103.
		TestSupport.waitUntil(() -> titles(main).equals("Apartamento nas Graças;Casa em Casa Forte;Kitnet na Boa Vista;"));

		// sort by the highest price
		shadowOf(main).clickMenuItem(R.id.menu_sort);
		// The sort choices are an AlertDialog inside a DialogFragment tagged "dialog".
		TestSupport.waitUntil(() -> main.getSupportFragmentManager().findFragmentByTag("dialog") != null);
		AlertDialog sort = (AlertDialog) ((DialogFragment) main.getSupportFragmentManager()
				.findFragmentByTag("dialog")).getDialog();
		// Choice 2 orders by price, highest first: 900000, 680000, 150000, which gives Casa,
		// Apartamento, Kitnet.
		sort.getListView().performItemClick(null, 2, 2);
		TestSupport.waitUntil(() -> titles(main).equals("Casa em Casa Forte;Apartamento nas Graças;Kitnet na Boa Vista;"));

		// only visited ones rated 3 or more
		shadowOf(main).clickMenuItem(R.id.menu_filter);
		Intent started = started(main, FavoritesFilterActivity.class);
		FavoritesFilterActivity filter = Robolectric.buildActivity(FavoritesFilterActivity.class, started).setup().get();
		// Visited plus a minimum rating of 3 leaves only Casa (rated 4): Apartamento is rated 2
		// and Kitnet was never visited.
		filter.findViewById(R.id.visitedRadio).performClick();
		((RatingBar) filter.findViewById(R.id.evaluationMinRating)).setRating(3f);
		filter.findViewById(R.id.okButton).performClick();
		// The result is handed back by hand with null data, so the main screen gets only the
		// result code and the chosen filter must reach it some other way than the result intent.
		shadowOf(main).receiveResult(started, shadowOf(filter).getResultCode(), null);
		TestSupport.waitUntil(() -> titles(main).equals("Casa em Casa Forte;"));
		// The markers follow the filter: only the one remaining favorite has a marker.
		assertEquals(1, MovingActivityTest.map(main).getMarkers().size());
	}
}
