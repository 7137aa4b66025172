/*
 * Runs the membership sign-up form. onCreateView inflates the layout, keeps weak references to its
 * widgets, fills the country spinner with localized ISO country names sorted by normalized name,
 * preselects the SIM card's country, and shows a state spinner for three countries. It also fills
 * the gender and month spinners and wires the create button. On click, the form is read and
 * validated. If it is valid, the button is disabled and the data goes either to signIn (a
 * SoapEnvelope on membershipApi) or to createMembership (JSON on luApi), chosen by the app_code
 * string. Each network callback re-enables the button on the UI thread, then either navigates back
 * or shows the error text in formErrorLayout.
 */
package unnamed;

import org.greenrobot.eventbus.EventBus;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenlatia.MainApp;
import com.zenlatia.commons.CustomTypefaceSpan;
import com.zenlatia.layout.IconButtonView;
import com.zenlatia.seh.R;
import com.zenlatia.ui.MainActivity;

import java.lang.ref.WeakReference;
import java.text.DateFormatSymbols;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class MembershipCreateFragment extends Fragment
{
    /**
     * Every widget is held through a WeakReference and read with get() at each use. All of them
     * are assigned only in onCreateView, so the click handler, the callbacks and
     * onSaveInstanceState depend on that method having run first.
     */
    private WeakReference<EditText> lastName;
    private WeakReference<EditText> firstName;
    private WeakReference<EditText> email;
    private WeakReference<EditText> confirmEmail;
    private WeakReference<EditText> password;
    private WeakReference<EditText> confirmPassword;
    private WeakReference<EditText> address;
    private WeakReference<EditText> zipcode;
    private WeakReference<EditText> city;
    private WeakReference<EditText> phone;

    /**
     * Day and year are free-text fields, while the month comes from birthdayMonthSpinner; the
     * click handler combines the three into one birthdate string.
     */
    private WeakReference<EditText> birthdayDay;
    private WeakReference<EditText> birthdayYear;
    private WeakReference<CheckBox> policyCheckBox;
    private WeakReference<CheckBox> promotionsCheckBox;
    private WeakReference<Spinner> countrySpinner;
    private WeakReference<Spinner> countryStateSpinner;
    private WeakReference<Spinner> genderSpinner;
    private WeakReference<Spinner> birthdayMonthSpinner;
    private WeakReference<IconButtonView> createButton;
    private WeakReference<LinearLayout> formErrorLayout;

    /**
     * Container of the state spinner, toggled between VISIBLE and GONE by the country listener;
     * its id also serves as the country spinner's forward-focus target while it is shown.
     */
    private WeakReference<View> countryStateView;
    /**
     * Maps a lowercased localized display name to a lowercased two-letter ISO code, for example
     * "france" to "fr" under an English locale. It is filled in onCreateView and read at submit
     * time to turn the spinner's visible text back into a code; if two display names were equal,
     * the later put would win.
     */
    private HashMap<String, String> countryCodes;
    /**
     * The country spinner's original forward-focus target, remembered while focus is redirected to
     * the state view and restored when a country without states is picked.
     */
    private int savedNextFocusId = 0;
    /**
     * Position of the SIM country in the sorted list; stays 0 when no code matches, for example
     * when there is no TelephonyManager.
     */
    private int defaultCountryIndex = 0;
    /**
     * These three positions in the sorted list are compared with the selected spinner position to
     * decide whether to show the state spinner and which state array to load; each stays 0 if its
     * country name is not found.
     */
    private int usStateIndex = 0;
    private int auStateIndex = 0;
    private int caStateIndex = 0;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment returns the view and the framework attaches
        // it to the container.
        View view = inflater.inflate(R.layout.fragment_membership_create, container, false);

        // Local strong references are used during setup; the same spinners are stored in the weak
        // fields further down.
        Spinner countrySpinner = (Spinner) view.findViewById(R.id.spCountry);
        Spinner countryStateSpinner = (Spinner) view.findViewById(R.id.spCountryState);
        Spinner genderSpinner = (Spinner) view.findViewById(R.id.spGender);
        Spinner birthdayMonthSpinner = (Spinner) view.findViewById(R.id.spBirthdayMonth);
        TextView policiesTv = (TextView) view.findViewById(R.id.tvPolicy);
        TextView promotionsTv = (TextView) view.findViewById(R.id.tvPromotions);
        IconButtonView createButton = (IconButtonView) view.findViewById(R.id.btnCreate);

        firstName = new WeakReference<EditText>((EditText) view.findViewById(R.id.etFirstName));
        lastName = new WeakReference<EditText>((EditText) view.findViewById(R.id.etLastName));
        email = new WeakReference<EditText>((EditText) view.findViewById(R.id.etEmail));
        confirmEmail = new WeakReference<EditText>((EditText) view.findViewById(R.id.etConfirmEmail));
        password = new WeakReference<EditText>((EditText) view.findViewById(R.id.etPassword));
        confirmPassword = new WeakReference<EditText>((EditText) view.findViewById(R.id.etConfirmPassword));
        address = new WeakReference<EditText>((EditText) view.findViewById(R.id.etAddress));
        zipcode = new WeakReference<EditText>((EditText) view.findViewById(R.id.etZipcode));
        city = new WeakReference<EditText>((EditText) view.findViewById(R.id.etCity));
        phone = new WeakReference<EditText>((EditText) view.findViewById(R.id.etPhone));
        birthdayDay = new WeakReference<EditText>((EditText) view.findViewById(R.id.etBirthdayDay));
        birthdayYear = new WeakReference<EditText>((EditText) view.findViewById(R.id.etBirthdayYear));

        policyCheckBox = new WeakReference<CheckBox>((CheckBox) view.findViewById(R.id.cbPolicy));
        promotionsCheckBox = new WeakReference<CheckBox>((CheckBox) view.findViewById(R.id.cbPromotions));

        this.countrySpinner = new WeakReference<Spinner>(countrySpinner);
        this.countryStateSpinner = new WeakReference<Spinner>(countryStateSpinner);
        this.genderSpinner = new WeakReference<Spinner>(genderSpinner);
        this.birthdayMonthSpinner = new WeakReference<Spinner>(birthdayMonthSpinner);
        this.countryStateView = new WeakReference<View>(view.findViewById(R.id.countryState));
        this.formErrorLayout = new WeakReference<LinearLayout>((LinearLayout) view.findViewById(R.id.formError));
        this.createButton = new WeakReference<IconButtonView>(createButton);

        // Set up the country picker according to the device's current country
        TelephonyManager tm = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
        // Both strings start empty, so without a TelephonyManager no country matches and the
        // default selection stays at position 0.
        String countryIso = "";
        String currentCountryName = "";
        String australia = "", canada = "", usa = "";

        if (tm != null)
            countryIso = tm.getSimCountryIso();

        // Codes and names stay index-aligned here; sorting only the names later breaks that
        // alignment, which is why positions are found afterwards by name.
        String[] countriesCodes = Locale.getISOCountries();
        String[] countriesNames = new String[countriesCodes.length];

        // We fetch the device's current country and the countries in the list
        countryCodes = new HashMap<>();
        for (int i = 0; i < countriesCodes.length; ++i)
        {
            // getDisplayCountry uses the default locale, so the list text, its sort order and the
            // keys of countryCodes all follow the device language.
            countriesNames[i] = new Locale("", countriesCodes[i]).getDisplayCountry();
            countryCodes.put(countriesNames[i].toLowerCase(), countriesCodes[i].toLowerCase());

            // We store the current country name
            if (countriesCodes[i].toLowerCase().equals(countryIso))
                currentCountryName = countriesNames[i].toLowerCase();

            // The display names of the US, Australia and Canada are recorded so that their
            // positions can be found again after sorting.
            if (countriesCodes[i].toLowerCase().equals("us"))
                usa = countriesNames[i].toLowerCase();
            else if (countriesCodes[i].toLowerCase().equals("au"))
                australia = countriesNames[i].toLowerCase();
            else if (countriesCodes[i].toLowerCase().equals("ca"))
                canada = countriesNames[i].toLowerCase();
        }

        // Create the sorted list and save a reference for the default entry
        List<String> countryList = new ArrayList<>(Arrays.asList(countriesNames));
        // The raw Comparator casts each element to String. NFD splits an accented letter into its
        // base letter plus a combining mark, so a name beginning with É sorts among the E names
        // instead of after Z, as a plain UTF-16 compareTo would place it. The comparison is still
        // case-sensitive.
        Collections.sort(countryList, new Comparator() {
            @Override
            public int compare(Object o1, Object o2) {
                return compareNormalized((String)o1, (String)o2);
            }

            public int compareNormalized(String s, String s2) {
                // Compare the NFD-normalized forms of both names
                String normalizedS = Normalizer.normalize(s, Normalizer.Form.NFD);
                String normalizedS2 = Normalizer.normalize(s2, Normalizer.Form.NFD);

                return normalizedS.compareTo(normalizedS2);
            }
        });
        // Passing an empty array makes toArray allocate a new array of the list's size.
        String[] sortedCountries = countryList.toArray(new String[]{});
        for (int i = 0; i < sortedCountries.length; i++)
        {
            // A single name can set both defaultCountryIndex and one of the three state indices,
            // so this first check is separate from the else-if chain below.
            if (sortedCountries[i].toLowerCase().equals(currentCountryName))
                defaultCountryIndex = i;
            if (sortedCountries[i].toLowerCase().equals(australia))
                auStateIndex = i;
            else if (sortedCountries[i].toLowerCase().equals(usa))
                usStateIndex = i;
            else if (sortedCountries[i].toLowerCase().equals(canada))
                caStateIndex = i;
        }

        // Only for one specific app_code value, the policy and promotions texts are rebuilt from
        // HTML, with a custom font span over fixed branded phrases.
        if (getString(R.string.app_code).equals("bestwestern")) {
            // Html.fromHtml turns the text's string form into a Spanned, so anchor tags become URL
            // spans; LinkMovementMethod below makes them tappable.
            Spanned policyText = Html.fromHtml(policiesTv.getText().toString());
            Typeface costa = Typeface.createFromAsset(MainApp.getInstance().getAssets(), "fonts/costa.ttf");
            SpannableString text = new SpannableString(policyText);
            // indexOf returns -1 when the phrase is absent, and then no span is applied. The span
            // end is start plus the phrase length, 21 characters counting the ® sign, so only the
            // first occurrence is styled.
            int start = policyText.toString().indexOf("Harbor Lodge Bonuses®");
            int end;
            if (start >= 0) {
                end = start + 21;
                text.setSpan(new CustomTypefaceSpan("", costa), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // The shorter phrase, 13 characters with ®, is searched separately, and again only its
            // first occurrence receives the font.
            start = policyText.toString().indexOf("Harbor Lodge®");
            if (start >= 0) {
                end = start + 13;
                text.setSpan(new CustomTypefaceSpan("", costa), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }

            policiesTv.setText(text);
            policiesTv.setMovementMethod(LinkMovementMethod.getInstance());
            policiesTv.setClickable(true);

            // The promotions text gets only the longer phrase styled and no link handling, unlike
            // the policy text.
            Spanned promotionsText = Html.fromHtml(promotionsTv.getText().toString());
            start = promotionsText.toString().indexOf("Harbor Lodge Bonuses®");
            SpannableString promoText = new SpannableString(promotionsText);
            if (start >= 0) {
                end = start + 21;
                promoText.setSpan(new CustomTypefaceSpan("", costa), start, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            promotionsTv.setText(promoText);
        }

        // The adapter uses sortedCountries, so spinner positions match the indices computed in the
        // loop above.
        countrySpinner.setAdapter(new ArrayAdapter<String>(getActivity(), R.layout.portal_spinner_dropdown, sortedCountries));
        countrySpinner.setFocusable(true);
        countrySpinner.setFocusableInTouchMode(true);

        // When focus reaches the spinner, for example through the keyboard's next action, the soft
        // keyboard is hidden and performClick opens the dropdown, so the spinner behaves like a
        // field in the form's focus chain.
        countrySpinner.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    AppUtils.hideKeyboard(getActivity());
                    Spinner spinner = MembershipCreateFragment.this.countrySpinner.get();
                    if (spinner != null) {
                        spinner.requestFocus();
                        spinner.performClick();
                    }
                }
            }
        });

        // The selection is posted, so it runs after this method returns. By then the item listener
        // below is registered, and the selection it triggers configures the state spinner for the
        // default country.
        countrySpinner.post(new Runnable() {
            @Override
            public void run() {
                MembershipCreateFragment.this.countrySpinner.get().setSelection(defaultCountryIndex);
            }
        });

        // Chooses by position, not by name; positions come from the sorted array given to the
        // adapter.
        countrySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                // US / Australia / Canada
                if (i == auStateIndex || i == caStateIndex || i == usStateIndex)
                {
                    // One of the three comparisons in the enclosing if has matched, so arrayId is
                    // always replaced before getStringArray is called.
                    int arrayId = 0;
                    if (i == auStateIndex)
                        arrayId = R.array.states_list_names_au;
                    else if (i == usStateIndex)
                        arrayId = R.array.states_list_names_us;
                    else if (i == caStateIndex)
                        arrayId = R.array.states_list_names_ca;
                    // Names are loaded for display here; the click handler reads the codes array
                    // at the same position, so both arrays must list states in the same order.
                    String[] statesList = getResources().getStringArray(arrayId);
                    ArrayAdapter arrayAdapter = new ArrayAdapter<String>(getActivity(), R.layout.portal_spinner_dropdown, statesList);
                    MembershipCreateFragment.this.countryStateSpinner.get().setAdapter(arrayAdapter);
                    countryStateView.get().setVisibility(View.VISIBLE);
                    // The original target is saved only when forward focus does not already point
                    // at the state view. For example, with original target X: picking the US saves
                    // X and redirects focus, picking Canada keeps X saved, and picking France
                    // restores X.
                    if (MembershipCreateFragment.this.countrySpinner.get().getNextFocusForwardId() != countryStateView.get().getId())
                        savedNextFocusId = MembershipCreateFragment.this.countrySpinner.get().getNextFocusForwardId();
                    MembershipCreateFragment.this.countrySpinner.get().setNextFocusForwardId(countryStateView.get().getId());
                }
                else {
                    // Countries without states hide the view, so it takes no space, and the saved
                    // focus target is restored.
                    countryStateView.get().setVisibility(View.GONE);
                    MembershipCreateFragment.this.countrySpinner.get().setNextFocusForwardId(savedNextFocusId);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        // Set up the gender picker
        ArrayAdapter<String> genderAdapter = new ArrayAdapter<String>(getActivity(), R.layout.portal_spinner_dropdown, getActivity().getResources().getStringArray(R.array.genders));
        // Spinner positions line up with the genders_code array that the click handler reads at
        // submit time.
        genderSpinner.setAdapter(genderAdapter);

        // getShortMonths returns 13 entries for the Gregorian calendar, the last one empty.
        // Copying 12 drops it, which also keeps substring(0, 1) from failing on an empty string.
        DateFormatSymbols symbols = new DateFormatSymbols();
        String[] monthNames = Arrays.copyOf(symbols.getShortMonths(), 12);
        for (int i = 0; i < monthNames.length; i++) {
            // Only the first letter is uppercased; for example, a French "janv." becomes "Janv.".
            monthNames[i] = monthNames[i].substring(0, 1).toUpperCase() + monthNames[i].substring(1);
        }

        ArrayAdapter<String> monthAdapter = new ArrayAdapter<String>(getActivity(), R.layout.portal_spinner_dropdown, monthNames);
        birthdayMonthSpinner.setAdapter(monthAdapter);
        // The month spinner gets the same focus behaviour as the country spinner: it hides the
        // keyboard and opens the dropdown when focused.
        birthdayMonthSpinner.setFocusable(true);
        birthdayMonthSpinner.setFocusableInTouchMode(true);

        birthdayMonthSpinner.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    AppUtils.hideKeyboard(getActivity());
                    Spinner spinner = MembershipCreateFragment.this.birthdayMonthSpinner.get();
                    if (spinner != null) {
                        spinner.requestFocus();
                        spinner.performClick();
                    }
                }
            }
        });

        // Reads every field, turns spinner positions into codes, collects all validation messages
        // at once, and submits only when none were found.
        createButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                AppUtils.hideKeyboard(getActivity());

                String tempFirstName = firstName.get().getText().toString();
                String tempLastName = lastName.get().getText().toString();
                String tempEmail = email.get().getText().toString();
                String tempEmail2 = confirmEmail.get().getText().toString();
                String tempPassword = password.get().getText().toString();
                String tempPassword2 = confirmPassword.get().getText().toString();
                String tempLocation = address.get().getText().toString();
                String tempZipcode = zipcode.get().getText().toString();
                String tempTown = city.get().getText().toString();
                String tempPhone = phone.get().getText().toString();
                String tempBirthdayDay = birthdayDay.get().getText().toString();
                String tempBirthdayYear = birthdayYear.get().getText().toString();
                boolean tempPolicy = policyCheckBox.get().isChecked();
                boolean tempPromotions = promotionsCheckBox.get().isChecked();
                // The country is read from the selected row's visible text and mapped back to its
                // ISO code through countryCodes, so this relies on that text being exactly the
                // adapter string.
                TextView countryTextView = (TextView) MembershipCreateFragment.this.countrySpinner.get().getSelectedView();
                String tempCountry = countryCodes.get(countryTextView.getText().toString().toLowerCase());
                String tempState = "";

                // US / Australia / Canada
                if (tempCountry.equals("au") || tempCountry.equals("us") || tempCountry.equals("ca"))
                {
                    int arrayId = 0;
                    if (tempCountry.equals("au"))
                        arrayId = R.array.states_list_codes_au;
                    else if (tempCountry.equals("us"))
                        arrayId = R.array.states_list_codes_us;
                    else if (tempCountry.equals("ca"))
                        arrayId = R.array.states_list_codes_ca;
                    tempState = getResources().getStringArray(arrayId)[MembershipCreateFragment.this.countryStateSpinner.get().getSelectedItemPosition()];
                }

                // The gender code is taken at the same position as the displayed genders array and
                // is uppercased before sending.
                String tempGender = getResources().getStringArray(R.array.genders_code)[MembershipCreateFragment.this.genderSpinner.get().getSelectedItemPosition()].toUpperCase();
                // Spinner positions are 0-based, so position 8 becomes "9" and then is padded to
                // "09".
                String tempBirthdayMonth = String.valueOf(MembershipCreateFragment.this.birthdayMonthSpinner.get().getSelectedItemPosition() + 1);
                if (tempBirthdayMonth.length() == 1)
                    tempBirthdayMonth = "0" + tempBirthdayMonth;
                // Only a one-character day is padded, "5" becoming "05"; a longer entry such as
                // "123" is sent as typed.
                if (tempBirthdayDay.length() == 1)
                    tempBirthdayDay = "0" + tempBirthdayDay;

                // The birthdate is built only when both day and year were typed, and is sent as an
                // empty string otherwise. The day is padded like the month: year "1990", month
                // position 2 and day "5" give "1990-03-05".
                String temoBirthdate = "";
                if (tempBirthdayDay.length() > 0 && tempBirthdayYear.length() > 0)
                    temoBirthdate = tempBirthdayYear + "-" + tempBirthdayMonth + "-" + tempBirthdayDay;

                // Now, we validate the form and display all errors found if any.
                String errors = "";

                // trim is used only for the emptiness checks; the untrimmed values are what get
                // sent.
                if (tempFirstName.trim().length() == 0)
                    errors += "- " + getString(R.string.membership_error_firstname) + "\n";
                if (tempLastName.trim().length() == 0)
                    errors += "- " + getString(R.string.membership_error_name) + "\n";

                // The confirmation is compared only when an email was entered, using exact,
                // case-sensitive equality.
                if (tempEmail.trim().length() == 0)
                    errors += "- " + getString(R.string.membership_error_email) + "\n";
                else if (!tempEmail.equals(tempEmail2))
                    errors += "- " + getString(R.string.membership_error_mismatch_email) + "\n";

                // The checks run in order: empty, then format, then mismatch, so at most one
                // password message is added.
                if (tempPassword.trim().length() == 0)
                    errors += "- " + getString(R.string.membership_error_password) + "\n";
                else if (!isValidPassword(tempPassword))
                    errors += "- " + getString(R.string.membership_error_password_format) + "\n";
                else if (!tempPassword.equals(tempPassword2))
                    errors += "- " + getString(R.string.membership_error_mismatch_password) + "\n";

                if (tempLocation.trim().length() == 0)
                    errors += "- " + getString(R.string.membership_error_address) + "\n";
                if (tempZipcode.trim().length() == 0)
                    errors += "- " + getString(R.string.membership_error_zipcode) + "\n";
                if (tempTown.trim().length() == 0)
                    errors += "- " + getString(R.string.membership_error_city) + "\n";
                if (tempPhone.trim().length() == 0)
                    errors += "- " + getString(R.string.membership_error_phone) + "\n";

                // The policy checkbox must be checked.
                if (!tempPolicy)
                    errors += "- " + getString(R.string.membership_error_policy) + "\n";

                // An empty error string means every check passed.
                if (errors.length() == 0)
                {
                    // Everything seem fine, let's create the membership
                    formErrorLayout.get().setVisibility(View.GONE);
                    // The button stays disabled until a network callback re-enables it, so further
                    // clicks are ignored while the request runs.
                    MembershipCreateFragment.this.createButton.get().setEnabled(false);

                    // The app code is read through MainApp's instance here, while onCreateView
                    // read it through the fragment's own getString.
                    if (MainApp.getInstance().getString(R.string.app_code).equals("bestwestern"))
                        signIn(tempGender, tempFirstName, tempLastName, tempEmail, tempPassword, tempPhone, tempLocation, tempCountry, tempState, tempTown, tempZipcode, temoBirthdate);
                    else
                        createMembership(tempGender, tempFirstName, tempLastName, tempEmail, tempPassword, tempPhone, tempLocation, tempCountry, tempState, tempTown, tempZipcode, temoBirthdate);
                }
                else
                {
                    // The errors are shown together, one per line and each prefixed with "- ".
                    LinearLayout layout = formErrorLayout.get();
                    if (layout != null) {
                        layout.setVisibility(View.VISIBLE);
                        TextView tv = (TextView) layout.findViewById(R.id.tvFormError);
                        tv.setText(errors);
                    }
                }
            }
        });

        return view;
    }


    /**
     * The password must be between 6 and 15 characters long and contain only letters and digits.
     */
    public boolean isValidPassword(String password)
    {
        // Both checks always run, and either one sets the result to false. For example, "abc12"
        // fails on length (5), "abc_123" fails on the underscore, and "Abc123" passes. The + in
        // the pattern also rejects an empty string.
        boolean valid = true;

        // Length validation
        if (password.length() < 6 || password.length() > 15)
            valid = false;

        // Letters and digits only validation
        if (!password.matches("[0-9a-zA-Z]+"))
            valid = false;

        return valid;
    }

    /**
     * Builds a JSON request that carries the current user's auth value with the form fields and
     * enqueues it on luApi. The callback stores the returned user and membership data and pops
     * back to the login flow, or shows the server message.
     */
    public void createMembership(String gender, String firstName, String lastName, String email, String password, String phone, String address, String country, String countryState, String city, String zipcode, String birthdate)
    {
        // Now we create the JSON parameters
        JSONObject json = new JSONObject();
        // If a put threw, the trace is printed and the partly filled object is still sent.
        try
        {
            json.put("auth", MainApp.getCurrentUser().getAuth());
            json.put("title", gender);
            json.put("firstname", firstName);
            json.put("lastname", lastName);
            json.put("telephone", phone);
            json.put("birthdate", birthdate);
            json.put("email", email);
            json.put("password", password);
            json.put("address", address);
            json.put("zipcode", zipcode);
            json.put("city", city);
            json.put("country", country);
            json.put("state", countryState);
            // hotelcode is always sent as an empty string.
            json.put("hotelcode", "");
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        // The body is the JSON text, sent with a UTF-8 JSON media type.
        RequestBody jsonBody = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), json.toString());
        Call<ResponseBody> call = MainApp.luApi.membershipCreate(jsonBody);
        call.enqueue(new Callback<ResponseBody>()
        {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
            {
                // If the fragment is no longer attached to an activity, the response is ignored.
                if (getActivity() != null)
                {
                    // Success needs both a 2xx HTTP code and a "status" equal to "Success";
                    // optString gives "" for a missing key, which counts as a failure.
                    final JSONObject result = AppUtils.parseJsonResponse(response);
                    if (response.isSuccessful() && result.optString("status").equals("Success"))
                    {
                        // User creation succeeded. Update the avatar and user info
                        if (result.has("user"))
                        {
                            try
                            {
                                JSONObject userJson = result.getJSONObject("user");
                                MainApp.getCurrentUser().setAvatar(userJson.optString("avatar"));
                                MainApp.getCurrentUser().setName(userJson.optString("username"));
                                EventBus.getDefault().post(new ProfileUpdatedEvent());
                                MainApp.getCurrentUser().setId(userJson.optString("id"));
                            }
                            catch (JSONException e)
                            {
                            }
                        }

                        if (result.has("membership_id"))
                            MainApp.getCurrentUser().setMembershipId(result.optString("membership_id"));

                        getActivity().runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // The button is re-enabled only while the fragment still has a
                                // view, since the weak reference belongs to that view.
                                if (getView() != null)
                                    createButton.get().setEnabled(true);
                                // Pops the back stack down to and including the entry named
                                // "membershipLogin", removing this form and the entries above that
                                // one.
                                MainActivity.currentFragmentManager().popBackStack("membershipLogin", FragmentManager.POP_BACK_STACK_INCLUSIVE);
                            }
                        });
                    }
                    else if (response.code() == 400)
                    {
                        // Validation error, display the server message
                        getActivity().runOnUiThread(new Runnable()
                        {
                            // A 400 response shows the server's "message"; if that key is missing,
                            // optString gives "" and the error panel appears empty.
                            @Override
                            public void run()
                            {
                                if (getView() != null)
                                    createButton.get().setEnabled(true);
                                LinearLayout layout = formErrorLayout.get();
                                if (layout != null) {
                                    layout.setVisibility(View.VISIBLE);
                                    TextView tv = (TextView) layout.findViewById(R.id.tvFormError);
                                    tv.setText(result.optString("message"));
                                }
                            }
                        });
                    }
                    else
                    {
                        // Other error, display the server message
                        getActivity().runOnUiThread(new Runnable()
                        {
                            // Any other non-success response is handled exactly like a 400
                            // response.
                            @Override
                            public void run()
                            {
                                if (getView() != null)
                                    createButton.get().setEnabled(true);
                                LinearLayout layout = formErrorLayout.get();
                                if (layout != null) {
                                    layout.setVisibility(View.VISIBLE);
                                    TextView tv = (TextView) layout.findViewById(R.id.tvFormError);
                                    tv.setText(result.optString("message"));
                                }
                            }
                        });
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t)
            {
                // On a transport failure the button is only re-enabled; no error text is shown.
                if (getActivity() != null)
                {
                    getActivity().runOnUiThread(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (getView() != null)
                                createButton.get().setEnabled(true);
                        }
                    });
                }
            }
        });
    }

    /**
     * Opens SignInDialog on the activity's support fragment manager under the tag
     * "dialog_account_signin".
     */
    public void showSignInDialog() {
        SignInDialog dialog = SignInDialog.newInstance();
        dialog.show(getActivity().getSupportFragmentManager(), "dialog_account_signin");
    }

    /**
     * Wraps the same form fields in a SoapEnvelope and sends it through membershipApi.signin. On
     * success, the sign-in dialog opens and this fragment is popped; otherwise the server error,
     * or a localized duplicate-account message, is shown.
     */
    public void signIn(final String gender, final String firstName, final String lastName, final String email, final String password, final String phone, final String address, final String country, final String state, final String city, final String zipcode, final String birthdate)
    {
        SoapEnvelope envelope = new SoapEnvelope(gender, firstName, lastName, email, password, phone, address, country, state, city, zipcode, birthdate);

        Call<ResponseBody> request = MainApp.membershipApi.signin(envelope);
        request.enqueue(new Callback<ResponseBody>()
        {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response)
            {
                // The XML response is parsed into a JSONObject before the attachment check, and a
                // missing "success" flag counts as failure.
                JSONObject result = AppUtils.parseXmlResponse(response);

                if (result.optBoolean("success", false))
                {
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (getView() != null)
                                    createButton.get().setEnabled(true);
                                showSignInDialog();
                                // The dialog is shown first and then the top back-stack entry is
                                // popped; both use the activity's support fragment manager.
                                getActivity().getSupportFragmentManager().popBackStack();
                            }
                        });
                    }
                }
                else
                {
                    // If the error text contains "duplicate" in any letter case, the localized
                    // duplicate-account message replaces it; otherwise the prefixed server text is
                    // shown.
                    final String error = "An error occurred : " + result.optString("error");
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (getView() != null)
                                    createButton.get().setEnabled(true);
                                LinearLayout layout = formErrorLayout.get();
                                if (layout != null) {
                                    layout.setVisibility(View.VISIBLE);
                                    if (error.toLowerCase().contains("duplicate")) {
                                        String errorText = getString(R.string.membership_error_duplicate_account);
                                        TextView tv = (TextView) layout.findViewById(R.id.tvFormError);
                                        tv.setText(errorText);
                                    } else {
                                        TextView tv = (TextView) layout.findViewById(R.id.tvFormError);
                                        tv.setText(error);
                                    }
                                }
                            }
                        });
                    }
                }
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t)
            {
                // As in createMembership, a transport failure only re-enables the button.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (getView() != null)
                                createButton.get().setEnabled(true);
                        }
                    });
                }
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState)
    {
        // Without a view the widget references were never set or no longer point at widgets, so
        // nothing is saved.
        if (getView() == null)
            return;
        savedInstanceState.putString("firstName", firstName.get().getText().toString());
        savedInstanceState.putString("lastName", lastName.get().getText().toString());
        savedInstanceState.putString("email", email.get().getText().toString());
        savedInstanceState.putString("confirmEmail", confirmEmail.get().getText().toString());
        savedInstanceState.putString("password", password.get().getText().toString());
        savedInstanceState.putString("confirmPassword", confirmPassword.get().getText().toString());
        savedInstanceState.putString("address", address.get().getText().toString());
        savedInstanceState.putString("zipcode", zipcode.get().getText().toString());
        savedInstanceState.putString("city", city.get().getText().toString());
        savedInstanceState.putString("phone", phone.get().getText().toString());
        savedInstanceState.putBoolean("policy", policyCheckBox.get().isChecked());
        savedInstanceState.putBoolean("promotions", promotionsCheckBox.get().isChecked());
        // For an ArrayAdapter the item id equals the position, so these longs are the selected
        // spinner positions.
        savedInstanceState.putLong("country", countrySpinner.get().getSelectedItemId());
        savedInstanceState.putLong("gender", genderSpinner.get().getSelectedItemId());
    }
}
