/*
 * Robolectric tests of the video player behind AndroidBridge. They cover where its SurfaceView is
 * placed over the engine view, how asset and downloaded sources are played, and which callbacks
 * and engine pause and resume calls reach the engine log. ShadowMediaPlayer is given a 1000 ms
 * clip with no preparation delay, and its create listener captures each new MediaPlayer into
 * player. The surface is created by hand through surfaceCreated, and time on the main looper is
 * moved with idle and idleFor. Each test ends by destroying the player, so its state does not
 * carry into the next test.
 */
package com.obsazo.Utils.VideoPlayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static prinonor.marvelsuperheromashers_goo.UnityPlayerActivityTest.engineLog;

import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaPlayer.MediaInfo;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import prinonor.marvelsuperheromashers_goo.UnityPlayerActivity;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerTest {
    private UnityPlayerActivity activity;
    private ViewGroup content;
    private View engineView;
    private MediaPlayer player;
    /**
     * A duration of 1000 ms and no preparation delay; errors scheduled on it fire during playback.
     */
    private final MediaInfo media = new MediaInfo(1000, 0);

    @Before
    public void startActivity() {
        // The same media info answers for every data source the shadow player is given.
        ShadowMediaPlayer.setMediaInfoProvider(source -> media);
        // This keeps the most recently created MediaPlayer; the last test saves the old one in
        // played before it stops playback.
        ShadowMediaPlayer.setCreateListener((mediaPlayer, shadow) -> player = mediaPlayer);
        activity = Robolectric.setupActivity(UnityPlayerActivity.class);
        content = activity.findViewById(android.R.id.content);
        // Child 0 of the content frame is the engine's view, which the tests expect to be hidden
        // while a video shows and restored afterwards.
        engineView = content.getChildAt(0);
    }

    @After
    public void destroyPlayer() {
        AndroidBridge.DestroyVideoPlayer();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The device makes the video view's surface once the view is shown. */
    private SurfaceView surfaceCreated() {
        SurfaceView view = VideoPlayerInterface.getInstance().videoView;
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
        // The fake holder is given no surface on its own, so each registered callback is fired
        // here; the assertions that playback has started come after this call.
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        return view;
    }

    private List<String> engineLogSince(int start) {
        List<String> log = engineLog();
        return log.subList(start, log.size());
    }

    @Test
    public void assetPlaysFullScreenOverTheEngineWhichIsRestoredAtCompletion() {
        AndroidBridge.SetVideoPath("videos/");
        AndroidBridge.PlayVideo("clip", "mp4", false, true, false);
        // Idling runs the UI work that the play call posted.
        idle();
        // The log size is taken just before the surface is made, so only what follows is compared.
        int logged = engineLog().size();
        SurfaceView view = surfaceCreated();

        assertSame(content, view.getParent());
        assertEquals(ViewGroup.LayoutParams.MATCH_PARENT, view.getLayoutParams().width);
        assertTrue(player.isPlaying());
        assertEquals(View.INVISIBLE, engineView.getVisibility());
        // Showing the video pauses the engine and hides its view.
        assertEquals(List.of("pause"), engineLogSince(logged));

        // Moving on 1000 ms, the clip's length, completes it. With no finished callback set, the
        // view is removed and the engine is shown and resumed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertNull(view.getParent());
        assertEquals(View.VISIBLE, engineView.getVisibility());
        assertEquals(List.of("pause", "resume"), engineLogSince(logged));
    }

    @Test
    public void urlIsDownloadedFirstAndPlaysInTheGivenFrame() throws Exception {
        byte[] clip = "downloaded clip".getBytes();
        // The loopback server answers at /clip.mp4, so the bridge requests the given path plus "."
        // plus the extension.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/clip.mp4", exchange -> {
            exchange.sendResponseHeaders(HttpURLConnection.HTTP_OK, clip.length);
            exchange.getResponseBody().write(clip);
            exchange.close();
        });
        server.start();
        File tmp = new File(System.getProperty("java.io.tmpdir"));
        // The temp directory is listed before playing, so the download can be found as a new
        // mediaplayertmp file.
        Set<String> before = new HashSet<>(Arrays.asList(tmp.list()));
        try {
            AndroidBridge.SetPlayerFrame(10, 20, 100, 50);
            // The file is checked right after this, so the download has finished by the time
            // PlayVideo returns.
            AndroidBridge.PlayVideo("http://localhost:" + server.getAddress().getPort() + "/clip", "mp4", true, false, false);
        } finally {
            server.stop(0);
        }
        File downloaded = Arrays.stream(tmp.listFiles())
                .filter(f -> f.getName().startsWith("mediaplayertmp") && !before.contains(f.getName()))
                .findFirst().get();
        assertArrayEquals(clip, Files.readAllBytes(downloaded.toPath()));
        // The player's data source is the downloaded file, not the URL.
        assertEquals(DataSource.toDataSource(downloaded.getAbsolutePath()), shadowOf(player).getDataSource());

        idle();
        SurfaceView view = surfaceCreated();
        Point screen = new Point();
        activity.getWindowManager().getDefaultDisplay().getSize(screen);
        FrameLayout.LayoutParams frame = (FrameLayout.LayoutParams) view.getLayoutParams();
        // SetPlayerFrame(10, 20, 100, 50) acts as left, top, width and height. So the margins are
        // left 10 and top 20, right = screen width - (10 + 100), and bottom = screen height - (20
        // + 50).
        assertArrayEquals(new int[]{10, 20, screen.x - 110, screen.y - 70},
                new int[]{frame.leftMargin, frame.topMargin, frame.rightMargin, frame.bottomMargin});
        assertTrue(player.isLooping());
        assertTrue(player.isPlaying());
    }

    @Test
    public void prepareOnlyWaitsForPlayAfterPreparedFromTheEngineThread() throws Exception {
        AndroidBridge.SetPrepareFinishedCallback("Obj", "OnPrepared");
        AndroidBridge.SetPlayerFrame(10, 20, 100, 50);
        // With the last argument true, play stops after preparing: content keeps only the engine
        // view, and the prepare-finished callback is sent with an empty value.
        AndroidBridge.PlayVideo("videos/clip", "mp4", false, true, true);
        idle();
        assertEquals(1, content.getChildCount());
        assertEquals("UnitySendMessage Obj OnPrepared ", engineLog().get(engineLog().size() - 1));

        // PlayAfterPrepared runs on another thread, as it would from the engine, and is joined;
        // idle then runs the UI work it posted.
        Thread engine = new Thread(AndroidBridge::PlayAfterPrepared);
        engine.start();
        engine.join();
        idle();
        SurfaceView view = surfaceCreated();
        assertTrue(view.getParent() == content && player.isPlaying());
        // The frame set earlier does not carry over here: the video fills the screen.
        assertEquals("full screen, not the earlier frame", ViewGroup.LayoutParams.MATCH_PARENT, view.getLayoutParams().width);
    }

    @Test
    public void callbacksReachTheEngineAndStopOrDestroyReleaseThePlayer() {
        // The error scheduled at 500 ms, halfway through the clip, fires the error callback, and
        // the finished callback then follows before the engine resumes.
        media.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        AndroidBridge.SetVideoFinishedCallback("Obj", "OnFinished");
        AndroidBridge.SetErrorCallback("Obj", "OnError");
        AndroidBridge.SetStreamUpdateCallback("Obj", "OnStream");
        // The bytes are read as red, green, blue and alpha; (byte) -1 is 255, so this is opaque
        // blue, equal to Color.BLUE.
        AndroidBridge.SetBackgroundColor((byte) 0, (byte) 0, (byte) 255, (byte) -1);
        AndroidBridge.PlayVideo("videos/clip", "mp4", false, true, false);
        idle();
        int logged = engineLog().size();
        SurfaceView view = surfaceCreated();
        // Buffering is reported by reading the player's registered listener by reflection and
        // calling it directly with 40.
        MediaPlayer.OnBufferingUpdateListener buffering = ReflectionHelpers.getField(player, "mOnBufferingUpdateListener");
        buffering.onBufferingUpdate(player, 40);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));

        assertEquals(List.of("pause", "UnitySendMessage Obj OnStream 40", "UnitySendMessage Obj OnError ",
                "UnitySendMessage Obj OnFinished ", "resume"), engineLogSince(logged));
        assertSame("with a finished callback the view stays", content, view.getParent());
        assertEquals(Color.BLUE, ((ColorDrawable) view.getBackground()).getColor());

        MediaPlayer played = player;
        // StopVideo removes the view and releases the player, whose shadow is then in the END
        // state.
        AndroidBridge.StopVideo();
        assertNull(view.getParent());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(played).getState());
        AndroidBridge.PlayVideo("videos/missing", "mp4", false, true, false);
        // A missing asset reports an error at once, with no looper idling needed.
        assertEquals("UnitySendMessage Obj OnError ", engineLog().get(engineLog().size() - 1));

        VideoPlayerInterface used = VideoPlayerInterface.getInstance();
        AndroidBridge.DestroyVideoPlayer();
        // After destroy, the next play makes a new instance, and a prepare-only play leaves it
        // inactive.
        AndroidBridge.PlayVideo("videos/clip", "mp4", false, true, true);
        assertNotSame(used, VideoPlayerInterface.getInstance());
        assertFalse(VideoPlayerInterface.IsActive());
    }
}
