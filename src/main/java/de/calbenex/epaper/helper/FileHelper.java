/*
 * Small file helpers: decode an image file and stretch it to an exact size, and take the last
 * segment of a path.
 */
package de.calbenex.epaper.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class FileHelper {

    public static final String TAG = "FileHelper";

    public static Bitmap getScaledBitmapFromResource(String path, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        Bitmap b = BitmapFactory.decodeFile(path, options);
        if (b == null) {
            return null;
        }
        // Scales to exactly width by height without keeping the aspect ratio; returns null when
        // decoding fails.
        return Bitmap.createScaledBitmap(b, width, height, false);
    }

    public static String getBaseName(String path)
    {
        String[] path_split = path.split("/");
        // e.g. "a/b/c.pdf" gives "c.pdf"; a path without "/" is returned whole.
        return path_split[path_split.length-1];
    }

}
