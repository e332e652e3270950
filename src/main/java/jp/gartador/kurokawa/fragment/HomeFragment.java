/*
 * Loads the app's configuration from the backend's "home" call and spreads it over appConfig,
 * LayoutConfig, the AccountStore tokens and the activity's flag fields. load runs the request on a
 * worker thread and posts the result to the main thread. There, onLoaded either reports an error
 * or applies the data, marks it loaded and moves to the home screen. prepare shows the progress
 * indicator before a load.
 */
package jp.gartador.kurokawa.fragment;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import androidx.fragment.app.Fragment;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Map;

import api.CountApi;
import config.LayoutConfig;
import jp.gartador.kurokawa.R;
import jp.gartador.kurokawa.RootActivityImpl;
import storage.AccountStore;

/** Headless fragment that loads the app's data ("home") from the backend and hands it to the activity. */
public class HomeFragment extends Fragment {

    public void prepare() {
        ((RootActivityImpl) requireActivity()).showProgress(true);
    }

    public void load(boolean force, String userId) {
        RootActivityImpl activity = (RootActivityImpl) requireActivity();
        // Without force, data already loaded in this process skips the request and goes straight
        // to the home screen.
        if (!force && RootActivityImpl.dataLoaded) {
            activity.moveScreen("HomeFragment", "move_home", null);
            return;
        }
        Context context = activity.getApplicationContext();
        Map<String, String> params = new HashMap<>();
        params.put("user_id", userId);
        params.put("app_id", activity.appId);
        new Thread(() -> {
            JSONObject data = null;
            try {
                data = CountApi.instance.post(context, "home", params);
            } catch (Exception e) {
                Log.w("HomeFragment", "home failed", e);
            }
            JSONObject answer = data;
            // onLoaded drives the activity's views and screens, so it is posted to the main
            // looper. A failed or throwing request arrives there as null.
            new Handler(Looper.getMainLooper()).post(() -> onLoaded(activity, userId, answer));
        }).start();
    }

    private void onLoaded(RootActivityImpl activity, String userId, JSONObject data) {
        if (data == null) {
            activity.showProgress(false);
            activity.showLoadError();
            return;
        }
        RootActivityImpl.appConfig.update(activity, data);
        // A missing "layout" object is replaced by an empty one, so LayoutConfig is always
        // updated.
        LayoutConfig.getInstance(activity).update(data.optJSONObject("layout") != null ? data.optJSONObject("layout") : new JSONObject());

        AccountStore store = AccountStore.getInstance(activity);
        // If the response carries no user_id, the id sent in the request is kept.
        store.setUserId(data.optString("user_id", userId));
        store.setMemberId(data.optString("member_id"));
        store.setToken(activity.appId, data.optString("token"));
        store.setStoreToken(activity.appId, data.optString("store_token"));
        store.setUnivaToken(activity.appId, data.optString("univa_token"));

        // Absent flags read as false: the flags object falls back to empty, and optBoolean gives
        // false for a missing key.
        JSONObject flags = data.optJSONObject("flags") != null ? data.optJSONObject("flags") : new JSONObject();
        activity.hasPermission = flags.optBoolean("has_permission");
        activity.isCompact = flags.optBoolean("is_compact");
        activity.autoSlide = flags.optBoolean("is_coupon_on");
        activity.isOffline = flags.optBoolean("is_offline");
        activity.isChecked = flags.optBoolean("is_checked");
        activity.hasMember = flags.optBoolean("has_member");
        activity.useBottomMargin = flags.optBoolean("is_selected");
        activity.isMember = flags.optBoolean("is_app_locked");
        activity.isTabsVisible = flags.optBoolean("is_tabs_visible");
        activity.isFirstLaunch = flags.optBoolean("is_first_launch");
        // page_index defaults to 3000 when missing.
        activity.slideInterval = data.optInt("page_index", 3000);
        activity.navButtonType1 = data.optString("nav_button_type1");
        activity.navButtonType2 = data.optString("nav_button_type2");
        activity.navButtonType3 = data.optString("nav_button_type3");
        activity.navButtonType4 = data.optString("nav_button_type4");
        activity.navButtonType5 = data.optString("nav_button_type5");
        activity.workUrl = data.optString("return_url");
        activity.staffUrl = data.optString("device_id");
        activity.nightUrl = data.optString("last_tag");

        // Both loaded markers are set before onDataLoaded runs, so a later non-forced load takes
        // the early path.
        RootActivityImpl.dataLoaded = true;
        activity.isDataLoaded = true;
        activity.onDataLoaded();
        // If a WebFragment is showing in R.id.content it stays; otherwise the home screen is
        // shown.
        if (!(activity.getSupportFragmentManager().findFragmentById(R.id.content) instanceof WebFragment)) {
            activity.moveScreen("HomeFragment", "move_home", null);
        }
    }
}
