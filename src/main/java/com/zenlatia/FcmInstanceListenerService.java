package com.zenlatia;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.zenlatia.model.User;

public class FcmInstanceListenerService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        // Runs on each token refresh; the new value is handed to User.
        super.onTokenRefresh();

        final String FCMtoken = FirebaseInstanceId.getInstance().getToken();

        saveFcmId(FCMtoken);
    }

    private void saveFcmId(String fcmId) {
        User.setFcmId(fcmId);
    }
}
