package com.obsazo.Utils;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

/**
 * View helpers for the plug-ins. Views are added over Unity's player view in the activity's content
 * frame, and every change to them runs on the UI thread.
 */
public class ViewUtils {
    static public String GetString(Activity activity, String name) {
        return activity.getString(activity.getResources().getIdentifier(name, "string", activity.getPackageName()));
    }

    /**
     * The view keeps its own layout params, if it has any.
     */
    static public void ShowView(final Activity activity, final View view) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((ViewGroup) activity.findViewById(android.R.id.content)).addView(view);
            }
        });
    }

    static public void HideView(final Activity activity, final View view) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (view != null && view.getParent() != null) {
                    ((ViewGroup) view.getParent()).removeView(view);
                }
            }
        });
    }

    static public void ShowUnity(final boolean show) {
        final UnityPlayer player = GetUnityPlayer();
        UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                player.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
            }
        });
    }

    static public void PauseUnity(boolean pause) {
        if (pause) {
            GetUnityPlayer().pause();
        } else {
            GetUnityPlayer().resume();
        }
    }

    // Unity's player is the view that the activity set as its content.
    static private UnityPlayer GetUnityPlayer() {
        ViewGroup content = UnityPlayer.currentActivity.findViewById(android.R.id.content);
        return (UnityPlayer) content.getChildAt(0);
    }
}
