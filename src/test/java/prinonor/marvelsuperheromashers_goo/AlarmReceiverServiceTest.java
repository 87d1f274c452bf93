/*
 * Robolectric tests of the alarm broadcast. With no expansion file, it starts
 * OwnDownloaderService, which stops itself on the refused licence check; with the main expansion
 * file in place, it starts no service.
 */
package prinonor.marvelsuperheromashers_goo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private void alarm() {
        // The broadcast is delivered through the main looper, so idling the looper runs the
        // receiver.
        app.sendBroadcast(new Intent(app, AlarmReceiverService.class));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void alarmStartsTheDownloadServiceWhichStopsOnTheRefusedLicence() {
        alarm();

        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(OwnDownloaderService.class.getName(), started.getComponent().getClassName());
        OwnDownloaderService service = Robolectric.buildService(OwnDownloaderService.class, started)
                .create().startCommand(0, 1).get();
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void alarmStartsNothingWhileTheExpansionFileIsThere() throws Exception {
        // versionCode 1 is the installed version (AndroidManifest.xml).
        File expansion = new File(Environment.getExternalStorageDirectory(),
                "Android/obb/" + app.getPackageName() + "/main.1." + app.getPackageName() + ".obb");
        // The file is placed at the expansion path
        // Android/obb/<package>/main.<versionCode>.<package>.obb.
        expansion.getParentFile().mkdirs();
        assertTrue(expansion.createNewFile());

        alarm();

        assertNull(shadowOf(app).getNextStartedService());
    }
}
