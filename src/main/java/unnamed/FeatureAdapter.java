/*
 * Builds the navigation feature cells, each with a label and a font icon showing the entry's
 * letter, and highlights the entry whose id was passed to setSelectedId. Each cell carries data in
 * view tags: the label holds the route, or "logout" for the logout entry, and the icon holds the
 * entry id. MenuPagerAdapter's click listener reads both tags back. The layout, divider and
 * highlight rules differ between tablets and phones through AppUtils.isTablet().
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenlatia.fonticon.LuFontIcon;
import com.zenlatia.seh.R;

import java.util.List;

public class FeatureAdapter extends BaseAdapter {

    public class ViewHolder {
        /** Name of the feature */
        public TextView nameView;
        /** Icon of the feature */
        LuFontIcon iconView;
        /** Divider view */
        View divider;
    }

    /**
     * Constructor
     * @param context Current context
     * @param entries Navigation entries
     */
    public FeatureAdapter(Context context, List<NavigationItem> entries) {
        this.items = entries;
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Only stores the id, so notifyDataSetChanged is needed to repaint; -1 means nothing is
     * selected.
     */
    public void setSelectedId(int id) {
        this.selectedId = id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup viewGroup) {
        final ViewHolder holder;

        if (convertView == null) {
            // The layout is chosen only when a cell is first inflated. A tablet with fewer than 10
            // entries, e.g. 8, gets the long layout, while 12 entries, or any phone, get the
            // regular one.
            if (AppUtils.isTablet() && items.size() < 10)
                convertView = inflater.inflate(R.layout.portal_adapter_feature_long, null);
            else
                convertView = inflater.inflate(R.layout.portal_adapter_feature, null);

            holder = new ViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.tvFeatureName);
            holder.iconView = (LuFontIcon) convertView.findViewById(R.id.ivFeatureIcon);
            holder.divider = (View) convertView.findViewById(R.id.divider);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        selectedEntry = items.get(position);

        // A cell is selected only if its id matches and is not -1; on tablets an entry whose route
        // contains "messages" is not highlighted, while phones do highlight it.
        boolean selected = (FeatureAdapter.this.selectedId == selectedEntry.getId() && FeatureAdapter.this.selectedId != -1 && (!selectedEntry.getRoute().contains("messages") || !AppUtils.isTablet()));

        // On phones the divider is visible only for unselected cells at positions 0 to 3, e.g.
        // hidden at position 5; on tablets it is not touched here.
        if (!AppUtils.isTablet())
            holder.divider.setVisibility((selected || position > 3) ? View.INVISIBLE : View.VISIBLE);

        convertView.setActivated(selected);

        // Resource id 0 clears the background, so a recycled cell that was selected loses its
        // highlight.
        convertView.setBackgroundResource(selected ? R.drawable.background_feature_selected : 0);
        holder.nameView.setText(selectedEntry.getLabel());
        // MenuPagerAdapter posts this tag in a PortalFeatureEvent when the cell is tapped.
        holder.nameView.setTag(selectedEntry.getKey().equals("logout") ? "logout" : selectedEntry.getRoute());
        // Read back as an Integer and passed to setSelectedId on every adapter after a tap.
        holder.iconView.setTag(selectedEntry.getId());
        holder.iconView.setText(String.valueOf(items.get(position).getLetter()));

        return convertView;
    }

    private List<NavigationItem> items;

    private LayoutInflater inflater;

    private NavigationItem selectedEntry;
    /**
     * Stays -1 until setSelectedId is called, which leaves every cell unselected.
     */
    private int selectedId = -1;

    private Context context;

}
