package utils;

import android.content.Intent;

/**
 * The intent that lets the user pick an image.
 */
public class ImagePicker {

    public static Intent createIntent() {
        return new Intent(Intent.ACTION_GET_CONTENT).setType("image/*");
    }
}
