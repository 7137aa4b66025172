/*
 * Loads an orderable catalogue for the inherited linkId, shows its element tree in a paging view
 * and keeps a cart summary in step with server and EventBus updates. onCreateView binds the views,
 * wires separate tablet and phone controls and calls loadOrderable. loadOrderable stores the
 * checkout flags and endpoint paths, builds the pager adapter from the response and then fetches
 * the cart unless the portal is offline. A final item picked in the pager comes back through
 * onFinalItemSelected. It is either added straight away or routed through a chain of sub-item
 * dialogs whose results arrive in onActivityResult. The EventBus subscription opened in
 * onCreateView is closed in onDestroyView, and the onEvent handlers redraw the cart from the
 * posted events.
 */
package com.zenlatia.portal.fragment;

import unnamed.*;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlatia.MainApp;
import com.zenlatia.fonticon.LuFontIcon;
import com.zenlatia.layout.IconButtonView;
import com.zenlatia.layout.NoSwipeViewPager;
import com.zenlatia.layout.OrderableBreadCrumb;
import com.zenlatia.model.BackStackFunction;
import com.zenlatia.portal.PortalActivityMain;
import com.zenlatia.portal.model.SubItemValue;
import com.zenlatia.seh.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderableFragment extends BaseFragment implements OrderablePagerAdapter.OnFinalItemSelectedListener {

    /**
     * Static, so the pager and the fields below marked static are shared by every instance of this
     * fragment and outlive the view that set them; each onCreateView overwrites them.
     */
    private static NoSwipeViewPager viewPager;
    /**
     * Collects the answers of one sub-item dialog chain, keyed by sub-item id as a string, with
     * the checked value keys joined by "+". It is reset for each final item selection and sent to
     * addItem as a JSON string.
     */
    private JSONObject subItemChoices;
    /**
     * Queue of the sub-item groups still to be asked for the current element. showSubItems fills
     * it and shows the first group, and onActivityResult takes one group per dialog until it is
     * empty.
     */
    private ArrayList<SubItemChoice> subItemGroups;
    /**
     * Ticker titles for the five pager pages, posted on each page change on phones. Index 0 is set
     * to the orderable name once loadOrderable gets its response.
     */
    public static String[] pageNames = new String[5];
    /**
     * Endpoint paths from the orderable response under the keys slotsAPI, addToCartUrl,
     * clearCartUrl, getCartUrl and confirmUrl, each with its first slash removed.
     */
    private HashMap<String, String> urls = new HashMap<>();
    private static OrderableBreadCrumb breadCrumb;
    private LinearLayout cartLayout;
    private LinearLayout cartContentLayout;
    private LinearLayout cartTotalLayout;
    private TextView articlesText;
    private TextView priceText;
    private TextView cartPriceText;
    private TextView instructionsText;
    /**
     * Tablet-only adapter over cartItems; phone code never creates it, so every use is guarded by
     * AppUtils.isTablet().
     */
    private static CartItemAdapter cartAdapter;
    /**
     * Cart rows shown by cartAdapter. It is rebuilt from the cart summary, merged from update
     * events and edited in place by the quantity listener.
     */
    private static List<CartItem> cartItems = new ArrayList<>();
    private IconButtonView checkoutButton;
    private IconButtonView orderableCheckoutButton;
    private LuFontIcon closeCheckoutIcon;
    private LuFontIcon articlesIcon;
    /**
     * The four boolean checkout flags copied from the orderable response. Until they arrive the
     * checkout and cart actions that need them return without doing anything.
     */
    private static JSONObject checkoutOptions;
    private Activity activity;
    private OrderableFragment fragment;
    /**
     * Orderable elements from the response. A key "sub:" plus an element id marks an element that
     * has sub-item groups to ask for.
     */
    private static JSONObject elements;
    private Context context;
    /**
     * Taken from the "offline" flag of the checkout options in the orderable response, and only
     * read through isOffline.
     */
    private boolean offline;

    public boolean isOffline() {
        return offline;
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup container, Bundle savedInstanceState) {
        // Without a container there is nothing to attach to, so no view is inflated and nothing is
        // registered with EventBus.
        if (container == null) {
            return null;
        }
        // Registered before any request starts so that cart events posted by OrderActions reach
        // the onEvent handlers; onDestroyView unregisters.
        EventBus.getDefault().register(this);
        View view = layoutInflater.inflate(R.layout.portal_fragment_orderable, container, false);
        context = view.getContext();
        // The portal's current activity is kept so that network callbacks can post their UI work
        // through runOnUiThread.
        activity = PortalActivityMain.currentActivity;
        fragment = this;
        viewPager = (NoSwipeViewPager) view.findViewById(R.id.vp_orderableTree);
        articlesText = (TextView) view.findViewById(R.id.tvArticles);
        priceText = (TextView) view.findViewById(R.id.tvPrice);
        cartLayout = (LinearLayout) view.findViewById(R.id.llCart);
        cartContentLayout = (LinearLayout) view.findViewById(R.id.llCartContent);

        // pageNames is static, so the blank titles are written only when the first instance finds
        // index 0 unset; later instances keep the titles already there.
        if (pageNames[0] == null) {
            pageNames[0] = "";
            pageNames[1] = "";
            pageNames[2] = "";
            pageNames[3] = "";
            pageNames[4] = "";
        }

        checkoutButton = (IconButtonView) view.findViewById(R.id.buttonCheckout);

        View articlesView;
        // Tablets show an inline breadcrumb, instructions text and a cart panel that slides open.
        // Phones instead push separate cart and checkout fragments and step back through the pager
        // pages.
        if (AppUtils.isTablet()) {
            instructionsText = (TextView) view.findViewById(R.id.tvInstructions);
            breadCrumb = (OrderableBreadCrumb) view.findViewById(R.id.orderableBreadCrumb);
            articlesView = view.findViewById(R.id.buttonConfirm);
            orderableCheckoutButton = (IconButtonView) view.findViewById(R.id.btnOrderableCheckout);
            closeCheckoutIcon = (LuFontIcon) view.findViewById(R.id.closeCheckout);
            cartTotalLayout = (LinearLayout) view.findViewById(R.id.llCartTotal);
            articlesIcon = (LuFontIcon) view.findViewById(R.id.fiArticles);

            // Collapses the open cart panel. When the animation ends, the collapsed summary row
            // and the checkout button are shown again and the close icon and confirm button are
            // hidden, reversing the open animation.
            closeCheckoutIcon.setOnClickListener(closeView -> {
                Animation slideUp = new Animation() {
                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        cartContentLayout.getLayoutParams().height = (int) (0 * interpolatedTime);
                        cartContentLayout.requestLayout();
                    }

                    @Override
                    public boolean willChangeBounds() {
                        return true;
                    }
                };
                slideUp.setDuration(300);
                slideUp.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        cartContentLayout.setVisibility(View.GONE);
                        articlesText.setVisibility(View.VISIBLE);
                        articlesIcon.setVisibility(View.VISIBLE);
                        cartTotalLayout.setVisibility(View.VISIBLE);
                        closeCheckoutIcon.setVisibility(View.GONE);
                        checkoutButton.setVisibility(View.VISIBLE);
                        orderableCheckoutButton.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                cartContentLayout.startAnimation(slideUp);
            });

            // Stays inert until checkoutOptions has loaded. The button is disabled while the order
            // is confirmed and is enabled again by the StatusEvent handler on a "failure" status.
            orderableCheckoutButton.setOnClickListener(confirmOrder -> {
                if (checkoutOptions == null) {
                    return;
                }
                orderableCheckoutButton.setEnabled(false);
                OrderActions.confirmOrder(linkId, cartContentLayout, checkoutOptions, orderableCheckoutButton);
            });
        } else {
            // On phones each page selection posts that page's stored name as the ticker title,
            // e.g. moving to page 2 posts pageNames[2].
            viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {

                @Override
                public void onPageSelected(int position) {
                    EventBus.getDefault().post(new TickerEvent(pageNames[position]));
                }
            });
            // Keeps four pages on each side of the current one alive, so all five pages stay built
            // while the user moves through the tree.
            viewPager.setOffscreenPageLimit(4);
            articlesView = view.findViewById(R.id.tvShowCommand);
        }

        // getInstance is called before the static availability check, and when
        // checkOfflineAvailable returns false the click does nothing.
        checkoutButton.setOnClickListener(v1 -> {
            OfflineDownloader.getInstance();
            if (!OfflineDownloader.checkOfflineAvailable()) {
                return;
            }

            // On a tablet the cart panel grows from zero to the full screen height in pixels; on a
            // phone a CheckoutFragment replaces the portal content.
            if (AppUtils.isTablet()) {
                cartContentLayout.setVisibility(View.VISIBLE);

                DisplayMetrics metrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                // Screen height in dp: 1920 px at density 3.0 gives 640. It sets the animation
                // duration below.
                float dpHeight = metrics.heightPixels / metrics.density;

                Animation slideUp = new Animation() {
                    @Override
                    protected void applyTransformation(float interpolatedTime, Transformation t) {
                        // Height rises in step with the animation, e.g. 1920 px at
                        // interpolatedTime 0.5 gives 960.
                        cartContentLayout.getLayoutParams().height = (int) (metrics.heightPixels * interpolatedTime);
                        cartContentLayout.requestLayout();
                        orderableCheckoutButton.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public boolean willChangeBounds() {
                        return true;
                    }
                };
                // The dp height is divided by the density once more, so 640 dp at density 3.0
                // gives about 213 ms.
                int duration = (int) (dpHeight / cartContentLayout.getContext().getResources().getDisplayMetrics().density);
                slideUp.setDuration(duration);
                slideUp.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                        // Hides the collapsed summary row and shows the close icon as soon as the
                        // panel starts to open.
                        checkoutButton.setVisibility(View.GONE);
                        articlesText.setVisibility(View.GONE);
                        articlesIcon.setVisibility(View.GONE);
                        cartTotalLayout.setVisibility(View.GONE);
                        closeCheckoutIcon.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });

                cartContentLayout.startAnimation(slideUp);

            } else {
                // The checkout arguments read the flags from checkoutOptions, so nothing opens
                // before loadOrderable has filled it.
                if (checkoutOptions == null) {
                    return;
                }
                // The checkout screen gets the slots and confirm paths, the four flags and linkId
                // through its arguments bundle.
                CheckoutFragment checkoutFragment = new CheckoutFragment();
                Bundle bundle = new Bundle();
                try {
                    bundle.putString("slotsAPI", urls.get("slotsAPI"));
                    bundle.putString("confirmUrl", urls.get("confirmUrl"));
                    bundle.putBoolean("additionalInstructions", checkoutOptions.getBoolean("additionalInstructions"));
                    bundle.putBoolean("deliveryTimeInput", checkoutOptions.getBoolean("deliveryTimeInput"));
                    bundle.putBoolean("deliveryTimeSelector", checkoutOptions.getBoolean("deliveryTimeSelector"));
                    bundle.putBoolean("deliveryPlace", checkoutOptions.getBoolean("deliveryPlace"));
                    bundle.putInt("linkId", linkId);
                    checkoutFragment.setArguments(bundle);
                    // Added to the back stack under "checkoutOrder", so Back returns to this
                    // fragment.
                    PortalActivityMain.getPortalFragmentManager().beginTransaction().setCustomAnimations(R.anim.left_to_right, R.anim.go_left, R.anim.go_right, R.anim.right_to_left).replace(R.id.fragment_portal_main, checkoutFragment).addToBackStack("checkoutOrder").commit();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        });

        // Tablets clear the cart with the stored clearCartUrl and list the cart inline. Phones
        // open a CartFragment from the articles view instead.
        if (AppUtils.isTablet()) {
            ((TextView) view.findViewById(R.id.tvClearAll)).setOnClickListener(v -> OrderActions.clearCart(urls.get("clearCartUrl")));
            // The adapter and cartItems are static, so they are rebuilt here each time the view is
            // created while still sharing the same list.
            cartAdapter = new CartItemAdapter(context, cartItems, MainApp.getCurrentUser().getVisit().getSite().getCurrency());
            // Each quantity change goes to the server one step at a time. For example, raising a
            // row from 2 to 3 calls addItem with a count of 1, and lowering it from 3 to 2 calls
            // removeItem once.
            cartAdapter.setChangeListener((newQty, item) -> {
                // Zero removes the row. The index is computed for removeItem before the item is
                // dropped from cartItems, so the server call sees its old position.
                if (newQty == 0) {
                    OrderActions.removeItem(linkId, item.getId(), item.getItemId(), cartItems.indexOf(item), cartItems);
                    cartItems.remove(item);
                    cartAdapter.notifyDataSetChanged();
                } else {
                    // Only the direction of the change is checked, and the new quantity is stored
                    // on the item in both cases.
                    if (newQty > item.getQuantity()) {
                        OrderActions.addItem(linkId, item.getItemId(), cartItems.indexOf(item), 1, "");
                    } else if (newQty < item.getQuantity()) {
                        OrderActions.removeItem(linkId, item.getId(), item.getItemId(), cartItems.indexOf(item), cartItems);
                    }
                    item.setQuantity(newQty);
                }
            });
            // The empty view appears in place of the list whenever cartItems has no rows.
            ListView cart = (ListView) cartContentLayout.findViewById(R.id.lvCartItems);
            cartPriceText = (TextView) cartContentLayout.findViewById(R.id.tvCartPrice);
            cart.setAdapter(cartAdapter);
            cart.setEmptyView(cartContentLayout.findViewById(R.id.tvEmptyCart));
        } else {
            // The phone cart screen starts from the text currently shown in the summary row and
            // the checkout button, plus the endpoints and checkout flags.
            articlesView.setOnClickListener(v -> {
                OfflineDownloader.getInstance();
                if (!OfflineDownloader.checkOfflineAvailable()) {
                    return;
                }
                if (checkoutOptions == null) {
                    return;
                }

                try {
                    CartFragment fragment = new CartFragment();
                    Bundle args = new Bundle();
                    // These strings come from the views rather than the cart data, so they reflect
                    // the last summary or update event drawn.
                    args.putString("totalItems", articlesText.getText().toString());
                    args.putString("total", priceText.getText().toString());
                    args.putString("checkoutLabel", checkoutButton.getText().toString());
                    args.putString("currency", MainApp.getCurrentUser().getVisit().getSite().getCurrency());
                    args.putInt("linkId", linkId);
                    args.putBoolean("additionalInstructions", checkoutOptions.getBoolean("additionalInstructions"));
                    args.putBoolean("deliveryTimeInput", checkoutOptions.getBoolean("deliveryTimeInput"));
                    args.putBoolean("deliveryTimeSelector", checkoutOptions.getBoolean("deliveryTimeSelector"));
                    args.putBoolean("deliveryPlace", checkoutOptions.getBoolean("deliveryPlace"));
                    args.putString("slotsAPI", urls.get("slotsAPI"));
                    args.putString("clearCartUrl", urls.get("clearCartUrl"));
                    args.putString("getCartUrl", urls.get("getCartUrl"));
                    args.putString("confirmUrl", urls.get("confirmUrl"));
                    fragment.setArguments(args);
                    PortalActivityMain.getPortalFragmentManager().beginTransaction().setCustomAnimations(R.anim.left_to_right, R.anim.go_left, R.anim.go_right, R.anim.right_to_left).replace(R.id.fragment_portal_main, fragment).addToBackStack("cartOrder").commit();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            });
        }

        // Tablets have no back handler here; they navigate with the breadcrumb.
        if (!AppUtils.isTablet()) {
            // Back navigates through the pager pages before leaving the fragment
            PortalActivityMain.backStackFunction = new BackStackFunction() {
                @Override
                public Boolean call() {
                    // Steps the pager one page back and returns false; on the first page it clears
                    // itself and returns true.
                    if (viewPager.getCurrentItem() > 0) {
                        viewPager.setCurrentItem(viewPager.getCurrentItem() - 1);
                        return false;
                    } else {
                        PortalActivityMain.backStackFunction = null;
                        return true;
                    }
                }
            };
        }

        // Called last so that every view and listener used by the callbacks is bound before any
        // response can arrive.
        loadOrderable(linkId);

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Clearing the back handler stops it from reaching this fragment's pager after its view is
        // gone.
        PortalActivityMain.backStackFunction = null;
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onFinalItemSelected(int elementId, int quantity) {
        OfflineDownloader.getInstance();
        if (!OfflineDownloader.checkOfflineAvailable()) {
            return;
        }

        // A fresh map per selection, so answers from an earlier item do not carry into this one.
        subItemChoices = new JSONObject();
        // Elements with sub-items need the choices dialogs before being added to the cart
        String key = "sub:" + elementId;
        // e.g. elementId 42 looks for "sub:42". Without that key the item is added at once with no
        // extras string.
        if (elements.has(key)) {
            try {
                showSubItems(elements.getJSONArray(key), elementId, quantity);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            OrderActions.addItem(linkId, elementId, 0, quantity, "");
        }
    }

    /**
     * Turns each group in choices into a SubItemChoice whose values come from the keys of its
     * "values" object, each with its name, extra price and the site currency.
     */
    private void showSubItems(JSONArray choices, int elementId, int quantity) {
        SubItemsDialog dialog;
        Log.d("dialog subItems", "ok");
        try {
            // A new list each time, so leftover groups from an earlier chain are dropped.
            subItemGroups = new ArrayList<>();
            for (int j = 0; j < choices.length(); j++) {
                JSONObject choice = choices.getJSONObject(j);
                JSONObject values = choice.getJSONObject("values");
                // Sized from values.length() and filled in key iteration order through valCounter.
                SubItemValue[] subItemValues = new SubItemValue[values.length()];
                Iterator<String> valIterator = values.keys();
                int valCounter = 0;
                while (valIterator.hasNext()) {
                    String key = valIterator.next().toString();
                    JSONObject value = values.getJSONObject(key);
                    subItemValues[valCounter] = new SubItemValue(key, value.getString("name"), value.getDouble("extra"), MainApp.getCurrentUser().getVisit().getSite().getCurrency());
                    valCounter++;
                }
                // Inserted at index j, so the groups keep the order of the JSON array.
                subItemGroups.add(j, new SubItemChoice(choice.getInt("id"), choice.getString("name"), choice.getString("choice"), subItemValues));
            }

            // Only the first group is shown here; the rest stay queued in subItemGroups for
            // onActivityResult.
            dialog = SubItemsDialog.newInstance(this, elementId, subItemGroups.remove(0), quantity);
            dialog.show(PortalActivityMain.fragmentActivity.getSupportFragmentManager(), "dialog_sub_items");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Result code 2 carries one group's answers. In that branch, requestCode is used wherever
        // the element id is needed, and it is handed to the next dialog the same way.
        Bundle args = data.getExtras();
        SubItemsDialog dialog;
        if (resultCode == 1) {
            int hour = args.getInt("hour", 0);
            int minute = args.getInt("minute", 0);
        } else if (resultCode == 2) {
            // Result of a sub-items dialog: store the checked values, then show the next group or add to cart
            String[] choices = args.getStringArray("checkedValues");
            try {
                // Values are joined with "+", e.g. checked ["3","7"] gives "3+7". The trailing "+"
                // is cut off, and a group with nothing checked is stored as "".
                if (choices.length > 0) {
                    StringBuilder builder = new StringBuilder();
                    for (int i = 0; i < choices.length; i++) {
                        builder.append(choices[i]).append("+");
                    }
                    builder.deleteCharAt(builder.length() - 1);
                    subItemChoices.put(String.valueOf(args.getInt("subItemId")), builder.toString());
                } else {
                    subItemChoices.put(String.valueOf(args.getInt("subItemId")), "");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Shows one dialog per remaining group. Once the queue is empty, the item is added
            // with all collected answers and an "addcart" event is logged with the link and item
            // ids.
            if (!subItemGroups.isEmpty()) {
                dialog = SubItemsDialog.newInstance(this, requestCode, subItemGroups.remove(0), args.getInt("quantity"));
                dialog.show(PortalActivityMain.fragmentActivity.getSupportFragmentManager(), "dialog_sub_items");
            } else {
                OrderActions.addItem(linkId, requestCode, 0, args.getInt("quantity"), subItemChoices.toString());
                Bundle bundle = new Bundle();
                bundle.putInt("id", linkId);
                bundle.putInt("item", requestCode);
                TrackLogger.trackEvent("addcart", bundle);
            }
        }
    }

    private void loadOrderable(int linkId) {
        // Runs on the response of getOrderable: the checkout flags and endpoints are stored first,
        // then the pager is built and the cart is fetched.
        ApiCallback orderableCallback = new ApiCallback() {
            @Override
            public void onSuccess(JSONObject response) {
                try {
                    JSONObject checkoutOptionsResponse = response.getJSONObject("checkout");
                    // A new object holding only the four flags, which the checkout and cart
                    // screens read by name.
                    checkoutOptions = new JSONObject();
                    checkoutOptions.put("additionalInstructions", checkoutOptionsResponse.getBoolean("additionalInstructions"));
                    checkoutOptions.put("deliveryTimeInput", checkoutOptionsResponse.getBoolean("deliveryTimeInput"));
                    checkoutOptions.put("deliveryTimeSelector", checkoutOptionsResponse.getBoolean("deliveryTimeSelector"));
                    checkoutOptions.put("deliveryPlace", checkoutOptionsResponse.getBoolean("deliveryPlace"));
                    // Tablets also load the cart summary through the slots path with its first
                    // slash removed.
                    if (AppUtils.isTablet()) {
                        OrderActions.loadCartSummary(response.getString("slotsAPI").replaceFirst("/", ""));
                    }
                    // replaceFirst drops the first "/", e.g. "/api/cart" becomes "api/cart". The
                    // map is emptied first so each load holds only this response's paths.
                    urls.clear();
                    urls.put("slotsAPI", response.getString("slotsAPI").replaceFirst("/", ""));
                    urls.put("addToCartUrl", response.getString("addToCartUrl").replaceFirst("/", ""));
                    urls.put("clearCartUrl", response.getString("clearCartUrl").replaceFirst("/", ""));
                    urls.put("getCartUrl", response.getString("getCartUrl").replaceFirst("/", ""));
                    urls.put("confirmUrl", response.getString("confirmUrl").replaceFirst("/", ""));
                    // A missing key here throws JSONException, so the rest of this method is
                    // skipped and the pager is never built.
                    offline = checkoutOptionsResponse.getBoolean("offline");

                    JsonTask.JsonCallback checkoutCallback = new JsonTask.JsonCallback() {
                        @Override
                        public void onResult(JSONObject orderable) {
                            try {
                                elements = orderable.getJSONObject("elements");
                                OrderablePagerAdapter adapter = new OrderablePagerAdapter(elements, viewPager, orderable.getString("currency"), activity, fragment, breadCrumb, orderable.getString("instructions"));
                                pageNames[0] = orderable.getString("name");
                                EventBus.getDefault().post(new TickerEvent(orderable.getString("name")));
                                viewPager.setAdapter(adapter);
                                checkoutButton.setText(orderable.getString("checkoutLabel"));
                                if (AppUtils.isTablet()) {
                                    instructionsText.setText(orderable.getString("instructions"));
                                    if (!instructionsText.getText().toString().isEmpty()) {
                                        instructionsText.setVisibility(View.VISIBLE);
                                    }
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        }
                    };
                    // The response is handed to a JsonTask run on the UI thread, whose callback
                    // fills the pager, the ticker name, the checkout label and, on tablets, the
                    // instructions.
                    activity.runOnUiThread(new JsonTask(response, checkoutCallback));
                    // The cart is fetched only while the portal is online. Offline, the cart row
                    // is hidden and the loading indicator is dismissed immediately.
                    if (!PortalActivityMain.offline) {
                        ApiCallback cartCallback = new ApiCallback() {
                            @Override
                            public void onSuccess(JSONObject response) {
                                JsonTask.JsonCallback cartSummaryCallback = new JsonTask.JsonCallback() {
                                    @Override
                                    public void onResult(JSONObject cartSummary) {
                                        try {
                                            LinearLayout layout = cartLayout;
                                            TextView instructions = (TextView) cartLayout.findViewById(R.id.tvInstructions);
                                            int totalItems = cartSummary.getInt("totalItems");
                                            // An empty cart hides the whole summary row.
                                            if (totalItems == 0) {
                                                layout.setVisibility(View.GONE);
                                            } else {
                                                layout.setVisibility(View.VISIBLE);
                                                // A single item uses the singular label, e.g. "1"
                                                // plus orderable_label_article, and any other count
                                                // uses the plural string formatted with the count.
                                                articlesText.setText(totalItems + " " + (totalItems == 1 ? getResources().getString(R.string.orderable_label_article) : getResources().getString(R.string.orderable_label_articles, totalItems)));
                                                priceText.setText(MainApp.getCurrentUser().getVisit().getSite().getCurrency() + cartSummary.getString("total"));
                                                if (AppUtils.isTablet()) {
                                                    cartPriceText.setText(MainApp.getCurrentUser().getVisit().getSite().getCurrency() + cartSummary.getString("total"));
                                                    JSONArray items = cartSummary.getJSONArray("items");
                                                    // On tablets the list is rebuilt from the summary's
                                                    // items, so rows absent from the server response
                                                    // disappear.
                                                    cartItems.clear();
                                                    for (int i = 0; i < items.length(); i++) {
                                                        JSONObject item = items.getJSONObject(i);
                                                        // itemId arrives as a string and is parsed to an
                                                        // int, so a non-numeric value throws
                                                        // NumberFormatException rather than JSONException.
                                                        cartItems.add(new CartItem(item.getString("id"), Integer.parseInt(item.getString("itemId")), item.getString("name"), item.getString("extras"), item.getString("price"), item.getInt("quantity"), item.getBoolean("deletable")));
                                                    }
                                                    cartAdapter.setItems(cartItems);
                                                    cartAdapter.notifyDataSetChanged();
                                                }
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                };
                                // The loading indicator is dismissed right after the summary task
                                // is posted, even if parsing inside it fails.
                                activity.runOnUiThread(new JsonTask(response, cartSummaryCallback));
                                hideLoading();
                            }

                            @Override
                            public void onError() {
                            }
                        };
                        // The cart request uses getCartUrl from the map filled above.
                        registerListener(cartCallback).callFreeUrl(urls.get("getCartUrl")).enqueue(cartCallback);
                    } else {
                        // Posted to the UI thread because this callback may run off it.
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                cartLayout.setVisibility(View.GONE);
                            }
                        });
                        hideLoading();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onError() {
            }
        };
        registerListener(orderableCallback).getOrderable(linkId).enqueue(orderableCallback);
    }

    @Subscribe
    public void onEvent(OrderActions.CartUpdateEvent event) {
        // "clear" empties the cart locally, and any other action merges the event's items and
        // totals; "init" does nothing.
        if (event.getAction().equals("init")) {
        } else if (event.getAction().equals("clear")) {
            // The summary texts are reset to zero only on tablets; on phones only cartItems is
            // emptied.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    cartItems.clear();
                    if (AppUtils.isTablet()) {
                        cartAdapter.setItems(cartItems);
                        cartAdapter.notifyDataSetChanged();
                        articlesText.setText("0 " + MainApp.getInstance().getString(R.string.orderable_label_articles));
                        priceText.setText(MainApp.getCurrentUser().getVisit().getSite().getCurrency() + "0");
                        cartPriceText.setText(MainApp.getCurrentUser().getVisit().getSite().getCurrency() + "0");
                    }
                }
            });
        } else {
            activity.runOnUiThread(() -> {
            if (AppUtils.isTablet()) {
                try {
                    // Merge the updated items into the cart list, adding the ones not present yet
                    JSONArray newItems = event.getNewItems();
                    // Rows are matched by id. A match takes the new quantity, price and extras,
                    // and an unmatched item is appended. Rows the event does not mention are kept
                    // unchanged.
                    for (int i = 0; i < newItems.length(); i++) {
                        JSONObject newItem = newItems.getJSONObject(i);
                        boolean exists = false;
                        for (int j = 0; j < cartItems.size(); j++) {
                            if (newItem.getString("id").equals(cartItems.get(j).getId())) {
                                cartItems.get(j).setQuantity(newItem.getInt("quantity"));
                                cartItems.get(j).setPrice(newItem.getString("price"));
                                cartItems.get(j).setExtras(newItem.getString("extras"));
                                exists = true;
                            }
                        }
                        if (!exists) {
                            cartItems.add(new CartItem(newItem.getString("id"), Integer.parseInt(newItem.getString("itemId")), newItem.getString("name"), newItem.getString("extras"), newItem.getString("price"), newItem.getInt("quantity"), newItem.getBoolean("deletable")));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            });
            // Posted after the merge, so on the UI thread the adapter is refreshed from the merged
            // list.
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    StringBuilder builder = new StringBuilder();
                    // A total of zero hides the summary row. Otherwise the count gets the singular
                    // label for 1 and the plural one for anything else, e.g. "3" plus
                    // orderable_label_articles.
                    if (event.getTotalItems() == 0) {
                        cartLayout.setVisibility(View.GONE);
                    } else {
                        cartLayout.setVisibility(View.VISIBLE);
                        int totalItems = event.getTotalItems();
                        articlesText.setText(builder.append(totalItems).append(" ").append(totalItems == 1 ? MainApp.getInstance().getString(R.string.orderable_label_article) : MainApp.getInstance().getString(R.string.orderable_label_articles)).toString());
                        builder.setLength(0);
                        builder.append(MainApp.getCurrentUser().getVisit().getSite().getCurrency()).append(event.getTotal());
                        priceText.setText(builder.toString());
                    }
                    // The inline cart total is updated on tablets even when the summary row is
                    // hidden.
                    if (AppUtils.isTablet()) {
                        cartAdapter.setItems(cartItems);
                        cartAdapter.notifyDataSetChanged();
                        builder.setLength(0);
                        builder.append(MainApp.getCurrentUser().getVisit().getSite().getCurrency()).append(event.getTotal());
                        cartPriceText.setText(builder.toString());
                    }
                }
            });
        }
    }

    @Subscribe
    public void onEvent(OrderActions.CartSummaryEvent event) {
        if (AppUtils.isTablet()) {
            // Tablets show the delivery options from the static summary object inside the cart
            // panel.
            OrderActions.showDeliveryOptions(OrderActions.CartSummaryEvent.getObject(), cartContentLayout, getActivity(), fragment);
        }
    }

    @Subscribe
    public void onEvent(OrderActions.StatusEvent event) {
        if (AppUtils.isTablet()) {
            // A success dialog is queued in pendingDialogs while the portal activity is stopped,
            // and shown at once otherwise.
            if (OrderActions.StatusEvent.getStatus().equals("success")) {
                DialogFragment dialogSuccess = SuccessDialogFragment.newInstance(MainApp.getInstance().getString(R.string.orderable_success_title), MainApp.getInstance().getString(R.string.orderable_success_text), MainApp.getInstance().getString(R.string.ic_checkmark), true);
                if (PortalActivityMain.stopped) {
                    PortalActivityMain.pendingDialogs.add(dialogSuccess);
                } else {
                    dialogSuccess.show(PortalActivityMain.fragmentActivity.getSupportFragmentManager(), "dialog_success");
                }
            } else if (OrderActions.StatusEvent.getStatus().equals("failure")) {
                // Re-enables the confirm button disabled by its click handler, so the order can be
                // confirmed again.
                orderableCheckoutButton.setEnabled(true);
            }
        }
    }
}
