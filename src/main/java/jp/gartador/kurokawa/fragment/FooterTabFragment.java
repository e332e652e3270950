/*
 * Builds the footer bar as a horizontal row of text tabs from appConfig.tabs. onCreateView creates
 * the row and fills it, and refresh rebuilds it when the data changes. A tap on a tab asks the
 * activity to move screens, either by the tab's action or by opening its URL in the web screen.
 */
package jp.gartador.kurokawa.fragment;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONObject;

import jp.gartador.kurokawa.R;
import jp.gartador.kurokawa.RootActivityImpl;
import jp.gartador.kurokawa.common.method.CommonUtils;

/** The footer tab bar: one tab per entry of the data's "tabs" ({"title", "action"} or {"title", "url"}). */
public class FooterTabFragment extends Fragment {
    private LinearLayout row;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        row = new LinearLayout(inflater.getContext());
        row.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getFooterHeight()));
        row.setBackgroundColor(getResources().getColor(R.color.footer_background, null));
        refresh();
        return row;
    }

    /** Rebuilds the tabs from RootActivityImpl.appConfig.tabs (call it after the data has loaded). */
    public void refresh() {
        // Before onCreateView has run there is no row, so refresh does nothing and the tabs are
        // built when the view is created.
        if (row == null) {
            return;
        }
        row.removeAllViews();
        JSONArray tabs = RootActivityImpl.appConfig.tabs;
        for (int i = 0; i < tabs.length(); i++) {
            JSONObject tab = tabs.optJSONObject(i);
            TextView view = new TextView(row.getContext());
            view.setText(tab.optString("title"));
            view.setGravity(Gravity.CENTER);
            view.setTextColor(getResources().getColor(R.color.footer_text, null));
            view.setOnClickListener(v -> onTab(tab));
            // Zero width with weight 1 gives each tab an equal share of the row, e.g. four tabs
            // take a quarter each.
            row.addView(view, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        }
    }

    private void onTab(JSONObject tab) {
        RootActivityImpl activity = (RootActivityImpl) getActivity();
        if (tab.has("action")) {
            activity.moveScreen("FooterTabFragment", tab.optString("action"), null);
        } else {
            // Without an "action" key the tab opens its "url" through move_web. A missing url
            // gives an empty string from optString.
            Bundle bundle = new Bundle();
            bundle.putString("MOVE_URL", tab.optString("url"));
            activity.moveScreen("FooterTabFragment", "move_web", bundle);
        }
    }

    public int getFooterHeight() {
        return CommonUtils.dpToPx(getActivity(), 50);
    }

    public int getTabHeight() {
        return getFooterHeight();
    }
}
