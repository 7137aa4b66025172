/*
 * Shows a first-run carousel of three or four pages with dot indicators, a back button, and a next
 * button that turns into a start button on the last page. The page count depends on whether a
 * fourth indicator is present and shown in the layout. showSliderNext and showSliderBack move the
 * pager one page at a time. The user's first-use flag is cleared as soon as the carousel opens.
 * Pressing next on the last page opens MainActivity and closes the carousel.
 */
package com.zenlatia.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import com.zenlatia.MainApp;
import com.zenlatia.seh.R;

import unnamed.AppServices;
import unnamed.AppUtils;
import unnamed.WelcomePagerAdapter;

public class WelcomeSliderActivity extends Activity {


    private ViewPager pager;
    private String nextLabel, startLabel;
    private int pageCount = 3;
    private Button nextButton, backButton;
    private Activity activity;
    private ImageView page4Indicator = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_welcome_slider);

        AppServices.getInstance().logger.log(3, "class WelcomeSliderActivity", "First visit : showing carrousel");

        getWindow().setBackgroundDrawable(null);
        AppUtils.applyScreenOrientation(this);

        activity = this;
        pager = (ViewPager) findViewById(R.id.view_pager);
        nextButton = (Button) findViewById(R.id.slider_next);
        backButton = (Button) findViewById(R.id.slider_back);

        final ImageView page1 = (ImageView) findViewById(R.id.page_1);
        final ImageView page2 = (ImageView) findViewById(R.id.page_2);
        final ImageView page3 = (ImageView) findViewById(R.id.page_3);

        // The fourth page counts only when its indicator exists in this layout and is not GONE;
        // then pageCount becomes 4.
        if (findViewById(R.id.page_4) != null && findViewById(R.id.page_4).getVisibility() != View.GONE) {
            page4Indicator = (ImageView) findViewById(R.id.page_4);
            pageCount = 4;
        }
        startLabel = activity.getString(R.string.label_letsgo);
        nextLabel = activity.getString(R.string.label_next);

        // The first dot is set by hand because onPageSelected does not fire for the initial page.
        page1.setImageResource(R.drawable.page_indicator_selected);
        // A limit equal to the page count keeps every page alive while swiping.
        pager.setOffscreenPageLimit(pageCount);


        WelcomePagerAdapter adapter = new WelcomePagerAdapter(this);


        if (!getString(R.string.app_code).equals("glb"))
            pager.setPageMargin(30);

        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset,
                                       int positionOffsetPixels) {

            }

            @Override
            public void onPageSelected(int position) {
                page1.setImageResource((position == 0) ? R.drawable.page_indicator_selected : R.drawable.page_indicator);
                page2.setImageResource((position == 1) ? R.drawable.page_indicator_selected : R.drawable.page_indicator);
                page3.setImageResource((position == 2) ? R.drawable.page_indicator_selected : R.drawable.page_indicator);

                if (page4Indicator != null) {
                    page4Indicator.setImageResource((position == 3) ? R.drawable.page_indicator_selected : R.drawable.page_indicator);
                }

                // Example: with 4 pages, position 3 shows the start label and positions 0 to 2
                // show the next label.
                nextButton.setText((position == (pageCount - 1)) ? startLabel : nextLabel);

                // INVISIBLE keeps the back button's space in the layout on the first page.
                backButton.setVisibility((position == 0) ? View.INVISIBLE : View.VISIBLE);

            }
        });


        pager.setAdapter(adapter);
        // Cleared on open, so the carousel is not treated as a first use again even if the user
        // leaves before the last page.
        MainApp.getCurrentUser().setFirstUse(false);
    }

    public void showSliderNext(View v) {
        int current = pager.getCurrentItem();
        // Example with 3 pages: from page 1 it moves to page 2; from page 2, the last page, it
        // starts MainActivity and finishes.
        if (current < (pageCount - 1)) {
            pager.setCurrentItem(++current);

        } else if (current == (pageCount - 1)) {
            Intent intent = new Intent(activity, MainActivity.class);
            activity.startActivity(intent);
            finish();
        }
    }

    public void showSliderBack(View v) {
        int current = pager.getCurrentItem();
        // Does nothing on the first page.
        if (current > 0) {
            pager.setCurrentItem(--current);
        }
    }

}
