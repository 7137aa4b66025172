/*
 * Shows a titled message in the offline layout, with its icon shown or hidden by a flag.
 * newInstance stores the title, the text and showIcon. onCreateDialog reads them, and a tap on the
 * body or on the close header dismisses the dialog.
 */
package unnamed;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.zenlatia.seh.R;

public class MessageDialogFragment extends DialogFragment {

    public static DialogFragment newInstance(String title, String text, boolean showIcon) {
        DialogFragment fragment = new MessageDialogFragment();
        Bundle args = new Bundle();

        args.putString("title", title);
        args.putString("text", text);
        args.putBoolean("showIcon", showIcon);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Theme_Dialog);

        Bundle args = getArguments();

        View view = getActivity().getLayoutInflater().inflate(R.layout.portal_dialog_offline, null);

        // GONE rather than INVISIBLE, so a hidden icon takes up no space in the layout.
        view.findViewById(R.id.offline_icon).setVisibility(args.getBoolean("showIcon") ? View.VISIBLE : View.GONE);
        ((TextView) view.findViewById(R.id.offline_text)).setText(args.getString("text") != null ? args.getString("text") : "");
        // The whole root view dismisses the dialog on tap, not just the close header.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        view.findViewById(R.id.llHeaderClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageDialogFragment.this.getDialog().dismiss();
            }
        });

        ((TextView) view.findViewById(R.id.tvHeaderTitle)).setText(args.getString("title"));

        builder.setView(view);

        final AlertDialog dialog = builder.create();

        // Tablets use dialog_width in whole pixels and phones the full width, with the height
        // wrapping the content in both cases.
        if (AppUtils.isTablet()) {
            dialog.getWindow().setLayout((int)getResources().getDimension(R.dimen.dialog_width), WindowManager.LayoutParams.WRAP_CONTENT);
        } else {
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }

        return dialog;
    }
}
