/*
 * A Scroller that replaces the duration passed to startScroll with its own field, which is 250
 * until setScrollDuration changes it, so pager slides run at a set speed.
 */
package jp.gartador.kurokawa.common.method;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * The ViewPager's scroller with a settable duration for its next scrolls.
 */
public class SlideScroller extends Scroller {

    /**
     * In milliseconds, as Scroller expects.
     */
    private int duration = 250;

    public SlideScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    public void setScrollDuration(int duration) {
        this.duration = duration;
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int ignored) {
        super.startScroll(startX, startY, dx, dy, duration);
    }
}
