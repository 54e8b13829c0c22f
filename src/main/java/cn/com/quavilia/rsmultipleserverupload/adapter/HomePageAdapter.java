/*
 * Pages a ViewPager through a fixed list of prebuilt views. A view is added to the container when
 * its page is created and removed when the page is destroyed. Each view is returned as its own
 * page key, so isViewFromObject is an identity check.
 */
package cn.com.quavilia.rsmultipleserverupload.adapter;

import android.view.View;
import android.view.ViewGroup;

import androidx.viewpager.widget.PagerAdapter;

import java.util.List;

public class HomePageAdapter extends PagerAdapter {
    private List<View> views;

    public HomePageAdapter(List<View> views) {
        this.views = views;
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView(views.get(position));
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        container.addView(views.get(position));
        return views.get(position);
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == object;
    }
}
