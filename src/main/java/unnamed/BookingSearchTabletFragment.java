/*
 * Hosts the tablet booking screen: a search form fragment beside a results fragment, with buttons
 * that show or hide the form. Search requests arrive as EventBus BundleHolder events. onEvent
 * turns each bundle's criteria into the availability JSON body and passes it to the results
 * fragment's requestAvailability. The instance registers with EventBus when it inflates its view,
 * unregisters in onDestroyView and publishes itself through the static currentInstance.
 */
package unnamed;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.zenlatia.MainApp;
import com.zenlatia.model.User;
import com.zenlatia.seh.R;
import com.zenlatia.ui.MainActivity;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookingSearchTabletFragment extends Fragment {
    private View rootView;
    private Button showFiltersButton;
    /**
     * The containers are held through weak references and read with get() when an event or a click
     * arrives.
     */
    private WeakReference<View> searchContainer, resultsContainer, placeholderContainer;
    private BookingSearchResultFragment resultsFragment;
    public static Fragment currentInstance;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        if(savedInstanceState!=null)
            restoreState(savedInstanceState);
    }

    /**
     * Swaps the placeholder for the results area, builds the same request body the phone results
     * screen builds from its arguments, and shows the filters button. resultsFragment has to exist
     * from onCreateView before any event arrives.
     */
    @Subscribe
    public void onEvent(BundleHolder args){
        Bundle bundle = args.getBundle();

        resultsContainer.get().setVisibility(View.VISIBLE);
        placeholderContainer.get().setVisibility(View.GONE);

        SimpleDateFormat inputFormat = new SimpleDateFormat("yyyyMMdd", Locale.getDefault());
        SimpleDateFormat outputFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Date startDate = null;
        Date endDate = null;
        try {
            startDate = inputFormat.parse(bundle.getString("startDate"));
            endDate = inputFormat.parse(bundle.getString("endDate"));
        } catch (ParseException e) {
            e.printStackTrace();
        }

        JSONObject json = new JSONObject();
        try {
            MainApp.getCurrentUser();
            json.put("auth", User.getAuth());
            json.put("start_date", outputFormat.format(startDate));
            json.put("end_date", outputFormat.format(endDate));
            json.put("adults", bundle.getInt("adults"));
            JSONArray children = new JSONArray();
            String childrenAges[] = bundle.getStringArray("childrenAges");
            for (int i = 0; i < childrenAges.length; i++)
                children.put(childrenAges[i]);
            json.put("children", children);
            json.put("latitude", bundle.getDouble("latitude"));
            json.put("longitude", bundle.getDouble("longitude"));
            json.put("coupon", bundle.getString("coupon"));

        } catch (JSONException e) {
            e.printStackTrace();
        }
        resultsFragment.requestAvailability(json);
        showFiltersButton.setVisibility(View.VISIBLE);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reuse the existing view only while it is still attached to a parent
        if (rootView != null && rootView.getParent() != null) {
            ((ViewGroup) rootView.getParent()).removeView(rootView);
            return rootView;
        }
        currentInstance = this;
        // Registering here is paired with unregistering in onDestroyView.
        EventBus.getDefault().register(this);
        View root = inflater.inflate(R.layout.fragment_booking_search_tablet, container, false);
        showFiltersButton = (Button) root.findViewById(R.id.btnShowBookingFilters);
        searchContainer = new WeakReference<>(root.findViewById(R.id.fragmentBookingSearch));
        resultsContainer = new WeakReference<>(root.findViewById(R.id.fragmentBookingSearchResults));
        placeholderContainer = new WeakReference<>(root.findViewById(R.id.placeholderBookingSearchResults));
        // Both child fragments go through MainActivity's current fragment manager: the search form
        // into its container here, and the results fragment below.
        MainActivity.currentFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.left_to_right, R.anim.go_left, R.anim.go_right, R.anim.right_to_left)
                .add(R.id.fragmentBookingSearch, new BookingSearchFragment()).commitAllowingStateLoss();

        Button showBookingSearch = (Button) root.findViewById(R.id.btnShowBookingSearch);
        showBookingSearch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchContainer.get().setVisibility(View.VISIBLE);
            }
        });

        showFiltersButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hiding the search form leaves the results area visible; the show-search button
                // brings the form back.
                searchContainer.get().setVisibility(View.GONE);
            }
        });

        resultsFragment = new BookingSearchResultFragment();
        MainActivity.currentFragmentManager()
                .beginTransaction()
                .add(R.id.fragmentBookingSearchResults, resultsFragment)
                .commitAllowingStateLoss();
        rootView = root;
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    public void restoreState(Bundle savedInstanceState){

    }
}
