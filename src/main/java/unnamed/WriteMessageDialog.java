/*
 * Lets the user write, or only view, a message to one recipient and send it with
 * MainApp.portalApi.sendNewMessage. newInstance stores the recipient, the initial text and the
 * editable flag in the arguments, and the target fragment in a static field. On success, the
 * dialog logs a tracking event and notifies the target fragment. It then shows a success dialog,
 * or queues it while the main activity is stopped, and closes itself.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.EditText;
import android.widget.TextView;

import com.zenlatia.MainApp;
import com.zenlatia.layout.IconButtonView;
import com.zenlatia.portal.PortalActivityMain;
import com.zenlatia.seh.R;

import org.json.JSONException;
import org.json.JSONObject;

public class WriteMessageDialog extends DialogFragment {
    /**
     * Static and set by every newInstance call, so it always holds the fragment passed most
     * recently.
     */
    private static Fragment targetFragment;

    private String destId;
    private AlertDialog dialog;

    private IconButtonView sendButton;
    private EditText messageInput;

    /**
     * Taken from the inflated view, and used later in the send callback to load the success
     * dialog's strings.
     */
    private Context context;

    public static DialogFragment newInstance(String idDest, String nameDest, Fragment fragment){
        // Opens an empty, editable message.
        return newInstance(idDest, nameDest, fragment, "", true);
    }

    public static DialogFragment newInstance(String idDest, String nameDest, Fragment fragment, String message, boolean editable){
        DialogFragment alertDialog = new WriteMessageDialog();
        Bundle args = new Bundle();
        args.putString("idDest", idDest);
        args.putString("nameDest", nameDest);
        args.putString("content", message);
        args.putBoolean("editable", editable);

        alertDialog.setArguments(args);

        targetFragment = fragment;

        return alertDialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Theme_Dialog);
        final LayoutInflater inflater = getActivity().getLayoutInflater();

        View view = inflater.inflate(R.layout.portal_dialog_write_message, null);

        builder.setView(view);

        context = view.getContext();
        Bundle args = getArguments();

        destId = args.getString("idDest");

        TextView title = view.findViewById(R.id.tvHeaderTitle);
        sendButton = view.findViewById(R.id.btnSend);

        title.setText(getString(R.string.welcome_ticker_message_dest) + " : " + args.getString("nameDest"));

        view.findViewById(R.id.llHeaderClose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });

        messageInput = view.findViewById(R.id.etMessage);
        // Only the exact lowercase "<br>" is turned into a newline. For example, "Hi<br>Bye" shows
        // as two lines.
        messageInput.setText(args.getString("content")
        .replace("<br>", "\n")); //New lines

        // A non-editable message is read-only, but the send button still sends it if it has text.
        messageInput.setEnabled(args.getBoolean("editable"));
        messageInput.setFocusable(args.getBoolean("editable"));

        dialog = builder.create();

        if(AppUtils.isTablet()){
            dialog.getWindow().setLayout(((int) getResources().getDimension(R.dimen.dialog_width)), LayoutParams.WRAP_CONTENT);
        } else{
            dialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        }

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input does nothing. The button stays disabled while the request is in
                // flight.
                if(messageInput.getText().length() > 0){
                    sendButton.setEnabled(false);
                    ApiCallback callback = new ApiCallback(false) {
                        @Override
                        public void onSuccess(JSONObject data) {
                            // Posting through the button runs the re-enable on the UI thread,
                            // whatever thread onSuccess is called on.
                            sendButton.post(new Runnable() {
                                @Override
                                public void run() {
                                    sendButton.setEnabled(true);
                                }
                            });

                            try {
                                Bundle args = new Bundle();
                                args.putString("target", destId);

                                // getJSONObject throws when "conversation" is absent. The catch
                                // then skips trackEvent too, but the rest of onSuccess still runs.
                                if(data != null && data.getJSONObject("conversation") != null)
                                    args.putString("conversation", data.getJSONObject("conversation").getString("id"));

                                TrackLogger.trackEvent("message", args);
                            } catch(JSONException error){
                                error.printStackTrace();
                            }
                            if(targetFragment != null) {
                                // Reports request code 0 and result code 1 using the current main
                                // activity's intent.
                                targetFragment.onActivityResult(0, 1, PortalActivityMain.currentActivity.getIntent());
                            }

                            DialogFragment successDialog = SuccessDialogFragment.newInstance(context.getString(R.string.form_success_title),
                                    context.getString(R.string.welcome_label_confirmation_cannedmessage), context.getString(R.string.ic_checkmark),true);

                            // Showing a fragment after the activity is stopped would throw, so the
                            // success dialog is queued in pendingDialogs instead.
                            if(PortalActivityMain.stopped){
                                PortalActivityMain.pendingDialogs.add(successDialog);
                            } else{
                                successDialog.show(PortalActivityMain.fragmentActivity.getSupportFragmentManager(), "dialog_success");
                            }

                            dialog.dismiss();
                        }

                        @Override
                        public void onError() {
                            // On error, only the button is re-enabled. The dialog stays open with
                            // the typed text.
                            sendButton.post(() -> sendButton.setEnabled(true));
                        }
                    };

                    MainApp.portalApi
                            .sendNewMessage(destId, messageInput.getText().toString())
                            .enqueue(callback);
                }
            }
        });

        return dialog;
    }
}
