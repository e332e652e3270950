/*
 * Shows a web page inside an Android WebView and connects it to the native app screens. onCreate
 * reads the argument flags and normalizes the start URL. onCreateView starts a thread on this
 * instance, and its run() posts setupWebView and setupNavButtons to the main thread. Before each
 * load, the URL may be rewritten, given request headers, given a member id, or have its query
 * values replaced with values saved from cookies by restoreCookies. Page script reaches native
 * code through the bridge listener methods, and results such as biometric outcomes go back through
 * sendToBridge and runPendingJs. onResume and onPause keep the navigation bar, the footer, the
 * session and the cookies in step with the page.
 */
package jp.gartador.kurokawa.fragment;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.biometric.BiometricManager.Authenticators;
import androidx.biometric.BiometricPrompt;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.io.File;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.Executor;

import jp.gartador.kurokawa.R;
import jp.gartador.kurokawa.RootActivityImpl;
import jp.gartador.kurokawa.common.fragment.AbstractCommonFragment;
import jp.gartador.kurokawa.common.method.AnalyticsUtils;
import jp.gartador.kurokawa.common.method.CommonUtils;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Implements Runnable so that onCreateView can start a thread on this instance to delay the
 * WebView setup. Implements the bridge listener so that calls from page JavaScript arrive in the
 * on* methods below.
 */
public class WebFragment extends AbstractCommonFragment implements Runnable, appcore.JsBridge.JsBridgeListener{
    /**
     * Null until the setup posted by run() assigns it, and set back to null in onDestroy, so most
     * callers check it before use.
     */
    WebView	webView;
    /**
     * Kept while a fullscreen custom view is shown, so that onHideCustomView can tell the WebView
     * the view was removed.
     */
    public WebChromeClient.CustomViewCallback customViewCallback;
    private View customView;
    /**
     * The decor view's system UI flags, saved before fullscreen is entered and restored when the
     * custom view is hidden.
     */
    private int savedUiVisibility;
    /**
     * Registered only while rootActivity.overrideBackKey is true. Its handler is empty, so back
     * presses are consumed and do nothing.
     */
    private androidx.activity.OnBackPressedCallback backPressCallback;

    LinearLayout webFrame;
    RelativeLayout rootLayout;
    RootActivityImpl rootActivity;
    Resources resources;
    /**
     * Static, so code outside this instance can reach them. Each one is set to null after its
     * value has been delivered.
     */
    public static ValueCallback<String[]> fileChooserStringCallback;
    public static ValueCallback<Uri[]> fileChooserUriCallback;
    private ValueCallback<Uri> fileUploadCallback;
    /**
     * Set when a file request from the page is handed to the activity as the "open_file" action,
     * rather than being handled directly.
     */
    public boolean fileChooserPending;
    private appcore.JsBridge jsBridge;

    /**
     * The URL as resolved in onCreate. currentUrl can later change through reloadWithArgs or
     * rewriting, but this value stays the same.
     */
    String initialUrl;
    private final int requestCode = 1002;
    String currentUrl;
    private boolean useTitleText;
    /**
     * Text and style for the navigation bar title. updateNavTitle may overwrite its text or drop
     * it to null.
     */
    public appcore.NavigationTitleData titleData = null;
    /**
     * These flags are mostly set from whether an argument key is present in onCreate. They decide
     * the navigation bar items, the footer layout and the request headers.
     */
    boolean accessFlag = false;
    boolean settingFlag = false;
    boolean registFlag = false;
    boolean appLoginFlag = false;
    boolean shakeFlag = false;
    boolean bottomMarginFlag = false;
    boolean footerAboveTabFlag = false;
    boolean moveShopFlag = false;
    boolean timelineFlag = false;
    /**
     * Starts as true. onHideCustomView runs its teardown only while this is true and then clears
     * it; onShowCustomView sets it again.
     */
    public boolean customViewShowing = true;
    boolean memberUrlFlag = false;
    /**
     * Set by applyUrlKeys when it rewrites currentUrl.
     */
    boolean urlRewritten = false;
    boolean apiLinkFlag = false;
    /**
     * Holds cookie values whose names are keys of appConfig.cookieParams. storeQueryParam fills it
     * from restoreCookies, and rewriteUrlParams applies it. It stays null until the first matching
     * cookie.
     */
    private Map<String, Object> queryParams = null;
    boolean removeNavLrFlag = false;
    /**
     * Filled from config by applyUrlKeys. reloadWithArgs tests paramKeyA, which is null until
     * applyUrlKeys has run once.
     */
    String paramKeyA;
    String paramKeyB;
    String paramKeyC;
    /**
     * Builds a prompt that accepts weak biometrics and needs no extra confirmation tap. Because a
     * negative button is set, there is no device-credential fallback. Tapping that button ends
     * with an error code that reaches the default branch of onAuthenticationError, so the page
     * gets a failed result.
     */
    private BiometricPrompt.PromptInfo createPromptInfo(){
        // 生体認証ダイヤログの設定を準備する
        BiometricPrompt.PromptInfo promptInfo = new BiometricPrompt.PromptInfo.Builder()
            .setTitle(resources.getString(R.string.biometric_title))
            .setSubtitle(resources.getString(R.string.biometric_subtitle))
            .setConfirmationRequired(false)
            .setAllowedAuthenticators(Authenticators.BIOMETRIC_WEAK)
            .setNegativeButtonText(resources.getString(R.string.biometric_ussing_password))
            .build();
        return promptInfo;
    }
    /*  Biometric Prompt  */
    private BiometricPrompt createBiometricPrompt(){
        // Uses the main executor, so every callback below runs on the UI thread, where
        // runPendingJs may touch the WebView.
        Executor executor = ContextCompat.getMainExecutor(requireActivity());
        BiometricPrompt.AuthenticationCallback callback = new BiometricPrompt.AuthenticationCallback(){
            @Override
            public void onAuthenticationError(int errorCode, CharSequence errString) {
                super.onAuthenticationError(errorCode, errString);
                // User or system cancellation reports canceled. Missing hardware or no enrolled
                // biometrics reports unavailable. Both lockout codes only show a dialog. Every
                // other code reports failed.
                switch (errorCode){
                    case BiometricPrompt.ERROR_USER_CANCELED:
                    case BiometricPrompt.ERROR_CANCELED:
                        sendToBridge(appcore.JsBridge.AuthResults.canceled(), errString);
                        runPendingJs();
                        return;
                    case BiometricPrompt.ERROR_HW_UNAVAILABLE:
                    case BiometricPrompt.ERROR_NO_BIOMETRICS:
                        sendToBridge(appcore.JsBridge.AuthResults.unavailable(), errString);
                        runPendingJs();
                        return;
                    // The lockout branches send nothing to the bridge and do not run the pending
                    // script, so any queued script waits until onResume or a later result.
                    case BiometricPrompt.ERROR_LOCKOUT:
                        rootActivity.showErrorDialog(resources.getString(R.string.dialog_notification_title),
                            resources.getString(R.string.biometric_lock_30),
                            resources.getString(R.string.dialog_button_close));
                        return;
                    case BiometricPrompt.ERROR_LOCKOUT_PERMANENT:
                        rootActivity.showErrorDialog(resources.getString(R.string.dialog_notification_title),
                            "lock forever",
                            resources.getString(R.string.dialog_button_close));
                        return;
                    default:
                        sendToBridge(appcore.JsBridge.AuthResults.failed(), errString);
                        runPendingJs();
                        break;
                }
            }

            @Override
            public void onAuthenticationFailed() {
                super.onAuthenticationFailed();
                sendToBridge(appcore.JsBridge.AuthResults.failed(), "");
                runPendingJs();
            }

            @Override
            public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) {
                super.onAuthenticationSucceeded(result);
                // Passes the whole AuthenticationResult object to the bridge, not a string.
                sendToBridge(appcore.JsBridge.AuthResults.succeeded(), result);
                runPendingJs();
            }
        };
        // A new prompt bound to the activity is created for each authenticate call, so no prompt
        // instance is reused between requests.
        return new BiometricPrompt(rootActivity, executor, callback);
    }
    //生体認証ダイヤログを表示する
    private void authenticate(){
        BiometricPrompt authentication = createBiometricPrompt();
        BiometricPrompt.PromptInfo promptInfo = createPromptInfo();
        authentication.authenticate(promptInfo);
    }
    /**
     * Reads the launch arguments into fields. The URL is normalized first, because the timeline
     * check and later flags read initialUrl.
     */
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fragmentName = "WebFragment";
        rootActivity = (RootActivityImpl)getActivity();
        resources = getActivity().getResources();
        rootActivity.showProgress(true);
        Bundle args = getArguments();
        currentUrl = "";
        if (hasKey(args, "MOVE_URL")) {
            currentUrl = args.getString("MOVE_URL", "");
        }
        currentUrl = currentUrl.contains("http") ? currentUrl : "https://" + currentUrl;
        initialUrl = currentUrl;

        // The timeline flag is set either by a fixed host substring in the URL or by the
        // IS_TIMELINE_HOWTO argument being true.
        if (initialUrl.contains("timeline.service.example")
                || (args != null && args.getBoolean("IS_TIMELINE_HOWTO", false))) {
            timelineFlag = true;
        }
        // These flags depend only on whether the key is present, not on its value. An ACCESS entry
        // of "0" still sets accessFlag.
        shakeFlag = hasKey(args, "IS_SHAKE");
        apiLinkFlag = hasKey(args, "IS_APILINK");
        accessFlag = hasKey(args, "ACCESS");
        registFlag = hasKey(args, "REGIST");
        moveShopFlag = hasKey(args, "MOVE_SHOP");

        // IS_TIMELINE_HOWTO also sets settingFlag. settingFlag then blocks both footer flags
        // below, and setupWebView hides the footer.
        settingFlag = hasKey(args, "SETTING");
        if(!settingFlag) {
            if (args != null && args.getBoolean("IS_TIMELINE_HOWTO", false)) {
                settingFlag = true;
            }
        }

        // Both footer flags can be true only when the web footer is enabled in config and
        // settingFlag is false.
        if(RootActivityImpl.appConfig.isWebFooterEnabled()) {
            if(RootActivityImpl.appConfig.hasBottomMargin && !settingFlag) {
                bottomMarginFlag = true;
            }
            if(RootActivityImpl.appConfig.showFooterAboveTab || rootActivity.isChecked){
                if(!settingFlag){
                    footerAboveTabFlag = true;
                }
            }
        }
        if(args!=null){
            // Only read here. updateBackCallback, called from onActivityCreated, registers or
            // removes the back handler based on this value.
            rootActivity.overrideBackKey = args.getBoolean("IS_OVERRIDE_BACKKEY_EVENT",false);
            removeNavLrFlag = args.getBoolean("IS_REMOVE_NAVIGATION_LR",false);
        }
        useTitleText = hasKey(args, "IS_USE_NAVIGATION_TITLE_TEXT");
        // titleData is read only when the IS_USE_NAVIGATION_TITLE_TEXT key is present, so a bundle
        // with title data but no key leaves it null.
        if(useTitleText) {
            if (args != null) {
                titleData = (appcore.NavigationTitleData) args.getSerializable("NAVIGATION_TITLE_DATA");
            }
        }
        // Empties values captured earlier, so that only cookies read by restoreCookies during
        // setup feed rewriteUrlParams.
        if (queryParams != null) {
            queryParams.clear();
        }
        // The bridge exists before any WebView, so setupWebView can attach its interface, and
        // onResume can read its pending script.
        jsBridge = new appcore.JsBridge();
        jsBridge.setListener(this);
        session.SessionTracker.getInstance(rootActivity).refresh();

        // The stored token is synced together with initialUrl, and only when the token is not
        // empty.
        String auth_token = storage.AccountStore.getInstance(getContext()).getToken(rootActivity.appId);
        if (!TextUtils.isEmpty(auth_token)) {
            token.TokenSync.INSTANCE.syncToken(getContext(), rootActivity.appId, auth_token, initialUrl);
        }
    }

    /**
     * Inflates the layout and starts the setup thread only while webView is null. Later calls
     * return the same rootLayout. The given inflater and container are not used; the layout is
     * inflated with no parent.
     */
    public View onCreateView(LayoutInflater layoutInflater
            , ViewGroup container
            , Bundle extras) {

        if (webView == null) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            rootLayout = (RelativeLayout)
                    inflater.inflate(R.layout.fragment_web, null);
            rootActivity = (RootActivityImpl) getActivity();
            resources = getActivity().getResources();

            // The thread runs run() on this instance, which delays setup and then switches back to
            // the main thread.
            Thread thread = new Thread(this);
            thread.start();
        }
        return rootLayout;
    }
    private boolean hasKey(Bundle bundle, String param) {
        return bundle != null && bundle.containsKey(param);
    }
    /**
     * Registers or removes the back handler once the activity exists, using the overrideBackKey
     * value set in onCreate.
     */
    public void onActivityCreated (Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        updateBackCallback();
    }

    /**
     * Resumes the WebView and runs any script the bridge queued while paused, then restores the
     * navigation bar, footer, session and geolocation state for the current page.
     */
    public void onResume() {
        super.onResume();
        if (this.webView != null) {
            this.webView.onResume();
            // The script is cleared after it runs so that it will not run again on the next
            // resume. runPendingJs applies the same rule.
            if (!TextUtils.isEmpty(jsBridge.getPendingScript())) {
                this.webView.evaluateJavascript(jsBridge.getPendingScript(), null);
                jsBridge.setPendingScript("");
            }
        }
        if (rootActivity != null) {
            rootActivity.setFullScreen(false);
            rootActivity.resetBusyFlag();
            // Clears the scan marker set by onQrCode or onBarcode, so the footer check in
            // onPageFinished works again.
            this.scanPending = false;
            // setupWebView reads these two flags to choose the request headers, so the initial
            // load relies on onResume having run before the posted setup.
            appLoginFlag = isAppLoginUrl();
            memberUrlFlag = isUnivaUrl(currentUrl);

            if(rootActivity.navigationBar != null) {
                currentTab = -1;
                // Screens opened for access, app login, registration or timeline use left item 1.
                // All others use item 0. The right side depends on initialTab or registFlag.
                if (accessFlag || appLoginFlag || registFlag || timelineFlag) {
                    rootActivity.navigationBar.setLeftItem(1);
                    rootActivity.navigationBar.setLeftSubItem(1);
                } else {
                    rootActivity.navigationBar.setLeftItem(0);
                    rootActivity.navigationBar.setLeftSubItem(0);
                }
                if (initialTab >= 0) {
                    rootActivity.navigationBar.setLeftTabItem(initialTab, 1);
                    rootActivity.navigationBar.setRightTabItem(initialTab, 1);
                } else {
                    if (registFlag) {
                        rootActivity.navigationBar.setRightItem(4);
                        rootActivity.navigationBar.setRightSubItem(4);
                    } else {
                        rootActivity.navigationBar.setRightItem(2);
                        rootActivity.navigationBar.setRightSubItem(2);
                    }
                }
            }

            // The blocks from here on run after the defaults above and override them. The
            // removeNavLrFlag block comes last, so its items win.
            if(rootActivity.isFirstLaunch && rootActivity.isErrorVisible){
                rootActivity.navigationBar.setLeftItem(1);
                rootActivity.navigationBar.setLeftSubItem(1);
                rootActivity.navigationBar.setRightItem(4);
            }
            if(moveShopFlag){
                rootActivity.navigationBar.setLeftItem(3);
                rootActivity.navigationBar.setRightItem(5);
                rootActivity.navigationBar.setRightSubItem(6);
            }
            if(!RootActivityImpl.appConfig.isNavigationBackEnabled()){
                if(rootActivity.navigationBar != null) {
                    rootActivity.navigationBar.setRightItem(4);
                }
            }
            if(removeNavLrFlag){
                if(rootActivity.navigationBar != null) {
                    rootActivity.navigationBar.setLeftItem(3);
                    rootActivity.navigationBar.setRightItem(4);
                }
            }

            if(useTitleText) {
                updateNavTitle(currentUrl);
            }
            if(rootActivity.footerTabs!=null) {

                // Records this page in the activity's navigation list as "WEB," followed by the
                // URL.
                rootActivity.addNavigationItem("WEB," + currentUrl, null);

                // When the footer sits above the tab or uses a bottom margin, the main fragment is
                // shown. Otherwise, with the URL check enabled, a URL listed in footerHiddenUrls
                // hides the web footer and shows the main fragment. For example, with the list
                // ["/cart"] and a URL ending "/cart?x=1", the footer is GONE and
                // toggleMainFragment(true) is called.
                if (RootActivityImpl.appConfig.isWebFooterEnabled()) {
                    if (footerAboveTabFlag || bottomMarginFlag) {
                        rootActivity.toggleMainFragment(true);
                    } else {
                        boolean scanActive = false;
                        if (RootActivityImpl.appConfig.isFooterUrlCheckEnabled()) {
                            scanActive = isFooterUrl(currentUrl);
                            rootLayout.findViewById(R.id.web_footer)
                                    .setVisibility(scanActive ? View.GONE : View.VISIBLE);
                        }
                        rootActivity.toggleMainFragment(scanActive);
                    }
                } else {
                    rootActivity.toggleMainFragment(false);
                }
            }

            // Uses the URL the WebView actually shows, which can differ from currentUrl after
            // in-page navigation.
            if(webView != null) {
                session.SessionTracker.getInstance(rootActivity).checkSession(webView.getUrl(), false, false);
            }

            // locationPending means the geolocation dialog asked the OS for permission. The saved
            // callback is answered here after the user returns, and geoPermissionState records the
            // answer for the next prompt.
            if (locationPending) {
                locationPending = false;
                String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
                boolean permissionCheck = RootActivityImpl.hasPermissions(rootActivity, permissions);
                if (permissionCheck) {
                    GeolocationPermissions.Callback callback = geoCallback;
                    if (callback != null) {
                        geoPermissionState = 1;
                        callback.invoke(geoOrigin, true, false);
                    }
                } else {
                    GeolocationPermissions.Callback callback = geoCallback;
                    if (callback != null) {
                        geoPermissionState = 0;
                        callback.invoke(geoOrigin, false, false);
                    }
                }
            }
            AnalyticsUtils.sendScreenView(rootActivity.getFirebaseAnalytics(), getString(R.string.ga_homepage), getClass().getName());
        }
    }
    /**
     * Undoes onResume: resets the title, pauses the WebView, checks the session with no URL, and
     * flushes cookies so they persist.
     */
    public void onPause() {
        super.onPause();
        if(useTitleText) {
            rootActivity.navigationBar.resetTitle();
        }

        if (webView != null) {
            webView.onPause();
        }
        if (rootActivity != null) {
            rootActivity.setFullScreen(true);
            session.SessionTracker.getInstance(rootActivity).checkSession(null, true, false);
        }
        if (rootActivity != null) {
            CookieManager cm = rootActivity.cookieManager;
            if (cm != null) {
                cm.flush();
            }
        }
    }
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
    }
    public void goBack(){
        if (webView != null) {
            webView.goBack();
        }
    }
    public boolean canGoBack(){
        return webView != null && webView.canGoBack();
    }
    public String getCurrentUrl(){
        return currentUrl;
    }
    /**
     * Runs on the thread started by onCreateView. When shakeFlag is set, it sets callCount and
     * skips the 400 ms wait; otherwise it sleeps first. Any exception, such as an interrupt, is
     * swallowed, and then no setup is posted.
     */
    @Override
    public void run() {
        try{
            if(shakeFlag){
                rootActivity.callCount = 8;
            }else {
                Thread.sleep(400);
            }

            // WebView setup and view changes must happen on the main thread, so the work is posted
            // to the main looper.
            Handler handler = new Handler(Looper.getMainLooper());
            handler.post(new Runnable() {
                public void run() {
                    // If the activity was destroyed during the wait, setup is skipped and webView
                    // stays null. Later callers handle that with their null checks.
                    if (rootActivity.isDestroyed()) {
                        return;
                    }
                    // setupWebView must run first, because it assigns webFrame, which
                    // setupNavButtons uses.
                    setupWebView();
                    setupNavButtons();
                    rootActivity.showProgress(false);
                    if(rootActivity!=null&&rootActivity.navigationBar!=null) {
                        if (useTitleText) {
                            updateNavTitle(currentUrl);
                        } else {
                            rootActivity.runInBackground(true);
                        }
                    }
                    requestTopItems(getActivity(), Arrays.asList("3"));
                }
            });
        }catch(Exception e){}
    }
    public void reloadWithArgs(final Bundle args) {
        if (scanPending) {
            scanPending = false;
            return;
        }
        if (args.containsKey("MOVE_URL")) {
            currentUrl = args.getString("MOVE_URL");
        }
        if (webView == null) {
            return;
        }
        // ACCESS can only turn accessFlag on here; a bundle without the key leaves it as it was.
        if (args.containsKey("ACCESS")) {
            accessFlag = true;
        }
        session.SessionTracker.getInstance(rootActivity).refresh();
        removeNavLrFlag = args.getBoolean("IS_REMOVE_NAVIGATION_LR",false);
        if (removeNavLrFlag) {
            if (rootActivity.navigationBar != null) {
                rootActivity.navigationBar.setLeftItem(3);
                rootActivity.navigationBar.setRightItem(4);
            }
        }else{
            if(rootActivity.navigationBar != null) {
                rootActivity.navigationBar.setLeftItem(0);
                rootActivity.navigationBar.setLeftSubItem(0);
                rootActivity.navigationBar.setRightItem(2);
                rootActivity.navigationBar.setRightSubItem(2);
            }
        }
        rootActivity.overrideBackKey = args.getBoolean("IS_OVERRIDE_BACKKEY_EVENT",false);

        useTitleText = hasKey(args, "IS_USE_NAVIGATION_TITLE_TEXT");
        if (useTitleText) {
            titleData = (appcore.NavigationTitleData)args.getSerializable("NAVIGATION_TITLE_DATA");
            updateNavTitle(currentUrl);
        }else{
            rootActivity.runInBackground(true);
        }
        // Chooses how to load, in the same way as setupWebView. The exact API base URL is sent
        // with client id and secret headers from config. Other URLs go through key-based rewriting
        // and cookie value replacement.
        if (currentUrl != null && !currentUrl.equals("")) {
            String baseUrl = RootActivityImpl.appConfig.getApiBaseUrl();
            if(currentUrl.equals(baseUrl)){
                String clientId = RootActivityImpl.appConfig.getClientId();
                String clientSecret = RootActivityImpl.appConfig.getClientSecret();
                Map<String, String> extraHeaders = new HashMap<String, String>();
                extraHeaders.put("X-Pallet-Client-Id",clientId);
                extraHeaders.put("X-Pallet-Client-Secret",clientSecret);
                webView.loadUrl(currentUrl,extraHeaders);
            }else{
                // paramKeyA is null until applyUrlKeys has run. Until then, this branch is never
                // taken, and the else branch calls applyUrlKeys.
                if(paramKeyA!=null&& currentUrl.contains(paramKeyA)){
                    currentUrl = CommonUtils.rewriteUrl(rootActivity, currentUrl);
                }else{
                    if(rootActivity.isOffline){
                        // When offline, a store placeholder from resources is replaced with the
                        // activity's store id before rewriting.
                        if(currentUrl.contains(getResources().getString(R.string.sanaioil_url_store_query))){
                            String storeId = rootActivity.getStoreId();
                            currentUrl = currentUrl.replace(getResources().getString(R.string.sanaioil_url_store_query), storeId);
                        }
                    }
                    applyUrlKeys();
                }
                currentUrl = rewriteUrlParams(currentUrl);
                // Progress is shown before loading and hidden again in onPageFinished.
                rootActivity.showProgress(true);
                webView.setWebViewClient(webClient);
                webView.loadUrl(currentUrl);
            }
        }
        webView.setScrollContainer(true);
        // IS_OVERRIDE_BACKKEY_EVENT may have changed above, so the back handler is registered or
        // removed again.
        updateBackCallback();
    }
    @Override
    public void onNavigationLeft() {
        if(screenListener!=null) screenListener.onEvent("NavigationFragment", "navigation_left", 1);
    }

    /**
     * Sets scanPending before leaving for the scan screen. This skips the next reloadWithArgs and
     * stops onPageFinished from toggling the footer until a result or a resume clears it.
     */
    @Override
    public void onQrCode() {
        if (screenListener != null) {
            scanPending = true;
            Bundle bundle = new Bundle();
            bundle.putString("OMISE_MESSAGE", appcore.JsBridge.qrcodeMessage);
            screenListener.moveScreen(fragmentName, "move_qrcode", bundle);
        }
    }

    @Override
    public void onBarcode() {
        if (screenListener != null) {
            scanPending = true;
            Bundle bundle = new Bundle();
            bundle.putString("OMISE_MESSAGE", appcore.JsBridge.barcodeMessage);
            screenListener.moveScreen(fragmentName, "move_barcode", bundle);
        }
    }

    @Override
    public void onSendSms(String paramA) {
        if (rootActivity != null) {
            Bundle params = new Bundle();
            params.putBoolean("IS_COME_FROM_WEB", true);
            params.putString("API_SMS_PARAM", paramA);
            rootActivity.moveScreen(fragmentName, "move_sanaioil_sms_tel", params);
        }
    }

    /**
     * Clears the stored member info for this app id before opening the member screen.
     */
    @Override
    public void onMoveMember() {
        if (rootActivity != null) {
            /*  会員証へ遷移  */
            storage.AccountStore.getInstance(rootActivity).setMemberInfo(rootActivity.appId, "");
            rootActivity.moveScreen(fragmentName, "move_member", null);
        }
    }

    /**
     * When offline, asks for user status with the member id left-padded with zeros to seven
     * digits, so 42 becomes "0000042". The response is tagged so it can be told apart from other
     * status requests. When online, it goes straight to the home screen.
     */
    @Override
    public void onCheckStore() {
        if (rootActivity != null) {


            if(rootActivity.isOffline) {

                rootActivity.showProgress(true);

                Bundle params = new Bundle();
                String _memberId = String.format("%1$07d", Integer.valueOf(RootActivityImpl.userInfo.getMemberId()));
                params.putString("mobile_number", _memberId);
                params.putString("response_tag", "request_sanaioil_api_user_status_success_check_store");
                sendRequest("", "request_sanaioil_api_user_status", params);
            }else{
                rootActivity.moveScreen(fragmentName, "move_home", null);
            }
        }
    }

    /**
     * Posts to the UI thread because the prompt must be shown from there. When biometrics are
     * disabled in config, nothing happens and the page gets no result.
     */
    @Override
    public void onBiometricAuth(){
        if(RootActivityImpl.appConfig.isBiometricEnabled()){
            requireActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    authenticate();
                }
            });
        }
    }
    /**
     * Both shouldOverrideUrlLoading overloads send the URL to handleUrl. Returning true stops the
     * WebView from loading the URL itself.
     */
    private WebViewClient webClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String completeUrl) {
            boolean result = handleUrl(view, completeUrl);
            return result;
        }
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            boolean result = handleUrl(view, request.getUrl().toString());
            return result;
        }
        // Enables the back and forward footer buttons from the WebView history. Their state-list
        // images switch to the disabled version automatically.
        public void onPageFinished(WebView view, String url) {

            ImageButton navLeft = (ImageButton) webFrame.findViewById(R.id.imageButton1);
            ImageButton navRight = (ImageButton) webFrame.findViewById(R.id.imageButton2);

            if (view.canGoBack()) {
                navLeft.setEnabled(true);
            } else {
                navLeft.setEnabled(false);
            }
            if (view.canGoForward()) {
                navRight.setEnabled(true);
            } else {
                navRight.setEnabled(false);
            }
            if (Integer.valueOf(Build.VERSION.SDK_INT) < Build.VERSION_CODES.KITKAT) {
                view.bringToFront();
            }
            // The footer is toggled per URL only while no scan is pending, so a page that finishes
            // during a scan does not change the layout.
            if(RootActivityImpl.appConfig.isWebFooterEnabled() && RootActivityImpl.appConfig.isFooterUrlCheckEnabled()) {
                if (!scanPending) {
                    boolean backKeyStatus = isFooterUrl(url);
                    rootLayout.findViewById(R.id.web_footer).setVisibility(backKeyStatus ? View.GONE : View.VISIBLE);
                    rootActivity.toggleMainFragment(backKeyStatus);
                }
            }
            session.SessionTracker.getInstance(rootActivity).checkSession(url, false, false);
            rootActivity.showProgress(false);
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
        }

        // This older error overload reports failures only by showing a toast.
        @Override
        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
            Toast.makeText(getActivity(), "通信エラー", Toast.LENGTH_LONG).show();
        }
        @Override
        public void onReceivedHttpAuthRequest(WebView view,
                                              final HttpAuthHandler handler, final String host, final String realm) {

            // The handler is answered from the dialog: OK passes the entered credentials, and the
            // negative button cancels.
            showAuthDialog(host, new HttpAuthCallback() {
                @Override
                public void proceedWith(String user, String password) {
                    handler.proceed(user, password);
                }
                @Override
                public void cancelAuth() {
                    handler.cancel();
                }
            });
        }
        // Both dialog buttons cancel the handler, so the page with the certificate error is not
        // loaded. The negative button also asks the activity to go back.
        @Override
        public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setTitle(R.string.ofuro_search_security_title);
            builder.setMessage(R.string.ofuro_search_security_warning);
            builder.setPositiveButton(R.string.ofuro_search_security_continue, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    handler.cancel();
                }
            });
            builder.setNegativeButton(R.string.ofuro_search_security_cancel, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    handler.cancel();
                    rootActivity.sendRequest(fragmentName, "page_back", null);
                }
            });
            builder.create().show();
        }
    };
    private boolean handleUrl(WebView view, String completeUrl) {
        boolean result = false;
        if (completeUrl.startsWith("http:") || completeUrl.startsWith("https:")) {
            if(completeUrl.endsWith(".pdf")){
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(completeUrl)));
                result = true;
                return result;
            }
            String _completeUrl = resolveUrl(completeUrl);
            if(RootActivityImpl.appConfig.isExternalBrowserEnabled()) {
                // When outside browsing is enabled, a resolved URL containing a word the activity
                // excludes is opened outside the app.
                if (rootActivity.containsExcludedWord(_completeUrl)) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(_completeUrl)));
                    result = true;
                    return result;
                }
            }
            if(useTitleText){
                updateNavTitle(_completeUrl);
            }
            // Reloading only when the rewrite changed the URL avoids a loop, because the rewritten
            // URL comes back through this method unchanged.
            if(!completeUrl.equals(_completeUrl )) {
                view.loadUrl(_completeUrl );
                result = true;
            }
        } else if (completeUrl.startsWith("intent:") || completeUrl.startsWith("android-app:")) {
            try{
                Intent intent = Intent.parseUri(completeUrl, Intent.URI_INTENT_SCHEME);
                if (intent != null) {
                    // Web content may only open browsable activities
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    intent.setComponent(null);
                    intent.setSelector(null);
                }
                PackageManager packageManager = rootActivity.getPackageManager();
                if(packageManager != null && intent != null &&
                        intent.resolveActivity(packageManager) != null){
                    startActivity(intent);
                } else {
                    openMarket(intent != null ? intent.getPackage() : "");
                }
            } catch(URISyntaxException e) {
                e.printStackTrace();
            }
            result = true;
        } else {
            try {
                Uri uri = Uri.parse(completeUrl);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                view.getContext().startActivity(intent);
            } catch (Exception ignored) {}
            result = true;
        }
        return result;
    }
    /**
     * Runs on the main thread from run(). It builds the WebView, restores cookie values, then
     * either starts a QR scan or loads currentUrl, and finally lays out the footer.
     */
    private void setupWebView() {

        webFrame = (LinearLayout) rootLayout.findViewById(R.id.web_frame);
        webView = (WebView) webFrame.findViewById(R.id.webView1);
        webView.setWebViewClient(webClient);

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
                if (rootActivity.isOffline) {
                    rootActivity.onShowFileChooser(webView, filePathCallback, fileChooserParams);
                    sendAction(fragmentName, "choose_file");
                } else {
                    fileChooserPending = true;
                    fileChooserUriCallback = filePathCallback;
                    sendAction(fragmentName, "open_file");
                }
                return true;
            }

            @Override
            public void onHideCustomView() {
                if (customViewShowing) {
                    ((FrameLayout) getActivity().getWindow().getDecorView()).removeView(customView);
                    customView = null;
                    getActivity().getWindow().getDecorView().setSystemUiVisibility(savedUiVisibility);
                    customViewCallback.onCustomViewHidden();
                    customViewCallback = null;
                    rootActivity.runInBackground(true);
                    rootLayout.findViewById(R.id.web_footer).setVisibility(View.VISIBLE);
                    customViewShowing = false;
                }
            }

            @Override
            public void onShowCustomView(View view, final WebChromeClient.CustomViewCallback customViewCallback) {
                // If a custom view is already showing, this call only hides it, and the newly
                // offered view is not added.
                if (customViewShowing&&customView!=null) {
                    // Another custom view is already showing. Hide it.
                    onHideCustomView();
                }else{
                    customView = view;
                    customViewShowing = true;
                    // The current UI flags are saved before fullscreen is entered, so they can be
                    // restored on hide.
                    savedUiVisibility = getActivity().getWindow().getDecorView().getSystemUiVisibility();
                    WebFragment.this.customViewCallback = customViewCallback;
                    customView.setBackgroundColor(Color.BLACK);
                    ((FrameLayout) getActivity().getWindow().getDecorView()).addView(customView, new FrameLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
                    getActivity().getWindow().getDecorView().setSystemUiVisibility(
                            View.SYSTEM_UI_FLAG_FULLSCREEN
                                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                    rootActivity.runInBackground(false);
                    rootLayout.findViewById(R.id.web_footer).setVisibility(View.GONE);
                }
            }
            @Override
            public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {

                // A value other than -1 holds an answer recorded in onResume. It is given to this
                // prompt once, and the state is then reset to -1.
                if(geoPermissionState != -1){
                    if(geoPermissionState == 0){
                        callback.invoke(origin, false, false);
                    }else{
                        storage.AccountStore.getInstance(rootActivity).setGeolocationPermission(origin, "allowed_geolocation_permission");
                        callback.invoke(origin, true, false);
                    }
                    geoPermissionState = -1;
                    return;
                }

                // If this origin was allowed before and the OS permission is still granted, it is
                // allowed silently. Otherwise, a dialog asks the user.
                final String str = storage.AccountStore.getInstance(rootActivity).getGeolocationPermission(origin);
                String[] permissions = {Manifest.permission.ACCESS_FINE_LOCATION};
                final boolean permissionCheck = RootActivityImpl.hasPermissions(rootActivity, permissions);
                if(!TextUtils.isEmpty(str) && permissionCheck){
                    callback.invoke(origin, true, false);
                }else {
                    /*  端末に許可をとっていない時  */
                    String title = getActivity().getResources().getString(R.string.dialog_geolocation_title);
                    String message = getActivity().getResources().getString(R.string.dialog_geolocation_enabled);
                    String yesLabel = getActivity().getResources().getString(R.string.dialog_button_yes);
                    String noLabel = getActivity().getResources().getString(R.string.dialog_button_no);
                    AlertDialog alertDialog = new AlertDialog.Builder(getActivity())
                            .setTitle(title)
                            .setMessage(message)
                            .setPositiveButton(yesLabel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    /*  位置情報の許可チェック  */
                                    if (permissionCheck) {
                                        storage.AccountStore.getInstance(rootActivity).setGeolocationPermission(origin, "allowed_geolocation_permission");
                                        callback.invoke(origin, true, false);
                                    } else {
                                        /*  位置情報 許可要求  */
                                        if(!locationPending) {
                                            locationPending = true;
                                            geoOrigin = origin;
                                            geoCallback = callback;
                                            ActivityCompat.requestPermissions(getActivity(), permissions, 1003);
                                        }
                                    }
                                }
                            })
                            .setNegativeButton(noLabel, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                    callback.invoke(origin, false, false);
                                    dialog.dismiss();
                                }
                            })
                            .show();
                    // The dialog is made non-cancelable, so only its two buttons can close it, and
                    // each of them answers the callback.
                    alertDialog.setCancelable(false);
                }
            }

            @Override
            public void onGeolocationPermissionsHidePrompt() {
                String title = getActivity().getResources().getString(R.string.dialog_error_title);
                String message = getActivity().getResources().getString(R.string.dialog_geolocation_error);
                String closeLabel = getActivity().getResources().getString(R.string.dialog_button_close);
                CommonUtils.showAlertDialog(getActivity(),title,message,closeLabel);
            }
        });
        WebSettings webSettings = webView.getSettings();
        webView.getSettings().setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setDomStorageEnabled(true);
        String settings = webView.getSettings().getUserAgentString();
        // Appends an app marker to the default user agent, so servers can recognize requests from
        // this app.
        webView.getSettings().setUserAgentString(settings + " PalletApp");

        /*  ズームの調整  */
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setSupportZoom(true);
        /*  混合コンテンツ　全エントリ許可　   */
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);

        // The interface object is created once and exposed to page script under the name
        // "android".
        if(jsBridge.getJavascriptInterface()==null)jsBridge.createJavascriptInterface();
        webView.addJavascriptInterface(jsBridge.getJavascriptInterface(), "android");


        int brands = Build.VERSION.SDK_INT;

        webSettings.setDisplayZoomControls(false);

        /*  位置情報  */
        if (Integer.valueOf(brands) < Build.VERSION_CODES.N) {
            File databasePath = getActivity().getDir("localstorage", Context.MODE_PRIVATE);
            if (!databasePath.exists()) {
                databasePath.mkdirs();
            }
            webSettings.setGeolocationDatabasePath(databasePath.getPath());
        }
        webView.getSettings().setGeolocationEnabled(true);

        // Third-party Cookie を有効にする
        if (rootActivity.cookieManager != null) {
            rootActivity.cookieManager.setAcceptThirdPartyCookies(webView, true);
        }
        // Has to run before any URL is built, because rewriteUrlParams reads the queryParams that
        // restoreCookies fills.
        restoreCookies();

        // When both conditions hold, a QR scan starts instead of the initial load. The scanned URL
        // is then loaded through reloadWithArgs with ACCESS set.
        if(apiLinkFlag && rootActivity.isChecked){
            scanner.QrScanner qrScanner = new scanner.QrScanner(getActivity(),
                    new scanner.QrScanner.QrScanListener() {
                        public void onError(String message) {
                        }
                        public void onUrlReceived(String url) {
                            String iconUrl = new String(url);
                            Bundle bundle = new Bundle();
                            bundle.putString("MOVE_URL",  iconUrl );
                            bundle.putString("ACCESS",  "1");
                            reloadWithArgs(bundle);
                        }
                        public void onFinish(String message) {
                        }
                        public void onCancel(String message) {
                        }
                        public void onTimeout(String message) {
                        }
                        public void onStart(String message) {
                        }
                    });
            qrScanner.start();
        }else{
            if(currentUrl!=null&&!currentUrl.equals("")){
                String appConfigUrl = RootActivityImpl.appConfig.getApiBaseUrl();
                if(currentUrl.equals(appConfigUrl)) {

                    String apikey = RootActivityImpl.appConfig.getClientId();
                    String secret = RootActivityImpl.appConfig.getClientSecret();
                    Map<String, String> extraHeaders = new HashMap<String, String>();
                    extraHeaders.put("X-Pallet-Client-Id", apikey);
                    extraHeaders.put("X-Pallet-Client-Secret", secret);
                    webView.loadUrl(currentUrl, extraHeaders);
                }else {
                    // With store tokens enabled on an app login URL, the stored store token is
                    // sent as a header. When that token is empty, applyUrlKeys may rewrite
                    // currentUrl first, and the empty header is still sent.
                    if ((RootActivityImpl.appConfig.isStoreTokenEnabled()) && appLoginFlag) {
                        String token = storage.AccountStore.getInstance(getContext()).getStoreToken(rootActivity.appId);
                        Map<String, String> extraHeaders = new HashMap<String, String>();
                        extraHeaders.put("X-BizPalletStore-Token", token);
                        if("".equals(token))applyUrlKeys();
                        webView.loadUrl(currentUrl, extraHeaders);
                    }else if(memberUrlFlag) {
                        String token = storage.AccountStore.getInstance(getContext()).getUnivaToken(rootActivity.appId);
                        Map<String, String> extraHeaders = new HashMap<String, String>();
                        extraHeaders.put("Univa-Token", token);
                        webView.loadUrl(currentUrl, extraHeaders);
                    }else{
                        if(rootActivity.hasMember) {
                            String _memberId = String.format("%1$07d", Integer.valueOf(RootActivityImpl.userInfo.getMemberId()));
                            if(currentUrl.contains("?") && !currentUrl.contains("&members")) {
                                currentUrl = currentUrl+"&members="+_memberId;
                            }else if(!currentUrl.contains("?") && !currentUrl.contains("?members")) {
                                currentUrl = currentUrl+"?members="+_memberId;
                            }
                        }else{
                            if(rootActivity.isOffline) {
                                if(currentUrl.contains(getResources().getString(R.string.sanaioil_url_store_query))) {
                                    String storeId = rootActivity.getStoreId();
                                    currentUrl = currentUrl.replace(getResources().getString(R.string.sanaioil_url_store_query), storeId);
                                }
                            }
                            applyUrlKeys();
                        }
                        currentUrl = rewriteUrlParams(currentUrl);
                        webView.loadUrl(currentUrl);
                    }
                }
            }
        }
        webView.setScrollContainer(true);
        // settingFlag hides the footer. A bottom margin hides the footer and shrinks the WebView.
        // Otherwise, the footer buttons are configured and sized.
        if(settingFlag){
            /*  特設フッター  */
            rootLayout.findViewById(R.id.web_footer).setVisibility(View.GONE);
        }else if(bottomMarginFlag){
            LinearLayout footer = (LinearLayout) rootLayout.findViewById(R.id.web_footer);
            LinearLayout.LayoutParams rootParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);

            // The margin is 220 pixels scaled by getTouchStartX(). For example, a factor of 1.5
            // gives 330.
            rootParams.bottomMargin = (int)(220f * rootActivity.getTouchStartX());
            footer.setVisibility(View.GONE);
            webView.setLayoutParams(rootParams);
        }else if(!settingFlag){
            // With the web footer disabled, the footer is hidden and the button and size setup
            // below is skipped.
            if(!RootActivityImpl.appConfig.isWebFooterEnabled()) {
                rootLayout.findViewById(R.id.web_footer).setVisibility(View.GONE);
                return;
            }
            setNavButtonImages((ImageButton) webFrame.findViewById(R.id.imageButton1),"web/homepage_controll_back.png","web/homepage_controll_back_disabled.png");
            setNavButtonImages((ImageButton) webFrame.findViewById(R.id.imageButton2),"web/homepage_controll_next.png","web/homepage_controll_next_disabled.png");
            ImageButton navRight = (ImageButton) webFrame.findViewById(R.id.imageButton3);
            // With open-in-browser enabled, the third button opens the page outside the app and
            // the fourth reloads it. Otherwise, the third reloads and the fourth is hidden.
            // onOpenOrReload follows the same setting.
            if(RootActivityImpl.appConfig.isOpenInBrowserEnabled()) {
                setNavButtonImages(navRight,"web/homepage_controll_out.png", "");
            }else{
                setNavButtonImages(navRight,"web/homepage_controll_reload.png", "");
            }
            ImageButton navShop = (ImageButton) webFrame.findViewById(R.id.imageButton4);
            if(RootActivityImpl.appConfig.isOpenInBrowserEnabled()) {
                setNavButtonImages(navShop,"web/homepage_controll_reload.png", "");
            }else{
                navShop.setVisibility(View.INVISIBLE);
            }
            LinearLayout footer;
            LinearLayout.LayoutParams rootParams;
            if(footerAboveTabFlag){
                footer = (LinearLayout) rootLayout.findViewById(R.id.web_footer);
                // Above the tab, the footer is 50 dp high, and its bottom margin is the tab height
                // minus 15 dp, both scaled by getTouchStartX(). For example, at density 2 with
                // factor 1 and a 120 px tab, the height is 100 px and the margin is 90 px.
                int topMargin  = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        15, resources.getDisplayMetrics())  * rootActivity.getTouchStartX());
                int height = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        50, resources.getDisplayMetrics()) * rootActivity.getTouchStartX());
                rootParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, height);
                rootParams.bottomMargin= (int)rootActivity.footerTabs.getTabHeight()-topMargin;
            }else{
                footer = (LinearLayout) rootLayout.findViewById(R.id.web_footer);
                int height = (int)(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                        50, resources.getDisplayMetrics()) * rootActivity.getTouchStartX());
                rootParams = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT, height);
            }
            footer.setLayoutParams(rootParams);
        }
    }
    private void onBackClick(View v) {
        webView.goBack();
    }
    private void onForwardClick(View v) {
        webView.goForward();
    }
    private void onReloadClick(View v) {
        webView.reload();
    }
    private void onOpenOrReload(View v){
        // Opens whatever URL the WebView currently shows, not currentUrl.
        if(RootActivityImpl.appConfig.isOpenInBrowserEnabled()) {
            Uri uri = Uri.parse(webView.getUrl());
            startActivity(new Intent(Intent.ACTION_VIEW, uri));
        } else {
            webView.reload();
        }
    }
    /**
     * Must run after setupWebView, because webFrame is assigned there. The button order matches
     * the images set in setupWebView.
     */
    private void setupNavButtons() {

        // update button (Back)
        ((ImageButton) webFrame.findViewById(R.id.imageButton1))
                .setOnClickListener((View view) -> {
                    onBackClick(view);
                });

        // update button (Forward)
        ((ImageButton) webFrame.findViewById(R.id.imageButton2))
                .setOnClickListener((View view) -> {
                    onForwardClick(view);
                });

        // update button (Out)
        ((ImageButton) webFrame.findViewById(R.id.imageButton3))
                .setOnClickListener((View view) -> {
                    onOpenOrReload(view);
                });

        // update button (Reload)
        ((ImageButton) webFrame.findViewById(R.id.imageButton4))
                .setOnClickListener((View view) -> {
                    onReloadClick(view);
                });
    }
    /**
     * Sets the navigation title for a URL. Offline, it matches the URL against fixed site paths,
     * and some matches replace the title text. The my-page and store-search paths drop titleData
     * and restore the default items, so every later call takes the runInBackground branch.
     */
    private void updateNavTitle(String completeUrl){
        rootActivity.navigationBar.resetTitle();
        if(titleData != null) {
            if (rootActivity.isOffline) {
                String loginUrl_part = CommonUtils.joinUrl(resources.getString(R.string.sanaioil_web_base_url), resources.getString(R.string.sanaioil_url_login));
                String passReminder_part = CommonUtils.joinUrl(resources.getString(R.string.sanaioil_web_base_url), resources.getString(R.string.sanaioil_url_forgotpass));
                String myShopRegister_part = CommonUtils.joinUrl(resources.getString(R.string.sanaioil_web_base_url), resources.getString(R.string.sanaioil_url_myshop));
                String myPage_part = CommonUtils.joinUrl(resources.getString(R.string.sanaioil_web_base_url), resources.getString(R.string.sanaioil_url_mypage));
                String storeSearch_part = CommonUtils.joinUrl(resources.getString(R.string.sanaioil_web_base_url), resources.getString(R.string.sanaioil_url_store_search));
                if (completeUrl.contains(loginUrl_part)) {
                    rootActivity.navigationBar.setTitleText(titleData.titleText,titleData.textSize,titleData.textColor,titleData.isBold);
                } else if (completeUrl.contains(passReminder_part)) {
                    String title = resources.getString(R.string.sanaioil_forgot_password_title_text);
                    rootActivity.navigationBar.setTitleText(title,titleData.textSize,titleData.textColor,titleData.isBold);
                } else if (completeUrl.contains(myShopRegister_part)) {
                    String title = resources.getString(R.string.sanaioil_myshop_register_title_text);
                    // The title text is overwritten here, so later pages that use the default
                    // title show this text.
                    titleData.titleText = title;
                    rootActivity.navigationBar.setTitleText(titleData.titleText,titleData.textSize,titleData.textColor,titleData.isBold);
                } else if (completeUrl.contains(myPage_part) ||
                        completeUrl.contains(storeSearch_part)) {
                    titleData = null;

                    removeNavLrFlag =  false;

                    rootActivity.runInBackground(true);
                    rootActivity.navigationBar.setLeftItem(0);
                    rootActivity.navigationBar.setLeftSubItem(0);
                    rootActivity.navigationBar.setRightItem(2);
                    rootActivity.navigationBar.setRightSubItem(2);
                    return;
                } else {
                    rootActivity.navigationBar.setTitleText(titleData.titleText,titleData.textSize,titleData.textColor,titleData.isBold);
                }
            } else {
                rootActivity.navigationBar.setTitleText(titleData.titleText,titleData.textSize,titleData.textColor,titleData.isBold);
            }
        }else{
            rootActivity.runInBackground(true);
        }
    }
    /**
     * Lets the HTTP auth dialog report back without knowing about the WebView handler.
     */
    public interface HttpAuthCallback {
        public void proceedWith(String user, String password);
        public void cancelAuth();
    }

    /**
     * Prefills the dialog with the user and password saved for this host. On OK, only values that
     * differ from the saved ones are written back, and then the entered pair is passed to the
     * callback.
     */
    public void showAuthDialog(String host, HttpAuthCallback callback){
        String info = getResources().getString(R.string.dialog_request_auth_title);
        String okString = getResources().getString(R.string.dialog_request_auth_button_ok);
        String ngString = getResources().getString(R.string.dialog_request_auth_button_cancel);
        AlertDialog.Builder builder = new AlertDialog.Builder(getContext());
        builder.setTitle(info);
        builder.setMessage(null);
        final String savedUser = storage.AccountStore.getInstance(getContext()).getAuthUser(host);
        final String savedPassword =  storage.AccountStore.getInstance(getContext()).getAuthPassword(host);
        LayoutInflater inflater = LayoutInflater.from(getContext());
        View dialogView = inflater.inflate(R.layout.dialog_input_auth_web, null);
        final EditText user = (EditText) dialogView.findViewById(R.id.account_edit);
        user.setText(savedUser);
        final EditText password = (EditText) dialogView.findViewById(R.id.password_edit);
        password.setText(savedPassword);
        builder.setView(dialogView);
        builder.setPositiveButton(okString, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                String enteredUser = user.getText().toString();
                String enteredPassword = password.getText().toString();
                // save to local storage
                if(!enteredUser.equals(savedUser)){
                    storage.AccountStore.getInstance(getContext()).setAuthUser(host, enteredUser);
                }
                if(!enteredPassword.equals(savedPassword)){
                    storage.AccountStore.getInstance(getContext()).setAuthPassword(host, enteredPassword);
                }
                callback.proceedWith(enteredUser, enteredPassword);

            }
        });
        builder.setNegativeButton(ngString, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                callback.cancelAuth();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * Detaches the clients and removes the WebView from its parent before destroying it, so no
     * late callback reaches a destroyed view. Then it removes the back handler.
     */
    @Override
    public void onDestroy() {
        if(useTitleText){
            titleData = null;
            useTitleText = false;
        }
        if (webView != null) {
            webView.stopLoading();
            webView.setWebViewClient(null);
            webView.setWebChromeClient(null);

            ViewGroup parent = (ViewGroup) webView.getParent();
            if (parent != null) {
                parent.removeView(webView);
            }
            webView.destroy();
            webView = null;
        }
        if (backPressCallback != null) {
            backPressCallback.remove();
        }
        super.onDestroy();
    }
    /**
     * Set while an OS location permission request started by the geolocation dialog is waiting;
     * onResume clears it.
     */
    private boolean locationPending = false;
    private int	geoPermissionState = -1; // 位置情報のパーミッション確認のステータス -1: 未確認, 0: 許可されていない, 1: 確認済み
    private String	geoOrigin	= null;		// 位置情報確認
    private GeolocationPermissions.Callback	geoCallback = null;
    /**
     * Set by onQrCode and onBarcode. It is cleared by sendToBridge, onResume, and by the first
     * reloadWithArgs call it skips.
     */
    private boolean scanPending = false;
    /**
     * A result arriving means the scan or authentication has ended, so the scan marker is cleared
     * before the result is passed on.
     */
    public void	sendToBridge(String code, Object result) {
        if(jsBridge!=null) {
            scanPending = false;
            jsBridge.sendResult(code, result);
        }
    }
    /**
     * Evaluates the script the bridge has queued, then clears it. It must run on the main thread
     * with the WebView created; the biometric callbacks meet this through the main executor.
     */
    public void runPendingJs() {
        if (!TextUtils.isEmpty(jsBridge.getPendingScript())) {
            webView.evaluateJavascript(jsBridge.getPendingScript(), null);
            jsBridge.setPendingScript("");
        }
    }
    /**
     * Loads the three URL keys from config. If currentUrl matches any of them, or CommonUtils
     * marks it for rewriting, currentUrl is replaced with its rewritten form.
     */
    public void applyUrlKeys() {
        paramKeyA = RootActivityImpl.appConfig.getMembersUrl();
        paramKeyB = RootActivityImpl.appConfig.getAuthUrl();
        paramKeyC = RootActivityImpl.appConfig.getExternalUrl();
        boolean rewriteTarget = CommonUtils.isRewriteTarget(currentUrl);
        if (CommonUtils.matchesUrl(currentUrl, paramKeyA) || CommonUtils.matchesUrl(currentUrl, paramKeyB)
                || CommonUtils.matchesUrl(currentUrl, paramKeyC) || rewriteTarget) {
            urlRewritten = true;
            currentUrl = CommonUtils.rewriteUrl(rootActivity, currentUrl);
        }
    }
    /**
     * True when currentUrl starts with one of the configured store URLs, or equals the store login
     * URL while store tokens are enabled.
     */
    public boolean isAppLoginUrl(){
        for(int i = 0; i< RootActivityImpl.appConfig.getStoreUrls(getActivity()).size(); i++) {
            String tempString = RootActivityImpl.appConfig.getStoreUrls(getActivity()).get(i);
            if (currentUrl.startsWith(tempString)) {
                return true;
            }
        }
        if(currentUrl.equals( RootActivityImpl.appConfig.getStoreLoginUrl())&& RootActivityImpl.appConfig.isStoreTokenEnabled()){
            return true;
        }
        return false;
    }
    /**
     * True when the given URL contains any entry of appConfig.tokenUrls as a substring.
     */
    public boolean isUnivaUrl(String currentUrl_p){
        JSONArray notificationArray = RootActivityImpl.appConfig.tokenUrls;
        if (notificationArray != null) {
            int l = notificationArray.length();
            for (int i = 0; i < l; i++) {
                String pushUrl = null;
                try{pushUrl = RootActivityImpl.appConfig.tokenUrls.getString(i);} catch(JSONException e){e.printStackTrace();}
                if (currentUrl_p.contains(pushUrl)) {
                    return true;
                }
            }
        }
        return false;
    }
    /**
     * Accepts one "name=value" cookie piece. Splitting with a limit of 2 keeps later equals signs
     * in the value, so "a=b=c" gives the key "a" and the value "b=c". Only names that are keys of
     * cookieParams are kept, and a later duplicate name overwrites an earlier one.
     */
    private void storeQueryParam(String param){
        if (param == null || param.isEmpty()) return;

        if (!param.contains("=")) return;
        String[] keyValue = param.split("=", 2);

        if (!isValidPair(keyValue)) return;

        String key = keyValue[0];
        String value = keyValue[1];

        for (String s : RootActivityImpl.appConfig.cookieParams.keySet()){
            if (s.equals(key)){
                if (queryParams == null){
                    queryParams = new HashMap<>();
                }
                queryParams.put(s, value);
            }
        }

    }
    /**
     * Substring match against appConfig.footerHiddenUrls. An entry that cannot be read is skipped,
     * and an empty or missing list gives false.
     */
    private boolean isFooterUrl(String url){

        if (RootActivityImpl.appConfig.footerHiddenUrls == null ||
                RootActivityImpl.appConfig.footerHiddenUrls.length() <= 0){
            return false;
        }
        String settingUrl = "";

        for (int i = 0; i < RootActivityImpl.appConfig.footerHiddenUrls.length(); i++){
            try{
                settingUrl = RootActivityImpl.appConfig.footerHiddenUrls.getString(i);
                if(url.contains(settingUrl)){
                    return true;
                }
            }catch (JSONException e){
                e.printStackTrace();
            }
        }
        return false;
    }
    private boolean isValidPair(String[] keyValue){
        if (keyValue.length == 1) return false;

        if (keyValue[0] == null || keyValue[0].isEmpty()) return false;

        if (keyValue.length > 1){
            if (keyValue[1] == null || keyValue[1].isEmpty()) return false;
        }

        return true;
    }
    /**
     * Returns null for an empty query or one with neither "&" nor "=". A piece without "=" gets an
     * empty value, so "a=1&b" gives {a=1, b=}. Because the result is a HashMap, the original
     * parameter order is not kept.
     */
    private Map<String, Object> parseQuery(String query){
        Map<String, Object> items = null;

        if (query != null && !query.isEmpty()){
            if (query.contains("&") || query.contains("=")) {
                items = new HashMap<>();
                for (String keyValue : query.split("&")){
                    String[] pairs = keyValue.split("=", 2);

                    String key = (pairs[0] != null && !pairs[0].isEmpty()) ? pairs[0] : "";
                    String value = "";
                    if (1 < pairs.length){
                        value = (pairs[1] != null && !pairs[1].isEmpty()) ? pairs[1] : "";
                    }

                    items.put(key, value);
                }
            }
        }
        return items;
    }
    /**
     * Acts only when queryParams has values and the URL contains one of the configured
     * cookieParams values. Only keys already in the query are replaced, and no keys are added. For
     * example, with {shop=12}, "…?shop=0&x=1" is rebuilt with shop=12, in HashMap order.
     */
    private String rewriteUrlParams(String url){

        if (queryParams == null ||
                queryParams.isEmpty()) return url;

        boolean isContain = false;
        for (String param : RootActivityImpl.appConfig.cookieParams.keySet()) {
            String value = (String) RootActivityImpl.appConfig.cookieParams.get(param);
            if (value != null){
                if (url.contains(value)){
                    isContain = true;
                    break;
                }
            }
        }
        if (!isContain) return url;

        if (url.contains("?")){
            String[] splitUrl = url.split("\\?");
            // 不正なurlのチェック
            if (!isValidPair(splitUrl)) return url;

            Map<String, Object> items = parseQuery(splitUrl[1]);
            if (items == null || items.isEmpty()) return url;

            String baseUrl = splitUrl[0];

            //加工
            for (String key : queryParams.keySet()) {

                Log.d("Key: ", key);
                Log.d("Value: ", (String) queryParams.get(key));

                if (items.containsKey(key)) {
                    items.put(key, Objects.requireNonNull(queryParams.get(key)));
                }
            }

            // Rebuilds the query from the map: the first pair has no separator, and every later
            // pair is prefixed with "&".
            String reUrl = "";
            boolean isFirst=true;
            for (String key : items.keySet()) {

                if (isFirst){
                    reUrl = String.format("%s=%s", key, items.get(key));
                    isFirst = false;
                }else {
                    reUrl = String.format("%s&%s=%s", reUrl, key, items.get(key));
                }

            }
            reUrl = String.format("%s?%s", baseUrl, reUrl);

            return reUrl;
        }

        return url;
    }
    /**
     * Gives the rewritten form when CommonUtils marks the URL for rewriting; otherwise returns it
     * unchanged.
     */
    private String resolveUrl(String url){
        if (CommonUtils.isRewriteTarget(url)){
            return CommonUtils.rewriteUrl(rootActivity, url);
        }else {
            return url;
        }
    }
    /**
     * Removes any earlier handler before adding a new one, so only one is ever active. It is
     * registered with this fragment as the lifecycle owner, so it is active only while the
     * fragment is started.
     */
    public void updateBackCallback(){
        if (rootActivity.overrideBackKey){
            if (backPressCallback != null) {
                backPressCallback.remove();
            }
            backPressCallback = new androidx.activity.OnBackPressedCallback(true) {
                @Override
                public void handleOnBackPressed() {
                }
            };
            rootActivity.getOnBackPressedDispatcher().addCallback(this, backPressCallback);
        }else {
            if (backPressCallback != null) {
                backPressCallback.remove();
            }
        }
    }
    /**
     * A null uri is passed on as a null array, which tells the WebView the choice was cancelled.
     * Both callbacks are cleared afterwards, so each is answered only once.
     */
    public void onFileChosenUri(Uri uri){
        if (webView != null) webView.requestFocus();
        if (fileChooserUriCallback != null) {
            fileChooserUriCallback.onReceiveValue(uri != null ? new Uri[]{uri} : null);
        }
        if (fileUploadCallback != null) {
            fileUploadCallback.onReceiveValue(uri);
        }
        fileUploadCallback = null;
        fileChooserUriCallback = null;
    }
    /**
     * Passes the message as a one-element array, or an empty array when it is null. Exceptions
     * from the callback are swallowed, and in that case the callback is not cleared.
     */
    public void onFileChosenStrings(String message, Uri uri) {
        if (webView != null) webView.requestFocus();
        try{
            if(fileChooserStringCallback!=null){
                if(message!=null)
                    fileChooserStringCallback.onReceiveValue(new String[]{message});
                else
                    fileChooserStringCallback.onReceiveValue(new String[]{});
            }
            fileChooserStringCallback=null;
        }catch(Exception e){}
    }
    /**
     * Tries the store app's details page for the package first, and falls back to the store's web
     * page if no activity can handle that. An empty package name opens the store's front page.
     */
    private void openMarket(String packageName) {

        if(packageName != null && !TextUtils.isEmpty(packageName) ){
            try {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
            } catch (ActivityNotFoundException anfe) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
            }
        } else{
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store")));
        }
    }
    /**
     * Splits the cookie header for currentUrl on ";" and trims each piece, so "a=1; b=2" gives
     * "a=1" and "b=2". Each piece is passed to storeQueryParam.
     */
    private void restoreCookies(){
        // リストに含まれる場合、情報を保持する
        if (RootActivityImpl.appConfig.cookieParams == null || RootActivityImpl.appConfig.cookieParams.isEmpty()) return;

        String cookie = rootActivity.cookieManager.getCookie(currentUrl);
        if (cookie == null) return;

        for (String keyValue : cookie.split(";")) {
            String param = keyValue.trim();
            storeQueryParam(param);
        }
    }
    /**
     * Loads icon files from the common image directory plus the given relative paths, and scales
     * them by getTouchStartX() when it is not 1. The enabled image is always added. A
     * disabled-state image is added only when a disabled path is given.
     */
    private void setNavButtonImages(ImageButton btn,String path_Activated,String path_Disabled){
        File localFile = new File(storage.AccountStore.getInstance(rootActivity.getApplicationContext())
                .getCommonImageDirectory()+ path_Activated);
        Bitmap ActivatedIcon = utils.ImageLoader.decodeFile(localFile.getAbsolutePath());
        Bitmap ActivatedIcon_mod = ActivatedIcon;

        StateListDrawable stateListDrawable = new StateListDrawable();

        if (rootActivity.getTouchStartX() != 1.0f){
            ActivatedIcon_mod = CommonUtils.resizeBitmap(ActivatedIcon, ActivatedIcon.getWidth() *
                    rootActivity.getTouchStartX(), ActivatedIcon.getHeight() * rootActivity.getTouchStartX());
        }
        BitmapDrawable d_ActivatedIcon_mod = new BitmapDrawable(resources, ActivatedIcon_mod);

        if (path_Disabled.isEmpty()){
            stateListDrawable.addState(new int[]{android.R.attr.state_enabled}, d_ActivatedIcon_mod);

        } else {

            localFile = new File(storage.AccountStore.getInstance(rootActivity.getApplicationContext())
                                .getCommonImageDirectory()+ path_Disabled);
            Bitmap DisabledIcon = utils.ImageLoader.decodeFile(localFile.getAbsolutePath());
            Bitmap DisabledIcon_mod = DisabledIcon;
            if (rootActivity.getTouchStartX() != 1.0f){
                DisabledIcon_mod = CommonUtils.resizeBitmap(DisabledIcon, DisabledIcon.getWidth() *
                        rootActivity.getTouchStartX(), DisabledIcon.getHeight() * rootActivity.getTouchStartX());
            }
            BitmapDrawable d_DisabledIcon_mod = new BitmapDrawable(resources, DisabledIcon_mod);


            stateListDrawable.addState(new int[]{android.R.attr.state_enabled}, d_ActivatedIcon_mod);
            stateListDrawable.addState(new int[]{-android.R.attr.state_enabled}, d_DisabledIcon_mod);
        }

        btn.setImageDrawable(stateListDrawable);

    }
}
