package com.zenlatia;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.zenlatia.model.User;

public class FcmInstanceListenerService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        // Runs on each token refresh; the new value is handed to User and sent to the server.
        super.onTokenRefresh();

        final String FCMtoken = FirebaseInstanceId.getInstance().getToken();

        saveFcmId(FCMtoken);
    }

    private void saveFcmId(String fcmId) {
        User.setFcmId(fcmId);
        // Before the device is registered, register sends the token held.
        if (User.getAuth() != null) MainApp.getCurrentUser().updateDevice();
    }
}
