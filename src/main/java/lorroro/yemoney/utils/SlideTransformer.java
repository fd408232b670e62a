package lorroro.yemoney.utils;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

/** Fades a slide out as it leaves the middle and in as it arrives. */
public class SlideTransformer implements ViewPager.PageTransformer {
    @Override
    public void transformPage(View page, float position) {
        // Position 0 is the centred page and ±1 a full page off, so alpha falls linearly to 0 and
        // stays there.
        page.setAlpha(Math.max(0f, 1f - Math.abs(position)));
    }
}
