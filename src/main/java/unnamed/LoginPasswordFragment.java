/*
 * Login form with login and password. The fields are prefilled from stored secure values, and
 * submit requires both to be non-blank before calling the current user's startVisit. Depending on
 * the remember-me box, submit then stores the credentials or blanks them. A lost-password link
 * opens the user's lost-password URL in ExternalActivity. The views are held through
 * WeakReferences, and the fragment is on the default EventBus between onCreateView and
 * onDestroyView. A TextHolder event shows the identification error and re-enables submit.
 */
package unnamed;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.zenlatia.MainApp;
import com.zenlatia.layout.IconButtonView;
import com.zenlatia.seh.R;
import com.zenlatia.ui.ExternalActivity;

import java.lang.ref.WeakReference;

import org.greenrobot.eventbus.ThreadMode;

/**
 * [stub_login_password] Identification with login and password
 */
public class LoginPasswordFragment extends Fragment {
    private WeakReference<EditText> loginField;
    private WeakReference<EditText> passwordField;
    private WeakReference<CheckBox> rememberMeBox;
    private WeakReference<View> errorView;
    private WeakReference<ViewGroup> identificationErrorView;
    private WeakReference<IconButtonView> submitButton;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (container == null) {
            return null;
        }

        // Registered before the views are looked up and unregistered in onDestroyView.
        EventBus.getDefault().register(this);

        final View view = inflater.inflate(R.layout.stub_login_password, container, false);
        final IconButtonView submitView = view.findViewById(R.id.btnSubmit);
        final TextView lostPasswordLink = view.findViewById(R.id.tvLostPassword);

        loginField = new WeakReference<>(view.findViewById(R.id.etLogin));
        passwordField = new WeakReference<>(view.findViewById(R.id.etPassword));
        rememberMeBox = new WeakReference<>(view.findViewById(R.id.cbRememberMe));
        errorView = new WeakReference<>(view.findViewById(R.id.tvError));
        identificationErrorView = new WeakReference<>(view.findViewById(R.id.identificationError));
        submitButton = new WeakReference<>(submitView);

        // Prefilled with values a previous remember-me submit stored; a submit with the box
        // unchecked has blanked them.
        loginField.get().setText(AppUtils.loadSecureValue("authLogin"));
        passwordField.get().setText(AppUtils.loadSecureValue("authPassword"));

        lostPasswordLink.setOnClickListener(v -> {
            final String url = MainApp.getCurrentUser().getLostPasswordUrl();

            // An empty URL or a fragment no longer attached to an activity leaves the click with
            // no effect.
            if (url.length() > 0 && getActivity() != null) {
                Intent intent = new Intent(getActivity(), ExternalActivity.class);
                intent.putExtra("url", url);
                getActivity().startActivity(intent);
            }
        });

        submitView.setOnClickListener(v -> {
            // Each field is checked only if its reference is still set; a field whose reference is
            // cleared keeps its empty default and does not count as an error.
            boolean hasErrors = false;
            String login = "";
            String password = "";

            if (loginField.get() != null) {
                login = loginField.get().getText().toString();
                // Blank is judged on the trimmed text, but the untrimmed text is sent: " bob "
                // passes and is sent as " bob ", while "   " is an error.
                if (login.trim().length() == 0) {
                    hasErrors = true;
                }
            }
            if (passwordField.get() != null) {
                password = passwordField.get().getText().toString();
                if (password.trim().length() == 0) hasErrors = true;
            }

            if (!hasErrors) {
                // Valid input is submitted only while attached and while the submit button is
                // still reachable; otherwise the click does nothing.
                if (getActivity() != null && submitButton != null && submitButton.get() != null) {
                    errorView.get().setVisibility(View.GONE);
                    identificationErrorView.get().setVisibility(View.GONE);
                    submitButton.get().setEnabled(false);
                    // The password comes first and the login last in this three-argument call; the
                    // reservation-key login uses the two-argument form.
                    MainApp.getCurrentUser().startVisit(password, "current", login);
                    // A checked box saves both values and an unchecked box overwrites them with
                    // empty strings, so the next prefill is blank; if the box reference is
                    // cleared, the stored values are left untouched.
                    if (rememberMeBox.get() != null && rememberMeBox.get().isChecked()) {
                        AppUtils.saveSecureValue("authLogin", login);
                        AppUtils.saveSecureValue("authPassword", password);
                    } else if (rememberMeBox.get() != null) {
                        AppUtils.saveSecureValue("authLogin", "");
                        AppUtils.saveSecureValue("authPassword", "");
                    }
                }
            } else {
                // Shown for blank fields, and hidden again by the next valid submit.
                errorView.get().setVisibility(View.VISIBLE);
            }
        });

        return view;
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(TextHolder holder) {
        // Reveals the error panel and re-enables the submit button that the submit handler
        // disabled before calling startVisit.
        identificationErrorView.get().setVisibility(View.VISIBLE);
        submitButton.get().setEnabled(true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }
}
