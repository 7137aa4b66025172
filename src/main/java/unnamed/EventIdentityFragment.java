/*
 * Collects a visitor's identity for an event, then starts a visit at the event's location;
 * EventLoginFragment opens it once a key is accepted. onCreateView reveals only the input rows
 * whose argument is non-null, prefilled with that value. It also stores the "location" argument
 * and sets MainActivity.backPressCondition. The submit button passes the current text of all five
 * inputs to submitIdentity. That method builds a JSON body from the non-blank inputs, dismisses
 * the dialog on tablets and calls startVisit. Tablet window sizing and the back-key listener are
 * applied in onStart, after the view exists.
 */
package unnamed;

import org.greenrobot.eventbus.EventBus;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlatia.MainApp;
import com.zenlatia.seh.R;
import com.zenlatia.ui.MainActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class EventIdentityFragment extends DialogFragment {
    /**
     * View references from onCreateView. The submit handler reads them when clicked.
     */
    private EditText lastnameInput;
    private EditText firstnameInput;
    private EditText emailInput;
    private EditText phoneInput;
    private EditText companyInput;
    /**
     * Static, so it holds the location from whichever instance last ran onCreateView.
     * submitIdentity reads it at click time.
     */
    private static String location;

    @Override
    public void onStart() {
        super.onStart();

        // On tablets, size the dialog and close it with the back key
        if (AppUtils.isTablet()) {
            if (getDialog() != null) {
                WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
                // Uses dialog_width_big and, unlike EnterPortalFragment, applies to every tablet
                // whatever its screen size.
                params.width = getResources().getDimensionPixelSize(R.dimen.dialog_width_big);
                params.height = WindowManager.LayoutParams.WRAP_CONTENT;
                getDialog().getWindow().setAttributes(params);
            }
            getDialog().setOnKeyListener((dialog, keyCode, event) -> {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    if (event != null && event.getAction() == KeyEvent.ACTION_UP) {
                        EventBus.getDefault().post(new CloseFragmentEvent());
                    }
                    // Returning true consumes back key events, so the dialog's default back
                    // handling never runs.
                    return true;
                }
                return false;
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        AppServices.getInstance().logger.log(Log.DEBUG, "eventLoginFragment", "onCreateView");
        // Set the style
        View rootView;
        if (AppUtils.isTablet()) {
            rootView = inflater.inflate(R.layout.stub_event_identity, container, false);
            // Must run before DialogFragment sets the dialog's content, which happens after
            // onCreateView returns.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().setCancelable(false);
            getDialog().setCanceledOnTouchOutside(false);
            rootView.findViewById(R.id.tvCloseFragment).setOnClickListener((v) -> {
                // The shared back-press hook is cleared before dismissing, so the closure set
                // below does not stay on MainActivity after this dialog is gone.
                MainActivity.backPressCondition = null;
                getDialog().dismiss();
            });
        } else {
            rootView = inflater.inflate(R.layout.stub_event_identity, container, false);
            setShowsDialog(false);
            if (container == null) {
                return null;
            }
            // On phones, closing is left to whatever subscriber handles CloseFragmentEvent.
            rootView.findViewById(R.id.tvCloseFragment).setOnClickListener((v) -> EventBus.getDefault().post(new CloseFragmentEvent()));
        }

        Button btnEventIdentity = (Button) rootView.findViewById(R.id.btnEventIdentity);
        lastnameInput = (EditText) rootView.findViewById(R.id.etEventLastname);
        firstnameInput = (EditText) rootView.findViewById(R.id.etEventFirstname);
        phoneInput = (EditText) rootView.findViewById(R.id.etEventPhone);
        emailInput = (EditText) rootView.findViewById(R.id.etEventEmail);
        companyInput = (EditText) rootView.findViewById(R.id.etEventCompany);

        LinearLayout llLastname = (LinearLayout) rootView.findViewById(R.id.llEventLastname);
        LinearLayout llFirstname = (LinearLayout) rootView.findViewById(R.id.llEventFirstname);
        LinearLayout llPhone = (LinearLayout) rootView.findViewById(R.id.llEventPhone);
        LinearLayout llEmail = (LinearLayout) rootView.findViewById(R.id.llEventEmail);
        LinearLayout llCompany = (LinearLayout) rootView.findViewById(R.id.llEventCompany);

        // Arguments must be present. A field's row is made visible only when its key holds a
        // non-null string; an empty string still shows the row, with empty text.
        final Bundle args = getArguments();

        // Fill inputs with identity API fields
        if (args.getString("lastname") != null) {
            llLastname.setVisibility(View.VISIBLE);
            lastnameInput.setText(args.getString("lastname"));
        }
        if (args.getString("firstname") != null) {
            llFirstname.setVisibility(View.VISIBLE);
            firstnameInput.setText(args.getString("firstname"));
        }
        if (args.getString("phone") != null) {
            llPhone.setVisibility(View.VISIBLE);
            phoneInput.setText(args.getString("phone"));
        }
        if (args.getString("email") != null) {
            llEmail.setVisibility(View.VISIBLE);
            emailInput.setText(args.getString("email"));
        }
        if (args.getString("company") != null) {
            llCompany.setVisibility(View.VISIBLE);
            companyInput.setText(args.getString("company"));
        }

        // A missing "location" key stores null here, and submitIdentity then passes that null to
        // startVisit.
        location = args.getString("location");

        TextView tvSeminarName = (TextView) rootView.findViewById(R.id.tvSeminarName);
        tvSeminarName.setText(args.getString("eventName"));

        if (AppUtils.isTablet()) {
            // When back is pressed, the hook dismisses a showing dialog, clears itself and returns
            // false. If no dialog is showing, it returns true and stays set.
            MainActivity.backPressCondition = () -> {
                if (getDialog() != null && getDialog().isShowing()) {
                    MainActivity.backPressCondition = null;
                    getDialog().dismiss();
                    return false;
                }
                return true;
            };
        } else {
            // On phones, any hook left by an earlier screen is cleared.
            MainActivity.backPressCondition = null;
        }

        // On submit click events
        btnEventIdentity.setOnClickListener((v) -> submitIdentity(
                firstnameInput.getText().toString(),
                lastnameInput.getText().toString(),
                emailInput.getText().toString(),
                phoneInput.getText().toString(),
                companyInput.getText().toString()
        ));

        return rootView;
    }

    /**
     * A field is put into the body only when its trimmed text is non-empty, but the untrimmed text
     * is what gets stored. For example, firstname "  Ann " is stored as "  Ann ", while "   " is
     * left out. Five blank inputs give an empty object. Every argument must be non-null because
     * trim() is called on each.
     */
    public void submitIdentity(String firstname, String lastname, String email, String phone, String company) {
        JSONObject bodyIdentity = new JSONObject();
        try {
            if (firstname.trim().length() > 0) {
                bodyIdentity.put("firstname", firstname);
            }
            if (lastname.trim().length() > 0) {
                bodyIdentity.put("lastname", lastname);
            }
            if (email.trim().length() > 0) {
                bodyIdentity.put("email", email);
            }
            if (phone.trim().length() > 0) {
                bodyIdentity.put("phone", phone);
            }
            if (company.trim().length() > 0) {
                bodyIdentity.put("company", company);
            }
        } catch (JSONException e) {
            // A JSONException stops the remaining puts. The visit below still starts with whatever
            // fields were already added.
            e.printStackTrace();
        }
        // Start the portal
        if (AppUtils.isTablet()) {
            // The tablet dialog is dismissed before the visit starts; phones leave this fragment
            // in place.
            getDialog().dismiss();
        }
        MainApp.getCurrentUser().startVisit(location, "current", bodyIdentity);
    }
}
