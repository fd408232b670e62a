package lorroro.yemoney.settings;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import lorroro.yemoney.utils.AppUtils;

/**
 * Runs while the app does. When the app is swiped from the recent apps, the connectivity
 * receiver goes with it, so the flag is cleared for the next start to register it again.
 */
public class OnClearFromRecentService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system does not restart this service after killing it.
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        // Cleared here so the next start sees no flag and registers the receiver again.
        AppUtils.setPref(this, "isregbroadcastrcvr", "");
        stopSelf();
    }
}
