/*
 * Builds a layered weather icon from glyphs of the app's icon font. setWeatherIcon replaces the
 * children of the given RelativeLayout with one primary glyph plus an optional secondary and extra
 * glyph, each filling the parent so they draw on top of each other. The three helpers test the
 * condition name independently, so one name can add glyphs from more than one helper;
 * thunderstorm, for example, adds both a primary and an extra glyph. Views are created on
 * PortalActivityMain.currentActivity, so it must be set and the call must run on the UI thread.
 */
package unnamed;

import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.zenlatia.fonticon.TypefaceHolder;
import com.zenlatia.portal.PortalActivityMain;
import com.zenlatia.seh.R;

public class WeatherIcons {

    /**
     * icon_name must not be null, since every helper calls equals on it. font_size is in scaled
     * pixels and applies to every glyph. Calling this again on the same layout removes the earlier
     * glyphs first. For rain, the layout ends with the primary fallback glyph plus the rain glyph;
     * for partly-cloudy-day, with the fallback glyph plus the secondary one.
     */
    public static RelativeLayout setWeatherIcon(RelativeLayout icon, String icon_name, int font_size) {

        TextView primaryIcon = createPrimaryIcon(icon_name);
        TextView secondaryIcon = createSecondaryIcon(icon_name);
        TextView extraIcon = createExtraIcon(icon_name);
        icon.measure(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);

        primaryIcon.setTextSize(TypedValue.COMPLEX_UNIT_SP, font_size);
        primaryIcon.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);

        // Children are added in the order primary, secondary, extra, so later glyphs are drawn
        // over earlier ones.
        icon.removeAllViews();
        icon.addView(primaryIcon);

        if(secondaryIcon != null) {
            secondaryIcon.setTextSize(TypedValue.COMPLEX_UNIT_SP, font_size);
            secondaryIcon.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            icon.addView(secondaryIcon);
        }

        if(extraIcon != null) {
            extraIcon.setTextSize(TypedValue.COMPLEX_UNIT_SP, font_size);
            extraIcon.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
            icon.addView(extraIcon);
        }

        return icon;

    }

    /**
     * Always returns a view. Names other than the five listed fall back to the thunderstorm glyph
     * in the default text color, and cloudy also keeps the default color.
     */
    private static TextView createPrimaryIcon(String icon_name) {
        TextView textView = new TextView(PortalActivityMain.currentActivity);

        textView.setTypeface(TypefaceHolder.getTypeface());
        RelativeLayout.LayoutParams layoutParams;


        int[] attrs = new int[]{R.attr.mainTextColor};
        TypedArray ta = PortalActivityMain.currentActivity.getTheme().obtainStyledAttributes(attrs);
        ta.recycle();

        TypedValue typedValue = new TypedValue();
        PortalActivityMain.currentActivity.getTheme().resolveAttribute(R.attr.mainTextColor, typedValue, true);

        // MATCH_PARENT in both directions makes every glyph cover the whole layout, which lets the
        // layers line up.
        layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        textView.setLayoutParams(layoutParams);

        if(icon_name.equals("clear-day")) {
            textView.setText("\uf113");
            textView.setTextColor(Color.parseColor("#FFA500"));
        } else if(icon_name.equals("clear-night")) {
            textView.setLayoutParams(layoutParams);
            textView.setText("\uf10d");
            textView.setTextColor(Color.parseColor("#FFA500"));
        } else if(icon_name.equals("cloudy")) {
            textView.setText("\uf106");
        } else if(icon_name.equals("fog")) {
            textView.setText("\uf108");
            textView.setTextColor(Color.parseColor("#BBBBBB"));
        } else if(icon_name.equals("thunderstorm")) {
            textView.setText("\uf105");
            textView.setTextColor(Color.parseColor("#808080"));
        } else
            textView.setText("\uf105");

        return textView;
    }

    /**
     * Returns null for every name except the two partly-cloudy names, and the caller then adds no
     * secondary view.
     */
    private static TextView createSecondaryIcon(String icon_name) {

        TextView textView = new TextView(PortalActivityMain.currentActivity);
        textView.setTypeface(TypefaceHolder.getTypeface());

        RelativeLayout.LayoutParams layoutParams;

        layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
        if(icon_name.equals("partly-cloudy-day")) {
            textView.setLayoutParams(layoutParams);
            textView.setText("\uf101");
            textView.setTextColor(Color.parseColor("#FFA500"));
        } else if(icon_name.equals("partly-cloudy-night")) {
            textView.setLayoutParams(layoutParams);
            textView.setText("\uf100");
            textView.setTextColor(Color.parseColor("#FFA500"));
        } else {
            return null;
        }

        return textView;
    }

    /**
     * Covers wind, rain, hail, snow, sleet, thunderstorm and tornado; any other name returns null.
     * Wind and tornado share a glyph and differ only in color.
     */
    private static TextView createExtraIcon(String icon_name) {

        TextView textView = new TextView(PortalActivityMain.currentActivity);
        textView.setTypeface(TypefaceHolder.getTypeface());

        RelativeLayout.LayoutParams layoutParams;

        layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);

        if(icon_name.equals("wind")) {
            textView.setLayoutParams(layoutParams);
            textView.setText("\uf115");
            textView.setTextColor(Color.parseColor("#CCCCCC"));
        } else if (icon_name.equals("rain")) {
            textView.setLayoutParams(layoutParams);
            textView.setText("\uf107");
            textView.setTextColor(Color.parseColor("#4681C3"));
        } else if (icon_name.equals("hail")) {
            textView.setLayoutParams(layoutParams);
            textView.setText("\uf10f");
            textView.setTextColor(Color.parseColor("#ACD3F3"));
        } else if (icon_name.equals("snow")) {
            textView.setLayoutParams(layoutParams);
            textView.setText("\uf10b");
            textView.setTextColor(Color.parseColor("#85D8F7"));
        } else if (icon_name.equals("sleet")) {
            textView.setLayoutParams(layoutParams);
            textView.setText("\uf10c");
            textView.setTextColor(Color.parseColor("#ACD3F3"));
        } else if (icon_name.equals("thunderstorm")) {
            textView.setLayoutParams(layoutParams);
            textView.setText("\uf114");
            textView.setTextColor(Color.parseColor("#FFA500"));
        } else if (icon_name.equals("tornado")) {
            textView.setLayoutParams(layoutParams);
            textView.setTextColor(Color.parseColor("#FF0000"));
            textView.setText("\uf115");
        } else
            return null;

        return textView;
    }
}
