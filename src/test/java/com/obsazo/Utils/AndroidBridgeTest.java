package com.obsazo.Utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static prinonor.marvelsuperheromashers_goo.UnityPlayerActivityTest.engineLog;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import prinonor.marvelsuperheromashers_goo.R;
import prinonor.marvelsuperheromashers_goo.UnityPlayerActivity;

@RunWith(RobolectricTestRunner.class)
public class AndroidBridgeTest {
    /**
     * These match PackageManager's PERMISSION_GRANTED and PERMISSION_DENIED values.
     */
    private static final int GRANTED = 0, DENIED = -1;
    /**
     * This is the extra under which the platform's permission-request intent carries the
     * permission names; the grant results go back under the matching REQUEST_PERMISSIONS_RESULTS
     * extra.
     */
    private static final String PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES";
    private UnityPlayerActivity activity;

    /**
     * The device's media store as it is with legacy storage, where a row may name its file's path
     * (Robolectric models the scoped store of Android 10 and later, which refuses the path).
     */
    public static class LegacyMediaStore extends ContentProvider {
        /**
         * Static so the test can read what the provider instance made by Robolectric stored;
         * startActivity clears it before each test.
         */
        static final List<ContentValues> rows = new ArrayList<>();

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // Row ids count from 1, so the first insert returns the table URI with /1 appended.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Before
    public void startActivity() {
        LegacyMediaStore.rows.clear();
        // Registered under MediaStore's authority before the activity starts, so image inserts
        // land in rows.
        Robolectric.setupContentProvider(LegacyMediaStore.class, MediaStore.AUTHORITY);
        activity = Robolectric.setupActivity(UnityPlayerActivity.class);
    }

    /** The system's answer to the last permission request, the way the activity gets it. */
    private void answer(int... grantResults) {
        // This takes the pending request-permissions intent off the queue, so each call answers
        // one request; calling it with no request pending fails.
        Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
        // With no results, as in answer(), the data intent is null, as when the dialog is
        // interrupted. Otherwise the names are copied from the request and paired with
        // grantResults by position.
        Intent result = grantResults.length == 0 ? null : new Intent()
                .putExtra(PERMISSION_NAMES, request.getStringArrayExtra(PERMISSION_NAMES))
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", grantResults);
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, result);
    }

    private String lastMessage() {
        List<String> log = engineLog();
        return log.get(log.size() - 1);
    }

    @Test
    public void permissionsGrantedBySystemReachTheEngine() {
        // Several permissions go as one slash-separated string and are requested as one array, in
        // the given order.
        AndroidBridge.RequestPermission("android.permission.CAMERA/android.permission.RECORD_AUDIO", "Obj", "OnPerm");

        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO},
                shadowOf(activity).peekNextStartedActivityForResult().intent.getStringArrayExtra(PERMISSION_NAMES));
        // Both permissions granted gives true; the next test shows that one denial among them
        // gives false.
        answer(GRANTED, GRANTED);
        assertEquals("UnitySendMessage Obj OnPerm true", lastMessage());
    }

    @Test
    public void requestsPendingInTwoEngineActivitiesReachTheirOwnCallbacks() {
        UnityPlayerActivity first = activity;
        AndroidBridge.RequestPermission("android.permission.CAMERA", "First", "OnPerm");
        // Each request code is read from its own activity, so each answer can be sent back with
        // the code it was asked with.
        int firstCode = shadowOf(first).getLastRequestedPermission().requestCode;
        // The activity is made again (e.g. turned) while the first request is still open.
        UnityPlayerActivity second = Robolectric.setupActivity(UnityPlayerActivity.class);
        AndroidBridge.RequestPermission("android.permission.RECORD_AUDIO", "Second", "OnPerm");
        int secondCode = shadowOf(second).getLastRequestedPermission().requestCode;

        // The first activity's answer must still reach the object and method it named, even though
        // the second activity was made afterwards.
        first.onRequestPermissionsResult(firstCode, new String[]{Manifest.permission.CAMERA}, new int[]{GRANTED});
        assertEquals("UnitySendMessage First OnPerm true", lastMessage());
        second.onRequestPermissionsResult(secondCode, new String[]{Manifest.permission.RECORD_AUDIO}, new int[]{DENIED});
        assertEquals("UnitySendMessage Second OnPerm false", lastMessage());
    }

    @Test
    public void permissionDeniedOrInterruptedSendsFalseAndGrantedSendsTrueAtOnce() {
        AndroidBridge.RequestPermission("android.permission.CAMERA/android.permission.RECORD_AUDIO", "Obj", "OnPerm");
        answer(GRANTED, DENIED);
        assertEquals("UnitySendMessage Obj OnPerm false", lastMessage());

        AndroidBridge.RequestPermission("android.permission.CAMERA", "Obj", "OnPerm");
        // A null result, as from an interrupted dialog, counts as denied.
        answer();
        assertEquals("UnitySendMessage Obj OnPerm false", lastMessage());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        int logged = engineLog().size();
        AndroidBridge.RequestPermission("android.permission.CAMERA", "Obj", "OnPerm");
        // With the permission already held, exactly one true message is logged during the call, so
        // the bridge answers at once without a dialog round.
        assertEquals(List.of("UnitySendMessage Obj OnPerm true"), engineLog().subList(logged, engineLog().size()));
    }

    @Test
    public void imageIsAddedToTheCameraRoll() throws Exception {
        File image = File.createTempFile("shot", ".png");
        // Storage permissions are granted up front, so the save runs without a dialog.
        shadowOf(activity.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);

        AndroidBridge.TransferToCameraRoll(image.getPath(), "Obj", "OnSaved");

        ContentValues row = LegacyMediaStore.rows.get(0);
        assertEquals(image.getName(), row.getAsString(MediaStore.Images.Media.TITLE));
        assertEquals(activity.getString(R.string.app_name), row.getAsString(MediaStore.Images.Media.DESCRIPTION));
        // The row names the file by path in the DATA column, which this legacy provider accepts.
        assertEquals(image.getPath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals("UnitySendMessage Obj OnSaved true", lastMessage());
    }

    @Test
    public void missingImageOrDeniedPermissionSendsFalse() {
        AndroidBridge.TransferToCameraRoll("/no/such/image.png", "Obj", "OnSaved");
        // Without permissions, the save first asks for them, and one denial is enough to send
        // false.
        answer(DENIED, GRANTED);
        assertEquals("UnitySendMessage Obj OnSaved false", lastMessage());

        shadowOf(activity.getApplication()).grantPermissions(
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        AndroidBridge.TransferToCameraRoll("/no/such/image.png", "Obj", "OnSaved");
        // Even with permissions held, a file that does not exist gives false and inserts no row.
        assertEquals("UnitySendMessage Obj OnSaved false", lastMessage());
        assertTrue(LegacyMediaStore.rows.isEmpty());
    }
}
