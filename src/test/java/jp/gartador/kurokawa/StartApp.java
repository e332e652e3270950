/*
 * Boots the backend, launches the root activity and waits until the home fragment is shown with an
 * adapter on its pager. It then prints the header texts, the slide count, the navigation buttons
 * and the footer texts. Last, it draws the decor view into a bitmap. The backend is stopped in a
 * finally block, so a failed wait or draw still stops it. Two recursive helpers walk the view
 * tree: texts gathers visible text, and collectButtons describes each navigation button.
 */
package jp.gartador.kurokawa;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import jp.gartador.kurokawa.fragment.TopFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import server.BackendServer;
import widget.NavigationButton;

/**
 * Starts the app: the stub backend, then RootActivityImpl as the launcher does; prints the home screen and
 * saves a picture of the window to target/start-app.png. Run it with
 * mvn -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        BackendServer server = AppHarness.startServer();
        try {
            RootActivityImpl activity = AppHarness.launch();
            // Both conditions are needed, because the fragment can be shown before its pager has
            // an adapter, and the getCount call below would throw a NullPointerException on a null
            // adapter.
            AppHarness.waitFor("the home screen", () -> AppHarness.shown(activity) instanceof TopFragment
                    && ((ViewPager) activity.findViewById(R.id.viewPager)).getAdapter() != null);
            // Lets queued work settle before the views are read and drawn; createBitmap below
            // needs the decor view to have a non-zero width and height.
            AppHarness.idleFor(500);
            ViewPager pager = activity.findViewById(R.id.viewPager);
            System.out.println("screen : " + AppHarness.shown(activity).getClass().getSimpleName());
            System.out.println("header : " + texts(activity.findViewById(R.id.header)));
            System.out.println("slides : " + pager.getAdapter().getCount() + " pages");
            StringBuilder buttons = new StringBuilder();
            collectButtons(activity.findViewById(R.id.top_frame), buttons);
            System.out.println("buttons: " + buttons);
            System.out.println("tabs   : " + texts(activity.findViewById(R.id.footer)));

            View root = activity.getWindow().getDecorView();
            // The bitmap is sized to the decor view; Bitmap.createBitmap throws if either size is
            // zero, so this relies on the window having been laid out.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(bitmap));
            File png = new File("target/start-app.png");
            try (OutputStream out = new FileOutputStream(png)) {
                // PNG is lossless and ignores the quality of 100; try-with-resources closes the
                // stream even if compress throws.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("picture: " + png.getAbsolutePath());
        } finally {
            server.stop();
        }
    }

    /**
     * Joins the non-empty text of each visible TextView under the view, depth first, each written
     * as "[text] ". The visibility check comes before recursion, so a hidden view drops its whole
     * subtree.
     */
    private static String texts(View view) {
        if (view.getVisibility() != View.VISIBLE) {
            return "";
        }
        // This check comes before the ViewGroup one, so a TextView's own text is taken and the
        // walk goes no deeper there.
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            return text.length() > 0 ? "[" + text + "] " : "";
        }
        StringBuilder out = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                out.append(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return out.toString();
    }

    /**
     * Appends "[text -> moveType target] " for each NavigationButton, depth first. Unlike texts,
     * it ignores visibility and does not look inside a NavigationButton.
     */
    private static void collectButtons(View view, StringBuilder out) {
        if (view instanceof NavigationButton) {
            NavigationButton button = (NavigationButton) view;
            out.append("[").append(((Button) button).getText()).append(" -> ").append(button.moveType)
                    .append(" ").append(button.target).append("] ");
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectButtons(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
