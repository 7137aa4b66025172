/*
 * Shows a sub-item's values as radio buttons or checkboxes, chosen by the "choice" argument, and
 * sends the keys of the checked values back to the target fragment. newInstance packs the item id,
 * the sub-item data and the quantity into the arguments. onCreateDialog builds the option views,
 * and their click listeners record checked positions in checkedIndices. On confirm, those
 * positions become value keys. The arguments and keys are merged into the activity's intent, and
 * the target fragment's onActivityResult gets the item id as request code and 2 as result code.
 */
package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.GridLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.zenlatia.layout.IconButtonView;
import com.zenlatia.portal.model.SubItemValue;
import com.zenlatia.seh.R;

import java.util.ArrayList;

public class SubItemsDialog extends DialogFragment {
    private static Fragment targetFragment;
    private IconButtonView confirmButton;

    /**
     * Positions in the values array, which double as the option views' ids. In unique mode it
     * holds at most one entry, in slot 0. In multiple mode it holds each checked position in click
     * order.
     */
    private ArrayList<Integer> checkedIndices = new ArrayList<>();

    /**
     * Everything shown or returned travels in the arguments bundle. The fragment is set as the
     * target fragment, so the fragment manager restores it when the dialog is recreated.
     */
    public static SubItemsDialog newInstance(Fragment fragment, int itemId, SubItemChoice subItem, int quantity){
        SubItemsDialog subItemsDialog = new SubItemsDialog();
        // The item id is also the request code. It is stored again in the arguments and passed
        // back as the request code on confirm.
        subItemsDialog.setTargetFragment(fragment, itemId);

        Bundle args = new Bundle();
        args.putInt("itemId", itemId);
        args.putInt("subItemId", subItem.getId());
        args.putString("name", subItem.getName());
        args.putString("choice", subItem.getChoice());
        args.putInt("quantity", quantity);
        // Read back and cast to SubItemValue[] both when building the options and when mapping
        // positions to keys on confirm.
        args.putParcelableArray("values", subItem.getValues());

        subItemsDialog.setArguments(args);
        return subItemsDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Theme_Dialog);
        final LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.portal_dialog_subitems, null);

        TextView title = view.findViewById(R.id.tvHeaderTitle);
        confirmButton = view.findViewById(R.id.btnConfirm);

        Bundle args = getArguments();

        title.setText(AppUtils.capitalize(args.getString("name")));

        view.findViewById(R.id.llHeaderClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        builder.setView(view);

        // "multiple" fills a grid of checkboxes and "unique" fills a radio group. Any other value
        // shows no options, and confirm then does nothing, because no index can be recorded.
        if(args.getString("choice").equals("multiple")){
            // The view with id subitems is the container searched for layoutMultiple or
            // layoutUnique.
            addMultipleOptions((SubItemValue[]) getArguments().getParcelableArray("values"),
                    view.findViewById(R.id.subitems));
        } else if(args.getString("choice").equals("unique")){
            addUniqueOptions((SubItemValue[]) getArguments().getParcelableArray("values"),
                    view.findViewById(R.id.subitems));
        }

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Integer[] indexes = checkedIndices.toArray(new Integer[checkedIndices.size()]);

                SubItemValue[] values = ((SubItemValue[]) getArguments().getParcelableArray("values"));

                // The keys are taken in the order the positions were recorded. For example, with
                // values [A, B, C], checking C then A gives indexes [2, 0] and keys [A's key at
                // slot 1, C's key at slot 0].
                String[] keys = new String[indexes.length];

                int i=0;
                for(int index : indexes){
                if(index >= 0 && index < values.length)
                    keys[i++] = values[index].getKey();
                }

                // Unique mode needs a selection before it closes. Multiple mode accepts an empty
                // selection and sends an empty keys array.
                if(indexes.length > 0 || getArguments().getString("choice").equals("multiple")) {
                    getDialog().dismiss();

                    // The arguments bundle itself is the result payload, so the target also
                    // receives itemId, name, choice and values.
                    Bundle args = getArguments();
                    args.putStringArray("checkedValues", keys);
                    args.putInt("quantity", getArguments().getInt("quantity"));
                    args.putInt("subItemId", getArguments().getInt("subItemId"));

                    // putExtras merges the bundle into the activity's own intent, and that intent
                    // is what the target fragment receives.
                    getActivity().getIntent().putExtras(args);
                    getTargetFragment().onActivityResult(getArguments().getInt("itemId"),
                            2, getActivity().getIntent());

                }
            }
        });

        Dialog dialog = builder.create();
        // Tablets get a fixed width from the dimension resource, phones get full width. Height
        // always wraps the content.
        if(AppUtils.isTablet()){
            dialog.getWindow().setLayout((int)getResources().getDimension(R.dimen.dialog_width),
                    LayoutParams.WRAP_CONTENT);
        } else{
            dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }

        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Button b = ((AlertDialog)getDialog()).getButton(AlertDialog.BUTTON_POSITIVE);
                if(b != null){
                    b.setBackgroundResource(R.drawable.portal_dialog_confirm);
                    b.setTextColor(Color.parseColor("#FFFFFF"));
                    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams
                            (
                                    LayoutParams.WRAP_CONTENT,
                                    LayoutParams.WRAP_CONTENT
                            );
                    // Margins and padding here are raw pixel values, not dp.
                    layoutParams.setMargins(0, 24, 24, 0);
                    b.setPadding(40, 0, 40, 0);
                    b.setLayoutParams(layoutParams);
                }
            }
        });

        return dialog;
    }

    private void addUniqueOptions(SubItemValue[] values, View rootView){
        RadioGroup radioGroup = (RadioGroup) rootView.findViewById(R.id.layoutUnique);
        View viewChecked;

        RadioButton checkBox;

        for(int i=0; i<values.length; i++){
            // With attachToRoot set to true, inflate returns the radio group itself. The search
            // below finds the one button still carrying the id cbUnique, the new one, because
            // every earlier button was renumbered by setId.
            viewChecked = LayoutInflater.from(getContext())
                    .inflate(R.layout.form_checkbox_unique, radioGroup, true);

            checkBox = viewChecked.findViewById(R.id.cbUnique);
            // The id is the position in values. The click listener reads it back, and the radio
            // group uses it for its checked state.
            checkBox.setId(i);
            checkBox.setText(values[i].toString());
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The first click fills slot 0, and later clicks overwrite it, so only the
                    // last clicked option is kept.
                    if(checkedIndices.isEmpty()){
                        checkedIndices.add(0, v.getId());
                    } else{
                        checkedIndices.set(0, v.getId());
                    }
                }
            });
        }

        radioGroup.setVisibility(View.VISIBLE);
    }

    private void addMultipleOptions(SubItemValue[] values, View rootView){
        GridLayout gridLayout = rootView.findViewById(R.id.layoutMultiple);

        CheckBox checkBox;
        View viewChecked;

        for(int i=0; i<values.length; i++){
            // With attachToRoot set to false, the row is returned on its own. The search is then
            // scoped to that row, and the row is added to the grid explicitly below.
            viewChecked = LayoutInflater.from(getContext()).inflate(R.layout.form_checkbox_multiple, gridLayout, false);
            checkBox = viewChecked.findViewById(R.id.cbMultiple);
            checkBox.setText(values[i].toString());
            checkBox.setId(i);
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckBox box = (CheckBox)v;
                    // isChecked already reflects the state after this click.
                    if(box.isChecked()){
                        checkedIndices.add(box.getId());
                    } else{
                        // Boxing with Integer.valueOf makes remove delete by value. A plain int
                        // would remove by list position instead.
                        checkedIndices.remove(Integer.valueOf(box.getId()));
                    }
                }
            });

            gridLayout.addView(viewChecked);
        }

        gridLayout.setVisibility(View.VISIBLE);
    }
}
