/*
 * Small replacement for the part of Google's expansion-file downloader library that the app calls
 * (that library is not served by a registry): it decides whether the expansion file is missing and
 * starts the app's download service only then.
 */
package com.google.android.vending.expansion.downloader;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class DownloaderClientMarshaller {
    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int DOWNLOAD_REQUIRED = 2;

    /**
     * The expansion file of the installed version code is main.VERSION.PACKAGE.obb in the app's
     * OBB folder on shared storage, Android/obb/PACKAGE. Returns which case it was.
     */
    public static int startDownloadServiceIfRequired(Context context, Intent notificationClient,
                                                     Class<?> serviceClass) throws PackageManager.NameNotFoundException {
        String packageName = context.getPackageName();
        int versionCode = context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        File obbDir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + packageName);
        File expansionFile = new File(obbDir, "main." + versionCode + "." + packageName + ".obb");
        if (expansionFile.exists()) {
            Log.i("Downloader", "expansion file present: " + expansionFile);
            return NO_DOWNLOAD_REQUIRED;
        }
        Log.i("Downloader", "expansion file missing, starting " + serviceClass.getSimpleName());
        context.startService(new Intent(context, serviceClass));
        return DOWNLOAD_REQUIRED;
    }
}
