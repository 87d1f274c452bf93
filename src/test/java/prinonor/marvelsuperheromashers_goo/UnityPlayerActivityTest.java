package prinonor.marvelsuperheromashers_goo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class UnityPlayerActivityTest {
    /** What the engine stand-in was told, in order (pause, resume, UnitySendMessage ...). */
    public static List<String> engineLog() {
        List<String> lines = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Unity")) {
            lines.add(item.msg);
        }
        return lines;
    }

    @Test
    public void launchShowsThePlayerViewAndHandsItTheLifecycle() {
        // setup() carries the activity to resumed, so the log holds one "resume" before pause()
        // adds "pause".
        ActivityController<UnityPlayerActivity> controller = Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        UnityPlayerActivity activity = controller.get();
        ViewGroup content = activity.findViewById(android.R.id.content);

        // Exact class match, so a UnityPlayer subclass would fail here.
        assertEquals(UnityPlayer.class, content.getChildAt(0).getClass());
        // UnityPlayer's constructor stores its context in this static field, proving the player
        // was built with this activity.
        assertSame(activity, UnityPlayer.currentActivity);
        controller.pause();
        // List equality checks order and count, so any extra entry, such as a UnitySendMessage,
        // fails the test.
        assertEquals(List.of("resume", "pause"), engineLog());
        System.out.println("Started " + activity.getTitle() + ": content " + content.getChildAt(0)
                + ", engine told " + engineLog());
    }
}
