/*
 * Wraps the private "account" SharedPreferences in a singleton with typed getters and setters.
 * Keys are a prefix plus an app id, host or origin. Missing strings read as empty strings, except
 * the user id, which reads as "guest". All token families share one prefix, so reset removes them
 * in a single pass and leaves ids, member info and settings in place. Directory paths come from
 * the app_id string resource and the files directory, not from stored values.
 */
package storage;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import jp.gartador.kurokawa.R;

/** The user's account data (ids, tokens, per-host settings), kept in SharedPreferences. */
public class AccountStore {
    /**
     * Prefix shared by the auth, store and univa tokens; a token key written without it would
     * survive reset.
     */
    private static final String TOKEN = "token:";
    private static AccountStore instance;

    private final Context context;
    private final SharedPreferences prefs;

    private AccountStore(Context context) {
        this.context = context;
        prefs = context.getSharedPreferences("account", Context.MODE_PRIVATE);
    }

    public static synchronized AccountStore getInstance(Context context) {
        // Rebuilt whenever the caller's application context differs from the stored one, so the
        // instance never keeps preferences from another Application.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new AccountStore(context.getApplicationContext());
        }
        return instance;
    }

    private String get(String key) {
        // A missing key reads as an empty string.
        return prefs.getString(key, "");
    }

    private void set(String key, String value) {
        // apply() writes to disk in the background, but the new value is visible to get at once.
        prefs.edit().putString(key, value).apply();
    }

    public String getUserId() {
        // Unlike the other getters, a missing user id gives "guest".
        return prefs.getString("user_id", "guest");
    }

    public void setUserId(String userId) {
        set("user_id", userId);
    }

    public String getMemberId() {
        return get("member_id");
    }

    public void setMemberId(String memberId) {
        set("member_id", memberId);
    }

    /** Clears every token. */
    public void reset() {
        SharedPreferences.Editor editor = prefs.edit();
        // Walks a snapshot of all keys; removals are queued on one editor and applied together.
        // For example "token:auth:X" and "token:store:X" go, while "member_info:X" stays.
        for (String key : prefs.getAll().keySet()) {
            if (key.startsWith(TOKEN)) {
                editor.remove(key);
            }
        }
        editor.apply();
    }

    public String getToken(String appId) {
        return get(TOKEN + "auth:" + appId);
    }

    public void setToken(String appId, String token) {
        set(TOKEN + "auth:" + appId, token);
    }

    public String getStoreToken(String appId) {
        return get(TOKEN + "store:" + appId);
    }

    public void setStoreToken(String appId, String token) {
        set(TOKEN + "store:" + appId, token);
    }

    public String getUnivaToken(String appId) {
        return get(TOKEN + "univa:" + appId);
    }

    public void setUnivaToken(String appId, String token) {
        set(TOKEN + "univa:" + appId, token);
    }

    public String getMemberInfo(String appId) {
        return get("member_info:" + appId);
    }

    public void setMemberInfo(String appId, String info) {
        set("member_info:" + appId, info);
    }

    public String getDirectoryName(String appId) {
        return "app_" + appId;
    }

    private String getRootDirectory() {
        // Ends with a slash so subdirectory names can be appended directly, giving
        // "<filesDir>/app_<app_id>/common/" and so on.
        return context.getFilesDir().getAbsolutePath() + "/" + getDirectoryName(context.getString(R.string.app_id)) + "/";
    }

    public String getCommonImageDirectory() {
        return getRootDirectory() + "common/";
    }

    public String getTopImageDirectory() {
        return getRootDirectory() + "top/";
    }

    public String getBackgroundImageDirectory() {
        return getRootDirectory() + "background/";
    }

    public String getImageDirectory() {
        return getRootDirectory() + "image/";
    }

    /** The popup items waiting to be shown: {"key", "title", "count"} each. */
    public List<JSONObject> getPendingNotification(String appId) {
        List<JSONObject> items = new ArrayList<>();
        try {
            // The "[]" default turns a missing key into an empty list.
            JSONArray array = new JSONArray(prefs.getString("pending:" + appId, "[]"));
            for (int i = 0; i < array.length(); i++) {
                items.add(array.getJSONObject(i));
            }
        } catch (JSONException e) {
            // One malformed entry drops every item, so callers get an empty list, never a partial
            // one.
            items.clear();
        }
        return items;
    }

    /**
     * Replaces the whole stored list; an empty list is stored as "[]".
     */
    public void setPendingNotification(String appId, List<JSONObject> items) {
        set("pending:" + appId, new JSONArray(items).toString());
    }

    public boolean isDatabaseCreated() {
        return prefs.getBoolean("database_created", false);
    }

    public void setDatabaseCreated(boolean created) {
        // Stored as a boolean, unlike the string values above.
        prefs.edit().putBoolean("database_created", created).apply();
    }

    public String getUploadImagePath() {
        return get("upload_image_path");
    }

    public void setUploadImagePath(String path) {
        set("upload_image_path", path);
    }

    public String getGeolocationPermission(String origin) {
        return get("geolocation:" + origin);
    }

    public void setGeolocationPermission(String origin, String value) {
        set("geolocation:" + origin, value);
    }

    public String getAuthUser(String host) {
        return get("auth_user:" + host);
    }

    public void setAuthUser(String host, String user) {
        set("auth_user:" + host, user);
    }

    public String getAuthPassword(String host) {
        return get("auth_password:" + host);
    }

    public void setAuthPassword(String host, String password) {
        set("auth_password:" + host, password);
    }
}
