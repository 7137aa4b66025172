/*
 * Shows a modal dialog for the stay the current user already has: the site's image, name and
 * address, an optional line carrying the user's pass, and a button to close the stay. Tapping the
 * site starts a visit there. The close button is shown only when the device is online; it hides
 * the dialog and posts a close-stay request. That request's reply either reloads the user's sites
 * or shows a failure toast. Window sizing follows the same tablet and phone split as the
 * site-around dialog, and leaving the screen dismisses the dialog.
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
import android.widget.Toast;

import com.squareup.picasso.Picasso;
import com.zenlatia.MainApp;
import com.zenlatia.seh.R;

import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

public class CurrentSiteDialog extends DialogFragment {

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
        View v = inflater.inflate(R.layout.dialog_fragment_site_current, container, false);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        getDialog().setCancelable(false);
        getDialog().setCanceledOnTouchOutside(false);

        TextView name = (TextView) v.findViewById(R.id.current_stay_name);
        TextView address = (TextView) v.findViewById(R.id.current_stay_address);
        ImageView site_img = (ImageView) v.findViewById(R.id.current_stay_img);
        LinearLayout layoutSite = (LinearLayout) v.findViewById(R.id.ll_current_site);
        Button closeStay = (Button) v.findViewById(R.id.close_stay);

        TextView otherDeviceTitle = (TextView) v.findViewById(R.id.other_device_title);

        // siteCurrent may be null; then the name, address and image keep whatever the layout
        // defines, and a tap on the site row returns without doing anything.
        String userKnownSite = MainApp.getCurrentUser().siteCurrent != null ? MainApp.getCurrentUser().siteCurrent.getName() : null;
        if (userKnownSite != null && getString(R.string.app_code).equals("bestwestern")) userKnownSite = userKnownSite.replace("\n", " ");

        if (MainApp.getCurrentUser().siteCurrent != null) {
            Picasso.with(v.getContext()).load(AppUtils.resizeImageUrl(MainApp.getCurrentUser().siteCurrent.getImage(), site_img)).into(site_img);
            name.setText(userKnownSite);
            address.setText(MainApp.getCurrentUser().siteCurrent.getAddress());
        }

        // The pass line appears only when the user has a pass and the "loginKey" access feature
        // both exists and is active; the {KEY} placeholder in the layout text is replaced by the
        // pass, so "Code: {KEY}" with pass ABC becomes "Code: ABC".
        if (MainApp.getCurrentUser().getUserPass() != null && MainApp.getCurrentUser().accessFeatures.get("loginKey") != null && MainApp.getCurrentUser().accessFeatures.get("loginKey").isActive()){
            otherDeviceTitle.setVisibility(View.VISIBLE);
           String title = otherDeviceTitle.getText().toString().replace("{KEY}", MainApp.getCurrentUser().getUserPass());
            otherDeviceTitle.setText(title);
        } else {
            otherDeviceTitle.setVisibility(View.GONE);
        }

        layoutSite.setOnClickListener(view1 -> {
            if (MainApp.getCurrentUser().siteCurrent == null) return;
            CurrentSiteDialog.this.getDialog().hide();
            MainApp.getCurrentUser().startVisit(MainApp.getCurrentUser().siteCurrent.getKey().trim(), "current");
        });

        if(AppUtils.isConnected()){
            closeStay.setVisibility(View.VISIBLE);
            closeStay.setOnClickListener(onClickView -> {
                CurrentSiteDialog.this.getDialog().hide();
                closeStay();
            });
        }else{
            // INVISIBLE keeps the button's space in the layout, unlike GONE, and no click listener
            // is attached, so a stay cannot be closed from here while offline.
            closeStay.setVisibility(View.INVISIBLE);
        }
        if(!AppUtils.isTablet()) getDialog().getWindow().setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);

        return v;
    }
    public void closeStay(){
        // Sends the user's auth as a JSON body on a new thread and handles the reply on the main
        // thread; the catch below covers only building the payload, not the request or its reply.
        JSONObject payload = new JSONObject();
        try {
            payload.put("auth", MainApp.getCurrentUser().getAuth());
            RequestBody body = RequestBody.create(MediaType.parse("application/json; charset=utf-8"), payload.toString());
            MainApp.luApi.closeStay(body)
                    .subscribeOn(Schedulers.newThread())
                    .observeOn(AndroidSchedulers.mainThread())
                    .subscribe(r -> {
                        JSONObject rep = new JSONObject(r.toString());
                        // A reply holding a "logout" key leads to reloading the user's sites
                        // through userSites(false). Any other reply shows the failure toast. So
                        // does a network error, or a parse failure thrown inside this consumer,
                        // which RxJava passes on to the error consumer.
                        if(rep.has("logout")){
                            MainApp.getCurrentUser().userSites(false);
                        } else {
                            Toast.makeText(MainApp.getInstance(), R.string.close_stay_ko, Toast.LENGTH_LONG).show();
                        }
                    }, e -> Toast.makeText(MainApp.getInstance(), R.string.close_stay_ko, Toast.LENGTH_LONG).show());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        this.dismiss();
    }
}
