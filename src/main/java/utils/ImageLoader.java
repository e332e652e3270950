package utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * Decodes image files.
 */
public class ImageLoader {

    /** The decoded file, or null when it is missing or no image. */
    public static Bitmap decodeFile(String path) {
        return BitmapFactory.decodeFile(path);
    }
}
