// Stand-in for Firebase's (pre-19) FirebaseInstanceIdService: a Service started by the stand-in
// FirebaseInstanceId when it makes a new token; it runs onTokenRefresh on a worker thread, then stops.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {

    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        new Thread(() -> {
            try {
                onTokenRefresh();
            } finally {
                stopSelf(startId);
            }
        }).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
