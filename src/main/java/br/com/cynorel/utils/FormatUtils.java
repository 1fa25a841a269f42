/*
 * Turns listing values (area, bedrooms, vacancies, distance, price, price per meter) into display
 * text built from string and plural resources, and joins contact fields. For the numeric
 * overloads, a missing, zero or negative value yields null. The exception is formatPrice, which
 * then gives the Value_under_consulting text instead. The String overloads of area and price parse
 * the text and hand off to the numeric version, while the String bedroom and vacancy overloads
 * choose a singular or plural string by comparing the text with "1".
 */
package br.com.cynorel.utils;

import android.content.Context;
import android.text.TextUtils;

import br.com.cynorel.lib.R;

public class FormatUtils {

    // Joins the non-null fields with the separator; null when all are null
    public static String contact(String sep, String... fields) {
        // For example, contact(", ", "a", null, "b") gives "a, b"; no fields, or only nulls, leave
        // null.
        String contact = null;
        for (String s : fields) {
            if (s != null) {
                if (contact == null)
                    contact = s;
                else
                    contact = contact.concat(sep).concat(s);
            }
        }

        return contact;
    }
    
    public static String formatArea(Context context, double area) {
        String info = null;
        if (area > 0) {
            // The double is passed as the argument of the format_area string, so the pattern in
            // that string decides the digits and the unit.
            info = context.getString(R.string.format_area, area);
        }
        
        return info;
    }
    
    public static String formatArea(Context context, Double area) {
        String info = null;
        if (area != null && area > 0)
            info = context.getString(R.string.format_area, area);

        return info;
    }

    public static String formatArea(Context context, String area) {
        try {
            // Text that fails to parse comes back unchanged, and null comes back as null. A parsed
            // value of zero or less becomes null through the Double overload.
            area = formatArea(context, Double.parseDouble(area));
        } catch (Exception e) {
        }
        return area;
    }
    
    public static String formatBedroom(Context context, Integer bedroom) {
        String info = null;
        // The count is passed twice, once to pick the plural form and once as the format argument,
        // e.g. 3 selects the form for 3 and fills in 3.
        if (bedroom != null && bedroom > 0)
            info = context.getResources().getQuantityString(R.plurals.format_bedroom, bedroom, bedroom);
        return info;
    }

    public static String formatBedroom(Context context, String bedroom) {
        String result = null;
        if (!TextUtils.isEmpty(bedroom)) {
            // Only the exact text "1" takes the singular string. Any other non-empty text, even
            // "0" or "01", takes the plural one, and null or empty text gives null.
            result = bedroom.equals("1") ? context.getString(R.string.format_bedroom, bedroom) : context
                    .getString(R.string.format_bedrooms, bedroom);
        }

        return result;
    }
    
    public static String formatBedroomFull(Context context, Integer bedrooms) {
        String info = null;
        if (bedrooms != null && bedrooms > 0)
            info = context.getResources().getQuantityString(R.plurals.format_bedroom_full, bedrooms, bedrooms);
        return info;
    }
    
    public static String formatDistanceFull(Context context, int distance) {
        String info = null;
        // Distance must be positive; 0 or less gives null.
        if (distance > 0)
            info = context.getResources().getQuantityString(R.plurals.format_distance_full, distance, distance);
        return info;
    }

    public static String formatPrice(Context context, double price) {
        // The under-consulting text is the default, so a price of 0 or less shows it instead of a
        // number.
        String info = context.getString(R.string.Value_under_consulting);
        if (price > 0)
            info = context.getString(R.string.format_price, price);

        return info;
    }

    public static String formatPrice(Context context, Double price) {
        String info = context.getString(R.string.Value_under_consulting);
        if (price != null && price > 0)
            info = context.getString(R.string.format_price, price);

        return info;
    }

    public static String formatPrice(Context context, String price) {
        try {
            // Unparseable text is returned as given, not as the under-consulting text, which
            // appears only for parsed values of 0 or less. Null input comes back as null.
            price = formatPrice(context, Double.parseDouble(price));
        } catch (Exception e) {
        }
        return price;
    }

    public static String formatPriceIfExists(Context context, double price) {
        // Unlike formatPrice, a price of 0 or less yields null here, which lets callers skip the
        // field.
        String info = null;
        if (price > 0)
            info = context.getString(R.string.format_price, price);

        return info;
    }

    public static String formatPriceMeter(Context context, Double priceMeter) {
        String result = null;
        if (priceMeter != null && priceMeter > 0)
            result = context.getString(R.string.format_price_meter, priceMeter);

        return result;
    }
    
    public static String formatVacancy(Context context, Integer vacancy) {
        String info = null;
        if (vacancy != null && vacancy > 0)
            info = context.getResources().getQuantityString(R.plurals.format_vacancy, vacancy, vacancy);
        return info;
    }

    public static String formatVacancy(Context context, String vacancy) {
        String result = null;
        if (!TextUtils.isEmpty(vacancy)) {
            // Follows the same "1" rule as the String formatBedroom, using the vacancy strings.
            result = vacancy.equals("1") ? context.getString(R.string.format_vacancy, vacancy) : context
                    .getString(R.string.format_vacancies, vacancy);
        }

        return result;
    }
}
