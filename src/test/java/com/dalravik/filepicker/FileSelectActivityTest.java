/*
 * Exercises FileSelectActivity, which returns its choice as an activity result rather than through
 * a listener. internal() starts it with a "filetype" extra, checks that the storage choice is
 * shown first, and picks Internal Storage. result() checks that the activity finished with result
 * code 1 and reads its "path" extra. That extra is a String for a folder or single file, and a
 * list of FilePickerDirectoryList entries for several files. setUp puts two folders and three
 * files in internal storage, named in mixed case so the tests can check the sort.
 */
package com.dalravik.filepicker;

import static com.dalravik.TestViews.entry;
import static com.dalravik.TestViews.findText;
import static com.dalravik.TestViews.idle;
import static com.dalravik.TestViews.tapEntry;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.dalravik.TestViews;
import com.dalravik.filepicker.classes.FilePickerDirectoryList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A tall screen, so all rows of the listing are laid out and can be found by their text.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class FileSelectActivityTest {

    private File root;

    @Before
    public void setUp() throws Exception {
        root = Environment.getExternalStorageDirectory();
        new File(root, "docs").mkdir();
        new File(root, "Apps").mkdir();
        for (String name : new String[]{"b.txt", "A.png", "c.txt"}) {
            new File(root, name).createNewFile();
        }
    }

    /** Started for a result with the selector type, then Internal storage chosen. */
    private FileSelectActivity internal(int type) {
        FileSelectActivity activity = Robolectric.buildActivity(FileSelectActivity.class, new Intent().putExtra("filetype", type)).setup().get();
        // root_listing, the choice of storage, is what the activity shows before any folder.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.root_listing).getVisibility());
        findText(activity, "Internal Storage").performClick();
        idle(10);
        return activity;
    }

    private static List<String> names(List<FilePickerDirectoryList> entries) {
        List<String> names = new ArrayList<>();
        for (FilePickerDirectoryList entry : entries) {
            names.add(entry.foldername);
        }
        return names;
    }

    private static Object result(FileSelectActivity activity) {
        assertTrue(activity.isFinishing());
        // The activity uses result code 1 both for a choice and for Cancel.
        assertEquals(1, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent().getSerializableExtra("path");
    }

    @Test
    public void selectDirListsBrowsesCreatesAndReturnsTheFolder() {
        FileSelectActivity activity = internal(FileSelectActivity.SELECT_DIR);
        // In folder mode only folders are listed after "...", sorted without regard to case: Apps
        // before docs.
        assertEquals(List.of("...", "Apps", "docs"), names(activity.folderlist));
        // At the storage root, "..." leads back to the storage choice.
        tapEntry(activity, "...");
        assertEquals(View.VISIBLE, activity.findViewById(R.id.root_listing).getVisibility());

        findText(activity, "Internal Storage").performClick();
        tapEntry(activity, "docs");
        // The new folder is made inside docs, the folder in view.
        findText(activity, "Create Folder").performClick();
        idle(10);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.textbox)).setText("new");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle(10);
        assertTrue(new File(root, "docs/new").isDirectory());
        assertNotNull(entry(activity, "new"));

        // Select returns the folder in view, docs, not the folder just made.
        findText(activity, "Select").performClick();
        assertEquals(new File(root, "docs").getPath(), result(activity));
    }

    @Test
    public void selectFileFiltersSortsAndReturnsTheTappedFile() {
        FileSelectActivity activity = internal(FileSelectActivity.SELECT_FILE);
        // Folders first, then files, each group sorted ignoring case: A.png, b.txt, c.txt.
        assertEquals(List.of("...", "Apps", "docs", "A.png", "b.txt", "c.txt"), names(activity.folderlist));
        // FILE_TYPES takes effect on the next listing, so setListForDir reloads root: the folders
        // stay and only A.png drops out.
        activity.FILE_TYPES = "txt";
        activity.setListForDir(root.getPath());
        assertEquals(List.of("...", "Apps", "docs", "b.txt", "c.txt"), names(activity.folderlist));

        // One tap on a file ends the activity with its path as a String.
        tapEntry(activity, "c.txt");
        assertEquals(new File(root, "c.txt").getPath(), result(activity));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void selectMultipleReturnsTheCheckedFiles() {
        FileSelectActivity activity = internal(FileSelectActivity.SELECT_FILE_MULTIPLE);
        assertEquals(View.VISIBLE, entry(activity, "b.txt").findViewById(R.id.checkBox).getVisibility());
        assertFalse(entry(activity, "docs").findViewById(R.id.checkBox).isShown());
        // b.txt is tapped before A.png, but the result follows the listing's order: A.png, b.txt.
        tapEntry(activity, "b.txt");
        tapEntry(activity, "A.png");
        findText(activity, "Select").performClick();
        assertEquals(List.of("A.png", "b.txt"), names((List<FilePickerDirectoryList>) result(activity)));

        activity = internal(FileSelectActivity.SELECT_FILE_MULTIPLE);
        // Select All checks every file row; the result holds the three files and no folder.
        findText(activity, "Select All").performClick();
        idle(10);
        assertTrue(((CheckBox) entry(activity, "c.txt").findViewById(R.id.checkBox)).isChecked());
        findText(activity, "Select").performClick();
        assertEquals(List.of("A.png", "b.txt", "c.txt"), names((List<FilePickerDirectoryList>) result(activity)));
    }

    @Test
    public void cancelReturnsAnEmptyPathOfTheType() {
        FileSelectActivity activity = internal(FileSelectActivity.SELECT_DIR);
        findText(activity, "Cancel").performClick();
        // Cancel in folder mode returns an empty String; in multi-file mode it returns an empty
        // list.
        assertEquals("", result(activity));

        activity = internal(FileSelectActivity.SELECT_FILE_MULTIPLE);
        findText(activity, "Cancel").performClick();
        assertEquals(new ArrayList<>(), result(activity));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void galleryReturnsTheImageFileThatMediaStoreRecords() {
        File image = new File(root, "A.png");
        // With filetype 3 the first screen offers a Gallery choice.
        FileSelectActivity activity = Robolectric.buildActivity(FileSelectActivity.class, new Intent().putExtra("filetype", 3)).setup().get();

        findText(activity, "Gallery").performClick();
        // Gallery starts an activity for a result; its intent is kept so the answer can be sent
        // back to it.
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        // MediaStore has no file for this image: nothing is returned
        TestViews.MediaProvider.serve(MediaStore.AUTHORITY, 41, null);
        shadowOf(activity).receiveResult(chooser, -1, new Intent().setData(Uri.parse("content://media/external/images/media/41")));
        assertFalse(activity.isFinishing());

        // A second row, id 42, carries the image's path, so the answer for .../media/42 resolves
        // to A.png and ends the activity.
        TestViews.MediaProvider.serve(MediaStore.AUTHORITY, 42, image.getPath());
        shadowOf(activity).receiveResult(chooser, -1, new Intent().setData(Uri.parse("content://media/external/images/media/42")));

        List<FilePickerDirectoryList> picked = (List<FilePickerDirectoryList>) result(activity);
        // The gallery result comes back as a list of entries, the first holding the image's path.
        assertEquals(image.getPath(), picked.get(0).folderpath);
    }
}
