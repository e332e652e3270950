/*
 * Base for Robolectric tests that launch RootActivityImpl, with or without the stub backend, and
 * wait for its screens by polling the main looper. Before each test the static dataLoaded flag is
 * cleared so that each launch loads data again. After each test the backend stops and the looper
 * runs on for a while, so callbacks from background work still in flight run inside the same test.
 */
package jp.gartador.kurokawa;

import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import jp.gartador.kurokawa.fragment.TopFragment;
import jp.gartador.kurokawa.fragment.WebFragment;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import server.BackendServer;

/** The app launched from RootActivityImpl against the stub backend, for the activity's test classes. */
public abstract class AppTestBase {
    /**
     * Uses the same port as AppHarness.PORT, 8765.
     */
    protected static final String WEB = "http://localhost:8765/web/";
    protected BackendServer server;
    protected ActivityController<RootActivityImpl> controller;
    protected RootActivityImpl a;

    @Before
    public void fresh() {
        // A static survives from one test to the next in the same process.
        RootActivityImpl.dataLoaded = false;
    }

    /** Stops the backend, then lets the background work still in flight finish inside this test. */
    @After
    public void stop() throws InterruptedException {
        if (server != null) {
            server.stop();
        }
        // About 80 passes: each one moves the looper clock 10ms and sleeps 10ms of real time.
        for (long end = System.currentTimeMillis() + 800; System.currentTimeMillis() < end; Thread.sleep(10)) {
            AppHarness.idleFor(10);
        }
    }

    protected void launch(boolean up) throws Exception {
        // With up false there is no backend, so the app's first data load fails.
        server = up ? AppHarness.startServer() : null;
        controller = Robolectric.buildActivity(RootActivityImpl.class).setup();
        a = controller.get();
        if (up) {
            // Waits for home only when the backend is running; otherwise the test waits for the
            // error state itself.
            onHome();
        }
    }

    protected void onHome() {
        AppHarness.waitFor("home", () -> AppHarness.shown(a) instanceof TopFragment && a.findViewById(R.id.viewPager) != null);
    }

    protected void onWeb(String page) {
        AppHarness.waitFor(page, () -> AppHarness.shown(a) instanceof WebFragment && a.findViewById(R.id.webView1) != null
                && (WEB + page).equals(shadowOf((WebView) a.findViewById(R.id.webView1)).getLastLoadedUrl()));
    }

    protected void request(String r) {
        // Needs an exact match with a recorded request string.
        AppHarness.waitFor(r, () -> server.requests().contains(r));
    }

    protected long count(String prefix) {
        // Counts by prefix; for example "home?" counts every home request, whatever its
        // parameters.
        return server.requests().stream().filter(r -> r.startsWith(prefix)).count();
    }
}
