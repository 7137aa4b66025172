/*
 * Runs the checkout step: it loads a cart summary with delivery options and sends the order when
 * the user confirms. onCreateView stores the URLs from its arguments, builds the delivery-option
 * flags into a static JSON object, registers on the EventBus and requests the summary from
 * OrderActions. The CartSummaryEvent handler passes the summary to OrderActions to fill the
 * content layout. The confirm button is disabled while an order is in flight. A StatusEvent then
 * either shows or queues a success dialog, or re-enables the button on failure.
 */
package unnamed;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zenlatia.MainApp;
import com.zenlatia.layout.IconButtonView;
import com.zenlatia.portal.PortalActivityMain;
import com.zenlatia.seh.R;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckoutFragment extends BaseFragment {

	private Context context;
	private IconButtonView confirmButton;
	private LinearLayout contentLayout;
	private Activity activity;
	/**
	 * Static and replaced on each onCreateView, so it always holds the flags of the latest
	 * checkout view.
	 */
	private static JSONObject checkoutParams = new JSONObject();
	/**
	 * Static handle to the latest created instance; the summary handler passes it to OrderActions.
	 */
	private static CheckoutFragment instance;
	private HashMap<String, String> checkoutParamsMap = new HashMap<String, String>();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {	
		if (container == null) {
           return null;
		}	

		// Set before anything else, so the summary handler below always has an instance to pass.
		instance =  this;
		View rootView = inflater.inflate(R.layout.portal_fragment_orderable_checkout, container, false);	
		this.context = rootView.getContext();
		this.activity = PortalActivityMain.currentActivity;
		
		// Registered before loadCartSummary so the resulting CartSummaryEvent is delivered.
		EventBus.getDefault().register(this);
		
		checkoutParamsMap.clear();
		
		checkoutParamsMap.put("slotsAPI", getArguments().getString("slotsAPI"));
		checkoutParamsMap.put("confirmUrl", getArguments().getString("confirmUrl"));
		
		// A fresh object each time, so flags left from an earlier checkout are dropped.
		checkoutParams = new JSONObject();
		
		try {
			checkoutParams.put("additionalInstructions", getArguments().getBoolean("additionalInstructions"));
			checkoutParams.put("deliveryTimeInput", getArguments().getBoolean("deliveryTimeInput"));
			checkoutParams.put("deliveryTimeSelector", getArguments().getBoolean("deliveryTimeSelector"));
			checkoutParams.put("halfDays", getArguments().getBoolean("halfDays"));
			checkoutParams.put("deliveryPlace", getArguments().getBoolean("deliveryPlace"));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}

		EventBus.getDefault().post(new TickerEvent(getResources().getString(R.string.orderable_label_command)));
		
		confirmButton = (IconButtonView) rootView.findViewById(R.id.buttonConfirm);
		
		confirmButton.setVisibility(View.VISIBLE);
		confirmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {	
				// Disabled first to block double submits; it is enabled again on failure or in
				// onPause.
				confirmButton.setEnabled(false);
				OrderActions.confirmOrder(getArguments().getInt("linkId"), contentLayout, checkoutParams, confirmButton);
				
			}
		});

		// The confirm listener and the summary handler both use this layout, so it is set before
		// the summary is requested.
		contentLayout = (LinearLayout) rootView.findViewById(R.id.llCartContent);
		
		OrderActions.loadCartSummary(checkoutParamsMap.get("slotsAPI"));
	
		// The additional instructions block is hidden unless the argument flag asks for it.
		if (getArguments().getBoolean("additionalInstructions")) {
			View additional = contentLayout.findViewById(R.id.llAdditional);
			additional.setVisibility(View.VISIBLE);
		}
		return rootView;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Re-enables confirm when the screen is left, so it is not stuck disabled when the user
		// comes back.
		confirmButton.setEnabled(true);
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		EventBus.getDefault().unregister(this);
	}

	@Subscribe
	public void onEvent(OrderActions.StatusEvent event) {
		if (event.getStatus().equals("success")) {
        	DialogFragment successDialogFragment = SuccessDialogFragment.newInstance(
        		MainApp.getInstance().getString(R.string.orderable_success_title),
        		MainApp.getInstance().getString(R.string.orderable_success_text),
        		MainApp.getInstance().getString(R.string.ic_checkmark),
        		true
        	);

			// While the activity is stopped, the dialog is queued instead of shown; nothing is
			// popped in that case.
			if (PortalActivityMain.stopped) {
				PortalActivityMain.pendingDialogs.add(successDialogFragment);
			} else {
				// Clears any back handler, then pops the checkout entry before showing the success
				// dialog.
				PortalActivityMain.backStackFunction = null;
				PortalActivityMain.getPortalFragmentManager().popBackStack();
	            successDialogFragment.show(PortalActivityMain.fragmentActivity.getSupportFragmentManager(), "dialog_success");
			}
        }
		
		else if (event.getStatus().equals("failure")) {
			confirmButton.setEnabled(true);
		}
    }
	
	@Subscribe
	public void onEvent(OrderActions.CartSummaryEvent event) {
		OrderActions.showDeliveryOptions(event.getObject(), contentLayout, this.getActivity(), instance);
	}

}
