/*
 * Builds the header as one horizontal row: a fixed-width button on each side and a title that
 * fills the space between them. The types array keeps the current type for each side.
 * showNavigation updates that type, the button's visibility and its label. The click listener
 * reads the type only when the button is tapped, so the activity's onEvent gets the type in force
 * at that moment. onCreateView must run before any setter, because the buttons and the title are
 * created there.
 */
package jp.gartador.kurokawa.fragment;

import android.graphics.Typeface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import jp.gartador.kurokawa.R;
import jp.gartador.kurokawa.RootActivityImpl;
import jp.gartador.kurokawa.common.method.CommonUtils;

/**
 * The header: left button, title, right button. Button types: left 0 back, 1 close, 3 none;
 * right 2 menu, 4 none; any other number is a plain button. A click reports the side and type to the activity.
 */
public class NavigationBar extends Fragment {
    private static final float TITLE_SIZE = 18f;

    /**
     * Index 0 is the left button and 1 the right; filled in onCreateView and used by every setter.
     */
    private final TextView[] buttons = new TextView[2];
    /**
     * Starts at each side's "none" type, so a fresh bar shows no buttons; on the same fragment
     * instance the types last set are reapplied when the view is rebuilt.
     */
    private final int[] types = {3, 4};
    private TextView title;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout bar = new LinearLayout(inflater.getContext());
        bar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getBarHeight()));
        bar.setBackgroundColor(getResources().getColor(R.color.header_background, null));
        title = new TextView(inflater.getContext());
        title.setGravity(Gravity.CENTER);
        title.setSingleLine(true);
        for (int side = 0; side < 2; side++) {
            TextView button = new TextView(inflater.getContext());
            button.setGravity(Gravity.CENTER);
            button.setTextColor(getResources().getColor(R.color.header_text, null));
            button.setBackgroundColor(getResources().getColor(R.color.header_button, null));
            String event = side == 0 ? "navigation_left" : "navigation_right";
            // Effectively final copy of the loop index for the lambda; the lambda reads
            // types[index] at click time, not the type at creation.
            int index = side;
            // Assumes the host activity is a RootActivityImpl; any other host makes this cast
            // throw on click.
            button.setOnClickListener(v -> ((RootActivityImpl) getActivity()).onEvent("NavigationBar", event, types[index]));
            buttons[side] = button;
        }
        // Both sides use the same 72dp width, so the title stays centred even when one button is
        // hidden.
        int width = CommonUtils.dpToPx(getActivity(), 72);
        bar.addView(buttons[0], new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        // Zero width with weight 1 gives the title all the width left after the two 72dp buttons.
        bar.addView(title, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1));
        bar.addView(buttons[1], new LinearLayout.LayoutParams(width, ViewGroup.LayoutParams.MATCH_PARENT));
        // Applies the stored types to the new buttons, which sets their visibility and labels.
        showNavigation(types[0], 0);
        showNavigation(types[1], 1);
        resetTitle();
        return bar;
    }

    public void setHeaderVisible(boolean visible) {
        // getView() is null until onCreateView has run.
        getView().setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public int getBarHeight() {
        return CommonUtils.dpToPx(getActivity(), 48);
    }

    /** Sets the button on the side (0 left, 1 right) to the type; the "none" type hides it. */
    public void showNavigation(int type, int side) {
        types[side] = type;
        // Each side has its own "none" type: 3 hides the left button but is shown as a plain
        // button on the right, and only 4 hides the right one. INVISIBLE keeps the 72dp slot, so
        // the title does not move.
        buttons[side].setVisibility(type == (side == 0 ? 3 : 4) ? View.INVISIBLE : View.VISIBLE);
        showNavigationIcon(type, side);
    }

    /** Sets the face (a word) of the button on the side for the type. */
    public void showNavigationIcon(int type, int side) {
        // Traced: type 2 gives the menu label on either side; the right side, or any type above 1,
        // gives the plain label; left 0 gives back; any other left value below 2 (1, or for
        // example -1) gives close.
        buttons[side].setText(type == 2 ? R.string.header_menu : side == 1 || type > 1 ? R.string.header_button
                : type == 0 ? R.string.header_back : R.string.header_close);
    }

    public void setLeftItem(int type) {
        showNavigation(type, 0);
    }

    public void setRightItem(int type) {
        showNavigation(type, 1);
    }

    public void setLeftNavigation(int type) {
        showNavigation(type, 0);
    }

    public void setRightNavigation(int type) {
        showNavigation(type, 1);
    }

    public void setLeftSubItem(int type) {
        // Changes only the label; types and visibility stay as they were, so a click still reports
        // the earlier type.
        showNavigationIcon(type, 0);
    }

    public void setRightSubItem(int type) {
        showNavigationIcon(type, 1);
    }

    public void setLeftNavigationIcon(int type) {
        showNavigationIcon(type, 0);
    }

    public void setRightNavigationIcon(int type) {
        showNavigationIcon(type, 1);
    }

    /**
     * The side argument picks the button, whatever the method name says, and tab is used as the
     * type.
     */
    public void setLeftTabItem(int tab, int side) {
        showNavigation(tab, side);
    }

    public void setRightTabItem(int tab, int side) {
        showNavigation(tab, side);
    }

    public void setTitleText(String text, float size, int color, boolean bold) {
        title.setText(text);
        // The size is in scaled pixels, the unit TextView.setTextSize(float) uses.
        title.setTextSize(size);
        title.setTextColor(color);
        title.setTypeface(null, bold ? Typeface.BOLD : Typeface.NORMAL);
    }

    public void resetTitle() {
        // Default title: empty text, 18sp, the header text colour, bold.
        setTitleText("", TITLE_SIZE, getResources().getColor(R.color.header_text, null), true);
    }
}
