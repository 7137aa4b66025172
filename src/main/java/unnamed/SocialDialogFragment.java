/*
 * Shows the social login and people pages in a non-swipeable pager. On tablets it is a borderless
 * dialog anchored top-right; on phones it is embedded as a plain fragment. The starting page
 * depends on the user's token and Facebook visibility: 0 for login, 1 when visibility is off and 2
 * for the people list. While page 2 is selected, a Timer reloads the social people every 10
 * seconds. The loaded people arrive as bus events and are put into the pager's list on the UI
 * thread.
 */
package unnamed;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.facebook.CallbackManager;
import com.zenlatia.MainApp;
import com.zenlatia.layout.NoSwipeViewPager;
import com.zenlatia.portal.PortalActivityMain;
import com.zenlatia.seh.R;

import java.util.Timer;
import java.util.TimerTask;

public class SocialDialogFragment extends CallbackDialogFragment {
    private SocialPagerAdapter pagerAdapter;
    private CallbackManager callbackManager;
    private Context context;
    private SocialDialogFragment owner;
    /**
     * Non-null only while page 2 is shown and the fragment has not paused.
     */
    private Timer timer;
    private View pageView;
    private NoSwipeViewPager viewPager;

    @Override
    public void onStart()
    {
        super.onStart();
        // if tablet with enough room, use a fixed dialog size
        if (AppUtils.isTablet() && AppUtils.getMaxScreenSize(getActivity()) > getResources().getDimensionPixelSize(R.dimen.dialog_fragment_messages)) {

            android.view.ViewGroup.LayoutParams params = getDialog().getWindow().getAttributes();
            params.width = getResources().getDimensionPixelSize(R.dimen.dialog_fragment_social);
            params.height = (int) AppUtils.dpToPx(300, getActivity());

            getDialog().getWindow().setAttributes((android.view.WindowManager.LayoutParams) params);
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        EventBus.getDefault().register(this);

        if (AppUtils.isTablet()) {
            pageView = inflater.inflate(R.layout.portal_social_pager, container, false);
            //dialog borderless
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            getDialog().setCanceledOnTouchOutside(true);
            getDialog().setCancelable(true);

            Window window = getDialog().getWindow();

            //set top right gravity
            window.setGravity(Gravity.TOP | Gravity.RIGHT);

            WindowManager.LayoutParams wlp = window.getAttributes();

            //set view position
            wlp.x = Math.round(PortalActivityMain.subMenu.findViewById(R.id.llShowLocation).getWidth() + PortalActivityMain.subMenu.findViewById(R.id.llDlOffline).getWidth() - AppUtils.dpToPx(30, getActivity()));
            wlp.y = Math.round(AppUtils.dpToPx(147, getActivity()));

            DisplayMetrics outMetrics = new DisplayMetrics();
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(outMetrics);

            window.setAttributes(wlp);
        } else {
            pageView = inflater.inflate(R.layout.portal_social_pager, container, false);
            ApiCallback.hideLoading();
            // Don't show a dialog
            setShowsDialog(false);

            // By this point the fragment is already registered on the bus, and it returns without
            // a view.
            if(container == null) {
                return null;
            }

            context = pageView.getContext();
            EventBus.getDefault().post(new TickerEvent(MainApp.getCurrentUser().getVisit().getSite().getName()));
        }

        owner = this;

        callbackManager = CallbackManager.Factory.create();

        // Add a view pager for login and make it unswipeable
        viewPager = (NoSwipeViewPager) pageView.findViewById(R.id.vpSocial);
        // The adapter receives this fragment and the Facebook callback manager so its pages can
        // report back.
        pagerAdapter = new SocialPagerAdapter(viewPager, getActivity(), owner, callbackManager);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrollStateChanged(int state) {

            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                // Only page 2 keeps the refresh timer; leaving it cancels the timer.
                if(position == 2)
                    scheduleAutoAdvance(10);
                else {
                    if(timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                }
            }
        });

        // No token or an empty token opens the login page (0); a token with Facebook visibility
        // off opens page 1; otherwise page 2.
        if(MainApp.getCurrentUser().getAccessToken() != null && MainApp.getCurrentUser().getAccessToken().length() != 0)
            if(!MainApp.getCurrentUser().getFbVisibility())
                viewPager.setCurrentItem(1);
            else
                viewPager.setCurrentItem(2);
        else
            viewPager.setCurrentItem(0);
        return pageView;
    }

    public void scheduleAutoAdvance(int seconds) {
        timer = new Timer();
        // Zero delay and a fixed period: with 10 seconds the first reload runs at once, then every
        // 10,000 ms.
        timer.scheduleAtFixedRate(new AutoAdvanceTask(), 0, seconds * 1000);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // On the login page, results go to the Facebook callback manager; on the people page they
        // trigger a reload.
        if(viewPager.getCurrentItem() == 0)
            callbackManager.onActivityResult(requestCode, resultCode, data);
        else if(viewPager.getCurrentItem() == 2)
            ConversationActions.loadSocialPeople();
    }

    @Subscribe
    public void onEvent(ConversationActions.SocialVisibilityEvent event) {
        // Switching pages fires onPageSelected, which starts or cancels the refresh timer.
        if(event.getVisible()) {
            viewPager.setCurrentItem(2);
        } else {
            viewPager.setCurrentItem(1);
        }
    }

    @Subscribe
    public void onEvent(ConversationActions.SocialPeopleEvent event) {
        // The event may come from the timer's thread, so the view updates run on the UI thread.
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                pagerAdapter.socialList.setVisibility(View.VISIBLE);
                pagerAdapter.socialAdapter.setConversations(event.getPeople());
                pagerAdapter.socialAdapter.notifyDataSetChanged();
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregister from event bus
        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stops the refresh while paused; it starts again only through scheduleAutoAdvance.
        if(timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    /**
     * Runs on the Timer's own thread; results come back through SocialPeopleEvent.
     */
    class AutoAdvanceTask extends TimerTask {
        public void run() {
            ConversationActions.loadSocialPeople();
        }
    }
}
