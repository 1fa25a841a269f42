/*
 * Tests the launcher screen: the sections its drawer selects, the entries that open other screens,
 * first-run behaviour, the map type, the my-location button, the map help and view links. The
 * static helpers at the end are also used by other test classes in this package to launch the
 * screen and read its list section and map. rows() returns 0 until a list exists, so these helpers
 * can be polled inside waitUntil. Each test starts from setUp's server wait and singleton reset.
 */
package br.com.cynorel.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.ListFragment;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.widget.Toolbar;
import android.view.Gravity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.gcm.GoogleCloudMessaging;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;

import br.com.cynorel.TestSupport;
import br.com.cynorel.app.agent.AgentContactActivity;
import br.com.cynorel.app.agent.AgentViewActivity;
import br.com.cynorel.app.extras.MovingListContract;
import br.com.cynorel.app.user.UserViewActivity;
import br.com.cynorel.app.fragment.ForRentListFragment;
import br.com.cynorel.app.fragment.ForSaleListFragment;
import br.com.cynorel.content.model.ForRent;
import br.com.cynorel.content.model.ForSale;
import br.com.cynorel.content.model.Realty;
import br.com.cynorel.content.preferences.MovingPreferences;
import br.com.cynorel.lib.R;
import br.com.cynorel.utils.AppUtils;
import br.com.cynorel.view.LoadingPageView;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The launcher screen, its drawer and the list section it selects. */
@RunWith(RobolectricTestRunner.class)
public class MovingActivityTest {

	@Before
	public void setUp() throws Exception {
		TestSupport.awaitServer();
		TestSupport.resetSingletons();
	}

	@Test
	public void launcherSearchesTheMapAreaAndADrawerSectionSearchesAgain() {
		final MovingActivity activity = Robolectric.buildActivity(MovingActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
		assertTrue(listFragment(activity) instanceof ForSaleListFragment);
		TestSupport.waitUntil(() -> rows(activity) > 0);
		assertTrue(firstItem(activity) instanceof ForSale);
		assertEquals(activity.getString(R.string.For_sales), activity.getSupportActionBar().getTitle());

		// the toolbar's drawer button opens the drawer (closed first: the first run opens it)
		DrawerLayout drawerLayout = (DrawerLayout) activity.findViewById(R.id.drawer_layout);
		// Running the main looper for a second lets the first-run drawer opening happen before the
		// drawer is closed.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// animate=false closes the drawer at once, so the toolbar button's click is what opens it.
		drawerLayout.closeDrawer(Gravity.LEFT, false);
		navigationButton(activity).performClick();
		// the drawer slides in as the layout is drawn
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		// computeScroll advances the drawer's slide one step, after which isDrawerVisible sees it
		// on screen.
		drawerLayout.computeScroll();
		assertTrue(drawerLayout.isDrawerVisible(Gravity.LEFT));

		ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
		// position 3: header, Releases, For sale, For rent
		drawer.performItemClick(null, 3, 0);
		// The for-rent section is in place only once both the fragment's type and its loaded rows
		// are right.
		TestSupport.waitUntil(() -> listFragment(activity) instanceof ForRentListFragment && rows(activity) > 0);
		assertTrue(firstItem(activity) instanceof ForRent);
		assertEquals(activity.getString(R.string.For_rents), activity.getSupportActionBar().getTitle());
	}

	@Test
	public void drawerItemsOpenTheirScreensAndAboutShowsTheVersion() {
		MovingActivity activity = launch();
		ListView drawer = (ListView) activity.findViewById(R.id.left_drawer);
		// Drains the queue of started intents, so each getNextStartedActivity below returns the
		// intent for that click.
		while (shadowOf(activity).getNextStartedActivity() != null) {
			// drops what the start itself opened
		}
		// Pairs of a drawer title and the activity it opens; positions are looked up by title, so
		// the drawer's order does not matter here.
		Object[][] items = {
				{ R.string.Register, RegisterRealtyActivity.class },
				{ R.string.User_Account, UserViewActivity.class },
				{ R.string.Notifications, NotificationActivity.class },
				{ R.string.Agent_Account, AgentViewActivity.class },
				{ R.string.Contacts, AgentContactActivity.class },
				{ R.string.Settings, SettingsActivity.class },
				{ R.string.About, AboutActivity.class } };
		Intent opened = null;
		for (Object[] item : items) {
			drawer.performItemClick(null, position(drawer, activity.getString((Integer) item[0])), 0);
			// After the loop, opened holds the last intent, the one for AboutActivity, which is
			// built further down.
			opened = shadowOf(activity).getNextStartedActivity();
			assertEquals(((Class<?>) item[1]).getName(), opened.getComponent().getClassName());
		}
		// the rows with a count have their own view type
		assertEquals(2, drawer.getAdapter().getItemViewType(position(drawer, activity.getString(R.string.Notifications))));
		assertEquals(1, drawer.getAdapter().getItemViewType(position(drawer, activity.getString(R.string.Magazine))));
		drawer.performItemClick(null, position(drawer, activity.getString(R.string.Magazine)), 0);
		Intent magazine = shadowOf(activity).getNextStartedActivity();
		// Magazine opens an external ACTION_VIEW for the resource url instead of an activity of
		// the app, and the list section stays unchanged.
		assertEquals(Intent.ACTION_VIEW, magazine.getAction());
		assertEquals(activity.getString(R.string.magazine_url), magazine.getDataString());
		// the list section stays as it was
		assertTrue(listFragment(activity) instanceof ForSaleListFragment);

		AboutActivity about = Robolectric.buildActivity(AboutActivity.class, opened).setup().get();
		assertEquals("Versão 1.0", ((TextView) about.findViewById(R.id.versionText)).getText().toString());
		// titled by its drawer row, with an Up button that closes it
		assertEquals(about.getString(R.string.About), about.getSupportActionBar().getTitle());
		// On AboutActivity the toolbar's first ImageButton is the Up button, and clicking it
		// finishes the screen.
		navigationButton(about).performClick();
		assertTrue(about.isFinishing());
	}

	@Test
	public void firstRunSuggestsLocationOpensTheDrawerAndRegistersWithGcmOnce() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		MovingPreferences prefs = MovingPreferences.getInstance(app);
		// The id GCM returns for the project number is the value the first launch must end up
		// storing.
		String regid = GoogleCloudMessaging.getInstance(app).register(app.getString(R.string.google_project_number));
		ShadowLocationManager location = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
		// GPS is turned off so that the first launch offers the turnOnLocation dialog.
		location.setProviderEnabled(LocationManager.GPS_PROVIDER, false);

		MovingActivity first = launch();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNotNull(first.getSupportFragmentManager().findFragmentByTag("turnOnLocation"));
		assertTrue(((DrawerLayout) first.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.LEFT));
		// stored only once storeDevice has been answered by the server
		TestSupport.waitUntil(() -> regid.equals(prefs.getGCMRegistrationId()));
		// The app version is stored with the id; the later version check compares against it.
		assertEquals(AppUtils.getAppVersionCode(app), prefs.getAppVersion());

		// next start: registered for this version, location on
		prefs.getEditor().putString("gcmRegistrationId", "registrado").commit();
		location.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		MovingActivity second = launch();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertNull(second.getSupportFragmentManager().findFragmentByTag("turnOnLocation"));
		assertFalse(((DrawerLayout) second.findViewById(R.id.drawer_layout)).isDrawerOpen(Gravity.LEFT));
		// Pending serial tasks are run first, so a registration the launch might start has
		// finished before the id is checked.
		TestSupport.flushSerialAsyncTasks();
		assertEquals("registrado", prefs.getGCMRegistrationId());

		// after an update of the app the id is made and sent again
		prefs.getEditor().putInt("appVersion", AppUtils.getAppVersionCode(app) - 1).commit();
		launch();
		TestSupport.waitUntil(() -> regid.equals(prefs.getGCMRegistrationId()));
	}

	@Test
	public void mapTypeChosenInTheMenuIsAppliedAndUsedAtTheNextStart() {
		MovingActivity activity = launch();
		shadowOf(activity).clickMenuItem(R.id.menu_maptype);
		shadowOf(Looper.getMainLooper()).idle();
		// Choice 1 of the map-type dialog gives map type 2, which is applied to the map, stored in
		// the preferences and used by a new launch.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(2, map(activity).getMapType());
		assertEquals(2, MovingPreferences.getInstance(activity).getMapType());
		assertEquals(2, map(launch()).getMapType());
	}

	@Test
	public void myLocationButtonMovesTheMapThereAndSearchesAgain() {
		MovingActivity activity = launch();
		TestSupport.waitUntil(() -> rows(activity) > 0);
		Location place = new Location(LocationManager.GPS_PROVIDER);
		place.setLatitude(-8.0462);
		place.setLongitude(-34.8992);
		// The last known GPS position is set only after the list has loaded, so the button's
		// search is a second one.
		shadowOf((LocationManager) activity.getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, place);

		// The click moves the camera right away; the target is asserted without waiting.
		activity.findViewById(R.id.myLocationButton).performClick();
		LatLng target = map(activity).getCameraPosition().target;
		assertEquals(-8.0462, target.latitude, 1e-6);
		assertEquals(-34.8992, target.longitude, 1e-6);
		// the list is searched again in the area around it
		LatLngBounds bounds = ((MovingListContract) listFragment(activity)).getMapBounds();
		assertTrue(contains(bounds, target));
		// The new search is done when there are rows and every one of them lies inside the bounds
		// the list searched.
		TestSupport.waitUntil(() -> rows(activity) > 0 && allInside(activity, bounds));
	}

	/**
	 * Returns true for an empty list, which is why callers also require rows > 0; it stops at the
	 * first row outside the bounds.
	 */
	static boolean allInside(MovingActivity activity, LatLngBounds bounds) {
		ListView list = listFragment(activity).getListView();
		for (int i = list.getHeaderViewsCount(); i < list.getHeaderViewsCount() + rows(activity); i++) {
			Realty item = (Realty) list.getAdapter().getItem(i);
			// Every data row is a Realty with a latitude and a longitude; contains() counts points
			// on the edges as inside.
			if (!contains(bounds, new LatLng(item.latitude, item.longitude))) {
				return false;
			}
		}
		return true;
	}

	@Test
	public void mapHelpShowsOnceWhenTheMapIsOpened() {
		MovingActivity activity = launch();
		while (shadowOf(activity).getNextStartedActivity() != null) {
			// drops what the start itself opened
		}
		// Opening the map starts HelpActivity with HELP_MAP_FUNCTIONS under the
		// "br.com.cynorel.data" extra after a delay, so the looper runs for two seconds.
		activity.mapOpen();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		Intent help = shadowOf(activity).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
		assertEquals(HelpActivity.HELP_MAP_FUNCTIONS, help.getIntExtra("br.com.cynorel.data", 0));
		HelpActivity shown = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
		shown.findViewById(R.id.okButton).performClick();
		assertTrue(shown.isFinishing());

		activity.mapClose();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		// A second open of the map starts nothing, so the help is shown once.
		activity.mapOpen();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void aTapOnTheListFooterOnceAllRowsAreShownDoesNothing() {
		MovingActivity activity = launch();
		TestSupport.waitUntil(() -> rows(activity) > 0);
		ListView list = listFragment(activity).getListView();
		// The adapter's last position is the footer, a LoadingPageView; getView builds it with no
		// view to recycle.
		LoadingPageView footer = (LoadingPageView) list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list);
		// With every row shown the footer has no children, and a tap does not add any.
		assertEquals(0, footer.getChildCount());
		footer.performClick();
		assertEquals(0, footer.getChildCount());
	}

	@Test
	public void aViewLinkWithAnEntityThatIsNotANumberOrWithoutIdOpensNoListing() {
		// One link has a non-numeric entity and the other has no entityId; neither may start
		// ForSaleViewActivity.
		for (String link : new String[] { "http://www.homes.example/imovel?entity=venda&entityId=101",
				"http://www.homes.example/imovel?entity=2" }) {
			MovingActivity activity = Robolectric.buildActivity(MovingActivity.class,
					new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
			Intent started;
			// Every started intent is drained and checked, not just the first.
			while ((started = shadowOf(activity).getNextStartedActivity()) != null) {
				assertFalse(ForSaleViewActivity.class.getName().equals(started.getComponent().getClassName()));
			}
		}
	}

	/**
	 * Each call builds and sets up a new MovingActivity with the launcher intent.
	 */
	static MovingActivity launch() {
		return Robolectric.buildActivity(MovingActivity.class,
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup().get();
	}

	/** The button at the start of the activity's toolbar (drawer or Up). */
	static View navigationButton(Activity activity) {
		Toolbar toolbar = (Toolbar) activity.findViewById(R.id.toolbar);
		// Returns the toolbar's first ImageButton child, the drawer or Up button, and fails the
		// test if there is none.
		for (int i = 0; i < toolbar.getChildCount(); i++) {
			if (toolbar.getChildAt(i) instanceof ImageButton) {
				return toolbar.getChildAt(i);
			}
		}
		throw new AssertionError("no navigation button");
	}

	static GoogleMap map(MovingActivity activity) {
		return ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	static boolean contains(LatLngBounds bounds, LatLng point) {
		// Inclusive on all four edges: with southwest (-8.1, -34.95) and northeast (-8.0, -34.85),
		// the point (-8.0, -34.9) is inside.
		return bounds.southwest.latitude <= point.latitude && point.latitude <= bounds.northeast.latitude
				&& bounds.southwest.longitude <= point.longitude && point.longitude <= bounds.northeast.longitude;
	}

	static int position(ListView drawer, String title) {
		for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
			// Drawer items are compared to the title with equals, so only an item equal to that
			// String matches; an unmatched title fails the test.
			if (title.equals(drawer.getAdapter().getItem(i))) {
				return i;
			}
		}
		throw new AssertionError("no drawer item " + title);
	}

	/** The app's singletons keep the preferences of the first context: each test starts a new application. */
	static ListFragment listFragment(MovingActivity activity) {
		return (ListFragment) activity.getSupportFragmentManager().findFragmentById(R.id.listContainer);
	}

	static int rows(MovingActivity activity) {
		ListFragment fragment = listFragment(activity);
		// Returns 0 while there is no list fragment, no view or no adapter yet, so waitUntil can
		// poll it from the first moment.
		if (fragment == null || fragment.getView() == null || fragment.getListView().getAdapter() == null) {
			return 0;
		}
		ListView list = fragment.getListView();
		// Data rows only: an adapter of 22 items with 1 header and 1 footer gives 20.
		return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
	}

	static Object firstItem(MovingActivity activity) {
		ListView list = listFragment(activity).getListView();
		// The first data row sits just after the header views.
		return list.getAdapter().getItem(list.getHeaderViewsCount());
	}
}
