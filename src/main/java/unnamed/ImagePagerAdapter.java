/*
 * Shows a swipeable gallery in which each page is a full-size ImageView that Picasso fills from
 * the item's image URL. The page object is the ImageView itself, which is what isViewFromObject
 * compares and what destroyItem removes.
 */
package unnamed;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import com.squareup.picasso.Picasso;

public class ImagePagerAdapter extends PagerAdapter {

    public ImagePagerAdapter(Context context, SparseArray<GalleryItem> items) {
        this.items = items;
        this.context = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == o;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // SparseArray.get looks items up by key, not by index, so items must be keyed 0 to
        // size()-1 for each page to find its item.
        final GalleryItem item = items.get(position);

        ImageView imageView = new ImageView(container.getContext());
        container.addView(imageView, ViewPager.LayoutParams.MATCH_PARENT, ViewPager.LayoutParams.MATCH_PARENT);
        Picasso.with(container.getContext()).load(item.getImageUrl()).into(imageView);

        return imageView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    private SparseArray<GalleryItem> items;

    private Context context;
}
