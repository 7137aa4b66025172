package unnamed;

import com.zenlatia.portal.fragment.*;
import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.View;
import android.view.animation.BounceInterpolator;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.facebook.R;
import com.squareup.picasso.Picasso;
import com.zenlatia.MainApp;
import com.zenlatia.model.UserVisit;
import com.zenlatia.portal.PortalActivityMain;

/**
 * Static holder for the portal's shared views. init must run before any other method, since they
 * all dereference these fields.
 */
public class PortalLayoutController {

    private static Toolbar toolbar;
    private static int bottomBarHeight;
    private static LinearLayout bottomBar;
    private static LinearLayout contentLayout;
    private static FrameLayout mainFrame;
    private static Drawable defaultToolbarBackground;
    private static LinearLayout notifBar;
    private static LinearLayout topBar;

    /**
     * Clearing the saved default lets the next applyToolbarBackground capture the background of
     * the toolbar just passed in.
     */
    public static void init(LinearLayout bottomBar,LinearLayout contentLayout, FrameLayout mainFrame, Toolbar toolbar, LinearLayout topBar) {
        PortalLayoutController.bottomBar = bottomBar;
        PortalLayoutController.contentLayout = contentLayout;
        PortalLayoutController.mainFrame = mainFrame;
        PortalLayoutController.toolbar = toolbar;
        PortalLayoutController.topBar = topBar;
        defaultToolbarBackground = null;
    }

    public static void applyBackground() {
        Picasso.with(PortalActivityMain.currentActivity).load(MainApp.getCurrentUser().getVisit().backgroundUrl).into(PortalActivityMain.backgroundImage);
    }

    /**
     * Tablets are left untouched. When deployed, a themed drawable is set and the frame's top
     * margin is 0, so content sits under the toolbar. Otherwise the frame is pushed down by the
     * toolbar height. The visit's hotelDatas must hold a "theme" entry, or equals is called on
     * null.
     */
    public static void applyToolbarBackground(boolean deployed) {
        if (AppUtils.isTablet())
            return;

        int toolbarHeight = MainApp.getInstance().getResources().getDimensionPixelSize(R.dimen.abc_action_bar_default_height_material);
        // Captured only on the first call after init, so the comparison below can tell whether the
        // toolbar still shows its original background.
        if (defaultToolbarBackground == null)
                defaultToolbarBackground = toolbar.getBackground();
        Log.d("bw","set background" + defaultToolbarBackground);
        if (deployed) {
            int margin = 0;
            Drawable newBackground = null;
            if ("light".equals(MainApp.getCurrentUser().getVisit().hotelDatas.get("theme"))) {
                newBackground = ContextCompat.getDrawable(PortalActivityMain.currentActivity, com.zenlatia.seh.R.drawable.background_action_bar_styled_light);
            } else {
                newBackground = ContextCompat.getDrawable(PortalActivityMain.currentActivity, com.zenlatia.seh.R.drawable.background_action_bar_styled);
            }
            toolbar.setBackground(newBackground);

            RelativeLayout.LayoutParams mainFrameLayoutParams = (RelativeLayout.LayoutParams) mainFrame.getLayoutParams();
            mainFrameLayoutParams.setMargins(0, margin, 0, 0);
            mainFrame.setLayoutParams(mainFrameLayoutParams);
        } else {
            RelativeLayout.LayoutParams mainFrameLayoutParams = (RelativeLayout.LayoutParams) mainFrame.getLayoutParams();
            // The coral colour is applied only once the original background has been replaced.
            if (toolbar.getBackground() != defaultToolbarBackground) {
                toolbar.setBackgroundColor(ContextCompat.getColor(PortalActivityMain.currentActivity, com.zenlatia.seh.R.color.corail));
            }

            mainFrameLayoutParams.setMargins(0, toolbarHeight, 0, 0);
            mainFrame.setLayoutParams(mainFrameLayoutParams);
        }
    }

    public static void applyThemeBackground() {
        // A light theme tints the blurred image white (255,255,255), any other theme black, both
        // at alpha 120 of 255.
        int transparencyBlur = "light".equals(MainApp.getCurrentUser().getVisit().hotelDatas.get("theme"))?255:0;
        Picasso.with(PortalActivityMain.currentActivity).load(MainApp.getCurrentUser().getVisit().blurredBackgroundUrl).transform(new BlurTransformation(Color.argb(120, transparencyBlur, transparencyBlur, transparencyBlur))).into(PortalActivityMain.backgroundImage);
    }


    /**
     * On tablets the close icon and the content area get separate handlers. On phones the whole
     * bar is a single click target.
     */
    public static void setNotifBar(LinearLayout notifBar) {
        PortalLayoutController.notifBar = notifBar;
        if (AppUtils.isTablet()) {
            PortalLayoutController.notifBar.findViewById(com.zenlatia.seh.R.id.fiHideNotif).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Closing the bar also navigates to the browser home feature.
                    PortalLayoutController.hideNotifBar();
                    FeatureNavigator.openFeature("/controllers/home_browser");
                }
            });
            PortalLayoutController.notifBar.findViewById(com.zenlatia.seh.R.id.llNotifContent).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ConversationsFragment ff = new ConversationsFragment();
                    FragmentTransaction transaction = PortalActivityMain.getPortalFragmentManager().beginTransaction();
                    // Shown as the tablet inbox dialog, as FeatureNavigator shows it; show() commits.
                    transaction.addToBackStack("conversations");
                    ff.show(transaction, "conversations");
                }
            });
        } else {
            PortalLayoutController.notifBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ConversationsFragment ff = new ConversationsFragment();
                    try {
                        // A tag, when set, must hold an Integer conversation id. Any other type raises
                        // ClassCastException, which is swallowed and leaves the fragment without
                        // arguments. Without a tag the inbox opens on its list.
                        if (view.getTag() != null) {
                            int idlinkMenu = (int) view.getTag();
                            Bundle bundle = new Bundle();
                            bundle.putInt("idConversation", idlinkMenu);
                            ff.setArguments(bundle);
                        }
                    } catch (ClassCastException ex) {} finally {
                        PortalActivityMain.getPortalFragmentManager().beginTransaction().replace(com.zenlatia.seh.R.id.fragment_portal_main, ff, "conversations").addToBackStack("conversations").commit();
                    }
                }
            });
        }
    }

    /**
     * Runs only when the bar is not at rest. It becomes visible at the start, then slides from one
     * bar height above down to 0 over 100 ms.
     */
    public static void showTopBar()
    {
        if(topBar.getTranslationY() != 0)
        {
            ObjectAnimator tileAnimator = ObjectAnimator.ofFloat(topBar, "translationY", -topBar.getHeight(), 0);
            AnimatorSet set = new AnimatorSet();
            set.setDuration(100);
            set.playTogether(tileAnimator);
            set.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                    topBar.setVisibility(View.VISIBLE);
                }

                @Override
                public void onAnimationEnd(Animator animation) {

                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

            set.start();
        }
    }

    public static void hideTopBar()
    {
        // Runs only from rest. The bar slides up by its height over 100 ms and is set GONE when
        // the slide ends.
        if(topBar.getTranslationY() == 0)
        {
            ObjectAnimator tileAnimator = ObjectAnimator.ofFloat(topBar, "translationY", 0, -topBar.getHeight());
            tileAnimator.setInterpolator(new BounceInterpolator());
            AnimatorSet set = new AnimatorSet();
            set.setDuration(100);
            set.playTogether(tileAnimator);
            set.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    topBar.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationCancel(Animator animation) {

                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });

            set.start();
        }
    }

    public static void showUnreadCount(final int count, int index) {
        // Posts to the UI thread so callers on any thread can update the badge.
        PortalActivityMain.currentActivity.runOnUiThread(new Runnable() {
            public void run() {
                // Zero unread shows the plain icon. Any other count hides it and shows the badge.
                if (count == 0) {
                    ((TextView) notifBar.findViewById(com.zenlatia.seh.R.id.tvMsgNumber)).setVisibility(View.GONE);
                    notifBar.findViewById(com.zenlatia.seh.R.id.llMsgNotif).setVisibility(View.GONE);
                    notifBar.findViewById(com.zenlatia.seh.R.id.msgIcon).setVisibility(View.VISIBLE);
                } else {
                    ((TextView) notifBar.findViewById(com.zenlatia.seh.R.id.tvMsgNumber)).setVisibility(View.VISIBLE);
                    notifBar.findViewById(com.zenlatia.seh.R.id.llMsgNotif).setVisibility(View.VISIBLE);
                    notifBar.findViewById(com.zenlatia.seh.R.id.msgIcon).setVisibility(View.GONE);
                    String text = (count == 0) ? "" : "" + count;
                    if (AppUtils.isTablet()) {
                        text += " ";
                        text += (count == 1) ? MainApp.getInstance().getResources().getString(com.zenlatia.seh.R.string.welcome_notif_unread_conversation) : MainApp.getInstance().getResources().getString(com.zenlatia.seh.R.string.welcome_notif_unread_conversations);
                    }
                    ((TextView) notifBar.findViewById(com.zenlatia.seh.R.id.tvMsgNumber)).setText(text);
                }
            }
        });
    }

    public static void animateBottomBarIn()
    {
        // bottomBarHeight is set only by animateBottomBarOut, so before the first slide-out it is
        // 0.
        if (bottomBar.getTranslationY() == 0)
            return;

        ObjectAnimator tileAnimator = ObjectAnimator.ofFloat(bottomBar, "translationY", bottomBarHeight, 0);
        AnimatorSet set = new AnimatorSet();
        set.setDuration(70);
        set.playTogether(tileAnimator);
        set.start();
    }

    public static void animateBottomBarOut()
    {
        // Height is read lazily because it is 0 before layout. If it is still 0, the read is
        // retried on the next call.
        if(bottomBarHeight == 0)
            bottomBarHeight = bottomBar.getHeight();

        // Slides out only from rest, so repeated calls do not restart the animation.
        if(bottomBar.getTranslationY() != 0)
            return;

        ObjectAnimator tileAnimator = ObjectAnimator.ofFloat(bottomBar, "translationY", 0, bottomBarHeight);
        AnimatorSet set = new AnimatorSet();
        set.setDuration(70);
        set.playTogether(tileAnimator);
        set.start();
    }

    public static void showBottomBar() {
        if(AppUtils.isTablet()) return;
        bottomBar.setVisibility(View.VISIBLE);
        FrameLayout.LayoutParams contentLayoutParams;
        contentLayoutParams = (FrameLayout.LayoutParams) contentLayout.getLayoutParams();
        // Reserves 30 dp below the content for the visible bar. hideBottomBar sets this margin
        // back to 0.
        contentLayoutParams.setMargins(0, 0, 0, (int) AppUtils.dpToPx(30.0F, PortalActivityMain.currentActivity));
        contentLayout.setLayoutParams(contentLayoutParams);
    }

    public static void hideNotifBar() {
        if (AppUtils.isTablet()) {
            notifBar.setVisibility(View.GONE);
        }
    }

    public static void hideBottomBar() {
        if(AppUtils.isTablet()) return;
        bottomBar.setVisibility(View.GONE);
        FrameLayout.LayoutParams contentLayoutParams;
        contentLayoutParams = (FrameLayout.LayoutParams) contentLayout.getLayoutParams();
        contentLayoutParams.setMargins(0, 0,0,0 );
        contentLayout.setLayoutParams(contentLayoutParams);
    }

    /**
     * Translation 0 means the bar is fully in, so it slides out. Any offset slides it back in.
     */
    public static void toggleBottomBar() {
        if(bottomBar.getTranslationY() != 0)
        {
            animateBottomBarIn();
        }
        else
        {
            animateBottomBarOut();
        }
    }
}
