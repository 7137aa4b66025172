/*
 * Binds searchable sites to list rows that show name and address, with optional book and
 * enter-portal buttons and a tappable phone icon. The layout, button visibility and listeners are
 * fixed when a row is inflated, using the flags current at that moment. Each bind only refreshes
 * the texts and the tags from which the listeners read the site and the phone number. As a result,
 * setBookingVisible and setPortalVisible affect rows inflated afterwards, not recycled ones.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlatia.MainApp;
import com.zenlatia.fonticon.LuFontIcon;
import com.zenlatia.model.UserSite;
import com.zenlatia.seh.R;
import com.zenlatia.ui.MainActivity;

import java.util.List;

/**
 * Rows are created with button visibility and click handlers, then bound to their site.
 */
public class SearchSiteAdapter extends BaseAdapter {
	
	public class SearchSiteHolder {
		public TextView name;
        TextView address;
        ImageView background;
        ImageView brandImage;
        TextView bookingStartPrice;
        LuFontIcon phoneIcon;
        View enterPortalButton;
    }
	
	List<UserSite> sites;
	
	/**
	 * Read only during inflation; booking stays hidden and the portal shown unless the setters
	 * change them first.
	 */
	private boolean bookingVisible = false;
	private boolean portalVisible = true;
	
	public SearchSiteAdapter(List<UserSite> pSites) {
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
		SearchSiteHolder holder;
		View row = pConvertView;
		
		if(row == null) {
			int layout = R.layout.adapter_search_site;
			// When the show_short_list string resource is exactly "true", every new row uses the
			// big layout.
			if(MainApp.getInstance().getString(R.string.show_short_list).equals("true")) {
				layout = R.layout.adapter_site_big;
			}
			
			row = LayoutInflater.from(MainActivity.currentActivity).inflate(layout, null);
			holder = new SearchSiteHolder();
			holder.name = (TextView) row.findViewById(R.id.tvName);
			holder.address = (TextView) row.findViewById(R.id.tvAddress);
			holder.background = (ImageView) row.findViewById(R.id.ivBg);
			holder.brandImage = (ImageView) row.findViewById(R.id.ivBrand);
			holder.bookingStartPrice = (TextView) row.findViewById(R.id.bookingStartPrice);
			holder.phoneIcon = (LuFontIcon) row.findViewById(R.id.lfiPhone);
			View v = row.findViewById(R.id.btnBook);
			View e = row.findViewById(R.id.btnEnterPortal);
			if(v != null)
				v.setVisibility(bookingVisible ? View.VISIBLE: View.GONE);
			if(e != null)
				e.setVisibility(portalVisible ? View.VISIBLE: View.GONE);
			// The portal button is kept in the holder only when it is shown, so binding sets its
			// tag only in that case.
			if(e != null && portalVisible) {
				holder.enterPortalButton = e;
				holder.enterPortalButton.setVisibility(View.VISIBLE);
				holder.enterPortalButton.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View pV) {
						UserSite site = (UserSite) pV.getTag();
						if(site != null) {
							// Apps whose app_code is neither "guestandhouse" nor "seh" start the
							// visit directly with the trimmed site key. Those two open
							// EnterPortalFragment with the site instead, as a non-cancellable
							// dialog on tablets, or on phones by replacing fragment_main with a
							// back-stack entry.
							if(!MainApp.getInstance().getString(R.string.app_code).equals("guestandhouse") && !MainApp.getInstance().getString(R.string.app_code).equals("seh")) {
								MainApp.getCurrentUser().startVisit(site.getKey().trim(), "current");
							} else {
								EnterPortalFragment fr = new EnterPortalFragment();
								Bundle b = new Bundle();
								b.putParcelable("userSite", site);
								fr.setArguments(b);
								if(AppUtils.isTablet()) {
									fr.setCancelable(false);
									fr.show(MainActivity.currentFragmentManager().beginTransaction(), "enterPortal");
				
								} else {
									MainActivity.currentFragmentManager().beginTransaction()
										.setCustomAnimations(R.anim.left_to_right, R.anim.go_left, R.anim.go_right, R.anim.right_to_left)
										.replace(R.id.fragment_main, fr).addToBackStack("enterPortal").commitAllowingStateLoss();
								}
							}
						} 
					}
				});
			} 
			if(holder.phoneIcon != null) {
				holder.phoneIcon.setOnClickListener(new View.OnClickListener() {
					
					@Override
					public void onClick(View pV) {
						// The tag set during binding holds the site's phone number, which becomes
						// a tel: URI passed to the system with ACTION_VIEW.
						Uri number = Uri.parse("tel:"+(String) pV.getTag());
						Intent callIntent = new Intent(Intent.ACTION_VIEW, number);
						MainActivity.currentActivity.startActivity(callIntent);
					}
				});
			}
			
			
			
			row.setTag(holder);
		} else {
			holder = (SearchSiteHolder) row.getTag();
		}
		// Expects pPosition to be below the size of the current list, as reported by getCount.
		UserSite site = sites.get(pPosition);
		holder.name.setText(site.getName());
		holder.name.setTag(site.getKey());
		holder.address.setText(site.getAddress());
		// Tags are rewritten on every bind so a recycled row's listeners act on the site now
		// shown.
		if(holder.enterPortalButton != null) holder.enterPortalButton.setTag(site);
		if(holder.phoneIcon != null) holder.phoneIcon.setTag(site.getPhone());
		
		return row;
	}
	
	public void setSites(List<UserSite> sites) {
		this.sites = sites;
	}
	
	public void setBookingVisible(boolean visible) {
		bookingVisible = visible;
	}
	
	public void setPortalVisible(boolean visible) {
		portalVisible = visible;
	}

}
