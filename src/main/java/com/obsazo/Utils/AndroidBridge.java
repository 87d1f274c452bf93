/*
 * Gives Unity static entry points that forward to MiscUtils with the current Unity activity. Each
 * reply is wrapped in a Callback that relays its result string ("true" or "false") to a named
 * Unity object and method through UnitySendMessage.
 */
package com.obsazo.Utils;

import com.unity3d.player.UnityPlayer;

public class AndroidBridge {
    /**
     * Single-method receiver for an asynchronous result; res carries "true" or "false" from
     * MiscUtils.
     */
    public interface Callback {
        void callBack(String res);
    }

    public static void TransferToCameraRoll(String pathToImage, final String callbackObjectName, final String callbackMethodName) {
        MiscUtils.TransferToCameraRoll(UnityPlayer.currentActivity, pathToImage, new Callback() {
            @Override
            public void callBack(String res) {
                UnityPlayer.UnitySendMessage(callbackObjectName, callbackMethodName, res);
            }
        });
    }

    public static void RequestPermission(String permissions, final String callbackObjectName, final String callbackMethodName) {
        // Several permission names arrive joined by "/", so
        // "android.permission.CAMERA/android.permission.RECORD_AUDIO" becomes two entries.
        String[] perms = permissions.split("/");
        MiscUtils.RequestPermission(UnityPlayer.currentActivity, perms, new Callback() {
            @Override
            public void callBack(String res) {
                UnityPlayer.UnitySendMessage(callbackObjectName, callbackMethodName, res);
            }
        });
    }
}
