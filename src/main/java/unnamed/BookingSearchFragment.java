/*
 * Provides a booking search form where the user picks a location, arrival and departure dates,
 * guest counts and a coupon, then passes those values on in a Bundle. The location comes from one
 * of two routes, and both store "lat;lng" in the location field's tag, which the search button
 * later splits into coordinates. The first route is a one-second debounced autocomplete query
 * followed by a place-details request. The second is a device location fix that is then
 * reverse-geocoded. The locationSelected and started flags decide whether a text change starts a
 * new autocomplete query, and EventBus brings settings and permission results back into the
 * fragment.
 */
package unnamed;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenlatia.MainApp;
import com.zenlatia.layout.DatePickerView;
import com.zenlatia.model.Callback;
import com.zenlatia.model.User;
import com.zenlatia.seh.R;
import com.zenlatia.ui.MainActivity;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Response;

public class BookingSearchFragment extends Fragment {

    /**
     * Kept across view destruction so onCreateView can hand back the same inflated tree instead of
     * inflating again.
     */
    private View rootView;

    /**
     * Each entry is {description, place_id} as filled by searchPlaces. The same list instance is
     * given to predictionAdapter, so it is cleared and refilled in place rather than replaced, and
     * the adapter sees the new rows.
     */
    private List<String[]> predictions = new ArrayList<>();
    /**
     * Hint text read from the layout once the view is built. The click listener puts it back after
     * reverse geocoding has replaced the hint, and the search button compares the current hint
     * against it.
     */
    private String originalHint;
    /**
     * When true, the next text change does not schedule an autocomplete query. It is set just
     * before each programmatic setText so that filling the field from code does not start a
     * search.
     */
    private boolean locationSelected = false;
    /**
     * Set in onStart. Until then onTextChanged leaves locationSelected unchanged, so text set
     * before the first start keeps the flag as it was.
     */
    private boolean started = false;

    /**
     * A new Handler is created for each text change after the previous one's pending search is
     * removed, so only the last change within one second runs a query.
     */
    private Handler searchHandler;
    /**
     * View references are held weakly, and every get() on them in this class is dereferenced
     * without a null check, so these methods assume the view from onCreateView is still alive.
     */
    private WeakReference<AutoCompleteTextView> locationInput;
    private WeakReference<EditText> couponInput;
    private WeakReference<TextView> nightsTotalText;
    private WeakReference<Spinner> guestsOptionsSpinner;
    private WeakReference<Spinner> adultsSpinner;
    private WeakReference<Spinner> childrenSpinner;
    private WeakReference<Spinner> child1AgeSpinner;
    private WeakReference<Spinner> child2AgeSpinner;
    private WeakReference<DatePickerView> arrivalDatePicker;
    private WeakReference<DatePickerView> departDatePicker;
    /**
     * Kept so a newer request of the same kind, or onDestroy, can cancel the one in flight. A null
     * field means no call has been recorded.
     */
    private WeakReference<Call<ResponseBody>> geoReverseCall;
    private WeakReference<Call<ResponseBody>> autocompleteCall;
    private WeakReference<Call<ResponseBody>> placeDetailsCall;
    private WeakReference<View> childAgeLayout;
    private WeakReference<View> child2AgeLayout;
    private WeakReference<View> andChild2Label;
    private WeakReference<View> wrongLocationView;
    private WeakReference<View> gpsButtonLayout;
    private WeakReference<View> gpsProgressLayout;
    private WeakReference<View> moreGuestsOptionsView;
    /**
     * Built in onCreateView over the shared predictions list; searchPlaces notifies it after
     * refilling that list.
     */
    private DateSpinnerAdapter predictionAdapter;

    /**
     * Built once in onCreateView and shown by locateUser's failure callback only when the lookup
     * was started with showProgress set.
     */
    private AlertDialog gpsDialog;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Runs after onCreateView has set today and tomorrow as default dates, so restored values
        // overwrite those defaults. It also relies on the weak view references created there.
        super.onActivityCreated(savedInstanceState);

        // Restore instance state
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        }
    }

    /**
     * When rootView still exists it is detached from its old parent and returned at once, so none
     * of the setup below runs again for that view. Otherwise the layout is inflated, wired up and,
     * on a first creation, a location lookup starts.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Return root view if it hasn't been destroyed
        if (rootView != null && rootView.getParent() != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
            return rootView;
        }

        // Guards against searches while the field is set up. onStart clears the flag again.
        locationSelected = true;
        rootView = inflater.inflate(R.layout.fragment_booking_search, container, false);
        final AutoCompleteTextView locationField = (AutoCompleteTextView) rootView.findViewById(R.id.etLocation);
        EditText couponInputView = (EditText) rootView.findViewById(R.id.etCoupon);
        Spinner guestsOptionsSelector = (Spinner) rootView.findViewById(R.id.spGuestsOptions);
        Spinner adultsSelector = (Spinner) rootView.findViewById(R.id.spAdults);
        Spinner childrenSelector = (Spinner) rootView.findViewById(R.id.spChildren);
        Spinner child1AgeSelector = (Spinner) rootView.findViewById(R.id.spChild1Age);
        Spinner child2AgeSelector = (Spinner) rootView.findViewById(R.id.spChild2Age);
        View andChild2 = rootView.findViewById(R.id.tvAndChild2);
        View child2AgeView = rootView.findViewById(R.id.child2Age);
        View childAgeView = rootView.findViewById(R.id.childsAge);
        View gpsButton = rootView.findViewById(R.id.lfiGeolocation);
        View gpsProgress = rootView.findViewById(R.id.pbGeolocation);

        // Paired with the unregister call in onDestroyView.
        EventBus.getDefault().register(this);

        TextView nightsTotal = (TextView) rootView.findViewById(R.id.tvNightsTotal);
        DatePickerView departDatePicker = (DatePickerView) rootView.findViewById(R.id.dpvDepartDate);
        DatePickerView arrivalDatePicker = (DatePickerView) rootView.findViewById(R.id.dpvArrivalDate);
        Button searchButton = (Button) rootView.findViewById(R.id.btnSearch);

        this.locationInput = new WeakReference<>(locationField);
        this.couponInput = new WeakReference<>(couponInputView);
        this.guestsOptionsSpinner = new WeakReference<>(guestsOptionsSelector);
        this.adultsSpinner = new WeakReference<>(adultsSelector);
        this.childrenSpinner = new WeakReference<>(childrenSelector);
        this.child1AgeSpinner = new WeakReference<>(child1AgeSelector);
        this.child2AgeSpinner = new WeakReference<>(child2AgeSelector);
        this.departDatePicker = new WeakReference<>(departDatePicker);
        this.arrivalDatePicker = new WeakReference<>(arrivalDatePicker);
        this.nightsTotalText = new WeakReference<>(nightsTotal);
        this.childAgeLayout = new WeakReference<>(childAgeView);
        this.child2AgeLayout = new WeakReference<>(child2AgeView);
        this.andChild2Label = new WeakReference<>(andChild2);
        this.wrongLocationView = new WeakReference<>(rootView.findViewById(R.id.tvWrongLocation));
        this.moreGuestsOptionsView = new WeakReference<>(rootView.findViewById(R.id.moreGuestsOptions));
        this.gpsButtonLayout = new WeakReference<>(gpsButton);
        this.gpsProgressLayout = new WeakReference<>(gpsProgress);

        // Init adapters
        final ArrayAdapter<String> guestsOptionsAdapter = new ArrayAdapter<>(getActivity(), R.layout.portal_spinner_dropdown, getActivity().getResources().getStringArray(R.array.guests_options));
        final ArrayAdapter<String> adultsAdapter = new ArrayAdapter<>(getActivity(), R.layout.portal_spinner_dropdown, getActivity().getResources().getStringArray(R.array.guests_adults));
        final ArrayAdapter<String> childrenAdapter = new ArrayAdapter<>(getActivity(), R.layout.portal_spinner_dropdown, getActivity().getResources().getStringArray(R.array.guests_children));
        final ArrayAdapter<String> childrenAgeAdapter = new ArrayAdapter<>(getActivity(), R.layout.portal_spinner_dropdown, getActivity().getResources().getStringArray(R.array.children_age));

        guestsOptionsSelector.setAdapter(guestsOptionsAdapter);
        adultsSelector.setAdapter(adultsAdapter);
        childrenSelector.setAdapter(childrenAdapter);
        // Both child-age spinners share one adapter built from the children_age array. Their
        // positions are turned into ages as position + 1 by the search button.
        child1AgeSelector.setAdapter(childrenAgeAdapter);
        child2AgeSelector.setAdapter(childrenAgeAdapter);

        // Position 1 is the default guest option. Per the search handler, positions 0 and 1 mean 1
        // and 2 adults, so the form starts at 2 adults.
        guestsOptionsSelector.setSelection(1);

        arrivalDatePicker.setFragmentManager(getActivity().getSupportFragmentManager());
        departDatePicker.setFragmentManager(getActivity().getSupportFragmentManager());

        // Runs when the arrival date changes. It updates the nights label and keeps the departure
        // date at least one day after arrival.
        arrivalDatePicker.setCallback(new Callback() {
            @Override
            public void execute(String selectedDate) {
                // Both pickers are read through the weak references at call time rather than from
                // the local variables of onCreateView.
                DatePickerView departDatePicker = BookingSearchFragment.this.departDatePicker.get();
                DatePickerView arrivalDatePicker = BookingSearchFragment.this.arrivalDatePicker.get();

                // The label and the departure limits are only touched when both dates are set.
                if(arrivalDatePicker.getDate() != null && departDatePicker.getDate() != null) {
                    int nightsTotal = getNightsTotal();
                    // The label string carries a "{N}" marker that is replaced by the count. For
                    // example, 3 nights picks the plural string and turns "{N}" into "3", while
                    // exactly 1 picks the singular one.
                    String nightstotalLabel = nightsTotal == 1 ? getString(R.string.label_booking_nightstotal_singular) : getString(R.string.label_booking_nightstotal_plural);
                    nightstotalLabel = nightstotalLabel.replace("{N}", String.valueOf(nightsTotal));

                    BookingSearchFragment.this.nightsTotalText.get().setText(nightstotalLabel);

                    try {
                        // The pattern matches the format that getDateYMD is parsed with here, so
                        // the calendar starts at midnight of the arrival day.
                        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd");

                        Calendar calendar = Calendar.getInstance();
                        calendar.setTime(format.parse(arrivalDatePicker.getDateYMD()));

                        // If the new arrival is on or after the departure, the departure moves to
                        // the day after arrival. Either way the day after arrival is the earliest
                        // departure allowed.
                        calendar.add(Calendar.DATE, 1);

                        // Times are compared in whole seconds. An arrival equal to the departure
                        // counts as a clash, just like an arrival after it.
                        if(Math.floor(arrivalDatePicker.getDate().getTime() / 1000) >= Math.floor(departDatePicker.getDate().getTime() / 1000)) {
                            departDatePicker.setDate(calendar.getTime());
                        }

                        // The minimum departure is reset on every arrival change, so an earlier
                        // arrival also relaxes the limit again.
                        departDatePicker.setMinDate(calendar.getTime());
                    } catch(ParseException e) {
                        e.printStackTrace();
                    }
                }
            }
        });

        // Departure changes only refresh the label. getNightsTotal returns 0 when the departure is
        // not after arrival, so the label then shows the plural form with "0".
        departDatePicker.setCallback(new Callback() {
            @Override
            public void execute(String selectedDate) {
                int nightsTotal = getNightsTotal();
                String nightstotalLabel = nightsTotal == 1 ? getString(R.string.label_booking_nightstotal_singular) : getString(R.string.label_booking_nightstotal_plural);
                nightstotalLabel = nightstotalLabel.replace("{N}", String.valueOf(nightsTotal));

                BookingSearchFragment.this.nightsTotalText.get().setText(nightstotalLabel);
            }
        });

        // For these fields getMinimum is 0, so this truncates the current time to midnight today.
        Calendar currentDate = Calendar.getInstance();
        currentDate.set(Calendar.HOUR_OF_DAY, currentDate.getMinimum(Calendar.HOUR_OF_DAY));
        currentDate.set(Calendar.MINUTE, currentDate.getMinimum(Calendar.MINUTE));
        currentDate.set(Calendar.SECOND, currentDate.getMinimum(Calendar.SECOND));
        currentDate.set(Calendar.MILLISECOND, currentDate.getMinimum(Calendar.MILLISECOND));

        // Arrival defaults to today and cannot be earlier than today.
        arrivalDatePicker.setDate(currentDate.getTime());
        arrivalDatePicker.setMinDate(currentDate.getTime());

        // Departure defaults to tomorrow, one day after the default arrival.
        currentDate.add(Calendar.DATE, 1);

        departDatePicker.setDate(currentDate.getTime());
        // Tomorrow plus 349 days gives a latest selectable date 350 days after today, shared by
        // both pickers.
        currentDate.add(Calendar.DATE, 349);
        departDatePicker.setMaxDate(currentDate.getTime());
        arrivalDatePicker.setMaxDate(currentDate.getTime());

        childrenSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // The position equals the number of children. Position 0 hides all age rows, 1
                // shows the first age row, and 2 or more also shows the second row and its joining
                // label.
                childAgeLayout.get().setVisibility(i > 0 ? View.VISIBLE : View.GONE);
                child2AgeLayout.get().setVisibility(i > 1 ? View.VISIBLE : View.GONE);
                andChild2Label.get().setVisibility(i > 1 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        guestsOptionsSelector.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // Positions 0 and 1 are the fixed one- and two-adult choices. From position 2 on,
                // the separate adults, children and age selectors are shown.
                moreGuestsOptionsView.get().setVisibility(i >= 2 ? View.VISIBLE : View.GONE);
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        predictionAdapter = new DateSpinnerAdapter(predictions);
        locationField.setAdapter(predictionAdapter);

        // Picking a suggestion fills the field, starts a coordinate lookup and hides the keyboard.
        locationField.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The place id is read from the tag of the row's tvContent view. String.valueOf
                // turns a missing tag into the text "null".
                TextView item = (TextView) view.findViewById(R.id.tvContent);
                String placeId = String.valueOf(item.getTag());
                // Set before setText so that filling in the chosen description does not start
                // another autocomplete query.
                locationSelected = true;
                locationInput.get().setText(item.getText());
                // fetchPlaceDetails first clears the field's tag, so the search button shows its
                // warning until the coordinates arrive.
                fetchPlaceDetails(placeId);

                // Hide keyboard
                View currentlyFocusedScreenView = getActivity().getCurrentFocus();
                // getCurrentFocus can be null when no view has focus, and then there is no window
                // token to hide the keyboard from.
                if(currentlyFocusedScreenView != null) {
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(currentlyFocusedScreenView.getWindowToken(), 0);
                }
            }
        });

        locationField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                // Debounce: typing "Par" and then "Pari" within a second removes the pending
                // search for "Par", so only "Pari" is queried, 1000 ms after the last change.
                if(!locationSelected) {
                    // Remove pending tasks
                    if(searchHandler != null)
                        searchHandler.removeCallbacksAndMessages(null);

                    // The text is copied now because the posted Runnable runs later, after further
                    // edits may have happened.
                    final String query = charSequence.toString();

                    // Hide search error message
                    wrongLocationView.get().setVisibility(View.GONE);

                    searchHandler = new Handler();
                    searchHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            searchPlaces(query);
                        }
                    }, 1000);
                }

                // After the first onStart every change clears the flag. A setText guarded by
                // locationSelected = true therefore skips exactly one search, and later typing
                // searches again.
                if(started)
                    locationSelected = false;
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        locationField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText editText = (EditText) view;

                // Reverse geocoding replaces the hint with an "around me" label. Tapping the field
                // brings back the layout's original hint.
                if(!editText.getHint().equals(originalHint))
                    editText.setHint(originalHint);
            }
        });

        // Read after the listeners are attached; the click listener and the search button read it
        // later.
        originalHint = locationField.getHint().toString();

        // GPS builder
        gpsDialog = new AlertDialog.Builder(getContext(), R.style.Theme_AlertDialog)
                .setMessage(R.string.error_gps_desactivated)
                .setPositiveButton(R.string.label_activate, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Request code 2 matches the check in onEvent(ActivityResultEvent), which
                        // retries the location lookup when the user comes back from the settings
                        // screen.
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        getActivity().startActivityForResult(intent, 2);
                    }
                })
                .setNegativeButton(R.string.logout_cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancelling leaves GPS off, so the GPS button replaces the progress view.
                        hideGpsProgress();
                    }
                }).create();

        gpsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // true shows the progress view while searching and allows the GPS dialog on
                // failure.
                locateUser(true);

                // Hide search error message
                wrongLocationView.get().setVisibility(View.GONE);
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hide keyboard
                AppUtils.hideKeyboard(getActivity());

                // Validation and parameter building run only after the keyboard is hidden.
                TextView locationInputView = locationInput.get();
                View wrongLocationView = BookingSearchFragment.this.wrongLocationView.get();

                // Show warning if no location is defined
                if((locationInputView.getText().toString().trim().length() == 0 && locationInputView.getHint() == originalHint) || locationInputView.getTag() == null) {
                    // Reached when the field is empty while still showing the original hint, or
                    // when the tag holds no coordinates, for instance while a place-details
                    // request is still pending.
                    wrongLocationView.setVisibility(View.VISIBLE);
                } else {
                    String coords = String.valueOf(locationInputView.getTag());
                    wrongLocationView.setVisibility(View.GONE);
                    // The tag has the form "lat;lng" as written by reverseGeocode,
                    // fetchPlaceDetails or restoreState.
                    String[] latlng = coords.split(";");

                    int adults = 0;
                    int children = 0;
                    String[] childrenAges = new String[] {};

                    // Mapping example: guest option 0 gives 1 adult and option 1 gives 2 adults,
                    // with no children. With option 2 or higher, adults-spinner position 2 gives 3
                    // adults. Children-spinner position 2 gives 2 children. Age positions 4 and 0
                    // give ages {"5", "1"}.
                    if(guestsOptionsSpinner.get().getSelectedItemPosition() < 2) {
                        adults = guestsOptionsSpinner.get().getSelectedItemPosition() + 1;
                    } else {
                        adults = adultsSpinner.get().getSelectedItemPosition() + 1;
                        children = childrenSpinner.get().getSelectedItemPosition();

                        if(children == 1) {
                            childrenAges = new String[] {
                                    String.valueOf(child1AgeSpinner.get().getSelectedItemPosition() + 1)
                            };
                        } else if(children >= 2) {
                            childrenAges = new String[] {
                                    String.valueOf(child1AgeSpinner.get().getSelectedItemPosition() + 1),
                                    String.valueOf(child2AgeSpinner.get().getSelectedItemPosition() + 1)
                            };
                        }
                    }

                    Bundle bundle = new Bundle();
                    bundle.putString("startDate", BookingSearchFragment.this.arrivalDatePicker.get().getDateYMD());
                    bundle.putString("endDate", BookingSearchFragment.this.departDatePicker.get().getDateYMD());
                    bundle.putString("coupon", couponInput.get().getText().toString());
                    bundle.putInt("adults", adults);
                    bundle.putInt("children", children);

                    // After reverse geocoding the text is empty and the hint holds the "around me"
                    // label, so that label becomes the location name.
                    if(locationInput.get().getText().length() > 0)
                        bundle.putString("locationName", locationInput.get().getText().toString());
                    else
                        bundle.putString("locationName", locationInput.get().getHint().toString());

                    // The same computation as the on-screen label, so the result screen gets the
                    // displayed night count.
                    bundle.putInt("nightsTotal", getNightsTotal());
                    bundle.putStringArray("childrenAges", childrenAges);

                    // Coordinates are added only when the tag splits into exactly two parts.
                    // Double.parseDouble throws NumberFormatException if either part is not a
                    // number.
                    if(latlng.length == 2) {
                        bundle.putDouble("latitude", Double.parseDouble(latlng[0]));
                        bundle.putDouble("longitude", Double.parseDouble(latlng[1]));
                    }

                    // On tablets the Bundle is posted on EventBus wrapped in a BundleHolder.
                    // Otherwise a result fragment is added over this one.
                    if(AppUtils.isTablet()) {
                        // Send event
                        BundleHolder params = new BundleHolder(bundle);
                        EventBus.getDefault().post(params);
                    } else {
                        // Append new fragment to stack
                        BookingSearchResultFragment fragment = new BookingSearchResultFragment();
                        // The result fragment reads its search parameters from these arguments.
                        fragment.setArguments(bundle);

                        // This fragment is hidden, not removed, and the transaction is put on the
                        // back stack, so Back brings this form back with its views intact.
                        // commitAllowingStateLoss lets the commit go through even after state has
                        // been saved.
                        MainActivity.currentFragmentManager()
                                .beginTransaction()
                                .setCustomAnimations(R.anim.left_to_right, R.anim.go_left, R.anim.go_right, R.anim.right_to_left)
                                .add(R.id.fragment_main, fragment)
                                .hide(BookingSearchFragment.this)
                                .addToBackStack("bookingSearchResult")
                                .commitAllowingStateLoss();
                    }
                }
            }
        });

        // Locate user at first start
        if(savedInstanceState == null) {
            // Only on first creation, and without showProgress, so a failed automatic lookup
            // neither shows a spinner nor opens the GPS dialog.
            locateUser(false);
        }

        return rootView;
    }

    @Subscribe
    public void onEvent(ActivityResultEvent event) {
        // Code 2 is the location-settings request from gpsDialog. Progress is shown by hand here
        // because locateUser(false) would not show it, and its failure path hides it again.
        if(event.getRequestCode() == 2) {
            showGpsProgress();
            locateUser(false);
        }
    }

    @Subscribe
    public void onEvent(PermissionResult event) {
        // Code 1 is the request code passed to LocationHelper.requestLocation in locateUser.
        if(event.getRequestCode() == 1) {
            // An empty result array or a denial both end the lookup and restore the GPS button.
            if(event.getGrantResults().length > 0 && event.getGrantResults()[0] == PackageManager.PERMISSION_GRANTED) {
                locateUser(true);
            } else {
                hideGpsProgress();
            }
        }
    }

    /**
     * Location updates stop and EventBus delivery ends together with the view, since the handlers
     * touch views.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Stop location updates
        LocationHelper.stopLocationUpdates();
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Each outstanding call is cancelled if it is still live. A field is cleared only when its
        // call was cancelled here.
        if(geoReverseCall != null) {
            Call<ResponseBody> geoReverse = geoReverseCall.get();

            if(geoReverse != null && !geoReverse.isCanceled()) {
                geoReverse.cancel();
                geoReverseCall = null;
            }
        }

        if(autocompleteCall != null) {
            Call<ResponseBody> autocomplete = autocompleteCall.get();

            if(autocomplete != null && !autocomplete.isCanceled()) {
                autocomplete.cancel();
                autocompleteCall = null;
            }
        }

        if(placeDetailsCall != null) {
            Call<ResponseBody> placeDetails = placeDetailsCall.get();

            if(placeDetails != null && !placeDetails.isCanceled()) {
                placeDetails.cancel();
                placeDetailsCall = null;
            }
        }
    }

    /**
     * Swaps the GPS button for the progress view; hideGpsProgress does the reverse.
     */
    public void showGpsProgress() {
        gpsButtonLayout.get().setVisibility(View.GONE);
        gpsProgressLayout.get().setVisibility(View.VISIBLE);
    }

    public void hideGpsProgress() {
        gpsButtonLayout.get().setVisibility(View.VISIBLE);
        gpsProgressLayout.get().setVisibility(View.GONE);
    }

    /**
     * Sends the coordinates to the geoReverse endpoint. On a non-empty "reverse" field the
     * location field shows the "around me" hint instead of text.
     */
    public void reverseGeocode(double latitude, double longitude) {
        if(geoReverseCall != null) {
            Call<ResponseBody> geoReverse = geoReverseCall.get();

            // A previously stored call is cancelled only if it is neither cancelled nor executed
            // yet.
            if(geoReverse != null && !geoReverseCall.get().isCanceled() && !geoReverseCall.get().isExecuted())
                geoReverse.cancel();
        }

        JSONObject params = new JSONObject();

        // Add default parameters
        try {
            MainApp.getCurrentUser();
            // A JSONException is only printed, and the request is still sent with whatever keys
            // were added before the error.
            params.put("auth", User.getAuth());
            params.put("latitude", latitude);
            params.put("longitude", longitude);
        } catch(JSONException e) {
            e.printStackTrace();
        }

        // The coordinates are stored before the request, so the search button can use them even if
        // reverse geocoding fails or returns nothing.
        locationInput.get().setTag(latitude + ";" + longitude);

        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), params.toString());
        Call<ResponseBody> geoReverse = MainApp.luApi.geoReverse(body);

        geoReverse.enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // The finished call no longer needs cancelling.
                geoReverseCall = null;
                JSONObject result = AppUtils.parseJsonResponse(response);

                // Only a non-empty "reverse" value changes the field. locationSelected is set
                // first so that clearing the text does not start an autocomplete query.
                if(result.optString("reverse").length() > 0) {
                    // Results are applied only while the fragment's view exists.
                    if(getView() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                locationSelected = true;
                                locationInput.get().setText("");
                                locationInput.get().setHint(MainApp.getInstance().getString(R.string.label_search_text_aroundme));
                                hideGpsProgress();
                            }
                        });
                    }
                }

                // The progress view is hidden after every response, whatever its content.
                if(getView() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            hideGpsProgress();
                        }
                    });
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                // getView() is null once the view is destroyed, and then the progress views are
                // not touched.
                if(getView() != null)
                    hideGpsProgress();
            }
        });

        // Stored after enqueue so the next call or onDestroy can cancel it.
        geoReverseCall = new WeakReference<>(geoReverse);
    }

    /**
     * Runs from the debounce handler. It cancels any earlier autocomplete call and hides the GPS
     * progress view. It queries only for more than two characters, so "Pa" does nothing and "Par"
     * searches.
     */
    public void searchPlaces(final String query) {
        if(autocompleteCall != null) {
            Call<ResponseBody> placesSearch = autocompleteCall.get();

            if(placesSearch != null && !autocompleteCall.get().isCanceled())
                placesSearch.cancel();
        }

        hideGpsProgress();

        // getActivity() is null once the fragment is detached, and the debounced Runnable may fire
        // after that.
        if(query.length() > 2 && getActivity() != null) {
            Call<ResponseBody> placesSearch = MainApp.mapsApi.autocomplete(getString(R.string.gms_api_key), query);

            placesSearch.enqueue(new retrofit2.Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    JSONObject result = AppUtils.parseJsonResponse(response);

                    // The list is cleared before parsing. On a JSONException partway through, the
                    // rows parsed before the error stay, and a missing "predictions" array leaves
                    // the list empty.
                    predictions.clear();

                    try {
                        JSONArray places = result.getJSONArray("predictions");

                        for(int i = 0; i < places.length(); i++) {
                            JSONObject item = places.getJSONObject(i);

                            String[] itemArray = new String[] {
                                    item.getString("description"),
                                    item.getString("place_id")
                            };

                            predictions.add(itemArray);
                        }
                    } catch(JSONException e) {
                        e.printStackTrace();
                    }

                    // The adapter is notified on the UI thread, and only while an activity is
                    // attached.
                    if(getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                predictionAdapter.notifyDataSetChanged();
                            }
                        });
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {

                }
            });

            autocompleteCall = new WeakReference<>(placesSearch);
        }
    }

    /**
     * Looks up a place id and, once the response arrives, stores its coordinates in the location
     * field's tag.
     */
    public void fetchPlaceDetails(String placeId) {
        if(placeDetailsCall != null) {
            Call<ResponseBody> placeDetails = placeDetailsCall.get();

            if(placeDetails != null && !placeDetailsCall.get().isCanceled())
                placeDetails.cancel();
        }

        // Clearing the tag first means the coordinates of an earlier place can't be used for the
        // newly chosen name.
        locationInput.get().setTag(null);
        Call<ResponseBody> placeDetails = MainApp.mapsApi.placeDetails(getString(R.string.gms_api_key), placeId);
        placeDetails.enqueue(new retrofit2.Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                JSONObject result = AppUtils.parseJsonResponse(response);

                try {
                    // Path result → geometry → location. A missing level throws JSONException, and
                    // the tag then stays null.
                    JSONObject coordinates = result.getJSONObject("result").getJSONObject("geometry").getJSONObject("location");
                    Double lat = coordinates.getDouble("lat");
                    Double lng = coordinates.getDouble("lng");

                    // Overwrites the tag with the place's coordinates. Until this response
                    // arrives, or if it fails, the tag stays empty.
                    if(getView() != null)
                        locationInput.get().setTag(lat + ";" + lng);
                } catch(JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {

            }
        });

        placeDetailsCall = new WeakReference<>(placeDetails);
    }

    /**
     * showProgress controls both the progress view when the search starts and whether a failure
     * may open the GPS dialog. It is also passed on to requestLocation together with request code
     * 1.
     */
    public void locateUser(final boolean showProgress) {
        AppServices.getInstance().logger.log(Log.DEBUG, "initGps", "onProviderEnabled");
        LocationHelper.requestLocation(new LocationHelper.LocationCallback() {
            @Override
            public void onSearchStarted() {
                if(showProgress)
                    showGpsProgress();
            }

            @Override
            public void onLocationFound(double latitude, double longitude, float accuracy) {
                // A fix is turned into a name lookup. reverseGeocode also stores the raw
                // coordinates in the field's tag.
                reverseGeocode(latitude, longitude);
            }

            @Override
            public void onLocationFailed() {
                // Only lookups started by the user open the dialog, and never a second time while
                // it is already showing.
                if(showProgress && gpsDialog != null && !gpsDialog.isShowing())
                    gpsDialog.show();

                hideGpsProgress();
            }
        }, showProgress, getActivity(), 1);
    }

    /**
     * Dates are taken in whole seconds and the difference is divided by 86400 and rounded. For
     * example, two midnights three days apart give 259200 / 86400 = 3. A day of 23 or 25 hours
     * gives 0.96 or 1.04, which still rounds to 1.
     */
    public int getNightsTotal() {
        if(departDatePicker.get().getDate() != null && arrivalDatePicker.get().getDate() != null) {
            long firstDate = (long) Math.floor(arrivalDatePicker.get().getDate().getTime() / 1000);
            long lastDate = (long) Math.floor(departDatePicker.get().getDate().getTime() / 1000);

            // Make sure departure is after arrival date
            if(lastDate > firstDate)
                return (int) Math.round((lastDate - firstDate) / (60.0 * 60 * 24));
        }

        // Reached when either date is missing or the departure is not after the arrival.
        return 0;
    }

    /**
     * Each reference is null-checked because this can run before onCreateView has created them.
     * Spinners are saved as positions, and "coords" is written only when the tag is set.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Save state before fragment lifecycle destroys it
        if(arrivalDatePicker != null)
            outState.putString("startDate", arrivalDatePicker.get().getDateYMD());

        if(departDatePicker != null)
            outState.putString("endDate", departDatePicker.get().getDateYMD());

        if(couponInput != null)
            outState.putString("coupon", couponInput.get().getText().toString());

        if(locationInput != null) {
            if(locationInput.get().getTag() != null)
                outState.putString("coords", String.valueOf(locationInput.get().getTag()));
            outState.putString("location", locationInput.get().getText().toString());
        }

        if(adultsSpinner != null)
            outState.putInt("adults", adultsSpinner.get().getSelectedItemPosition());

        if(childrenSpinner != null)
            outState.putInt("children", childrenSpinner.get().getSelectedItemPosition());

        if(child1AgeSpinner != null)
            outState.putInt("child1", child1AgeSpinner.get().getSelectedItemPosition());

        if(child2AgeSpinner != null)
            outState.putInt("child2", child2AgeSpinner.get().getSelectedItemPosition());

        // The keys match those read back by restoreState.
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onStart() {
        super.onStart();
        // started stays true from here on. Clearing locationSelected lets the user's next typing
        // start autocomplete queries.
        started = true;
        locationSelected = false;
    }

    /**
     * Restores only when "startDate" was saved. The other keys are then read without checks, and
     * missing ints come back as 0. The guests-options spinner is not part of the saved state and
     * keeps its default position.
     */
    public void restoreState(Bundle savedInstanceState) {
        // Restore saved state
        if(arrivalDatePicker != null && savedInstanceState.containsKey("startDate")) {
            arrivalDatePicker.get().setDate(savedInstanceState.getString("startDate"));
            departDatePicker.get().setDate(savedInstanceState.getString("endDate"));

            // Set before setText so the restored location text does not start an autocomplete
            // query.
            locationSelected = true;
            locationInput.get().setText(savedInstanceState.getString("location"));
            locationInput.get().setTag(savedInstanceState.getString("coords"));
            couponInput.get().setText(savedInstanceState.getString("coupon"));
            adultsSpinner.get().setSelection(savedInstanceState.getInt("adults"));
            childrenSpinner.get().setSelection(savedInstanceState.getInt("children"));
            child1AgeSpinner.get().setSelection(savedInstanceState.getInt("child1"));
            child2AgeSpinner.get().setSelection(savedInstanceState.getInt("child2"));
        }
    }
}
