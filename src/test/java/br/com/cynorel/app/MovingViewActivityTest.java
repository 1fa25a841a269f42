/*
 * Tests the screens that show one listing: a sale, a rent that the server does not know, a plot
 * without rooms and a release. The pt-BR qualifier fixes the formats the texts are compared
 * against, such as "R$ 680.000,00". open() builds a screen from AppUtils.buildIntent and waits
 * until it either has its tabs or shows the error. fragment() and the two find() helpers then
 * locate tabs and views, and find() by text only looks at views that are shown.
 */
package br.com.cynorel.app;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import br.com.cynorel.TestSupport;
import br.com.cynorel.app.fragment.MovingViewMapFragment;
import br.com.cynorel.content.DatabaseFacade;
import br.com.cynorel.lib.R;
import br.com.cynorel.utils.AppUtils;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** View a listing (data, map, statistics, releases nearby, gallery, share, favorite). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "pt-rBR")
public class MovingViewActivityTest {

	@Before
	public void setUp() {
		TestSupport.resetSingletons();
		TestSupport.awaitServer();
	}

	@Test
	public void viewingASaleShowsTheServersListingInItsTabs() {
		// Entity 2 with id 101 is the sale shown in the data and map tabs below.
		final ForSaleViewActivity activity = open(ForSaleViewActivity.class, 2, 101);
		assertTrue(activity.loaded);

		// data tab
		final View data = fragment(activity, ForSaleViewActivity.DataFragment.class).getView();
		assertEquals("Apartamento nas Graças com varanda", text(data, R.id.titleText));
		// With pt-BR, prices use R$, a dot between thousands and a comma before the cents.
		assertEquals("R$ 680.000,00", text(data, R.id.priceText));
		assertEquals("3", text(data, R.id.bedroomsText));
		// hasText needs the whole text of one view, newline included.
		assertTrue(hasText(data, "Av. Rui Barbosa, 1200\nGraças - Recife - PE"));
		assertTrue(hasText(data, "Varanda, Piscina, Academia, Playground"));
		ViewPager gallery = (ViewPager) data.findViewById(R.id.galleryPager);
		// Gallery pictures load asynchronously, so the ImageView is waited for before it is
		// clicked.
		TestSupport.waitUntil(() -> find(gallery, ImageView.class) != null);
		find(gallery, ImageView.class).performClick();
		Intent galleryIntent = shadowOf(activity).getNextStartedActivity();
		assertEquals(GalleryActivity.class.getName(), galleryIntent.getComponent().getClassName());
		// The gallery gets all four picture urls, not only the one that was tapped.
		assertEquals(4, galleryIntent.getStringArrayExtra("br.com.cynorel.pictures").length);

		// map tab: the marker at the listing, statistics computed by the server, releases nearby
		activity.viewPager.setCurrentItem(1);
		final MovingViewMapFragment mapTab = fragment(activity, MovingViewMapFragment.class);
		// Waits for the map fragment to exist and for the listing's marker to be placed.
		TestSupport.waitUntil(() -> map(mapTab) != null && !map(mapTab).getMap().getMarkers().isEmpty());
		assertEquals(new LatLng(-8.0462, -34.8992), map(mapTab).getMap().getMarkers().get(0).getPosition());
		TestSupport.waitUntil(() -> hasText(mapTab.getView(), "R$ 1.065.000,00")
				&& hasText(mapTab.getView(), "Residencial Jardins das Graças"));
		assertTrue(hasText(mapTab.getView(), "R$ 1.450.000,00"));
		assertTrue(hasText(mapTab.getView(), "A 207 metros daqui"));
		// 2 km: the median is listing 112, a link to it
		Spinner radius = (Spinner) mapTab.getView().findViewById(R.id.statisticRadius);
		radius.setSelection(2);
		TestSupport.waitUntil(() -> find(mapTab.getView(), "R$ 560.000,00") != null);
		find(mapTab.getView(), "R$ 560.000,00").performClick();
		// Clicking the median's price opens listing 112, passed in the "br.com.cynorel.entityId"
		// extra.
		assertEquals(112, shadowOf(activity).getNextStartedActivity().getLongExtra("br.com.cynorel.entityId", 0));

		// menu: share and favorite
		shadowOf(activity).clickMenuItem(R.id.menu_share);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		// Share starts a chooser that wraps the ACTION_SEND intent in EXTRA_INTENT.
		Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("http://imoveis.example/imoveis-prontos/apartamento-gracas-recife-101",
				share.getStringExtra(Intent.EXTRA_TEXT));
		assertNull(DatabaseFacade.getFavoriteByEntity(activity, 2, 101));
		shadowOf(activity).clickMenuItem(R.id.menu_favorite);
		// The favorite is stored by the click itself, with no wait between the click and the
		// lookup.
		assertNotNull(DatabaseFacade.getFavoriteByEntity(activity, 2, 101));
		assertEquals(FavoritesActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void unknownIdShowsRealtyNotFoundAndTheMenuRefuses() {
		// Entity 3 with id 999 is a rent the server does not have.
		ForRentViewActivity activity = open(ForRentViewActivity.class, 3, 999);
		assertFalse(activity.loaded);
		assertEquals(activity.getString(R.string.error_realty_not_found), text(activity.getWindow().getDecorView(), R.id.errorText));
		shadowOf(activity).clickMenuItem(R.id.menu_share);
		// Sharing a listing that did not load starts nothing and shows the error as a toast.
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(activity.getString(R.string.error_realty_not_found), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void listingWithoutRoomsOrFeaturesShowsDashesAndNoFeaturesRow() {
		// sale 110: a plot with no built area, rooms, vacancies or features
		ForSaleViewActivity activity = open(ForSaleViewActivity.class, 2, 110);
		View data = fragment(activity, ForSaleViewActivity.DataFragment.class).getView();
		assertEquals("450 m²", text(data, R.id.areaText));
		assertEquals("-", text(data, R.id.bedroomsText));
		assertEquals("-", text(data, R.id.vacanciesText));
		// find() skips views that are not visible, so a hidden features row counts as absent here.
		assertNull(find(data, activity.getString(R.string.features)));
	}

	@Test
	public void releaseShowsItsTextsAndReleasesNearbyButNoStatistics() {
		ReleasesViewActivity activity = open(ReleasesViewActivity.class, 1, 301);
		View data = fragment(activity, ReleasesViewActivity.DataFragment.class).getView();
		// A release shows its bedrooms as a range, "3 a 4".
		assertEquals("3 a 4", text(data, R.id.bedroomsText));
		assertEquals("R$ 650.000,00", text(data, R.id.priceText));
		assertTrue(hasText(data, "Varanda, Piscina, Academia, Playground"));
		final MovingViewMapFragment mapTab = fragment(activity, MovingViewMapFragment.class);
		TestSupport.waitUntil(() -> hasText(mapTab.getView(), "Aflitos Prime"));
		assertFalse(hasText(mapTab.getView(), "Residencial Jardins das Graças"));
		// A release has no statistics child fragment, while the nearby releases are shown.
		assertNull(mapTab.getChildFragmentManager().findFragmentById(R.id.statisticsFragment));
	}

	@Test
	public void recreatedScreenKeepsTheListingItsSavedStateCarries() {
		// the system parcels the saved state (the tabs' arguments too) when it recreates the screen
		Intent intent = AppUtils.buildIntent(RuntimeEnvironment.getApplication(), 2, 101);
		ActivityController<ForSaleViewActivity> first = Robolectric.buildActivity(ForSaleViewActivity.class, intent).setup();
		TestSupport.waitUntil(() -> first.get().loaded);
		Bundle saved = new Bundle();
		first.pause().stop().saveInstanceState(saved);
		// The saved Bundle goes through a Parcel, so only what survives parcelling reaches the new
		// screen, unlike passing the Bundle object itself.
		Parcel parcel = Parcel.obtain();
		parcel.writeBundle(saved);
		// The parcel is rewound to position 0 before it is read back.
		parcel.setDataPosition(0);
		Bundle restored = parcel.readBundle(getClass().getClassLoader());
		// setup(restored) gives the bundle to the new activity as its saved state.
		ForSaleViewActivity activity = Robolectric.buildActivity(ForSaleViewActivity.class, intent).setup(restored).get();
		View data = fragment(activity, ForSaleViewActivity.DataFragment.class).getView();
		assertEquals("Apartamento nas Graças com varanda", text(data, R.id.titleText));
		assertTrue(hasText(data, "Av. Rui Barbosa, 1200\nGraças - Recife - PE"));
	}

	/**
	 * The activity is returned whether it loaded or shows the error; callers check loaded or the
	 * error text themselves.
	 */
	static <T extends MovingViewActivity> T open(Class<T> type, int entity, long id) {
		Intent intent = AppUtils.buildIntent(RuntimeEnvironment.getApplication(), entity, id);
		final T activity = Robolectric.buildActivity(type, intent).setup().get();
		// loaded, and the pager has made its data and map tabs; or the error is shown
		TestSupport.waitUntil(() -> activity.getSupportFragmentManager().getFragments().size() >= 2
				|| activity.findViewById(R.id.errorText).getVisibility() == View.VISIBLE);
		return activity;
	}

	static SupportMapFragment map(MovingViewMapFragment mapTab) {
		return (SupportMapFragment) mapTab.getChildFragmentManager().findFragmentById(R.id.map);
	}

	static <F extends Fragment> F fragment(MovingViewActivity activity, Class<F> type) {
		// Returns the first fragment of the given type, or null; isInstance is false for null, so
		// null entries in the list are skipped.
		for (Fragment fragment : activity.getSupportFragmentManager().getFragments())
			if (type.isInstance(fragment))
				return type.cast(fragment);
		return null;
	}

	static String text(View root, int id) {
		// Reads the view's text as a String; the view must exist and be a TextView.
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	static boolean hasText(View root, String text) {
		return find(root, text) != null;
	}

	/** The shown view of the tree whose text is the given one. */
	static View find(View view, String text) {
		// A view that is not VISIBLE is skipped together with all its children.
		if (view.getVisibility() != View.VISIBLE)
			return null;
		// Only an exact match of the whole text counts, so a label inside a longer text is not
		// found.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/**
	 * Depth-first, returning the root itself if it matches; unlike the text search, it ignores
	 * visibility.
	 */
	static <V extends View> V find(View view, Class<V> type) {
		if (type.isInstance(view))
			return type.cast(view);
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				V found = find(((ViewGroup) view).getChildAt(i), type);
				if (found != null)
					return found;
			}
		return null;
	}
}
