/*
 * A dot indicator row. addControl appends one oval per slide, setSelectedControl darkens the dot
 * for a pager position, and taps report back through the listener.
 */
package jp.gartador.kurokawa.common.method;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.LinearLayout;

/**
 * A row of dots, one per slide; the selected one is dark. A tap on dot i reports i + 1.
 */
public class PageControl extends LinearLayout {

    public interface OnPageControlListener {
        void onPageControlSelected(int position);
    }

    private OnPageControlListener listener;

    public PageControl(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
    }

    public void setOnPageControlListener(OnPageControlListener listener) {
        this.listener = listener;
    }

    public void addControl() {
        int size = CommonUtils.dpToPx(getContext(), 8);
        // The dot's index is its position at creation, so a tap on the first dot reports 1 and on
        // the second reports 2.
        final int index = getChildCount();
        View dot = new View(getContext());
        GradientDrawable shape = new GradientDrawable();
        shape.setShape(GradientDrawable.OVAL);
        dot.setBackground(shape);
        LayoutParams params = new LayoutParams(size, size);
        // Dots are 8dp wide with 4dp margins on every side.
        params.setMargins(size / 2, size / 2, size / 2, size / 2);
        dot.setLayoutParams(params);
        dot.setOnClickListener(v -> {
            if (listener != null) {
                listener.onPageControlSelected(index + 1);
            }
        });
        addView(dot);
        // Each added dot resets the selection to the first dot.
        setSelectedControl(0);
    }

    /** Positions past the last dot (the pager's trailing copy of slide 0) wrap around. */
    public void setSelectedControl(int position) {
        // With three dots, position 3 gives 3 % 3 = 0 and darkens the first. With no dots the loop
        // never runs, so the modulo is never evaluated.
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            ((GradientDrawable) getChildAt(i).getBackground())
                    .setColor(i == position % count ? Color.DKGRAY : Color.LTGRAY);
        }
    }

    public void release() {
        listener = null;
        removeAllViews();
    }
}
