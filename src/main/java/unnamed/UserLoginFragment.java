/*
 * Collects a booking id and last name and posts them with the user's auth as a login request. On
 * success it stores the returned account URL and swaps in the membership account screen. Views are
 * held through weak references set in onCreateView, and the click handler and reply callbacks read
 * them through those references. An empty field shows an inline error and sends nothing. A failed
 * request re-enables the button and, when the error message contains 409, shows the identification
 * error.
 */
package unnamed;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.internal.LinkedTreeMap;
import com.zenlatia.MainApp;
import com.zenlatia.layout.IconButtonView;
import com.zenlatia.seh.R;
import com.zenlatia.ui.MainActivity;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class UserLoginFragment extends Fragment {

    /**
     * Weak references let the views be collected once the fragment's view is destroyed, after
     * which get() returns null.
     */
    private WeakReference<EditText> idResaInput;
    private WeakReference<EditText> lastNameInput;
    private WeakReference<TextView> errorText;
    private WeakReference<View> identificationErrorView;
    private WeakReference<View> loginProgress;
    private WeakReference<View> loginForm;
    private WeakReference<IconButtonView> loginButton;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.user_login_fragment, container, false);

        EditText idResaEditText = (EditText) view.findViewById(R.id.etIdResa);
        EditText lastNameEditText = (EditText) view.findViewById(R.id.etLastName);
        idResaInput = new WeakReference<>(idResaEditText);
        lastNameInput = new WeakReference<>(lastNameEditText);

        errorText = new WeakReference<>((TextView) view.findViewById(R.id.tvError));
        identificationErrorView = new WeakReference<>(view.findViewById(R.id.identificationError));

        loginProgress = new WeakReference<>(view.findViewById(R.id.pbMembershipLogin));
        loginForm = new WeakReference<>(view.findViewById(R.id.svMembershipLogin));
        loginButton =  new WeakReference<>((IconButtonView) view.findViewById(R.id.btnLogin));

        loginButton.get().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.hideKeyboard(getActivity());

                EditText idResaEdit = idResaInput.get();
                EditText lastNameEdit = lastNameInput.get();
                // Both fields must be non-empty; a booking id with an empty last name, for
                // example, shows errorText and stops here.
                if(idResaEdit == null || idResaEdit.getText().length() <= 0
                        || lastNameEdit == null || lastNameEdit.getText().length() <= 0){
                    errorText.get().setVisibility(View.VISIBLE);
                    return;
                }
                else{
                    errorText.get().setVisibility(View.GONE);
                }

                String idresa = idResaEdit.getText().toString();
                String lastname = lastNameEdit.getText().toString();
                if(idresa.length() > 0 && lastname.length() > 0){
                    // The button stays disabled while the request runs. Any error enables it
                    // again; success moves on to another fragment.
                    loginButton.get().setEnabled(false);
                    identificationErrorView.get().setVisibility(View.GONE);
                    login(idresa, lastname);
                }
            }
        });
        return view;
    }

    public void login(String idresa, String lastname) {
        // The body has the shape {"auth": ..., "booking": {"idresa": ..., "lastname": ...}}; it is
        // sent on a new thread, and both callbacks run on the main thread.
        JSONObject payload = new JSONObject();
        try {
            payload.put("auth", MainApp.getCurrentUser().getAuth());
            JSONObject booking = new JSONObject();
            booking.put("idresa", idresa);
            booking.put("lastname", lastname);
            payload.put("booking", booking);
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), payload.toString());
            MainApp.luApi.userLogin(body)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(response -> {
                                // The reply is cast to a Gson LinkedTreeMap, and its
                                // "user_account" entry, turned to text, becomes the membership
                                // URL. A missing entry makes toString throw, which RxJava routes
                                // to the error consumer below, re-enabling the button.
                                LinkedTreeMap<String, Object> jsonResponse = (LinkedTreeMap<String, Object>) response;
                                MainApp.getCurrentUser().setMembershipUrl(jsonResponse.get("user_account").toString());
                                MembershipAccountFragment membershipAccountFragment = new MembershipAccountFragment();
                                // The new screen replaces the main container with custom
                                // animations and is pushed on the back stack as
                                // "membershipAccount", so back returns here.
                                // commitAllowingStateLoss lets the commit run even after the
                                // activity has saved its state, though that change can then be
                                // lost on restore.
                                MainActivity.currentFragmentManager().beginTransaction()
                                        .setCustomAnimations(R.anim.left_to_right, R.anim.go_left, R.anim.go_right, R.anim.right_to_left)
                                        .replace(R.id.fragment_main, membershipAccountFragment)
                                        .addToBackStack("membershipAccount")
                                        .commitAllowingStateLoss();

                            }
                            ,e -> {
                                Log.d("ok throw", String.valueOf(e.getMessage()));
                                // If the fragment's view is gone, the reply is dropped so that no
                                // view is touched after it is destroyed.
                                if (getView() == null)
                                    return;
                                loginButton.get().setEnabled(true);
                                // The 409 check matches on the error's message text, so it depends
                                // on the status code appearing in that message.
                                if(e.getMessage() != null && e.getMessage().contains("409")) {
                                    identificationErrorView.get().setVisibility(View.VISIBLE);
                                }
                            }
                    );
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
