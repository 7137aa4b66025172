/*
 * Screen shown while offline. Its retry button reloads the user's sites and checks connectivity;
 * if connected, it posts an OfflineRefreshEvent on the default EventBus so subscribers can
 * refresh.
 */
package unnamed;

import org.greenrobot.eventbus.EventBus;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenlatia.MainApp;
import com.zenlatia.seh.R;

/**
 * A simple {@link Fragment} subclass.
 */
public class OfflineFragment extends Fragment {

    public OfflineFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        if(container == null){
            return null;
        }
        View v = inflater.inflate(R.layout.fragment_offline, container, false);

        v.findViewById(R.id.offline_retry_button).setOnClickListener((View) -> {
            try{
                // Runs before the connectivity check. A NoNetworkException from either call leaves
                // the screen unchanged, while a ConnectionException triggers a new registration
                // with the screen size bounds.
                MainApp.getCurrentUser().userSites(false);
                AppUtils.checkConnectivity();
                EventBus.getDefault().post(new OfflineRefreshEvent());
            } catch (NoNetworkException ignored){}
            catch (ConnectionException e){
                MainApp.getCurrentUser().register(AppUtils.getMaxScreenSize(getActivity()),AppUtils.getMinScreenSize(getActivity()));
            }
        });

        return v;
    }

}
