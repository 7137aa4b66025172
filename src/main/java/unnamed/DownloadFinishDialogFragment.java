/*
 * Tells the user a download has finished and lets them open it. newInstance packs the link id, id,
 * file and title into the arguments. onCreateDialog copies them into fields, fills the message,
 * and wires the close and confirm buttons. Confirm passes the file and title to
 * PdfDownloadManager.openFile, then dismisses the dialog.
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

public class DownloadFinishDialogFragment extends DialogFragment {

    private int linkId;
    private int id;
    private String paperTitle;
    private String file;

    public static DialogFragment newInstance(int linkId, int id, String file, String paperTitle) {
        DialogFragment fragment = new DownloadFinishDialogFragment();
        Bundle args = new Bundle();

        args.putInt("linkid", linkId);
        args.putInt("id", id);
        args.putString("file", file);
        args.putString("paperTitle", paperTitle);
        fragment.setArguments(args);

        return fragment;

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        Bundle args = getArguments();

        // Keys must match those written by newInstance, including the lowercase linkid.
        linkId = args.getInt("linkid");
        id = args.getInt("id");
        paperTitle = args.getString("paperTitle");
        file = args.getString("file");

        final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Theme_Dialog);

        View view = getActivity().getLayoutInflater().inflate(R.layout.portal_dialog_download_finish, null);
        TextView tvHeaderTitle = ((TextView) view.findViewById(R.id.tvHeaderTitle));
        TextView tvMessage = ((TextView) view.findViewById(R.id.tvMessage));
        View btnConfirm = view.findViewById(R.id.btnConfirm);

        tvHeaderTitle.setText(R.string.download_dialog_title);

        // The {FILE} placeholder in the string resource is replaced with the paper title, not the
        // file path.
        tvMessage.setText(getString(R.string.download_dialog_text).replace("{FILE}", paperTitle));


        view.findViewById(R.id.llHeaderClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getDialog().dismiss();
            }
        });

        // The listener is attached only when the inflated layout contains the confirm button.
        if (btnConfirm != null) {
            btnConfirm.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Uses the fields filled at the top of onCreateDialog, so the values come from
                    // the arguments.
                    PdfDownloadManager.openFile(file, paperTitle);
                    getDialog().dismiss();
                }
            });
        }

        builder.setView(view);

        AlertDialog dialog = builder.create();

        // Tablets use the dialog_width dimension, truncated to whole pixels; phones span the full
        // width. Height wraps the content in both cases.
        if (AppUtils.isTablet()) {
            dialog.getWindow().setLayout((int)getResources().getDimension(R.dimen.dialog_width), WindowManager.LayoutParams.WRAP_CONTENT);
        } else {
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }

        return dialog;
    }
}
