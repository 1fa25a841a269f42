/*
 * Checks that a path drawn with a finger over the map limits the for-sale search to the listings
 * inside the drawn polygon, and that a path too short to enclose an area is refused. The draw
 * button adds a MapFingerDrawView overlay to the moving layout. draw replays a list of pixel
 * points on it as one touch gesture, and fingerView tells whether the overlay is still shown. The
 * triangle is built from coordinates that toScreen turns into pixels with the map's current
 * projection.
 */
package br.com.cynorel.view;

import android.graphics.Point;
import android.view.MotionEvent;
import android.view.ViewGroup;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import br.com.cynorel.TestSupport;
import br.com.cynorel.app.MovingActivity;
import br.com.cynorel.lib.R;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import static br.com.cynorel.app.fragment.ListSearchTestSupport.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** A finger path drawn over the map searches inside it (here the for-sale list). */
@RunWith(RobolectricTestRunner.class)
public class MapFingerDrawViewTest {

	@Before
	public void setUp() {
		TestSupport.resetSingletons();
		TestSupport.awaitServer();
	}

	@Test
	public void aDrawnAreaListsOnlyTheListingsInsideAndLeavingDrawingSearchesTheAreaAgain() {
		final MovingActivity activity = launch(2);
		final GoogleMap map = map(activity);
		// A fixed camera fixes the projection, so the pixels that toScreen gives for the corners
		// match what the view maps back when the gesture ends.
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(-8.040, -34.912), 14));
		activity.findViewById(R.id.drawButton).performClick();
		MapFingerDrawView finger = fingerView(activity);
		assertNotNull(finger);

		// a triangle: sales 105 and 110 inside; 113 inside its bounding box but outside it
		Projection projection = map.getProjection();
		final List<Point> path = new ArrayList<Point>();
		LatLng[] corners = { new LatLng(-8.030, -34.920), new LatLng(-8.030, -34.905), new LatLng(-8.050, -34.920),
				new LatLng(-8.030, -34.920) };
		// Each edge is cut into 8 steps that start at its first corner and stop short of its end;
		// the fourth corner repeats the first to close the triangle, so the three edges give 24
		// points.
		for (int k = 0; k + 1 < corners.length; k++) {
			Point a = toScreen(projection, corners[k]), b = toScreen(projection, corners[k + 1]);
			for (int s = 0; s < 8; s++) {
				// Integer division sets each step: with a.x = 0 and b.x = 100, step s = 3 gives
				// 300 / 8 = 37.
				path.add(new Point(a.x + (b.x - a.x) * s / 8, a.y + (b.y - a.y) * s / 8));
			}
		}
		search(activity, () -> draw(fingerView(activity), path));

		List<Long> ids = ids(activity);
		Collections.sort(ids);
		assertEquals(Arrays.asList(105L, 110L), ids);
		assertEquals(2, map.getMarkers().size());
		assertEquals(1, map.getPolygons().size());
		// A valid drawing removes the overlay and leaves one polygon, with markers only for the
		// two listings inside it.
		assertNull(fingerView(activity));

		// A second click leaves drawing mode: the polygon goes away and the search covers the
		// whole map area again.
		search(activity, () -> activity.findViewById(R.id.drawButton).performClick());
		assertEquals(0, map.getPolygons().size());
		// sale 112, outside the triangle, is in the map's area
		assertTrue(ids(activity).contains(112L));
	}

	@Test
	public void aPathOfFewerThanThreePointsIsAnInvalidDrawing() {
		final MovingActivity activity = launch(2);
		activity.findViewById(R.id.drawButton).performClick();
		// Two points can't enclose an area, so a toast shows the error, the overlay stays for
		// another try and no polygon is added.
		draw(fingerView(activity), Arrays.asList(new Point(100, 100), new Point(130, 100)));
		assertEquals(activity.getString(R.string.error_invalid_drawing), ShadowToast.getTextOfLatestToast());
		assertNotNull(fingerView(activity));
		assertEquals(0, map(activity).getPolygons().size());
	}

	/**
	 * Looks only at the direct children of movingLayout and returns the first MapFingerDrawView,
	 * or null once the overlay is gone.
	 */
	private static MapFingerDrawView fingerView(MovingActivity activity) {
		ViewGroup layout = (ViewGroup) activity.findViewById(R.id.movingLayout);
		for (int i = 0; i < layout.getChildCount(); i++) {
			if (layout.getChildAt(i) instanceof MapFingerDrawView) {
				return (MapFingerDrawView) layout.getChildAt(i);
			}
		}
		return null;
	}

	/**
	 * The path must hold at least one point. The first point is sent as DOWN and each later one as
	 * MOVE, 10 ms apart; UP then repeats the last point.
	 */
	private static void draw(MapFingerDrawView view, List<Point> path) {
		for (int i = 0; i < path.size(); i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
			view.dispatchTouchEvent(MotionEvent.obtain(0, i * 10, action, path.get(i).x, path.get(i).y, 0));
		}
		Point last = path.get(path.size() - 1);
		view.dispatchTouchEvent(MotionEvent.obtain(0, path.size() * 10, MotionEvent.ACTION_UP, last.x, last.y, 0));
	}

	/** The inverse of the projection's fromScreenLocation (Web Mercator, no bearing). */
	private static Point toScreen(Projection projection, LatLng point) {
		// The projection is sampled at screen points (0,0) and (1000,1000) and the point is placed
		// by linear scaling between them, which holds only with no bearing or tilt.
		LatLng o = projection.fromScreenLocation(new Point(0, 0));
		LatLng f = projection.fromScreenLocation(new Point(1000, 1000));
		// If o.longitude is -34.93 and f.longitude is -34.89, a longitude of -34.92 gives 0.01 /
		// 0.04 * 1000 = 250.
		double x = (point.longitude - o.longitude) / (f.longitude - o.longitude) * 1000;
		// Latitude is scaled in Mercator units, because the map's vertical axis is linear in them
		// and not in degrees.
		double y = (mercator(point.latitude) - mercator(o.latitude)) / (mercator(f.latitude) - mercator(o.latitude)) * 1000;
		return new Point((int) Math.round(x), (int) Math.round(y));
	}

	/**
	 * Mercator y = ln(tan(π/4 + φ/2)), which is 0 at the equator and grows without bound toward
	 * the poles.
	 */
	private static double mercator(double lat) {
		return Math.log(Math.tan(Math.PI / 4 + Math.toRadians(lat) / 2));
	}
}
