/*
 * Shows a modal dialog for the site the current user is at, with its image, name and address. It
 * offers either to start a visit there or to close the dialog. onCreateView reads the user's
 * siteOnSite and wires both buttons. onStart sizes the window on tablets, while phones get a
 * full-width window at the end of onCreateView. Leaving the screen dismisses the dialog.
 */
package unnamed;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.zenlatia.MainApp;
import com.zenlatia.seh.R;

public class AroundSiteDialog extends DialogFragment {

    @Override
    public void onStart() {
        super.onStart();
        if(AppUtils.isTablet() && getDialog() != null) {
            WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            params.width = getResources().getDimensionPixelSize(R.dimen.dialog_width);
            params.height = WindowManager.LayoutParams.WRAP_CONTENT;
            getDialog().getWindow().setAttributes(params);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.dialog_fragment_site_around, container, false);
        // The no-title feature is requested before the inflated view becomes the dialog's content,
        // because Android requires requestFeature to come before any content is added to the
        // window.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Neither back nor a touch outside closes the dialog, so the user must press one of its
        // two controls.
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);
        if(!getString(R.string.app_code).equals("glb") && getString(R.string.app_code).equals("tiara")){
        }

        final LinearLayout layoutSite = (LinearLayout) v.findViewById(R.id.ll_around_site);
        ImageView site_img = (ImageView) v.findViewById(R.id.around_img);
        TextView name = (TextView) v.findViewById(R.id.around_name);
        TextView address = (TextView) v.findViewById(R.id.around_address);
        Button noBorder = (Button) v.findViewById(R.id.outside_hotel);

        // siteOnSite is read with no null check, so it must be set on the current user before this
        // dialog is created; for one app code, line breaks in the name become spaces.
        String onsite = MainApp.getCurrentUser().siteOnSite.getName();
        if (getString(R.string.app_code).equals("bestwestern")) onsite = onsite.replace("\n", " ");

        Picasso.with(getContext()).load(AppUtils.resizeImageUrl(MainApp.getCurrentUser().siteOnSite.getImage(), site_img)).into(site_img);
        name.setText(onsite);
        address.setText(MainApp.getCurrentUser().siteOnSite.getAddress());

        layoutSite.setOnClickListener(view1 -> {
            AroundSiteDialog.this.getDialog().hide();
            // The dialog is hidden rather than dismissed, then a visit starts with the site's key,
            // turned to text and trimmed, and the mode "current".
            MainApp.getCurrentUser().startVisit(MainApp.getCurrentUser().siteOnSite.getKey().toString().trim(), "current");
        });
        noBorder.setOnClickListener(onClickView -> AroundSiteDialog.this.getDialog().hide());
        if(!AppUtils.isTablet()) getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        return v;
    }

    @Override
    public void onPause(){
        super.onPause();
        this.dismiss();
    }
}
