/*
 * Shows one conversation's messages with an answer field at the end of the list. On tablets it
 * runs as a floating dialog near the top corner; elsewhere it is embedded in the portal container.
 * onCreateView builds the list with a footer for the answer, registers on the EventBus, loads the
 * conversation and installs a back handler that hides the keyboard. ConversationDetailEvents for
 * this conversation refresh the list and show or hide the answer area. MessageResultEvents reset
 * the input and reload, and KeyedBundle notifications trigger a reload too. onDestroyView
 * unregisters and removes its back handler if it is still installed.
 */
package unnamed;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import android.app.Activity;
import android.content.Context;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.zenlatia.layout.IconButtonView;
import com.zenlatia.model.BackStackFunction;
import com.zenlatia.portal.PortalActivityMain;
import com.zenlatia.seh.R;

import java.util.ArrayList;

public class MessagesDialogFragment extends CallbackDialogFragment {

	private View responseLayout;
	private int conversationId;
	private ListView messageList;
	private Activity activity;
	private IconButtonView sendButton;
	private MessageAdapter messagesAdapter;
	private EditText answerInput;
	
	
	private Context context;
	private View answerErrorView;
	private BackStackFunction backFunction;
	
    @Override
	public void onStart() {
    	super.onStart();
    	
        // The dialog width is capped only on tablets whose largest screen side is bigger than that
        // dimension; otherwise the default dialog size stays.
        if (AppUtils.isTablet() && (AppUtils.getMaxScreenSize(getActivity()) > getResources().getDimensionPixelSize(R.dimen.dialog_fragment_settings))) {
        	WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();

            params.width = getResources().getDimensionPixelSize(R.dimen.dialog_fragment_settings);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;

            this.getDialog().getWindow().setAttributes(params);
        }
        

    }
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {		
		View rootView = null; 
    	
    	// On tablets the fragment is shown as a dialog, so getDialog() is used to drop the title,
    	// allow outside-touch cancel and place the window.
    	if (AppUtils.isTablet()) {
    		rootView = inflater.inflate(R.layout.portal_fragment_messages, container, false);
	    	this.getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
	    	this.getDialog().setCanceledOnTouchOutside(true);
		    this.getDialog().setCancelable(true);
		    	
		    final Window window = getDialog().getWindow();
		    window.setGravity(Gravity.TOP | Gravity.END);
		    WindowManager.LayoutParams wlp = window.getAttributes();
		    
		    // With TOP|END gravity these values offset the window 200dp in from the end edge and
		    // 150dp down from the top.
		    wlp.x = Math.round(AppUtils.dpToPx(200, getActivity()));  
		    wlp.y = Math.round(AppUtils.dpToPx(150, getActivity()));   	
		    DisplayMetrics metrics = new DisplayMetrics();
			getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		    window.setAttributes(wlp);
		} 
    	
    	else {
    		// Off tablets the fragment is embedded, so no dialog is created and a null container
    		// means nothing is shown.
    		this.setShowsDialog(false);
        	if (container == null) {
                return null;
            }
    	    this.clearSharedListeners();
    		rootView = inflater.inflate(R.layout.portal_fragment_messages, container, false);
    	}
    	
    	this.context = rootView.getContext();
    	this.activity = this.getActivity();
		
		// Registered before the loadConversationDetail call below so the resulting event is
		// received.
		EventBus.getDefault().register(this);
    	
    	conversationId = this.getArguments().getInt("conversationId");
		
		this.messageList = (ListView) rootView.findViewById(R.id.lvMessages);

		// The answer area is a list footer, so it scrolls with the messages and sits below the
		// last one.
		View view = inflater.inflate(R.layout.portal_adapter_message_answer, messageList, false);
		
		messageList.addFooterView(view);
		
		responseLayout = (View) view.findViewById(R.id.llResponse);
		
		answerInput = (EditText) view.findViewById(R.id.etAnswer);
		
		answerErrorView = (View) view.findViewById(R.id.tvAnswerError);
		
		sendButton = (IconButtonView) view.findViewById(R.id.buttonSend);

		answerInput.setOnEditorActionListener(new EditText.OnEditorActionListener() {        
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {   
		        if (actionId == EditorInfo.IME_ACTION_SEND) {
		        	// Runs the same check as the button, then hides the keyboard, even if the
		        	// empty-text error is shown.
		        	sendButton.callOnClick();
		        	InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
		        	imm.hideSoftInputFromWindow(answerInput.getApplicationWindowToken(), 0);
		            return true;     
		        }
		        return false;
		    }
		});
		
		answerInput.addTextChangedListener(new TextWatcher() {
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
			        	answerErrorView.setVisibility(View.GONE);
			        }
		});
		
		sendButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				if (answerInput.getText().length() > 0) {
					answerErrorView.setVisibility(View.GONE);
					String messageBody = answerInput.getText().toString();
					sendButton.setEnabled(false);
					// The button stays disabled until a MessageResultEvent re-enables it.
					ConversationActions.answerMessage(messageBody, conversationId);
				} else {
					answerErrorView.setVisibility(View.VISIBLE);
				} 
			}
		});

	    // Starts empty; messages arrive through ConversationDetailEvent.
	    messagesAdapter = new MessageAdapter(context, new ArrayList<>(), this.conversationId);

	    messagesAdapter.registerDataSetObserver(new DataSetObserver() {
	        @Override
	        public void onChanged() {
	            super.onChanged();
	            // After every data change the list selects the last message row. For example, with
	            // 5 messages getCount is 5, so row 4 is selected, and the footer follows it.
	            messageList.setSelection(messagesAdapter.getCount() - 1);
	        }
	    });
	    
	    messageList.setTranscriptMode(ListView.TRANSCRIPT_MODE_ALWAYS_SCROLL);
		
		messageList.setAdapter(messagesAdapter);

    	// Async; the answer area stays as inflated until the event sets it from the conversation's
    	// open state.
    	ConversationActions.loadConversationDetail(conversationId);
		
		// Hides the keyboard on back navigation, then clears itself
		PortalActivityMain.backStackFunction = backFunction = new BackStackFunction() {
			@Override
			public Boolean call() {
				
				InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
    			imm.hideSoftInputFromWindow(answerInput.getApplicationWindowToken(), 0);
    			
    			// Removes itself after one use; returning true is what the caller receives.
    			PortalActivityMain.backStackFunction = null;
				return true;
			}
		};
		
		return rootView;
    }
	
	
    @Subscribe
    public void onEvent(KeyedBundle data) {
    	Log.d("ok"," new notification");
    	
    	Log.d("notification", "receive" + data.getBundle().toString());

    	// Any KeyedBundle notification reloads this conversation, whatever the bundle holds.
    	ConversationActions.loadConversationDetail(conversationId);

    }
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		EventBus.getDefault().unregister(this);
		// Cleared only if still this fragment's handler, so a handler set by a newer screen is
		// left alone.
		if (PortalActivityMain.backStackFunction == backFunction) {
			PortalActivityMain.backStackFunction = null;
		}
		backFunction = null;
	}
	
	@Subscribe
	public void onEvent(ConversationActions.MessageResultEvent event) {
		if (event.getStatus().equals("success")) {
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					answerInput.setText("");
					sendButton.setEnabled(true);
					InputMethodManager imm = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
					imm.hideSoftInputFromWindow(answerInput.getApplicationWindowToken(), 0);
					// After a sent answer, the conversation and the unread count are both reloaded
					// to show it.
					ConversationActions.loadConversationDetail(conversationId);
					ConversationActions.loadUnreadCount();
				}
				
			});	
			
		} else if (event.getStatus().equals("failure")) {		
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					sendButton.setEnabled(true);
				}
				
			});
		}
	}
	
	@Subscribe
	public void onEvent(ConversationActions.ConversationDetailEvent event) {
		// Events for other conversations are ignored, because other screens may request details
		// too.
		if (event.getConversationId() == this.conversationId) {
			activity.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					// The answer area is visible only while the conversation is open.
					responseLayout.setVisibility((event.getOpen()) ? View.VISIBLE : View.GONE);
					messagesAdapter.setMessages(event.getMessages());
			    	// Fires the observer above, so the list jumps to the newest message.
			    	messagesAdapter.notifyDataSetChanged();
			    	
			    	ConversationActions.loadUnreadCount();
				}
				
			});	
		}
	}
}
