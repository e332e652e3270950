/*
 * Robolectric tests that pin down the rules behind the home screen, using the start, built, web,
 * button, next and stop helpers statically imported from TopFragmentTest. The rules covered are:
 * adding the member id to page URLs, the order in which the slideshow advances, which URL the web
 * area loads for a given set of config flags, the margins of a custom-layout button, and the check
 * for installed apps. Each helper changes appConfig or appState, rebuilds the fragment so it reads
 * the new values, and then reads the result back from views or from the Robolectric WebView
 * shadow. A fresh backend is started before each test and stopped after it.
 */
package jp.gartador.kurokawa.fragment;

import static jp.gartador.kurokawa.AppHarness.startServer;
import static jp.gartador.kurokawa.fragment.TopFragmentTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.widget.FrameLayout.LayoutParams;

import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.gartador.kurokawa.R;
import jp.gartador.kurokawa.RootActivityImpl;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/** The rules the home screen's jobs rest on. */
@RunWith(RobolectricTestRunner.class)
public class TopRulesTest {

    @Before
    public void setUp() throws Exception {
        // Each test gets its own server instance, kept in the statically imported server field;
        // tearDown stops it through the shared stop helper.
        server = startServer();
    }

    @After
    public void tearDown() throws Exception {
        stop();
    }

    private static void rebuild() {
        // commitNow makes the new TopFragment's views exist before built() and before the caller
        // reads shadow state, so the config and state edits made just before rebuild are what the
        // fresh fragment sees.
        a.getSupportFragmentManager().beginTransaction().replace(R.id.content, new TopFragment()).commitNow();
        built();
    }

    @Test
    public void appendMemberId() throws Exception {
        TopFragment top = start("member");
        // The array holds pairs, each input followed by its expected result. For example,
        // "points?a=1" gains "&members=0000042" because a query already exists. "coupon?members=7"
        // is left alone because it already carries members, and "news" gets no id at all.
        String[] urls = {"mypage", "mypage?members=0000042", "points?a=1", "points?a=1&members=0000042",
                "coupon?members=7", "coupon?members=7", "coupon?a=1&members=7", "coupon?a=1&members=7", "news", "news"};
        // Steps by two so that i always points at an input and i + 1 at its expected URL.
        for (int i = 0; i < urls.length; i += 2) {
            ReflectionHelpers.setField(top, "currentUrl", WEB + urls[i]);
            top.appendMemberId();
            assertEquals(WEB + urls[i + 1], ReflectionHelpers.getField(top, "currentUrl"));
        }
        top.refreshWebView();
        // Once the view is refreshed, the web client claims tel: links itself (it returns true)
        // rather than letting the WebView load them.
        assertTrue(shadowOf(web()).getWebViewClient().shouldOverrideUrlLoading(web(), "tel:1"));
        // With an empty member id, even mypage, which received the id above, is left unchanged.
        RootActivityImpl.userInfo.setMemberId("");
        ReflectionHelpers.setField(top, "currentUrl", WEB + "mypage");
        top.appendMemberId();
        assertEquals(WEB + "mypage", ReflectionHelpers.getField(top, "currentUrl"));
    }

    /** The pages the slideshow steps to, the user showing the given page (if not -1) before each step. */
    private static List<Integer> steps(int... swipes) {
        ViewPager pager = a.findViewById(R.id.viewPager);
        List<Integer> pages = new ArrayList<>();
        for (int swipe : swipes) {
            // A value of -1 leaves the pager wherever the previous step put it, so consecutive
            // steps chain together.
            if (swipe >= 0) {
                pager.setCurrentItem(swipe);
            }
            next(pager);
            // The page is read after next has run, so each entry is where that step landed.
            pages.add(pager.getCurrentItem());
        }
        return pages;
    }

    @Test
    public void autoSlideSteps() throws Exception {
        start("custom", "\"page_index\": 2000,", "\"page_index\": 2000, \"slides\": [{\"image_path\": \"slide1.png\"}, {\"image_path\": \"slide2.png\"}],");
        // With two slides, the steps alternate 1, 0, 1, 0: the step after the last page goes back
        // to the first.
        assertEquals(2, ((ViewPager) a.findViewById(R.id.viewPager)).getAdapter().getCount());
        assertEquals(Arrays.asList(1, 0, 1, 0), steps(-1, -1, -1, -1));
        start("default");
        // Trace for the default layout: from the start the step goes to 1. Set to 0, it steps to
        // 1. Then 2, then 3, then back to 0, so this layout has four pages. Set to 2, it steps to
        // 3, and then wraps to 0.
        assertEquals(Arrays.asList(1, 1, 2, 3, 0, 3, 0), steps(-1, 0, -1, -1, -1, 2, -1));
    }

    /** The URL the home web area loads for the service data (later keys win) and the layout's web URL. */
    private static String webUrl(String data, String layoutUrl) throws Exception {
        // The fixed keys come first so that data can override them, for example replacing home_url
        // 'H' with ''.
        JSONObject flags = new JSONObject("{'auth_url':'A','client_id':'id','client_secret':'secret','home_url':'H',"
                + "'default_url':'D','service_id':'s'," + data + "}");
        RootActivityImpl.appConfig.update(a, flags);
        RootActivityImpl.appState.update(new JSONObject().put("web_url", layoutUrl));
        // Every case uses the same member flags, so only the config keys and the layout URL change
        // between assertions.
        a.isMember = true;
        a.hasMember = false;
        rebuild();
        return shadowOf(web()).getLastLoadedUrl();
    }

    @Test
    public void webUrlChoice() throws Exception {
        start("default");
        // The precedence, as these cases show: the layout's web URL wins when set; otherwise
        // is_auth_home with has_home_url gives the auth URL. A Payment service with home_type 1
        // also gives the auth URL, while home_type 1 or has_home_url alone gives H. An empty
        // home_url, or has_home_url false, falls back to the default URL.
        assertEquals("W", webUrl("'is_auth_home':true", "W"));
        assertEquals("A", webUrl("'is_auth_home':true,'has_home_url':true", null));
        var headers = shadowOf(web()).getLastAdditionalHttpHeaders();
        // Loading the auth URL also sends the client id and secret as extra request headers.
        assertEquals("id secret", headers.get("X-Pallet-Client-Id") + " " + headers.get("X-Pallet-Client-Secret"));
        assertEquals("A", webUrl("'service_types':{'s':'Payment'},'home_type':'1'", null));
        assertEquals("H", webUrl("'home_type':'1'", null));
        assertEquals("H", webUrl("'has_home_url':true", null));
        assertEquals("D", webUrl("'has_home_url':true,'home_url':''", null));
        assertEquals("D", webUrl("'has_home_url':false", null));
    }

    /** Top and bottom margin of the custom layout's one button (at y), for the layout and the flags. */
    private static String margins(String layout, double y, boolean bottomMargin, boolean compactFooter, boolean footerNav)
            throws Exception {
        // Only button1 is placed, a stamp at x 0 and the given y, so button(0) is the button whose
        // margins are measured; layout adds the area-visibility keys.
        RootActivityImpl.appState.update(new JSONObject("{'custom_layout':true,'buttons_visible':true,'button_layout':"
                + "{'button1':{'type':'stamp','x_position':0,'y_position':" + y + "}}," + layout + "}"));
        a.useBottomMargin = bottomMargin;
        RootActivityImpl.appConfig.compactFooter = compactFooter;
        RootActivityImpl.appConfig.footerNavigation = footerNav;
        rebuild();
        LayoutParams lp = (LayoutParams) button(0).getLayoutParams();
        return lp.topMargin + " " + lp.bottomMargin;
    }

    @Test
    public void customMargins() throws Exception {
        start("custom");
        // sf, the product of getTouchStartY and getTouchStartX, scales the design sizes such as
        // 620, 200, 445 and 536; below is the offset of y 0.5 within a 445-high area.
        float sf = a.getTouchStartY() * a.getTouchStartX(), zoom = a.getZoomScale(), dp = a.getResources().getDisplayMetrics().density;
        int footer = a.footerTabs.getFooterHeight(), below = (int) (sf * 445 * 0.5);
        String banner = "'top_banner_visible':true", both = banner + ",'web_visible':true";
        // With the banner and the web area both shown, top = (int)(sf*620) + (int)zoom -
        // (int)(sf*200) + below. Without the banner, as in the next line, the 620 term drops out.
        // With the bottom margin in use, the bottom margin equals the footer height.
        assertEquals(((int) (sf * 620) + (int) zoom - (int) (sf * 200) + below) + " " + footer, margins(both, 0.5, true, false, false));
        assertEquals(((int) zoom - (int) (sf * 200) + below) + " " + footer, margins("'web_visible':true", 0.5, true, false, false));
        // A narrow slide with a counter adds 74*sf under the 536*sf banner. A counter alone adds
        // 33*sf, and neither adds 11*sf.
        assertEquals(((int) (sf * 536 * 1.0 + 74f * sf) + below) + " " + footer,
                margins(banner + ",'narrow_slide':true,'slide_counter_visible':true", 0.5, true, false, false));
        // Without the bottom margin, the button area below the banner is 645 tall instead of 445,
        // and the bottom margin is 0.
        assertEquals(((int) (sf * 536 * 1.0 + 33f * sf) + (int) (sf * 645 * 0.5)) + " 0",
                margins(banner + ",'slide_counter_visible':true", 0.5, false, false, false));
        assertEquals(((int) (sf * 536 * 1.0 + 11f * sf) + below) + " " + footer, margins(banner, 0.5, true, false, false));
        // In the free layout the top margin is (zoom - sf*200) * y, truncated only once at the
        // end.
        both += ",'layout_type':'free'";
        // A compact footer adds 50dp minus 15dp to the footer height.
        assertEquals((int) ((zoom - sf * 200) * 0.5) + " " + (footer + (int) (50 * dp) - (int) (15 * dp)),
                margins(both, 0.5, false, true, false));
        // With no bottom margin and no footer flags, the top spans the whole zoom and the bottom
        // is 0.
        assertEquals((int) (zoom * 0.5) + " 0", margins(both, 0.5, false, false, false));
        // With footer navigation, the bottom margin is a flat 50dp instead of the footer height.
        assertEquals((int) ((zoom - sf * 200) * 0.5) + " " + (int) (50 * dp), margins(both, 0.5, true, false, true));
        // At y 0 the top margin is 0 and the bottom margin is 10dp.
        assertEquals("0 " + (int) (10 * dp), margins(both, 0, true, false, false));
    }

    @Test
    public void isAppInstalled() throws Exception {
        TopFragment top = start("default");
        // The app's own package counts as installed, but a package that has not been registered in
        // the test environment does not.
        assertTrue(top.isAppInstalled(a.getPackageName()));
        assertFalse(top.isAppInstalled("jp.naver.line.android"));
    }
}
