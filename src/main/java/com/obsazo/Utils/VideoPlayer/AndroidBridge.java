/*
 * Static facade that lets Unity drive the VideoPlayerInterface singleton; every call goes through
 * getInstance(), which creates the player on first use. The callback setters wrap a Unity object
 * name and method name into a Callback that relays results through UnitySendMessage.
 * DestroyVideoPlayer releases the player and drops the singleton, so the next call builds a fresh
 * instance that has none of the earlier callbacks, path, frame or colour. Settings and callbacks
 * should be set before PlayVideo, and PlayAfterPrepared called after a prepare-only run.
 */
package com.obsazo.Utils.VideoPlayer;

import com.unity3d.player.UnityPlayer;

public class AndroidBridge {
    public static void SetVideoPath(String videoPath) {
        // Prefix put in front of non-http video names, for example "videos/".
        VideoPlayerInterface.getInstance().SetVideoPath(videoPath);
    }

    /**
     * Starts asynchronous preparation; with prepareOnly the surface is not shown until
     * PlayAfterPrepared.
     */
    public static void PlayVideo(String videoName, String fileExtension, boolean repeat, boolean fullscreenMode, boolean prepareOnly) {
        VideoPlayerInterface.getInstance().PlayVideo(videoName, fileExtension, repeat, fullscreenMode, prepareOnly);
    }

    public static void StopVideo() {
        VideoPlayerInterface.getInstance().StopVideo();
    }

    public static void PlayAfterPrepared() {
        VideoPlayerInterface.getInstance().PlayAfterPrepared();
    }

    public static void SetPlayerFrame(int originX, int originY, int width, int height) {
        VideoPlayerInterface.getInstance().SetPlayerFrame(originX, originY, width, height);
    }

    /**
     * Bytes are read as unsigned, so -1 means 255.
     */
    public static void SetBackgroundColor(byte r, byte g, byte b, byte a) {
        VideoPlayerInterface.getInstance().SetBackgroundColor(r, g, b, a);
    }

    /**
     * Fires only for videos started with prepareOnly; the message is an empty string.
     */
    public static void SetPrepareFinishedCallback(String callbackObjectName, String callbackMethodName) {
        VideoPlayerInterface.getInstance().SetPrepareFinishedCallback(new VideoPlayerInterface.Callback() {
            @Override
            public void callBack(String res) {
                UnityPlayer.UnitySendMessage(callbackObjectName, callbackMethodName, res);
            }
        });
    }

    /**
     * Unity receives an empty string when playback completes.
     */
    public static void SetVideoFinishedCallback(String callbackObjectName, String callbackMethodName) {
        VideoPlayerInterface.getInstance().SetVideoFinishedCallback(new VideoPlayerInterface.Callback() {
            @Override
            public void callBack(String res) {
                UnityPlayer.UnitySendMessage(callbackObjectName, callbackMethodName, res);
            }
        });
    }

    /**
     * Unity receives an empty string on any playback or setup error.
     */
    public static void SetErrorCallback(String callbackObjectName, String callbackMethodName) {
        VideoPlayerInterface.getInstance().SetErrorCallback(new VideoPlayerInterface.Callback() {
            @Override
            public void callBack(String res) {
                UnityPlayer.UnitySendMessage(callbackObjectName, callbackMethodName, res);
            }
        });
    }

    /**
     * Unity receives the buffering percentage as a decimal string.
     */
    public static void SetStreamUpdateCallback(String callbackObjectName, String callbackMethodName) {
        VideoPlayerInterface.getInstance().SetStreamUpdateCallback(new VideoPlayerInterface.Callback() {
            @Override
            public void callBack(String res) {
                UnityPlayer.UnitySendMessage(callbackObjectName, callbackMethodName, res);
            }
        });
    }

    public static void DestroyVideoPlayer() {
        VideoPlayerInterface.DestroyInstance();
    }
}
