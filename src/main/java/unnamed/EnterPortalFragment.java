/*
 * Shows one site's entry screen, built from the site passed in the "userSite" argument. On tablets
 * it is a fixed, non-cancelable dialog; on phones it is embedded in the activity's content.
 * onCreateView fills the header, photo and welcome text, then wires three actions: starting a
 * visit, opening ExternalBookingFragment with the site's booking URL, and closing. onStart runs
 * after onCreateView, so window sizing and the back-key listener are applied only once the dialog
 * and its view exist.
 */
package unnamed;

import com.squareup.picasso.Picasso;
import org.greenrobot.eventbus.EventBus;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zenlatia.MainApp;
import com.zenlatia.model.UserSite;
import com.zenlatia.seh.R;
import com.zenlatia.ui.MainActivity;

public class EnterPortalFragment extends DialogFragment {
    /**
     * Each instance keeps the site from its own onCreateView. The click handlers
     * read it when clicked, not when they were set up.
     */
    private UserSite site;

    @Override
    public void onStart() {
        super.onStart();

        // On large tablets, size the dialog and close it with the back key
        if (AppUtils.isTablet() && AppUtils.getMaxScreenSize(getActivity()) > getResources().getDimensionPixelSize(R.dimen.dialog_width)) {
            WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            params.width = getResources().getDimensionPixelSize(R.dimen.dialog_width);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getDialog().getWindow().setAttributes(params);
            getDialog().setOnKeyListener((dialog, keyCode, event) -> {
                if (event != null) {
                    if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                        // Only the key release posts the event, so one press of back posts it once
                        // and not also on key down.
                        EventBus.getDefault().post(new CloseFragmentEvent());
                    }
                }
                // Returning true for the back key consumes it, so the dialog's own back handling never
                // runs and back only posts CloseFragmentEvent.
                return keyCode == KeyEvent.KEYCODE_BACK;
            });
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView;
        // Identify the concierge service
        site = getArguments().getParcelable("userSite");

        if (AppUtils.isTablet()) {
            // Set the style
            rootView = inflater.inflate(R.layout.fragment_enter_concierge, container, false);
            // Window features must be requested before the dialog's content is set, which
            // DialogFragment does after onCreateView returns, so this cannot move to onStart.
            getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
            // With both cancel paths off, the dialog closes only through tvCloseFragment or the
            // back-key listener from onStart.
            getDialog().setCancelable(false);
            getDialog().setCanceledOnTouchOutside(false);
            // Portal header
            if (MainApp.getInstance().getString(R.string.app_code).equals("seh")) {
                ImageView ivImage = (ImageView) rootView.findViewById(R.id.ivImage);
                ivImage.setImageResource(site.getBrandLogo());
                TextView tvName = (TextView) rootView.findViewById(R.id.tvName);
                tvName.setText(site.getName());
                TextView tvAddress = (TextView) rootView.findViewById(R.id.tvAddress);
                tvAddress.setText(site.getAddress());
            }
        } else {
            // Set the style
            rootView = inflater.inflate(R.layout.fragment_enter_concierge, container, false);
            // On phones no dialog window is used; the view is placed straight into the container.
            setShowsDialog(false);
            // Without a container there is nowhere to attach the view, so the fragment returns no
            // UI.
            if (container == null) {
                return null;
            }
            if (MainApp.getInstance().getString(R.string.app_code).equals("seh")) {
                // Portal header
                ToolbarHelper.addBrandHeader(MainActivity.toolbar, site.getName(), site.getAddress(), site.getBrandLogo(), getActivity().getLayoutInflater());
                // Hide the rainbow bar
                getActivity().findViewById(R.id.llRainbowColors).setVisibility(View.GONE);
            } else {
                ActionBar actionBar = ((AppCompatActivity) MainActivity.currentActivity).getSupportActionBar();
                actionBar.setTitle(site.getName());
            }
        }

        Button btnEnterPortal = (Button) rootView.findViewById(R.id.btnEnterPortal);
        Button btnSiteBooking = (Button) rootView.findViewById(R.id.btnSiteBooking);
        TextView tvCloseFragment = (TextView) rootView.findViewById(R.id.tvCloseFragment);
        ImageView ivPhoto = (ImageView) rootView.findViewById(R.id.ivPhoto);
        TextView tvIntestitial1 = (TextView) rootView.findViewById(R.id.tvIntestitial1);
        // The layout text is a template in which each "{SITENAME}" is replaced. For example,
        // "Welcome to {SITENAME}" with site name "Harbor" becomes "Welcome to Harbor".
        tvIntestitial1.setText(tvIntestitial1.getText().toString().replace("{SITENAME}", site.getName()));

        // Load site picture
        Picasso.with(MainApp.getInstance()).load(AppUtils.resizeImageUrl(site.getImage(), ivPhoto)).into(ivPhoto);

        // Click on "ENTER CONCIERGE" button
        btnEnterPortal.setOnClickListener((v) -> {
            // Disabling the button after the call stops repeated taps from starting the visit
            // again; nothing in this class enables it again.
            MainApp.getCurrentUser().startVisit(site.getKey(), "current");
            btnEnterPortal.setEnabled(false);
        });

        // Click on "Book" button on portal
        btnSiteBooking.setOnClickListener((v) -> {
            if (getDialog() != null) {
                // hide() only makes the window invisible: the dialog and this fragment stay alive
                // while the booking screen replaces the main content.
                getDialog().hide();
            }

            Bundle args = new Bundle();
            args.putString("bookingUrl", site.getBookingEngineUrl());

            ExternalBookingFragment externalBookingFragment = new ExternalBookingFragment();
            externalBookingFragment.setArguments(args);

            // Adding the transaction to the back stack lets back return here.
            // commitAllowingStateLoss lets it run even after the activity saved its state, but
            // then the change is not kept on restore.
            getActivity().getSupportFragmentManager().beginTransaction()
                    .setCustomAnimations(R.anim.left_to_right, R.anim.go_left, R.anim.go_right, R.anim.right_to_left)
                    .replace(R.id.fragment_main, externalBookingFragment)
                    .addToBackStack("externalBooking")
                    .commitAllowingStateLoss();

        });

        // Tablets hide the dialog on close instead of dismissing it; phones pop the fragment back
        // stack.
        tvCloseFragment.setVisibility(AppUtils.isTablet() ? View.VISIBLE : View.GONE);
        tvCloseFragment.setOnClickListener(v -> {
            if (AppUtils.isTablet()) {
                getDialog().hide();
            } else {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        return rootView;
    }
}
