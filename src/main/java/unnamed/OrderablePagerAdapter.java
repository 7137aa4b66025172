/*
 * Drives a paged drill-down through a category tree held in one JSON object. Its "root" array
 * lists the top-level items, and each other key is an item id whose array lists that item's
 * children. Each pager page is one depth level, backed by a list in itemsByLevel and an
 * OrderableAdapter in adaptersByLevel. Both are static, so all instances and the click handlers
 * share them. Clicking an item with children refills the next level and moves the pager forward; a
 * leaf item opens a details dialog on tablets, or on phones calls the host listener or shows an
 * offline message.
 */
package unnamed;

import com.zenlatia.portal.fragment.*;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlatia.MainApp;
import com.zenlatia.layout.NoSwipeViewPager;
import com.zenlatia.layout.OrderableBreadCrumb;
import com.zenlatia.model.UserVisit;
import com.zenlatia.portal.HashMapListParcelable;
import com.zenlatia.portal.PortalActivityMain;
import com.zenlatia.portal.model.OrderableItem;
import com.zenlatia.seh.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adapter for each views of the Orderable tree.
 */
public class OrderablePagerAdapter extends PagerAdapter {

    private JSONObject tree;
    private NoSwipeViewPager pager;
    private Activity activity;
    private String currency;

    /**
     * The constructor creates keys 0 to 4, giving five levels; getCount reports this map's size.
     */
    public static HashMap<Integer, List<OrderableItem>> itemsByLevel = new HashMap<Integer, List<OrderableItem>>();
    /**
     * There is one slot per level, filled in instantiateItem, so a level's adapter exists only
     * once its page has been built.
     */
    public static OrderableAdapter[] adaptersByLevel;
    private static OrderableBreadCrumb breadCrumb;
    private static String instructions;
    /**
     * Views stay in this cache after destroyItem, so a page that comes back is re-attached rather
     * than inflated again.
     */
    private HashMap<Integer, Object> instantiatedViews = new HashMap<Integer, Object>();
    private static int currentLevel;
    private OnFinalItemSelectedListener finalItemListener;
    private static OrderableFragment host;

    /**
     * The host must implement OnFinalItemSelectedListener, or construction fails with
     * ClassCastException. breadCrumb, instructions and host are stored statically, so each new
     * instance replaces them.
     */
    public OrderablePagerAdapter(JSONObject tree, NoSwipeViewPager pager, String currency, Activity activity, OrderableFragment host, OrderableBreadCrumb breadCrumb, String instructions) {

        this.activity = activity;
        this.tree = tree;
        this.pager = pager;
        this.currency = currency;
        OrderablePagerAdapter.breadCrumb = breadCrumb;
        OrderablePagerAdapter.instructions = instructions;

        if (host instanceof OnFinalItemSelectedListener) {
            this.finalItemListener = (OnFinalItemSelectedListener) host;
        } else {
            throw new ClassCastException(host.toString()
                    + " must implement OrderablePager.onFinalItemSelectedListener");
        }
        OrderablePagerAdapter.host = host;


        List<OrderableItem> orderableItems = new ArrayList<OrderableItem>();

        // A malformed entry ends parsing early: items read before it stay at level 0, and the
        // error is only logged. A non-numeric id throws NumberFormatException, which is not caught
        // here.
        try {
            JSONArray rootList = tree.getJSONArray("root");
            for (int i = 0; i < rootList.length(); i++) {
                JSONObject currentObject = rootList.getJSONObject(i);
                // Each entry needs the string fields id, name, price, description and icon; the
                // icon URL passes through AppUtils.replaceCropSize before use.
                orderableItems.add(new OrderableItem(Integer.parseInt(currentObject.getString("id")), currentObject.getString("name"), currentObject.getString("price"), currentObject.getString("description"), AppUtils.replaceCropSize(this.activity, currentObject.getString("icon"))));
            }

        } catch (JSONException e) {
            Log.d("malformed json", "error");
        }
        itemsByLevel.put(0, orderableItems);

        // Deeper levels start empty and are later cleared and refilled in place when a parent item
        // is clicked.
        itemsByLevel.put(1, new ArrayList<OrderableItem>());
        itemsByLevel.put(2, new ArrayList<OrderableItem>());
        itemsByLevel.put(3, new ArrayList<OrderableItem>());
        itemsByLevel.put(4, new ArrayList<OrderableItem>());
        adaptersByLevel = new OrderableAdapter[5];

        currentLevel = 0;

        if (AppUtils.isTablet()) {
            // Returning to the first page hides and empties the breadcrumb and shows the
            // instructions text; any deeper page does the reverse.
            this.pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrollStateChanged(int position) {
                }

                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                }

                @Override
                public void onPageSelected(int position) {
                    if (position == 0) {
                        OrderablePagerAdapter.breadCrumb.setVisibility(View.GONE);
                        OrderablePagerAdapter.breadCrumb.clearElements();
                        OrderablePagerAdapter.host.getActivity().findViewById(R.id.tvInstructions).setVisibility(View.VISIBLE);
                    } else {
                        OrderablePagerAdapter.breadCrumb.setVisibility(View.VISIBLE);
                        OrderablePagerAdapter.host.getActivity().findViewById(R.id.tvInstructions).setVisibility(View.GONE);
                    }

                    currentLevel = position;
                }
            });

            // A limit of 10 covers all five levels, so every page and its adapter stay built on
            // tablets. The click handler depends on the next level's adapter existing.
            this.pager.setOffscreenPageLimit(10);


            // A breadcrumb category index maps straight to a pager position, e.g. index 1 jumps
            // back to the first sub-level.
            OrderablePagerAdapter.breadCrumb.setOnCategoryClickListener(new OnCategoryClickListener() {
                @Override
                public void onCategoryClick(int index) {
                    pager.setCurrentItem(index);
                }
            });

            // Tapping the breadcrumb's root element empties the trail and returns to page 0.
            OrderablePagerAdapter.breadCrumb.findViewById(R.id.fiOrderableRoot).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OrderablePagerAdapter.breadCrumb.clearElements();
                    pager.setCurrentItem(0);
                }
            });
        }
    }

    @Override
    public int getCount() {
        return itemsByLevel.size();
    }

    @Override
    public boolean isViewFromObject(View arg0, Object arg1) {
        // The object returned by instantiateItem is the page view itself, so the two are compared
        // directly.
        return (arg0 == (View) arg1);
    }

    /**
     * Builds the list of one level of the tree.
     */
    @Override
    public Object instantiateItem(final ViewGroup container, int position) {

        // destroyItem detaches the view but leaves it cached, so a cached view with no parent is
        // attached again before it is returned.
        if (instantiatedViews.containsKey(position)) {
            View cachedView = (View) instantiatedViews.get(position);
            if (cachedView.getParent() == null) {
                container.addView(cachedView, 0);
            }
            return cachedView;
        }

        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = null;

        view = inflater.inflate(R.layout.portal_adapter_orderable_tree, null);
        AbsListView lv;
        // Tablets show a grid and phones a list, both under the same view id. Both are
        // AbsListView, so the adapter and click code below is shared.
        if (AppUtils.isTablet()) {
            lv = (GridView) view.findViewById(R.id.lv_orderableItems);
        } else {
            lv = (ListView) view.findViewById(R.id.lv_orderableItems);
            // The instructions footer appears only under the phone root list, and only when the
            // text is non-empty; the last argument makes it unselectable.
            if (position == 0 && instructions.length() > 0) {
                TextView footerTextView = new TextView(activity);
                footerTextView.setText(instructions);
                footerTextView.setPadding(10, 10, 10, 10);
                footerTextView.setGravity(17); // center
                ListView lvOrderables = (ListView) view.findViewById(R.id.lv_orderableItems);
                lvOrderables.addFooterView(footerTextView, "instructions", false);
            }
        }

        // Each build of a page creates a fresh adapter over the level's shared list, so later
        // setItems and notifyDataSetChanged calls on this slot reach the visible list.
        adaptersByLevel[position] = new OrderableAdapter(itemsByLevel.get(position), this.currency);
        lv.setAdapter(adaptersByLevel[position]);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int position, long id) {

                // This position is the row in the clicked list, not the page; the level is taken
                // from pager.getCurrentItem().
                OrderableItem selectedItem = (OrderableItem) parent
                        .getItemAtPosition(position);
                int id_item = selectedItem.getId();
                // An item has children when the tree has a key equal to its id. For example,
                // clicking id 12 on page 0 reads tree["12"] into level 1 and moves the pager to
                // page 1.
                try {

                    // this item is not a final one: add it to the breadcrumb &
                    // get the next level
                    if (tree.has(String.valueOf(id_item))) {

                        if (breadCrumb != null) {
                            breadCrumb.addElement(selectedItem.getName(), id_item, activity.getLayoutInflater());
                        }
                        // The next level's list is cleared and refilled in place, so the adapter
                        // already holding it sees the new rows. This needs that level's adapter to
                        // exist; on phones it does, because ViewPager keeps the page next to the
                        // current one built.
                        List<OrderableItem> items = itemsByLevel.get(pager.getCurrentItem() + 1);
                        items.clear();

                        JSONArray subItems = tree.getJSONArray(String
                                .valueOf(id_item));

                        for (int i = 0; i < subItems.length(); i++) {
                            JSONObject currentObject = subItems.getJSONObject(i);
                            items.add(new OrderableItem(Integer.parseInt(currentObject.getString("id")), currentObject.getString("name"), currentObject.getString("price"), currentObject.getString("description"), AppUtils.replaceCropSize(activity, currentObject.getString("icon"))));
                        }
                        itemsByLevel.put(pager.getCurrentItem() + 1, items);

                        adaptersByLevel[pager.getCurrentItem() + 1].setItems(itemsByLevel.get(pager.getCurrentItem() + 1));
                        adaptersByLevel[pager.getCurrentItem() + 1].notifyDataSetChanged();
                        // host.pageNames is indexed by level, so its length must cover every level
                        // that is reached.
                        host.pageNames[pager.getCurrentItem() + 1] = selectedItem.getName();
                        // The pager moves only after the list, adapter and page name are set, so
                        // the new page shows its data at once.
                        pager.setCurrentItem(pager.getCurrentItem() + 1);

                    } else {

                        if (AppUtils.isTablet()) {

                            // On tablets a leaf item opens a details dialog. The price arrives
                            // already prefixed with the currency, and notBookable follows the
                            // host's offline state.
                            OrderableDetailsDialog orderableDetailsFragment = new OrderableDetailsDialog();

                            Bundle args = new Bundle();
                            args.putInt("id", id_item);
                            args.putString("title", selectedItem.getName());
                            args.putString("cover", selectedItem.getIcon());
                            args.putString("description", selectedItem.getDescription());
                            args.putString("price", currency + selectedItem.getPrice());
                            args.putBoolean("notBookable", host.isOffline());
                            orderableDetailsFragment.setArguments(args);
                            orderableDetailsFragment.setAddToCartListener(host);
                            MainApp.getCurrentUser().getVisit();
                            // The light theme selects Theme_Dialog; any other theme value selects
                            // Theme_Dialog_Alt.
                            int theme = "light".equals(UserVisit.hotelDatas.get("theme")) ? R.style.Theme_Dialog : R.style.Theme_Dialog_Alt;
                            orderableDetailsFragment.setStyle(DialogFragment.STYLE_NO_TITLE, theme);
                            orderableDetailsFragment.show(PortalActivityMain.getPortalFragmentManager(),
                                    "orderable_details");
                        } else {
                            if (!host.isOffline()) {
                                // On phones an online leaf item goes to the host with next screen
                                // 1; when offline, only a message dialog is shown.
                                finalItemListener.onFinalItemSelected(id_item, 1);
                            } else {
                                DialogFragment orderingNotAvailableDialog =
                                        MessageDialogFragment.newInstance(
                                                MainApp.getInstance().getString(R.string.orderable_title_offline),
                                                MainApp.getInstance().getString(R.string.orderable_label_offline),
                                                false
                                        );
                                orderingNotAvailableDialog.show(PortalActivityMain.fragmentActivity.getSupportFragmentManager(), "dialog_not_available");

                            }

                        }

                    }

                } catch (JSONException e) {
                    // After a JSONException the pager stays where it is, and rows already added to
                    // the next level remain.
                    e.printStackTrace();
                }
            }
        });

        // Attaching is posted through runOnUiThread. When instantiateItem already runs on the UI
        // thread, that call executes at once, so the view is attached and cached before it is
        // returned.
        class AddViewRunnable implements Runnable {

            ViewGroup container;
            View view;
            int position;

            AddViewRunnable(ViewGroup container, View view, int position) {
                this.container = container;
                this.view = view;
                this.position = position;
            }

            @Override
            public void run() {
                ((ViewPager) container).addView(view, 0);
                instantiatedViews.put(position, view);
            }
        }

        activity.runOnUiThread(new AddViewRunnable(container, view, position));


        return view;
    }

    /**
     * Removal only detaches the view; the cached copy stays in instantiatedViews for reuse.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        ((ViewPager) container).removeView((View) object);
    }

    @Override
    public void restoreState(Parcelable state, ClassLoader loader) {

        // Expects the HashMapListParcelable produced by saveState; each restored list replaces the
        // one stored for its level.
        HashMap<Integer, List<Parcelable>> parcelableLists = ((HashMapListParcelable) state).getParcelableLists();
        Iterator it = parcelableLists.keySet().iterator();
        while (it.hasNext()) {
            Integer position = (Integer) it.next();
            List<OrderableItem> resultItems = new ArrayList<OrderableItem>();
            for (Parcelable result : parcelableLists.get(position)) {
                OrderableItem item = (OrderableItem) result;
                resultItems.add(item);
            }
            itemsByLevel.put(position, resultItems);
        }
    }

    @Override
    public Parcelable saveState() {
        // Every level, including empty ones, is copied into a Parcelable list keyed by level, so
        // restoreState can rebuild the same map.
        HashMap<Integer, List<Parcelable>> parcelableLists = new HashMap<Integer, List<Parcelable>>();
        Iterator it = itemsByLevel.keySet().iterator();
        while (it.hasNext()) {
            Integer position = (Integer) it.next();
            List<Parcelable> parcelableItems = new ArrayList<Parcelable>();
            for (OrderableItem result : itemsByLevel.get(position)) {
                parcelableItems.add(result);
            }
            parcelableLists.put(position, parcelableItems);
        }
        return new HashMapListParcelable(parcelableLists);
    }

    /**
     * Notified when a final item has been selected:
     * item ID is passed to launch the next process.
     */
    public interface OnFinalItemSelectedListener {
        /**
         * This adapter always passes 1 as nextScreen.
         */
        public void onFinalItemSelected(int idItem, int nextScreen);
    }

    /**
     * Notified when a category is clicked in the breadcrumb.
     */
    public interface OnCategoryClickListener {
        /**
         * level is a pager position.
         */
        public void onCategoryClick(int level);
    }
}
