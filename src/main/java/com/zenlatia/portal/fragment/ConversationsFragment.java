/*
 * Shows the user's conversation list and opens single conversations, either as a positioned dialog
 * with a pager on tablets or as an embedded list on phones. On phones the fragment subscribes to
 * the EventBus and asks ConversationActions to load a page of conversations. It fills the list
 * when a ConversationListEvent arrives. A footer row loads further pages, and a NotificationEvent
 * reloads from the start. When the arguments carry idConversation, no list is built and that
 * conversation opens straight away. Opening a conversation replaces the portal's main container
 * with a MessagesDialogFragment added to the back stack.
 */
package com.zenlatia.portal.fragment;

import unnamed.*;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ListView;

import com.zenlatia.layout.NoSwipeViewPager;
import com.zenlatia.portal.PortalActivityMain;
import com.zenlatia.seh.R;
import com.melnykov.fab.FloatingActionButton;

import java.util.ArrayList;

public class ConversationsFragment extends CallbackDialogFragment {
    private ListView listView;
    private ConversationAdapter adapter;
    private Context context;
    /**
     * Page size cache: -1 means not yet computed, and getMaxItems fills it on first use.
     */
    private int maxItems = -1;
    private View footerView;
    private View emptyView;
    private Activity activity;


    @Override public void onStart() {
        super.onStart();
        // The dialog is resized only on tablets whose larger screen side exceeds the
        // dialog_fragment_messages width. It then gets that width and a fixed 400 dp height;
        // smaller screens keep the default dialog size.
        if(AppUtils.isTablet() && AppUtils.getMaxScreenSize(getActivity()) > getResources().getDimensionPixelSize(R.dimen.dialog_fragment_messages)) {
            WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            params.width = getResources().getDimensionPixelSize(R.dimen.dialog_fragment_messages);

            params.height = (int) AppUtils.dpToPx(400, getActivity());
            getDialog().getWindow().setAttributes(params);
        }
    }

    @Override public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        final View v = inflater.inflate(AppUtils.isTablet()? R.layout.portal_feature_messages_pager: R.layout.portal_fragment_conversations, container, false);
        // With a conversation id in the arguments, the list setup and the first load are skipped.
        // The empty name suppresses the ticker message, and true sends the read-tracking event.
        if (getArguments() != null && getArguments().containsKey("idConversation"))
            openConversation(getArguments().getInt("idConversation"), "", true);
        else {

            if (AppUtils.isTablet()) {
                // Android only accepts requestFeature before the window content is added, so the
                // title bar is removed here in onCreateView rather than later.
                getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
                getDialog().setCanceledOnTouchOutside(true);
                getDialog().setCancelable(true);

                Window window = getDialog().getWindow();
                window.setGravity(Gravity.TOP | Gravity.LEFT);
                WindowManager.LayoutParams layoutParams = window.getAttributes();

                // Places the dialog's top-left corner 280 dp from the left and 145 dp from the
                // top, which works with the TOP|LEFT gravity set above.
                layoutParams.x = Math.round(AppUtils.dpToPx(280, getActivity()));
                layoutParams.y = Math.round(AppUtils.dpToPx(145, getActivity()));
                DisplayMetrics metrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                window.setAttributes(layoutParams);

                NoSwipeViewPager viewPager = (NoSwipeViewPager) v.findViewById(R.id.vpFeatureMessages);
                MainPagerAdapter adapter = new MainPagerAdapter(viewPager, getActivity());

                viewPager.setAdapter(adapter);
            }
            else {
                // On phones the fragment is embedded in the given container rather than shown as a
                // dialog. With no container there is nothing to attach the view to, so null is
                // returned.
                setShowsDialog(false);
                if (container == null)
                    return null;

                clearSharedListeners();

                context = v.getContext();
                activity = PortalActivityMain.currentActivity;

                // The subscription is made before the first load below starts, so its
                // ConversationListEvent and later NotificationEvents reach this fragment.
                EventBus.getDefault().register(this);
                EventBus.getDefault().post(new TickerEvent(getResources().getString(R.string.welcome_ticker_messages)));

                listView = (ListView) v.findViewById(R.id.lvConversations);
                FloatingActionButton fab = (FloatingActionButton) v.findViewById(R.id.fab);
                // Lets the floating button react to scrolling of the conversation list.
                fab.attachToListView(listView);
                footerView = inflater.inflate(R.layout.portal_fragment_conversations_footer, listView, false);
                footerView.setOnClickListener(l -> {
                    // the footer's tag holds the number of conversations already loaded
                    if (OfflineDownloader.getInstance().checkOfflineAvailable()) {
                        ConversationActions.loadConversations((int) l.getTag(), getMaxItems(), false);
                    }
                });
                listView.addFooterView(footerView);
                // The list stays hidden until the first ConversationListEvent decides between
                // showing it and showing the empty view.
                listView.setVisibility(View.GONE);
                adapter = new ConversationAdapter(context, new ArrayList<>());
                emptyView = v.findViewById(R.id.tvEmpty);
                listView.setAdapter(adapter);
                listView.setOnItemClickListener((parent, view, position, id) -> {
                    ConversationSummary summary = (ConversationSummary) parent.getItemAtPosition(position);
                    // Passing !isRead() means the tracking event in openConversation fires only
                    // for conversations that were unread when tapped.
                    openConversation(summary.getId(), summary.getName(), !summary.isRead());
                });
                fab.setOnClickListener(l -> {
                    MessageWriteFragment mwf = new MessageWriteFragment();
                    FragmentManager fragmentManager = PortalActivityMain.getPortalFragmentManager();
                    fragmentManager.beginTransaction()
                            .setCustomAnimations(R.anim.left_to_right, R.anim.go_left, R.anim.go_right, R.anim.right_to_left)
                            .replace(R.id.fragment_portal_main, mwf)
                            .addToBackStack(null)
                            .commit();
                });
            }
            // Requests the first page: offset 0 with getMaxItems() rows. Later pages are requested
            // by the footer, using the loaded count as the offset.
            ConversationActions.loadConversations(0, getMaxItems(), true);
        }
        return v;
    }

    @Subscribe
    public void onEvent(NotificationEvent event) {
        Log.d("ok", " new notification");
        //when we get a new notification, we reload conversations
        ConversationActions.loadConversations(0, getMaxItems(), true);
    }

    @Override public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Computes the page size once. It is 5 on tablets; otherwise it is the smaller screen size
     * divided by 60 dp in pixels, rounded, so 1080 / (3.0 * 60) gives 6 rows.
     */
    private int getMaxItems() {
        if (maxItems == -1)
            maxItems = AppUtils.isTablet() ?
                    5 :
                    Math.round(AppUtils.getMinScreenSize(getActivity()) / (getResources().getDisplayMetrics().density * 60));
        return maxItems;
    }

    private void openConversation(int idConversation, String name, boolean read) {
        Bundle arguments = new Bundle();
        arguments.putInt("conversationId", idConversation);
        // An empty name, as passed when opening from the arguments, posts no ticker message.
        if (name.length() > 0)
            EventBus.getDefault().post(new TickerEvent(name));
        MessagesDialogFragment messagesDialogFragment = new MessagesDialogFragment();
        messagesDialogFragment.setArguments(arguments);

        FragmentManager fragmentManager = PortalActivityMain.getPortalFragmentManager();
        // The transaction is added to the back stack under the name "messages", so Back returns to
        // the previous screen.
        fragmentManager.beginTransaction()
                .replace(R.id.fragment_portal_main, messagesDialogFragment)
                .addToBackStack("messages")
                .commit();
        // When the caller flags the conversation as being read now, a readconv event carrying the
        // conversation id is tracked.
        if (read) {
            Bundle bundle = new Bundle();
            bundle.putInt("conversation", idConversation);
            TrackLogger.trackEvent("readconv", bundle);
        }
    }

    @Subscribe public void onEvent(ConversationActions.ConversationListEvent event) {
        activity.runOnUiThread(() -> {
            if (ConversationActions.ConversationListEvent.getConversations().size() > 0) {
                listView.setVisibility(View.VISIBLE);
                emptyView.setVisibility(View.GONE);

                adapter.setItems(ConversationActions.ConversationListEvent.getConversations());
                adapter.notifyDataSetChanged();

                // When more conversations exist, the footer is shown and its tag becomes the
                // loaded count, for example 6 after a first page of 6. The footer click uses that
                // tag as the next offset.
                if (ConversationActions.ConversationListEvent.getHasMore()) {
                    footerView.setVisibility(View.VISIBLE);
                    footerView.setTag(ConversationActions.ConversationListEvent.getConversations().size());
                } else
                    footerView.setVisibility(View.GONE);
            } else {
                // An empty result hides the list and shows the empty view in its place.
                listView.setVisibility(View.GONE);
                emptyView.setVisibility(View.VISIBLE);
            }
        });
    }
}
