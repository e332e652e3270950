/*
 * Base for screen fragments. On attach it binds the host activity as ScreenListener and then
 * routes requests through it, each tagged with a screen name and an action. requestTopItems
 * fetches popup items on a worker thread, stores any it gets for the app and asks the activity to
 * process them.
 */
package jp.gartador.kurokawa.common.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import api.CountApi;
import config.ServiceFlags;
import jp.gartador.kurokawa.RootActivityImpl;
import storage.AccountStore;

/** Base of the screens: their names, navigation state and the host activity as listener. */
public abstract class AbstractCommonFragment extends Fragment {
    protected String screenName;
    protected String fragmentName;
    protected ScreenListener screenListener;
    protected int leftNavigation;
    protected int rightNavigation;
    /**
     * Both tab indexes start at -1 until a subclass sets them.
     */
    protected int currentTab = -1;
    protected int initialTab = -1;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException unless the host activity implements ScreenListener,
        // and the send methods below rely on this field being set.
        screenListener = (ScreenListener) context;
    }

    /** Asks the backend for the popup items of the positions; any that come back are shown. */
    public void requestTopItems(Context context, List<String> positions) {
        RootActivityImpl activity = (RootActivityImpl) context;
        Map<String, String> params = new HashMap<>();
        params.put("user_id", RootActivityImpl.userInfo.getUserId());
        // Positions go as one comma-joined value, e.g. ["top", "menu"] becomes "top,menu".
        params.put("positions", TextUtils.join(",", positions));
        new Thread(() -> {
            try {
                JSONArray answer = CountApi.instance.post(activity, "top_items", params).optJSONArray("items");
                List<JSONObject> items = new ArrayList<>();
                // A missing "items" array gives null and skips the loop, so nothing is stored. Any
                // exception, including a bad element, is only logged.
                for (int i = 0; answer != null && i < answer.length(); i++) {
                    items.add(answer.getJSONObject(i));
                }
                if (!items.isEmpty()) {
                    AccountStore.getInstance(activity).setPendingNotification(activity.appId, items);
                    activity.processPendingItems();
                }
            } catch (Exception e) {
                Log.w("AbstractCommonFragment", "top_items", e);
            }
        }).start();
    }

    public void sendRequest(String screen, String action, Bundle bundle) {
        screenListener.sendRequest(screen, action, bundle);
    }

    public void sendAction(String screen, String action) {
        // Same as sendRequest with a null bundle.
        screenListener.sendRequest(screen, action, null);
    }

    public void applyOrderState(ServiceFlags state) {
        Bundle bundle = new Bundle();
        bundle.putString("url", state.getDefaultUrl());
        screenListener.sendRequest(screenName, "apply_order_state", bundle);
    }
}
