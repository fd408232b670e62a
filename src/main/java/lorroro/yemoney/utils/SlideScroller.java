/*
 * A Scroller whose startScroll drops the duration the caller passes and always uses DURATION, with
 * motion that slows toward the end through a DecelerateInterpolator.
 */
package lorroro.yemoney.utils;

import android.content.Context;
import android.view.animation.DecelerateInterpolator;
import android.widget.Scroller;

/** The slider's scroller: every slide takes a full second. */
public class SlideScroller extends Scroller {
    private static final int DURATION = 1000;

    public SlideScroller(Context context) {
        super(context, new DecelerateInterpolator());
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int duration) {
        super.startScroll(startX, startY, dx, dy, DURATION);
    }
}
