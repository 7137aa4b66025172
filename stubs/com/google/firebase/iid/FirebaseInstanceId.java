// Stand-in for the push messaging SDK's instance id. The real SDK gets the token from Google's servers
// through Play services, neither of which is here. This one makes a random token once per install (again after deleteInstanceId), keeps
// it in the app's preferences, and on making it starts the app's INSTANCE_ID_EVENT service, as a token
// refresh.
package com.google.firebase.iid;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.io.IOException;
import java.security.SecureRandom;

public class FirebaseInstanceId {

    static final String ACTION_TOKEN_REFRESH = "com.google.firebase.INSTANCE_ID_EVENT";
    private static final String PREFERENCES = "instance_id_stand_in";
    private static final String KEY_TOKEN = "token";

    private static FirebaseInstanceId instance;

    private final Context context;

    private FirebaseInstanceId(Context context) {
        this.context = context;
    }

    /** Needs the running application, which it finds the way the framework does (there is no init call). */
    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            try {
                Context application = (Context) Class.forName("android.app.ActivityThread")
                        .getMethod("currentApplication").invoke(null);
                instance = new FirebaseInstanceId(application);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("No running application", e);
            }
        }
        return instance;
    }

    public synchronized String getToken() {
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        String token = preferences.getString(KEY_TOKEN, null);
        if (token == null) {
            byte[] bytes = new byte[24];
            new SecureRandom().nextBytes(bytes);
            StringBuilder hex = new StringBuilder();
            for (byte b : bytes) {
                hex.append(String.format("%02x", b));
            }
            token = hex.toString();
            preferences.edit().putString(KEY_TOKEN, token).commit();
            context.startService(new Intent(ACTION_TOKEN_REFRESH).setPackage(context.getPackageName()));
        }
        return token;
    }

    /** Drops the install's token, as when the push service rotates it: the next getToken makes a new one. */
    public synchronized void deleteInstanceId() throws IOException {
        context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE).edit().remove(KEY_TOKEN).commit();
    }

    /** The same token whatever the sender and scope: there is one per install. */
    public String getToken(String authorizedEntity, String scope) throws IOException {
        return getToken();
    }
}
