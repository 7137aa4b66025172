/*
 * Shows a result with a title, text and font icon, and on a successful outcome navigates the
 * portal back when closed from the header. newInstance stores the values. onCreateDialog fills the
 * layout and reads the flag into a field that the close listener checks when tapped.
 */
package unnamed;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.zenlatia.fonticon.LuFontIcon;
import com.zenlatia.portal.PortalActivityMain;
import com.zenlatia.seh.R;

public class SuccessDialogFragment extends DialogFragment {

    /**
     * Decides whether closing from the header also navigates back.
     */
    private boolean successful;

    public static  DialogFragment newInstance(String title, String text, String icon, boolean successful) {
        DialogFragment fragment = new SuccessDialogFragment();
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putString("text", text);
        args.putString("icon", icon);
        args.putBoolean("successful", successful);
        fragment.setArguments(args);

        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle args = getArguments();
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Theme_Dialog);

        View view = getActivity().getLayoutInflater().inflate(R.layout.portal_dialog_success, null);
        ((TextView) view.findViewById(R.id.tvHeaderTitle)).setText(args.getString("title") != null ? args.getString("title") : "");
        view.findViewById(R.id.llHeaderClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only the header close navigates back; tapping the body just dismisses the
                // dialog.
                if (successful) {
                    PortalActivityMain.navigateBack();
                }
                SuccessDialogFragment.this.getDialog().dismiss();
            }
        });

        builder.setView(view);
        ((TextView) view.findViewById(R.id.text)).setText(args.getString("text") != null ? args.getString("text") : "");
        ((LuFontIcon) view.findViewById(R.id.icon)).setText(args.getString("icon") != null ? args.getString("icon") : "");

        // Body taps dismiss without consulting successful.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        // Assigned after the listeners are built, which works because they read the field only
        // when clicked.
        successful = args.getBoolean("successful");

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
