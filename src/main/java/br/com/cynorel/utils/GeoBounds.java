/*
 * Collects the LatLng vertices of a polygon in order, widens a bounding box as each one is added
 * and tests points against the polygon. The public north, south, east and west fields hold the
 * box. The list backs contains, get and size, and getBounds returns that list itself, so points
 * added through it do not update the box.
 */
package br.com.cynorel.utils;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class GeoBounds {
    private ArrayList<LatLng> bounds;
    public double north;
    public double south;
    public double east;
    public double west;

    public GeoBounds() {
        super();

        bounds = new ArrayList<LatLng>();
        // These sentinels lie outside any valid coordinate, so the first added point sets all four
        // edges; with no points the box keeps these values.
        north = Integer.MIN_VALUE;
        south = Integer.MAX_VALUE;
        east = Integer.MIN_VALUE;
        west = Integer.MAX_VALUE;
    }

    public void add(LatLng point) {
        bounds.add(point);
        // Each point can only widen the box. For example, after (10, 20) and (-5, 30) the box is
        // north 10, south -5, east 30, west 20.
        double lat = point.latitude;
        if (north < lat)
            north = lat;

        if (south > lat)
            south = lat;

        double lng = point.longitude;
        if (east < lng)
            east = lng;

        if (west > lng)
            west = lng;
    }

    // Point-in-polygon test by ray casting over the added points
    public boolean contains(LatLng point) {
        // An edge from j to i counts when it straddles the point's latitude and one of its ends
        // lies at or west of the point's longitude. Each crossing west of the point flips the
        // result, so an odd count means inside, and no points gives false. For the square
        // (0,0),(0,10),(10,10),(10,0) and the point (5,5), only the edge from (10,0) to (0,0)
        // counts, crossing at longitude 0, so the result is true.
        int len = bounds.size();
        double lat = point.latitude;
        double lng = point.longitude;
        int j = len - 1;
        boolean contain = false;
        for (int i = 0; i < len; j = i++) {
            LatLng iPoint = bounds.get(i);
            double iLat = iPoint.latitude;
            double iLng = iPoint.longitude;

            LatLng jPoint = bounds.get(j);
            double jLat = jPoint.latitude;
            double jLng = jPoint.longitude;

            if ((iLat < lat && jLat >= lat || jLat < lat && iLat >= lat) && (iLng <= lng || jLng <= lng)) {
                contain ^= (iLng + (lat - iLat) / (jLat - iLat) * (jLng - iLng) < lng);
            }
        }

        return contain;
    }

    public LatLng get(int i) {
        return bounds.get(i);
    }

    public int size() {
        return bounds.size();
    }

    public ArrayList<LatLng> getBounds() {
        return bounds;
    }
}
