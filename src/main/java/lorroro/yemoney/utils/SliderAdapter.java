/*
 * Builds one center-cropped ImageView per entry of paths, adds it to the container and returns
 * that view as the page's key. Because the key is the view itself, isViewFromObject compares by
 * identity and destroyItem removes the same view. One ImageLoader serves every page.
 */
package lorroro.yemoney.utils;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import lorroro.yemoney.images.ImageLoader;

/** A page per slide path, its image from the server; an empty path gives a blank page. */
public class SliderAdapter extends PagerAdapter {
    private final Context context;
    private final String[] paths;
    private final ImageLoader imageLoader;

    public SliderAdapter(Context context, String[] paths) {
        this.context = context;
        this.paths = paths;
        this.imageLoader = new ImageLoader(context);
    }

    @Override
    public int getCount() {
        return paths.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView page = new ImageView(context);
        page.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // An entry equal to "" starts no load, so its page keeps no drawable.
        if (!paths[position].equals("")) {
            // The URL is imageBaseUrl with the path appended as is; no separator is added between
            // them.
            imageLoader.displayImage(AppUtils.imageBaseUrl + paths[position], page);
        }
        container.addView(page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }
}
