package br.com.cynorel.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;

/**
 * Helpers for media files.
 */
public class MediaUtils {

    /**
     * Decodes an image file subsampled by a power of two, so that it is still at least
     * reqWidth x reqHeight when the image is that large. Returns null when the file cannot be
     * decoded.
     */
    public static Bitmap decodeSampledBitmap(File file, int reqWidth, int reqHeight) {
        String path = file.getAbsolutePath();

        // First pass reads only the size.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // With inJustDecodeBounds only outWidth and outHeight are filled; a file that cannot be
        // decoded leaves them not positive.
        BitmapFactory.decodeFile(path, options);
        if (options.outWidth <= 0 || options.outHeight <= 0)
            return null;

        int inSampleSize = 1;
        int halfWidth = options.outWidth / 2;
        int halfHeight = options.outHeight / 2;
        // Doubles while half the size still covers the request: 4000x3000 for 1000x750 gives 2,
        // then 4, and stops since 2000/4 is below 1000; the result is 1000x750.
        while (halfWidth / inSampleSize >= reqWidth && halfHeight / inSampleSize >= reqHeight) {
            inSampleSize *= 2;
        }

        options.inJustDecodeBounds = false;
        options.inSampleSize = inSampleSize;
        try {
            return BitmapFactory.decodeFile(path, options);
        } catch (OutOfMemoryError e) {
            return null;
        }
    }

}
