/*
 * Keeps the app's service settings from one JSON object and replaces them all on each update.
 * update stores the object, copies arrays, objects and flags into public fields, flattens
 * cookie_params to text, and builds slide image paths under the files directory and the account's
 * directory for this app. The string and boolean getters read the stored object on each call, so
 * they reflect the last update; before any update they read an empty object and give "" or false.
 * The slide and store URL lists are cleared and refilled in place and handed out directly, so
 * callers holding them see later updates.
 */
package config;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import jp.gartador.kurokawa.R;
import storage.AccountStore;

/** The app's service settings from the backend's "home" answer (RootActivityImpl.appConfig). */
public class ServiceFlags {

    /** One slide of the home slideshow. */
    public static class ServiceItem {
        /**
         * Fixed at construction; each update creates new items instead of changing old ones.
         */
        private final String imagePath;

        ServiceItem(String imagePath) {
            this.imagePath = imagePath;
        }

        /** Absolute path of the slide's image file. */
        public String getImagePath() {
            return imagePath;
        }
    }

    /**
     * Start as empty arrays so readers before the first update get length 0 rather than null.
     */
    public JSONArray tabs = new JSONArray(), menu = new JSONArray(), beacons = new JSONArray(), excludedWords = new JSONArray();
    public JSONObject screens = new JSONObject();
    /**
     * Unlike the arrays above, these stay null when their key is missing.
     */
    public JSONArray tokenUrls, footerHiddenUrls;
    public Map<String, Object> cookieParams = new HashMap<>();
    public boolean compactFooter, footerNavigation, hasBottomMargin, showFooterAboveTab;

    private JSONObject data = new JSONObject();
    private final List<ServiceItem> slides = new ArrayList<>();
    private final List<String> storeUrls = new ArrayList<>();

    public void update(Context context, JSONObject data) {
        // Must be assigned first: the array and object helpers read this field.
        this.data = data;
        tabs = array("tabs");
        menu = array("menu");
        beacons = array("beacons");
        excludedWords = array("excluded_words");
        screens = object("screens");
        tokenUrls = data.optJSONArray("token_urls");
        footerHiddenUrls = data.optJSONArray("footer_hidden_urls");
        compactFooter = data.optBoolean("compact_footer");
        footerNavigation = data.optBoolean("footer_navigation");
        hasBottomMargin = data.optBoolean("has_bottom_margin");
        showFooterAboveTab = data.optBoolean("show_footer_above_tab");
        // Cleared in place, so a cookie key absent from the new data is dropped rather than kept
        // from the last update.
        cookieParams.clear();
        JSONObject cookies = object("cookie_params");
        for (Iterator<String> keys = cookies.keys(); keys.hasNext(); ) {
            String key = keys.next();
            // Each value is stored as text: a number 3 becomes "3", a nested object its JSON text.
            cookieParams.put(key, cookies.optString(key));
        }
        // With files directory /files and directory name acct, images resolve to
        // /files/acct/slides/<image_path>.
        String slideDir = context.getFilesDir().getAbsolutePath() + "/"
                + AccountStore.getInstance(context).getDirectoryName(context.getString(R.string.app_id)) + "/slides/";
        slides.clear();
        JSONArray slideData = array("slides");
        for (int i = 0; i < slideData.length(); i++) {
            // Each slides element must be a JSON object; a missing image_path leaves just the
            // slides directory path.
            slides.add(new ServiceItem(slideDir + slideData.optJSONObject(i).optString("image_path")));
        }
        storeUrls.clear();
        JSONArray urls = array("store_urls");
        for (int i = 0; i < urls.length(); i++) {
            // Non-string elements are stored as their text, so 42 becomes "42".
            storeUrls.add(urls.optString(i));
        }
    }

    private JSONArray array(String key) {
        // A missing or non-array value gives a new empty array, so callers can loop without a null
        // check.
        return data.optJSONArray(key) != null ? data.optJSONArray(key) : new JSONArray();
    }

    private JSONObject object(String key) {
        return data.optJSONObject(key) != null ? data.optJSONObject(key) : new JSONObject();
    }

    public List<ServiceItem> getSlides() {
        return slides;
    }

    /**
     * The context is unused; this is the live list that the next update clears and refills.
     */
    public List<String> getStoreUrls(Context context) {
        return storeUrls;
    }

    /**
     * Like the other string getters except getMembersUrl, gives "" when the key is missing.
     */
    public String getApiBaseUrl() {
        return data.optString("api_base_url");
    }

    public String getAuthUrl() {
        return data.optString("auth_url");
    }

    public String getClientId() {
        return data.optString("client_id");
    }

    public String getClientSecret() {
        return data.optString("client_secret");
    }

    public String getHomeType() {
        return data.optString("home_type");
    }

    public String getHomeUrl() {
        return data.optString("home_url");
    }

    public String getServiceId() {
        return data.optString("service_id");
    }

    /** The type of a service ("Payment" makes the home web area open the auth URL). */
    public String getType(String serviceId) {
        // Looks the id up in the service_types object; an unknown id or a missing map gives "".
        return object("service_types").optString(serviceId);
    }

    public String getStoreLoginUrl() {
        return data.optString("store_login_url");
    }

    public String getDefaultUrl() {
        return data.optString("default_url");
    }

    public String getMemberUrlKey1() {
        return data.optString("member_url_key1");
    }

    public String getMemberUrlKey2() {
        return data.optString("member_url_key2");
    }

    public String getMemberUrlKey3() {
        return data.optString("member_url_key3");
    }

    public String getMembersUrl() {
        // Unlike the other string getters, a missing key gives null here rather than "".
        return data.optString("members_url", null);
    }

    public String getExternalUrl() {
        return data.optString("external_url");
    }

    /**
     * Boolean getters give false for a missing key; the string "true" also reads as true.
     */
    public boolean hasHomeUrl() {
        return data.optBoolean("has_home_url");
    }

    public boolean isAuthHome() {
        return data.optBoolean("is_auth_home");
    }

    public boolean isCustomHome() {
        return data.optBoolean("is_custom_home");
    }

    public boolean isStoreTokenEnabled() {
        return data.optBoolean("is_store_token_enabled");
    }

    public boolean isOpenInBrowserEnabled() {
        return data.optBoolean("is_open_in_browser_enabled");
    }

    public boolean isBackKeyEnabled() {
        return data.optBoolean("is_back_key_enabled");
    }

    public boolean isBiometricEnabled() {
        return data.optBoolean("is_biometric_enabled");
    }

    public boolean isExternalBrowserEnabled() {
        return data.optBoolean("is_external_browser_enabled");
    }

    public boolean isFooterUrlCheckEnabled() {
        return data.optBoolean("is_footer_url_check_enabled");
    }

    public boolean isNavigationBackEnabled() {
        return data.optBoolean("is_navigation_back_enabled");
    }

    public boolean isWebFooterEnabled() {
        return data.optBoolean("is_web_footer_enabled");
    }
}
