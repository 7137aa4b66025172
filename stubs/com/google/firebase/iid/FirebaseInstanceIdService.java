// Stand-in for the push messaging SDK's token service. The real SDK gets its token from Google's servers
// through Play services, neither of which is here. FirebaseInstanceId starts this service (its
// INSTANCE_ID_EVENT intent) when it makes a new token; starting it calls onTokenRefresh.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public abstract class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onTokenRefresh();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
