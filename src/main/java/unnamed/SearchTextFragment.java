/*
 * Finds sites from typed text or from the current location. Every text change calls searchText,
 * which cancels the previous request and, above two characters, posts auth and query to
 * searchText; shorter input empties the list. The geolocation item clears the input and asks
 * LocationHelper for a position. A found position goes to searchNearby, which posts to searchGeo.
 * Both searches share one CompositeDisposable, so starting either cancels whichever request is in
 * flight. Settings and permission results arrive as EventBus events. The last input is saved in
 * the activity's preferences on detach and replayed when a view with the geolocation item is
 * created.
 */
package unnamed;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.gson.internal.LinkedTreeMap;
import com.zenlatia.MainApp;
import com.zenlatia.model.UserSite;
import com.zenlatia.seh.R;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.schedulers.Schedulers;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class SearchTextFragment extends Fragment implements View.OnClickListener {
    private ProgressBar progressBar;
    private LinearLayout noResultsView;
    private RecyclerView resultsView;
    private SiteAdapter adapter;
    /**
     * Placeholder shown for a fixed set of app codes until the first successful response hides it.
     */
    private View ghostView;
    /**
     * The input's original hint, kept so that tapping the field can restore it after the
     * geolocation action replaced it.
     */
    private String hint;
    /**
     * These references are set only when the layout contains the geolocation item; otherwise
     * showLoading and showGeolocation do nothing.
     */
    private WeakReference<View> geolocationView;
    private WeakReference<View> geolocationProgress;
    private WeakReference<View> emptyStateView;
    private AlertDialog gpsDialog;
    private EditText searchInput;
    /**
     * Each search calls clear() first, so at most one request is pending at a time.
     */
    private CompositeDisposable subscriptions = new CompositeDisposable();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null) {
            // No container to attach to: the view would never be displayed
            return null;
        }

        AppServices.getInstance().logger.log(Log.DEBUG, "searchTextFragment", "onCreateView");
        View view = inflater.inflate(R.layout.stub_search_text, container, false);

        resultsView = (RecyclerView) view.findViewById(R.id.lv_search_text);
        searchInput = (EditText) view.findViewById(R.id.et_search_text);
        progressBar = (ProgressBar) view.findViewById(R.id.pb_search_text);
        noResultsView = (LinearLayout) view.findViewById(R.id.lv_search_text_no_results);
        View geolocationItem = view.findViewById(R.id.lfiGeolocation);
        View geolocationSpinner = view.findViewById(R.id.pbGeolocation);

        if(geolocationItem != null) geolocationItem.setOnClickListener(this);
        // Tapping the field is routed to onClick, where the original hint is restored.
        searchInput.setOnClickListener(this);

        if(getString(R.string.show_poweredby).equals("true")) {
            // Show no poweredBy on tablets
            if(!AppUtils.isTablet()) {
                View powered = view.findViewById(R.id.powered_by);
                if(powered != null) {
                    powered.setVisibility(View.VISIBLE);
                }
            }
        }

        // Paired with the EventBus.getDefault().unregister(this) call in onDestroyView.
        EventBus.getDefault().register(this);

        adapter = new SiteAdapter(new ArrayList<>());
        resultsView.setAdapter(adapter);
        resultsView.setItemAnimator(new SearchItemAnimator(getContext()));

        // For these app codes a ghost list and an empty-state view are shown before any result
        // arrives.
        if( getString(R.string.app_code).equals("bestwestern")
            || getString(R.string.app_code).equals("mmv")
            || getString(R.string.app_code).equals("campingsonline")
            || getString(R.string.app_code).equals("newrest")
                || getString(R.string.app_code).equals("homair")) {
            inflater.inflate(R.layout.list_footer, null);
            ghostView = view.findViewById(R.id.lv_search_ghost);
            ghostView.setVisibility(View.VISIBLE);
            emptyStateView = new WeakReference<>(view.findViewById(R.id.llEmptyState));
        }

        // For one app code no click listener is set, so tapping a result does nothing.
        if(!getString(R.string.app_code).equals("bestwestern")) {
            adapter.setItemClickListener(v -> {
                TextView clickCardText = (TextView) v.findViewById(R.id.tvName);
                if (clickCardText != null) {
                    if (clickCardText.getTag() != null && clickCardText.getTag() != "") {
                        // Disabling the list here keeps a second tap from starting another visit.
                        resultsView.setEnabled(false); // prevent multiple click
                        MainApp.getCurrentUser().startVisit(clickCardText.getTag().toString().trim(), "current");
                    }
                }
            });
        }

        // geo loc
        if (geolocationItem != null) {
            geolocationView = new WeakReference<>(geolocationItem);
            geolocationProgress = new WeakReference<>(geolocationSpinner);

            // no gps dialog
            gpsDialog = new AlertDialog.Builder(getContext(), R.style.Theme_AlertDialog)
                    .setMessage(R.string.error_gps_desactivated)
                    .setPositiveButton(R.string.label_activate, (d, id1) -> {
                        Intent intent = new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        getActivity().startActivityForResult(intent, 2);

                    })
                    .setNegativeButton(R.string.logout_cancel, (d, id2) -> showGeolocation())
                    .create();

            hint = searchInput.getHint().toString();

            // The saved text is set before the TextWatcher is added below, so this replay sends
            // exactly one request instead of a second one from onTextChanged.
            String search = loadSearchText();
            if(!search.equals("")) {
                searchInput.setText(search);
                searchText(search);
                showGeolocation();
            }
        }

        searchInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // Scans from the end so that each removal leaves the positions still to be checked
                // unchanged. Example: "a\nb\n" drops index 3 and then index 1, leaving "ab".
                boolean isfound = false;
                for(int i = s.length(); i > 0; --i) {
                    if (s.subSequence(i - 1, i).toString().equals("\n")) {
                        s.replace(i-1, i,"");
                        isfound = true;
                    }
                }
                // The edited text is written back only when a newline was actually removed.
                if(isfound) searchInput.setText(s);

            }
            @Override
            public void beforeTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
            }
            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3) {
                // Runs on every keystroke. Because searchText clears earlier requests, only the
                // latest query's response fills the list.
                searchText(cs.toString());
                showGeolocation();
            }
        });

        searchInput.setFocusableInTouchMode(true);
        searchInput.requestFocus();
        // Shows the keyboard after 200 ms. The null check covers a fragment that was detached
        // during that delay.
        Handler handler = new Handler();
        handler.postDelayed(() -> {
            if (getActivity() == null) return;
            InputMethodManager inputMethodManager=(InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
            inputMethodManager.showSoftInput(searchInput, InputMethodManager.SHOW_IMPLICIT);
        }, 200);

        // Returning false means no key event is ever consumed here.
        searchInput.setOnKeyListener((v, keyCode, event) -> false);

        // Touching the list hides the keyboard unless the root view has focus. Returning false
        // lets the list keep scrolling.
        resultsView.setOnTouchListener((v, event) -> {
            if (!view.hasFocus())
                AppUtils.hideKeyboard(getActivity());

            return false;
        });

        return view;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.et_search_text:
                EditText editText = (EditText) view;
                if(!editText.getHint().equals(hint)) {
                    editText.setHint(hint);
                }
                break;
            case R.id.lfiGeolocation:
                // setText("") fires onTextChanged, so searchText("") cancels pending requests and
                // empties the list before the location search begins.
                searchInput.setText("");
                requestLocation(true);
                searchInput.setHint(MainApp.getInstance().getString(R.string.label_search_text_aroundme));
                break;
        }
    }

    public void searchText(String text){
        Log.d("search text", "ok" + text);

        // The threshold is three characters: "ab" clears the list, "abc" sends a request.
        if (text.length() > 2) {
            subscriptions.clear();
            noResultsView.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);

            JSONObject json = new JSONObject();
            try {
                json.put("auth", MainApp.getCurrentUser().getAuth());
                json.put("query", text);

                String jsonString = json.toString();
                RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonString);

                subscriptions.add(MainApp.luApi.searchText(body)
                        .subscribeOn(Schedulers.newThread())
                        .observeOn(AndroidSchedulers.mainThread())
                        .map(listResponse -> {
                            List<UserSite> resultsResponse = new ArrayList<>();
                            UserSiteParser parser = new UserSiteParser();
                            for (int i = 0; i < listResponse.itemsList.size(); i++) {
                                UserSite us;
                                us = parser.parseUserSite((LinkedTreeMap) listResponse.itemsList.get(i), MainApp.brandProvider);
                                resultsResponse.add(us);
                            }
                            return resultsResponse;
                        })
                        .subscribe(resultsResponse -> {
                            progressBar.setVisibility(View.GONE);
                            adapter.setSites(resultsResponse);
                            adapter.notifyDataSetChanged();
                            if (ghostView != null) {
                                ghostView.setVisibility(View.GONE);
                            }
                            // An empty result shows the no-results panel only while the field
                            // still holds text; otherwise the empty list stays visible.
                            if (resultsResponse.size() == 0 && searchInput != null && searchInput.getText().length() > 0) {
                                noResultsView.setVisibility(View.VISIBLE);
                                resultsView.setVisibility(View.GONE);
                            } else {
                                noResultsView.setVisibility(View.GONE);
                                resultsView.setVisibility(View.VISIBLE);
                            }
                            // After any successful response the empty-state view is hidden for
                            // good; nothing in this class shows it again.
                            if(emptyStateView != null && emptyStateView.get() != null)
                                emptyStateView.get().setVisibility(View.GONE);
                            showGeolocation();
                        }, throwable -> {
                            // On failure the previous results stay in place and the geolocation
                            // item is restored.
                            progressBar.setVisibility(View.GONE);
                            showGeolocation();
                        }));
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            // Short input cancels any pending request and empties the list. The no-results panel
            // keeps whatever visibility it had.
            subscriptions.clear();
            progressBar.setVisibility(View.GONE);
            adapter.setSites(new ArrayList<>());
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Unlike text search, an empty result always shows the no-results panel, since the input was
     * cleared before the location lookup.
     */
    public void searchNearby(double latitude, double longitude){
        subscriptions.clear();

        Log.d("ok searchGeo", "ok");
        JSONObject json = new JSONObject();
        try {
            json.put("auth", MainApp.getCurrentUser().getAuth());
            // A NaN or infinite coordinate makes put throw JSONException, which is only printed,
            // so no request is sent.
            json.put("lat", latitude);
            json.put("lng", longitude);

            String jsonString = json.toString();
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), jsonString);

            subscriptions.add(MainApp.luApi.searchGeo(body)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .map(listResponse -> {
                        Log.d("ok", "response"+String.valueOf(listResponse));
                        List<UserSite> resultsResponse = new ArrayList<>();
                        UserSiteParser parser = new UserSiteParser();
                        for (int i = 0; i < listResponse.itemsList.size(); i++) {
                            UserSite us;
                            us = parser.parseUserSite((LinkedTreeMap) listResponse.itemsList.get(i), MainApp.brandProvider);
                            resultsResponse.add(us);
                        }
                        return resultsResponse;
                    })
                    .subscribe((resultsResponse) -> {
                        progressBar.setVisibility(View.GONE);
                        adapter.setSites(resultsResponse);
                        adapter.notifyDataSetChanged();
                        if(ghostView != null) {
                            ghostView.setVisibility(View.GONE);
                        }
                        if (resultsResponse.size() == 0) {
                            noResultsView.setVisibility(View.VISIBLE);
                            resultsView.setVisibility(View.GONE);
                        }
                        else {
                            noResultsView.setVisibility(View.GONE);
                            resultsView.setVisibility(View.VISIBLE);
                        }
                        if(emptyStateView != null && emptyStateView.get() != null)
                            emptyStateView.get().setVisibility(View.GONE);

                        showGeolocation();
                    }, throwable -> {
                        progressBar.setVisibility(View.GONE);
                        showGeolocation();
                    }));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Subscribe
    public void onEvent(ActivityResultEvent event) {
        // Code 2 is the settings screen launched from gpsDialog. The retry passes false, so a
        // second failure does not reopen the dialog.
        if(event.getRequestCode() == 2) {
            showLoading();
            requestLocation(false);
        }
    }

    @Subscribe
    public void onEvent(PermissionResult event) {
        // Code 1 is the request code passed to LocationHelper.requestLocation. A grant retries the
        // lookup, while a denial or an empty result from a cancelled prompt restores the
        // geolocation item.
        if(event.getRequestCode() == 1) {
            int[] grantResults = event.getGrantResults();
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                requestLocation(true);
            } else showGeolocation();
        }
    }

    /**
     * Swaps the geolocation item for its spinner while a position is being looked up.
     */
    public void showLoading() {
        if(geolocationView != null && geolocationView.get() != null) {
            geolocationView.get().setVisibility(View.GONE);
            geolocationProgress.get().setVisibility(View.VISIBLE);
        }
    }

    public void showGeolocation() {
        if(geolocationView != null && geolocationView.get() != null) {
            geolocationView.get().setVisibility(View.VISIBLE);
            geolocationProgress.get().setVisibility(View.GONE);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops location updates and unregisters from the bus, pairing with the register call in
        // onCreateView.
        LocationHelper.stopLocationUpdates();
        EventBus.getDefault().unregister(this);
    }

    public void saveSearchText() {
        // Save search text
        String searchText = searchInput.getText().toString();

        SharedPreferences.Editor sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE).edit();
        // Stored in the activity's private preferences under the same key that loadSearchText
        // reads.
        sharedPref.putString("search_text_last", searchText);
        sharedPref.apply();
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Saving on detach means the next view of this fragment can replay the last query.
        saveSearchText();
    }

    public String loadSearchText() {
        // Restore search text
        SharedPreferences sharedPref = getActivity().getPreferences(Context.MODE_PRIVATE);
        // Returns "" when nothing has been saved, which onCreateView treats as "no replay".
        if(sharedPref != null)
            return sharedPref.getString("search_text_last", "");
        return "";
    }

    /**
     * showOnStart controls two things: whether the spinner appears when the lookup begins and
     * whether gpsDialog opens on failure. The trailing 1 is the permission request code matched in
     * onEvent(PermissionResult).
     */
    public void requestLocation(boolean showOnStart) {
        AppServices.getInstance().logger.log(Log.DEBUG, "initGps", "onProviderEnabled");
        LocationHelper.requestLocation(new LocationHelper.LocationCallback() {
            @Override
            public void onSearchStarted() {
                if(showOnStart)
                    showLoading();
            }

            @Override
            public void onLocationFound(double latitude, double longitude, float accuracy) {
                searchNearby(latitude, longitude);
            }

            @Override
            public void onLocationFailed() {
                if (showOnStart && gpsDialog != null && !gpsDialog.isShowing()) {
                    gpsDialog.show();
                }
                showGeolocation();
            }
        }, showOnStart, getActivity(), 1);
    }

    @Override
    public void onDestroy() {
        // Disposes any request that was still pending before the fragment goes away.
        subscriptions.clear();
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }
}
