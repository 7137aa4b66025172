/*
 * Binds UserSite entries to RecyclerView cards that show a name, address, brand logo, background
 * image, booking price, a phone icon and book and portal buttons. The row layout comes from the
 * show_short_list resource, and much of the behaviour branches on the app_code resource string.
 * Two static flags, shared by every adapter, decide whether the book and portal buttons show.
 * Click handlers read their target from view tags that bindSite sets: the book and portal buttons
 * carry the UserSite, the phone icon its number. Because holders are recycled, bindSite resets or
 * overwrites the state of each view it touches on every bind.
 */
package unnamed;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.zenlatia.MainApp;
import com.zenlatia.fonticon.LuFontIcon;
import com.zenlatia.model.UserSite;
import com.zenlatia.seh.R;
import com.zenlatia.ui.MainActivity;

import java.util.List;

public class SiteAdapter extends RecyclerView.Adapter {
    private List<UserSite> sites;
    /**
     * Holds the position passed to the latest bindSite call.
     */
    private int position = 0;
    private View.OnClickListener itemClickListener;
    /**
     * Static flags, so setBookVisible and setPortalVisible change them for every adapter and for
     * holders built later.
     */
    private static boolean bookVisible = false;
    private static boolean portalVisible = true;
    /**
     * Null until canCallPhone first runs, then holds its cached answer.
     */
    private Boolean phoneResolved;

    public SiteAdapter(List<UserSite> sites) {
        this.sites = sites;
    }

    public void setItemClickListener(View.OnClickListener listener) {
        this.itemClickListener = listener;
    }

    /**
     * Looks up each view once; bookButton, enterPortalButton and phoneIcon may be missing from a
     * layout, so the code null-checks them before use.
     */
    public static class SiteViewHolder extends RecyclerView.ViewHolder {
        public TextView name;
        TextView address;
        ImageView background;
        ImageView brandLogo;
        TextView bookingPrice;
        LuFontIcon phoneIcon;
        View bookButton;
        View enterPortalButton;
        String siteKey;

        public SiteViewHolder(View itemView) {
            super(itemView);
            name = itemView.findViewById(R.id.tvName);
            address = itemView.findViewById(R.id.tvAddress);
            background = itemView.findViewById(R.id.ivBg);
            brandLogo = itemView.findViewById(R.id.ivBrand);
            bookingPrice = itemView.findViewById(R.id.bookingStartPrice);
            phoneIcon = itemView.findViewById(R.id.lfiPhone);

            bookButton = itemView.findViewById(R.id.btnBook);
            enterPortalButton = itemView.findViewById(R.id.btnEnterPortal);

            // The book listener is attached only if bookVisible is true when the holder is
            // created; bindSite shows or hides the button but never adds this listener.
            if(bookButton != null && bookVisible) {
                bookButton.setOnClickListener((View v) -> {
                    UserSite selectedSite = (UserSite) v.getTag();
                    // A site with a web URL opens in ExternalWebsiteFragment; otherwise its
                    // booking engine URL goes to ExternalBookingFragment. Both replace the main
                    // container and join the back stack, and commitAllowingStateLoss lets the
                    // commit go through after the activity state is saved.
                    if (selectedSite.getUrlWeb().length() > 0) {
                        Bundle bundle = new Bundle();
                        bundle.putParcelable("userSite", selectedSite);
                        ExternalWebsiteFragment fragment = new ExternalWebsiteFragment();
                        fragment.setArguments(bundle);
                        MainActivity.currentFragmentManager().beginTransaction()
                                .setCustomAnimations(R.anim.left_to_right, R.anim.go_left, R.anim.go_right, R.anim.right_to_left)
                                .replace(R.id.fragment_main, fragment)
                                .addToBackStack("externalWebsite")
                                .commitAllowingStateLoss();
                    } else {
                        Bundle bundle = new Bundle();
                        bundle.putString("bookingUrl", selectedSite.getBookingEngineUrl());
                        ExternalBookingFragment fragment = new ExternalBookingFragment();
                        fragment.setArguments(bundle);
                        MainActivity.currentFragmentManager().beginTransaction()
                                .setCustomAnimations(R.anim.left_to_right, R.anim.go_left, R.anim.go_right, R.anim.right_to_left)
                                .replace(R.id.fragment_main, fragment)
                                .addToBackStack("externalBooking")
                                .commitAllowingStateLoss();
                    }
                });
            }
        }
    }
    public void bindSite(SiteViewHolder sh, int position) {
        if (sh.bookButton != null) {
            // Visibility is reset from the flags first because the holder may still show the state
            // of a previous site.
            if(bookVisible) {
                sh.bookButton.setVisibility(View.VISIBLE);
            } else {
                sh.bookButton.setVisibility(View.GONE);
            }
        }

        if (sh.enterPortalButton != null) {
            if (portalVisible) {
                sh.enterPortalButton.setVisibility(View.VISIBLE);
                // The listener is set on every bind and reads the site from the tag set further
                // down; a null tag makes a tap do nothing.
                sh.enterPortalButton.setOnClickListener((View v) -> {
                    UserSite selectedSite = (UserSite) v.getTag();
                    if (selectedSite != null) {
                        // Show the portal screen for these app codes //
                        if (MainApp.getInstance().getString(R.string.app_code).equals("guestandhouse") ||
                                MainApp.getInstance().getString(R.string.app_code).equals("seh")) {
                            // For these two app codes the portal screen is a non-cancelable dialog
                            // on tablets and a full fragment replace on phones.
                            EnterPortalFragment enterPortal = new EnterPortalFragment();
                            Bundle bundle = new Bundle();
                            bundle.putParcelable("userSite", selectedSite);
                            enterPortal.setArguments(bundle);
                            if (AppUtils.isTablet()) {
                                enterPortal.setCancelable(false);
                                enterPortal.show(MainActivity.currentFragmentManager().beginTransaction(), "enterPortal");
                            } else {
                                MainActivity.currentFragmentManager().beginTransaction()
                                        .setCustomAnimations(R.anim.left_to_right, R.anim.go_left, R.anim.go_right, R.anim.right_to_left)
                                        .replace(R.id.fragment_main, enterPortal)
                                        .addToBackStack("enterPortal")
                                        .commitAllowingStateLoss();
                            }
                        } else {
                            // in this case direct visit, use site key of the item //
                            MainApp.getCurrentUser().startVisit(selectedSite.getKey().trim(), "current");
                        }
                    }
                });
            } else {
                sh.enterPortalButton.setVisibility(View.GONE);
            }
        }

        if (sh.phoneIcon != null) {
            // The number is read from the tag at tap time, so one listener works for whichever
            // site is bound; the tel: URI goes to whatever activity views it.
            sh.phoneIcon.setOnClickListener((View v) -> {
                String phoneNumber = (String) v.getTag();
                Uri number = Uri.parse("tel:" + phoneNumber);
                Intent callIntent = new Intent(Intent.ACTION_VIEW, number);
                MainActivity.currentActivity.startActivity(callIntent);
            });
        }

        // A position past the end of the list leaves the holder's content as it was, although the
        // listeners above are still set.
        if (sites.size() > position) {
            UserSite site = sites.get(position);
            String name = site.getName();

            // A non-blank opening date turns the row into "date - name" with the address hidden
            // and both buttons gone, and the name tag, logo and button tags are not updated.
            // Example: date "soon" and name "Lodge" give "soon - Lodge".
            if (!site.getOpeningDate().trim().isEmpty()) {
                sh.name.setText(site.getOpeningDate() + " - " + name);
                sh.address.setVisibility(View.INVISIBLE);

                if (sh.enterPortalButton != null) {
                    sh.enterPortalButton.setVisibility(View.GONE);
                }

                if (sh.bookButton != null) {
                    sh.bookButton.setVisibility(View.GONE);
                }
            } else {
                sh.address.setVisibility(View.VISIBLE);

                if (sh.enterPortalButton != null && portalVisible) {
                    sh.enterPortalButton.setVisibility(View.VISIBLE);
                }
                // The portal button is shown here only when portalVisible is on; the check further
                // down hides it again when needed.
                if (sh.bookButton != null && bookVisible) {
                    sh.bookButton.setVisibility(View.VISIBLE);
                }

                // keep the booking engine URL of the site in the holder //
                if (MainApp.getInstance().getString(R.string.app_code).equals("mmv")) {
                    sh.siteKey = site.getBookingEngineUrl();
                }

                // strip the brand word from the site name //
                if (MainApp.getInstance().getString(R.string.app_code).equals("tiara")) {
                    // Example: "Tiara Beach Hotel" becomes "beach hotel"; the whole name is
                    // lowercased, not only the brand word removed.
                    name = site.getName().toLowerCase().replace("tiara ", "").replace(" tiara", "");
                }

                // set the booking price if available //
                if (MainApp.getInstance().getString(R.string.booking_engine).equals("true")) {
                    String bookingPriceLabel = MainApp.getInstance().getString(R.string.label_booking_low_price);
                    // The {PRICE} placeholder in the label is replaced with the site's start
                    // price, so the layout must contain bookingPrice when this setting is on.
                    sh.bookingPrice.setText(bookingPriceLabel.replace("{PRICE}", site.getBookingStartPrice()));
                }

                sh.name.setText(name);

                sh.address.setText(site.getAddress());
                sh.address.setSelected(true);

                // the name's tag holds the site key unless an opening date is set //
                sh.name.setTag(!site.getOpeningDate().isEmpty() ? "" : site.getKey());

                if (MainApp.getInstance().getString(R.string.app_code).equals("seh") ||
                        MainApp.getInstance().getString(R.string.app_code).equals("mmv") ||
                        MainApp.getInstance().getString(R.string.app_code).equals("amac")) {
                    Log.d("brand", "logo" + site.getAddress() + " //" + site.getBrandLogo());
                    // For these codes the logo is a drawable resource id taken from the site,
                    // replacing whatever a recycled holder showed.
                    sh.brandLogo.setImageResource(site.getBrandLogo());
                } else {
                    // For other app codes the logo is left untouched, except for gatecollection,
                    // where a site without a brand clears the logo of a recycled holder.
                    if (MainApp.getInstance().getString(R.string.app_code).equals("gatecollection") && site.getBrand().length() > 0) {
                        Picasso.with(MainApp.getInstance()).load(site.getBrand()).into(sh.brandLogo);
                    } else if (MainApp.getInstance().getString(R.string.app_code).equals("gatecollection")) {
                        Picasso.with(MainApp.getInstance()).cancelRequest(sh.brandLogo);
                        sh.brandLogo.setImageDrawable(null);
                    }
                }

                if(sh.bookButton != null && bookVisible) {
                    sh.bookButton.setTag(site);
                }

                if(sh.enterPortalButton != null && portalVisible) {
                    // A null key or the literal text "null" counts as missing.
                    if (site.getKey() != null && !site.getKey().equals("null")) {
                        sh.enterPortalButton.setTag(site);
                        sh.enterPortalButton.setVisibility(View.VISIBLE);
                        // Activated marks the button as usable; the branch below clears it.
                        sh.enterPortalButton.setActivated(true);
                    } else if(MainApp.getInstance().getString(R.string.app_code).equals("airellescollection")) {
                        // for this app code the portal button stays visible but inactive
                        sh.enterPortalButton.setTag(null);
                        sh.enterPortalButton.setActivated(false);
                    } else {
                        sh.enterPortalButton.setVisibility(View.GONE);
                    }
                }
            }

            // show phone icon if item has phone number //
            if (!site.getPhone().isEmpty() && site.getOpeningDate().isEmpty() && canCallPhone() && MainApp.brandProvider.getKey().equals("airellescollection")) {
                sh.phoneIcon.setTag(site.getPhone());
                sh.phoneIcon.setVisibility(View.VISIBLE);
            } else {
                sh.phoneIcon.setVisibility(View.GONE);
            }

            // An empty image URL clears the background of a recycled holder.
            if (site.getImage().length() > 0) {
                // The background URL is resized for the target view, with the short-list setting
                // passed as the third argument.
                Picasso.with(MainApp.getInstance()).load(AppUtils.resizeImageUrl(site.getImage(), sh.background, MainApp.getInstance().getString(R.string.show_short_list).equals("true"))).into(sh.background);
            } else {
                Picasso.with(MainApp.getInstance()).cancelRequest(sh.background);
                sh.background.setImageDrawable(null);
            }
        }

        this.position = position;

        if (this.itemClickListener != null) {
            // The same listener serves every row, so it must work out the item from the clicked
            // view itself.
            sh.itemView.setOnClickListener(this.itemClickListener);
        }
    }

    public SiteViewHolder inflateHolder(ViewGroup parent, int viewType) {
        int layout;
        // show_short_list "true" selects the large card layout; any other value selects the search
        // layout.
        if (MainApp.getInstance().getString(R.string.show_short_list).equals("true")) {
            layout = R.layout.adapter_site_big;
        } else {
            layout = R.layout.adapter_search_site;
        }

        View v = LayoutInflater.from(parent.getContext()).inflate(layout, parent, false);

        return new SiteViewHolder(v);
    }

    @Override
    public int getItemCount() {
        return sites.size();
    }

    public void setSites(List<UserSite> sites) {
        // Replaces the list reference and redraws all rows.
        this.sites = sites;
        notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder sh, int position) {
        bindSite((SiteViewHolder) sh, position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return inflateHolder(parent, viewType);
    }

    public void setBookVisible(boolean visible) {
        bookVisible = visible;
    }

    public void setPortalVisible(boolean visible) {
        portalVisible = visible;
    }

    private Boolean canCallPhone() {
        // Resolves a sample tel: intent once per adapter and caches the outcome, so binding each
        // row does not query the package manager again.
        if (phoneResolved == null) {
            Uri number = Uri.parse("tel:123");
            Intent callIntent = new Intent(Intent.ACTION_VIEW, number);
            phoneResolved = callIntent.resolveActivity(MainApp.getInstance().getPackageManager()) != null;
        }
        return phoneResolved;
    }
}
