/*
 * Checks how RootActivityImpl routes screen keys, NavigationItem targets and NavigationButton move
 * types. It checks that back walks the WebView history before the screen history, and how the
 * error overlay's reload acts with allowRetry on and off. It checks when a home reload sends a new
 * request, and that choosing a popup item whose count is zero sends no record_count.
 */
package jp.gartador.kurokawa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import androidx.fragment.app.Fragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import navigation.NavigationItem;
import widget.NavigationButton;

@RunWith(RobolectricTestRunner.class)
public class NavigationRulesTest extends AppTestBase {
    /**
     * Sets the move type and target directly, without setButtonType, so no label or image lookup
     * takes place.
     */
    private NavigationButton button(NavigationButton.MoveType type, String target) {
        NavigationButton button = new NavigationButton(a);
        button.moveType = type;
        button.target = target;
        return button;
    }

    private void back() {
        // Goes through the dispatcher, as a back key press would.
        a.getOnBackPressedDispatcher().onBackPressed();
    }

    @Test
    public void movesNavigationItemsAndButtonsRouteToTheirScreens() throws Exception {
        launch(true);
        a.moveScreen("", "move_coupon", null);
        onWeb("coupon");
        // Kept so the test can check at the end that every later web target loaded into this same
        // fragment.
        Fragment web = AppHarness.shown(a);
        a.moveScreen("", "move_sanaioil_sms_tel", null);
        onWeb("sms_tel");
        NavigationItem item = new NavigationItem(a);
        item.configure("news", NavigationItem.NavigationType.NAVIGATION_NONE);
        a.navigate("", item);
        onWeb("news");
        item.configure("web", NavigationItem.NavigationType.NAVIGATION_NONE);
        item.url = WEB + "campaign";
        a.navigate("", item);
        onWeb("campaign");
        // An item with no screen and no type; it, and the MOVE_NONE button after it, must leave
        // the campaign page showing.
        a.navigate("", new NavigationItem(a));
        a.onButtonSelected("", button(NavigationButton.MoveType.MOVE_NONE, "stamp"));
        // Gives any wrong navigation time to happen before checking that campaign is still shown.
        AppHarness.idleFor(500);
        onWeb("campaign");
        a.onButtonSelected("", button(NavigationButton.MoveType.MOVE_SCREEN, "member"));
        onWeb("member");
        a.onButtonSelected("", button(NavigationButton.MoveType.MOVE_WEB, WEB + "order"));
        onWeb("order");
        assertSame(web, AppHarness.shown(a));
        a.moveScreen("", "move_home", null);
        onHome();
    }

    @Test
    public void backWalksTheWebHistoryThenTheScreenHistory() throws Exception {
        launch(true);
        a.moveScreen("", "move_stamp", null);
        onWeb("stamp");
        a.moveScreen("", "move_news", null);
        onWeb("news");
        // Two pause and resume cycles before history exists; back handling must still work after
        // them.
        controller.pause().resume().pause().resume();
        WebView view = a.findViewById(R.id.webView1);
        shadowOf(view).pushEntryToHistory(WEB + "news");
        shadowOf(view).pushEntryToHistory(WEB + "news/1");
        back();
        // One back moves from news/1 to news and uses up the WebView history, so the next back
        // leaves for the previous screen.
        assertFalse(view.canGoBack());
        onWeb("news");
        back();
        onWeb("stamp");
        back();
        onHome();
        // On home with nothing behind it, the next back finishes the activity.
        assertFalse(a.isFinishing());
        back();
        assertTrue(a.isFinishing());
    }

    @Test
    public void failedRetriedAndRepeatedLoads() throws Exception {
        launch(false);
        RelativeLayout root = a.findViewById(R.id.root);
        // The overlay adds two views to the root's three: the error image at index 3 and the
        // reload button at 4.
        AppHarness.waitFor("overlay", () -> root.getChildCount() == 5);
        View error = root.getChildAt(3), reload = root.getChildAt(4);
        // With allowRetry true, reload keeps the same overlay views and back stays disabled.
        a.allowRetry = true;
        reload.performClick();
        AppHarness.idleFor(500);
        assertSame(reload, root.getChildAt(4));
        assertTrue(a.backDisabled);
        // With allowRetry false, reload builds a new overlay: a new view at index 4, and the old
        // error view is detached.
        a.allowRetry = false;
        reload.performClick();
        AppHarness.waitFor("second overlay", () -> root.getChildCount() == 5 && root.getChildAt(4) != reload);
        assertNull(error.getParent());
        assertTrue(a.backDisabled && a.isErrorVisible);
        server = AppHarness.startServer();
        root.getChildAt(4).performClick();
        onHome();
        assertEquals(3, root.getChildCount());
        // Only one home request: the earlier attempts were made while no backend was running.
        assertEquals(1, count("home?"));
        // load(false) sends no new request once data is loaded; load(true) forces a second one.
        a.homeFragment.load(false, "guest");
        AppHarness.idleFor(500);
        assertEquals(1, count("home?"));
        a.homeFragment.load(true, "guest");
        AppHarness.waitFor("second home", () -> count("home?") == 2);
        onHome();
        server.stop();
        server = null;
        // With the backend stopped, a forced reload on home shows the overlay again, and back does
        // not finish.
        a.homeFragment.load(true, "guest");
        AppHarness.waitFor("overlay on home", () -> root.getChildCount() == 5);
        back();
        assertFalse(a.isFinishing());
    }

    @Test
    public void popupItemWithCountZeroSendsNoCount() throws Exception {
        launch(true);
        AppHarness.waitFor("dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // Item 1 is the campaign item; it opens its page and must not send record_count.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        onWeb("campaign");
        AppHarness.waitFor("web screen's items", () -> count("top_items?positions=3") == 1);
        assertEquals(0, count("record_count"));
    }
}
