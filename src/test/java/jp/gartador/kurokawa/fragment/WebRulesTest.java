/*
 * Checks WebFragment's rules under Robolectric: which extra HTTP headers a new screen sends, when
 * a URL counts as a login, Univa or footer URL, how stored query parameters rewrite a URL, how
 * links are handled and how geolocation prompts move between states. Private methods are reached
 * through call, which invokes them by name through reflection. Each test starts with open, from
 * the statically imported WebFragmentTest helpers, given a name, a JSON text and a URL, and the
 * backend rule wraps every test.
 */
package jp.gartador.kurokawa.fragment;

import static jp.gartador.kurokawa.fragment.WebFragmentTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.Uri;
import android.webkit.GeolocationPermissions;

import java.lang.reflect.Method;
import java.util.*;

import jp.gartador.kurokawa.RootActivityImpl;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import storage.AccountStore;

/** The rules under the web screen's jobs: headers, query rewriting, URL checks, links, location states. */
@RunWith(RobolectricTestRunner.class)
public class WebRulesTest {

    @Rule
    public org.junit.rules.TestRule backend = backend();

    /**
     * Matches by name only, so with overloads the first of getDeclaredMethods, whose order is
     * unspecified, is invoked; pass a lone null or an array cast to Object so that varargs does
     * not spread it.
     */
    private static Object call(String name, Object... args) throws Exception {
        for (Method m : WebFragment.class.getDeclaredMethods()) {
            if (m.getName().equals(name)) {
                // Needed because the methods called here are private.
                m.setAccessible(true);
                return m.invoke(w, args);
            }
        }
        // A renamed or removed method therefore fails the test instead of passing silently.
        throw new NoSuchMethodException(name);
    }

    /** The headers of a new web screen on url, or the URL it loads when it sends none. */
    private static String headers(String url) {
        home(args(url));
        Map<String, String> h = web().getLastAdditionalHttpHeaders();
        // The TreeMap sorts the keys, so the expected strings do not depend on the map's iteration
        // order.
        return h == null ? loaded() : new TreeMap<>(h).toString();
    }

    @Test
    public void setupWebViewChoosesTheHeaders() throws Exception {
        open("member", "{}", W + "a");
        assertEquals("{X-Pallet-Client-Id=demo-client, X-Pallet-Client-Secret=demo-secret}", headers(W + "pallet"));
        assertEquals("{X-BizPalletStore-Token=store-tok-member}", headers(W + "store/login"));
        assertEquals("{Univa-Token=univa-tok-member}", headers(W + "univa/card"));
        // A news URL gets no extra headers; the members value is appended to the query instead.
        assertEquals(W + "news?members=0000042", headers(W + "news"));
        // Navigating within an existing screen still sends the pallet secret, not only on first
        // load.
        go(W + "pallet");
        assertEquals("demo-secret", web().getLastAdditionalHttpHeaders().get("X-Pallet-Client-Secret"));
        // With is_store_token_enabled set to false, the store login URL falls back to the query
        // parameter like news.
        open("member", "{\"is_store_token_enabled\":false}", W + "a");
        assertEquals(W + "store/login?members=0000042", headers(W + "store/login"));
    }

    @Test
    public void loginTokenAndFooterUrls() throws Exception {
        open("default", "{}", W + "a");
        w.currentUrl = W + "store/items";
        assertTrue(w.isAppLoginUrl());
        // Emptying the store URL list stops store/items from counting as a login URL, while
        // store/login still counts.
        RootActivityImpl.appConfig.getStoreUrls(a).clear();
        assertFalse(w.isAppLoginUrl());
        w.currentUrl = W + "store/login";
        assertTrue(w.isAppLoginUrl());
        // A Univa card URL matches with a query string, but the bare univa path does not.
        assertTrue(w.isUnivaUrl(W + "univa/card?x=1"));
        assertFalse(w.isUnivaUrl(W + "univa"));
        assertTrue((Boolean) call("isFooterUrl", W + "fullscreen/video"));
        assertFalse((Boolean) call("isFooterUrl", W + "full"));
        // After an update holding only an empty footer_hidden_urls list, none of the three checks
        // match any more.
        RootActivityImpl.appConfig.update(a, new JSONObject().put("footer_hidden_urls", new JSONArray()));
        assertFalse(w.isAppLoginUrl());
        assertFalse(w.isUnivaUrl(W + "univa/card"));
        assertFalse((Boolean) call("isFooterUrl", W + "fullscreen/video"));
        // A null list also gives false rather than throwing.
        RootActivityImpl.appConfig.footerHiddenUrls = null;
        assertFalse((Boolean) call("isFooterUrl", W + "fullscreen/video"));
    }

    @Test
    public void cookieParametersRewriteTheQuery() throws Exception {
        open("default", "{}", W + "a");
        String url = W + "campaign_id?campaign=old&page=1";
        // Before any parameter is stored, the URL comes back unchanged.
        assertEquals(url, call("rewriteUrlParams", url));
        // Only the last entry is a complete pair; null, empty, keyless, valueless and the
        // unrelated other=x must leave no trace in the rewritten campaign query.
        for (String p : new String[]{null, "", "campaign", "campaign=", "=spring", "other=x", "campaign=spring"}) {
            call("storeQueryParam", p);
        }
        Uri u = Uri.parse((String) call("rewriteUrlParams", url));
        // campaign=old becomes spring, page=1 stays and no other name is added.
        assertEquals("spring 1 [campaign, page]", u.getQueryParameter("campaign") + " " + u.getQueryParameter("page")
                + " " + new TreeSet<>(u.getQueryParameterNames()));
        // A different path, a path without a query, and an empty query are all returned as given.
        for (String same : new String[]{W + "x?campaign=old&page=1", W + "campaign_id", W + "campaign_id?"}) {
            assertEquals(same, call("rewriteUrlParams", same));
        }
        // The stored value replaces the existing one without adding page, which the URL did not
        // have.
        assertEquals(W + "campaign_id?campaign=spring", call("rewriteUrlParams", W + "campaign_id?campaign=old"));
        // An empty key is kept, and a name without an equals sign maps to an empty value, as does
        // b=.
        assertEquals("{=3, a=1, b=, c=}", new TreeMap<>((Map<?, ?>) call("parseQuery", "a=1&b=&=3&c")).toString());
        assertEquals("{a=1}", call("parseQuery", "a=1").toString());
        // Empty and null input both give null, not an empty map.
        assertNull(call("parseQuery", ""));
        assertNull(call("parseQuery", (Object) null));
        // A pair needs a non-empty first and second element; a third element is ignored.
        assertTrue((Boolean) call("isValidPair", (Object) new String[]{"k", "v"}));
        assertTrue((Boolean) call("isValidPair", (Object) new String[]{"k", "v", "w"}));
        for (String[] bad : new String[][]{{"k"}, {"", "v"}, {"k", ""}}) {
            assertFalse((Boolean) call("isValidPair", (Object) bad));
        }
    }

    @Test
    public void handleUrlBranches() throws Exception {
        open("default", "{\"is_external_browser_enabled\":false}", W + "a");
        String first = loaded();
        // With the external browser disabled, these two URLs are not taken over: nothing new loads
        // and no activity starts.
        assertFalse(link(W + "casino"));
        assertFalse(link(W + "coupon"));
        assertEquals(first, loaded());
        assertNull(started());
        // An intent URI that cannot be parsed is still consumed, but starts nothing.
        assertTrue(link("intent:#Intent;bad"));
        assertNull(started());
        // For this intent URI the started activity views the Play Store URL instead.
        assertTrue(link("intent://scan/#Intent;scheme=zxing;end"));
        assertEquals("VIEW https://play.google.com/store", started());
        assertTrue(link("mailto:shop@example.com"));
        assertEquals("VIEW mailto:shop@example.com", started());
    }

    @Test
    public void geolocationStates() throws Exception {
        open("default", "{}", W + "a");
        List<Boolean> answers = new ArrayList<>();
        GeolocationPermissions.Callback cb = (o, allow, retain) -> answers.add(allow);
        String origin = "http://localhost:8765/";
        // Stores the allowed state for the origin before the first prompt.
        AccountStore.getInstance(a).setGeolocationPermission(origin, "allowed_geolocation_permission");
        chrome().onGeolocationPermissionsShowPrompt(origin, cb);
        // Kept to check later that a fresh dialog replaces it.
        AlertDialog ask = dialog();
        click(AlertDialog.BUTTON_POSITIVE);
        chrome().onGeolocationPermissionsShowPrompt(origin, cb);
        click(AlertDialog.BUTTON_POSITIVE);
        // Two positive clicks lead to a runtime permission request with code 1003, and the
        // callback has no answer yet.
        assertEquals(1003, shadowOf(a).getLastRequestedPermission().requestCode);
        assertTrue(answers.isEmpty());
        // The answer, false, arrives only once the activity is paused and resumed.
        ctl.pause().resume();
        assertEquals("[false]", answers.toString());
        // This prompt is answered false at once, without a dialog.
        chrome().onGeolocationPermissionsShowPrompt(origin, cb);
        assertEquals("[false, false]", answers.toString());
        // The prompt after that opens a new dialog again.
        chrome().onGeolocationPermissionsShowPrompt(origin, cb);
        assertNotSame(ask, dialog());
        assertTrue(dialog().isShowing());
    }
}
