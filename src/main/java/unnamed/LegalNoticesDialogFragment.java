/*
 * Shows the legal notices in a dialog whose footer text is filled in with the current site name
 * and the app name.
 */
package unnamed;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.zenlatia.MainApp;
import com.zenlatia.seh.R;

public class LegalNoticesDialogFragment extends DialogFragment {

    public static DialogFragment newInstance () {
        return new LegalNoticesDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Theme_Dialog);
        View view = getActivity().getLayoutInflater().inflate(R.layout.portal_dialog_legals, null);

        // Placeholders in the footer's layout text are replaced: %2$client with the site name from
        // the current user's visit, and %1$app with app_name. This requires a current user with a
        // visit and a site.
        TextView footerTextView = view.findViewById(R.id.tvFooterHeader);
        footerTextView.setText(footerTextView.getText().toString()
                .replace("%2$client", MainApp.getCurrentUser().getVisit().getSite().getName())
                .replace("%1$app", MainApp.getInstance().getString(R.string.app_name)));

        // The header close is the only dismiss action wired here.
        view.findViewById(R.id.llHeaderClose).setOnClickListener(v -> getDialog().dismiss());

        ((TextView) view.findViewById(R.id.tvHeaderTitle)).setText(R.string.legal_notices_title);

        builder.setView(view);

        AlertDialog dialog = builder.create();

        // Only tablets are resized; phones keep the dialog's default width.
        if (AppUtils.isTablet()) {
            dialog.getWindow().setLayout((int)getResources().getDimension(R.dimen.dialog_width), WindowManager.LayoutParams.WRAP_CONTENT);
        }

        return dialog;
    }
}
