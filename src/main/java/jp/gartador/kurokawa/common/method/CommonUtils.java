package jp.gartador.kurokawa.common.method;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.TypedValue;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import jp.gartador.kurokawa.RootActivityImpl;
import storage.AccountStore;
import utils.ImageLoader;

/**
 * Static helpers shared by the screens.
 */
public class CommonUtils {

    public static int dpToPx(Context context, int dp) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, context.getResources().getDisplayMetrics());
    }

    /** Decodes the file and scales it by the given factor (null when it does not decode). */
    public static Bitmap loadImage(String path, float scale) {
        Bitmap bitmap = ImageLoader.decodeFile(path);
        if (bitmap == null || scale == 1f) {
            return bitmap;
        }
        return resizeBitmap(bitmap, bitmap.getWidth() * scale, bitmap.getHeight() * scale);
    }

    /** A file path for a picked image: the file: path, the media store's path, or a copy in filesDir. */
    public static String getPathFromUri(Context context, Uri uri, ContentResolver resolver) {
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        try (Cursor cursor = resolver.query(uri, new String[]{MediaStore.Images.Media.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst() && !TextUtils.isEmpty(cursor.getString(0))) {
                return cursor.getString(0);
            }
        } catch (Exception e) {
            // no DATA column: copy the stream below
        }
        File file = new File(context.getFilesDir(), "upload_image");
        try (InputStream in = resolver.openInputStream(uri)) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return file.getAbsolutePath();
        } catch (Exception e) {
            return null;
        }
    }

    public static Bitmap resizeBitmap(Bitmap bitmap, float width, float height) {
        return Bitmap.createScaledBitmap(bitmap, (int) width, (int) height, true);
    }

    public static void showAlertDialog(Context context, String title, String message, String button) {
        new AlertDialog.Builder(context).setTitle(title).setMessage(message).setPositiveButton(button, null).show();
    }

    /** True when the URL contains one of the member-URL keys (the keys TopFragment appends the member id for). */
    public static boolean isRewriteTarget(String url) {
        return matchesUrl(url, RootActivityImpl.appConfig.getMemberUrlKey1())
                || matchesUrl(url, RootActivityImpl.appConfig.getMemberUrlKey2())
                || matchesUrl(url, RootActivityImpl.appConfig.getMemberUrlKey3());
    }

    public static boolean matchesUrl(String url, String key) {
        return url != null && !TextUtils.isEmpty(key) && url.contains(key);
    }

    /** Adds the member id (7 digits) as "members" query parameter, once, as TopFragment.appendMemberId does. */
    public static String rewriteUrl(Context context, String url) {
        String memberId = AccountStore.getInstance(context).getMemberId();
        if (TextUtils.isEmpty(memberId) || url.contains("?members") || url.contains("&members")) {
            return url;
        }
        return url + (url.contains("?") ? "&" : "?") + "members=" + String.format("%1$07d", Integer.valueOf(memberId));
    }

    public static String joinUrl(String base, String path) {
        return base.replaceAll("/+$", "") + "/" + path.replaceAll("^/+", "");
    }
}
