/*
 * No onTokenRefresh callback exists here, unlike Firebase's class.
 */
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for Firebase's instance-id service (Google's push service is not rebuilt here): a
 * plain service that binds nothing and refreshes no token.
 */
public class FirebaseInstanceIdService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
