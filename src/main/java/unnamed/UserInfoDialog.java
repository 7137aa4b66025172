/*
 * Collects the user's identification through a pager of login forms or through Google or Facebook
 * sign-in, and submits it to the portal API. Social sign-in is started by a LoginRequestEvent on
 * the EventBus, and the activity's result comes back as an ActivityResultEvent. Facebook results
 * feed submitIdentification; Google results go no further than onEvent. When a submission
 * succeeds, an HTTP request parked in static fields by newInstance is replayed through its
 * interceptor chain, and its JSON goes to MainApp.networkState. The dialog registers on the bus in
 * onCreateDialog and unregisters in onDestroyView.
 */
package unnamed;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.zenlatia.MainApp;
import com.zenlatia.layout.IconButtonView;
import com.zenlatia.layout.NoSwipeViewPager;
import com.zenlatia.model.UserVisit;
import com.zenlatia.seh.R;

import java.io.IOException;
import java.util.Arrays;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class UserInfoDialog extends DialogFragment {
    private GoogleApiClient googleClient;
    private CallbackManager callbackManager;

    private AlertDialog dialog;

    private IconButtonView confirmButton;
    /**
     * The value 2 selects the ask-id title and shows the cancel text in the header.
     */
    private int status;
    private int cancelTextId;
    /**
     * When false, closing the dialog also logs the visit out of the site.
     */
    private boolean cancelable;

    private LoginPagerAdapter pagerAdapter;

    /**
     * Cleared when the user closes the dialog.
     */
    public static Callback<ResponseBody> pendingCallback;
    /**
     * Static, so each call to newInstance replaces the request and chain of any earlier dialog.
     * They stay set after dismissal.
     */
    private static Request pendingRequest;
    private static Interceptor.Chain pendingChain;

    private View rootView;

    /**
     * A Request and a Chain are not Parcelable, so they go into static fields instead of the
     * arguments.
     */
    public static UserInfoDialog newInstance(Request pendingRequest, Interceptor.Chain chain, int infos, int status) {
        UserInfoDialog userInfoDialog = new UserInfoDialog();

        Bundle args = new Bundle();
        args.putInt("infos", infos);
        args.putInt("status", status);

        userInfoDialog.setArguments(args);

        UserInfoDialog.pendingRequest = pendingRequest;
        UserInfoDialog.pendingChain = chain;

        return userInfoDialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        GoogleSignInOptions signInOptions = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken("YOUR_GOOGLE_CLIENT_ID" +
                        ".apps.googleusercontent.com").requestEmail().build();

        FacebookSdk.sdkInitialize(FacebookSdk.getApplicationContext());

        if(googleClient == null) {
            // enableAutoManage ties the client's connection to the activity lifecycle. onDestroy
            // releases it with stopAutoManage so a later instance can auto-manage a new client on
            // the same activity.
            googleClient = new GoogleApiClient.Builder(getContext())
                .enableAutoManage(getActivity(), new GoogleApiClient.OnConnectionFailedListener() {
                    @Override
                    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {
                        Log.d("ok", "failure");
                    }
                }).addApi(Auth.GOOGLE_SIGN_IN_API, signInOptions).build();
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.Theme_Dialog);

        final LayoutInflater inflater = getActivity().getLayoutInflater();
        rootView = inflater.inflate(R.layout.portal_dialog_user_infos, null);

        builder.setView(rootView);

        TextView title = rootView.findViewById(R.id.tvHeaderTitle);
        View close = rootView.findViewById(R.id.llHeaderClose);
        confirmButton = rootView.findViewById(R.id.btnConfirm);

        Bundle args = getArguments();

        status = args.getInt("status");

        final int infos = args.getInt("infos");
        // newInstance puts none of these keys, so the defaults apply unless a caller adds them to
        // the arguments: -1, the cancel label, and true.
        int optionalInfos = args.getInt("optionalInfos", -1);
        cancelTextId = args.getInt("cancelTextId", R.string.orderable_label_cancel);
        MainApp.getCurrentUser().getVisit();
        String idMethods = UserVisit.hotelDatas.get("idMethods");
        cancelable = args.getBoolean("cancelable", true);

        if(status == 2){
            title.setText(R.string.welcome_identification_askid_title);
            TextView cancelView = close.findViewById(R.id.tvHeaderClose);
            cancelView.setText(cancelTextId);
            cancelView.setVisibility(View.VISIBLE);
        } else{
            title.setText(R.string.welcome_identification_title);
            // Outside status 2, the cancel text resets to the default label even if an argument
            // supplied another one.
            cancelTextId = R.string.orderable_label_cancel;
        }
        rootView.findViewById(R.id.lfiIdentification).setVisibility(View.VISIBLE);

        // Paired with the unregister in onDestroyView. Without it, the LoginRequestEvent and
        // ActivityResultEvent subscribers below never run.
        EventBus.getDefault().register(this);

        final NoSwipeViewPager userIdentificationPager = rootView.findViewById(R.id.vpUserInfos);

        pagerAdapter = new LoginPagerAdapter(userIdentificationPager, getActivity(), this, idMethods, status, infos, optionalInfos);
        userIdentificationPager.setAdapter(pagerAdapter);

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UserInfoDialog.pendingCallback = null;

                if(!cancelable) {
                    MainApp.getCurrentUser().getVisit().siteLogout(getActivity());
                }

                getDialog().dismiss();
            }
        });

        confirmButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String idMethod = pagerAdapter.buildIdMethod();
                // The button stays disabled until a response or failure path re-enables it.
                // Success dismisses the dialog instead.
                confirmButton.setEnabled(false);

                // Both branches submit, so an empty identification string is sent as is.
                if(!idMethod.equals("")){
                        submitIdentification(idMethod);
                } else{
                    idMethod ="";
                    submitIdentification(idMethod);
                }
            }
        });

        dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialogInterface) {
                Window window = dialog.getWindow();
                // These flags are cleared so text fields inside the pager can take focus and open
                // the keyboard. SOFT_INPUT_STATE_HIDDEN keeps the keyboard closed when the dialog
                // first appears.
                window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE
                        | WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM);
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
            }
        });

        // Only tablets are resized. Phones keep the default dialog width.
        if(AppUtils.isTablet()) {
            dialog.getWindow().setLayout((int) getResources().getDimension(R.dimen.dialog_width), WindowManager.LayoutParams.WRAP_CONTENT);
        }

        return dialog;
    }

    /**
     * Sends user authentication to API
     */
    public void submitIdentification(String authInfos){
        MainApp.portalApi.editIdentificationInfos(authInfos).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                Log.d("renvoi", "mRequest" + String.valueOf(pendingRequest) + "// mChain" + String.valueOf(pendingChain));
                if(getActivity() != null){
                    // Success needs both an HTTP 2xx and an X-ZenlaTia-AuthLastResult header that
                    // does not contain "false".
                    if(response.isSuccessful() && response.headers().get("X-ZenlaTia-AuthLastResult") != null && !response.headers().get("X-ZenlaTia-AuthLastResult").contains("false")){
                        AppUtils.parseJsonResponse(response);

                            // The replay runs only when a request, a chain and a listener are all
                            // set.
                            if (pendingRequest != null && pendingChain != null && MainApp.networkState != null) {
                                // Captured in a local so the background thread notifies the
                                // listener that was current at submission, even after the global
                                // is cleared.
                                final ApiCallback networkState = MainApp.networkState;
                                // chain.proceed does blocking network I/O, which Android does not
                                // allow on the main thread.
                                new Thread(new Runnable() {
                                    @Override
                                    public void run() {
                                try {
                                    // The parked request is rebuilt with its own method and body,
                                    // then sent on through the rest of the interceptor chain.
                                    final Request request = pendingRequest
                                            .newBuilder()
                                            .method(pendingRequest.method(), pendingRequest.body())
                                            .build();

                                    okhttp3.Response mResponse = pendingChain.proceed(request);

                                    try {
                                        if(mResponse.body() != null){
                                            // string() reads the whole body. Invalid JSON is only
                                            // printed, and the listener is not called.
                                            final JSONObject json = new JSONObject(mResponse.body().string());
                                            // The result is posted to the main looper so onSuccess
                                            // runs on the UI thread.
                                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    networkState.onSuccess(json);
                                                    MainApp.networkState = null;
                                                }
                                            });
                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                                    }
                                }).start();
                            }
                            // Dismisses at once, without waiting for the replay to finish.
                            getDialog().dismiss();
                    } else if(response.headers().get("X-ZenlaTia-AuthLastResult") != null){
                        Log.d("auth result", "ok" + response.headers().get("X-ZenlaTia-AuthLastResult"));
                        // The header is split on ";" and only the first part goes to the pager as
                        // the error. For example, "x;y" shows "x".
                        final String[] results = response.headers().get("X-ZenlaTia-AuthLastResult").split(";");
                        if(getActivity() != null) {
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if(pagerAdapter != null) {
                                        pagerAdapter.showExternalError(results[0]);
                                    }
                                    confirmButton.setEnabled(true);
                                }
                            });
                        }
                    } else if(getActivity() != null){
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                confirmButton.setEnabled(true);
                            }
                        });
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // On a network failure, the button is re-enabled so the user can submit again.
                if(getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            confirmButton.setEnabled(true);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if(googleClient != null && getActivity() != null) {
            googleClient.stopAutoManage(getActivity());
        }
    }

    @Subscribe
    public void onEvent(ActivityResultEvent eventResult){
        Log.d("resulted", "event" + eventResult + "//" + eventResult.getRequestCode());
        // 1000 is the request code used when starting Google sign-in below. The result reaches
        // this fragment only through the event relay.
        if(eventResult.getRequestCode() == 1000) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(eventResult.getData());
            Log.d("result", result.getStatus() + "ok");

            if (result.isSuccess()) {
                GoogleSignInAccount acct = result.getSignInAccount();
                String email = acct.getEmail();
            }
        } else if(FacebookSdk.isFacebookRequestCode(eventResult.getRequestCode()) && callbackManager != null){
            Log.d("callback manager", "ok"+eventResult.toString());
            callbackManager.onActivityResult(eventResult.getRequestCode(), eventResult.getResultCode(), eventResult.getData());
        }
    }

    @Subscribe
    public void onEvent(LoginRequestEvent loginEvent){
        Log.d("ask for login", "event" + loginEvent);
        // The provider strings recognised are "googleplus", "facebook" and "linkedin".
        if(loginEvent.getProvider().equals("googleplus")){
            Intent signInIntent =  Auth.GoogleSignInApi.getSignInIntent(googleClient);
            // The activity starts the sign-in, so the result arrives at the activity and comes
            // back here as an ActivityResultEvent.
            getActivity().startActivityForResult(signInIntent, 1000);

        } else if(loginEvent.getProvider().equals("facebook")){
            LoginManager.getInstance().logInWithReadPermissions(getActivity(), Arrays.asList("public_profile"));
            // Each Facebook request creates a new callback manager and registers a fresh callback
            // on it. This happens right after the login call, before the result arrives.
            callbackManager = CallbackManager.Factory.create();
            LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback() {
                @Override
                public void onSuccess(Object o) {
                    handleLoginResult((LoginResult)o);
                }

                public void handleLoginResult(LoginResult loginResult) {
                    Log.d("loginResults", "ok" + "// expires : "+
                            loginResult.getAccessToken().getExpires());

                    // The token and its expiry, in epoch milliseconds, are stored on the current
                    // user and in the activity's private preferences.
                    MainApp.getCurrentUser().setAccessToken(AccessToken.getCurrentAccessToken().getToken(),
                            AccessToken.getCurrentAccessToken().getExpires().getTime());

                    SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
                    SharedPreferences.Editor editor = sharedPref.edit();
                    editor.putString("access_token", loginResult.getAccessToken().getToken());
                    editor.putString("access_expires", String.valueOf(loginResult.getAccessToken().getExpires().getTime()));
                    editor.apply();

                    // The Facebook token goes through the same submission path as the pager's
                    // form.
                    String idMethod = "idmethod=facebook;authtoken=" + loginResult.getAccessToken().getToken();
                    submitIdentification(idMethod);
                }

                @Override
                public void onCancel() {

                }

                @Override
                public void onError(FacebookException e) {

                }
            });
        } else if(loginEvent.getProvider().equals("linkedin")){
            // LinkedIn login is not handled
        }
    }
}
