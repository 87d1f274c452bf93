/*
 * Registers an existing image file in the device media store and handles runtime permission
 * requests, reporting each outcome as "true" or "false" through a callback. TransferToCameraRoll
 * first settles the storage permissions through RequestPermission and only then inserts the media
 * row. RequestPermission answers at once when nothing is missing. Otherwise it parks the callback
 * in the static requests list and uses its position as the request code.
 * DidReceivePermissionResult must later be handed the results for that code so it can find and
 * answer the parked callback.
 */
package com.obsazo.Utils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;

public class MiscUtils {
    /**
     * Pending permission callbacks, each at index request code minus one; answered slots become
     * null so later codes stay valid, and trailing nulls are trimmed.
     */
    static private ArrayList<AndroidBridge.Callback> requests = new ArrayList<>();
    static public void TransferToCameraRoll(final Activity currentActivity, final String pathToImage, final AndroidBridge.Callback callback) {
        // Runs once permissions are settled; "true" means storage access was granted.
        AndroidBridge.Callback cb = new AndroidBridge.Callback() {
            @Override
            public void callBack(String res) {
                if (res.equals("true")) {
                    File f = new File(pathToImage);
                    // A missing file is reported as "false" without touching the media store.
                    if (!f.exists()) {
                        callback.callBack("false");
                    } else {
                        ContentValues v = new ContentValues();
                        v.put(MediaStore.Images.Media.TITLE, f.getName());
                        v.put(
                                MediaStore.Images.Media.DESCRIPTION,
                                ViewUtils.GetString(currentActivity, "app_name")
                        );
                        v.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis());
                        v.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                        // The new row refers to the file by its path; no image bytes are written
                        // here.
                        v.put(MediaStore.MediaColumns.DATA, pathToImage);
                        Uri u = currentActivity.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, v);
                        // insert returns null when no row was created, which is reported as
                        // "false".
                        callback.callBack((u == null) ? "false" : "true");
                    }
                } else {
                    callback.callBack("false");
                }
            }
        };

        // Below Android 6.0 permissions are granted at install, so the transfer runs directly.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            cb.callBack("true");
        } else {
            // Both storage permissions are requested; cb gets "false" if either is denied.
            RequestPermission(currentActivity, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, cb);
        }
    }

    @SuppressLint("NewApi")
    static public void RequestPermission(Activity currentActivity, String[] permissions, AndroidBridge.Callback callback) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {// If under Android 6.0 always true
            callback.callBack("true");
        } else {
            ArrayList<String> permissionsNeeded = new ArrayList<>();
            // Only permissions not yet granted are requested; if all are already held, the
            // callback is answered synchronously.
            for (int i = 0; i < permissions.length; ++i) {
                if (currentActivity.checkSelfPermission(permissions[i]) != PackageManager.PERMISSION_GRANTED) {
                    permissionsNeeded.add(permissions[i]);
                }
            }
            if (permissionsNeeded.size() == 0) {
                callback.callBack("true");
            } else {
                // With an empty list this callback takes index 0 and code 1; a second request
                // pending alongside it takes index 1 and code 2.
                requests.add(callback);
                // The request code is the callback's position in the list, plus one
                currentActivity.requestPermissions(permissionsNeeded.toArray(new String[permissionsNeeded.size()]), requests.size());
            }
        }
    }

    /**
     * Answers the callback parked under requestCode exactly once, with "true" only if every
     * requested permission came back granted.
     */
    static public void DidReceivePermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // Clearing the callback's slot means each request is answered once while the others keep
        // their request codes; requestCode must be one issued by RequestPermission.
        AndroidBridge.Callback cb = requests.set(requestCode - 1, null);
        // Example: codes 1 and 2 pending, code 2 answered: slot 1 is trimmed and the next request
        // reuses code 2. If code 1 is answered first, slot 0 stays null because slot 1 is still
        // pending.
        while (!requests.isEmpty() && requests.get(requests.size() - 1) == null) {
            requests.remove(requests.size() - 1);
        }
        // An interrupted request delivers empty arrays
        if (permissions.length == 0) {
            cb.callBack("false");
            return;
        }
        // The first blank permission name or denial answers "false" and stops.
        for (int i = 0; i < permissions.length; ++i) {
            if (permissions[i] == null || permissions[i].equals("") || grantResults[i] == PackageManager.PERMISSION_DENIED) {
                cb.callBack("false");
                return;
            }
        }

        // Every permission in the result was granted.
        cb.callBack("true");
    }
}
