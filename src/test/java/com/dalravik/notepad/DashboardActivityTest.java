/*
 * Drives the dashboard's two buttons under Robolectric and checks what each leaves in TLStorage
 * and which screen it starts. The new-document button must clear the stored filepath and open the
 * editor. The open-file button starts FilePickerActivity in file mode; the test builds the picker
 * from that intent and taps a file. Afterwards storage must hold that file's absolute path and
 * name, and the editor must be the next activity started.
 */
package com.dalravik.notepad;

import static com.dalravik.TestViews.idle;
import static com.dalravik.TestViews.tapEntry;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;

import com.dalravik.filepicker.FilePicker;
import com.dalravik.filepicker.FilePickerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import helpers.TLStorage;

@RunWith(RobolectricTestRunner.class)
public class DashboardActivityTest {

    @Test
    public void newDocumentOpensAnEmptyEditor() {
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();
        TLStorage sto = new TLStorage(dashboard);
        // A stale path is stored first so the assertion below shows the button cleared it rather
        // than finding it already empty.
        sto.setValueString("filepath", "/some/old.txt");

        dashboard.findViewById(R.id.btnNewDocument).performClick();

        assertEquals("", sto.getValueString("filepath"));
        assertEquals(EditorActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void openFileGoesThroughThePickerToTheEditor() throws Exception {
        File f = new File(Environment.getExternalStorageDirectory(), "letter.txt");
        Files.write(f.toPath(), "Dear".getBytes());
        DashboardActivity dashboard = Robolectric.buildActivity(DashboardActivity.class).setup().get();

        dashboard.findViewById(R.id.btnOpenFile).performClick();
        // The picker is built from the intent the dashboard actually started, so it sees exactly
        // the extras the dashboard put there.
        Intent pick = shadowOf(dashboard).getNextStartedActivity();
        assertEquals(FilePicker.FILE_PICKER_FILE, pick.getIntExtra("filetype", 0));
        FilePickerActivity picker = Robolectric.buildActivity(FilePickerActivity.class, pick).setup().get();
        // Lets queued work run so the picker's listing of external storage, where letter.txt was
        // written, is in place before an entry is tapped.
        idle(100);
        tapEntry(picker, "letter.txt");

        // A new TLStorage instance reads the values, so they come from what was stored and not
        // from an object the picker held.
        TLStorage sto = new TLStorage(dashboard);
        assertEquals(f.getAbsolutePath(), sto.getValueString("filepath"));
        assertEquals("letter.txt", sto.getValueString("filename"));
        assertEquals(EditorActivity.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
    }
}
