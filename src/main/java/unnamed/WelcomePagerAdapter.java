package unnamed;

import android.content.Context;
import android.content.res.TypedArray;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenlatia.seh.R;

/**
 * Pages of the first-visit carousel (WelcomeSliderActivity). Each page is a layout listed in the
 * array resource welcome_pages (welcome_page_1, welcome_page_2, ...), one per page indicator of
 * activity_welcome_slider.
 */
public class WelcomePagerAdapter extends PagerAdapter {
    private Context context;
    private TypedArray pages;

    public WelcomePagerAdapter(Context context) {
        this.context = context;
        pages = context.getResources().obtainTypedArray(R.array.welcome_pages);
    }

    @Override
    public int getCount() {
        return pages.length();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = LayoutInflater.from(context).inflate(pages.getResourceId(position, 0), container, false);
        container.addView(view);

        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View)object);
    }
}
