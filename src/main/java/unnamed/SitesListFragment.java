/*
 * Lists the current user's sites in a RecyclerView and may add a powered-by view and a centered
 * notice to the root view. When booking_engine is "false", tapping a site whose name view carries
 * a non-empty tag starts a visit there.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.TextView;

import com.zenlatia.MainApp;
import com.zenlatia.model.UserSite;
import com.zenlatia.seh.R;

import java.util.List;

public class SitesListFragment extends Fragment {

    public SiteAdapter sitesAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // No container means no view is built and null is returned.
        if (container == null) {
            return null;
        }
        View v = inflater.inflate(R.layout.stub_sites_list, container, false);
        final RecyclerView usersSitesList = (RecyclerView) v.findViewById(R.id.user_sites_list);

        List<UserSite> sitesList = MainApp.getCurrentUser().sitesList;
        sitesAdapter = new SiteAdapter(sitesList);

        if(getString(R.string.show_poweredby).equals("true") && (!AppUtils.isTablet() || getString(R.string.app_code).equals("tiara"))) {
            // The powered-by layout is inflated straight into the root view; on tablets it appears
            // only for one specific app code.
            inflater.inflate(R.layout.powered_by, (ViewGroup) v, true).findViewById(R.id.powered_by).setVisibility(View.VISIBLE);
        }

        // An empty list_uncomplete string skips the notice; otherwise a 14sp centered text view
        // with 20-pixel padding is appended as the root's last child.
        if (getString(R.string.list_uncomplete).length() > 0) {
            Context context = this.getContext();
            TextView textView = new TextView(context);
            AbsListView.LayoutParams params = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    AbsListView.LayoutParams.WRAP_CONTENT);
            textView.setText(getString(R.string.list_uncomplete));
            textView.setTextColor(getResources().getColor(R.color.main_text_color));
            textView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            textView.setLayoutParams(params);
            textView.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL );
            textView.setPadding(20,20,20,20);
            ((ViewGroup) v).addView(textView);
        }

        usersSitesList.setAdapter(sitesAdapter);
        // Fixed size tells the RecyclerView that adapter content changes do not alter its own
        // size, so it can skip a full relayout for them.
        usersSitesList.setHasFixedSize(true);

        if(getString(R.string.booking_engine).equals("false")) {
            sitesAdapter.setItemClickListener(onClickView -> {
                TextView tvName = (TextView) onClickView.findViewById(R.id.tvName);
                if (tvName != null && tvName.getTag() != null && !"".equals(tvName.getTag())) {
                    // The site key comes from the name view's tag, trimmed; the list is disabled
                    // before the visit starts.
                    usersSitesList.setEnabled(false);
                    MainApp.getCurrentUser().startVisit(tvName.getTag().toString().trim(), "current");
                }
            });
        }
        return v;
    }
}
