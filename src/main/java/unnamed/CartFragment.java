/*
 * Shows the shopping cart as a list, lets the user change item quantities or clear the cart, and
 * opens checkout. onCreateView reads URLs, currency and starting totals from the fragment
 * arguments, registers on the EventBus and asks OrderActions to load the cart. Quantity edits and
 * the clear menu action also go through OrderActions. Results come back as CartUpdateEvents, whose
 * handler rebuilds or patches the shared item list on the UI thread and refreshes the totals and
 * the adapter. The EventBus registration made in onCreateView is undone in onDestroyView.
 */
package unnamed;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlatia.layout.EditableNumber;
import com.zenlatia.layout.IconButtonView;
import com.zenlatia.portal.PortalActivityMain;
import com.zenlatia.seh.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CartFragment extends BaseFragment {

	private Context context;
	/**
	 * Static, so one list is shared by every CartFragment instance and outlives the view; the
	 * adapter and the event handler both work on this same list.
	 */
	private static List<CartItem> cartItems = new ArrayList<CartItem>();
	private CartItemAdapter cartAdapter;
	private TextView articlesCountView;
	private TextView priceView;
	private Activity activity;
	private String currency;
	/**
	 * Holds the clear and load endpoints taken from the arguments; the menu click listener reads
	 * the clear URL later.
	 */
	private HashMap<String, String> cartParams = new HashMap<String, String>();
	private ListView cartListView;
	private LinearLayout cartLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Needed so onCreateOptionsMenu is called and the delete action appears.
		setHasOptionsMenu(true);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {	
		// With no parent container nothing is inflated, and none of the setup below runs,
		// including the EventBus registration.
		if (container == null) {
            return null;
        }
		View rootView = inflater.inflate(R.layout.portal_fragment_orderable_cart, container, false);
		
		this.context = rootView.getContext();
		
		this.activity =  PortalActivityMain.currentActivity;
		
		// Must happen before initCart below so the CartUpdateEvent it produces reaches this
		// fragment.
		EventBus.getDefault().register(this);
		
		// Cleared first so values from an earlier view of the same fragment are replaced, not
		// kept.
		cartParams.clear();
		cartParams.put("clearCartUrl", getArguments().getString("clearCartUrl"));
		cartParams.put("getCartUrl", getArguments().getString("getCartUrl"));
		
		currency = getArguments().getString("currency");
		
		articlesCountView =  (TextView) rootView.findViewById(R.id.tvArticles);
		priceView =  (TextView) rootView.findViewById(R.id.tvPrice);
		IconButtonView checkoutButton = (IconButtonView) rootView.findViewById(R.id.buttonCheckout);	
		cartLayout = (LinearLayout) rootView.findViewById(R.id.llCart);	
		LinearLayout emptyCartLayout = (LinearLayout) rootView.findViewById(R.id.tvShowCommand);

		TextView emptyCartView = (TextView) rootView.findViewById(R.id.tvEmptyCart);

		cartListView = (ListView) rootView.findViewById(R.id.lvCartItems);
		
		// Starts with the totals passed in the arguments; the first CartUpdateEvent overwrites
		// both texts in its own format.
		articlesCountView.setText(this.getArguments().getString("totalItems"));
		priceView.setText(this.getArguments().getString("total"));
		cartLayout.setVisibility(View.VISIBLE);
		emptyCartLayout.setVisibility(View.GONE);
		
		// Updates the ticker text to the cart label for as long as this screen is shown.
		EventBus.getDefault().post(new TickerEvent(getResources().getString(R.string.orderable_label_cart_content)));
		
		// The checkout button may be absent from the layout; then checkout can't be started from
		// here.
		if (checkoutButton != null) {
			checkoutButton.setText(this.getArguments().getString("checkoutLabel"));
			checkoutButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					CheckoutFragment handlerFragment = new CheckoutFragment();
					
					// Copies the checkout settings one by one from this fragment's arguments, so
					// CheckoutFragment gets the same flags, URLs and link id.
					Bundle paramsBundle = new Bundle();
					paramsBundle.putString("slotsAPI", getArguments().getString("slotsAPI"));
					paramsBundle.putString("confirmUrl", getArguments().getString("confirmUrl"));

					paramsBundle.putSerializable("mapParams", getArguments().getSerializable("mapParams"));
					paramsBundle.putBoolean("additionalInstructions", getArguments().getBoolean("additionalInstructions"));
					paramsBundle.putBoolean("deliveryTimeInput", getArguments().getBoolean("deliveryTimeInput"));
					paramsBundle.putBoolean("deliveryTimeSelector", getArguments().getBoolean("deliveryTimeSelector"));
					paramsBundle.putBoolean("halfDays", getArguments().getBoolean("halfDays"));
					paramsBundle.putBoolean("deliveryPlace", getArguments().getBoolean("deliveryPlace"));
					paramsBundle.putInt("linkId", getArguments().getInt("linkId"));
					handlerFragment.setArguments(paramsBundle);
					FragmentManager fragmentManager = PortalActivityMain.getPortalFragmentManager();
					FragmentTransaction transaction = fragmentManager.beginTransaction();
					transaction.setCustomAnimations(R.anim.left_to_right, R.anim.go_left, R.anim.go_right, R.anim.right_to_left);
					// Replaces the main portal container and adds a back stack entry, so Back
					// returns to this cart.
					transaction.replace(R.id.fragment_portal_main, handlerFragment).addToBackStack("checkoutOrder").commit();
				}
			});
		}

		// The adapter gets the shared static list, so changes made to cartItems show up after
		// notifyDataSetChanged.
		cartAdapter = new CartItemAdapter(this.context,
				cartItems, 
				this.currency);
		
		cartAdapter.setChangeListener(new EditableNumber.OnChangeListener() {

			@Override
			public void onValueChanged(int value, CartItem cartItem) {
				// A value of 0 removes the item on the server and at once drops it from the local
				// list; the index is read before the local remove, while it is still valid.
				if (value == 0) {
					OrderActions.removeItem(getArguments().getInt("linkId"), cartItem.getId(), cartItem.getItemId(), cartItems.indexOf(cartItem), cartItems);
					cartItems.remove(cartItem);
					cartAdapter.notifyDataSetChanged();
				} else {
					// Each change is sent as a single step: a higher value adds one unit, a lower
					// value removes one, whatever the size of the jump. For example, going from 3
					// to 4 sends one add.
					if (value > cartItem.getQuantity()) {
						OrderActions.addItem(getArguments().getInt("linkId"), cartItem.getItemId(), cartItems.indexOf(cartItem), 1, "");
					} else if (value < cartItem.getQuantity()) {
						OrderActions.removeItem(getArguments().getInt("linkId"), cartItem.getId(), cartItem.getItemId(), cartItems.indexOf(cartItem), cartItems);
					}
					// The local quantity is updated at once, before any server result comes back.
					cartItem.setQuantity(value);
				}
			}	
		});
		
		// The empty view appears automatically whenever the adapter has no items.
		cartListView.setEmptyView(emptyCartView);
		cartListView.setAdapter(cartAdapter);

		
		// Starts the async load; the items arrive later through a CartUpdateEvent with action
		// "init".
		OrderActions.initCart(cartParams.get("getCartUrl"));
		return rootView;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
	    super.onCreateOptionsMenu(menu, inflater);
	    inflater.inflate(R.menu.menu_cart, menu);
	    MenuItem item = menu.findItem(R.id.delete);
	    // The clear request only asks the server; the list is emptied when the "clear" event
	    // arrives.
	    item.getActionView().setOnClickListener(new View.OnClickListener() {

	        @Override
	        public void onClick(View view) {
	            OrderActions.clearCart(cartParams.get("clearCartUrl"));
	        }
	    });
	}
	
	@Subscribe
	public void onEvent(OrderActions.CartUpdateEvent event) {
		// Events may arrive off the main thread, so every view and list change is posted to the UI
		// thread.
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {	
				try {
					// Clearing is done before the totals and list refresh, so a "clear" event
					// leaves an empty list and triggers the layout hide below.
					if (event.getAction().equals("clear")) {
						cartItems.clear();
					}
					
					int totalItems = event.getTotalItems();
					StringBuilder articlesCount =  new StringBuilder();
					// Picks the singular label only for exactly one article. For example, 1 gives
					// "1" plus the singular label, and 0 or 2 give the plural one.
					articlesCountView.setText(articlesCount.append(totalItems).append(" ").append((totalItems == 1) ? getResources().getString(R.string.orderable_label_article) : getResources().getString(R.string.orderable_label_articles)));
					articlesCount.setLength(0);
					StringBuilder price =  new StringBuilder();
					// The currency string is put directly in front of the total, with no space
					// between them.
					priceView.setText(price.append(currency).append(event.getTotal()).toString());
					
					
					
					// For "add", the entry whose itemId matches the event offset is written at the
					// list position given by the event limit. For example, offset 42 and limit 3
					// put the item with itemId "42" at cartItems[3].
					if (event.getAction().equals("add")) {
						JSONArray itemsJSON = event.getNewItems();
						for (int i = 0; i < itemsJSON.length(); i++) {
							JSONObject itemJSON = itemsJSON.getJSONObject(i);
							if (itemJSON.getString("itemId").equals(String.valueOf(event.getOffset()))) {
								int index = event.getLimit();
								CartItem newItem = new CartItem(itemJSON.getString("id"),
										event.getOffset(),
										itemJSON.getString("name"),
										itemJSON.getString("extras"),
										itemJSON.getString("price"),
										itemJSON.getInt("quantity"),
										itemJSON.getBoolean("deletable"));
								cartItems.set(index, newItem);
							}
						}			
					} else if (event.getAction().equals("init")) {
						JSONArray itemsJSON = event.getItems();
						// "init" replaces the whole list with the server's items, in server order.
						cartItems.clear();
						for (int i = 0; i < itemsJSON.length(); i++) {
							JSONObject itemJSON = itemsJSON.getJSONObject(i);
							CartItem newItem = new CartItem(itemJSON.getString("id"),
									Integer.parseInt(itemJSON.getString("itemId")),
									itemJSON.getString("name"),
									itemJSON.getString("extras"),
									itemJSON.getString("price"),
									itemJSON.getInt("quantity"),
									itemJSON.getBoolean("deletable"));
							cartItems.add(newItem);
						}			
					} else if (event.getAction().equals("remove")) {
						// For "remove", only the matching entry's quantity, price and extras are
						// updated; nothing is deleted from the list here.
						if (event.getItem() != null) {
							JSONObject itemJSON = event.getItem();				
							for (int i = 0; i < cartItems.size(); i++) {
								if (itemJSON.getString("id").equals(cartItems.get(i).getId())) {
									cartItems.get(i).setQuantity(itemJSON.getInt("quantity"));
									cartItems.get(i).setPrice(itemJSON.getString("price"));
									cartItems.get(i).setExtras(itemJSON.getString("extras"));
								}
							}
						} 
					} 
							
					cartAdapter.setItems(cartItems);	
		
					cartAdapter.notifyDataSetChanged();
					
					// When the list ends up empty, the cart layout is hidden; no branch here makes
					// it visible again.
					if (cartItems.size() == 0) {
						cartLayout.setVisibility(View.GONE);
					}
				} catch (JSONException e) {
					e.printStackTrace();
				} 
			}	
		});
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Balances the registration in onCreateView so a destroyed view gets no more events.
		EventBus.getDefault().unregister(this);
	}
}
