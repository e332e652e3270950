/*
 * End-to-end Robolectric tests of the web screen: each starts a backend server and a real
 * RootActivityImpl, then drives WebFragment through its WebView clients, its JavaScript bridge and
 * its dialogs. open writes the merged user data to the server, replaces any running activity, goes
 * home and moves to the web screen. After that, the helpers act on the shared fields a and w and
 * read the results from the WebView shadow, started intents and the latest dialog. Because move
 * sets w and open sets a and ctl, open must run before any helper that touches them, and each
 * later move replaces w.
 */
package jp.gartador.kurokawa.fragment;

import static jp.gartador.kurokawa.AppHarness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.*;
import android.content.Intent;
import android.content.pm.*;
import android.net.Uri;
import android.os.Bundle;
import android.view.*;
import android.webkit.*;
import android.widget.*;

import androidx.biometric.*;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.*;
import java.util.*;

import appcore.JsBridge;
import appcore.NavigationTitleData;
import jp.gartador.kurokawa.R;
import jp.gartador.kurokawa.RootActivityImpl;
import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.*;
import server.BackendServer;
import storage.AccountStore;

/** The web screen's jobs, from the app's start (stub backend, RootActivityImpl) to WebFragment's real clients. */
@RunWith(RobolectricTestRunner.class)
public class WebFragmentTest {
    /**
     * Base URL of the web pages served by the backend on port 8765.
     */
    static final String W = "http://localhost:8765/web/";
    static BackendServer server;
    /**
     * ctl is null until open builds the first activity of a test; a and w track the current
     * activity and the web screen shown in it.
     */
    static ActivityController<RootActivityImpl> ctl;
    static RootActivityImpl a;
    static WebFragment w;

    /**
     * The rule runs before and after every test, so each test gets a new server and no leftover
     * controller.
     */
    @Rule
    public org.junit.rules.TestRule backend = backend();

    static org.junit.rules.ExternalResource backend() {
        return new org.junit.rules.ExternalResource() {
            protected void before() throws Exception {
                // Clearing ctl stops the first open of a test from finishing an activity left over
                // from the previous test.
                ctl = null;
                server = startServer();
            }

            protected void after() {
                server.stop();
            }
        };
    }

    /** Starts the app as user (its data file entry merged with edits, a null edit dropping the key; no popups), then opens url with the flags. */
    static void open(String user, String edits, String url, String... flags) throws Exception {
        // Reading the file again on every call ensures edits from an earlier open never carry
        // over.
        JSONObject d = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/home.json")), "UTF-8"));
        JSONObject u = d.getJSONObject("users").getJSONObject(user), e = new JSONObject(edits);
        for (String k : (Iterable<String>) e::keys) {
            // A null edit removes the key from the "home" object, while every other edit goes into
            // the user's own entry.
            if (e.isNull(k)) d.getJSONObject("home").remove(k); else u.put(k, e.get(k));
        }
        server.setData(d.put("top_items", new JSONObject()).toString());
        // The running activity is finished and taken through pause, stop and destroy before a new
        // one is built in its place.
        if (ctl != null) {
            a.finish();
            ctl.pause().stop().destroy();
        }
        // This static flag outlives the activity, so it is reset before the new one is set up.
        RootActivityImpl.dataLoaded = false;
        // The user id is stored before setup, so the new activity starts as that user.
        AccountStore.getInstance(org.robolectric.RuntimeEnvironment.getApplication()).setUserId(user);
        ctl = Robolectric.buildActivity(RootActivityImpl.class).setup();
        a = ctl.get();
        home(args(url, flags));
    }

    static Bundle args(String url, String... flags) {
        // The URL goes under MOVE_URL and each flag becomes a true boolean; with no flags, the
        // bundle holds only the URL.
        Bundle b = new Bundle();
        b.putString("MOVE_URL", url);
        for (String f : flags) {
            b.putBoolean(f, true);
        }
        return b;
    }

    static void home() {
        // Waits until TopFragment is shown, so later moves start from the home screen.
        a.moveScreen("", "move_home", null);
        waitHome();
    }

    static void home(Bundle b) {
        home();
        go(b);
    }

    static WebFragment go(String url) {
        return go(args(url));
    }

    static WebFragment go(Bundle b) {
        return move("move_web", b);
    }

    /** Moves to a web screen as the program does (a new one, or reloadWithArgs on the one shown). */
    static WebFragment move(String action, Bundle b) {
        // Waits for both a WebFragment and its WebView, then idles for 100 ms so that the first
        // load reaches the shadow before w is read.
        a.moveScreen("", action, b);
        waitFor("web", () -> shown(a) instanceof WebFragment && ((WebFragment) shown(a)).webView != null);
        idleFor(100);
        return w = (WebFragment) shown(a);
    }

    static ShadowWebView web() {
        return shadowOf(w.webView);
    }

    static String loaded() {
        // Idles for a short time first, so loads posted to the main looper are recorded before the
        // URL is read.
        idleFor(10);
        return web().getLastLoadedUrl();
    }

    static WebViewClient client() {
        return web().getWebViewClient();
    }

    static WebChromeClient chrome() {
        return web().getWebChromeClient();
    }

    static boolean link(String url) {
        // Returns true when the client handles the URL itself and false when it lets the WebView
        // load it.
        return client().shouldOverrideUrlLoading(w.webView, url);
    }

    static void finished(String url) {
        client().onPageFinished(w.webView, url);
    }

    static String started() {
        // Each call takes the next started activity. substring(22) strips
        // "android.intent.action.", so ACTION_VIEW with a page URL reads "VIEW " followed by that
        // URL; the result is null when nothing was started.
        Intent i = shadowOf(a).getNextStartedActivity();
        return i == null ? null : i.getAction().substring(22) + " " + i.getData();
    }

    static AlertDialog dialog() {
        idleFor(10);
        return (AlertDialog) ShadowAlertDialog.getLatestDialog();
    }

    static String message() {
        return shadowOf(dialog()).getMessage().toString();
    }

    static void click(int button) {
        dialog().getButton(button).performClick();
        idleFor(10);
    }

    /** Which of the web footer and the tab bar show. */
    static String bars() {
        // Visibility 0 is View.VISIBLE, so the result is "footer tabs", "footer ", "tabs" or "".
        return (a.findViewById(R.id.web_footer).getVisibility() == 0 ? "footer " : "") + (a.findViewById(R.id.footer).getVisibility() == 0 ? "tabs" : "");
    }

    @Test
    public void opensThePage() throws Exception {
        CookieManager.getInstance().setCookie("https://localhost:8765/web/campaign_id", "campaign=spring");
        open("member", "{}", "localhost:8765/web/campaign_id?campaign=old&page=1");
        Uri u = Uri.parse(loaded());
        assertEquals("https://localhost:8765/web/campaign_id spring 1 0000042", u.getScheme() + "://" + u.getAuthority() + u.getPath()
                + " " + u.getQueryParameter("campaign") + " " + u.getQueryParameter("page") + " " + u.getQueryParameter("members"));
        waitFor("store id", () -> !a.getStoreId().isEmpty());
        WebFragment first = w;
        go(W + "shop?store={store_id}");
        // A second move reuses the fragment already shown rather than adding a new one.
        assertSame(first, w);
        // The {store_id} placeholder is filled with the store id, S001, once that id has loaded.
        assertEquals(W + "shop?store=S001", loaded());
        go(W + "points");
        assertEquals(W + "points?members=0000042", loaded());
        a.runInBackground(true);
        // Polls for up to five seconds until the main looper has pending work, which shows that
        // going to the background posted something.
        for (long end = System.currentTimeMillis() + 5000; shadowOf(android.os.Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end; ) Thread.sleep(5);
        assertFalse(shadowOf(android.os.Looper.getMainLooper()).isIdle());
        // After recreate, the test waits for the drawer adapter, the store id and a web screen
        // with a WebView; the fragment stack is rebuilt, and the first URL, u, is loaded again.
        ctl.recreate();
        a = ctl.get();
        waitFor("the data after a turn", () -> ((RecyclerView) a.findViewById(R.id.drawer_menu)).getAdapter() != null
                && !a.getStoreId().isEmpty() && shown(a) instanceof WebFragment && (w = (WebFragment) shown(a)).webView != null);
        idleFor(100);
        assertEquals("[NavigationBar, FooterTabFragment, HomeFragment, WebFragment]", fragments(a));
        assertEquals(u.toString(), loaded());
        go(W + "shop?store={store_id}");
        assertEquals(W + "shop?store=S001", loaded());
        home();
        // The move is not waited for before recreate, so this checks that an early recreate still
        // ends with the same four fragments.
        a.moveScreen("", "move_web", args(W + "points"));
        idleFor(100);
        ctl.recreate();
        a = ctl.get();
        waitFor("web after an early turn", () -> shown(a) instanceof WebFragment && ((WebFragment) shown(a)).webView != null);
        assertEquals("[NavigationBar, FooterTabFragment, HomeFragment, WebFragment]", fragments(a));
    }

    static ImageButton button(int i) {
        // Indexes 0 to 3 map to imageButton1 to imageButton4 inside webFrame.
        return w.webFrame.findViewById(new int[]{R.id.imageButton1, R.id.imageButton2, R.id.imageButton3, R.id.imageButton4}[i]);
    }

    @Test
    public void footerFollowsHistoryAndSettings() throws Exception {
        // With two history entries, after finishing on b, back is enabled, forward is disabled,
        // and only the web footer shows. Buttons 0, 1 and 2 call goBack, goForward and reload once
        // each, and button 3 stays hidden. On the fullscreen page, the footer gives way to the
        // tabs.
        open("default", "{\"has_bottom_margin\":false}", W + "a");
        web().pushEntryToHistory(W + "a");
        web().pushEntryToHistory(W + "b");
        finished(W + "b");
        assertEquals("true false footer ", button(0).isEnabled() + " " + button(1).isEnabled() + " " + bars());
        button(0).performClick();
        finished(W + "a");
        assertEquals("false true", button(0).isEnabled() + " " + button(1).isEnabled());
        button(1).performClick();
        button(2).performClick();
        assertEquals("1 1 1", web().getGoBackInvocations() + " " + web().getGoForwardInvocations() + " " + web().getReloadInvocations());
        assertEquals(View.INVISIBLE, button(3).getVisibility());
        finished(W + "fullscreen?x=1");
        assertEquals("tabs", bars());

        // When opening in the browser is enabled, button 2 starts a VIEW intent for the current
        // page and button 3 becomes visible; the single reload comes from button 3.
        open("default", "{\"has_bottom_margin\":false,\"is_open_in_browser_enabled\":true,\"is_footer_url_check_enabled\":false}", W + "a");
        button(2).performClick();
        assertEquals("VIEW " + W + "a", started());
        button(3).performClick();
        assertEquals(View.VISIBLE + " 1", button(3).getVisibility() + " " + web().getReloadInvocations());
        home();
        move("move_setting", null);
        // The setting page hides both bars, which holds across a pause and resume, while news
        // shows the web footer again.
        finished(W + "setting");
        ctl.pause().resume();
        assertEquals("", bars());
        move("move_news", null);
        assertTrue(bars().startsWith("footer"));

        // With the bottom margin left on, only the tabs show, and the WebView keeps 220 *
        // getTouchStartX free at its bottom.
        open("default", "{\"is_footer_url_check_enabled\":false}", W + "a");
        finished(W + "a");
        assertEquals("tabs", bars());
        assertEquals((int) (220f * a.getTouchStartX()), ((LinearLayout.LayoutParams) w.webView.getLayoutParams()).bottomMargin);
        // show_footer_above_tab shows both bars, with the footer raised by a margin greater than 0
        // but less than the tab height.
        open("default", "{\"has_bottom_margin\":false,\"show_footer_above_tab\":true,\"is_footer_url_check_enabled\":false}", W + "a");
        finished(W + "a");
        assertEquals("footer tabs", bars());
        int margin = ((LinearLayout.LayoutParams) a.findViewById(R.id.web_footer).getLayoutParams()).bottomMargin;
        assertTrue(margin > 0 && margin < a.footerTabs.getTabHeight());
        // Disabling the web footer hides both bars from the start.
        open("default", "{\"is_web_footer_enabled\":false}", W + "a");
        assertEquals("", bars());
    }

    @Test
    public void secondMoveBeforeSetupAndDataWithoutMembersUrl() throws Exception {
        // Without members_url, URLs load without a members parameter, so W + "b" loads exactly as
        // given.
        open("default", "{\"members_url\":null}", W + "a");
        go(W + "b");
        assertEquals(W + "b", loaded());
        home();
        // The news move is not waited for, so the stamp move runs while it may still be setting
        // up, and the stamp page must load anyway.
        a.moveScreen("", "move_news", null);
        idleFor(10);
        move("move_stamp", null);
        assertEquals(W + "stamp", loaded());
    }

    @Test
    public void linksStayInsideOrOpenOtherApps() throws Exception {
        open("member", "{}", W + "a");
        // A link the WebView may follow returns false and loads nothing new, while the coupon link
        // is loaded by the app with the member id and starts no activity.
        assertFalse(link(W + "other"));
        assertEquals(W + "a?members=0000042", loaded());
        assertTrue(link(W + "coupon"));
        assertEquals(W + "coupon?members=0000042", loaded());
        assertNull(started());
        web().pushEntryToHistory(W + "a");
        web().pushEntryToHistory(W + "menu.pdf");
        // The PDF is opened outside the app without a goBack, and the blocked path also opens with
        // VIEW.
        assertTrue(link(W + "menu.pdf"));
        assertEquals("VIEW " + W + "menu.pdf 0", started() + " " + web().getGoBackInvocations());
        assertTrue(link(W + "blocked/page"));
        assertEquals("VIEW " + W + "blocked/page", started());
        String app = "intent://scan/#Intent;scheme=zxing;package=com.example.reader;end";
        // When nothing can handle the intent URL, the app's market page is opened. Once an
        // activity resolves it with the BROWSABLE category, the link's own scheme URI is opened
        // instead.
        assertTrue(link(app));
        assertEquals("VIEW market://details?id=com.example.reader", started());
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.reader";
        info.activityInfo.name = "Main";
        shadowOf(a.getPackageManager()).addResolveInfoForIntent(
                Intent.parseUri(app, Intent.URI_INTENT_SCHEME).addCategory(Intent.CATEGORY_BROWSABLE), info);
        assertTrue(link(app));
        assertEquals("VIEW zxing://scan/", started());
    }

    @Test
    public void signInPromptsAndCertificateErrors() throws Exception {
        open("default", "{}", W + "a");
        AccountStore store = AccountStore.getInstance(a);
        store.setAuthUser("localhost", "alice");
        store.setAuthPassword("localhost", "pw1");
        List<String> calls = new ArrayList<>();
        HttpAuthHandler auth = new HttpAuthHandler() {
            public void proceed(String user, String password) { calls.add(user + "/" + password); }
            public void cancel() { calls.add("cancel"); }
        };
        // The auth dialog is filled in from the user and password stored for the host. Positive
        // saves the edited password and proceeds with it, and negative cancels.
        client().onReceivedHttpAuthRequest(w.webView, auth, "localhost", "shop");
        EditText user = dialog().findViewById(R.id.account_edit), password = dialog().findViewById(R.id.password_edit);
        assertEquals(a.getString(R.string.dialog_request_auth_title) + " alice pw1", shadowOf(dialog()).getTitle() + " " + user.getText() + " " + password.getText());
        password.setText("pw2");
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals("alice pw2", store.getAuthUser("localhost") + " " + store.getAuthPassword("localhost"));
        client().onReceivedHttpAuthRequest(w.webView, auth, "localhost", "shop");
        click(AlertDialog.BUTTON_NEGATIVE);
        SslErrorHandler ssl = new SslErrorHandler() {
            public void proceed() { calls.add("ssl proceed"); }
            public void cancel() { calls.add("ssl cancel"); }
        };
        // The certificate dialog shows the security warning. Both of its buttons lead to a cancel
        // on the handler: after positive the web screen stays, and after negative the app returns
        // home.
        client().onReceivedSslError(w.webView, ssl, null);
        assertEquals(a.getString(R.string.ofuro_search_security_warning), message());
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(shown(a) instanceof WebFragment);
        client().onReceivedSslError(w.webView, ssl, null);
        click(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("[alice/pw2, cancel, ssl cancel, ssl cancel]", calls.toString());
        waitHome();
    }

    static JsBridge.PageInterface bridge() {
        return (JsBridge.PageInterface) web().getJavascriptInterface("android");
    }

    static String js() {
        idleFor(10);
        return web().getLastEvaluatedJavascript();
    }

    static void waitHome() {
        waitFor("home", () -> shown(a) instanceof TopFragment);
    }

    @Test
    public void pageBridge() throws Exception {
        open("member", "{}", W + "a");
        File qr = new File(a.getFilesDir(), "camera/qr.txt");
        qr.getParentFile().mkdirs();
        // The QR answer is read from camera/qr.txt with its trailing newline dropped, giving
        // status 0; the file is deleted before the barcode call, which then answers status 1 with
        // an empty string.
        Files.write(qr.toPath(), "SHOP-123\n".getBytes());
        bridge().qrcode("onQr", "Scan the shop code");
        assertEquals("onQr(0, \"SHOP-123\")", js());
        assertTrue(qr.delete());
        bridge().barcode("onBar", "Scan the card");
        assertEquals("onBar(1, \"\")", js());
        bridge().sendSms("onSms", "+81 312345678");
        // The number is URL-encoded into sms_param as %2B81%20312345678, and a null number adds no
        // parameter.
        assertEquals(W + "sms_tel?sms_param=%2B81%20312345678", loaded());
        bridge().sendSms("onSms", null);
        assertEquals(W + "sms_tel", loaded());
        waitFor("member info", () -> !AccountStore.getInstance(a).getMemberInfo(a.appId).isEmpty());
        bridge().moveMember("onMember");
        // Appending the stored member info to the loaded URL still equals W + "member", which
        // shows moveMember clears the member info.
        assertEquals(W + "member", loaded() + AccountStore.getInstance(a).getMemberInfo(a.appId));
        bridge().biometricAuth("onAuth");
        idleFor(10);
        // No BiometricFragment appears, because is_biometric_enabled was not set for this user.
        assertNull(a.getSupportFragmentManager().findFragmentByTag("androidx.biometric.BiometricFragment"));
        bridge().checkStore("onStore");
        waitHome();
        // checkStore requests the user status with the member id as mobile_number, then returns
        // home; it does so whether or not the app is offline.
        assertTrue(server.requests().contains("request_sanaioil_api_user_status?app_id=kurokawa&mobile_number=0000042"
                + "&response_tag=request_sanaioil_api_user_status_success_check_store&user_id=member"));
        a.isOffline = false;
        go(W + "a");
        bridge().checkStore("onStore");
        waitHome();
        go(W + "a");
        // navigationLeft also returns to the home screen.
        bridge().navigationLeft("onLeft");
        waitHome();
    }

    @Test
    public void biometricPromptAnswersThePage() throws Exception {
        open("default", "{\"is_biometric_enabled\":true}", W + "a");
        bridge().biometricAuth("onAuth");
        idleFor(10);
        assertNotNull(a.getSupportFragmentManager().findFragmentByTag("androidx.biometric.BiometricFragment"));
        // The prompt's client callback is private, so it is reached by reflection and then driven
        // directly with each outcome.
        Method m = BiometricViewModel.class.getDeclaredMethod("getClientCallback");
        m.setAccessible(true);
        BiometricPrompt.AuthenticationCallback cb = (BiometricPrompt.AuthenticationCallback) m.invoke(new ViewModelProvider(a).get(BiometricViewModel.class));
        cb.onAuthenticationSucceeded(null);
        assertEquals("onAuth(0, \"null\")", js());
        cb.onAuthenticationFailed();
        assertEquals("onAuth(1, \"\")", js());
        // Each pair maps a prompt error to the status sent to the page: a user cancel gives 2, no
        // biometrics gives 3, and a timeout gives 1.
        for (int[] e : new int[][]{{BiometricPrompt.ERROR_USER_CANCELED, 2}, {BiometricPrompt.ERROR_NO_BIOMETRICS, 3}, {BiometricPrompt.ERROR_TIMEOUT, 1}}) {
            cb.onAuthenticationError(e[0], "error " + e[0]);
            assertEquals("onAuth(" + e[1] + ", \"error " + e[0] + "\")", js());
        }
        // A lockout shows a dialog instead, and sends nothing new, so the last script is still the
        // "error 3" call.
        cb.onAuthenticationError(BiometricPrompt.ERROR_LOCKOUT, "locked");
        assertEquals(a.getString(R.string.biometric_lock_30), message());
        assertEquals("onAuth(1, \"error 3\")", js());
    }

    @Test
    public void fileInputGetsTheChosenFileOrNullOnBothPaths() throws Exception {
        open("default", "{}", W + "a");
        Uri file = Uri.parse("content://media/1");
        // The chooser behaves the same online and offline: a picked file comes back as a
        // one-element array, and a cancel comes back as null.
        for (boolean offline : new boolean[]{false, true}) {
            a.isOffline = offline;
            List<String> got = new ArrayList<>();
            for (Intent result : new Intent[]{new Intent().setData(file), null}) {
                assertTrue(chrome().onShowFileChooser(w.webView, v -> got.add(v == null ? null : Arrays.toString(v)), null));
                Intent picker = shadowOf(a).getNextStartedActivityForResult().intent;
                assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
                shadowOf(a).receiveResult(picker, result == null ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
            }
            assertEquals("[[" + file + "], null]", got.toString());
        }
    }

    @Test
    public void locationIsAskedRememberedAndRequested() throws Exception {
        open("default", "{}", W + "a");
        List<String> answers = new ArrayList<>();
        String origin = "http://localhost:8765/", other = "http://localhost:8765/other/";
        // Each answer records whether the origin matched origin and whether access was allowed.
        GeolocationPermissions.Callback cb = (o, allow, retain) -> answers.add(o.equals(origin) + " " + allow);
        chrome().onGeolocationPermissionsShowPrompt(origin, cb);
        assertEquals(a.getString(R.string.dialog_geolocation_enabled), message());
        // Negative answers false. Positive first requests location permission with code 1003 and
        // answers only once the permission is granted and the activity resumes.
        click(AlertDialog.BUTTON_NEGATIVE);
        chrome().onGeolocationPermissionsShowPrompt(origin, cb);
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1003, shadowOf(a).getLastRequestedPermission().requestCode);
        assertEquals("[true false]", answers.toString());
        shadowOf(a.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ctl.pause().resume();
        assertEquals("[true false, true true]", answers.toString());
        AlertDialog ask = dialog();
        // Further prompts for the same origin open no new dialog, but another origin does. Its
        // positive stores both origins as allowed and answers the two queued prompts as well as
        // its own.
        chrome().onGeolocationPermissionsShowPrompt(origin, cb);
        chrome().onGeolocationPermissionsShowPrompt(origin, cb);
        assertSame(ask, dialog());
        chrome().onGeolocationPermissionsShowPrompt(other, cb);
        assertNotSame(ask, dialog());
        click(AlertDialog.BUTTON_POSITIVE);
        AccountStore store = AccountStore.getInstance(a);
        assertEquals("allowed_geolocation_permission", store.getGeolocationPermission(origin));
        assertEquals("allowed_geolocation_permission", store.getGeolocationPermission(other));
        assertEquals("[true false, true true, true true, true true, false true]", answers.toString());
        // Hiding the prompt shows the location error dialog.
        chrome().onGeolocationPermissionsHidePrompt();
        assertEquals(a.getString(R.string.dialog_geolocation_error), message());
    }

    @Test
    public void fullScreenVideoCoversTheWindow() throws Exception {
        open("default", "{\"has_bottom_margin\":false}", W + "a");
        View video = new View(a), header = a.navigationBar.getView();
        boolean[] hidden = {false};
        // The video view is attached to the decor view, and the header and both bars are hidden.
        // Hiding it detaches the view, calls the callback and brings the footer back.
        chrome().onShowCustomView(video, () -> hidden[0] = true);
        waitFor("header hidden", () -> header.getVisibility() == View.GONE);
        assertSame(a.getWindow().getDecorView(), video.getParent());
        assertEquals("", bars());
        chrome().onHideCustomView();
        waitFor("header shown", () -> header.getVisibility() == View.VISIBLE);
        assertNull(video.getParent());
        assertTrue(hidden[0]);
        assertEquals("footer ", bars());
    }

    static View bar(int i) {
        // Child 1 of the navigation bar is the title text; children 0 and 2 are the side items.
        return ((ViewGroup) a.navigationBar.getView()).getChildAt(i);
    }

    static String title() {
        return ((TextView) bar(1)).getText().toString();
    }

    @Test
    public void titleFollowsTheSanaioilPages() throws Exception {
        NavigationTitleData data = new NavigationTitleData();
        data.titleText = "Shop login";
        open("member", "{}", W + "a");
        Bundle b = args(W + "login", "IS_USE_NAVIGATION_TITLE_TEXT", "IS_REMOVE_NAVIGATION_LR");
        b.putSerializable("NAVIGATION_TITLE_DATA", data);
        home(b);
        // The bundle's title data sets the title, and IS_REMOVE_NAVIGATION_LR hides the left item.
        // The forgot-password and myshop/new links set their own titles, while mypage clears the
        // title and shows both side items again.
        assertEquals("Shop login", title());
        assertEquals(View.INVISIBLE, bar(0).getVisibility());
        link(W + "forgot_password");
        assertEquals(a.getString(R.string.sanaioil_forgot_password_title_text), title());
        link(W + "myshop/new");
        assertEquals(a.getString(R.string.sanaioil_myshop_register_title_text), title());
        link(W + "mypage");
        idleFor(10);
        assertEquals("", title());
        assertEquals(View.VISIBLE, bar(0).getVisibility());
        assertEquals(View.VISIBLE, bar(2).getVisibility());
    }

    @Test
    public void backKeyIsOverridden() throws Exception {
        open("default", "{}", W + "a", "IS_OVERRIDE_BACKKEY_EVENT");
        go(args(W + "b", "IS_OVERRIDE_BACKKEY_EVENT"));
        web().pushEntryToHistory(W + "a");
        web().pushEntryToHistory(W + "b");
        a.getOnBackPressedDispatcher().onBackPressed();
        // Back is overridden by the flag on the shown screen, so goBack is not called; after a
        // move without the flag, back calls goBack once.
        assertEquals(0, web().getGoBackInvocations());
        go(W + "b");
        a.getOnBackPressedDispatcher().onBackPressed();
        assertEquals(1, web().getGoBackInvocations());
    }

    @Test
    public void tokenCookieAndSessionReport() throws Exception {
        open("default", "{}", W + "start");
        // The auth token cookie is present for the start page, and after the page finishes and the
        // app goes home, a web_session analytics log names that URL.
        assertTrue(CookieManager.getInstance().getCookie(W + "start").contains("auth_token=tok-guest"));
        finished(W + "start");
        home();
        assertTrue(ShadowLog.getLogsForTag("FirebaseAnalytics").stream().anyMatch(l -> l.msg.startsWith("web_session") && l.msg.contains("url=" + W + "start")));
    }
}
