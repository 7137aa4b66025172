/*
 * Lets the user write a new message to one of the site devices and send it. The receiver spinner
 * is filled from UserVisit.siteDevices, and the send button checks its inputs before calling
 * ConversationActions.sendMessage. The keyboard's send action and the button share one path. A
 * MessageResultEvent either opens the new conversation in MessagesDialogFragment or re-enables the
 * button. The fragment registers on the EventBus in onCreateView and unregisters in onDestroyView.
 */
package unnamed;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.zenlatia.MainApp;
import com.zenlatia.layout.IconButtonView;
import com.zenlatia.model.UserVisit;
import com.zenlatia.portal.PortalActivityMain;
import com.zenlatia.seh.R;

import java.util.List;

public class MessageWriteFragment extends BaseFragment {

	private Activity activity;
	private IconButtonView sendButton;
	private EditText messageInput;
	
	private Context context;
	private String messageBody;
	private String receiverId;
	private View sendErrorView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		
		if (container == null) {
            return null;
        }
		
		// Called before registering and inflating, so earlier shared listeners are cleared before
		// this screen sets up its own.
		this.clearSharedListeners();
		activity =  PortalActivityMain.currentActivity;
		EventBus.getDefault().register(this);
		View rootView = inflater.inflate(R.layout.portal_fragment_write_message, container, false);
		final Spinner receiverSpinner = (Spinner) rootView.findViewById(R.id.spReceiver);	
		this.context = rootView.getContext();

		// Called before UserVisit.siteDevices is read on the next line.
		MainApp.getCurrentUser().getVisit();
		List<SiteDevice> siteDevices = UserVisit.siteDevices;
		// With a plain ArrayAdapter, each device is shown by its toString text.
		receiverSpinner.setAdapter(new ArrayAdapter(context, R.layout.portal_spinner_dropdown, siteDevices));
		
		this.messageInput = (EditText) rootView.findViewById(R.id.etBody);

		this.sendErrorView = rootView.findViewById(R.id.tvSendError);
		
		this.sendButton = (IconButtonView) rootView.findViewById(R.id.buttonSendNew);
		
		// The keyboard's send action runs the button's click handler, so the same checks and
		// disabling apply.
		this.messageInput.setOnEditorActionListener(new EditText.OnEditorActionListener() {        
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {   
		        if (actionId == EditorInfo.IME_ACTION_SEND) {
		        	sendButton.callOnClick();
		            return true;     
		        }
		        return false;
		    }
		});

		messageInput.addTextChangedListener(new TextWatcher() {
			        @Override
			        public void afterTextChanged(Editable arg0) {
			        }
			 
			        @Override
			        public void beforeTextChanged(CharSequence arg0, int arg1, 
			                int arg2, int arg3) {
			        }
			 
			        @Override
			        public void onTextChanged(CharSequence arg0, int arg1, int arg2, 
			                int arg3) {
			        	// Any edit hides a shown error, so the error stays visible only until the
			        	// user types again.
			        	sendErrorView.setVisibility(View.GONE);
			        }
		});
		
		this.sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				OfflineDownloader.getInstance();
				// Sending needs the offline check, a selected device and non-empty text. Otherwise
				// only the error is shown and the button stays enabled.
				if (OfflineDownloader.checkOfflineAvailable() && receiverSpinner.getSelectedItem() != null && messageInput.getText().length() > 0) {
					// The button stays disabled until a MessageResultEvent or onPause enables it
					// again.
					sendErrorView.setVisibility(View.GONE);
					sendButton.setEnabled(false);
					SiteDevice selectedDevice = (SiteDevice) receiverSpinner.getSelectedItem();
					receiverId = selectedDevice.getId();
					messageBody = messageInput.getText().toString();
					ConversationActions.sendMessage(receiverId, messageBody);
				} else {
					sendErrorView.setVisibility(View.VISIBLE);
				}
			}
		});
		
		return rootView;
	}
	
	@Subscribe
	public void onEvent(ConversationActions.MessageResultEvent event) {
		Log.d("onEvent", "MessageSentEvent");
		
		// Statuses other than "success" and "failure" are ignored, and the button stays disabled.
		if (event.getStatus().equals("success")) {
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {

					sendButton.setEnabled(true);
					messageInput.setText("");
	
					InputMethodManager imm = (InputMethodManager)MainApp.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
					// Hides the keyboard before switching screens, using the input's window token.
					imm.hideSoftInputFromWindow(messageInput.getApplicationWindowToken(), 0);
					Bundle bundleId = new Bundle();
					// The new conversation's id is passed so MessagesDialogFragment loads that
					// thread.
					bundleId.putInt("conversationId", event.getConversationId());
					
					EventBus.getDefault().post(new TickerEvent(event.getTitle()));
					
					MessagesDialogFragment messagesFragment = new MessagesDialogFragment();
					messagesFragment.setArguments(bundleId);
					FragmentManager fragmentManager = PortalActivityMain.getPortalFragmentManager();
					FragmentTransaction transaction = fragmentManager.beginTransaction();
					transaction.setCustomAnimations(R.anim.left_to_right, R.anim.go_left, R.anim.go_right, R.anim.right_to_left);
					// commitAllowingStateLoss lets the switch go through even if the activity
					// state was already saved when the result arrived.
					transaction.replace(R.id.fragment_portal_main, messagesFragment).addToBackStack("messages").commitAllowingStateLoss();
				}
				
			});
			
			
		}
		
		else if (event.getStatus().equals("failure")) {
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					sendButton.setEnabled(true);
				}
				
			});
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Re-enables send when the screen is left, so a pending send does not leave it disabled.
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				sendButton.setEnabled(true);
			}
			
		});
	}
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Balances the registration made in onCreateView.
		EventBus.getDefault().unregister(this);
	}
}
