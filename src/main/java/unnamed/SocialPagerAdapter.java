/*
 * Supplies the three fixed pages of the social feature. Position 0 is a login page, position 1 an
 * activation page whose button makes the user visible, and position 2 the contact list with a
 * button to become invisible. Pages are inflated once, attached through runOnUiThread and cached
 * by position; destroyItem does nothing, so attached pages stay in the pager. Tapping a contact
 * opens either its existing conversation or a new-message dialog.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.facebook.CallbackManager;
import com.zenlatia.layout.IconButtonView;
import com.zenlatia.layout.NoSwipeViewPager;
import com.zenlatia.portal.PortalActivityMain;
import com.zenlatia.seh.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Manages the pages of the Social Feature.
 */
public class SocialPagerAdapter extends PagerAdapter {

    private Activity activity;
    private NoSwipeViewPager pager;
    private HashMap<Integer, Object> instantiatedViews = new HashMap<Integer, Object>();
    /**
     * Created only when page 2 is built, so it is null until then; it starts with an empty list.
     */
    public SocialListAdapter socialAdapter;
    public ListView socialList;
    /**
     * Static, so the most recent instance's fragment is the one handed to WriteMessageDialog.
     */
    private static Fragment fragment;
    private static CallbackManager callbackManager;

    public SocialPagerAdapter(NoSwipeViewPager pager, Activity activity, Fragment fragment, CallbackManager callbackManager) {
        this.pager = pager;
        this.activity = activity;
        SocialPagerAdapter.fragment = fragment;
        SocialPagerAdapter.callbackManager = callbackManager;
    }


    @Override
    public boolean isViewFromObject(View v, Object arg1) {
        return (v == (View) arg1);
    }

    @Override
    public int getCount() {
        return 3;
    }

    @Override
    public Object instantiateItem(final ViewGroup container, int position) {

        // Because destroyItem never detaches a page, a cached page is still in the container and
        // is returned as is.
        if (instantiatedViews.containsKey(position)) {
            return instantiatedViews.get(position);
        }

        LayoutInflater inflater = (LayoutInflater) activity
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View view = null;

        if (position == 0) {
            view = inflater.inflate(R.layout.portal_pager_social_login, null);
        } else if (position == 1) {
            view = inflater.inflate(R.layout.portal_pager_social_activate, null);

            IconButtonView visibleButton = (IconButtonView) view.findViewById(R.id.bVisibility);
            visibleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Visibility is switched on only when OfflineDownloader reports availability;
                    // otherwise the tap does nothing.
                    if (OfflineDownloader.getInstance().checkOfflineAvailable()) {
                        ConversationActions.setSocialVisibility(true);
                    }
                }
            });
        } else {
            view = inflater.inflate(R.layout.portal_pager_social_list, null);

            socialAdapter = new SocialListAdapter(activity, new ArrayList<SocialContact>());
            socialList = (ListView) view.findViewById(R.id.lvSocialList);
            // While the adapter is empty, the tvEmptySocial view is shown in place of the list.
            socialList.setEmptyView(view.findViewById(R.id.tvEmptySocial));
            socialList.setAdapter(socialAdapter);
            socialList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    SocialContact clicked = (SocialContact) parent.getItemAtPosition(position);
                    // A positive conversation id opens that thread. It replaces the main portal
                    // fragment and is added to the back stack, so Back returns here. A zero or
                    // negative id means no thread exists yet, so a write dialog for the contact's
                    // id and name is shown instead.
                    if (clicked.getConversationId() > 0) {
                        Bundle args = new Bundle();
                        args.putInt("conversationId", clicked.getConversationId());
                        MessagesDialogFragment messagesDialog = new MessagesDialogFragment();
                        messagesDialog.setArguments(args);
                        PortalActivityMain.getPortalFragmentManager().beginTransaction()
                                .setCustomAnimations(R.anim.left_to_right, R.anim.go_left, R.anim.go_right, R.anim.right_to_left)
                                .replace(R.id.fragment_portal_main, messagesDialog)
                                .addToBackStack("messages")
                                .commit();
                    } else {
                        WriteMessageDialog writeDialog = (WriteMessageDialog) WriteMessageDialog.newInstance(clicked.getId(), clicked.getName(), fragment);
                        writeDialog.show(PortalActivityMain.fragmentActivity.getSupportFragmentManager(), "dialog_write_message");
                    }
                }
            });

            IconButtonView invisibleButton = (IconButtonView) view.findViewById(R.id.bInvisible);
            invisibleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ConversationActions.setSocialVisibility(false);
                }
            });

        }

        // runOnUiThread executes this at once when already on the UI thread, so the page is
        // attached and cached before instantiateItem returns.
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
                container.addView(view, 0);
                instantiatedViews.put(position, view);
            }
        }
        activity.runOnUiThread(new AddViewRunnable(container, view, position));
        return view;
    }

    /**
     * Left empty, so pages are never removed from the pager once attached.
     */
    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
    }
}
