/*
 * Post-stay screen that lists the sites the user has visited and starts a visit when a site is
 * tapped. A Login Key row is also shown when the current user's "poststay" feature allows it. The
 * fragment registers itself on the EventBus at the end of onCreateView and unregisters in
 * onDestroyView. While registered, TextHolder and NoDataEvent events re-enable the list.
 */
package unnamed;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zenlatia.MainApp;
import com.zenlatia.layout.MaxWidthRecyclerView;
import com.zenlatia.model.User;
import com.zenlatia.model.UserSite;
import com.zenlatia.seh.R;

import java.util.List;

public class PostStayFragment extends Fragment {

    private MaxWidthRecyclerView rvVisitedSites;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        // With no container, no view is created and the fragment does not register on the
        // EventBus.
        if (container == null) {
            return null;
        }

        View poststayLayout = inflater.inflate(
                R.layout.stub_poststay, container, false);


        final LinearLayout loginKey = (LinearLayout) poststayLayout.findViewById(R.id.ll_login_key);

        MainApp.getCurrentUser();
        // The adapter is built on the static User.sitesVisited list read at view creation.
        List<UserSite> sitesList = User.sitesVisited;
        final SiteAdapter sitesAdapter = new SiteAdapter(sitesList);

        // The "powered by" label appears only when the show_poweredby resource is exactly "true"
        // and the device is not a tablet.
        if (this.getString(R.string.show_poweredby).equals("true") && !AppUtils.isTablet()) {
            poststayLayout.findViewById(R.id.powered_by).setVisibility(View.VISIBLE);
        }

        rvVisitedSites = (MaxWidthRecyclerView) poststayLayout.findViewById(R.id.user_sites_visited);
        rvVisitedSites.setAdapter(sitesAdapter);

        // Taps start a visit only when the list is not in booking mode. The list is disabled
        // first, so a second tap cannot start another visit; it is enabled again when the screen
        // comes back or the login fails.
        if (!rvVisitedSites.getShowBook()) {
            sitesAdapter.setItemClickListener(view -> {
                TextView tvName = (TextView) view.findViewById(R.id.tvName);
                // The tapped row's name view carries the site key in its tag, trimmed before use,
                // and rows without a tag are ignored.
                if (rvVisitedSites.isEnabled() && tvName != null && tvName.getTag() != null) {
                    rvVisitedSites.setEnabled(false);
                    MainApp.getCurrentUser().startVisit(tvName.getTag().toString().trim(), "poststay");
                }
            });
        }

        // If access to Login Key feature is granted then make it available
        Boolean canLoginToKey = MainApp.getCurrentUser().accessFeatures.get("poststay") != null &&
                MainApp.getCurrentUser().accessFeatures.get("poststay").isActive() &&
                MainApp.getCurrentUser().accessFeatures.get("poststay").getExtras().getBoolean("visited+key", false);

        // The row is offered only if the "poststay" feature exists and is active, and its extras
        // set "visited+key" to true; a missing extra counts as false.
        if (canLoginToKey) {
            loginKey.setOnClickListener(v -> {
                TextValue textEvent = new TextValue("loginKey");
                EventBus.getDefault().post(textEvent);
            });

            loginKey.setVisibility(View.VISIBLE);

            // The activity must be an AppCompatActivity with a support action bar. The up arrow is
            // hidden and the title cleared only when the Login Key row is shown.
            ActionBar actionBar = ((AppCompatActivity) getActivity()).getSupportActionBar();
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setTitle("");
        }

        // Registration happens once per created view and is balanced by the unregister in
        // onDestroyView.
        EventBus.getDefault().register(this);
        return poststayLayout;
    }

    @Override
    public void onResume() {
        super.onResume();
        // rvVisitedSites is null if onCreateView returned early with no container.
        if (rvVisitedSites != null)
            rvVisitedSites.setEnabled(true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(TextHolder holder) {
        // Both handlers run on the main thread and re-enable the list so the user can tap a site
        // again.
        rvVisitedSites.setEnabled(true);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(NoDataEvent event) {
        rvVisitedSites.setEnabled(true);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

}
