/*
 * Pages a set of FeatureAdapters, each shown in its own GridView; a grid is inflated on first use
 * and cached by position. Tapping a cell posts a PortalFeatureEvent with the cell's route tag.
 * Unless that tag contains "more", the tapped entry's id is also pushed into every adapter as the
 * selection, so the highlight stays in step across all pages.
 */
package unnamed;

import org.greenrobot.eventbus.EventBus;
import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;

import com.zenlatia.seh.R;

import java.util.HashMap;

public class MenuPagerAdapter extends PagerAdapter {


    public MenuPagerAdapter(Context applicationContext, FeatureAdapter[] adapters) {
        this.adapters = adapters;
        this.context = applicationContext;
    }

    @Override
    public int getCount() {
        return adapters.length;
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == ((View) o);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Cached grids stay in the pager because destroyItem removes nothing, so they are returned
        // as they are.
        if (viewCache.containsKey(position)) {
            return (Object) viewCache.get(position);
        }

        View view;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = (GridView) inflater.inflate(R.layout.portal_menu_navigation_adapter, null);
        ((GridView)view).setAdapter(adapters[position]);

        ((GridView)view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                EventBus.getDefault().post(new PortalFeatureEvent((String) view.findViewById(R.id.tvFeatureName).getTag()));
                // An entry whose tag contains "more" still posts the event but leaves the current
                // selection unchanged.
                if (!((String) view.findViewById(R.id.tvFeatureName).getTag()).contains("more"))
                    for (int j = 0; j < adapters.length; j++) {
                        adapters[j].setSelectedId((Integer) view.findViewById(R.id.ivFeatureIcon).getTag());
                        adapters[j].notifyDataSetChanged();
                    }
            }
        });
        ((ViewPager)container).addView(view, 0);
        viewCache.put(position, view);

        return  view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

    }

    private FeatureAdapter[] adapters;
    private Context context;
    HashMap<Integer, Object> viewCache = new HashMap<>();
}
