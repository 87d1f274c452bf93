/*
 * Plays a video from the app's assets or from a downloaded URL on a SurfaceView laid over the
 * Unity activity, reporting progress through optional callbacks. PlayVideo builds a fresh
 * MediaPlayer and starts asynchronous preparation. onPrepared then either shows the surface
 * through PlayAfterPrepared or, in prepare-only mode, fires the prepare callback so the caller can
 * show it later. Playback starts in surfaceCreated, which sets the static active flag and pauses
 * and hides Unity; onCompletion undoes that. SetPlayerFrame or fullscreen mode supplies
 * layoutParams, which PlayAfterPrepared applies on the UI thread after them.
 */
package com.obsazo.Utils.VideoPlayer;

import android.app.Activity;
import android.content.res.AssetFileDescriptor;
import android.graphics.Color;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.ViewGroup;
import android.webkit.URLUtil;
import android.widget.FrameLayout;

import com.obsazo.Utils.ViewUtils;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class VideoPlayerInterface implements MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener, SurfaceHolder.Callback, MediaPlayer.OnErrorListener, MediaPlayer.OnBufferingUpdateListener {
    public interface Callback {
        void callBack(String res);
    }

    private Callback prepareFinishedCallback;
    private Callback videoFinishedCallback;
    private Callback errorCallback;
    private Callback streamUpdateCallback;

    /**
     * Created lazily by getInstance with a double-checked lock; DestroyInstance clears it.
     */
    private static VideoPlayerInterface instance = null;
    public static VideoPlayerInterface getInstance() {
        if (instance == null) {
            synchronized (VideoPlayerInterface.class) {
                if (instance == null) {
                    instance = new VideoPlayerInterface();
                    // Init captures the current Unity activity, later used for assets, display
                    // size and UI-thread posting.
                    instance.Init();
                }
            }
        }
        return instance;
    }

    /**
     * Releases the player and drops the singleton, so callbacks and settings go with the old
     * object.
     */
    public static void DestroyInstance() {
        if (instance != null) {
            instance.DestroyMediaPlayer();
        }
        instance = null;
    }

    public static boolean IsActive() {
        return active;
    }

    /**
     * Acts only while a surface has started playback, through the static instance.
     */
    public static void Pause() {
        if (active) {
            instance.mediaPlayer.pause();
        }
    }

    /**
     * Set in surfaceCreated; cleared by DestroyMediaPlayer and onCompletion.
     */
    private static boolean active = false;
    private Activity myActivity;
    private MediaPlayer mediaPlayer;
    public SurfaceView videoView;
    private FrameLayout.LayoutParams layoutParams;
    private boolean fullscreenMode = false;
    private boolean prepareOnly = false;
    private String videoPath = "";
    private int playerColor = Color.BLACK;
    /**
     * Gates only the Unity pause and show steps in onCompletion.
     */
    private boolean handleUnity = true;

    public void Init() {
        myActivity = UnityPlayer.currentActivity;
    }

    public void SetVideoPath(String videoPath) {
        this.videoPath = videoPath;
    }

    public void PlayVideo(String videoName, String fileExtension, boolean repeat, boolean fullscreenMode, boolean prepareOnly) {
        this.fullscreenMode = fullscreenMode;
        this.prepareOnly = prepareOnly;
        try {
            // Any previous player is released first, so an instance holds at most one MediaPlayer.
            DestroyMediaPlayer();
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setOnPreparedListener(instance);
            mediaPlayer.setOnCompletionListener(instance);
            mediaPlayer.setOnErrorListener(instance);
            mediaPlayer.setOnBufferingUpdateListener(instance);
            mediaPlayer.reset();
            mediaPlayer.setLooping(repeat);
            // Names containing "http" are taken as full locations; otherwise videoPath "videos/",
            // name "intro" and extension "mp4" give the asset path "videos/intro.mp4".
            if (videoName.contains("http")) {
                setDataSource(videoName + "." + fileExtension);
            } else {
                setDataSource(this.videoPath + videoName + "." + fileExtension);
            }
            // Returns at once; onPrepared or onError follows from the MediaPlayer.
            mediaPlayer.prepareAsync();
        } catch (Exception e) {
            e.printStackTrace();
            Log.d("UnityVideoWrapper:", e.getMessage());
            // Setup failures go through onError so the error callback still fires.
            onError(mediaPlayer, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        }
    }

    // Network sources are downloaded to a temp file first; anything else is read from the assets
    private void setDataSource(String filePath) throws IOException {
        // The whole body is downloaded synchronously, 128 bytes per read, before the data source
        // is set.
        if (URLUtil.isNetworkUrl(filePath)) {
            URL url = new URL(filePath);
            URLConnection cn = url.openConnection();
            cn.connect();
            InputStream stream = cn.getInputStream();
            if (stream == null)
                throw new RuntimeException("stream is null");
            File temp = File.createTempFile("mediaplayertmp", "dat");
            FileOutputStream out = new FileOutputStream(temp);
            byte buf[] = new byte[128];
            do {
                int numread = stream.read(buf);
                // read returns -1 at end of stream, which ends the copy.
                if (numread <= 0)
                    break;
                out.write(buf, 0, numread);
            } while (true);
            out.close();
            mediaPlayer.setDataSource(temp.getAbsolutePath());
            try {
                stream.close();
            } catch (IOException ex) {
                Log.e("UnityVideoWrapper", "error: " + ex.getMessage(), ex);
            }
        } else {
            // Non-network paths are opened as asset files, using the asset's offset and length
            // within the package.
            AssetFileDescriptor afd = myActivity.getAssets().openFd(filePath);
            mediaPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            afd.close();
        }
    }

    public void DestroyMediaPlayer() {
        if (mediaPlayer != null) {
            // stop only applies while playing; reset and release follow either way, and active is
            // cleared even without a player.
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        active = false;
    }

    public void StopVideo() {
        DestroyMediaPlayer();
        // Besides releasing the player, the surface is hidden.
        ViewUtils.HideView(myActivity, videoView);
    }

    public void PlayAfterPrepared() {
        // A new SurfaceView per call; its surfaceCreated callback is what starts playback.
        videoView = new SurfaceView(myActivity.getApplicationContext());
        videoView.getHolder().addCallback(this);
        videoView.setBackgroundColor(playerColor);
        videoView.invalidate();

        // SetPlayerFrame and SetFullscreen both assign layoutParams on the UI thread, so the view
        // takes them there too, after them.
        if (fullscreenMode) {
            SetFullscreen();
        }
        final SurfaceView view = videoView;
        // layoutParams is read when this Runnable runs, after the earlier UI-thread assignments.
        myActivity.runOnUiThread(new Runnable() {
            public void run() {
                view.setLayoutParams(layoutParams);
            }
        });
        ViewUtils.ShowView(myActivity, videoView);
    }

    public void SetPlayerFrame(int originX, int originY, int width, int height) {
        Point size = new Point();
        // The display size turns the frame into right and bottom margins.
        myActivity.getWindowManager().getDefaultDisplay().getSize(size);
        final int totalWidth = size.x;
        final int totalHeight = size.y;

        myActivity.runOnUiThread(new Runnable() {
            public void run() {
                layoutParams = new FrameLayout.LayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                // Screen 1080x1920, origin (100,200), size 800x450: margins are left 100, top 200,
                // right 1080-800-100=180, bottom 1920-450-200=1270.
                layoutParams.setMargins(originX, originY, totalWidth - width - originX, totalHeight - height - originY);
            }
        });
    }

    public void SetBackgroundColor(byte r, byte g, byte b, byte a) {
        playerColor = Color.argb(a & 0xFF, r & 0xFF, g & 0xFF, b & 0xFF);
    }

    public void onPrepared(MediaPlayer mediaPlayer) {
        // In prepare-only mode the prepared player waits, unshown, for PlayAfterPrepared.
        if (!prepareOnly) {
            PlayAfterPrepared();
        } else if (prepareFinishedCallback != null) {
            prepareFinishedCallback.callBack("");
        }
    }

    /**
     * With a finished callback the player and surface stay for the caller; without one StopVideo
     * releases them. Either way Unity is shown and unpaused when handleUnity is set.
     */
    public void onCompletion(MediaPlayer mediaPlayer) {
        if (videoFinishedCallback != null) {
            videoFinishedCallback.callBack("");
            if (handleUnity) {
                ViewUtils.ShowUnity(true);
            }
        } else {
            if (handleUnity) {
                ViewUtils.ShowUnity(true);
            }
            StopVideo();
        }
        if (handleUnity) {
            ViewUtils.PauseUnity(false);
        }
        active = false;
    }

    private void SetFullscreen() {
        myActivity.runOnUiThread(new Runnable() {
            public void run() {
                layoutParams = new FrameLayout.LayoutParams(new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        });
    }

    public void EnableUnityHandling(boolean state) {
        handleUnity = state;
    }

    /**
     * Unity is paused and hidden only when no playback is active; a recreated surface just
     * reattaches the display.
     */
    public void surfaceCreated(SurfaceHolder surfaceHolder) {
        if (!active) {
            ViewUtils.PauseUnity(true);
        }
        videoView.bringToFront();
        // The display must be attached before start so frames have a target.
        mediaPlayer.setDisplay(surfaceHolder);

        if (!active) {
            ViewUtils.ShowUnity(false);
        }
        active = true;
        mediaPlayer.start();
    }

    public void surfaceChanged(SurfaceHolder surfaceHolder, int format, int width, int height) {
    }

    public void surfaceDestroyed(SurfaceHolder surfaceHolder) {
    }

    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        if (errorCallback != null) {
            errorCallback.callBack("");
        }
        // Returning false lets the MediaPlayer go on to call onCompletion for errors it reports
        // itself.
        return false;
    }

    public void onBufferingUpdate(MediaPlayer mediaPlayer, int percent) {
        if (streamUpdateCallback != null) {
            // percent is the buffered share of the stream, 0 to 100.
            streamUpdateCallback.callBack(String.valueOf(percent));
        }
    }

    public void SetPrepareFinishedCallback(Callback callback) {
        prepareFinishedCallback = callback;
    }

    public void SetVideoFinishedCallback(Callback callback) {
        videoFinishedCallback = callback;
    }

    public void SetErrorCallback(Callback callback) {
        errorCallback = callback;
    }

    public void SetStreamUpdateCallback(Callback callback) {
        streamUpdateCallback = callback;
    }
}
