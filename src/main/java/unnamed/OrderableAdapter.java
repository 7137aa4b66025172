/*
 * Binds each orderable item to a row for a tablet grid or a phone list, and treats the row
 * differently on each device. getView inflates a row once and caches its child views in a
 * ViewHolder stored as the row's tag. On every call it rebinds the name, price and next indicator.
 * On a tablet it also sets a blurred background image; on a phone it sets a description and an
 * avatar photo. The items list is held by reference and can be swapped with setItems, after which
 * the caller must call notifyDataSetChanged for the rows to refresh.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.zenlatia.MainApp;
import com.zenlatia.model.UserVisit;
import com.zenlatia.portal.PortalActivityMain;
import com.zenlatia.portal.model.OrderableItem;
import com.zenlatia.seh.R;

import java.util.List;

/**
 * Adapter for all kinds of {@link GridView} or {@link ListView} (=OrderableItem list).
 */
public class OrderableAdapter extends BaseAdapter {

    private List<OrderableItem> items;
    private String currency;
    private LayoutInflater inflater;

    /**
     * The inflater comes from PortalActivityMain.currentActivity, so that activity must be set
     * before an adapter is built.
     */
    public OrderableAdapter(List<OrderableItem> items, String currency) {
        this.items = items;
        this.currency = currency;
        this.inflater = LayoutInflater.from(PortalActivityMain.currentActivity);
    }

    public int getCount() {
        return this.items.size();
    }

    public Object getItem(int position) {
        return this.items.get(position);
    }

    /**
     * Ids are just row positions, so they change whenever the list is replaced or reordered.
     */
    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        if (convertView == null) {

            convertView = this.inflater.inflate(
                    R.layout.portal_adapter_orderable_item, null);

            // Which holder fields get filled depends on AppUtils.isTablet(). On a tablet, photo
            // and description stay null, so binding below must take the same branch it took when
            // the row was created.
            holder = new ViewHolder();

            // common
            holder.name = (TextView) convertView.findViewById(R.id.tvName);
            holder.price = (TextView) convertView.findViewById(R.id.tvPrice);
            holder.nextIndicator = (TextView) convertView.findViewById(R.id.ivShowNext);

            holder.container = (LinearLayout) convertView.findViewById(R.id.llContainer);

            // specific
            if (AppUtils.isTablet()) {
                final ViewHolder viewHolder = holder;
                // Each tablet row gets its own Target. It paints the loaded bitmap as the
                // container background, or paints it black on failure.
                Target tabletLoadingCallback = new Target() {
                    @Override
                    public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                        viewHolder.container.setBackgroundDrawable(new BitmapDrawable(MainApp.getInstance().getResources(), bitmap));
                    }

                    @Override
                    public void onPrepareLoad(Drawable placeholder) {
                    }

                    @Override
                    public void onBitmapFailed(Drawable errorDrawable) {
                        viewHolder.container.setBackgroundColor(MainApp.getInstance().getResources().getColor(R.color.black));
                    }
                };
                // Picasso keeps only a weak reference to a Target, so parking it in the name
                // view's tag keeps it alive as long as the row does. Binding reads it back from
                // this tag.
                holder.name.setTag(tabletLoadingCallback);
            } else {
                holder.photo = (ImageView) convertView
                        .findViewById(R.id.ivPhoto);
                holder.description = (TextView) convertView
                        .findViewById(R.id.tvDescription);
            }

            convertView.setTag(holder);

        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        OrderableItem object = this.items.get(position);

        holder.name.setText(object.getName());

        if (AppUtils.isTablet()) {

            // On tablets an empty price means the item opens a further level, so it shows the next
            // glyph; priced items get the close glyph instead.
            holder.nextIndicator.setText(object.getPrice().equals("") ? R.string.ic_next : R.string.ic_close_thin);

            if (object.getIcon().length() > 0) {

                MainApp.getCurrentUser().getVisit();
                // By default the tint is argb(150, 30, 30, 30). The light theme switches it to
                // argb(200, 255, 255, 255). The tint is then passed to the blur transform.
                int alpha = 150;
                int background = 30;
                if ("light".equals(UserVisit.hotelDatas.get("theme"))) {
                    alpha = 200;
                    background = 255;
                }

                int color = Color.argb(alpha, background, background, background);
                // Loading into the row's own Target replaces any request still pending for the
                // previous item shown in this recycled row.
                Picasso.with(MainApp.getInstance())
                        .load(object.getIcon())
                        .transform(new BlurTransformation(color))
                        .into((Target) holder.name.getTag());

            } else {
                // Without an icon, the pending load for this row is cancelled, so an earlier
                // item's bitmap cannot arrive late and overwrite the white background.
                Picasso.with(MainApp.getInstance()).cancelRequest((Target) holder.name.getTag());
                holder.container.setBackgroundColor(MainApp.getInstance().getResources().getColor(R.color.white));
            }
        } else {

            // On phones the arrow shows only for unpriced items, but an icon hides it again just
            // below.
            holder.nextIndicator.setVisibility(object.getPrice().equals("") ? View.VISIBLE : View.GONE);

            // The literal text "null" counts as no description, as does a blank or whitespace-only
            // one.
            if (!object.getDescription().equals("null") && object.getDescription().trim().length() > 0) {
                holder.description.setText(object.getDescription());
                holder.description.setVisibility(View.VISIBLE);
            } else {
                holder.description.setVisibility(View.GONE);
            }

            if (object.getIcon().length() > 0) {
                holder.nextIndicator.setVisibility(View.GONE);
                holder.photo.setVisibility(View.VISIBLE);
                Picasso.with(MainApp.getInstance())
                        .load(object.getIcon())
                        .transform(new AvatarTransform())
                        .into(holder.photo);
            } else {
                holder.photo.setVisibility(View.GONE);
            }
        }

        // Price text is the currency string followed by the raw price, e.g. currency "$" and price
        // "12.50" give "$12.50". An empty price hides the view.
        if (!object.getPrice().equals("")) {
            holder.price.setText(currency + object.getPrice());
            holder.price.setVisibility(View.VISIBLE);
        } else {
            holder.price.setVisibility(View.GONE);
        }

        return convertView;
    }

    /**
     * Update items for all views.
     *
     * @param items OrderableItem.
     */
    public void setItems(List<OrderableItem> items) {
        // Replaces the list reference only; no change notification is sent here.
        this.items = items;
    }

    /**
     * Class use as solution to view holder pattern [Android best practices]
     */
    class ViewHolder {
        /**
         * container receives the tablet background image; photo and description are filled only on
         * phones.
         */
        LinearLayout container;
        TextView name;
        TextView description;
        TextView price;
        ImageView photo;
        TextView nextIndicator;
    }
}
