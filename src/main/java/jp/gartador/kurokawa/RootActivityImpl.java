/*
 * Hosts the app's single screen: a header bar, a content area that switches between home and web
 * screens, a footer tab bar and a drawer menu. Screens report actions through moveScreen,
 * sendRequest and onEvent; moveScreen turns action names into a home or web screen and reuses the
 * shown one where it can, while goBack walks the web page history, then a list of visited screens.
 * Backend calls run on a thread pool through CountApi and report back to the UI thread by tag. A
 * bound beacon service delivers sightings, which are matched against the configured beacons.
 * Shared configuration sits in static fields that other classes read.
 */
package jp.gartador.kurokawa;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import androidx.activity.OnBackPressedCallback;
import androidx.core.content.ContextCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.analytics.FirebaseAnalytics;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import kotlin.Unit;

import api.CountApi;
import app.navi.NaviMenuAdapter;
import appcore.JsBridge.AuthResults;
import config.LayoutConfig;
import config.ServiceFlags;
import dialogs.SimpleDialog;
import jp.gartador.kurokawa.beacon.service.IBeaconCallback;
import jp.gartador.kurokawa.beacon.service.IBeaconServiceInterface;
import jp.gartador.kurokawa.beacon.service.iBeaconAlertDialogActivity;
import jp.gartador.kurokawa.common.fragment.ScreenListener;
import jp.gartador.kurokawa.fragment.FooterTabFragment;
import jp.gartador.kurokawa.fragment.HomeFragment;
import jp.gartador.kurokawa.fragment.NavigationBar;
import jp.gartador.kurokawa.fragment.TopFragment;
import jp.gartador.kurokawa.fragment.WebFragment;
import menu.NaviItem;
import navigation.NavigationItem;
import scanner.QrScanner;
import storage.AccountStore;
import widget.NavigationButton;

/** The one activity: header, screens, footer tabs and drawer menu; routes the screens' requests. */
public class RootActivityImpl extends FragmentActivity implements ScreenListener, ServiceConnection {
    private static final String TAG = "RootActivityImpl";
    /**
     * Response tag whose successful answer sends the user to the home screen, in handleEvent.
     */
    private static final String CHECK_STORE = "request_sanaioil_api_user_status_success_check_store";
    /**
     * Request code that matches the file picker's result in onActivityResult.
     */
    private static final int REQUEST_FILE = 7;

    public static boolean dataLoaded;
    /**
     * Static so other classes can read them; appState and userInfo are assigned in onCreate, so
     * they are null before the first activity is created.
     */
    public static ServiceFlags appConfig = new ServiceFlags();
    public static LayoutConfig appState;
    public static AccountStore userInfo;

    public String appId;
    public HomeFragment homeFragment;
    public NavigationBar navigationBar;
    public FooterTabFragment footerTabs;
    public DrawerLayout drawerLayout;
    public CookieManager cookieManager;
    /**
     * isBusy starts as true, and resetBusyFlag sets it back to true.
     */
    public boolean allowRetry, callPending, isStampAnimationDone, backDisabled, deepLinkPending, finishOnBack,
            isPermissionGranted, isOverlayShown, isErrorVisible, isBusy = true, isMember, useBottomMargin, isTabsVisible,
            isFirstLaunch, hasPermission, isCompact, autoSlide, isDataLoaded, hasMember, isChecked, isOffline,
            overrideBackKey;
    public int callCount, slideInterval = 3000;
    public String workUrl, staffUrl, nightUrl, navButtonType1, navButtonType2, navButtonType3, navButtonType4,
            navButtonType5;

    /**
     * Unbounded pool for backend requests and header tasks; after the shutdown in onDestroy,
     * execute rejects new tasks.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool();
    /**
     * Visited screens as "HOME," or "WEB,<url>" entries, newest last; goBack removes from the end.
     */
    private final List<String> history = new ArrayList<>();
    /**
     * Synchronized because sightings can arrive off the main thread; each uuid,major,minor key is
     * added once, so a beacon's message appears once per activity.
     */
    private final Set<String> shownBeacons = Collections.synchronizedSet(new HashSet<>());
    private float screenWidth, screenHeight;
    /**
     * Empty until a get_member_info answer arrives; written on a pool thread and read from the UI.
     */
    private String storeId = "";
    private RecyclerView menuList;
    /**
     * Set by onShowFileChooser and cleared once the picked file is delivered to it.
     */
    private ValueCallback<Uri[]> chooserCallback;
    private IBeaconServiceInterface beaconService;
    private boolean beaconBound;
    /**
     * rssi and power are ignored; only the three identifiers are matched.
     */
    private final IBeaconCallback.CallbackStub beaconCallback = new IBeaconCallback.CallbackStub() {
        @Override
        public void onBeacon(String uuid, String major, String minor, int rssi, int power) {
            onBeaconFound(uuid, major, minor);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.activity_root);
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Kept in pixels; the scale getters and the error overlay's margin are derived from these.
        screenWidth = metrics.widthPixels;
        screenHeight = metrics.heightPixels;
        appId = getString(R.string.app_id);
        userInfo = AccountStore.getInstance(this);
        appState = LayoutConfig.getInstance(this);
        cookieManager = CookieManager.getInstance();
        drawerLayout = findViewById(R.id.drawer_layout);
        menuList = findViewById(R.id.drawer_menu);
        menuList.setLayoutManager(new LinearLayoutManager(this));
        // After the views and sizes: after a turn, super.onCreate brings back the screens, which use them.
        super.onCreate(savedInstanceState);
        FragmentManager fragments = getSupportFragmentManager();
        if (savedInstanceState == null) {
            // commitNow so the three fragments exist before the lookups below.
            fragments.beginTransaction().add(R.id.header, new NavigationBar()).add(R.id.footer, new FooterTabFragment())
                    .add(new HomeFragment(), "home").commitNow();
        } else {
            // A home screen and popups brought back were built before the data or lost their listener;
            // the loader below and the screens make them again. The store id is fetched again too.
            sendMemberRequest();
            // Removes restored TopFragments and SimpleDialogs in one synchronous commit, before
            // the lookups below.
            FragmentTransaction dropped = fragments.beginTransaction();
            for (Fragment fragment : fragments.getFragments()) {
                if (fragment instanceof TopFragment || fragment instanceof SimpleDialog) {
                    dropped.remove(fragment);
                }
            }
            dropped.commitNow();
        }
        // After a restore, these find the fragments that the FragmentManager brought back, not new
        // ones.
        navigationBar = (NavigationBar) fragments.findFragmentById(R.id.header);
        footerTabs = (FooterTabFragment) fragments.findFragmentById(R.id.footer);
        homeFragment = (HomeFragment) fragments.findFragmentByTag("home");
        // Back goes through goBack unless the error overlay has set backDisabled, in which case
        // back does nothing.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (!backDisabled) {
                    goBack();
                }
            }
        });
        // Binds by action name within this package; beaconBound records whether binding started,
        // so onDestroy unbinds only then.
        beaconBound = bindService(new Intent(IBeaconServiceInterface.class.getName()).setPackage(getPackageName()),
                this, BIND_AUTO_CREATE);
        // prepare comes before load; false here marks the first load, while the reload button
        // passes true.
        homeFragment.prepare();
        homeFragment.load(false, userInfo.getUserId());
    }

    @Override
    protected void onDestroy() {
        // Unregisters while the binder is still bound; a RemoteException is only logged.
        if (beaconService != null) {
            try {
                beaconService.unregisterCallback(beaconCallback);
            } catch (RemoteException e) {
                Log.w(TAG, "unregisterCallback", e);
            }
        }
        if (beaconBound) {
            unbindService(this);
        }
        // Stops new tasks only; tasks already queued still finish.
        executor.shutdown();
        super.onDestroy();
    }

    /** Called once the app data is in: rebuilds the drawer menu and the footer tabs. */
    public void onDataLoaded() {
        // Built from appConfig.menu, so appConfig must be updated before this is called.
        menuList.setAdapter(new NaviMenuAdapter(this, NaviItem.fromJson(appConfig.menu)));
        footerTabs.refresh();
    }

    public float getDensityScale() {
        return screenWidth;
    }

    public float getZoomScale() {
        return screenHeight;
    }

    public float getTouchStartX() {
        // Screen width relative to 640: a 1080-pixel-wide screen gives 1.6875.
        return screenWidth / 640f;
    }

    public float getTouchStartY() {
        return 1f;
    }

    public FirebaseAnalytics getFirebaseAnalytics() {
        return FirebaseAnalytics.getInstance(this);
    }

    // ---- navigation

    @Override
    public void moveScreen(String screen, String action, Bundle bundle) {
        // The fragment in the content area decides whether a screen is reused or replaced.
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.content);
        // A null bundle becomes an empty one, but bundle == null is still checked below to choose
        // default home navigation.
        Bundle args = bundle != null ? bundle : new Bundle();
        switch (action) {
        case "move_home":
            // An already shown home screen only refreshes its web view, and the given bundle is
            // then unused.
            if (shown instanceof TopFragment) {
                ((TopFragment) shown).refreshWebView();
            } else {
                TopFragment top = new TopFragment();
                if (bundle == null) {
                    // Fixed left and right navigation codes used only when the caller passed no
                    // bundle.
                    args.putInt("LEFT_NAVIGATION", 3);
                    args.putInt("RIGHT_NAVIGATION", 2);
                }
                top.setArguments(args);
                show(top);
            }
            return;
        case "move_qrcode":
        case "move_barcode":
            // Each scanner outcome becomes a result code plus text for the shown web screen; start
            // and finish send nothing.
            new QrScanner(this, new QrScanner.QrScanListener() {
                public void onError(String message) { onScanned(AuthResults.failed(), message); }
                public void onUrlReceived(String url) { onScanned(AuthResults.succeeded(), url); }
                public void onFinish(String message) { }
                public void onCancel(String message) { onScanned(AuthResults.canceled(), message); }
                public void onTimeout(String message) { onScanned(AuthResults.failed(), message); }
                public void onStart(String message) { }
            }).start();
            return;
        case "move_web":
            // move_web uses the caller's bundle as is, so it must already carry MOVE_URL.
            break;
        default:
            // The text up to the first '_' is dropped to form the screens key: move_coupon looks
            // up "coupon" and move_member_card "member_card"; an action with no '_' is used whole,
            // and an unknown key gives "" as URL.
            String url = appConfig.screens.optString(action.substring(action.indexOf('_') + 1));
            String smsParam = args.getString("API_SMS_PARAM");
            if (!TextUtils.isEmpty(smsParam)) {
                // Appends with & when the URL already has a query and ? otherwise: a?x=1 becomes
                // a?x=1&sms_param=..., and a becomes a?sms_param=....
                url += (url.contains("?") ? "&" : "?") + "sms_param=" + Uri.encode(smsParam);
            }
            args.putString("MOVE_URL", url);
            if (action.equals("move_setting")) {
                args.putBoolean("SETTING", true);
            }
        }
        // The shown web screen is reloaded in place only when both it and the new request are
        // settings screens, or neither is; otherwise a new WebFragment replaces it.
        if (shown instanceof WebFragment
                && args.containsKey("SETTING") == shown.requireArguments().containsKey("SETTING")) {
            ((WebFragment) shown).reloadWithArgs(args);
        } else {
            WebFragment web = new WebFragment();
            web.setArguments(args);
            show(web);
        }
    }

    private void show(Fragment fragment) {
        // commitAllowingStateLoss, so navigation started after onSaveInstanceState does not throw;
        // such a change may be lost on restore.
        getSupportFragmentManager().beginTransaction().replace(R.id.content, fragment).commitAllowingStateLoss();
    }

    private void onScanned(String code, String text) {
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.content);
        // A result that arrives while no web screen is shown is dropped.
        if (shown instanceof WebFragment) {
            ((WebFragment) shown).sendToBridge(code, text);
            ((WebFragment) shown).runPendingJs();
        }
    }

    private static Bundle urlBundle(String url) {
        Bundle bundle = new Bundle();
        bundle.putString("MOVE_URL", url);
        return bundle;
    }

    void navigate(String screen, NavigationItem item) {
        // web items open their url, any other non-null screen name becomes a move_<name> action,
        // and a null screen does nothing.
        if ("web".equals(item.screen)) {
            moveScreen(screen, "move_web", urlBundle(item.url));
        } else if (item.screen != null) {
            moveScreen(screen, "move_" + item.screen, null);
        }
    }

    @Override
    public void onButtonSelected(String screen, NavigationButton button) {
        // Buttons with any other move type are ignored.
        if (button.moveType == NavigationButton.MoveType.MOVE_WEB) {
            moveScreen(screen, "move_web", urlBundle(button.target));
        } else if (button.moveType == NavigationButton.MoveType.MOVE_SCREEN) {
            moveScreen(screen, "move_" + button.target, null);
        }
    }

    @Override
    public void onEvent(String screen, String event, int type) {
        // Left type 1 goes home and any other left type goes back; the right button opens the menu
        // only for type 2.
        if ("navigation_left".equals(event)) {
            if (type == 1) {
                moveScreen(screen, "move_home", null);
            } else {
                goBack();
            }
        } else if ("navigation_right".equals(event) && type == 2) {
            openMenu();
        }
    }

    public void openMenu() {
        // false opens the drawer without animation.
        drawerLayout.openDrawer(Gravity.START, false);
    }

    /** Records the screen shown ("HOME," or "WEB,<url>"); home starts the history anew. */
    public void addNavigationItem(String item, Object extra) {
        // Going home clears earlier entries, so back from home never returns to pages visited
        // before it.
        if (item.startsWith("HOME,")) {
            history.clear();
        }
        // An entry equal to the current last one is not added again, so reloading a page adds no
        // extra step; extra is unused.
        if (history.isEmpty() || !history.get(history.size() - 1).equals(item)) {
            history.add(item);
        }
    }

    private void goBack() {
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.content);
        // Tries the web view's own history first, then the screen history, then finishing if
        // finishOnBack is set, and last the home screen.
        if (shown instanceof WebFragment && ((WebFragment) shown).canGoBack()) {
            ((WebFragment) shown).goBack();
        } else if (history.size() > 1) {
            // Drops the current entry and reopens the one before it: with [HOME, WEB,a, WEB,b],
            // back opens a and leaves [HOME, WEB,a].
            history.remove(history.size() - 1);
            String previous = history.get(history.size() - 1);
            if (previous.startsWith("WEB,")) {
                // substring(4) removes the "WEB," prefix to leave the URL.
                moveScreen("", "move_web", urlBundle(previous.substring(4)));
            } else {
                moveScreen("", "move_home", null);
            }
        } else if (finishOnBack) {
            finish();
        } else if (shown != null) {
            // With one or no history entries and finishOnBack unset, back shows home if any
            // content screen is shown, and otherwise does nothing.
            moveScreen("", "move_home", null);
        }
    }

    // ---- requests

    @Override
    public void sendRequest(String screen, String action, Bundle bundle) {
        // A few actions are handled locally; every other action is posted to the backend under its
        // own name.
        switch (action) {
        case "page_back":
            goBack();
            return;
        case "get_zuttoride_member_info":
            sendMemberRequest();
            return;
        case "open_file":
        case "choose_file":
            // The picked file comes back in onActivityResult under REQUEST_FILE.
            startActivityForResult(new Intent(Intent.ACTION_GET_CONTENT).setType("*/*")
                    .addCategory(Intent.CATEGORY_OPENABLE), REQUEST_FILE);
            return;
        }
        Map<String, String> params = new HashMap<>();
        params.put("app_id", appId);
        // Bundle entries are added after app_id and user_id, so a bundle key with the same name
        // replaces them; each value is sent as its String.valueOf text.
        params.put("user_id", userInfo.getUserId());
        if (bundle != null) {
            for (String key : bundle.keySet()) {
                params.put(key, String.valueOf(bundle.get(key)));
            }
        }
        // Only a bundle with response_tag gets its answer handled on the UI thread; the tag is
        // also sent as a parameter, since it is one of the bundle's keys.
        post(action, params, bundle != null ? bundle.getString("response_tag") : null);
    }

    /** Fetches the member data into the AccountStore. */
    public void sendMemberRequest() {
        Map<String, String> params = new HashMap<>();
        params.put("app_id", appId);
        params.put("user_id", userInfo.getUserId());
        // No tag, so nothing runs on the UI thread when this finishes.
        post("get_member_info", params, null);
    }

    private void post(String action, Map<String, String> params, String tag) {
        // Runs on the pool because CountApi.post blocks.
        executor.execute(() -> {
            JSONObject answer = null;
            try {
                answer = CountApi.instance.post(this, action, params);
                // Only a member-info answer updates the stored member data and the store id; other
                // answers are used just for the success check.
                if (action.equals("get_member_info")) {
                    userInfo.setMemberInfo(appId, answer.toString());
                    userInfo.setMemberId(answer.optString("member_id"));
                    storeId = answer.optString("store_id");
                }
            } catch (Exception e) {
                Log.w(TAG, action, e);
            }
            // Any exception, including an HTTP error status or a non-object body, counts as
            // failure.
            boolean ok = answer != null;
            if (tag != null) {
                // Handled on the UI thread because handleEvent changes views and may switch
                // screens.
                runOnUiThread(() -> handleEvent(tag, ok));
            }
        });
    }

    private void handleEvent(String tag, boolean ok) {
        // The progress view is hidden for every tagged answer, success or failure.
        showProgress(false);
        if (ok && tag.equals(CHECK_STORE)) {
            moveScreen("", "move_home", null);
        }
    }

    public void processPendingItems() {
        // The pending items are read now on the calling thread, while the dialog is shown on the
        // UI thread.
        Runnable popup = new PendingItemsPopup(this, AccountStore.getInstance(this).getPendingNotification(appId));
        runOnUiThread(() -> {
            // The dialog is not shown once the activity is destroyed.
            if (!isDestroyed()) {
                popup.run();
            }
        });
    }

    public void onShowFileChooser(WebView webView, ValueCallback<Uri[]> callback,
            WebChromeClient.FileChooserParams params) {
        // Stores the callback for onActivityResult to answer; webView and params are unused.
        chooserCallback = callback;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_FILE) {
            return;
        }
        // A canceled pick or missing data gives null.
        Uri uri = resultCode == RESULT_OK && data != null ? data.getData() : null;
        Fragment shown = getSupportFragmentManager().findFragmentById(R.id.content);
        if (chooserCallback != null) {
            // The WebView chooser gets a one-URI array, or null on cancel, and the callback is
            // then cleared so it is answered only once.
            chooserCallback.onReceiveValue(uri != null ? new Uri[]{uri} : null);
            chooserCallback = null;
        } else if (shown instanceof WebFragment) {
            ((WebFragment) shown).onFileChosenUri(uri);
        }
    }

    // ---- screen state

    public void runInBackground(boolean visible) {
        // Hands the change to the pool; HeaderVisibilityTask posts the view work back to the main
        // looper.
        executor.execute(new HeaderVisibilityTask(this, visible));
    }

    public void toggleMainFragment(boolean visible) {
        // GONE rather than INVISIBLE, so the footer's space is freed.
        findViewById(R.id.footer).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void showProgress(boolean visible) {
        findViewById(R.id.progress).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /** Covers the screen with an error picture and a reload button that loads the data again. */
    public void showLoadError() {
        // Both overlay views are added on top of root; the reload listener keeps them so it can
        // remove them.
        RelativeLayout root = findViewById(R.id.root);
        ImageView errorView = new ImageView(this);
        errorView.setImageResource(android.R.drawable.ic_dialog_alert);
        errorView.setScaleType(ImageView.ScaleType.CENTER);
        errorView.setBackgroundColor(Color.WHITE);
        root.addView(errorView, new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        ImageView reloadView = new ImageView(this);
        reloadView.setImageResource(android.R.drawable.ic_menu_rotate);
        reloadView.setBackgroundColor(Color.DKGRAY);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        // Places the button a fifth of the screen height above the bottom: 400 pixels on a
        // 2000-pixel-tall screen.
        params.bottomMargin = (int) (screenHeight / 5);
        root.addView(reloadView, params);
        // Back does nothing while the overlay is up; the reload task clears backDisabled again.
        backDisabled = true;
        isErrorVisible = true;
        // false means the reload loads the stored user id rather than a given one.
        reloadView.setOnClickListener(new ReloadClickListener(this, root, errorView, reloadView, false, null));
    }

    public void showErrorDialog(String title, String message, String button) {
        new AlertDialog.Builder(this).setTitle(title).setMessage(message).setPositiveButton(button, null).show();
    }

    public void setFullScreen(boolean fullScreen) {
        if (fullScreen) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    public void resetBusyFlag() {
        isBusy = true;
    }

    /** Copies the bundled images (assets images/**) into filesDir/name/, each file once. */
    public void setupDirectories(String appId, String name) {
        // appId is unused.
        copyAssets("images", new File(getFilesDir(), name));
    }

    private void copyAssets(String path, File target) {
        try {
            // list gives no names for a plain file, so an entry with no children is copied as a
            // file, and a folder is walked entry by entry.
            String[] names = getAssets().list(path);
            if (names.length > 0) {
                for (String child : names) {
                    copyAssets(path + "/" + child, new File(target, child));
                }
            } else if (!target.exists()) {
                // Creates the folders on the path before the file is written.
                target.getParentFile().mkdirs();
                try (InputStream in = getAssets().open(path); OutputStream out = new FileOutputStream(target)) {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) > 0; ) {
                        out.write(buffer, 0, n);
                    }
                }
            }
        } catch (IOException e) {
            // Only logs; each child runs in its own call, so one failed file does not stop its
            // siblings.
            Log.w(TAG, path, e);
        }
    }

    public boolean containsExcludedWord(String url) {
        JSONArray words = appConfig.excludedWords;
        for (int i = 0; i < words.length(); i++) {
            String word = words.optString(i);
            // Empty words are skipped, since every URL contains them; the match is a
            // case-sensitive substring, so "logout" matches ".../logout?x".
            if (!word.isEmpty() && url.contains(word)) {
                return true;
            }
        }
        return false;
    }

    /** The user's store id (from the member data). */
    public String getStoreId() {
        return storeId;
    }

    public static boolean hasPermissions(Context context, String... permissions) {
        for (String permission : permissions) {
            // Returns false at the first permission not granted; with no permissions given it
            // returns true.
            if (ContextCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    // ---- beacons

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        beaconService = IBeaconServiceInterface.ServiceStub.asInterface(binder);
        if (beaconService != null) {
            try {
                // Registers for beacon sightings as soon as the service connects; a
                // RemoteException is only logged.
                beaconService.registerCallback(beaconCallback);
            } catch (RemoteException e) {
                Log.w(TAG, "registerCallback", e);
            }
        }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        // After a disconnect onDestroy skips unregistering, but the binding is still released
        // there.
        beaconService = null;
    }

    /** A beacon listed in the data's "beacons" shows its message once. */
    private void onBeaconFound(String uuid, String major, String minor) {
        JSONArray beacons = appConfig.beacons;
        for (int i = 0; i < beacons.length(); i++) {
            JSONObject beacon = beacons.optJSONObject(i);
            // The UUID is compared ignoring case and major and minor exactly; the add succeeds
            // only the first time, so a beacon matched by several entries still shows once.
            if (beacon.optString("uuid").equalsIgnoreCase(uuid) && beacon.optString("major").equals(major)
                    && beacon.optString("minor").equals(minor) && shownBeacons.add(uuid + "," + major + "," + minor)) {
                // The message comes from the matched entry; NEW_TASK is added to the intent.
                startActivity(new Intent(this, iBeaconAlertDialogActivity.class).setType("notification")
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        .putExtra("message", beacon.optString("message")).putExtra("uuid", uuid));
            }
        }
    }

    /**
     * Shows the selection dialog for the given items; the dialog's listener turns the chosen key into
     * navigation.
     */
    static class PendingItemsPopup implements Runnable {
        final RootActivityImpl activity;
        final List<JSONObject> items;

        PendingItemsPopup(RootActivityImpl activity, List<JSONObject> items) {
            this.activity = activity;
            this.items = items;
        }

        private void openNavigation(NavigationItem item) {
            this.activity.navigate("", item);
        }

        private void sendCount(Integer count) {
            // The token is read when the count is sent, not when the popup is created.
            String token = AccountStore.getInstance(this.activity).getToken(this.activity.appId);
            CountApi.instance.sendRecordCount(this.activity, this.activity.appId, token, count.toString());
        }

        private Unit onItemSelected(SimpleDialog dialog, String key, Integer count) {
            NavigationItem item = new NavigationItem(this.activity);
            // Known keys map to fixed screens; any other key is taken as a URL for the web screen.
            // "close" leaves the item as constructed.
            switch(key) {
            case "coupon":
                item.configure("coupon", NavigationItem.NavigationType.NAVIGATION_NONE);
                break;
            case "news":
                item.configure("news", NavigationItem.NavigationType.NAVIGATION_NONE);
                break;
            case "close":
                break;
            case "stamp":
                item.configure("stamp", NavigationItem.NavigationType.NAVIGATION_NONE);
                break;
            case "setting":
                item.configure("setting", NavigationItem.NavigationType.NAVIGATION_NONE);
                break;
            default:
                item.configure("web", NavigationItem.NavigationType.NAVIGATION_NONE);
                item.url = key;
                break;
            }

            // Both posts go to the same UI queue, so navigation always runs before the count is sent.
            this.activity.runOnUiThread(() -> openNavigation(item));
            // The count is sent only when it is positive; zero or negative values send nothing.
            if(count > 0) {
                this.activity.runOnUiThread(() -> sendCount(count));
            }

            // Dismissing here happens right after the posts are queued, before they run.
            dialog.dismiss();
            return Unit.INSTANCE;
        }

        @Override
        public void run() {
            // A new dialog on each run; the observer and listener are attached before show, so the
            // first resume already reports.
            SimpleDialog dialog = new SimpleDialog();
            dialog.getLifecycle().addObserver(new ItemsReporter(this, dialog));
            // The listener captures this dialog so onItemSelected can dismiss the same instance.
            dialog.listener = (key, count) -> onItemSelected(dialog, key, count);
            dialog.show(this.activity.getSupportFragmentManager(), "simple");
        }

        /**
         * Attached to the dialog's lifecycle so the items are reported each time the dialog resumes, not
         * only on first show.
         */
        static class ItemsReporter implements LifecycleObserver {
            final PendingItemsPopup task;
            final SimpleDialog dialog;

            ItemsReporter(PendingItemsPopup task, SimpleDialog dialog) {
                this.task = task;
                this.dialog = dialog;
            }

            @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
            void onResume(LifecycleOwner owner) {
                // The token is read again on every resume, so a token changed while paused is picked up.
                String token = AccountStore.getInstance(this.task.activity).getToken(this.task.activity.appId);
                // Reports the same item list captured when the popup was created.
                this.dialog.reportItems(this.task.activity, this.task.activity.appId, token, this.task.items);
            }
        }
    }

    /**
     * May run on any thread; the UI work is always posted to the main looper.
     */
    static class HeaderVisibilityTask implements Runnable {
        final RootActivityImpl activity;
        final boolean visible;

        HeaderVisibilityTask(RootActivityImpl activity, boolean visible) {
            this.activity = activity;
            this.visible = visible;
        }

        @Override
        public void run() {
            // Uses a Handler on the main looper, so run works from a pool thread.
            new Handler(Looper.getMainLooper()).post(new UiUpdate(this));
        }

        /**
         * Runs on the main thread. It moves the drawer below the header when the header is shown, and
         * clears that rule when it is hidden.
         */
        static class UiUpdate implements Runnable {
            final HeaderVisibilityTask task;

            UiUpdate(HeaderVisibilityTask task) {
                this.task = task;
            }

            @Override
            public void run() {
                // Skipped once the activity is finishing or destroyed, or before the navigation bar exists.
                if(!this.task.activity.isFinishing() && !this.task.activity.isDestroyed()) {
                    NavigationBar navigationBar = this.task.activity.navigationBar;
                    if(navigationBar != null) {
                        navigationBar.setHeaderVisible(this.task.visible);
                        // The drawer's parent must be a RelativeLayout for this cast to hold.
                        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)this.task.activity.drawerLayout.getLayoutParams();
                        int anchorId = 0;
                        if(this.task.visible) {
                            anchorId = R.id.header;
                        }

                        // An anchor of 0 removes the rule, so the drawer fills from the top.
                        layoutParams.addRule(RelativeLayout.BELOW, anchorId);
                        // Set again so the changed rule triggers a new layout pass.
                        this.task.activity.drawerLayout.setLayoutParams(layoutParams);
                    }
                }
            }
        }
    }

    /**
     * Holds the two views to remove and the id choice. A new listener is needed for each overlay
     * because all of these are fixed.
     */
    static class ReloadClickListener implements View.OnClickListener {
        final RootActivityImpl activity;
        final ImageView firstView;
        final String givenId;
        final RelativeLayout layout;
        final ImageView secondView;
        final boolean useGivenId;

        ReloadClickListener(RootActivityImpl activity, RelativeLayout layout, ImageView firstView, ImageView secondView, boolean useGivenId, String givenId) {
            this.activity = activity;
            this.layout = layout;
            this.firstView = firstView;
            this.secondView = secondView;
            this.useGivenId = useGivenId;
            this.givenId = givenId;
        }

        /**
         * Posting defers the reload until after the current click dispatch finishes instead of running
         * it inline.
         */
        @Override
        public void onClick(View view) {
            new Handler(Looper.getMainLooper()).post(new ReloadTask(this));
        }

        /**
         * Runs on the main thread. It does nothing while allowRetry is set.
         */
        static class ReloadTask implements Runnable {
            final ReloadClickListener listener;

            ReloadTask(ReloadClickListener listener) {
                this.listener = listener;
            }

            @Override
            public void run() {
                if(!this.listener.activity.allowRetry) {
                    // Flags are reset and both overlay views removed before the home fragment reloads.
                    this.listener.activity.callPending = false;
                    this.listener.activity.isStampAnimationDone = false;
                    this.listener.layout.removeView(this.listener.firstView);
                    this.listener.layout.removeView(this.listener.secondView);
                    this.listener.activity.backDisabled = false;
                    HomeFragment fragment;
                    String userId;
                    // Both branches prepare and load homeFragment. They differ only in whether the given id
                    // or the stored user's id is loaded.
                    if(this.listener.useGivenId) {
                        this.listener.activity.homeFragment.prepare();
                        fragment = this.listener.activity.homeFragment;
                        userId = this.listener.givenId;
                    } else {
                        this.listener.activity.homeFragment.prepare();
                        fragment = this.listener.activity.homeFragment;
                        userId = RootActivityImpl.userInfo.getUserId();
                    }

                    // true marks this as a reload; the fragment is the activity's homeFragment in
                    // both branches.
                    fragment.load(true, userId);
                }
            }
        }
    }
}
