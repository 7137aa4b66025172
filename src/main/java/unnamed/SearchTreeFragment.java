/*
 * Shows a paged tree of search choices built from the current user's search tree, plus a results
 * list that takes the pager's place when shown. It also installs a back handler on the main
 * activity. The adapter's breadcrumbs list holds one title per level, and its last entry is the
 * toolbar title that back navigation restores.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zenlatia.MainApp;
import com.zenlatia.layout.NoSwipeViewPager;
import com.zenlatia.seh.R;
import com.zenlatia.ui.MainActivity;

import java.util.Map;

public class SearchTreeFragment extends Fragment {
    private NoSwipeViewPager pager;
    private ListView resultsList;
    private SearchTreePagerAdapter searchTreeAdapter;
    private LinearLayout searchTreeLayout;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With no container there is nothing to attach to, so no view is built and the back
        // handler is not installed.
        if (container == null) {
            return null;
        }
        else{
            AppServices.getInstance().logger.log(3, "searchTree", "ok");
            View v =  inflater.inflate(R.layout.stub_search_tree, container, false);
            pager = (NoSwipeViewPager)v.findViewById(R.id.no_swipe_view_pager);
            resultsList = (ListView)v.findViewById(R.id.lv_results);
            searchTreeLayout = (LinearLayout)v.findViewById(R.id.ll_search_tree);

            if(getString(R.string.show_poweredby).equals("true") && !AppUtils.isTablet()) {
                v.findViewById(R.id.powered_by).setVisibility(View.VISIBLE);
            }

            /**
             * back button management
             */
            MainActivity.backPressCondition = () -> {
                // Each back press undoes one step and returns false. It hides the results list if
                // shown; otherwise it moves one page back and drops the last breadcrumb. Only on
                // the first page with no results does it clear itself and return true.
                if(resultsList.getVisibility() == View.VISIBLE){
                    resultsList.setVisibility(View.GONE);
                    pager.setVisibility(View.VISIBLE);
                    searchTreeLayout.setVisibility(View.VISIBLE);
                    ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(searchTreeAdapter.breadcrumbs.get(searchTreeAdapter.breadcrumbs.size()-1));
                    ToolbarHelper.animateTitleIn(MainActivity.toolbar, 1);
                } else if (pager.getCurrentItem() > 0) {
                    pager.setCurrentItem(pager.getCurrentItem() - 1);
                    searchTreeAdapter.breadcrumbs.remove(searchTreeAdapter.breadcrumbs.size() - 1);
                    ((AppCompatActivity)getActivity()).getSupportActionBar().setTitle(searchTreeAdapter.breadcrumbs.get(searchTreeAdapter.breadcrumbs.size()-1));
                    ToolbarHelper.animateTitleIn(MainActivity.toolbar, 1);
                    // The up arrow is turned off once the pager is on its first page and the
                    // fragment back stack holds fewer than two entries.
                    if(getActivity().getSupportFragmentManager().getBackStackEntryCount() < 2 && pager.getCurrentItem() == 0){
                        ((AppCompatActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(false);
                    }
                } else {
                    MainActivity.backPressCondition = null;
                    return true;
                }
                return false;
            };

            Object trees = SearchTreePagerAdapter.trees;
            Map<String, Object> rootTree = MainApp.getCurrentUser().searchTree;
            searchTreeAdapter = new SearchTreePagerAdapter(rootTree, pager, resultsList, searchTreeLayout, getContext());

            pager.setAdapter(searchTreeAdapter);
            // The root title is added as the first breadcrumb right after the adapter is created,
            // so the back handler's last-breadcrumb lookups find an entry.
            searchTreeAdapter.breadcrumbs.add(getResources().getString(R.string.title_activity_tree));
            return v;}
    }
}
