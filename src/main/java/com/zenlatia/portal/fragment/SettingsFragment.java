/*
 * Builds one settings view and wires its rows: user info and legal notices open dialogs, logout
 * ends the site visit, and the language spinner sends the chosen language to the server. On
 * success the response caches are emptied and the portal is reloaded, so later screens come back
 * in the new language. On tablets onCreateView shapes the dialog window and onStart may then fix
 * its width; on other devices the fragment is shown inline and needs a container.
 */
package com.zenlatia.portal.fragment;

import unnamed.*;

import org.greenrobot.eventbus.EventBus;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.Spinner;

import com.zenlatia.MainApp;
import com.zenlatia.model.UserVisit;
import com.zenlatia.portal.PortalActivityMain;
import com.zenlatia.seh.R;

import java.io.IOException;

import org.json.JSONObject;

/**
 * Settings for user info, language, legal notices and logout. On tablets it is a dialog anchored
 * top-right; elsewhere it is an embedded fragment.
 */
public class SettingsFragment extends DialogFragment {
    private ArrayAdapter languageAdapter;
    private Spinner languageSpinner;
    private Context context;

    @Override
    public void onStart()
    {
        super.onStart();

        // if tablet with enough room, use a fixed dialog width
        if (AppUtils.isTablet() && AppUtils.getMaxScreenSize(getActivity()) > getResources().getDimensionPixelSize(R.dimen.dialog_fragment_settings)) {

            // The dialog window's attributes are edited in place; the fixed width applies only
            // when the largest screen dimension exceeds that width, and the height follows the
            // content.
            android.view.ViewGroup.LayoutParams params = getDialog().getWindow().getAttributes();
            params.width = getResources().getDimensionPixelSize(R.dimen.dialog_fragment_settings);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;

            // The cast holds because a Window's attributes are WindowManager.LayoutParams.
            getDialog().getWindow().setAttributes((android.view.WindowManager.LayoutParams) params);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view;

        if (AppUtils.isTablet()) {
            view = inflater.inflate(R.layout.portal_fragment_settings, container, false);
            //dialog borderless
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            // Tapping outside the dialog or pressing back dismisses it.
            getDialog().setCanceledOnTouchOutside(true);
            getDialog().setCancelable(true);

            Window window = getDialog().getWindow();

            //set top right gravity
            window.setGravity(Gravity.TOP | Gravity.RIGHT);

            // With TOP|RIGHT gravity, x and y are offsets from the right and top edges, so the
            // dialog sits 5 dp from the right and 88 dp below the top.
            WindowManager.LayoutParams wlp = window.getAttributes();

            //set view position
            wlp.x = Math.round(AppUtils.dpToPx(5, getActivity()));
            wlp.y = Math.round(AppUtils.dpToPx(88, getActivity()));

            DisplayMetrics outMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(outMetrics);

            window.setAttributes(wlp);
        } else {
            // Don't show a dialog
            setShowsDialog(false);

            // With no container there is nowhere to attach the view, so nothing is inflated and
            // none of the listeners below are set.
            if (container == null) {
                return null;
            }

            // Inflate the layout for this fragment
            view = inflater.inflate(R.layout.portal_fragment_settings, container, false);
        }

        // Kept for the adapter and for clearing the disk cache later, when the success callback
        // runs.
        context = view.getContext();
        LinearLayout userInfosLayout = (LinearLayout) view.findViewById(R.id.llUserInfos);
        LinearLayout legalsLayout = (LinearLayout) view.findViewById(R.id.llLegalsMentions);
        LinearLayout logoutLayout = (LinearLayout) view.findViewById(R.id.llLogout);
        // The logout row is visible only when logout is allowed and not already offered in the
        // menu.
        if(MainApp.getCurrentUser().getVisit().logoutAllowed) {
            if(MainApp.getCurrentUser().getVisit().logoutInMenu)
                logoutLayout.setVisibility(View.GONE);
        } else {
            logoutLayout.setVisibility(View.GONE);
        }

        // Posts the settings title on the EventBus as a TickerEvent for its subscribers.
        EventBus.getDefault().post(new TickerEvent(getResources().getString(R.string.welcome_nav_settings)));

        if (userInfosLayout != null) {
            // Opens UserInfoDialog through the portal activity's fragment manager under the tag
            // "dialog_user_infos".
            userInfosLayout.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Create and show the dialog
                    DialogFragment newFragment = UserInfoDialog.newInstance(null, null, 31, 0);
                    newFragment.show(PortalActivityMain.fragmentActivity.getSupportFragmentManager(), "dialog_user_infos");
                }
            });
        }

        // The spinner lists the keys of the visit's availableLanguages map; the value stored under
        // a key is what is sent to the server.
        languageSpinner = (Spinner) view.findViewById(R.id.spLanguage);
        languageAdapter = new ArrayAdapter<String>(context, R.layout.portal_spinner_dropdown);
        languageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        languageSpinner.setAdapter(languageAdapter);

        // runOnUiThread runs the block at once when already called on the UI thread, as
        // onCreateView is, so the adapter is filled before the selection listener below is
        // attached.
        PortalActivityMain.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {

                //add languages and set selection
                languageAdapter.addAll(MainApp.getCurrentUser().getVisit().availableLanguages.keySet());
                languageAdapter.notifyDataSetChanged();
                // The spinner starts on the position of the user's current language among the
                // keys.
                languageSpinner.setSelection(languageAdapter.getPosition(MainApp.getCurrentUser().getLang()));
            }
        });


        languageSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Only proceed if a change happened
                if (!((String) languageSpinner.getSelectedItem()).contentEquals(MainApp.getCurrentUser().getLang())) {
                    String lang = MainApp.getCurrentUser().getVisit().availableLanguages.get(languageSpinner.getSelectedItem());
                    // Send language to be modified
                    ApiCallback responseHandler = new ApiCallback() {
                        @Override
                        public void onSuccess(JSONObject json) {
                            // Update language and clear cache to force reloading
                            try {
                                // The in-memory and on-disk response caches are both emptied so no
                                // response in the old language is reused.
                                MainApp.responseCache.evictAll();
                                AppUtils.clearResponseCache(context);
                                // If the offline downloader holds a cache file, it is dropped and
                                // downloading is set to true.
                                if(OfflineDownloader.cacheFile != null) {
                                    OfflineDownloader.cacheFile = null;
                                    OfflineDownloader.downloading = true;
                                }
                            } catch (IOException e) {
                                // An IOException from clearing the cache is only printed; the
                                // portal reload below still runs.
                                e.printStackTrace();
                            }

                            ((PortalActivityMain) PortalActivityMain.currentActivity).loadPortalInfos(false);
                        }

                        @Override
                        public void onError() {
                        }
                    };
                    // The request is enqueued, so the callback runs later, after the server
                    // answers.
                    MainApp.portalApi.setLanguage(lang).enqueue(responseHandler);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

        // Handle legal notices link
        legalsLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Legal notices open in LegalNoticesDialogFragment under the tag "dialog_success".
                DialogFragment newFragment = LegalNoticesDialogFragment.newInstance();
                newFragment.show(PortalActivityMain.fragmentActivity.getSupportFragmentManager(), "dialog_success");
            }
        });

        logoutLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Logout is handed to the current visit, with this fragment's activity.
                MainApp.getCurrentUser().getVisit().siteLogout(getActivity());
            }
        });


        return view;
    }
}
