/*
 * Shows each promotion from a JSON array as a pager page with a title, a description and a
 * circular image, and opens the promotion's link on tap. Pages are cached by position once built
 * and dropped from the cache when the pager destroys them.
 */
package unnamed;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.zenlatia.seh.R;

import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PromotionPagerAdapter extends PagerAdapter {

    private Context context;
    private JSONArray promotions;
    /**
     * Holds only pages currently attached to the pager, because destroyItem removes their entries.
     */
    HashMap<Integer, Object> views = new HashMap<Integer, Object>();

    public PromotionPagerAdapter(Context context, JSONArray promotions) {
        this.context = context;
        this.promotions = promotions;
    }

    @Override
    public int getCount() {
        return this.promotions.length();
    }

    @Override
    public boolean isViewFromObject(View view, Object obj) {
        return view == (View) obj;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {

        // A cached page is still attached, since destroyItem would have removed it from this map,
        // so it is returned without being added again.
        if (views.containsKey(position)) {
            View view = (View) views.get(position);
            return views.get(position);
        }

        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View promoView = inflater.inflate(R.layout.portal_fragment_home_promotions,
                container, false);

        TextView title = (TextView) promoView.findViewById(R.id.tvTitle);
        TextView description = (TextView) promoView.findViewById(R.id.tvDescription);
        ImageView photo = (ImageView) promoView.findViewById(R.id.ivPhoto);

        // If a field is missing, the page is still added with whatever was set before the failure.
        try {

            JSONObject promotion = promotions.getJSONObject(position);

            title.setText(promotion.getString("title"));
            description.setText(promotion.getString("description"));
            Picasso.with(context)
                    .load(promotion.getString("image"))
                    .transform(new CircleTransformation())
                    .into(photo);
            // The link is stored in the title's tag so the click handler can read it back from the
            // tapped page.
            title.setTag(promotion.getString("link"));
            promoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String link = (String) v.findViewById(R.id.tvTitle).getTag();
                    // The id is the digits after "&id=", "#id=", "&linkid=" or "#linkid=". For
                    // example, "...&linkid=42" yields 42, and a link with no such part yields 0.
                    // Digits beyond int range make parseInt throw.
                    Pattern p = Pattern.compile("([&#](link)?id=)(\\d+)");
                    Matcher m = p.matcher(link);
                    int targetId = 0;
                    if (m.find()) {
                        targetId = Integer.parseInt(m.group(3));
                    }
                    Bundle params = new Bundle();
                    params.putInt("id", targetId);
                    // The extracted id is logged as an "announce" event before the link is opened.
                    TrackLogger.trackEvent("announce", params);
                    FeatureNavigator.openFeature(link);
                }
            });

        } catch (JSONException e) {
            e.printStackTrace();
        }

        ((ViewPager) container).addView(promoView);
        views.put(position, promoView);
        return promoView;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Only pages this adapter tracks are removed from the container, so a second destroy for
        // the same position does nothing.
        if (views.remove(position) != null) {
            container.removeView((View) object);
        }
    }
}
