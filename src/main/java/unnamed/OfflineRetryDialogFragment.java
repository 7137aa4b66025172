/*
 * Offers to retry a failed request while offline. The caller supplies url, title and text as
 * arguments and sets the static retryCallback. Retry re-requests the url through portalApi with
 * that callback, and Cancel clears the callback.
 */
package unnamed;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.zenlatia.Api;
import com.zenlatia.MainApp;
import com.zenlatia.seh.R;

import okhttp3.ResponseBody;

import retrofit2.Callback;

public class OfflineRetryDialogFragment extends DialogFragment {
    /**
     * Static, so it is shared by all instances and outlives the dialog; a retry leaves it set.
     */
    public static Callback<ResponseBody> retryCallback;

    private String url;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Theme_Dialog);

        Bundle args = getArguments();

        url = args.getString("url");

        builder.setTitle(args.getString("title") != null ? args.getString("title") : "");

        View view = getActivity().getLayoutInflater().inflate(R.layout.portal_dialog_offline, null);

        builder.setView(view);

        ((TextView) view.findViewById(R.id.offline_text)).setText(args.getString("text") != null ? args.getString("text") : "");

        // The retry only fires when a callback is set; otherwise tapping the button just closes
        // the dialog.
        builder.setPositiveButton("R\u00e9essayer", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                if (retryCallback != null) {
                    // callFreeUrl receives a path relative to the portal: for a url of portalUrl +
                    // "/a/b" it gets "a/b".
                    MainApp.portalApi.callFreeUrl(url.replace(Api.portalUrl + "/", "")).enqueue(retryCallback);
                }
            }
        });

        builder.setNegativeButton(R.string.logout_cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Clearing it makes a Retry tap on any later instance a no-op until a caller sets
                // a new callback.
                retryCallback = null;
            }
        });

        final AlertDialog dialog = builder.create();

        if (AppUtils.isTablet()) {
            dialog.getWindow().setLayout((int)getResources().getDimension(R.dimen.dialog_width), WindowManager.LayoutParams.WRAP_CONTENT);
        } else {
            dialog.getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }

        return dialog;
    }
}
