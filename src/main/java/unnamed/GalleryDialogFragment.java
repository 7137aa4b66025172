/*
 * Shows the images of one client gallery, chosen by the galleryId argument, in a paged dialog with
 * a row of page indicators and a close button. Indicator clicks move the pager, and page changes
 * move the indicator selection, so the two stay in step in both directions. Both listeners reach
 * the views through weak references held by the fragment.
 */
package unnamed;

import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.zenlatia.MainApp;
import com.zenlatia.fonticon.LuFontIcon;
import com.zenlatia.portal.PortalActivityMain;
import com.zenlatia.seh.R;

import java.lang.ref.WeakReference;

public class GalleryDialogFragment extends DialogFragment {
    private WeakReference<ViewPager> pagerRef;
    private WeakReference<LinearLayout> indicatorLayout;

    private static final Object lock = new Object();

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View v = inflater.inflate(R.layout.portal_fragment_gallery, container);

        ViewPager viewPager = (ViewPager) v.findViewById(R.id.gallery_pager);
        // Two-pixel gap between gallery pages.
        viewPager.setPageMargin(2);
        LuFontIcon closeButton = (LuFontIcon) v.findViewById(R.id.closeGallery);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getDialog().dismiss();
            }
        });
        LinearLayout indicatorLayout = (LinearLayout) v.findViewById(R.id.pageIndicator);
        this.indicatorLayout =  new WeakReference<>(indicatorLayout);
        this.pagerRef = new WeakReference<>(viewPager);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {}

            @Override
            public void onPageSelected(int position) {
                // Marks only the indicator at the new position as selected.
                if(GalleryDialogFragment.this.indicatorLayout != null && GalleryDialogFragment.this.indicatorLayout.get() != null) {
                    ViewGroup layout = GalleryDialogFragment.this.indicatorLayout.get();
                    for (int i = 0; i < layout.getChildCount(); i++) {
                        View view = layout.getChildAt(i);
                        view.setSelected(i == position);
                    }
                }
            }

            @Override
            public void onPageScrollStateChanged(int state) {}
        });
        try {

            // Looks up the gallery in the current user's visit by the galleryId argument.
            ClientGallery clientGallery = MainApp.getCurrentUser().getVisit().getGallery(getArguments().getInt("galleryId"));

            ImagePagerAdapter pickerPagerAdapter = new ImagePagerAdapter(PortalActivityMain.currentActivity, clientGallery.getImages());

            // Adds one indicator per image, tagged with its index so a click can jump the pager to
            // that page. The first starts selected to match the pager's initial page.
            for(int i=0;i<clientGallery.getImages().size();i++) {
                View indicator = inflater.inflate(R.layout.portal_gallery_page_indicator, indicatorLayout, false);
                indicator.setTag(i);
                indicator.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if(pagerRef != null & pagerRef.get() != null)
                            pagerRef.get().setCurrentItem((Integer) v.getTag());
                    }

                });
                if(i == 0)
                    indicator.setSelected(true);
                indicatorLayout.addView(indicator);
            }
            viewPager.setAdapter(pickerPagerAdapter);
        } catch (Resources.NotFoundException nf) {
            nf.printStackTrace();
            // If the lookup or the adapter setup throws Resources.NotFoundException, the id is
            // logged and the view is still returned without a pager adapter.
            Log.d("NotFoundException", "No Gallery like"+ Integer.toString(getArguments().getInt("galleryId")));
        }
        return v;
    }

}
