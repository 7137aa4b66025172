/*
 * Lists map categories and paths as rows, and a tap toggles the entry's visibility. A visible
 * entry's row gets a translucent fill and a solid end border in the entry's colour, and the letter
 * badge is tinted with that colour and given a white stroke. A tap flips isVisible on the entry
 * itself, repaints the row at once and posts an EventBus event: MapPathInfo for a MapPath,
 * CategoriesUpdatedEvent for anything else. The row's position travels from getView to the click
 * listener through the name view's tag.
 */
package unnamed;

import org.greenrobot.eventbus.EventBus;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenlatia.portal.model.MapPath;
import com.zenlatia.seh.R;

import java.util.List;

public class MapCategoryAdapter extends BaseAdapter {

    public class ViewHolder {
        /** Name of the category */
        TextView nameView;
        /** Letter of the category */
        TextView letterView;
        /** Border view */
        View borderView;
        /** Colour of the category */
        int color;
        /** Selected state */
        boolean selected;
    }

    public MapCategoryAdapter(Context context, List<? extends BaseMapRoute> entries) {
        inflater = LayoutInflater.from(context);
        this.items = entries;
    }

    /** Selected category */
    private BaseMapRoute selectedItem;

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

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {

        final ViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.portal_adapter_map_category, null);
            holder = new ViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.tvName);
            holder.borderView = convertView.findViewById(R.id.borderEnd);
            holder.letterView = (TextView) convertView.findViewById(R.id.tvLetter);

            convertView.setTag(holder);

            // Set once per inflated row and shared by every position that row later shows.
            convertView.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    ViewHolder vh = (ViewHolder) view.getTag();

                    // the row may have been recycled, so the position comes from the tag
                    int pos = Integer.parseInt(vh.nameView.getTag().toString());
                    // selectedItem is shared with getView, which overwrites it on each bind, so it
                    // holds whichever entry was bound or tapped last.
                    selectedItem = items.get(pos);
                    selectedItem.setVisible(!selectedItem.isVisible());

                    if (selectedItem.isVisible()) {
                        // Alpha 150 of 255 over the entry's RGB, e.g. colour 0xFF2080C0 gives
                        // argb(150, 0x20, 0x80, 0xC0); the border gets the full colour.
                        view.setBackgroundColor(Color.argb(150, Color.red(selectedItem.getColor()), Color.green(selectedItem.getColor()), Color.blue(selectedItem.getColor())));
                        view.findViewById(R.id.borderEnd).setBackgroundColor(selectedItem.getColor());
                    } else {
                        view.setBackgroundColor(Color.TRANSPARENT);
                        view.findViewById(R.id.borderEnd).setBackgroundColor(Color.TRANSPARENT);
                    }

                    // The position is sent as a decimal string, e.g. a tap on row 4 posts "4",
                    // together with true.
                    if (selectedItem instanceof MapPath)
                        EventBus.getDefault().post(new MapPathInfo((MapPath) selectedItem, pos + "", true));
                    else
                        EventBus.getDefault().post(new CategoriesUpdatedEvent());
                }
            });
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        selectedItem = this.items.get(position);
        holder.nameView.setText(selectedItem.getName());
        // An Integer tag; the click listener turns it back into an int through toString and
        // parseInt.
        holder.nameView.setTag(position);
        holder.letterView.setText(String.valueOf(selectedItem.getLetter()));

        // Both states are painted explicitly, so a recycled row does not keep the previous entry's
        // colours.
        if (selectedItem.isVisible()) {
            convertView.setBackgroundColor(Color.argb(150, Color.red(selectedItem.getColor()), Color.green(selectedItem.getColor()), Color.blue(selectedItem.getColor())));
            holder.borderView.setBackgroundColor(selectedItem.getColor());
        } else {
            convertView.setBackgroundColor(Color.TRANSPARENT);
            holder.borderView.setBackgroundColor(Color.TRANSPARENT);
        }

        // Copies the entry's colour and visible state into the holder as of this bind.
        holder.color = selectedItem.getColor();
        holder.selected = selectedItem.isVisible();

        // mutate() gives this row's badge its own drawable state, so tinting it does not change
        // badges in other rows that share the same resource; the current drawable must be a
        // GradientDrawable for the cast to succeed.
        GradientDrawable drawable = (GradientDrawable) holder.letterView.getBackground().mutate().getCurrent();
        drawable.setColor(selectedItem.getColor());
        // Adds a 3-pixel white outline around the tinted badge.
        drawable.setStroke(3, Color.parseColor("#FFFFFF"));

        return convertView;
    }

    List<? extends BaseMapRoute> items;
    LayoutInflater inflater;
}
