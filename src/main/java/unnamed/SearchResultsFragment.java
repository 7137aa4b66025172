/*
 * Shows search results as a list that can grow page by page. It subscribes to SearchResult events
 * on the EventBus between onCreateView and onDestroyView. Each event either replaces the list
 * (page 0) or appends to it, then updates the hit count, the "no results" view and the show-more
 * footer. A query of two characters or fewer shows only the placeholder. Tapping a result pops
 * this fragment and opens the feature named in the row's tag, and the footer asks SearchHelper for
 * the next page.
 */
package unnamed;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlatia.seh.R;

import java.util.ArrayList;
import java.util.List;

public class SearchResultsFragment extends BaseFragment {

    private SearchResultAdapter adapter;
    private ListView resultsList;
    private LinearLayout placeholderView;
    private LinearLayout noResultsView;
    private TextView hitsCountView;

    /**
     * Starts empty; page-0 events replace it with the event's own list, and later pages append
     * into that same list object.
     */
    private List<SearchHit> results = new ArrayList<SearchHit>();
    private TextView showMoreView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Returns before registering with the bus, so no subscription is left for a view that was
        // never created.
        if (container == null) {
            return null;
        }

        // Register as event bus listener
        EventBus.getDefault().register(this);

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.portal_fragment_search_results, container, false);
        final Context context = view.getContext();

        // Attribute views
        resultsList = (ListView) view.findViewById(R.id.lvResults);
        hitsCountView = (TextView) view.findViewById(R.id.tvHitsNb);
        placeholderView = (LinearLayout) view.findViewById(R.id.llPlaceholder);
        noResultsView = (LinearLayout) view.findViewById(R.id.llNoResults);

        // Set list adapters
        adapter = new SearchResultAdapter(context, results);
        resultsList.setAdapter(adapter);

        // Add click handler on list items
        resultsList.setOnItemClickListener(new ListView.OnItemClickListener() {
            // Catch search action
            public void onItemClick(AdapterView<?> parent, View btn, final int position, final long id) {
                // The feature nickname is read from the row's view tags rather than from the
                // position, so the header row added below does not shift which result opens.
                final SearchResultAdapter.ViewHolder vHolder = (SearchResultAdapter.ViewHolder) btn.getTag();
                // Find feature from search result
                final String nickname = (String) vHolder.title.getTag();
                // Pops this fragment off the back stack before the feature opens.
                getFragmentManager().popBackStack();
                FeatureNavigator.openFeature(nickname);
            }
        });

        LayoutInflater inflater2 = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view2 = inflater2.inflate(R.layout.portal_fragment_search_results, container, false);

        // Add search results header
        resultsList.addHeaderView(new View(context));

        showMoreView = new TextView(context);
        showMoreView.setText(getString(R.string.welcome_search_showmore));
        showMoreView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        showMoreView.setTextSize(18);
        showMoreView.setPadding(20, 20, 20, 20);
        showMoreView.setClickable(true);
        showMoreView.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                Log.d("load more", "page: " + v.getTag().toString());
                // The tag is "page;query", so "2;paris" requests page 2 of "paris".
                String[] tagContent = v.getTag().toString().split(";");
                SearchHelper.search(tagContent[1], Integer.parseInt(tagContent[0]));
            }
        });

        // Hidden until a result arrives that has further pages.
        showMoreView.setVisibility(View.GONE);
        resultsList.addFooterView(showMoreView);

        resultsList.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                // Returns false so the list still handles the touch and scrolls.
                if(!v.hasFocus()) {
                    AppUtils.hideKeyboard(getActivity());
                }
                return false;
            }
        });

        return view;
    }


    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregister from event bus
        EventBus.getDefault().unregister(this);
    }

    @Subscribe
    public void onEvent(final SearchResult result) {
        if (getActivity() == null) {
            return;
        }
        // Bus events may arrive off the main thread, so all view changes run on the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Set searched results into the class variable so they can be used at a later time
                if(result.getPage() == 0)
                    results = result.getResults();
                else
                    for(int i = 0; i < result.getResults().size(); i++)
                        results.add(result.getResults().get(i));

                // Queries need at least three characters before results are shown.
                if (result.getQuery().length() > 2) {
                    // Hide placeholder
                    placeholderView.setVisibility(View.GONE);
                    if (result.getTotalHits() == 0) {

                        // Hide list and show 'No results' message
                        resultsList.setVisibility(View.GONE);
                        hitsCountView.setVisibility(View.GONE);
                        noResultsView.setVisibility(View.VISIBLE);
                    } else {
                        int currPage = result.getPage();
                        // Page numbers start at 0, so with 3 pages, page 1 sets the tag to
                        // "2;query" and page 2 hides the footer.
                        if(currPage >= result.getPageCount() - 1)
                            showMoreView.setVisibility(View.GONE);
                        else {
                            showMoreView.setTag((currPage + 1) + ";" + result.getQuery());
                            showMoreView.setVisibility(View.VISIBLE);
                        }

                        // Set number of results
                        String resultsLabel = result.getTotalHits() + " ";
                        // Zero hits is handled above, so the singular label here only covers
                        // exactly one hit.
                        if (result.getTotalHits() > 1) {
                            resultsLabel += getString(R.string.welcome_search_results_plural);
                        } else {
                            resultsLabel += getString(R.string.welcome_search_results_singular);
                        }
                        hitsCountView.setText(resultsLabel);

                        // Show results
                        resultsList.setVisibility(View.VISIBLE);
                        hitsCountView.setVisibility(View.VISIBLE);
                        noResultsView.setVisibility(View.GONE);
                    }

                    // Update search results
                    adapter.setResults(results);
                    adapter.notifyDataSetChanged();
                } else {
                    // Show placeholder
                    placeholderView.setVisibility(View.VISIBLE);
                    noResultsView.setVisibility(View.GONE);
                    hitsCountView.setVisibility(View.GONE);
                    resultsList.setVisibility(View.GONE);
                }
            }
        });
    }
}
