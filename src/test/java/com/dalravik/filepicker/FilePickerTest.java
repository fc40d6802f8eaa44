/*
 * Checks that FilePicker.writeTextToFile refuses to replace an existing file in internal storage
 * when overwriting is not allowed; Calls, the listener log kept here, is reused by
 * StorageAccessTest.
 */
package com.dalravik.filepicker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.os.Environment;

import com.dalravik.filepicker.classes.OnWritableFileReadyListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FilePickerTest {

    /** Records what a listener was told. */
    static class Calls implements OnWritableFileReadyListener {
        final List<String> calls = new ArrayList<>();

        @Override
        public void onFileReady(File file) {
            calls.add("ready " + file.getName());
        }

        @Override
        public void onError(String message) {
            calls.add("error " + message);
        }
    }

    @Test
    public void writeRefusesToOverwriteUnlessAllowed() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        File f = new File(Environment.getExternalStorageDirectory(), "kept.txt");
        Files.write(f.toPath(), "first".getBytes());
        Calls calls = new Calls();

        // With overwrite false the call returns false and reports exactly one error.
        assertFalse(FilePicker.with(activity).writeTextToFile(f.getPath(), "second", false, calls));

        // The file keeps its first content.
        assertEquals("first", new String(Files.readAllBytes(f.toPath())));
        assertEquals(List.of("error File exist, You have not allowed to overwrite"), calls.calls);
    }
}
