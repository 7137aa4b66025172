/*
 * Shows a titled message, with an optional icon text, in the shared offline layout. Each factory
 * stores the title and text, and the second also stores the icon. onCreateDialog reads them back,
 * and a tap on the body or on the close header dismisses the dialog.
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

public class InfoDialogFragment extends DialogFragment {

    /**
     * Without an icon argument, the layout's icon view keeps whatever text it was inflated with.
     */
    public static  DialogFragment newInstance(String title, String text) {
        DialogFragment fragment = new InfoDialogFragment();
        Bundle args = new Bundle();

        args.putString("title", title);
        args.putString("text", text);
        fragment.setArguments(args);

        return fragment;
    }

    public static  DialogFragment newInstance(String title, String text, String icon) {
        DialogFragment fragment = new InfoDialogFragment();
        Bundle args = new Bundle();

        args.putString("title", title);
        args.putString("text", text);
        args.putString("icon", icon);
        fragment.setArguments(args);

        return fragment;
    }


    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Theme_Dialog);

        Bundle args = getArguments();

        View view = getActivity().getLayoutInflater().inflate(R.layout.portal_dialog_offline, null);

        ((TextView) view.findViewById(R.id.offline_text)).setText(args.getString("text") != null ? args.getString("text") : "");
        // The icon is a text value, set only when one was supplied.
        if (args.getString("icon") != null) {
            ((TextView) view.findViewById(R.id.offline_icon)).setText(args.getString("icon"));
        }
        // Tapping anywhere on the root view closes the dialog, so the message area also acts as a
        // dismiss target.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        // The header close does the same dismissal as the body tap.
        view.findViewById(R.id.llHeaderClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                InfoDialogFragment.this.getDialog().dismiss();
            }
        });

        ((TextView) view.findViewById(R.id.tvHeaderTitle)).setText(args.getString("title"));

        builder.setView(view);

        final AlertDialog dialog = builder.create();

        // Tablets get the dialog_width dimension in pixels; phones take the full screen width.
        // Height wraps the content in both cases.
        if (AppUtils.isTablet()) {
            dialog.getWindow().setLayout((int)getResources().getDimension(R.dimen.dialog_width), WindowManager.LayoutParams.WRAP_CONTENT);
        } else {
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }

        return dialog;
    }
}
