package br.com.cynorel.utils;

import android.content.Context;
import android.widget.Toast;

/**
 * Shows toasts.
 */
public class ToastHelper {

    /**
     * @param duration Toast.LENGTH_SHORT or Toast.LENGTH_LONG
     */
    public static void show(Context context, int resId, int duration) {
        // Toasts must be shown from a thread with a Looper, normally the main thread.
        Toast.makeText(context, resId, duration).show();
    }

    /**
     * A null text, such as the message of an exception that has none, shows nothing.
     *
     * @param duration Toast.LENGTH_SHORT or Toast.LENGTH_LONG
     */
    public static void show(Context context, String text, int duration) {
        // Returns before calling Toast, so a null message shows nothing.
        if (text == null)
            return;
        Toast.makeText(context, text, duration).show();
    }

}
