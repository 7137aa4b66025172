/*
 * Page views are inflated on first request and cached by position, so later instantiateItem calls
 * return the same view, and destroyItem leaves it in place. Page 0 gets a ConversationAdapter that
 * starts with an empty list. EventBus conversation list events then replace its items and refresh
 * it on the UI thread.
 */
package unnamed;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.zenlatia.layout.NoSwipeViewPager;
import com.zenlatia.seh.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Pager with two fixed pages: the conversation list at 0 and messages at 1. The constructor
 * registers this instance with EventBus.getDefault() so onEvent receives conversation list events.
 */
public class MainPagerAdapter extends PagerAdapter {

    public MainPagerAdapter(NoSwipeViewPager mainPager, Activity activity) {
        pager = mainPager;
        this.activity = activity;
        EventBus.getDefault().register(this);
    }

    @Override
    public boolean isViewFromObject(View view, Object o) {
        return view == ((View) o);
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Log.d("instantiateItem", "ok" + position);

        // A cached page is returned without being added again, since destroyItem left it in the
        // container.
        if (viewCache.containsKey(position)) {
            return viewCache.get(position);
        }

        View view;
        LayoutInflater inflater = (LayoutInflater) activity.getSystemService(activity.LAYOUT_INFLATER_SERVICE);

        if (position == 0) {
            // Inflated without a parent, so the view only gets its layout params when it is added
            // to the container below.
            view = inflater.inflate(R.layout.portal_fragment_conversations, null);
            conversationList = (ListView) view.findViewById(R.id.lvConversations);
            conversationAdapter = new ConversationAdapter(activity, new ArrayList<ConversationSummary>());
            conversationList.setAdapter(conversationAdapter);
        } else {
            view = inflater.inflate(R.layout.portal_fragment_messages, null);
        }
        viewCache.put(position, view);
        container.addView(view);

        return view;
    }

    @Override
    public int getCount() {
        return 2;
    }

    @Subscribe
    public void onEvent(final ConversationActions.ConversationListEvent event) {
        Log.d("event", "conversations updated event");

        // With a plain @Subscribe the event arrives on the posting thread, which need not be the
        // UI thread, so the list and adapter changes are moved onto it.
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                conversationList.setVisibility(View.VISIBLE);
                // The event's list replaces the adapter's items wholesale, and
                // notifyDataSetChanged then redraws the rows.
                conversationAdapter.setItems(event.getConversations());
                conversationAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {

    }

    /**
     * Set when page 0 is instantiated; onEvent updates it.
     */
    private ConversationAdapter conversationAdapter;

    private NoSwipeViewPager pager;

    /**
     * Keys are the page positions 0 and 1, and values are the inflated page views.
     */
    private HashMap<Integer, Object> viewCache = new HashMap<>();

    private Activity activity;

    private ListView conversationList;
}
