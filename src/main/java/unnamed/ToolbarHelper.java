/*
 * Static helpers that act on a Toolbar's children, found by scanning them by type or by exact
 * class name: sliding and fading the title in, switching its marquee on or off, adding a brand
 * header beside the navigation button, and padding the logo. Each method touches every matching
 * child, not only the first, and none keeps state between calls.
 */
package unnamed;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlatia.MainApp;
import com.zenlatia.seh.R;

/**
 * @desc Static toolbar methods
 */

public class ToolbarHelper {
    /**
     * @desc animate the toolbar title in
     * @param mainToolbar - toolbar
     * @param direction - 1:top 2:bottom
     */
    public static void animateTitleIn(Toolbar mainToolbar, int direction) {
        ObjectAnimator mover;
        ObjectAnimator fadeIn;
        View toolbarText;
        AnimatorSet animatorSet;
        int toolbarChildren;
        int toolbarHeight;

        Log.d("show text toolbar","ok");

        // Any TextView matches, including subclasses such as AppCompatTextView.
        for (toolbarChildren = 0; toolbarChildren < mainToolbar.getChildCount() ; ++toolbarChildren) {
            // loop through the toolbar children to find the textview //
            if (mainToolbar.getChildAt(toolbarChildren) instanceof TextView) {
                // make the title textview slide and fade into view //
                toolbarHeight = mainToolbar.getHeight();
                toolbarText = mainToolbar.getChildAt(toolbarChildren);
                mover = (direction == 1) ? ObjectAnimator.ofFloat(toolbarText, "translationY", new float[]{(-toolbarHeight), 0.0F}) : ObjectAnimator.ofFloat(toolbarText, "translationY", new float[]{toolbarHeight, 0.0F});
                fadeIn = ObjectAnimator.ofFloat(toolbarText, "alpha", new float[]{0.0F, 1.0F});

                animatorSet = new AnimatorSet();
                animatorSet.setDuration(250);
                // Each playTogether call adds its animator to the set, so the slide and the fade
                // start together and both last 250 ms.
                animatorSet.playTogether(mover);
                animatorSet.playTogether(fadeIn);
                animatorSet.start();
                Log.d("toolbar","ok start");
            }
        }
    }

    /**
     * @desc add marquee effect to the textview in the toolbar
     * @param mainToolbar
     */
    public static void enableMarquee(Toolbar mainToolbar) {
        int toolbarChildren;
        for(toolbarChildren = 0; toolbarChildren < mainToolbar.getChildCount(); ++toolbarChildren) {
            if (mainToolbar.getChildAt(toolbarChildren) instanceof TextView) {
                Log.d("ok marquee", "ok start");
                TextView title = (TextView)mainToolbar.getChildAt(toolbarChildren);
                // Marquee scrolling needs single-line text and the selected state; it repeats
                // twice and then stops.
                title.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                title.setSingleLine(true);
                title.setMarqueeRepeatLimit(2);
                title.setSelected(true);
            }
        }
    }

    public static void disableMarquee(Toolbar mainToolbar) {
        for(int toolbarChildren = 0; toolbarChildren < mainToolbar.getChildCount(); ++toolbarChildren) {
            if (mainToolbar.getChildAt(toolbarChildren) instanceof TextView) {
                TextView title = (TextView)mainToolbar.getChildAt(toolbarChildren);
                // Reverts to an end ellipsis and deselects, which stops scrolling; single-line
                // mode stays on.
                title.setEllipsize(TextUtils.TruncateAt.END);
                title.setSelected(false);
            }
        }
    }

    public static void addBrandHeader(Toolbar mainToolbar, String name, String address, int image, LayoutInflater inflater) {
        mainToolbar.setBackgroundColor(MainApp.getInstance().getResources().getColor(R.color.white));
        mainToolbar.setTitleTextColor(MainApp.getInstance().getResources().getColor(R.color.black));

        for(int toolbarChildren = 0; toolbarChildren < mainToolbar.getChildCount(); ++toolbarChildren) {
            // Matches the exact class name, so subclasses and other button types are skipped; a
            // brand header is inflated and appended for each match.
            if (mainToolbar.getChildAt(toolbarChildren).getClass().getName().equals("android.support.v7.widget.AppCompatImageButton")) {
                View brandview = inflater.inflate(R.layout.ab_enter_portal, mainToolbar, false);
                // Appending during the scan raises getChildCount, so the loop also visits the new
                // header.
                mainToolbar.addView(brandview, mainToolbar.getChildCount());

                ImageButton menu_button = (ImageButton)mainToolbar.getChildAt(toolbarChildren);
                PorterDuffColorFilter filter = new PorterDuffColorFilter(MainApp.getInstance().getResources().getColor(R.color.black), PorterDuff.Mode.MULTIPLY);

                // Tints the button icon black with MULTIPLY so it shows on the white background
                // set above.
                menu_button.getDrawable().setColorFilter(filter);
                ((TextView)brandview.findViewById(R.id.tvName)).setText(name);
                ((TextView)brandview.findViewById(R.id.tvAddress)).setText(address);
                ((ImageView)brandview.findViewById(R.id.ivImage)).setImageResource(image);
            }
        }
    }

    public static void padLogo(Toolbar mainToolbar, Activity context) {
        int toolbarWidth;
        int mainLogoWidth;
        int mainLogoRightPadding;

        if(context.getResources().getString(R.string.app_code).equals("airellescollection")){
            // Half the toolbar width minus half of a 100 dp logo. Example: width 1080 and density
            // 3 give 540 - 150 = 390 px of left padding for each AppCompatImageView child.
            toolbarWidth = Math.round(mainToolbar.getWidth() / 2);
            mainLogoWidth = Math.round(AppUtils.getDensity() * 100.0F / 2.0F);
            mainLogoRightPadding = toolbarWidth - mainLogoWidth;
            // A toolbar narrower than the logo, or one with width 0 before layout, gets no padding
            // change.
            if (mainLogoRightPadding > 0) {
                for (int toolbarChildren = 0; toolbarChildren < mainToolbar.getChildCount(); ++toolbarChildren) {
                    if (mainToolbar.getChildAt(toolbarChildren).getClass().getName().equals("android.support.v7.widget.AppCompatImageView")) {
                        ImageView mainLogo = (ImageView)mainToolbar.getChildAt(toolbarChildren);
                        mainLogo.setPadding(mainLogoRightPadding, 0, 0, 0);
                    }
                }
            }
        }
    }
}
