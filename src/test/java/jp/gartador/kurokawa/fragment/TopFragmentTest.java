/*
 * Tests the home screen by starting the whole root activity against the stub backend. Each test
 * picks a user id and may edit the stubs/server/home.json text; together these select the layout
 * under test. Static fields hold the backend and the running activity, so the static helpers can
 * reach them. views collects children of top_frame by type; open taps a view and returns the web
 * screen's URL, then goes home; next, dot and scrolled time and inspect the slideshow. setUp and
 * tearDown give each test a fresh backend and reset RootActivityImpl.dataLoaded.
 */
package jp.gartador.kurokawa.fragment;

import static jp.gartador.kurokawa.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.widget.FrameLayout.LayoutParams;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

import jp.gartador.kurokawa.R;
import jp.gartador.kurokawa.RootActivityImpl;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import server.BackendServer;
import storage.AccountStore;
import widget.NavigationButton;

/** The home screen's jobs, each from the app's start on the stub backend. */
@RunWith(RobolectricTestRunner.class)
public class TopFragmentTest {
    /**
     * Base URL that expected web-screen addresses are built from.
     */
    static final String WEB = "http://localhost:8765/web/";
    /**
     * Static so the static helpers and stop can reach them; each test replaces them through setUp
     * and start.
     */
    static BackendServer server;
    static ActivityController<RootActivityImpl> app;
    /**
     * The current activity; resume replaces it after recreate, so helpers must read it again
     * rather than keep an old reference.
     */
    static RootActivityImpl a;

    @Before
    public void setUp() throws Exception {
        server = startServer();
    }

    @After
    public void tearDown() throws Exception {
        stop();
    }

    /** Lets the screens' delayed work (the web screen's start) land in this test; stops the backend. */
    static void stop() throws Exception {
        // The real-time sleep comes first, so work that other threads have scheduled has posted
        // before idleFor runs it; otherwise it could run during the next test.
        Thread.sleep(500);
        idleFor(1);
        server.stop();
        // Cleared here and in start, so each launch begins unloaded.
        RootActivityImpl.dataLoaded = false;
    }

    /** Starts the app as the user, on the data file with each (old, new) text pair replaced. */
    static TopFragment start(String user, String... swaps) throws Exception {
        // Swaps are applied in pairs with String.replace, which replaces every occurrence; an odd
        // number of swaps throws ArrayIndexOutOfBoundsException at swaps[i + 1].
        String data = Files.readString(Paths.get("stubs/server/home.json"));
        for (int i = 0; i < swaps.length; i += 2) {
            data = data.replace(swaps[i], swaps[i + 1]);
        }
        server.setData(data);
        RootActivityImpl.dataLoaded = false;
        // The stored user id picks the layout under test, e.g. "default" or "custom".
        AccountStore.getInstance(RuntimeEnvironment.getApplication()).setUserId(user);
        app = Robolectric.buildActivity(RootActivityImpl.class).setup();
        a = app.get();
        return built();
    }

    static TopFragment built() {
        // The background is checked too, because the fragment and its view exist before the home
        // layout has been built.
        waitFor("the home layout", () -> shown(a) instanceof TopFragment && shown(a).getView() != null
                && shown(a).getView().getBackground() != null);
        return (TopFragment) shown(a);
    }

    /**
     * Searches only the direct children of top_frame, in child order, so the button indices in the
     * tests follow that order, and nested views are not found.
     */
    static <T extends View> List<T> views(Class<T> type) {
        List<T> out = new ArrayList<>();
        ViewGroup frame = a.findViewById(R.id.top_frame);
        for (int i = 0; i < frame.getChildCount(); i++) {
            if (type.isInstance(frame.getChildAt(i))) {
                out.add(type.cast(frame.getChildAt(i)));
            }
        }
        return out;
    }

    static NavigationButton button(int index) {
        return views(NavigationButton.class).get(index);
    }

    static WebView web() {
        return views(WebView.class).get(0);
    }

    /** Milliseconds until the pager shows another page. */
    static long next(ViewPager pager) {
        // Idles in steps of 5 for at most 10000 of uptime; on timeout it returns about 10000,
        // which fails every caller's tolerance.
        int item = pager.getCurrentItem();
        long start = SystemClock.uptimeMillis();
        while (pager.getCurrentItem() == item && SystemClock.uptimeMillis() - start < 10000) {
            idleFor(5);
        }
        return SystemClock.uptimeMillis() - start;
    }

    /** The URL of the web screen a tap on the view opens after the press animation (then home again). */
    private static String open(View view) {
        // The tap must start a press animation and leave the home screen in place; the screen
        // changes only after the idle that follows.
        view.performClick();
        assertNotNull(view.getAnimation());
        assertTrue(shown(a) instanceof TopFragment);
        idleFor(300);
        var shown = shown(a);
        // Null means the tap opened no web screen.
        if (!(shown instanceof WebFragment)) {
            return null;
        }
        // Going home and waiting for the layout makes each open start from the same state; the URL
        // is read from the fragment kept from before the move.
        a.moveScreen("", "move_home", null);
        built();
        return shown.getArguments().getString("MOVE_URL");
    }

    private static ViewGroup dots() {
        // The second child of top_image_frame holds the page dots.
        return (ViewGroup) ((ViewGroup) a.findViewById(R.id.top_image_frame)).getChildAt(1);
    }

    /**
     * Returns the index of the first dot filled dark gray, which marks the current page; if no dot
     * is dark gray it runs past the last dot and throws.
     */
    private static int dot() {
        for (int i = 0; ; i++) {
            if (((GradientDrawable) dots().getChildAt(i).getBackground()).getColor().getDefaultColor() == Color.DKGRAY) {
                return i;
            }
        }
    }

    private static int scrolled(ViewPager pager, long millis) {
        idleFor(millis);
        // computeScroll advances the pager's scroller, so getScrollX reflects the animation at
        // this moment.
        pager.computeScroll();
        return pager.getScrollX();
    }

    private static int width(ImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap().getWidth();
    }

    private static long count(String request) {
        // Counts recorded backend requests that start with the given text, reading from a copy of
        // the list.
        return new ArrayList<>(server.requests()).stream().filter(r -> r.startsWith(request)).count();
    }

    /**
     * Checks that the latest dialog shows the given string resource, presses its positive button,
     * and idles so the button's work runs.
     */
    private static void yes(int message) {
        var dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(a.getString(message), shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idleFor(10);
    }

    @Test
    public void defaultLayout() throws Exception {
        // Replacing the empty default block with one whose nav_button_type4 is empty gives the
        // fourth button no text and no action.
        var top = start("default", "\"default\": {}", "\"default\": {\"nav_button_type4\": \"\"}");
        // Four pages but three dots: the slideshow test shows page 3 marked by dot 0, after which
        // the pager jumps to page 0.
        assertEquals(4, ((ViewPager) a.findViewById(R.id.viewPager)).getAdapter().getCount());
        assertEquals(3, dots().getChildCount());
        String[] types = {"stamp", "coupon", "news", "", "web"};
        for (int i = 0; i < 5; i++) {
            assertEquals(types[i], button(i).getText().toString());
        }
        // The empty button starts no animation and opens nothing.
        button(3).performClick();
        assertNull(button(3).getAnimation());
        idleFor(300);
        assertSame(top, shown(a));
        assertEquals(WEB + "stamp", open(button(0)));
        assertEquals(WEB + "campaign", open(button(4)));
    }

    @Test
    public void slideshow() throws Exception {
        start("default");
        ViewPager pager = a.findViewById(R.id.viewPager);
        // The first turn comes about 3550 after start, and later turns every 3000; the tolerances
        // allow for polling in steps of 5.
        assertEquals(3550, next(pager), 150);
        assertEquals("1 1", pager.getCurrentItem() + " " + dot());
        assertEquals(3000, next(pager), 120);
        assertEquals(3000, next(pager), 120);
        assertEquals("3 0", pager.getCurrentItem() + " " + dot());
        // 500 after reaching page 3, the pager sits at page 3's offset, three pager widths.
        assertEquals(3 * pager.getWidth(), scrolled(pager, 500));
        // About 550 after arriving on page 3, it switches to page 0 without animating: the scroll
        // is already 0 only 20 later.
        assertEquals(550, 500 + next(pager), 120);
        assertEquals(0, scrolled(pager, 20));
        assertEquals(3000, next(pager), 120);
        // A MOVE with no UP holds the slideshow, so 10000 of idle time leaves it on page 1.
        pager.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 5, 5, 0));
        idleFor(10000);
        assertEquals(1, pager.getCurrentItem());
        // Releasing restarts the 3000 countdown.
        pager.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals(3000, next(pager), 120);
        assertEquals(2, pager.getCurrentItem());
        idleFor(1000);
        // An UP with no touch in progress does not restart the countdown: the page turns 3000
        // after the last turn, which is 2000 after this event.
        pager.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
        assertEquals(2000, next(pager), 120);
        assertEquals(550, next(pager), 120);
        assertEquals(3000, next(pager), 120);
        // Tapping a dot selects its page.
        dots().getChildAt(1).performClick();
        assertEquals("1 1", pager.getCurrentItem() + " " + dot());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void compactLayout() throws Exception {
        start("compact");
        for (int id : new int[]{R.id.top_footer_Button1, R.id.top_footer_Button2, R.id.top_footer_Button3, R.id.top_footer_Button4}) {
            a.findViewById(id).performClick();
        }
        var upload = views(ImageView.class).get(0);
        // Before any pick, the upload view shows a bitmap as wide as the integer part of the
        // density scale, e.g. 3 for 3.5.
        assertEquals((int) a.getDensityScale(), width(upload));
        var before = ShadowAlertDialog.getLatestAlertDialog();
        upload.performLongClick();
        // A long press with nothing uploaded raises no dialog.
        assertSame(before, ShadowAlertDialog.getLatestAlertDialog());
        upload.performClick();
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT + " image/*", pick.getAction() + " " + pick.getType());
        File png = new File(a.getCacheDir(), "picked.png");
        // A 7×5 PNG in the cache directory is returned as the picked content; the view then shows
        // it at width 7, and its path is stored.
        ImageIO.write(new BufferedImage(7, 5, BufferedImage.TYPE_INT_RGB), "png", png);
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png)));
        assertEquals(7, width(upload));
        var store = AccountStore.getInstance(a);
        assertEquals(png.getPath(), store.getUploadImagePath());

        waitFor("the member info", () -> count("get_member_info") == 1);
        assertEquals(WEB + "loadservice", open(button(0)));
        // After the first button's web screen and the return home, the stored token is empty, and
        // two more member-info requests follow, three in all.
        assertEquals("", store.getToken(a.appId));
        waitFor("the member info", () -> count("get_member_info") == 3);
        var stored = views(ImageView.class).get(0);
        // The upload view has been replaced, so it is fetched again; idling in steps of 16, the
        // test waits until pixel (0,0) is black, as in any new BufferedImage.
        waitFor("the stored image", () -> { idleFor(16); return ((BitmapDrawable) stored.getDrawable()).getBitmap().getPixel(0, 0) == Color.BLACK; });
        upload = stored;
        upload.performLongClick();
        // A long press on a stored image asks to delete it; confirming brings back the placeholder
        // width and clears the stored path.
        yes(R.string.dialog_confirm_delete);
        assertEquals((int) a.getDensityScale(), width(upload));
        assertEquals("", store.getUploadImagePath());
        assertEquals(WEB + "zuttoride/login", open(button(1)));
        assertEquals(WEB + "stamp", open(button(2)));
        // Button 3's URL comes from a string resource, not from the backend's base URL.
        assertEquals(a.getString(R.string.zuttoride_column_url), open(button(3)));
        assertEquals(WEB + "news", open(button(4)));
    }

    @Test
    public void threeButtonLayout() throws Exception {
        start("staff");
        assertEquals(WEB + "arbeit", open(button(0)));
        assertEquals(WEB + "shain", open(button(1)));
        // By this point, exactly one apply_order_state request for the order page has been made.
        waitFor("the order state", () -> count("apply_order_state?app_id=kurokawa&url=" + WEB + "order") == 1);
        assertEquals(WEB + "night", open(button(2)));
    }

    @Test
    public void customLayout() throws Exception {
        var top = start("custom");
        // Width is the density scale; height is the zoom scale minus a strip of 200/640 of that
        // width, e.g. a width of 1080 takes off 337.5.
        float width = a.getDensityScale(), height = a.getZoomScale() - width / 640 * 200;
        int padding = (int) (10 * a.getResources().getDisplayMetrics().density);
        // Each row holds the expected tag number, the x and y fractions, and the bottom margin;
        // the third button has tag button4, and the footer height as its bottom margin.
        double[][] places = {{1, 0.1, 0.75, padding}, {2, 0.4, 0.75, padding}, {4, 0.7, 0.85, a.footerTabs.getFooterHeight()}};
        for (int i = 0; i < 3; i++) {
            LayoutParams lp = (LayoutParams) button(i).getLayoutParams();
            assertEquals("button" + (int) places[i][0], button(i).getTag());
            // Margins are truncated to int, e.g. a width of 1080 times 0.4 gives a left margin of
            // 432.
            assertArrayEquals(new int[]{(int) (width * places[i][1]), (int) (height * places[i][2]), (int) places[i][3]},
                    new int[]{lp.leftMargin, lp.topMargin, lp.bottomMargin});
        }
        LayoutParams lp = (LayoutParams) a.findViewById(R.id.top_image_frame).getLayoutParams();
        assertArrayEquals(new int[]{(int) (width * 0.05), (int) (height * 0.02)}, new int[]{lp.leftMargin, lp.topMargin});
        lp = (LayoutParams) web().getLayoutParams();
        assertArrayEquals(new int[]{(int) (width * 0.9), (int) (height * 0.3), (int) (width * 0.05), (int) (height * 0.4)},
                new int[]{lp.width, lp.height, lp.leftMargin, lp.topMargin});
        // Blanking the home web view lets the check below see which URL is loaded back into it.
        web().loadUrl("about:blank");
        // Button 1 opens no web screen; it stays home and loads the auth page into the home web
        // view.
        assertNull(open(button(1)));
        assertSame(top, shown(a));
        assertEquals(WEB + "auth", shadowOf(web()).getLastLoadedUrl());
        assertEquals(WEB + "setting", open(button(0)));
        assertEquals(WEB + "campaign", open(button(2)));
    }

    @Test
    public void homeWebArea() throws Exception {
        // The two swaps turn on footer_navigation for the member user and add a query to the
        // mypage URL, so the members parameter must be joined with &.
        start("member", "\"user_id\": \"member\",", "\"user_id\": \"member\", \"footer_navigation\": true,", "mypage\"}", "mypage?a=1\"}");
        WebView web = web();
        var page = shadowOf(web);
        assertEquals(WEB + "mypage?a=1&members=0000042", page.getLastLoadedUrl());
        View back = a.findViewById(R.id.top_footer_Button1), forward = a.findViewById(R.id.top_footer_Button2);
        page.pushEntryToHistory(WEB + "one");
        page.pushEntryToHistory(WEB + "two");
        var client = page.getWebViewClient();
        // The first two footer tabs follow the history: at the newest entry only back is enabled,
        // and after going back only forward is.
        client.onPageFinished(web, WEB + "two");
        assertTrue(back.isEnabled() && !forward.isEnabled());
        back.performClick();
        client.onPageFinished(web, WEB + "one");
        assertTrue(!back.isEnabled() && forward.isEnabled());
        forward.performClick();
        assertEquals(1, page.getGoForwardInvocations());
        a.findViewById(R.id.top_footer_Button3).performClick();
        // Tab 3 hands the current URL to another activity; tab 4 reloads the page.
        assertEquals(web.getUrl(), shadowOf(a).getNextStartedActivity().getDataString());
        a.findViewById(R.id.top_footer_Button4).performClick();
        assertEquals(1, page.getReloadInvocations());
        web.scrollTo(0, 50);
        web.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 5, 10, 0));
        // A drag inside the scrolled web view must set this bit in the outer scroll view's group
        // flags.
        assertEquals(0x80000, ReflectionHelpers.<Integer>getField(a.findViewById(R.id.scrollView1), "mGroupFlags") & 0x80000);

        assertFalse(client.shouldOverrideUrlLoading(web, WEB + "next"));
        assertTrue(client.shouldOverrideUrlLoading(web, "tel:0123"));
        assertEquals("tel:0123", shadowOf(a).getNextStartedActivity().getDataString());
        String line = "intent://home#Intent;scheme=line;package=jp.naver.line.android;end";
        assertTrue(client.shouldOverrideUrlLoading(web, line));
        // While the intent's package is not installed, the store page for that package is opened
        // instead.
        assertEquals("market://details?id=jp.naver.line.android", shadowOf(a).getNextStartedActivity().getDataString());
        var info = new PackageInfo();
        info.packageName = "jp.naver.line.android";
        shadowOf(a.getPackageManager()).installPackage(info);
        assertTrue(client.shouldOverrideUrlLoading(web, line));
        var opened = shadowOf(a).getNextStartedActivity();
        assertEquals("line://home", opened.getDataString());
        // Once the package is installed, the intent URL becomes a browsable intent with its own
        // scheme and no fixed component.
        assertTrue(opened.hasCategory(Intent.CATEGORY_BROWSABLE) && opened.getComponent() == null);

        boolean[] granted = {false};
        // Nothing is granted until the dialog is confirmed, and the grant must not be remembered.
        page.getWebChromeClient().onGeolocationPermissionsShowPrompt("http://o", (o, allow, keep) -> granted[0] = allow && !keep);
        assertFalse(granted[0]);
        yes(R.string.dialog_geolocation_enabled);
        assertTrue(granted[0]);

        View.OnKeyListener keys = ReflectionHelpers.getField(ReflectionHelpers.getField(web, "mListenerInfo"), "mOnKeyListener");
        KeyEvent backKey = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // Back is consumed while the web view can go back, which makes the second goBack in this
        // test; the next back returns false, and the activity is finishing.
        assertTrue(keys.onKey(web, KeyEvent.KEYCODE_BACK, backKey));
        assertEquals(2, page.getGoBackInvocations());
        assertFalse(a.isFinishing());
        assertFalse(keys.onKey(web, KeyEvent.KEYCODE_BACK, backKey));
        assertTrue(a.isFinishing());

        // With two navigation items added, an SSL error cancels the load, and the screen moves to
        // the news item, the first one added.
        a.addNavigationItem("WEB," + WEB + "news", null);
        a.addNavigationItem("WEB," + WEB + "stamp", null);
        var handler = Shadow.newInstanceOf(SslErrorHandler.class);
        client.onReceivedSslError(web, handler, null);
        assertTrue(shadowOf(handler).wasCancelCalled());
        idleFor(10);
        assertEquals(WEB + "news", shown(a).getArguments().getString("MOVE_URL"));
    }

    @Test
    public void resume() throws Exception {
        start("custom");
        ScrollView scroll = a.findViewById(R.id.scrollView1);
        scroll.scrollTo(0, 100);
        assertTrue(scroll.getScrollY() > 0);
        // Changing the header buttons, hiding the main fragment and blanking the web view set up
        // state that resume must restore.
        a.navigationBar.setLeftNavigation(0);
        a.navigationBar.setRightNavigation(4);
        a.toggleMainFragment(false);
        web().loadUrl("about:blank");
        app.pause().resume();
        idleFor(500);
        // After resume the scroll is back at the top, the left header button is invisible, the
        // right one reads Menu and is visible, and the footer is visible.
        assertEquals(0, scroll.getScrollY());
        assertEquals(View.INVISIBLE + " Menu " + View.VISIBLE + " " + View.VISIBLE, bars());
        assertEquals(WEB + "auth", shadowOf(web()).getLastLoadedUrl());
        app.recreate();
        a = app.get();
        built();
        idleFor(500);
        // After recreate each fragment appears once, in this order, and a SimpleDialog may also be
        // present.
        assertTrue(fragments(a), fragments(a).matches("\\[NavigationBar, FooterTabFragment, HomeFragment, TopFragment(, SimpleDialog)?]"));
        assertEquals(View.INVISIBLE + " Menu " + View.VISIBLE + " " + View.VISIBLE, bars());
    }

    /** The header's left button, the right button's text, and the tab bar, as shown. */
    private static String bars() {
        // The header's first child holds the left button at index 0 and the right text at index 2.
        var bar = (ViewGroup) ((ViewGroup) a.findViewById(R.id.header)).getChildAt(0);
        var right = (TextView) bar.getChildAt(2);
        return bar.getChildAt(0).getVisibility() + " " + right.getText() + " " + right.getVisibility() + " "
                + a.findViewById(R.id.footer).getVisibility();
    }
}
