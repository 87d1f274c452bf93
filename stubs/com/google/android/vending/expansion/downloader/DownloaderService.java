/*
 * Small replacement for the downloader library's service. A download starts only after a licence
 * check, and the licence server is a stand-in that always refuses: the service stops without
 * downloading.
 */
package com.google.android.vending.expansion.downloader;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public abstract class DownloaderService extends Service {
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (!isLicensed()) {
            Log.w("Downloader", "licence check refused: expansion file not downloaded");
            stopSelf(startId);
        }
        return START_NOT_STICKY;
    }

    /** The licence server stand-in: it always refuses. */
    private boolean isLicensed() {
        return false;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
