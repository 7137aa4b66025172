/*
 * Shows a nested map as a drill-down list spread over pager pages, one page per depth level. The
 * constructor fills level 0 from the map's top entries and makes an empty list for each deeper
 * level; each item keeps either its child map as JSON text or a leaf value as text. Tapping an
 * item whose value contains "{" parses it into the next level's list and moves the pager forward;
 * tapping any other item passes the value as a tree id to loadTree. loadTree posts it with the
 * user's auth, stores the parsed sites in the static results list and swaps the pager and search
 * container for the result list. Pages are inflated once per position and cached.
 */
package unnamed;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.zenlatia.MainApp;
import com.zenlatia.layout.NoSwipeViewPager;
import com.zenlatia.model.TreeItem;
import com.zenlatia.model.User;
import com.zenlatia.model.UserSite;
import com.zenlatia.seh.R;
import com.zenlatia.ui.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SearchTreePagerAdapter extends PagerAdapter {
    private Context context;
    /**
     * Inflated page per position; entries are never removed because destroyItem does nothing.
     */
    private HashMap<Integer, Object> views = new HashMap<>();
    /**
     * Static, so it is shared by all instances; each search response replaces it as a whole.
     */
    private static List<UserSite> results = new ArrayList<>();
    private SearchSiteAdapter resultAdapter;
    private NoSwipeViewPager pager;
    private ListView resultList;
    private LinearLayout searchContainer;
    private final Object lock = new Object();

    public List<String> breadcrumbs = new ArrayList<>();
    public HashMap<Integer, List<TreeItem>> levels = new HashMap<>();
    /**
     * One list adapter per level, indexed by page position; static, and recreated by each
     * constructor call that has data.
     */
    public static TreeItemAdapter[] trees;
    /**
     * Points at the list of the most recently inflated page only.
     */
    public ListView treeList;

    public SearchTreePagerAdapter(Map<String, Object> data, NoSwipeViewPager pager, ListView resultList, LinearLayout searchContainer, Context context) {
        this.context = context;
        this.pager = pager;
        this.resultList = resultList;
        this.searchContainer = searchContainer;

        List<TreeItem> items = new ArrayList<>();

        if (data != null) {
            // first level comes from the given data //
            for(Map.Entry<String, Object> entry : data.entrySet()) {
                // Map values become JSON text so the click handler can tell branches from leaves;
                // other values use toString. Example: "France" mapped to {"Paris": "t1"} becomes
                // TreeItem("France", "{\"Paris\":\"t1\"}"), while "Paris" mapped to "t1" becomes
                // TreeItem("Paris", "t1").
                items.add(new TreeItem(entry.getKey(), entry.getValue() instanceof Map ? new JSONObject((Map<?, ?>) entry.getValue()).toString() : entry.getValue().toString()));
            }

            // we put it in first position //
            levels.put(0, items);

            // add all the remaining levels as an empty array //
            for (int i=1; i<depth(data); i++) {
                // depth(data) for {"France": {"Paris": "t1"}} is 2, so this adds level 1 and
                // levels holds keys 0 and 1; an empty map gives depth 1 and only level 0.
                levels.put(i, new ArrayList<>());
            }

            // Sized to the level count so trees[i] matches pager page i.
            trees = new TreeItemAdapter[levels.size()];

            resultAdapter = new SearchSiteAdapter(new ArrayList<>());
            resultList.setAdapter(resultAdapter);
            // Each result row's name tag holds the site key, which starts a visit for the current
            // user.
            resultList.setOnItemClickListener((AdapterView<?> parent, View view, int position, long id) -> {
                SearchSiteAdapter.SearchSiteHolder sh = (SearchSiteAdapter.SearchSiteHolder) view.getTag();
                User user = MainApp.getCurrentUser();
                user.startVisit(sh.name.getTag().toString(), "current");
            });
        }
    }

    /** Levels below and including this node: 0 for a leaf (a tree id), 1 + the deepest child for a map. */
    private static int depth(Object node) {
        int d = 0;
        // Example: for {"a": {"b": "t1"}, "c": "t2"}, depth("t1") is 0, depth({"b": "t1"}) is 1
        // and the outer map gives 2.
        if (node instanceof Map) for (Object child : ((Map<?, ?>) node).values()) d = Math.max(d, depth(child));
        return node instanceof Map ? d + 1 : 0;
    }

    @Override
    public int getCount() {
        // The page count is fixed by the levels built in the constructor; without data it is 0.
        return levels.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        return view == (View) object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        // Cached views are returned without being added to the container again, which works only
        // because destroyItem never removes them.
        if (views.containsKey(position)) {
            return views.get(position);
        } else {
            LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = layoutInflater.inflate(R.layout.search_tree, null);
            treeList = view.findViewById(R.id.lv_search_tree);
            // The adapter wraps the level's own list object, so a later clear and refill of that
            // list appears after notifyDataSetChanged.
            trees[position] = new TreeItemAdapter(levels.get(position));
            treeList.setAdapter(trees[position]);
            treeList.setOnItemClickListener((AdapterView<?> parent, View v, int i, long l) -> {
                TreeItemAdapter.TreeItemHolder tih = (TreeItemAdapter.TreeItemHolder) v.getTag();
                // The name view's tag holds the item's value: JSON text for a branch or a tree id
                // for a leaf.
                String val = (String)tih.name.getTag();

                // Navigate through the tree //
                ActionBar actionBar = ((AppCompatActivity)MainActivity.currentActivity).getSupportActionBar();
                actionBar.setTitle(tih.name.getText());
                ToolbarHelper.animateTitleIn(MainActivity.toolbar, 2);

                // If we don't have a dict, we discovered the tree and we can search the results //
                if (!val.contains("{")) {
                    // the value is the tree id used for the search //
                    loadTree(val);
                } else {
                    // Each step into a branch appends its label; nothing in this class removes
                    // entries.
                    breadcrumbs.add(tih.name.getText().toString());

                    // Targets the level after the page currently shown; depth makes sure a level
                    // exists below any item built from a map. The existing list is cleared and
                    // refilled in place because its adapter holds the same object.
                    List<TreeItem> subItems = levels.get(pager.getCurrentItem() + 1);
                    subItems.clear();

                    JSONObject json = null;
                    try {
                        json = new JSONObject(val);
                        Iterator<String> keys = json.keys();

                        while(keys.hasNext()) {
                            String key = keys.next();
                            subItems.add(new TreeItem(key, json.get(key).toString()));
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    // Refilling is done before the page change to avoid having an empty list displayed to the user. //
                    levels.put(pager.getCurrentItem() + 1, subItems);
                    trees[pager.getCurrentItem() + 1].setItems(levels.get(pager.getCurrentItem() + 1));
                    trees[pager.getCurrentItem() + 1].notifyDataSetChanged();
                    pager.setCurrentItem(pager.getCurrentItem() + 1);

                    // show the "up" button on the toolbar //
                    ((AppCompatActivity)MainActivity.currentActivity).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                }
            });
            container.addView(view, 0);
            views.put(position, view);
            return view;
        }
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

    }

    /**
     * Sends {"auth": ..., "tree": tree} as a JSON body to searchTree asynchronously; the method
     * returns before any response arrives.
     */
    private void loadTree(String tree) {
        AppServices.getInstance().logger.log(3, "searchTree", "ok");
        JSONObject params = new JSONObject();
        try {
            params.put("auth", MainApp.getCurrentUser().getAuth());
            params.put("tree", tree);
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), params.toString());

            Call<ResponseBody> call = MainApp.luApi.searchTree(body);
            call.enqueue(new Callback<ResponseBody>() {
                @Override
                public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                    JSONObject result = AppUtils.parseJsonResponse(response);

                    try {
                        // A response without a "results" array throws here and is only printed, so
                        // the screen stays on the tree.
                        JSONArray resultsArray = result.getJSONArray("results");

                        // Holds the adapter's lock while the previous list is cleared and the
                        // reference is replaced by the newly parsed sites.
                        synchronized(lock) {
                            SearchTreePagerAdapter.results.clear();
                            SearchTreePagerAdapter.results = UserSiteParser.parseUserSites(resultsArray, MainApp.brandProvider);
                        }

                        // View changes are posted to the current activity's UI thread; the result
                        // list replaces both the pager and the search container.
                        MainActivity.currentActivity.runOnUiThread(() -> {
                            SearchTreePagerAdapter.this.resultAdapter.setSites(SearchTreePagerAdapter.results);
                            SearchTreePagerAdapter.this.resultAdapter.notifyDataSetChanged();
                            SearchTreePagerAdapter.this.pager.setVisibility(View.GONE);
                            SearchTreePagerAdapter.this.searchContainer.setVisibility(View.GONE);
                            SearchTreePagerAdapter.this.resultList.setVisibility(View.VISIBLE);
                        });

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

                @Override
                public void onFailure(Call<ResponseBody> call, Throwable t) {

                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
