/*
 * Checks how SplashActivity routes at start-up. With storage permission granted it makes the app
 * folder, starts the dashboard and finishes. Without it, it asks for write and read storage; on
 * denial it shows a toast and finishes without starting anything. For a view intent from another
 * app, a file Uri or a resolvable content Uri opens the editor with path and name stored in
 * TLStorage. An unresolved content Uri falls back to the Uri's own path, and any other scheme goes
 * to the dashboard.
 */
package com.dalravik.notepad;

import static com.dalravik.TestViews.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import com.dalravik.TestViews;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

import config.API;
import helpers.TLStorage;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    /**
     * Both storage permissions, write first as the splash requests them, so one array serves both
     * for granting and for the result callback.
     */
    private static final String[] STORAGE = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    private final Application app = RuntimeEnvironment.getApplication();

    private void assertDashboardOpens(SplashActivity splash) {
        // Idling the main looper for 100 ms lets the splash's posted work run before anything is
        // checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // The app folder must exist once the dashboard opens.
        assertTrue(new File(Environment.getExternalStorageDirectory(), API.FOLDER_NAME).isDirectory());
        assertEquals(DashboardActivity.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    @Test
    public void launcherStartReachesDashboard() {
        shadowOf(app).grantPermissions(STORAGE);
        // The package's own launch intent, so this start matches a tap on the app icon.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertDashboardOpens(Robolectric.buildActivity(SplashActivity.class, launcher).setup().get());
    }

    @Test
    public void storagePermissionIsAskedAndOnlyAGrantGoesOn() {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // Nothing is granted here, so setup must end in a permission request, write first.
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(splash).getLastRequestedPermission().requestedPermissions[0]);
        // Clears what setup started so the check below sees only what the denial callback starts.
        shadowOf(splash).clearNextStartedActivities();

        // Denied: the user is told, and the splash does not stay stuck
        int[] denied = {PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED};
        // The result is delivered by calling the callback directly with the request code the
        // splash uses.
        splash.onRequestPermissionsResult(SplashActivity.REQUEST_ID_MULTIPLE_PERMISSIONS, STORAGE, denied);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertNull(shadowOf(splash).getNextStartedActivity());
        assertTrue(splash.isFinishing());
        assertEquals("Storage permission is needed to open and save files", ShadowToast.getTextOfLatestToast());

        splash = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_MAIN)).setup().get();
        // Granting in the shadow as well keeps any permission recheck by the splash in line with
        // the granted results passed next.
        shadowOf(app).grantPermissions(STORAGE);
        splash.onRequestPermissionsResult(SplashActivity.REQUEST_ID_MULTIPLE_PERMISSIONS, STORAGE, new int[]{0, 0});
        assertDashboardOpens(splash);
    }

    /** The last screen started after another app hands the splash this Uri, as a view intent's data. */
    private Intent handIn(Uri uri) {
        shadowOf(app).grantPermissions(STORAGE);
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, new Intent(Intent.ACTION_VIEW, uri)).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Null when the splash started nothing.
        return shadowOf(splash).getNextStartedActivity();
    }

    @Test
    public void fileHandedInOpensInTheEditor() throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), "shared.txt");
        Files.write(f.toPath(), "shared text".getBytes());

        // The editor is built from the very intent the splash started, so it begins from what the
        // splash handed over.
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, handIn(Uri.fromFile(f))).setup().get();
        waitFor(() -> editor.findViewById(R.id.textContainer).getVisibility() == View.VISIBLE);

        // As in the editor tests, loading ends the last line with \r\n.
        assertEquals("shared text\r\n", ((EditText) editor.findViewById(R.id.txtEditor)).getText().toString());
        assertEquals("shared.txt", editor.getSupportActionBar().getTitle());
    }

    @Test
    public void contentUriIsResolvedThroughItsProviderElseItsOwnPath() {
        TLStorage sto = new TLStorage(app);
        // Makes id 7 under the media authority resolve to the given path, as the assertions below
        // expect.
        TestViews.MediaProvider.serve(MediaStore.AUTHORITY, 7, "/sdcard/Download/real.txt");

        assertEquals(EditorActivity.class.getName(), handIn(Uri.parse("content://media/external/files/7")).getComponent().getClassName());
        assertEquals("/sdcard/Download/real.txt", sto.getValueString("filepath"));
        assertEquals("real.txt", sto.getValueString("filename"));

        // Id 8 is not served, so the stored path falls back to the Uri's own path, its authority
        // dropped.
        handIn(Uri.parse("content://media/external/files/8"));
        assertEquals("/external/files/8", sto.getValueString("filepath"));

        // A mailto Uri is neither a file nor content, so the splash opens the dashboard instead.
        assertEquals(DashboardActivity.class.getName(), handIn(Uri.parse("mailto:nobody")).getComponent().getClassName());
    }
}
