/*
 * Pages promotion images in a ViewPager, loading each image with Picasso and opening the
 * promotion's link in ExternalActivity on tap. Each page view is built once per position and kept
 * in viewCache. Later calls to instantiateItem return the cached view, and destroyItem leaves it
 * attached, so a page stays in the container once it has been created.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;
import com.zenlatia.model.HomePromotion;
import com.zenlatia.seh.R;
import com.zenlatia.ui.ExternalActivity;

import java.util.HashMap;
import java.util.List;

public class HomePromotionAdapter extends PagerAdapter {

	private List<HomePromotion> promotions;
	public Context context;
	/**
	 * Maps a position to its inflated page view; entries are never removed.
	 */
	HashMap<Integer, Object> viewCache = new HashMap<Integer, Object>();
	
	
	public HomePromotionAdapter(List<HomePromotion> promotions, Context pContext) {
		this.promotions = promotions;	
		this.context = pContext;
	}
	
	@Override
	public int getCount() {
		return this.promotions.size();
	}

	@Override
	public boolean isViewFromObject(View v, Object o) {
		// Pages are the views themselves, because instantiateItem returns the view it added.
		return v == ((View) o);
	}
	
	@Override 
    public Object instantiateItem(ViewGroup pContainer, int pPosition) {
		if(this.viewCache.containsKey(pPosition)) {
			return this.viewCache.get(pPosition);
		} else {
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View rowView = inflater.inflate(R.layout.home_promotion_adapter, null);
			ImageView pImage = (ImageView) rowView.findViewById(R.id.ivHomePromotion);
			// The link travels on the image's tag so the listener below can read it from the
			// clicked view.
			pImage.setTag(promotions.get(pPosition).getLink());
			Picasso.with(context).load(promotions.get(pPosition).getImage()).into(pImage);
			pImage.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View pV) {
					String link = (String) pV.getTag();
					// A link that is blank or only whitespace leaves the tap without effect.
					if(link.trim().length() > 0)
						context.startActivity(new Intent(context, ExternalActivity.class).putExtra("url", link));
				}
			});
			pContainer.addView(rowView, 0);
			this.viewCache.put(pPosition, rowView);
			return rowView;
		}
    }

	@Override
    public void destroyItem(ViewGroup pContainer, int pPosition, Object pObject) {
       // Pages stay cached in viewCache and are never removed
   }

}
