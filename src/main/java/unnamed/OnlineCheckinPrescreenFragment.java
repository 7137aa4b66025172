/*
 * Lets the user choose between text search and online check-in without making the navigation
 * decision itself: whichever subscriber listens for TextValue on the default bus reacts. The
 * fragment has no fields and registers with nothing.
 */
package unnamed;

import org.greenrobot.eventbus.EventBus;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.zenlatia.layout.IconButtonView;
import com.zenlatia.seh.R;

/**
 * Prescreen with two buttons. Each click builds a TextValue whose label names the button pressed
 * and passes it to EventBus.getDefault().post.
 */
public class OnlineCheckinPrescreenFragment extends Fragment {
    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_online_checkin_prescreen, container, false);

        // Both button ids must exist in the inflated layout, because the views are used without
        // null checks.
        IconButtonView searchText = (IconButtonView) view.findViewById(R.id.btnSearchText);
        IconButtonView onlineCheckin = (IconButtonView) view.findViewById(R.id.btnOnlineCheckin);

        searchText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Subscribers tell the two buttons apart only by this exact label string.
                TextValue event = new TextValue("searchText");
                EventBus.getDefault().post(event);
            }
        });

        onlineCheckin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same flow as the other button, with the label "onlineCheckin".
                TextValue event = new TextValue("onlineCheckin");
                EventBus.getDefault().post(event);
            }
        });

        return view;
    }
}
