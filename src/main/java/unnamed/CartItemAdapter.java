/*
 * Binds a list of cart items to rows that show the name, an editable quantity, optional extras and
 * a price prefixed with the given currency symbol. Rows are reused through a ViewHolder kept in
 * the view's tag, so each getView call only rebinds text, value and visibility. A quantity change
 * listener, if one is set, is attached to a row's quantity view only when that row is first
 * inflated.
 */
package unnamed;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zenlatia.layout.EditableNumber;
import com.zenlatia.seh.R;

import java.util.List;

public class CartItemAdapter extends BaseAdapter {

    public CartItemAdapter(Context context, List<CartItem> items, String currencySymbol) {
        this.items = items;
        this.inflater = LayoutInflater.from(context);
        this.prefix = currencySymbol;
    }

    /**
     * Only swaps the list reference, so the caller must call notifyDataSetChanged before rows
     * already on screen show the new items.
     */
    public void setItems(List<CartItem> items) {
        this.items = items;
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
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {
        ViewHolder holder;

        if (convertView == null) {
            convertView = inflater.inflate(R.layout.portal_adapter_cart_item, null);
            holder = new ViewHolder();
            holder.nameView = (TextView) convertView.findViewById(R.id.tvName);
            holder.quantityView = (EditableNumber) convertView.findViewById(R.id.enQuantity);
            holder.priceView = (TextView) convertView.findViewById(R.id.tvPrice);
            holder.extrasView = (TextView) convertView.findViewById(R.id.tvExtras);

            // The listener is added once per inflated row, so setChangeListener has to be called
            // before rows are created; rows inflated earlier keep whatever listener they already
            // had.
            if (changeListener != null)
                holder.quantityView.addOnChangeListener(changeListener);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        CartItem cartItem = items.get(position);

        holder.nameView.setText(cartItem.getName());
        holder.quantityView.setValue(cartItem.getQuantity());
        // This runs on every bind, so a recycled quantity view is pointed at the item of the row
        // it now shows.
        holder.quantityView.setCartItem(cartItem);

        holder.extrasView.setText(cartItem.getExtras());
        // getExtras must not be null; an empty string sets GONE, which also removes the line's
        // space from the row.
        holder.extrasView.setVisibility(cartItem.getExtras().isEmpty() ? View.GONE : View.VISIBLE);
        // Plain string concatenation, e.g. prefix "$" and a price that prints as 4.5 give "$4.5".
        holder.priceView.setText(prefix + cartItem.getPrice());

        return convertView;
    }

    public void setChangeListener(EditableNumber.OnChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    private List<CartItem> items;

    private LayoutInflater inflater;

    private String prefix;

    class ViewHolder {
        TextView nameView;
        EditableNumber quantityView;
        TextView priceView;
        TextView extrasView;
    }

    private EditableNumber.OnChangeListener changeListener;
}
