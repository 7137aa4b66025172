/*
 * Shows a password-reset form that sends one of two reset requests for the typed login, choosing
 * between them by the app code string resource. When the send button is pressed with a non-empty
 * login, the button is disabled and the request is made. requestMembershipPasswordReset posts JSON
 * to the main API, and requestLostPassword sends a SOAP envelope to the membership API. Both
 * requests are enqueued asynchronously and use runOnUiThread to toggle the error and success views
 * and re-enable the button. onCreateView fills the weak view references, so it must run before
 * either request method is called.
 */
package unnamed;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.zenlatia.MainApp;
import com.zenlatia.layout.IconButtonView;
import com.zenlatia.model.User;
import com.zenlatia.seh.R;

import java.lang.ref.WeakReference;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class ForgotPasswordFragment extends Fragment {

    /**
     * The five view fields are filled only in onCreateView. Because they are weak references,
     * get() can return null once the views are no longer held elsewhere, so each callback reads
     * them afresh instead of caching them.
     */
    private WeakReference<EditText> loginInput;
    private WeakReference<TextView> errorText;
    private WeakReference<View> identificationErrorView;
    private WeakReference<View> identificationSuccessView;
    private WeakReference<IconButtonView> sendButton;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View v = inflater.inflate(R.layout.fragment_membership_forgotpassword, container, false);
        EditText login = (EditText) v.findViewById(R.id.etLogin);
        IconButtonView send = (IconButtonView) v.findViewById(R.id.btnSend);
        errorText = new WeakReference<TextView>((TextView) v.findViewById(R.id.tvError));
        identificationErrorView = new WeakReference<>(v.findViewById(R.id.identificationError));
        identificationSuccessView = new WeakReference<>(v.findViewById(R.id.identificationSuccess));

        this.loginInput = new WeakReference<EditText>(login);
        this.sendButton = new WeakReference<IconButtonView>(send);

        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The keyboard is hidden on every tap, including taps that end in the empty-login
                // error.
                AppUtils.hideKeyboard(getActivity());
                EditText login = loginInput.get();
                if (login != null) {
                    String loginStr = login.getText().toString();
                    // An empty login shows the error text and sends nothing. Only length is
                    // checked, so a login of " " has length 1 and is sent as is.
                    if (loginStr.length() <= 0) {
                        errorText.get().setVisibility(View.VISIBLE);
                    } else {
                        errorText.get().setVisibility(View.GONE);
                        // The button stays disabled until a response or failure callback
                        // re-enables it, so repeated taps cannot queue more requests while one is
                        // pending.
                        sendButton.get().setEnabled(false);

                        // One fixed app code uses the SOAP lost-password call; every other app
                        // code uses the JSON membership reset.
                        if (MainApp.getInstance().getString(R.string.app_code).equals("bestwestern")) {
                            requestLostPassword(loginStr);
                        } else {
                            requestMembershipPasswordReset(loginStr);
                        }
                    }
                }
            }
        });

        return v;
    }

    /**
     * Sends {"auth": ..., "membership_id": login} as a UTF-8 JSON body. If a put throws
     * JSONException, the trace is printed and the request still goes out with whatever keys were
     * added.
     */
    public void requestMembershipPasswordReset(String login) {
        // Call forgotPassword
        JSONObject params = new JSONObject();
        try {
            MainApp.getCurrentUser();
            params.put("auth", User.getAuth());
            params.put("membership_id", login);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // The media type sets both the Content-Type header and the charset used to encode
        // params.toString().
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), params.toString());
        Call<ResponseBody> callResponse = MainApp.luApi.membershipForgotPassword(body);

        callResponse.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // HTTP 400 means the login was not recognised: the error view is shown and the
                // button re-enabled, and the success view is left as it was.
                if (response.code() == 400) {
                    // Forgot password identification error
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                View errorView = identificationErrorView.get();
                                IconButtonView button = sendButton.get();
                                if (errorView != null) {
                                    errorView.setVisibility(View.VISIBLE);
                                }
                                if (button != null) {
                                    button.setEnabled(true);
                                }
                            }
                        });
                    }
                } else {
                    // Forgot password success/error
                    JSONObject responseJSON = AppUtils.parseJsonResponse(response);
                    // Every other status code, 5xx included, is parsed as JSON. optBoolean returns
                    // false when "status" is missing, so a body without it ends in the error
                    // branch.
                    boolean statusResult = responseJSON.optBoolean("status");
                    if (statusResult) {
                        if (getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // On success the error view is hidden and the success view
                                    // shown, which replaces the result of an earlier failed
                                    // attempt.
                                    identificationErrorView.get().setVisibility(View.GONE);
                                    identificationSuccessView.get().setVisibility(View.VISIBLE);
                                    sendButton.get().setEnabled(true);
                                }
                            });
                        }
                    } else if (getActivity() != null) {
                        // The false-status branch null-checks each view and hides the success
                        // view, so a later failure clears an earlier success.
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                View errorView = identificationErrorView.get();
                                View successView = identificationSuccessView.get();
                                IconButtonView button = sendButton.get();
                                if (errorView != null) {
                                    errorView.setVisibility(View.VISIBLE);
                                }
                                if (successView != null) {
                                    successView.setVisibility(View.GONE);
                                }
                                if (button != null) {
                                    button.setEnabled(true);
                                }
                            }
                        });
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // A network failure only re-enables the button and shows no message, so the user
                // can try again.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            sendButton.get().setEnabled(true);
                        }
                    });
                }
            }
        });
    }

    /**
     * Wraps the login in a SOAP envelope for the membership API. The XML reply is turned into a
     * JSON object and read for a boolean "success".
     */
    public void requestLostPassword(String login) {
        SoapForgotPasswordEnvelope envelope = new SoapForgotPasswordEnvelope(login);
        Call<ResponseBody> callResponse = MainApp.membershipApi.lostPassword(envelope);

        callResponse.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                JSONObject responseJSON = AppUtils.parseXmlResponse(response);

                // The default of false sends missing or unparsable results to the error branch,
                // which shows the error view and hides the success view.
                boolean success = responseJSON.optBoolean("success", false);
                if (success) {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                identificationErrorView.get().setVisibility(View.GONE);
                                identificationSuccessView.get().setVisibility(View.VISIBLE);
                                sendButton.get().setEnabled(true);
                            }
                        });
                    }
                } else {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                identificationErrorView.get().setVisibility(View.VISIBLE);
                                identificationSuccessView.get().setVisibility(View.GONE);
                                sendButton.get().setEnabled(true);
                            }
                        });
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // Unlike the response branches, this callback null-checks the button because it
                // may run after the view is gone.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            IconButtonView button = sendButton.get();
                            if (button != null) {
                                button.setEnabled(true);
                            }
                        }
                    });
                }
            }
        });
    }

}
