/*
 * Asks for an event key and checks it with the server. On success it opens EventIdentityFragment
 * with the event name, any identity fields from the reply, and the key as the location.
 * onCreateView sets MainActivity.backPressCondition for the tablet or phone case and wires the
 * submit button. That button shows a toast for empty input and otherwise calls loginWithKey with
 * the trimmed key. loginWithKey sends the user's auth value and the upper-cased key as a JSON body
 * through MainApp.luApi, then handles the reply in a Retrofit callback. On phones the action bar
 * is hidden while this screen is open and shown again by the close link or the back hook.
 */
package unnamed;

import org.greenrobot.eventbus.EventBus;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlatia.MainApp;
import com.zenlatia.seh.R;
import com.zenlatia.ui.MainActivity;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class EventLoginFragment extends DialogFragment {
    /**
     * View reference from onCreateView, read by the submit handler.
     */
    private TextView keyInput;

    @Override
    public void onStart() {
        super.onStart();

        // On tablets, size the dialog
        if (AppUtils.isTablet()) {
            WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            // Every tablet gets the dialog_width_big width, with no screen-size check.
            params.width = getResources().getDimensionPixelSize(R.dimen.dialog_width_big);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getDialog().getWindow().setAttributes(params);
        }

        if (AppUtils.isTablet()) {
            getDialog().setOnKeyListener((dialog, keyCode, event) -> {
                // The event is posted only on key release; both down and up of back are consumed
                // by the return below.
                if (event != null && event.getAction() == KeyEvent.ACTION_UP) {
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        EventBus.getDefault().post(new CloseFragmentEvent());
                    }
                }
                // Returning true for the back key consumes it, so the dialog's default back handling
                // never runs. Other keys reach the dialog's views.
                return keyCode == KeyEvent.KEYCODE_BACK;
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppServices.getInstance().logger.log(Log.DEBUG, "eventLoginFragment", "onCreateView");
        View rootView;
        if (AppUtils.isTablet()) {
            // Set the style
            rootView = inflater.inflate(R.layout.stub_event_login, container, false);
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().setCancelable(false);
            getDialog().setCanceledOnTouchOutside(false);
            // This tablet hook dismisses a showing dialog, clears itself and returns false. Once
            // the dialog is gone it returns true and stays set.
            MainActivity.backPressCondition = () -> {
                if (getDialog() != null && getDialog().isShowing()) {
                    MainActivity.backPressCondition = null;
                    getDialog().dismiss();
                    return false;
                }

                return true;
            };
            rootView.findViewById(R.id.tvCloseFragment).setOnClickListener((v) -> {
                MainActivity.backPressCondition = null;
                getDialog().dismiss();
            });
        } else {
            rootView = inflater.inflate(R.layout.stub_event_login, container, false);
            setShowsDialog(false);
            if (container == null) {
                return null;
            }
            // Processing Action bar
            ActionBar actionBar = ((AppCompatActivity) MainActivity.currentActivity).getSupportActionBar();
            // The action bar must exist. It is hidden only if currently showing, and both close
            // paths below show it again.
            if (actionBar.isShowing()) {
                actionBar.hide();
            }
            rootView.findViewById(R.id.tvCloseFragment).setOnClickListener(v -> {
                // The close link both posts the close event and restores the action bar itself.
                EventBus.getDefault().post(new CloseFragmentEvent());
                // Show the Action bar
                ((AppCompatActivity) MainActivity.currentActivity).getSupportActionBar().show();
            });
            // On phones, back restores the action bar and returns true. This hook does not clear
            // itself.
            MainActivity.backPressCondition = () -> {
                // Show the Action bar
                ((AppCompatActivity) MainActivity.currentActivity).getSupportActionBar().show();
                return true;
            };
        }

        Button btnEventLogin = (Button) rootView.findViewById(R.id.btnEventLogin);
        keyInput = (EditText) rootView.findViewById(R.id.etEventKey);
        TextView tvEventExplanationKey = (TextView) rootView.findViewById(R.id.tvEventExplanationKey);
        // The explanation text joins two string resources with a single space between them.
        tvEventExplanationKey.setText(getResources().getString(R.string.event_explanation_first_line1) + " "
                + getResources().getString(R.string.event_explanation_first_line2));

        // On submit click events
        btnEventLogin.setOnClickListener((v) -> {
            // The emptiness check uses the raw text, while the trimmed text is sent. For example,
            // "  ab12 " passes and is sent as "ab12"; "   " also passes and sends an empty key.
            if (keyInput.getText().toString().length() > 0) {
                loginWithKey(keyInput.getText().toString().trim());
            } else {
                Toast.makeText(MainApp.getInstance(), R.string.error_invalid_key, Toast.LENGTH_LONG).show();
            }
        });

        return rootView;
    }

    public void loginWithKey(String key) {
        try {
            JSONObject json = new JSONObject();
            json.put("auth", MainApp.getCurrentUser().getAuth());
            // Only the request body gets the upper-cased key. The "location" argument below keeps
            // the case as typed: "ab12" is sent as "AB12" but stored as "ab12".
            json.put("key", key.toUpperCase());
            // Format the JSON body for the API
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"),
                    json.toString());
            // Request login
            Call<ResponseBody> call = MainApp.luApi.eventLogin(body);
            // enqueue runs the request asynchronously, and on Android Retrofit delivers the
            // callbacks on the main thread, so views and fragment transactions can be used in
            // them.
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> r) {
                    // The screen may have been closed while the key was being checked.
                    if (getActivity() == null) {
                        return;
                    }
                    JSONObject payload = AppUtils.parseJsonResponse(r);
                    // Success needs both a 2xx status and an "event" key. Any other reply,
                    // including a 2xx without "event", shows the invalid-key toast.
                    if (r.isSuccessful() && payload.has("event")) {
                        JSONObject event = payload.optJSONObject("event");
                        JSONObject identity = payload.optJSONObject("identity");
                        if (identity == null) {
                            // Substituting an empty object lets every field check below take its
                            // null branch instead of failing on a missing identity.
                            identity = new JSONObject();
                        }
                        Bundle args = new Bundle();
                        args.putString("eventName", event.optString("name"));
                        // A missing identity, or a missing key in it, becomes a null argument,
                        // which keeps that row hidden in EventIdentityFragment. Present keys pass
                        // their value through, even when it is empty.
                        args.putString("firstname", identity.has("firstname") ? identity.optString("firstname") : null);
                        args.putString("lastname", identity.has("lastname") ? identity.optString("lastname") : null);
                        args.putString("email", identity.has("email") ? identity.optString("email") : null);
                        args.putString("phone", identity.has("phone") ? identity.optString("phone") : null);
                        args.putString("company", identity.has("company") ? identity.optString("company") : null);
                        // The key stored as location is the trimmed input, before upper-casing.
                        args.putString("location", key);

                        EventIdentityFragment eventIdentity = new EventIdentityFragment();
                        eventIdentity.setArguments(args);

                        if (AppUtils.isTablet()) {
                            // This dialog is dismissed first, then the identity dialog is shown in
                            // a new transaction under the reused tag "eventLogin".
                            getDialog().dismiss();
                            eventIdentity.show(getActivity().getSupportFragmentManager().beginTransaction(), "eventLogin");
                        } else {
                            // On phones the identity screen replaces the main content and goes on
                            // the back stack, so back returns to this key screen.
                            getActivity().getSupportFragmentManager().beginTransaction()
                                    .setCustomAnimations(R.anim.left_to_right, R.anim.go_left, R.anim.go_right, R.anim.right_to_left)
                                    .replace(R.id.fragment_main, eventIdentity)
                                    .addToBackStack("eventIdentity").commitAllowingStateLoss();
                        }
                    } else {
                        Toast.makeText(MainApp.getInstance(), R.string.error_invalid_key, Toast.LENGTH_LONG).show();
                    }
                }

                // A transport failure shows nothing and leaves the entered key in place.
                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {

                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
