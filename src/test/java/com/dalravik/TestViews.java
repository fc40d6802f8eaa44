package com.dalravik;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.android.externalstorage.ExternalStorageProvider;
import com.dalravik.filepicker.R;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Finds and taps views as a user would, running the main looper in between. */
public class TestViews {

    /**
     * Lays storage out as a device has it: internal storage at storage/emulated/0, an SD card at storage/1234-5678,
     * and the device's external-storage documents provider that serves the card through SAF.
     */
    public static File insertSdCard() throws IOException {
        // The provider is registered under the platform's external-storage authority and guarded
        // by MANAGE_DOCUMENTS. grantUriPermissions lets tree URIs from it be granted to the
        // caller, as a real folder pick does.
        ProviderInfo info = new ProviderInfo();
        info.authority = ExternalStorageProvider.AUTHORITY;
        info.exported = info.grantUriPermissions = true;
        info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(ExternalStorageProvider.class).create(info);
        Path storage = RuntimeEnvironment.getTempDirectory().create("storage");
        ShadowEnvironment.setExternalStorageDirectory(Files.createDirectories(storage.resolve("emulated/0")));
        File card = Files.createDirectories(storage.resolve("1234-5678")).toFile();
        // Marking the folder removable is what makes it count as an SD card. Without it, no second
        // tab and no grant flow appear.
        ShadowEnvironment.setExternalStorageRemovable(card, true);
        return card;
    }

    /**
     * Advances the main looper's clock by millis and runs everything posted or due in that time.
     */
    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds, for work done on a background thread. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Gives up after 500 rounds of about 10 ms each, roughly 5 seconds. It returns silently,
        // so callers must assert the condition themselves.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            // The sleep lets the background thread progress, and idle then runs the results it
            // posted to the main looper.
            Thread.sleep(10);
            idle(10);
        }
    }

    /** The shown TextView with exactly this text, or null. */
    public static TextView findText(View view, String text) {
        // A view that is not VISIBLE hides its whole subtree, so text under a GONE or INVISIBLE
        // parent is never found.
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // The match is exact and case-sensitive. contentEquals compares characters, so styled text
        // still matches.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            // Depth-first in child order, so the first match wins when several views show the same
            // text.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    public static TextView findText(Activity activity, String text) {
        // Runs a second of pending work first, so lists filled by posted work exist before the
        // search.
        idle(1000);
        return findText(activity.getWindow().getDecorView(), text);
    }

    /** The row of a file or folder list that shows this name. */
    public static View entry(Activity activity, String name) {
        View view = findText(activity, name);
        // Climbs to the enclosing row with id clickview. It stays null when no shown view has the
        // name.
        while (view != null && view.getId() != R.id.clickview) {
            view = (View) view.getParent();
        }
        return view;
    }

    public static void tapEntry(Activity activity, String name) {
        // Throws NullPointerException when no row shows the name, which fails the test at the tap.
        entry(activity, name).performClick();
        idle(10);
    }

    /** A media provider as a device has it: it answers queries by _id with the rows a test put. */
    public static class MediaProvider extends ContentProvider {
        /**
         * Static and never cleared here: rows accumulate across serve calls, and a query returns
         * every row with a matching id.
         */
        private static final List<Object[]> rows = new ArrayList<>();

        /** Registers the provider for authority with a row (_id, _data). */
        public static void serve(String authority, long id, String path) {
            rows.add(new Object[]{id, path});
            Robolectric.setupContentProvider(MediaProvider.class, authority);
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // Takes the id from the first selection argument when there are any. Otherwise it uses
            // the last path segment, e.g. …/images/media/42 gives "42".
            String id = args == null ? uri.getLastPathSegment() : args[0];
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "_data"});
            for (Object[] row : rows) {
                // Ids are stored as long, so they are compared as text: String.valueOf(42L) is
                // "42".
                if (id.equals(String.valueOf(row[0]))) {
                    cursor.addRow(row);
                }
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
