/*
 * Membership sign-in screen with two login paths, chosen by the app code resource. One path is a
 * JSON login against the main API. The other is a SOAP login that returns a session token and then
 * runs the membership URL lookup again. onCreateView wires the login, create-account and
 * lost-password buttons and starts the lookup straight away. A successful login copies account
 * fields onto the shared current user and then leaves the screen. It either opens
 * MembershipAccountFragment or goes through returnToMembershipLogin, which pops the back stack and
 * posts a TextValue event. Every network call is enqueued and updates views through weak
 * references on the UI thread.
 */
package unnamed;

import org.greenrobot.eventbus.EventBus;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.zenlatia.MainApp;
import com.zenlatia.layout.IconButtonView;
import com.zenlatia.model.User;
import com.zenlatia.seh.R;
import com.zenlatia.ui.MainActivity;

import java.lang.ref.WeakReference;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Membership sign-in screen. On opening it first asks the server for an existing membership URL.
 * The form is revealed when that lookup answers 403 or fails.
 */
public class MembershipLoginFragment extends Fragment {
    /**
     * Weak references filled only in onCreateView and read again in each callback, which checks
     * getView() first because the fragment's view may already be destroyed.
     */
    private WeakReference<EditText> loginInput;
    private WeakReference<EditText> passwordInput;
    private WeakReference<TextView> errorText;
    private WeakReference<View> identificationErrorView;
    private WeakReference<View> progressBar;
    private WeakReference<View> loginScrollView;
    private WeakReference<IconButtonView> loginButton;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager attaches the returned view.
        View v = inflater.inflate(R.layout.fragment_membership_login, container, false);
        EditText login = (EditText) v.findViewById(R.id.etLogin);
        EditText password = (EditText) v.findViewById(R.id.etPassword);
        this.loginInput = new WeakReference<EditText>(login);
        this.passwordInput = new WeakReference<EditText>(password);
        this.errorText = new WeakReference<TextView>((TextView) v.findViewById(R.id.tvError));
        this.identificationErrorView = new WeakReference<>(v.findViewById(R.id.identificationError));
        this.progressBar = new WeakReference<>(v.findViewById(R.id.pbMembershipLogin));
        this.loginScrollView = new WeakReference<>(v.findViewById(R.id.svMembershipLogin));
        this.loginButton = new WeakReference<IconButtonView>((IconButtonView) v.findViewById(R.id.btnLogin));

        // get() is safe to call here because the local inflated hierarchy v still holds the button
        // strongly.
        loginButton.get().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AppUtils.hideKeyboard(getActivity());
                EditText login = loginInput.get();
                EditText password = passwordInput.get();
                // Both fields must exist and be non-empty. Otherwise the error text is shown and
                // no request is made.
                if (login != null && login.getText().length() > 0 && password != null && password.getText().length() > 0) {
                    errorText.get().setVisibility(View.GONE);
                    String loginStr = login.getText().toString();
                    String passwordStr = password.getText().toString();

                    if (loginStr.length() > 0 && passwordStr.length() > 0) {
                        // The button stays disabled until a callback re-enables it or the screen
                        // is left after a successful login.
                        loginButton.get().setEnabled(false);
                        // One fixed app code uses the SOAP session-token login; every other app
                        // code uses the JSON membership login.
                        if (MainApp.getInstance().getString(R.string.app_code).equals("bestwestern")) {
                            loginWithSessionToken(loginStr, passwordStr);
                        } else {
                            loginMembership(loginStr, passwordStr);
                        }
                    }

                } else {
                    errorText.get().setVisibility(View.VISIBLE);
                }
            }
        });

        // The main container is replaced with the account-creation screen and the transaction is
        // pushed under "membershipCreate", so Back returns here. commitAllowingStateLoss commits
        // even after the activity has saved its state, at the cost of the transaction not being
        // restored with that state.
        v.findViewById(R.id.btnCreate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.currentFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.left_to_right, R.anim.go_left, R.anim.go_right, R.anim.right_to_left)
                        .replace(R.id.fragment_main, new MembershipCreateFragment())
                        .addToBackStack("membershipCreate")
                        .commitAllowingStateLoss();
            }
        });

        // Same navigation pattern as account creation, opening ForgotPasswordFragment under the
        // back-stack name "membershipForgotPassword".
        v.findViewById(R.id.tvLostPassword).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MainActivity.currentFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.left_to_right, R.anim.go_left, R.anim.go_right, R.anim.right_to_left)
                        .replace(R.id.fragment_main, new ForgotPasswordFragment())
                        .addToBackStack("membershipForgotPassword")
                        .commitAllowingStateLoss();
            }
        });
        // The lookup runs on every view creation. Its callbacks decide whether the form is
        // revealed or the user is returned because a membership URL already exists.
        loadMembershipWebviewUrl();

        return v;
    }

    /**
     * Must be called on a thread with a Looper, because new Handler() binds to the calling thread;
     * every caller shown here invokes it from runOnUiThread.
     */
    public void returnToMembershipLogin() {
        // popBackStack only enqueues the pop, so the TextValue("membershipLogin") event below is
        // posted separately, 50 ms after this call.
        getActivity().getSupportFragmentManager().popBackStack();

        // Post the event after a short delay
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                TextValue textEvent = new TextValue("membershipLogin");
                EventBus.getDefault().post(textEvent);
            }
        }, 50L);
    }


    /**
     * Posts {"auth": ...} to the membership URL endpoint. A "bwtoken" entry is added only for the
     * SOAP app code and only when the current user already holds a non-empty membership token.
     */
    public void loadMembershipWebviewUrl() {
        // Call membershipWebviewUrl
        JSONObject params = new JSONObject();
        try {
            MainApp.getCurrentUser();
            params.put("auth", User.getAuth());
            if (MainApp.getInstance().getString(R.string.app_code).equals("bestwestern") && MainApp.getCurrentUser().getMembershipToken().length() > 0) {
                // The stored token is sent with the fixed "38/" prefix. For a token "abc", the
                // value sent is "38/abc".
                params.put("bwtoken", "38/" + MainApp.getCurrentUser().getMembershipToken());
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), params.toString());
        Call<ResponseBody> callResponse = MainApp.luApi.membershipWebviewUrl(body);
        callResponse.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // A 403 reply means there is no membership URL to use yet. The progress bar is
                // hidden, the login form is shown and the button is enabled.
                if (response.code() == 403) {
                    if (getView() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                progressBar.get().setVisibility(View.GONE);
                                loginScrollView.get().setVisibility(View.VISIBLE);
                                loginButton.get().setEnabled(true);
                            }
                        });
                    }
                } else {
                    // For any other code, a non-empty "membership_url" is stored on the current
                    // user together with "membership_id", and the screen returns through
                    // returnToMembershipLogin.
                    JSONObject responseJSON = AppUtils.parseJsonResponse(response);
                    if (responseJSON.has("membership_url") && (responseJSON.optString("membership_url")).length() > 0) {
                        MainApp.getCurrentUser().setMembershipUrl(responseJSON.optString("membership_url"));
                        MainApp.getCurrentUser().setMembershipId(responseJSON.optString("membership_id"));
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    returnToMembershipLogin();
                                }
                            });
                        }
                    } else if (getView() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loginButton.get().setEnabled(true);
                            }
                        });
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // On a network failure the form is revealed as with a 403, and a long toast shows
                // the server-error label.
                if (getView() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            progressBar.get().setVisibility(View.GONE);
                            loginScrollView.get().setVisibility(View.VISIBLE);
                            loginButton.get().setEnabled(true);
                            Toast.makeText(getActivity(), getActivity().getString(R.string.membership_label_auth_error_server), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
    }

    /**
     * Posts {"auth", "login", "password"} as JSON to the membership login endpoint. If a put
     * throws JSONException, the trace is printed and the request is still sent.
     */
    public void loginMembership(String login, String password) {
        // Call membershipLogin
        JSONObject params = new JSONObject();
        try {
            MainApp.getCurrentUser();
            params.put("auth", User.getAuth());
            params.put("login", login);
            params.put("password", password);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), params.toString());
        Call<ResponseBody> callResponse = MainApp.luApi.membershipLogin(body);
        callResponse.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // A 403 means the credentials were rejected: the identification error view is
                // shown and the button re-enabled.
                if (response.code() == 403) {
                    if (getView() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loginButton.get().setEnabled(true);
                                identificationErrorView.get().setVisibility(View.VISIBLE);
                                loginButton.get().setEnabled(true);
                            }
                        });
                    }
                } else {
                    // Any other code is parsed as JSON. A missing "user" object makes
                    // getJSONObject throw, and the catch block below handles it.
                    try {
                        JSONObject responseJSON = AppUtils.parseJsonResponse(response);
                        JSONObject user = responseJSON.getJSONObject("user");

                        // Pull in user variables from membership response
                        MainApp.getCurrentUser().setAvatar(user.optString("avatar"));
                        // The display name comes from the response's "username" field, and avatar
                        // and name are set before ProfileUpdatedEvent is posted.
                        MainApp.getCurrentUser().setName(user.optString("username"));
                        // The event is posted before the id, membership id and membership URL
                        // below are set, so subscribers that read the user at once see only the
                        // new avatar and name.
                        EventBus.getDefault().post(new ProfileUpdatedEvent());

                        MainApp.getCurrentUser().setId(user.optString("id"));
                        MainApp.getCurrentUser().setMembershipId(responseJSON.optString("membership_id"));
                        MainApp.getCurrentUser().setMembershipUrl(responseJSON.optString("membership_url"));
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The button and error view are reset only while the view
                                    // exists, but the navigation below runs either way.
                                    if (getView() != null) {
                                        loginButton.get().setEnabled(true);
                                        identificationErrorView.get().setVisibility(View.GONE);
                                    }
                                    // The login screen's back-stack entry is popped, and then the
                                    // account screen is pushed under "membershipAccount", so Back
                                    // from the account screen does not return to this form.
                                    getActivity().getSupportFragmentManager().popBackStack();
                                    MainActivity.currentFragmentManager().beginTransaction()
                                            .setCustomAnimations(R.anim.left_to_right, R.anim.go_left, R.anim.go_right, R.anim.right_to_left)
                                            .replace(R.id.fragment_main, new MembershipAccountFragment())
                                            .addToBackStack("membershipAccount")
                                            .commitAllowingStateLoss();
                                }
                            });
                        }

                    } catch (JSONException e) {
                        // A body that is not JSON, or that lacks "user", shows the server-error
                        // toast and re-enables the button when the view is still there.
                        if (getView() != null) {
                            Toast toast = Toast.makeText(getActivity(), getActivity().getString(R.string.membership_label_auth_error_server), Toast.LENGTH_LONG);
                            toast.show();
                            loginButton.get().setEnabled(true);
                        }
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A network failure only re-enables the button and shows no message.
                if (getView() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loginButton.get().setEnabled(true);
                        }
                    });
                }
            }
        });
    }

    /**
     * Logs in through the SOAP membership API. The XML reply is read for "success" and
     * "sessionToken".
     */
    public void loginWithSessionToken(String login, String password) {
        SoapLoginEnvelope soapLoginEnvelope = new SoapLoginEnvelope(login, password);
        Call<ResponseBody> callResponse = MainApp.membershipApi.login(soapLoginEnvelope);

        callResponse.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {

                JSONObject responseJSON = AppUtils.parseXmlResponse(response);

                // optBoolean defaults to false, so a reply without "success" takes the failure
                // branch.
                boolean success = responseJSON.optBoolean("success");
                if (success) {
                    String sessionToken = responseJSON.optString("sessionToken");
                    // A non-empty token is stored as both the membership token and the membership
                    // id. loadMembershipWebviewUrl then runs again, sending the token as "bwtoken"
                    // because the app code matches and the token is now non-empty; a returned URL
                    // leads to returnToMembershipLogin.
                    if (sessionToken.length() > 0) {
                        MainApp.getCurrentUser().setMembershipToken(responseJSON.optString("sessionToken"));
                        MainApp.getCurrentUser().setMembershipId(responseJSON.optString("sessionToken"));
                        loadMembershipWebviewUrl();
                    } else if (getView() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loginButton.get().setEnabled(true);
                                identificationErrorView.get().setVisibility(View.VISIBLE);
                            }
                        });
                    }
                } else {
                    if (getView() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                loginButton.get().setEnabled(true);
                                identificationErrorView.get().setVisibility(View.VISIBLE);
                                loginButton.get().setEnabled(true);
                            }
                        });
                    }
                }

            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A network failure only re-enables the button.
                if (getView() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            loginButton.get().setEnabled(true);
                        }
                    });
                }
            }
        });
    }

}
