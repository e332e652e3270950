/*
 * Supplies a ViewPager with one center-cropped ImageView per added path. The image is decoded each
 * time a page is created, and the view is removed when the pager destroys it.
 */
package jp.gartador.kurokawa.common.method;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;

import java.util.ArrayList;
import java.util.List;

import utils.ImageLoader;

/**
 * Pager pages: one ImageView per added slide image path.
 */
public class SlidePagerAdapter extends PagerAdapter {

    private final Context context;
    private final List<String> paths = new ArrayList<>();

    public SlidePagerAdapter(Context context) {
        this.context = context;
    }

    public void addPage(String path) {
        // The pager learns of new paths only after notifyDataSetChanged, which addPage does not
        // call.
        paths.add(path);
    }

    @Override
    public int getCount() {
        return paths.size();
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        ImageView view = new ImageView(context);
        view.setScaleType(ImageView.ScaleType.CENTER_CROP);
        view.setImageBitmap(ImageLoader.decodeFile(paths.get(position)));
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the view itself as the page key, so an identity comparison
        // suffices.
        return view == object;
    }

    public void release() {
        paths.clear();
        // Clearing and notifying makes getCount 0, so the pager drops its pages.
        notifyDataSetChanged();
    }
}
