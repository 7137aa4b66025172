/*
 * Shows one orderable item's details from the arguments bundle and lets the user add it to the
 * cart in a chosen quantity. onStart sets the window to a fixed width and a height that wraps its
 * content. onCreateView fills the views from the arguments. It then shows either a not-bookable
 * notice or the quantity picker and add button. Pressing the button hands the item id and quantity
 * to the listener given through setAddToCartListener, then closes the dialog.
 */
package unnamed;

import com.zenlatia.portal.fragment.*;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.zenlatia.MainApp;
import com.zenlatia.layout.EditableNumber;
import com.zenlatia.layout.IconButtonView;
import com.zenlatia.seh.R;

public class OrderableDetailsDialog extends CallbackDialogFragment {
    /**
     * Null until setAddToCartListener is called, so the click handler checks it before use.
     */
    private OrderableFragment addToCartListener;

    /**
     * Kept as a field so the click handler reads the quantity at the moment of the click, not at
     * creation.
     */
    private EditableNumber quantityView;

    @Override
    public void onStart() {
        super.onStart();

        // The width comes from the dialog_width dimension resource, converted to pixels for the
        // current screen density.
        int width = getResources().getDimensionPixelSize(R.dimen.dialog_width);

        // Force the width and let the height wrap its content
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.width = width;
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        getDialog().getWindow().setAttributes(params);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.portal_fragment_orderable_details, container, false);

        // Every displayed value comes from the arguments bundle, so the caller must set it with
        // these keys before the dialog is shown.
        final int id = getArguments().getInt("id");
        String title = getArguments().getString("title");
        String coverUrl = getArguments().getString("cover");
        String description = getArguments().getString("description");
        String price = getArguments().getString("price");
        boolean notBookable = getArguments().getBoolean("notBookable");

        TextView titleView = (TextView) rootView.findViewById(R.id.tvTitle);
        ImageView coverView = (ImageView) rootView.findViewById(R.id.ivCover);
        TextView descriptionView = (TextView) rootView.findViewById(R.id.tvDescription);
        TextView priceView = (TextView) rootView.findViewById(R.id.tvPrice);

        LinearLayout quantityLayout = (LinearLayout) rootView.findViewById(R.id.llQuantity);
        quantityView = (EditableNumber) rootView.findViewById(R.id.enQuantity);

        TextView notBookableView = (TextView) rootView.findViewById(R.id.tvNotBookable);
        IconButtonView addToCartButton = (IconButtonView) rootView.findViewById(R.id.btnAddToCart);

        // Set the visibility of the buttons
        if (notBookable) {
            notBookableView.setVisibility(View.VISIBLE);
        } else {
            addToCartButton.setVisibility(View.VISIBLE);

            quantityLayout.setVisibility(View.VISIBLE);

            // A bookable item opens with a quantity of 1.
            quantityView.setRemoveOnZero(false);
            quantityView.setValue(1);
        }

        // Title
        titleView.setText(title);

        // Description
        if (!"null".equals(description))
            descriptionView.setText(description);

        // Price
        priceView.setText(price);

        // Cover
        if (coverUrl.length() > 0) {
            Picasso.with(MainApp.getInstance()).load(coverUrl).into(coverView);
        } else {
            // With an empty cover URL no image is loaded, and the image view is removed from the
            // layout.
            coverView.setVisibility(View.GONE);
        }

        // The id travels as the button's tag and is read back in onClick as an Integer.
        addToCartButton.setTag(id);
        addToCartButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int tag = (Integer) view.getTag();

                // The listener is not restored when the system recreates the dialog, so the item
                // is only added while setAddToCartListener has supplied one.
                if (addToCartListener != null)
                    addToCartListener.onFinalItemSelected(tag, quantityView.getValue());

                // The dialog closes even when no listener was set, so the item is then not added.
                getDialog().dismiss();
            }
        });

        return rootView;
    }

    public void setAddToCartListener(OrderableFragment listener) {
        addToCartListener = listener;
    }
}
