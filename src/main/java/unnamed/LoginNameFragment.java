/*
 * Login form that identifies a user by a reservation key. Submit passes the trimmed key to the
 * current user's startVisit and disables itself. The fragment is registered on the default
 * EventBus from onCreateView to onDestroyView. While registered, a TextHolder event on the main
 * thread shows its text as the key field error, re-enables submit and reveals the identification
 * error view. An optional search-text button posts a TextValue carrying its tag, or "searchText"
 * when it has no tag.
 */
package unnamed;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.design.widget.TextInputEditText;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zenlatia.MainApp;
import com.zenlatia.layout.IconButtonView;
import com.zenlatia.seh.R;

import org.greenrobot.eventbus.ThreadMode;

/**
 * [stub_login_name] Identification with reservation key
 */
public class LoginNameFragment extends Fragment implements View.OnClickListener {
    private IconButtonView submitButton;
    private View identificationError;
    private TextInputEditText lastNameInput;
    private TextInputEditText idResaInput;
    private TextView errorText;
    private TextInputLayout userKeyLayout;

    /**
     * Starts with an empty arguments Bundle so getArguments() is non-null from construction.
     */
    public LoginNameFragment() {
        setArguments(new Bundle());
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (container == null) {
            return null;
        }
        final View view = inflater.inflate(R.layout.stub_login_name, container, false);
        // Registered for each created view and unregistered in onDestroyView, so onEvent only runs
        // while the views below exist.
        EventBus.getDefault().register(this);
        lastNameInput = view.findViewById(R.id.etLastName);
        submitButton = view.findViewById(R.id.submit);
        userKeyLayout = view.findViewById(R.id.tilUserKey);
        errorText = view.findViewById(R.id.tvError);
        identificationError = view.findViewById(R.id.identificationError);

        submitButton.setOnClickListener(this);
        // The search button may be absent from the layout; the null check makes its listener
        // optional.
        final View textSearch = view.findViewById(R.id.btnSearchText);
        if (textSearch != null) {
            textSearch.setOnClickListener(this);
        }
        idResaInput = view.findViewById(R.id.etIdResa);
        return view;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.btnSearchText:
                String dispText = "searchText";
                // The button's tag, when set, replaces the default string.
                if (view.getTag() != null) dispText = view.getTag().toString();
                TextValue display = new TextValue(dispText);
                EventBus.getDefault().post(display);
                break;
            case R.id.submit:
                String idResa = idResaInput.getText().toString().trim();
                // A whitespace-only key trims to empty and takes the error branch.
                if (idResa.length() > 0) {
                    // An empty error string clears any error left from an earlier attempt.
                    userKeyLayout.setError("");
                    // Disables the clicked submit button so the key is not sent twice; onEvent
                    // enables it again.
                    view.setEnabled(false);
                    MainApp.getCurrentUser().startVisit(idResa, "current");
                } else {
                    userKeyLayout.setError(getString(R.string.error_invalid_key));
                }
                break;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    @SuppressWarnings("unused")
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(TextHolder holder) {
        // ThreadMode.MAIN delivers this on the main thread, so the views can be updated directly.
        userKeyLayout.setError(holder.getValue());
        submitButton.setEnabled(true);
        identificationError.setVisibility(View.VISIBLE);
    }
}
