/*
 * Pages a fixed list of prebuilt ListViews, adding each to the container when it is shown and
 * removing it when it is destroyed. Each list's tag supplies its tab title, so every page needs a
 * non-null tag.
 */
package unnamed;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.List;

public class TabPagerAdapter extends PagerAdapter {
    private Context context;
    private List<ListView> pages;

    public TabPagerAdapter(Context context, List<ListView> pages) {
        this.context = context;
        this.pages = pages;
    }

    @Override
    public int getCount() {
        return pages.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view.equals(o);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = pages.get(position);
        container.addView(view);

        return view;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return pages.get(position).getTag().toString();
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View)object);
    }

    @Override
    public int getItemPosition(Object object) {
        // POSITION_NONE makes notifyDataSetChanged drop and re-add every page, so changes to the
        // pages list show up.
        return POSITION_NONE;
    }
}
