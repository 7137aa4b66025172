/*
 * Builds the pre-access screen. It gathers every AccessFeatureItem inside the accessFeatures group
 * into a static map keyed by action, then copies each item's active flag from the current user's
 * accessFeatures. When the user has home promotions, the static icon gives way to a ViewPager of
 * them. With more than one page it adds indicator dots and advances a page every 7 seconds through
 * a Handler, pausing while the user drags. onPause cancels and drops the handler, onResume
 * reschedules, and onDestroyView clears the static references.
 */
package unnamed;

import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenlatia.MainApp;
import com.zenlatia.layout.AccessFeatureItem;
import com.zenlatia.seh.R;

import java.util.HashMap;
import java.util.Map;

public class PreAccessFragment extends Fragment {

    /**
     * Static and shared by all instances. Set in onCreateView and nulled in onDestroyView; the
     * auto-scroll runnable reads promoPager when it fires.
     */
    private static ViewGroup dotsLayout;
    private static ViewPager promoPager;
    /**
     * Keyed by getAction(), so a later item with the same action replaces the earlier one. Static,
     * and cleared when the view is destroyed.
     */
    private static HashMap<String, AccessFeatureItem> accessFeatureViews = new HashMap<>();
    /**
     * Null means no auto-scroll is pending. onResume relies on that to avoid scheduling a second
     * chain when onCreateView has already started one.
     */
    private Handler handler;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_preaccess_screen, container, false);
        // Must run before the sync loop below so that the map holds this layout's items.
        collectAccessFeatures((ViewGroup) rootView.findViewById(R.id.accessFeatures));

        View promotionsIconBtn = rootView.findViewById(R.id.ivAccessFeatures);
        // The number of promotions decides the layout: 0 keeps the icon, 1 shows a single page, 2
        // or more also add dots and auto-scroll.
        int nbPromotionsImages = MainApp.getCurrentUser().homePromotions.size();
        if (promotionsIconBtn != null && nbPromotionsImages > 0) {
            promotionsIconBtn.setVisibility(View.GONE);
            ViewGroup promoLayout = (ViewGroup) rootView.findViewById(R.id.rlAccessFeatures);

            promoPager = (ViewPager) promoLayout.findViewById(R.id.vpAccessFeatures);
            dotsLayout = (ViewGroup) promoLayout.findViewById(R.id.vpIndicator);

            promoLayout.setVisibility(View.VISIBLE);

            HomePromotionAdapter adapter = new HomePromotionAdapter(MainApp.getCurrentUser().homePromotions, getContext());
            promoPager.setAdapter(adapter);

            if (nbPromotionsImages>1) {
                dotsLayout.setVisibility(View.VISIBLE);
                // Insert the indicator dots
                for (int i=0; i<nbPromotionsImages; i++) {
                    // attachToRoot is true, so each dot becomes a child of dotsLayout. Example: 3
                    // promotions give 3 dots whose indices 0..2 match the page positions.
                    inflater.inflate(R.layout.portal_pager_dot, dotsLayout, true);
                }
                // Select the first dot by default
                for (int i=0; i< dotsLayout.getChildCount(); i++) {
                    // The enabled flag is what marks the selected dot.
                    dotsLayout.getChildAt(i).setEnabled(i == 0);
                }
                // Auto scroll
                handler = new Handler();
                promoPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                    }

                    @Override
                    public void onPageSelected(int position) {
                        for (int i=0; i< dotsLayout.getChildCount(); i++) {
                            // Exactly one dot, the one at the new position, ends up enabled.
                            dotsLayout.getChildAt(i).setEnabled(position == i);
                        }
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {
                        // Stop/start scheduled task for autoscroll
                        if (state==ViewPager.SCROLL_STATE_DRAGGING && handler != null) {
                            // Removing callbacks while dragging tab
                            handler.removeCallbacksAndMessages(null);
                        } else if (state==ViewPager.SCROLL_STATE_SETTLING) {
                            // Reschedule
                            scheduleAutoScroll(7);
                        }
                    }
                });
                // The first advance happens 7 seconds after the view is built.
                scheduleAutoScroll(7);
            }
        }
        // Items whose action has no entry in the user's accessFeatures keep their current state.
        // invalidate() redraws each updated item.
        for (Map.Entry<String, AccessFeatureItem> accessFeatureItem : accessFeatureViews.entrySet()) {
            AccessFeatureItem feat = MainApp.getCurrentUser().accessFeatures.get(accessFeatureItem.getKey());
            if (feat != null) {
                accessFeatureItem.getValue().setActive(feat.isActive());
                accessFeatureItem.getValue().invalidate();
            }
        }
        return rootView;
    }

    /**
     * Walks the tree depth-first. A null group is ignored. An AccessFeatureItem is stored and not
     * searched inside, while any other ViewGroup is searched recursively. Entries pile up in the
     * static map until onDestroyView clears it.
     */
    public static void collectAccessFeatures(ViewGroup linearLayout) {
        if (linearLayout == null) {
            return;
        }
        for (int i = 0, nbChild = linearLayout.getChildCount(); i < nbChild; i++) {
            View child = linearLayout.getChildAt(i);
            if (child instanceof AccessFeatureItem) {
                AccessFeatureItem featureIcon = (AccessFeatureItem) child;
                // Save technical label for status update
                accessFeatureViews.put(featureIcon.getAction(), featureIcon);
            } else if (child instanceof ViewGroup) {
                collectAccessFeatures((ViewGroup) child);
            }
        }
    }

    /**
     * Posts one delayed page advance; the delay is in seconds. The runnable does not repost
     * itself. The animated page change passes through SCROLL_STATE_SETTLING, and the listener
     * above schedules the next advance from there.
     */
    public void scheduleAutoScroll(int delay) {
        if(handler==null) {
            handler = new Handler();
        }

        final Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if(promoPager.getAdapter() != null)
                    promoPager.setCurrentItem((promoPager.getCurrentItem() + 1) % promoPager.getAdapter().getCount());
            }
        };
        // Converts seconds to milliseconds: 7 becomes 7000 ms.
        handler.postDelayed(runnable, delay*1000);
    }

    @Override
    public void onResume() {
        super.onResume();
        // After onPause the handler is null, so resuming restarts auto-scroll, but only when the
        // pager has more than one page.
        if (handler == null && promoPager != null && promoPager.getAdapter() != null
                && promoPager.getAdapter().getCount() > 1) {
            scheduleAutoScroll(7);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stop auto scroll handler
        if (handler != null) {
            // Passing null removes every runnable posted to this handler, so no advance fires
            // while paused.
            handler.removeCallbacksAndMessages(null);
            handler = null;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // The stored views belong to the destroyed layout, so the static map and the static pager
        // references are dropped here.
        accessFeatureViews.clear();
        dotsLayout = null;
        promoPager = null;
    }
}
