/*
 * Static helpers shared across the app. They map an entity type code to one of three view
 * activities and launch it, either from a type and id or by parsing a Uri's query or path. They
 * also read device state (app version code, last known location, display size, connectivity) and
 * move a Google Map camera to the user's location. The rest are small text jobs: joining ids,
 * reading a stream into a String, percent-encoding URLs and building tel: Uris. The
 * type-to-activity mapping is written out in buildIntent, getActivityClass and the first
 * startViewActivity, so a new entity type must be added to all three; startViewActivity(Context,
 * Uri) funnels into the first startViewActivity.
 */
package br.com.cynorel.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Point;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import br.com.cynorel.app.ForRentViewActivity;
import br.com.cynorel.app.ForSaleViewActivity;
import br.com.cynorel.app.ReleasesViewActivity;
import br.com.cynorel.content.model.ForRent;
import br.com.cynorel.content.model.ForSale;
import br.com.cynorel.content.model.Release;
import br.com.cynorel.lib.R;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringWriter;
import java.nio.charset.Charset;
import java.util.List;

public class AppUtils {

    /**
     * Joins the values with commas and no spaces, e.g. {3, 7, 12} gives "3,7,12", and an empty
     * array gives "". A comma goes before each value except the first, which is detected by the
     * builder still being empty.
     */
    public static String arrayToString(long[] array) {
        StringBuilder builder = new StringBuilder();
        for (long value : array) {
            if (builder.length() > 0) builder.append(",");
            builder.append(value);
        }

        return builder.toString();
    }

    // entity: 1 = release, 2 = for sale, 3 = for rent
    public static Intent buildIntent(Context activity, int type, long id) {
        // Returns null for any type other than the three entity constants, so callers must check
        // the result before using it. The id travels in the extra "br.com.cynorel.entityId", and
        // setPackage limits resolution to this app's own package.
        Intent it = null;
        switch (type) {
            case Release.ENTITY:
                it = new Intent(activity, ReleasesViewActivity.class);
                it.putExtra("br.com.cynorel.entityId", id);
                it.setPackage(activity.getPackageName());
                break;
            case ForSale.ENTITY:
                it = new Intent(activity, ForSaleViewActivity.class);
                it.putExtra("br.com.cynorel.entityId", id);
                it.setPackage(activity.getPackageName());
                break;
            case ForRent.ENTITY:
                it = new Intent(activity, ForRentViewActivity.class);
                it.putExtra("br.com.cynorel.entityId", id);
                it.setPackage(activity.getPackageName());
                break;
        }

        return it;
    }

    /**
     * Uses the same type mapping as buildIntent but returns the class instead of an Intent; any
     * other type yields null.
     */
    public static Class<?> getActivityClass(int type) {
        Class<?> cls = null;
        switch (type) {
            case Release.ENTITY:
                cls = ReleasesViewActivity.class;
                break;
            case ForSale.ENTITY:
                cls = ForSaleViewActivity.class;
                break;
            case ForRent.ENTITY:
                cls = ForRentViewActivity.class;
                break;
        }

        return cls;
    }

    public static int getAppVersionCode(Context ctx) {
        // Integer.MIN_VALUE is returned when the package manager can't find this app's own
        // package, so callers can tell a failed lookup from a real code.
        int versionCode = Integer.MIN_VALUE;
        try {
            PackageManager pmanager = ctx.getPackageManager();
            PackageInfo pinfo = pmanager.getPackageInfo(ctx.getPackageName(), 0);
            versionCode = pinfo.versionCode;
        } catch (PackageManager.NameNotFoundException exception) {

        }
        return versionCode;
    }

    public static Location getUserPhysicalLocation(Context ctx) {
        LocationManager locationManager = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);
        // Prefers the GPS provider's last fix and falls back to the network provider's only when
        // GPS has none. Both are cached fixes, so the result can be stale, and null means neither
        // provider has one.
        Location loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        if (loc == null) {
            loc = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        }

        return loc;
    }

    public static Point getWindowDimentions(Context ctx) {
        // Fills a new Point through Display.getSize with the size of the default display in
        // pixels.
        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        return size;
    }

    public static void goToMyLocation(Context ctx, GoogleMap mapView) {
        Location loc = getUserPhysicalLocation(ctx);
        if (loc != null) {
            // Zoom levels above 13 are kept and the camera only pans; at 13 or below it also zooms
            // to 16. For example, zoom 10 becomes 16 while zoom 15 stays 15.
            float zoom = mapView.getCameraPosition().zoom;
            LatLng position = new LatLng(loc.getLatitude(), loc.getLongitude());
            if (zoom > 13.0F)
                mapView.animateCamera(CameraUpdateFactory.newLatLng(position));
            else
                mapView.animateCamera(CameraUpdateFactory.newLatLngZoom(position, 16.0F));
        } else {
            // Without any last known fix the user gets a short toast and the camera does not move.
            Toast.makeText(ctx, R.string.location_unavailable, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Works like the overload above, except the callback is passed to animateCamera and so hears
     * when the animation finishes or is cancelled. It is not called when no location is found.
     */
    public static void goToMyLocation(Context ctx, GoogleMap mapView, GoogleMap.CancelableCallback cb) {
        Location loc = getUserPhysicalLocation(ctx);
        if (loc != null) {
            float zoom = mapView.getCameraPosition().zoom;
            LatLng position = new LatLng(loc.getLatitude(), loc.getLongitude());
            if (zoom > 13.0F)
                mapView.animateCamera(CameraUpdateFactory.newLatLng(position), cb);
            else
                mapView.animateCamera(CameraUpdateFactory.newLatLngZoom(position, 16.0F), cb);
        } else {
            Toast.makeText(ctx, R.string.location_unavailable, Toast.LENGTH_SHORT).show();
        }
    }

    public static boolean isOnline(Context ctx) {
        ConnectivityManager cm = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // A null active network means no connection, and a network that is still connecting
        // already counts as online.
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }
    
    // On large tablets, shrinks the window to the given width so it shows as a popup
    public static void popupWhenLarge(Activity activity, int minWidthDp) {
        if (activity.getResources().getBoolean(R.bool.tablet10)) {                       
            DisplayMetrics metrics = new DisplayMetrics();
            activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
            // Converts the dp width to pixels through the display density, e.g. 500 dp at density
            // 1.5 is 750 px.
            int minWidthPx = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, minWidthDp, metrics);
            android.view.WindowManager.LayoutParams params = activity.getWindow().getAttributes();
            // Height is set to wrap content. The width is narrowed only when the display is wider
            // than the converted size, so on a narrower display the width keeps its current value.
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            if (metrics.widthPixels > minWidthPx) {
                params.width = minWidthPx;
            }
        }
    }
    
    /**
     * Reads the whole stream in 2048-char chunks until the reader reports end of stream. Neither
     * the reader nor the stream is closed here, so the caller keeps ownership of the stream.
     */
    public static String readString(InputStream is, Charset charset) throws IOException {
        InputStreamReader isr = new InputStreamReader(is, charset);
        StringWriter sw = new StringWriter();
        char[] buffer = new char[1024 * 2];
        int l;
        while ((l = isr.read(buffer)) > 0) {
            sw.write(buffer, 0, l);
        }

        return sw.toString();
    }
    
    // Percent-encodes unsafe characters after the scheme separator
    public static String sanitizeUrl(String url) {
        // When the string has no "://", the whole of it is encoded.
        int pos = url.indexOf("://");
        if (pos < 0) {
            return encodeUrl(url);
        }

        pos = url.indexOf('/', pos + 2);
        String path = url.substring(pos);
        path = encodeUrl(path);

        return url.substring(0, pos) + path;
    }

    public static void startViewActivity(Context activity, int type, long id) {
        // Repeats buildIntent's mapping and starts the activity at once; an unknown type starts
        // nothing and reports nothing.
        Intent it = null;
        switch (type) {
            case Release.ENTITY:
                it = new Intent(activity, ReleasesViewActivity.class);
                it.putExtra("br.com.cynorel.entityId", id);
                it.setPackage(activity.getPackageName());
                activity.startActivity(it);
                break;
            case ForSale.ENTITY:
                it = new Intent(activity, ForSaleViewActivity.class);
                it.putExtra("br.com.cynorel.entityId", id);
                it.setPackage(activity.getPackageName());
                activity.startActivity(it);
                break;
            case ForRent.ENTITY:
                it = new Intent(activity, ForRentViewActivity.class);
                it.putExtra("br.com.cynorel.entityId", id);
                it.setPackage(activity.getPackageName());
                activity.startActivity(it);
                break;
        }
    }

    // Resolves the entity either from query parameters or from the path (/type/.../id)
    public static void startViewActivity(Context context, Uri uri) {
        // -1 marks an unresolved value. The check at the end starts an activity only when both
        // values were found and are positive.
        int entity = -1;
        long entityId = -1;
        // A non-empty "entity" query parameter takes priority over the path; a parameter that is
        // missing or not numeric leaves -1, as a bad path does.
        String param = uri.getQueryParameter("entity");
        if (!TextUtils.isEmpty(param)) {
            try {
                entity = Integer.parseInt(param);
                // entityId is read only after entity has parsed. A missing or non-numeric entityId
                // makes parseLong throw NumberFormatException, which leaves the id at -1, so
                // nothing starts.
                entityId = Long.parseLong(uri.getQueryParameter("entityId"));
            } catch (NumberFormatException e) {

            }
        } else {
            try {
                // The first segment picks the type and the last must be the numeric id, e.g.
                // /prontos/any-name/42 gives ForSale.ENTITY and 42. An empty path, an unknown
                // first segment or a non-numeric last segment leaves -1 and nothing is started,
                // since the catch swallows every failure.
                List<String> paths = uri.getPathSegments();
                String p = paths.get(0);
                if (p.equals("lancamentos"))
                    entity = Release.ENTITY;
                else if (p.equals("prontos"))
                    entity = ForSale.ENTITY;
                else if (p.equals("alugueis"))
                    entity = ForRent.ENTITY;

                entityId = Long.parseLong(paths.get(paths.size() - 1));
            } catch (Exception e) {
                
            }
        }

        if (entity > 0 && entityId > 0) {
            startViewActivity(context, entity, entityId);
        }        
    }

    public static Uri toPhoneUri(String number) {
        // Removes every run of non-digits, including a leading +, e.g. "(11) 5555-1234" gives
        // "tel:1155551234".
        String cleanNumber = number.replaceAll("\\D+", "");
        return Uri.parse("tel:" + cleanNumber);
    }

    // Looks up the key in one string array and returns the entry at the same index of another
    public static String translate(Context ctx, String key, int arrayFrom, int arrayTo) {
        // The two arrays are index-aligned: the first entry equal to key picks the position read
        // from arrayTo, so arrayTo needs at least as many entries as arrayFrom. A key that is not
        // found, or a null key, yields null.
        Resources resource = ctx.getResources();
        String[] keys = resource.getStringArray(arrayFrom);
        for (int i = 0, il = keys.length; i < il; i++) {
            if (keys[i].equals(key)) {
                String[] values = resource.getStringArray(arrayTo);
                return values[i];
            }
        }

        return null;
    }
    
    /**
     * Each unsafe char becomes '%' and two hex digits of its code, e.g. a space (32) gives 32/16 =
     * 2 and 32%16 = 0, so "%20". Every other char is copied as is.
     */
    private static String encodeUrl(String url) {
        StringBuilder result = new StringBuilder();
        for (char c : url.toCharArray()) {
            if (isUnsafe(c)) {
                result.append('%');
                result.append(toHex(c / 16));
                result.append(toHex(c % 16));
            } else {
                result.append(c);
            }
        }

        return result.toString();
    }

    /**
     * Codes above 128 and the listed punctuation count as unsafe, while letters, digits, '/', ':'
     * and '.' pass through. Because '%' is listed, an existing escape such as %20 is encoded again
     * as %2520.
     */
    private static boolean isUnsafe(char ch) {
        if (ch > 128 || ch < 0) {
            return true;
        }

        return " %$&+,;=?@<>`'#[]{}%".indexOf(ch) >= 0;
    }

    /**
     * Maps 0-9 to '0'-'9' and 10-15 to 'A'-'F', e.g. 11 gives 'B'.
     */
    private static char toHex(int ch) {
        return (char) (ch < 10 ? '0' + ch : 'A' + ch - 10);
    }
}
