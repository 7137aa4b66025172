/*
 * Shows bookable sites from an availability search in a list that the user can sort by distance or
 * price and narrow with amenity, district, category and price-range filters. On phones,
 * onCreateView reads the search criteria from the arguments, builds a JSON body and calls
 * requestAvailability. On tablets a host fragment calls requestAvailability instead. The network
 * callback stores the response and passes it to applyAvailability, which fills allSites,
 * filteredSites and the three filter name lists. Every filter change reruns filterSites, which
 * rebuilds filteredSites from allSites and sorts it with the shared comparator.
 * onSaveInstanceState keeps the raw response and the selections, and restoreState replays them
 * through applyAvailability and filterSites.
 */
package unnamed;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.widget.DrawerLayout;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlatia.MainApp;
import com.zenlatia.fonticon.LuFontIcon;
import com.zenlatia.layout.RangeSeekBar;
import com.zenlatia.model.User;
import com.zenlatia.model.UserSite;
import com.zenlatia.seh.R;
import com.zenlatia.ui.MainActivity;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class BookingSearchResultFragment extends Fragment {

    /**
     * Last parsed availability response, set by the network callback or by restoreState;
     * onSaveInstanceState saves it so the results can be rebuilt after recreation without a new
     * request.
     */
    private JSONObject searchResponse;
    private DrawerLayout drawerLayout;
    /**
     * allSites holds every site from the last response and filteredSites the subset on screen.
     * filteredSites is handed to resultsAdapter and is only cleared and refilled, never
     * reassigned, so the field keeps pointing at the list the adapter was given.
     */
    private List<UserSite> allSites = new ArrayList<UserSite>(), filteredSites = new ArrayList<UserSite>();
    private SearchBookingAdapter resultsAdapter;
    private View loadingView, noResultsView, priceSortButton, distanceSortButton;
    private LinearLayout filterOptionsLayout;
    /**
     * Filter option names taken from the response's top-level lists; each list backs one
     * AmenityAdapter and is refilled in place by applyAvailability.
     */
    private ArrayList<String> amenityNames = new ArrayList<>(), districtNames = new ArrayList<>(), categoryNames = new ArrayList<>();
    private AmenityAdapter amenitiesAdapter, districtsAdapter, categoriesAdapter;
    private ListView amenitiesList, resultsList, categoriesList, districtsList;
    /**
     * Shared by the sort buttons, filterSites and applyAvailability, so a freshly filtered list
     * keeps the current sort order; it starts at ascending distance.
     */
    private SiteComparator comparator;
    private View categoriesLabel, districtsLabel, amenitiesLabel;
    private RangeSeekBar<Integer> priceRangeBar;
    /**
     * Set only when a response carries currency_symbol; it is shown on the slider and, on tablets,
     * in currencyText.
     */
    private String currencySymbol;
    /**
     * Looked up only on tablets, so it stays null on phones; applyAvailability checks for that.
     */
    private TextView currencyText;


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Restoring runs here, after onCreateView has created the views and adapters it touches;
        // onCreateView skips the request when saved results exist.
        if(savedInstanceState != null)
            restoreState(savedInstanceState);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only phones add the options menu, whose item toggles the filter drawer in
        // onCreateOptionsMenu.
        if (!AppUtils.isTablet()) setHasOptionsMenu(true);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        final View rootView = inflater.inflate(R.layout.fragment_booking_search_result, container, false);
        drawerLayout = (DrawerLayout) rootView.findViewById(R.id.drawer_layout);
        filterOptionsLayout = (LinearLayout) rootView.findViewById(R.id.bookingFilteringOptions);
        amenitiesList = (ListView) rootView.findViewById(R.id.lvFilteringAmenities);
        categoriesList = (ListView) rootView.findViewById(R.id.lvFilteringCategories);
        districtsList = (ListView) rootView.findViewById(R.id.lvFilteringDistricts);
        priceRangeBar = (RangeSeekBar<Integer>) rootView.findViewById(R.id.rsbPrice);
        loadingView = rootView.findViewById(R.id.pbLoader);
        noResultsView = rootView.findViewById(R.id.noResults);
        resultsList = (ListView) rootView.findViewById(R.id.lvResults);
        comparator = new SiteComparator(SiteComparator.DISTANCE_ASC);
        distanceSortButton = rootView.findViewById(R.id.btnFilterDistance);
        priceSortButton = rootView.findViewById(R.id.btnFilterPrice);
        if(AppUtils.isTablet())
            currencyText = (TextView) rootView.findViewById(R.id.btnPriceCurrency);

        amenitiesLabel = rootView.findViewById(R.id.tvLabelAmenities);
        categoriesLabel = rootView.findViewById(R.id.tvLabelCategories);
        districtsLabel = rootView.findViewById(R.id.tvLabelDistricts);


        resultsAdapter = new SearchBookingAdapter(filteredSites);
        resultsList.setAdapter(resultsAdapter);
        if(!AppUtils.isTablet()) {
            // Each row's holder carries the booking URL as the tag of its name view. Tapping a row
            // opens that URL in ExternalBookingFragment, which is added over this fragment while
            // this one is hidden, and its back stack entry returns here. Tablets get no row click
            // handler.
            resultsList.setOnItemClickListener((AdapterView<?> parent, View itemView, int position, long id) -> {
                String url = String.valueOf(((SearchBookingAdapter.SearchBookingHolder) itemView.getTag()).name.getTag());
                ExternalBookingFragment externalBookingFragment = new ExternalBookingFragment();
                Bundle bundle = new Bundle();
                bundle.putString("bookingUrl", url);
                externalBookingFragment.setArguments(bundle);
                // commitAllowingStateLoss lets the transaction run even after the activity state
                // was saved, at the cost of it not being kept in that saved state.
                getActivity().getSupportFragmentManager().beginTransaction().setCustomAnimations(R.anim.left_to_right, R.anim.go_left, R.anim.go_right, R.anim.right_to_left).add(R.id.fragment_main, externalBookingFragment).hide(BookingSearchResultFragment.this).addToBackStack("externalBooking").commitAllowingStateLoss();
            });
        }

        // Tapping while a distance mode is active flips between ascending and descending; from a
        // price mode the first tap gives DISTANCE_ASC. Example: from PRICE_DESC the mode becomes
        // DISTANCE_ASC, and a second tap gives DISTANCE_DESC.
        distanceSortButton.setOnClickListener(v -> {
            distanceSortButton.setActivated(true);
            priceSortButton.setActivated(false);
            comparator.setSortMode(comparator.getSortMode() == (SiteComparator.DISTANCE_ASC) ? SiteComparator.DISTANCE_DESC : SiteComparator.DISTANCE_ASC);
            Collections.sort(filteredSites, comparator);
            resultsAdapter.setSites(filteredSites);
            resultsAdapter.notifyDataSetChanged();
        });

        // Matches the comparator's starting DISTANCE_ASC mode.
        distanceSortButton.setActivated(true);

        // Same toggle for price: from any distance mode the first tap gives PRICE_ASC and a second
        // gives PRICE_DESC.
        priceSortButton.setOnClickListener(v -> {
            distanceSortButton.setActivated(false);
            priceSortButton.setActivated(true);
            comparator.setSortMode(comparator.getSortMode() == (SiteComparator.PRICE_ASC) ? SiteComparator.PRICE_DESC : SiteComparator.PRICE_ASC);
            Collections.sort(filteredSites, comparator);
            resultsAdapter.setSites(filteredSites);
            resultsAdapter.notifyDataSetChanged();
        });
        final TextView datesText = (TextView) rootView.findViewById(R.id.tvDates);
        final TextView locationText = (TextView) rootView.findViewById(R.id.tvLocation);
        final TextView nightsText = (TextView) rootView.findViewById(R.id.tvNights);
        final TextView guestsText = (TextView) rootView.findViewById(R.id.tvGuests);

        amenitiesAdapter = new AmenityAdapter(getContext(), amenityNames, "label_amenities_");
        categoriesAdapter = new AmenityAdapter(getContext(), categoryNames, "label_categories_");
        districtsAdapter = new AmenityAdapter(getContext(), districtNames, "label_districts_");
        amenitiesList.setAdapter(amenitiesAdapter);
        districtsList.setAdapter(districtsAdapter);
        categoriesList.setAdapter(categoriesAdapter);

        // The row's activated state mirrors the adapter's checked state, so both are flipped
        // together. Then all three selections are refiltered. filterSites changes filteredSites in
        // place, so only a notify is needed afterwards.
        amenitiesList.setOnItemClickListener((AdapterView<?> parent, View itemView, int position, long id) -> {
            boolean isChecked = itemView.isActivated();
            amenitiesAdapter.setChecked(!isChecked, position);
            itemView.setActivated(!isChecked);
            filterSites(amenitiesAdapter.getSelectedItems(), districtsAdapter.getSelectedItems(), categoriesAdapter.getSelectedItems());
            resultsAdapter.notifyDataSetChanged();
        });

        // Same toggle and refilter as the amenities list.
        categoriesList.setOnItemClickListener((AdapterView<?> parent, View itemView, int position, long id) -> {
            boolean isChecked = itemView.isActivated();
            categoriesAdapter.setChecked(!isChecked, position);
            itemView.setActivated(!isChecked);
            filterSites(amenitiesAdapter.getSelectedItems(), districtsAdapter.getSelectedItems(), categoriesAdapter.getSelectedItems());
            resultsAdapter.notifyDataSetChanged();
        });

        // Same toggle and refilter as the amenities list.
        districtsList.setOnItemClickListener((AdapterView<?> parent, View itemView, int position, long id) -> {
            boolean isChecked = itemView.isActivated();
            districtsAdapter.setChecked(!isChecked, position);
            itemView.setActivated(!isChecked);
            filterSites(amenitiesAdapter.getSelectedItems(), districtsAdapter.getSelectedItems(), categoriesAdapter.getSelectedItems());
            resultsAdapter.notifyDataSetChanged();
        });


        // Phones read the search criteria from the fragment arguments and start the request here;
        // on tablets BookingSearchTabletFragment builds the body and calls requestAvailability
        // itself.
        if(!AppUtils.isTablet()) {
            TextView modifyText = (TextView) rootView.findViewById(R.id.tvModify);
            TextView modifyBtn = (TextView) rootView.findViewById(R.id.btnModifySearch);
            // Both modify controls pop the back stack, returning to the screen that pushed this
            // fragment.
            if (modifyText != null)
                modifyText.setOnClickListener(v -> getActivity().getSupportFragmentManager().popBackStack());
            if (modifyBtn != null)
                modifyBtn.setOnClickListener(v -> getActivity().getSupportFragmentManager().popBackStack());

            Bundle args = getArguments();
            // Dates arrive as eight digits, year then month then day. They are sent to the server
            // as yyyy-MM-dd and shown with a short weekday name.
            SimpleDateFormat inputFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
            SimpleDateFormat weekDayFormat = new SimpleDateFormat("EEE", Locale.getDefault());
            SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
            Date startDate = null;
            Date endDate = null;
            try {
                startDate = inputFormat.parse(args.getString("startDate"));
                endDate = inputFormat.parse(args.getString("endDate"));
            } catch (ParseException e) {
                e.printStackTrace();
            }
            // The guest count shown is adults plus children; for example, 2 adults and 1 child
            // show 3.
            nightsText.setText(String.valueOf(args.getInt("nightsTotal")));
            guestsText.setText(String.valueOf((args.getInt("adults") + args.getInt("children"))));
            locationText.setText(args.getString("locationName"));

            // Each date reads as the lower-case short weekday followed by the locale's numeric day
            // and month without a year; the two dates are joined with a hyphen.
            String
                    startDateStr = weekDayFormat.format(startDate).toLowerCase() + " " + DateUtils.formatDateTime(getContext(), startDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_NUMERIC_DATE),
                    endDateStr = weekDayFormat.format(endDate).toLowerCase() + " " + DateUtils.formatDateTime(getContext(), endDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_NO_YEAR | DateUtils.FORMAT_NUMERIC_DATE);
            datesText.setText(startDateStr.concat("-").concat(endDateStr));


            // The body holds the auth value, both dates, the adult count, the children as an array
            // of their age strings in argument order, the search coordinates and the coupon.
            JSONObject json = new JSONObject();
            try {
                MainApp.getCurrentUser();
                json.put("auth", User.getAuth());
                json.put("start_date", outputFormat.format(startDate));
                json.put("end_date", outputFormat.format(endDate));
                json.put("adults", args.getInt("adults"));
                JSONArray children = new JSONArray();
                String childrenAges[] = args.getStringArray("childrenAges");
                // childrenAges has to be present in the arguments, because its length is read
                // directly.
                for (int i = 0; i < childrenAges.length; i++)
                    children.put(childrenAges[i]);
                json.put("children", children);
                json.put("latitude", args.getDouble("latitude"));
                json.put("longitude", args.getDouble("longitude"));
                json.put("coupon", args.getString("coupon"));

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // The request is sent unless a saved response exists. In that case restoreState
            // applies the saved response instead.
            if (savedInstanceState == null || !savedInstanceState.containsKey("searchResults"))
                requestAvailability(json);
        }

        // Sites are kept when their rounded low price lies within the selected range, with both
        // ends included. For example, a range of 50..120 keeps prices of 50 and 120.
        priceRangeBar.setOnRangeSeekBarChangeListener((bar, minValue, maxValue) -> {
            // filterSites rebuilds the shared lists. The adapter refresh is then posted to the UI
            // thread through the activity and skipped when the fragment is no longer attached.
            filterSites(amenitiesAdapter.getSelectedItems(), districtsAdapter.getSelectedItems(), categoriesAdapter.getSelectedItems());
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    resultsAdapter.setSites(filteredSites);
                    resultsAdapter.notifyDataSetChanged();
                });
            }
        });

        return rootView;
    }


    /**
     * Shows the loader and hides the no-results view, then posts the body asynchronously. On
     * success the parsed response is stored and applied. On failure the loader and the list are
     * hidden and the no-results view is shown.
     */
    public void requestAvailability(JSONObject postBody) {
        loadingView.setVisibility(View.VISIBLE);
        noResultsView.setVisibility(View.GONE);
        RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), postBody.toString());

        MainApp.luApi.bookingAvailable(body).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                JSONObject result = AppUtils.parseJsonResponse(response);
                // Storing the response here is what lets onSaveInstanceState persist the results.
                searchResponse = result;
                applyAvailability(result);
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                loadingView.setVisibility(View.GONE);
                noResultsView.setVisibility(View.VISIBLE);
                resultsList.setVisibility(View.GONE);
            }
        });

    }

    // An empty filter list lets every site through; otherwise one match per list is enough.
    // The rounded low price must also lie within the slider's selected range.
    public synchronized void filterSites(String[] amenities, String[] districts, String[] categories) {
        // The list is cleared and refilled rather than replaced, so the adapter keeps seeing the
        // same object; synchronized keeps two calls from interleaving on it.
        filteredSites.clear();
        int minPrice = priceRangeBar.getSelectedMinValue(), maxPrice = priceRangeBar.getSelectedMaxValue();
        for (int i = 0; i < allSites.size(); i++) {
            UserSite site = allSites.get(i);
            // Prices are rounded before they are compared with the integer slider; for example,
            // 49.6 becomes 50 and passes a minimum of 50, while 49.4 becomes 49 and fails it.
            long price = Math.round(site.getLowPrice());

            // All selected amenities go to one hasAmenities call. Districts and categories are
            // checked one name at a time, and each loop stops at its first match. Example: with
            // districts A and B selected and no categories, a site only in B is kept and a site in
            // neither is dropped.
            if (price >= minPrice && price <= maxPrice && (amenities.length == 0 || site.hasAmenities(amenities))) {
                boolean siteRespectsFilters = districts.length == 0;
                for (int k = 0; k < districts.length && !siteRespectsFilters; k++) {
                    siteRespectsFilters = site.hasDistricts(districts[k]);
                }
                boolean applyDistricts = siteRespectsFilters;
                siteRespectsFilters = categories.length == 0;
                for (int k = 0; k < categories.length && !siteRespectsFilters; k++) {
                    siteRespectsFilters = site.hasCategories(categories[k]);
                }
                boolean applyCategories = siteRespectsFilters;
                if (applyDistricts && applyCategories)
                    filteredSites.add(site);
            }
        }

        // Sorting again after every filter change keeps the current sort mode.
        Collections.sort(filteredSites, comparator);

    }

    /**
     * With no availabilities key, or an empty array, only the no-results view is shown. Otherwise
     * it sets the slider range and builds one UserSite per availability into both lists. It then
     * sorts, fills the three name lists and, on the UI thread, shows the results and sizes the
     * filter lists. A JSONException stops parsing at that point, and the final view update is then
     * not posted.
     */
    public void applyAvailability(JSONObject result) {
        // has is checked first so that length is never read on a missing array.
        if (!result.has("availabilities") || result.optJSONArray("availabilities").length() == 0) {
            if (getActivity() != null) {
                getActivity().runOnUiThread(() -> {
                    loadingView.setVisibility(View.GONE);
                    noResultsView.setVisibility(View.VISIBLE);
                    resultsList.setVisibility(View.GONE);
                });
            }
        } else {
           final float low_price = (float)result.optDouble("low_price");
            final float high_price = (float)result.optDouble("high_price");

            if(result.has("currency_symbol")){
                currencySymbol = result.optString("currency_symbol");
                priceRangeBar.setTextUnit(currencySymbol);
            }
            // Range ends are rounded; for example, 49.4 and 180.5 give 49 and 181.
            priceRangeBar.setRangeValues(Math.round(low_price), Math.round(high_price));


            try {
                JSONArray availabilities = result.getJSONArray("availabilities");
                // Both lists are emptied first so that a repeated call, as from restoreState, does
                // not duplicate sites.
                filteredSites.clear();
                allSites.clear();
                for (int i = 0; i < availabilities.length(); i++) {
                    JSONObject availability = availabilities.getJSONObject(i);
                    UserSite.Builder builder = new UserSite.Builder(availability.optInt("id_zenlatia"), availability.optString("name_formatted"))
                            .address(availability.optString("address"))
                            .image(availability.optString("image"));
                    // Rating and rating count are set only when the key is present and its value
                    // is not negative; has comes first because getDouble throws on a missing key.
                    if (availability.has("tripadvisor_average") && availability.getDouble("tripadvisor_average") >= 0)
                        builder.rating((float) availability.optDouble("tripadvisor_average"));
                    if (availability.has("tripadvisor_count") && availability.getDouble("tripadvisor_count") >= 0)
                        builder.ratingCount(availability.optInt("tripadvisor_count"));
                    builder.distance((float) availability.optDouble("distance"))
                            .bookingEngineUrl(availability.optString("resa_url"))
                            .bookingStartPrice(String.valueOf(Math.round(availability.optDouble("low_price"))))
                            .lowPrice((float) availability.optDouble("low_price"));

                    // optString gives an empty string for a missing key, so the currency is set
                    // only when it is present and non-empty.
                    if (availability.optString("currency_symbol").length() > 0)
                        builder.currency(availability.optString("currency_symbol"));

                    if (availability.has("amenities")) {
                        JSONArray amenities = availability.optJSONArray("amenities");
                        String[] amenitiesArr = new String[amenities.length()];
                        for (int k = 0; k < amenities.length(); k++)
                            amenitiesArr[k] = amenities.getString(k);
                        builder.amenities(amenitiesArr);
                    }

                    if(availability.has("districts")){
                        JSONArray districts = availability.optJSONArray("districts");
                        String[] districtsArr = new String[districts.length()];
                        for(int k=0; k<districts.length(); k++)
                            districtsArr[k] = districts.getString(k);
                        builder.districts(districtsArr);
                    }


                    // Categories are set on the built site rather than through the builder.
                    UserSite site = builder.build();

                    if(availability.has("categories")){
                        JSONArray categories = availability.optJSONArray("categories");
                        String[] categoriesArr = new String[categories.length()];
                        for(int k=0; k<categories.length(); k++)
                            categoriesArr[k] = categories.getString(k);
                        site.setCategories(categoriesArr);
                    }

                    allSites.add(site);
                    filteredSites.add(site);

                    // The adapter is notified once per site as sites are added, and the sort runs
                    // only after the loop.
                    if (getActivity() != null) {
                        getActivity().runOnUiThread(() -> {
                            resultsAdapter.setSites(filteredSites);
                            resultsAdapter.notifyDataSetChanged();
                        });
                    }
                }
                Collections.sort(filteredSites, comparator);

                // Each name list is cleared even when the response lacks its key, so options from
                // an earlier response disappear.
                amenityNames.clear();
                if (result.has("amenities")) {
                    JSONArray amenities = result.getJSONArray("amenities");
                    for (int i = 0; i < amenities.length(); i++) {
                        String amenity = amenities.getString(i);
                        amenityNames.add(amenity);
                    }
                }
                amenitiesAdapter.setItems(amenityNames);

                districtNames.clear();
                if(result.has("districts")){
                    JSONArray districts = result.getJSONArray("districts");
                    for(int i=0; i<districts.length();i++){
                        String district = districts.getString(i);
                        districtNames.add(district);
                    }
                }
                districtsAdapter.setItems(districtNames);

                categoryNames.clear();
                if(result.has("categories")){
                    JSONArray categories = result.getJSONArray("categories");
                    for(int i=0; i<categories.length();i++){
                        String category = categories.getString(i);
                        categoryNames.add(category);
                    }
                }
                categoriesAdapter.setItems(categoryNames);

                // All view changes are posted to the UI thread through the activity and skipped
                // once the fragment is detached. The filter list heights are fixed after their
                // adapters are notified, and each label is hidden when its list is empty.
                if (getActivity() != null) {
                    getActivity().runOnUiThread(() -> {
                        loadingView.setVisibility(View.GONE);
                        noResultsView.setVisibility(View.GONE);
                        resultsList.setVisibility(View.VISIBLE);
                        priceRangeBar.setVisibility(View.VISIBLE);
                        amenitiesAdapter.notifyDataSetChanged();
                        districtsAdapter.notifyDataSetChanged();
                        categoriesAdapter.notifyDataSetChanged();
                        AppUtils.fixListViewHeight(amenitiesList);
                        AppUtils.fixListViewHeight(categoriesList);
                        AppUtils.fixListViewHeight(districtsList);
                        districtsLabel.setVisibility(districtNames.size()>0?View.VISIBLE:View.GONE);
                        amenitiesLabel.setVisibility(amenityNames.size()>0?View.VISIBLE:View.GONE);
                        categoriesLabel.setVisibility(categoryNames.size()>0?View.VISIBLE:View.GONE);
                        if(currencyText!=null&& currencySymbol !="")
                            currencyText.setText(currencySymbol);
                    });
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The sort mode, the filter selections, the slider range and, once received, the raw
        // response are saved so the screen can be rebuilt without searching again.
        outState.putInt("comparator", comparator.getSortMode());
        outState.putStringArray("amenities", amenitiesAdapter.getSelectedItems());
        outState.putStringArray("districts", districtsAdapter.getSelectedItems());
        outState.putStringArray("categories", categoriesAdapter.getSelectedItems());
        outState.putInt("minRange", priceRangeBar.getSelectedMinValue());
        outState.putInt("maxRange", priceRangeBar.getSelectedMaxValue());
        // Without a saved response restoreState returns early, so the sort mode and selections are
        // not restored either.
        if (searchResponse != null)
            outState.putString("searchResults", searchResponse.toString());
        super.onSaveInstanceState(outState);
    }

    /**
     * Does nothing unless a saved response exists. Otherwise it reapplies the response first,
     * because applyAvailability sets the slider range and rebuilds allSites. Then it puts back the
     * slider values, the sort mode with its button state and the filter selections, and
     * filterSites rebuilds the list on screen.
     */
    public void restoreState(Bundle savedInstanceState) {
        int minRange = savedInstanceState.getInt("minRange"),
                maxRange = savedInstanceState.getInt("maxRange"),
                comparatorMode = savedInstanceState.getInt("comparator");
        try {
            String savedResults = savedInstanceState.getString("searchResults");
            if (savedResults == null)
                return;
            searchResponse = new JSONObject(savedResults);
            applyAvailability(searchResponse);
            String[] selectedAmenities = savedInstanceState.getStringArray("amenities"),
                    selectedCategories = savedInstanceState.getStringArray("categories"),
                    selectedDistricts = savedInstanceState.getStringArray("districts");

            priceRangeBar.setSelectedMaxValue(maxRange);
            priceRangeBar.setSelectedMinValue(minRange);
            comparator.setSortMode(comparatorMode);
            // The button highlight follows the saved mode; an unknown mode leaves both buttons as
            // they are.
            if (comparatorMode == SiteComparator.DISTANCE_ASC || comparatorMode == SiteComparator.DISTANCE_DESC) {
                distanceSortButton.setActivated(true);
                priceSortButton.setActivated(false);
            } else if (comparatorMode == SiteComparator.PRICE_DESC || comparatorMode == SiteComparator.PRICE_ASC) {
                priceSortButton.setActivated(true);
                distanceSortButton.setActivated(false);
            }
            amenitiesAdapter.setSelectedItems(selectedAmenities);
            categoriesAdapter.setSelectedItems(selectedCategories);
            districtsAdapter.setSelectedItems(selectedDistricts);
            // The selections are read back from the adapters rather than taken from the saved
            // arrays.
            filterSites(amenitiesAdapter.getSelectedItems(), districtsAdapter.getSelectedItems(), categoriesAdapter.getSelectedItems());
            resultsAdapter.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // While the drawer is open, MainActivity.backPressCondition holds a callback that closes
        // the drawer, clears itself and returns false. Closing the drawer with the menu button
        // clears it as well.
        if(!AppUtils.isTablet()) {
            inflater.inflate(R.menu.menu_booking_filter, menu);
            LuFontIcon btn = (LuFontIcon) menu.findItem(R.id.booking_filter).getActionView();
            btn.setOnClickListener(v -> {
                if (drawerLayout.isDrawerOpen(filterOptionsLayout)) {
                    drawerLayout.closeDrawer(filterOptionsLayout);
                    MainActivity.backPressCondition = null;
                } else {
                    drawerLayout.openDrawer(filterOptionsLayout);
                    MainActivity.backPressCondition = (() -> {
                        drawerLayout.closeDrawer(filterOptionsLayout);
                        MainActivity.backPressCondition = null;
                        return false;
                    });
                }
            });
        }
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Orders UserSite objects by distance or by low price in either direction using Float.compare;
     * the mode can be changed between sorts.
     */
    class SiteComparator implements Comparator {

        /**
         * These values are written to the saved state bundle and compared when it is read back, so
         * changing them changes how saved modes are restored.
         */
        public static final int DISTANCE_ASC = 0,
                DISTANCE_DESC = 1,
                PRICE_DESC = 2,
                PRICE_ASC = 3;

        int sortMode = DISTANCE_ASC;

        SiteComparator(int sortMode) {
            this.sortMode = sortMode;
        }

        @Override
        public int compare(Object o1, Object o2) {
            // Both arguments are cast, so this comparator works only on lists of UserSite.
            return compareSites((UserSite) o1, (UserSite) o2);
        }

        // Any unknown mode sorts by ascending distance.
        public int compareSites(UserSite s1, UserSite s2) {
            switch (sortMode) {
                case DISTANCE_DESC:
                    // Descending modes swap the arguments; for example, distances 1.2 and 3.4 put
                    // 3.4 first.
                    return Float.compare(s2.getDistance(), s1.getDistance());
                case PRICE_DESC:
                    return Float.compare(s2.getLowPrice(), s1.getLowPrice());
                case PRICE_ASC:
                    return Float.compare(s1.getLowPrice(), s2.getLowPrice());
                case DISTANCE_ASC:
                default:
                    return Float.compare(s1.getDistance(), s2.getDistance());
            }
        }

        public void setSortMode(int sortingMode) {
            this.sortMode = sortingMode;
        }

        public int getSortMode() {
            return this.sortMode;
        }
    }
}
