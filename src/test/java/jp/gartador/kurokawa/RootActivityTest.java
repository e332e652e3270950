/*
 * End-to-end Robolectric tests of RootActivityImpl against the stub backend. They cover start-up
 * with a stored user, the error overlay and its reload, hiding and showing the header, the drawer
 * menu rows, popup reporting and choice across pause and recreate, moving between screens by tab,
 * header button and back, screen_view analytics logs, and the beacon alert. Each test launches
 * through AppTestBase and waits by polling the main looper.
 */
package jp.gartador.kurokawa;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Arrays;

import jp.gartador.kurokawa.beacon.service.IBeaconCallback;
import jp.gartador.kurokawa.beacon.service.IBeaconServiceInterface;
import jp.gartador.kurokawa.beacon.service.iBeaconAlertDialogActivity;
import jp.gartador.kurokawa.beacon.service.iBeaconService;
import jp.gartador.kurokawa.fragment.WebFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;

import config.LayoutConfig;
import storage.AccountStore;

@RunWith(RobolectricTestRunner.class)
public class RootActivityTest extends AppTestBase {
    private View child(int parent, int i) {
        // Child 0 of the container is the fragment's root view; in the header, children 0, 1 and 2
        // are the left button, the title and the right button, in NavigationBar's order.
        return ((ViewGroup) ((ViewGroup) a.findViewById(parent)).getChildAt(0)).getChildAt(i);
    }

    private AlertDialog dialog() {
        // Waits until the latest dialog exists and is showing.
        AppHarness.waitFor("dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    @Test
    public void startLoadsTheStoredUsersDataAndShowsHome() throws Exception {
        // Set before launch so that the home request carries user_id=member instead of the guest
        // default.
        AccountStore.getInstance(RuntimeEnvironment.getApplication()).setUserId("member");
        launch(true);
        request("home?app_id=kurokawa&user_id=member");
        assertTrue(a.navigationBar.getView().isShown());
        // The right header button shows the menu label, the label for type 2.
        assertEquals("Menu", ((TextView) child(R.id.header, 2)).getText().toString());
        assertEquals(4, ((ViewGroup) a.footerTabs.getView()).getChildCount());
        assertEquals("Settings", ((TextView) child(R.id.footer, 3)).getText().toString());
        assertEquals(View.GONE, a.findViewById(R.id.progress).getVisibility());
        assertTrue(a.isOffline && a.isChecked && a.hasMember && a.isMember && a.autoSlide && a.isTabsVisible);
        assertFalse(a.hasPermission || a.isCompact || a.isFirstLaunch);
        assertTrue(a.isDataLoaded && RootActivityImpl.dataLoaded);
        assertEquals(3000, a.slideInterval);
        // The raw value keeps its ",true" suffix; NavigationButton.setButtonType removes that
        // suffix only when it parses the value.
        assertEquals("news,true", a.navButtonType3);
        assertEquals(WEB + "campaign", a.navButtonType5);
        assertEquals(WEB + "arbeit|" + WEB + "shain|" + WEB + "night", a.workUrl + "|" + a.staffUrl + "|" + a.nightUrl);
        assertEquals("svc1", RootActivityImpl.appConfig.getServiceId());
        assertEquals(WEB + "stamp", RootActivityImpl.appConfig.screens.optString("stamp"));
        assertEquals(WEB + "mypage", RootActivityImpl.appState.getWebUrl());
        assertEquals(LayoutConfig.LayoutStyle.LAYOUT_STYLE_DEFAULT, RootActivityImpl.appState.getLayoutStyle());
        assertEquals("42", RootActivityImpl.userInfo.getMemberId());
        assertEquals("tok-member", RootActivityImpl.userInfo.getToken(a.appId));
    }

    @Test
    public void failedLoadShowsTheErrorOverlayAndReloadShowsHome() throws Exception {
        launch(false);
        RelativeLayout root = a.findViewById(R.id.root);
        AppHarness.waitFor("overlay", () -> root.getChildCount() == 5);
        assertEquals(View.GONE, a.findViewById(R.id.progress).getVisibility());
        // Error image at index 3 and reload button at 4, on top of the three base views.
        ImageView error = (ImageView) root.getChildAt(3), reload = (ImageView) root.getChildAt(4);
        assertTrue(a.backDisabled && a.isErrorVisible);
        // Back is disabled while the overlay shows, so the activity must not finish.
        a.getOnBackPressedDispatcher().onBackPressed();
        assertFalse(a.isFinishing());
        server = AppHarness.startServer();
        reload.performClick();
        onHome();
        // A successful reload removes both overlay views and enables back again.
        assertNull(error.getParent());
        assertNull(reload.getParent());
        assertEquals(3, root.getChildCount());
        assertFalse(a.backDisabled);
    }

    @Test
    public void headerHidesAndShows() throws Exception {
        launch(true);
        View header = a.navigationBar.getView();
        for (boolean visible : new boolean[] {false, true}) {
            a.runInBackground(visible);
            AppHarness.waitFor("header", () -> header.isShown() == visible);
            // Lets the layout pass run before the layout params and the position are read.
            AppHarness.idleFor(100);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) a.drawerLayout.getLayoutParams();
            // getRule returns 0 when no anchor is set; when shown, the drawer sits below the
            // header, at the bar's height.
            assertEquals(visible ? R.id.header : 0, params.getRule(RelativeLayout.BELOW));
            assertEquals(visible ? a.navigationBar.getBarHeight() : 0, a.drawerLayout.getTop());
        }
    }

    @Test
    public void menuButtonOpensTheDrawerMenu() throws Exception {
        launch(true);
        assertFalse(a.drawerLayout.isDrawerOpen(Gravity.START));
        // The right header button (child 2) opens the drawer from the start edge.
        child(R.id.header, 2).performClick();
        AppHarness.idleFor(500);
        assertTrue(a.drawerLayout.isDrawerOpen(Gravity.START));
        RecyclerView menu = a.findViewById(R.id.drawer_menu);
        assertEquals(8, menu.getChildCount());
        // Expected row backgrounds by index; only rows 0, 2, 5 and 6 are checked, and the 0
        // entries are never read.
        int[] colours = {0xFF2E5E8C, 0, 0xFFFFF4E0, 0, 0, 0xFF5E2E8C, 0xFFF0E8FA};
        for (int i : new int[] {0, 2, 5, 6}) {
            ViewGroup row = (ViewGroup) menu.getChildAt(i);
            ImageView icon = row.findViewById(R.id.imageView);
            TextView text = row.findViewById(R.id.textView);
            // Category rows (0 and 5) hide the icon and use the light text colour; item rows show
            // a decoded icon and dark text.
            boolean category = i == 0 || i == 5;
            assertEquals(category ? View.GONE : View.VISIBLE, icon.getVisibility());
            if (!category) {
                assertTrue(((BitmapDrawable) icon.getDrawable()).getBitmap() != null);
            }
            assertEquals(category ? 0xFFE1E1E1 : 0xFF1A1A1A, text.getCurrentTextColor());
            assertEquals(colours[i], ((ColorDrawable) row.getBackground()).getColor());
        }
        assertEquals("Stamp card", ((TextView) menu.getChildAt(2).findViewById(R.id.textView)).getText().toString());
    }

    @Test
    public void popupShowsTheItemsReportsThemAndOpensTheChosenOne() throws Exception {
        launch(true);
        AlertDialog d = dialog();
        assertEquals("[A new coupon has arrived, Spring campaign]", Arrays.toString(shadowOf(d).getItems()));
        // One report covers both popup keys, joined by a comma, with the guest token.
        String report = "report_items?app_id=kurokawa&keys=coupon," + WEB + "campaign&token=tok-guest";
        request(report);
        // A pause and resume sends the same report again, so exactly two are expected.
        controller.pause().resume();
        AppHarness.waitFor("second report", () -> server.requests().stream().filter(report::equals).count() == 2);
        shadowOf(d).clickOnItem(0);
        onWeb("coupon");
        // Choosing item 0 opens the coupon page and records a count of 1.
        request("record_count?app_id=kurokawa&count=1&token=tok-guest");
        assertFalse(d.isShowing());
        // After the first dialog closes, another dialog appears on the web screen.
        AlertDialog web = dialog();
        // Calls processPendingItems off the main thread and waits for it to end before recreating.
        Thread late = new Thread(a::processPendingItems);
        late.start();
        late.join();
        controller.recreate();
        // recreate gives a new activity instance; a must point at it for the checks that follow.
        a = controller.get();
        AppHarness.waitFor("popup after a turn", () -> count("report_items?app_id=kurokawa&keys=stamp,news") == 2);
        // The fragments after recreate, in the order they were added.
        assertEquals("[NavigationBar, FooterTabFragment, HomeFragment, WebFragment, SimpleDialog]", AppHarness.fragments(a));
        web = dialog();
        // The negative button closes the dialog without opening anything, so coupon stays shown
        // and only one record_count exists.
        web.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppHarness.idleFor(100);
        assertFalse(web.isShowing());
        onWeb("coupon");
        assertEquals(1, count("record_count"));
    }

    @Test
    public void tabsHeaderButtonsPageBackAndBackKeyMoveBetweenScreens() throws Exception {
        launch(true);
        // Footer tabs 0 to 3 open home, stamp, news and setting; the left header button returns
        // home.
        child(R.id.footer, 1).performClick();
        onWeb("stamp");
        child(R.id.header, 0).performClick();
        onHome();
        child(R.id.footer, 2).performClick();
        onWeb("news");
        a.sendRequest("WebFragment", "page_back", null);
        onHome();
        child(R.id.footer, 3).performClick();
        onWeb("setting");
        // Back from a web screen opened by a tab returns home and does not finish.
        a.getOnBackPressedDispatcher().onBackPressed();
        onHome();
        child(R.id.footer, 2).performClick();
        onWeb("news");
        child(R.id.footer, 0).performClick();
        onHome();
        assertFalse(a.isFinishing());
        // Back on home finishes the activity.
        a.getOnBackPressedDispatcher().onBackPressed();
        assertTrue(a.isFinishing());
    }

    @Test
    public void everyScreenSendsItsScreenView() throws Exception {
        launch(true);
        AppHarness.waitFor("top view", () -> logged("Home"));
        child(R.id.footer, 1).performClick();
        onWeb("stamp");
        AppHarness.waitFor("web view", () -> logged("Web page"));
    }

    private static boolean logged(String screen) {
        // screen_name must be followed by a comma or a closing brace, so "Home" does not match a
        // longer name that starts with it.
        return ShadowLog.getLogsForTag("FirebaseAnalytics").stream()
                .anyMatch(l -> l.msg.matches("screen_view .*screen_name=" + screen + "[,}].*"));
    }

    @Test
    public void configuredBeaconStartsTheAlertOnce() throws Exception {
        IBeaconCallback[] callback = new IBeaconCallback[1];
        android.app.Application app = RuntimeEnvironment.getApplication();
        // Binds the beacon service intent to a stub that keeps the registered callback, so the
        // test can feed it readings directly.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(IBeaconServiceInterface.class.getName()).setPackage(app.getPackageName()),
                new ComponentName(app, iBeaconService.class), new IBeaconServiceInterface.ServiceStub() {
                    public void registerCallback(IBeaconCallback c) {
                        callback[0] = c;
                    }

                    public void unregisterCallback(IBeaconCallback c) {
                    }
                });
        launch(true);
        AppHarness.waitFor("callback", () -> callback[0] != null);
        String uuid = "e2c56db5-dffb-48d2-b060-d0f5a71096e0";
        // A reading with "3" as its third argument starts no activity; the same uuid with "2"
        // starts the alert.
        callback[0].onBeacon(uuid, "1", "3", -60, -59);
        assertNull(shadowOf(a).getNextStartedActivity());
        callback[0].onBeacon(uuid, "1", "2", -60, -59);
        Intent alert = shadowOf(a).getNextStartedActivity();
        assertEquals(iBeaconAlertDialogActivity.class.getName(), alert.getComponent().getClassName());
        // The alert starts in a new task, with type "notification" and the message and uuid as
        // extras.
        assertTrue((alert.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertEquals("notification", alert.getType());
        assertEquals("Welcome to the shop: show this for a free coffee.", alert.getStringExtra("message"));
        assertEquals(uuid, alert.getStringExtra("uuid"));
        // A second matching reading with a different fourth value starts nothing, so the alert
        // fires only once.
        callback[0].onBeacon(uuid, "1", "2", -50, -59);
        assertNull(shadowOf(a).getNextStartedActivity());
    }
}
