/*
 * Binds bookable sites to list rows that show brand, distance, price, a five-star rating, a review
 * count and an image, reusing row widgets through a holder stored in the row's tag. The book
 * button's listener is attached once per inflated row and reads the site from the button's tag,
 * which every bind refreshes. On a tap it adds an external booking fragment, carrying the site's
 * booking URL, over the current screen. The star drawables are shared fields, loaded whenever a
 * new row is inflated and reused by every later bind.
 */
package unnamed;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.zenlatia.MainApp;
import com.zenlatia.model.UserSite;
import com.zenlatia.seh.R;
import com.zenlatia.ui.MainActivity;

import java.util.List;
import java.util.Locale;

public class SearchBookingAdapter extends BaseAdapter {
	
	public class SearchBookingHolder {
		public TextView name;
        TextView distance;
        ImageView image;
        TextView brand;
        TextView price;
        Button bookButton;
        TextView ratingCount;
        LinearLayout ratingLayout;
    }
	
	List<UserSite> sites;
	/**
	 * Loaded during row inflation, so they are set before any bind reads them.
	 */
	private Drawable emptyStar;
	private Drawable halfStar;
	private Drawable fullStar;
	
	public SearchBookingAdapter(List<UserSite> pSites) {
		this.sites = pSites;
	}
	
	@Override
	public int getCount() {
		return sites.size();
	}

	@Override
	public Object getItem(int pPosition) {
		return sites.get(pPosition);
	}

	@Override
	public long getItemId(int pPosition) {
		return pPosition;
	}

	@Override
	public View getView(int pPosition, View pConvertView, ViewGroup pParent) {
		SearchBookingHolder holder;
		View row = pConvertView;
		if(row == null) {
			row = LayoutInflater.from(MainActivity.currentActivity).inflate(R.layout.adapter_search_booking, null);
			
			emptyStar = MainApp.getInstance().getResources().getDrawable(R.drawable.rating_ta_empty);
			halfStar = MainApp.getInstance().getResources().getDrawable(R.drawable.rating_ta_half);
			fullStar =MainApp.getInstance().getResources().getDrawable(R.drawable.rating_ta_full);

			holder = new SearchBookingHolder();
			holder.name = (TextView) row.findViewById(R.id.tvName);
			holder.distance = (TextView) row.findViewById(R.id.tvDistance);
			holder.image = (ImageView) row.findViewById(R.id.ivImage);
			holder.brand = (TextView) row.findViewById(R.id.tvBrand);
			holder.price = (TextView) row.findViewById(R.id.tvPrice);
			holder.ratingLayout = (LinearLayout) row.findViewById(R.id.llRating);
			holder.ratingCount = (TextView) row.findViewById(R.id.tvRatingCount);
			// The button is optional in the layout; without it holder.bookButton stays null and
			// binding skips its tag.
			View v = row.findViewById(R.id.btnBook);
			if(v != null) {
				holder.bookButton = (Button) v;
				holder.bookButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View pV) {
						UserSite site = (UserSite) pV.getTag();
						
						Bundle b = new Bundle();
						b.putString("bookingUrl", site.getBookingEngineUrl());
						ExternalBookingFragment fr = new ExternalBookingFragment();
						fr.setArguments(b);
						// Hides the tablet search fragment or, on phones, whatever occupies
						// fragment_main, so the added booking fragment shows alone and pressing
						// back restores the hidden one.
						MainActivity.currentFragmentManager().beginTransaction()
							.setCustomAnimations(R.anim.left_to_right, R.anim.go_left, R.anim.go_right, R.anim.right_to_left)
							.add(R.id.fragment_main, fr).hide(AppUtils.isTablet() ? BookingSearchTabletFragment.currentInstance : MainActivity.currentFragmentManager().findFragmentById(R.id.fragment_main)).addToBackStack("externalBooking").commitAllowingStateLoss();
					}
				});
			}
			
			row.setTag(holder);
		} else {
			holder = (SearchBookingHolder) row.getTag();
		}
		// A position past the end of the list leaves the row's previous content in place.
		if(sites.size() > pPosition) {
			UserSite u = sites.get(pPosition);
			Log.d("brand", "ok"+u.getBrand());
			holder.brand.setText(u.getBrand());
			float distance = u.getDistance();
			String distanceStr = "";
			// A distance of zero or less shows nothing. Below 1 it is turned into whole metres, so
			// 0.45 becomes "450 m"; otherwise it gets two decimals, so 2.5 becomes "2.50 km".
			if(distance > 0) {
				if(distance < 1) {
					distance = distance * 1000;
					distanceStr = (int) distance+" m";
				} else {
					distanceStr = String.format(Locale.getDefault(), "%.2f", distance)+" km";
				}
			}
			float rating= u.getRating();
			if(holder.ratingLayout != null) {
				// A rating of -1 marks no rating and shows five empty stars.
				if(rating != -1F) {
					
					// Star i is half when the rating lies strictly between i and i+1, full when i
					// is below the rating, and empty otherwise. So 3.5 gives three full, one half
					// and one empty, while 3.0 gives three full and two empty. The layout's first
					// five children must be the stars.
					for(int i=0; i<5; i++) {
						View star = holder.ratingLayout.getChildAt(i);
						
						if(rating - i < 1 && rating - i > 0) {
							// half star
							star.setBackground(halfStar);
						} else if(i < rating){
							// full star
							star.setBackground(fullStar);
						} else {
							// empty star
							star.setBackground(emptyStar);
						}
					}
				} else {
					for(int i=0; i<5; i++) {
						holder.ratingLayout.getChildAt(i).setBackground(emptyStar);
					}
				}
			} 
			// INVISIBLE rather than GONE keeps the count's space in the row layout.
			if(u.getRatingCount() > 0) {
				holder.ratingCount.setVisibility(View.VISIBLE);
				holder.ratingCount.setText("("+u.getRatingCount()+")");
			} else {
				holder.ratingCount.setVisibility(View.INVISIBLE);
			}
			holder.distance.setText(distanceStr);
			holder.price.setText(u.getBookingStartPrice()+" "+u.getCurrency());
	        holder.name.setText(u.getName());
	        holder.name.setTag(u.getBookingEngineUrl());
	        if(holder.bookButton != null)
	        	holder.bookButton.setTag(u);
	        // With no image URL, any pending Picasso load is cancelled and the drawable cleared,
	        // so a recycled row does not show the previous site's picture.
	        if (u.getImage().length() > 0) {
				Picasso.with(MainApp.getInstance())
					.load(AppUtils.resizeImageUrl(u.getImage(), holder.image))
					.into(holder.image);
			} else {
				Picasso.with(MainApp.getInstance()).cancelRequest(holder.image);
				holder.image.setImageDrawable(null);
			}
			
		}
		return row;
	}
	
	/**
	 * Replaces the list reference without notifying observers, so shown rows change only after
	 * notifyDataSetChanged or a rebind.
	 */
	public void setSites(List<UserSite> sites) {
		this.sites = sites;
	}

}
