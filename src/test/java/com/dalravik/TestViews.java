package com.dalravik;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.ProviderInfo;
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
import java.util.function.BooleanSupplier;

/** Finds and taps views as a user would, running the main looper in between. */
public class TestViews {

    /**
     * Lays storage out as a device has it: internal storage at storage/emulated/0, an SD card at storage/1234-5678,
     * and the device's external-storage documents provider that serves the card through SAF.
     */
    public static File insertSdCard() throws IOException {
        ProviderInfo info = new ProviderInfo();
        info.authority = ExternalStorageProvider.AUTHORITY;
        info.exported = info.grantUriPermissions = true;
        info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(ExternalStorageProvider.class).create(info);
        Path storage = RuntimeEnvironment.getTempDirectory().create("storage");
        ShadowEnvironment.setExternalStorageDirectory(Files.createDirectories(storage.resolve("emulated/0")));
        File card = Files.createDirectories(storage.resolve("1234-5678")).toFile();
        ShadowEnvironment.setExternalStorageRemovable(card, true);
        return card;
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Runs the main looper until the condition holds, for work done on a background thread. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle(10);
        }
    }

    /** The shown TextView with exactly this text, or null. */
    public static TextView findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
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
        idle(1000);
        return findText(activity.getWindow().getDecorView(), text);
    }

    /** The row of a file or folder list that shows this name. */
    public static View entry(Activity activity, String name) {
        View view = findText(activity, name);
        while (view != null && view.getId() != R.id.clickview) {
            view = (View) view.getParent();
        }
        return view;
    }

    public static void tapEntry(Activity activity, String name) {
        entry(activity, name).performClick();
        idle(10);
    }
}
