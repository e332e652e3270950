package imaging;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;

import utils.ImageLoader;

/**
 * A small image request: shows the placeholder, then the image decoded from the path.
 */
public class ImageRequests {

    private String path;
    private Drawable placeholder;

    public static ImageRequests with(Context context) {
        return new ImageRequests();
    }

    public ImageRequests load(String path) {
        this.path = path;
        return this;
    }

    /** No memory cache is kept, so this changes nothing. */
    public ImageRequests skipMemoryCache(boolean skip) {
        return this;
    }

    /** Images are never animated in, so this changes nothing. */
    public ImageRequests dontAnimate() {
        return this;
    }

    public ImageRequests placeholder(Drawable placeholder) {
        this.placeholder = placeholder;
        return this;
    }

    public void into(ImageView view) {
        view.setImageDrawable(placeholder);
        Bitmap bitmap = ImageLoader.decodeFile(path);
        if (bitmap != null) {
            view.setImageBitmap(bitmap);
        }
    }
}
