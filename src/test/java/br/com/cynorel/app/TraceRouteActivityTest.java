/*
 * Robolectric tests of TraceRouteActivity, started from a listing's map tab with the route click.
 * With a last known GPS location, the route from that point to the listing is drawn as a polyline,
 * and its steps are listed and marked on the map. Headers show the total distance, time and step
 * count in Brazilian Portuguese formats. Without a location, a toast is shown and no route is
 * drawn. field reads private fields by reflection to check the polyline's points and the marker
 * whose info window is open.
 */
package br.com.cynorel.app;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import br.com.cynorel.TestSupport;
import br.com.cynorel.google.RouteStep;
import br.com.cynorel.lib.R;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The route from my location to a listing. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "pt-rBR")
public class TraceRouteActivityTest {

	@Before
	public void setUp() {
		TestSupport.resetSingletons();
		TestSupport.awaitServer();
	}

	@Test
	public void routeFromMyLocationIsDrawnAndItsStepsListed() throws Exception {
		Location here = new Location(LocationManager.GPS_PROVIDER);
		// This point is where the route must begin, and its time is set to now.
		here.setLatitude(-8.0462);
		here.setLongitude(-34.8992);
		here.setTime(System.currentTimeMillis());
		shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
				.setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		// rent 202, Boa Vista
		TraceRouteActivity activity = Robolectric.buildActivity(TraceRouteActivity.class,
				NeighborhoodActivityTest.fromMapTab(202, R.id.directionText)).setup().get();
		final GoogleMap map = ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		// The route is fetched asynchronously, so the test waits for its polyline.
		TestSupport.waitUntil(() -> !map.getPolylines().isEmpty());

		// what the renderer would draw: the stand-in keeps the line's points and the marker whose
		// info window is shown
		List<LatLng> path = (List<LatLng>) field(Polyline.class, "points", map.getPolylines().get(0));
		// The first point is the device position and the last is the listing's, both within 1e-5
		// degrees.
		assertEquals(-8.0462, path.get(0).latitude, 1e-5);
		assertEquals(-34.8992, path.get(0).longitude, 1e-5);
		assertEquals(-8.0585, path.get(path.size() - 1).latitude, 1e-5);
		assertEquals(-34.8865, path.get(path.size() - 1).longitude, 1e-5);
		// the listing, 3 steps and the start point
		assertEquals(5, map.getMarkers().size());

		View screen = activity.getWindow().getDecorView();
		// The pt-rBR qualifier gives a decimal comma, as in 2,8 km.
		assertEquals("2,8 km - 6 min", MovingViewActivityTest.text(screen, R.id.recordsMapView));
		assertEquals("3 passos até o imóvel", MovingViewActivityTest.text(screen, R.id.showingMapView));
		final ListView list = (ListView) activity.findViewById(android.R.id.list);
		// rows excludes the header, so it counts the 3 steps.
		assertEquals(3, NeighborhoodActivityTest.rows(list));
		// Adapter item 2 is the second step, because item 0 is the header.
		RouteStep second = (RouteStep) list.getAdapter().getItem(2);
		assertEquals("1,4 km", second.distance);
		// A step's distance text is awaited, as it may show after the rows.
		TestSupport.waitUntil(() -> MovingViewActivityTest.hasText(list, "684 m"));

		// a step click opens the info window of its marker
		list.performItemClick(list.getChildAt(2), 2, 0);
		// Clicking step row 2 must open the info window of the marker at that step's first
		// coordinate.
		Marker shown = (Marker) field(GoogleMap.class, "infoWindowMarker", map);
		assertEquals(new LatLng(second.coords[0][0], second.coords[0][1]), shown.getPosition());
	}

	@Test
	public void withoutALocationNoRouteIsAskedAndTheListStillSlides() {
		TraceRouteActivity activity = Robolectric.buildActivity(TraceRouteActivity.class,
				NeighborhoodActivityTest.fromMapTab(202, R.id.directionText)).setup().get();
		// The missing-location toast is already shown once setup ends, and no polyline is added.
		assertEquals(activity.getString(R.string.location_unavailable), ShadowToast.getTextOfLatestToast());
		GoogleMap map = ((SupportMapFragment) activity.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
		assertTrue(map.getPolylines().isEmpty());

		// the header opens the map over the whole screen
		final ListView list = (ListView) activity.findViewById(android.R.id.list);
		// The first child is the header. Its click hides the list layout after a delay, so the
		// looper is idled for 2 seconds of test time.
		TestSupport.waitUntil(() -> list.getChildCount() > 0);
		list.getChildAt(0).performClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals(View.GONE, activity.findViewById(R.id.listLayout).getVisibility());
	}

	static Object field(Class<?> type, String name, Object object) throws Exception {
		// getDeclaredField finds only fields declared on type itself, not inherited ones;
		// setAccessible lets a private one be read.
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(object);
	}
}
