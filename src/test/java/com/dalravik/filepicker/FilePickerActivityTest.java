/*
 * Drives FilePickerActivity through Robolectric as a caller and a user would. setUp fills internal
 * storage with two folders (one holding an empty folder) and three files. pick() registers a
 * listener that logs to calls, then starts the picker from the intent the caller launched. The
 * tests tap rows, buttons and tabs, then check the listing, the toolbar title and what the
 * listener heard. listed() reads the first tab's fragment through the latest controller, so it
 * follows the most recent pick(). calls is never cleared inside a test, so later picks add to what
 * earlier ones logged.
 */
package com.dalravik.filepicker;

import static com.dalravik.TestViews.entry;
import static com.dalravik.TestViews.idle;
import static com.dalravik.TestViews.insertSdCard;
import static com.dalravik.TestViews.tapEntry;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Environment;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.dalravik.filepicker.classes.FilePickerDirectoryList;
import com.dalravik.filepicker.classes.OnFilePickListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * A screen 1000dp tall leaves room for every row of these short lists, since findText and entry
 * only find rows that exist as shown views.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1000dp")
public class FilePickerActivityTest {

    /**
     * The plain activity that calls FilePicker and from which each picker intent is read.
     */
    private Activity caller;
    private File root;
    /**
     * Each listener callback appends "pick [paths]" or "cancel" here, in call order.
     */
    private final List<String> calls = new ArrayList<>();
    /**
     * Controller of the latest picker; recreate() and listed() work through it.
     */
    private ActivityController<FilePickerActivity> controller;

    @Before
    public void setUp() throws Exception {
        caller = Robolectric.buildActivity(Activity.class).setup().get();
        root = Environment.getExternalStorageDirectory();
        // Makes b_dir, plus A_dir holding an empty inner folder, so browsing can go two levels
        // down and reach an empty folder.
        new File(root, "b_dir").mkdir();
        new File(root, "A_dir/inner").mkdirs();
        // Created out of order and with mixed case, so the listing's order can only come from its
        // sort.
        for (String name : new String[]{"c.txt", "B.txt", "d.txt"}) {
            new File(root, name).createNewFile();
        }
    }

    /** Starts the picker as a caller does, after FilePicker.with(caller) was set up. */
    private FilePickerActivity pick(FilePicker picker) {
        // A fresh listener for each pick; both callbacks log into the shared calls list.
        FilePicker.setOnPickListener(new OnFilePickListener() {
            @Override
            public void onPick(ArrayList<String> pathList) {
                calls.add("pick " + pathList);
            }

            @Override
            public void onCancel() {
                calls.add("cancel");
            }
        }).pick();
        // The picker is built from the intent pick() started on the caller, so it gets the mode
        // and options the builder set.
        controller = Robolectric.buildActivity(FilePickerActivity.class, shadowOf(caller).getNextStartedActivity()).setup();
        // Runs the main looper for 100 ms so the first listing is shown before the test reads it.
        idle(100);
        return controller.get();
    }

    private static String title(FilePickerActivity activity) {
        return ((Toolbar) activity.findViewById(R.id.appbarlayout_tool_bar)).getTitle().toString();
    }

    private List<String> listed() {
        List<String> names = new ArrayList<>();
        // Only the first tab's fragment is read; the SD card listing is checked through its rows
        // instead.
        for (FilePickerDirectoryList entry : controller.get().sectionsPagerAdapter.getFragment(0).folderlist) {
            names.add(entry.foldername);
        }
        return names;
    }

    private String path(String name) {
        return new File(root, name).getPath();
    }

    @Test
    public void folderModeListsFoldersFirstAndBrowses() {
        FilePickerActivity activity = pick(FilePicker.with(caller).setFileType(FilePicker.FILE_PICKER_FOLDER));

        assertEquals("Select Folder", title(activity));
        // Folders come first, then files, each group sorted without regard to case: A_dir before
        // b_dir, B.txt before c.txt.
        assertEquals(List.of("A_dir", "b_dir", "B.txt", "c.txt", "d.txt"), listed());
        // In folder mode a file row can't be clicked, and its cover view is shown over it.
        assertFalse(entry(activity, "c.txt").isClickable());
        assertEquals(View.VISIBLE, ((View) entry(activity, "c.txt").getParent()).findViewById(R.id.cover).getVisibility());

        tapEntry(activity, "A_dir");
        tapEntry(activity, "inner");
        // Inside the empty inner folder only the "..." row for going up is left.
        assertEquals(List.of("..."), listed());
        // Going up from inner lands in A_dir, whose list again starts with "...".
        tapEntry(activity, "...");
        assertEquals(List.of("...", "inner"), listed());
        // rootInfo goes straight back to the storage root, which has the five entries and no "..."
        // row.
        activity.findViewById(R.id.rootInfo).performClick();
        assertEquals(5, listed().size());

        tapEntry(activity, "A_dir");
        // Back first climbs one folder without telling the listener; only a back press at the root
        // cancels and finishes.
        activity.onBackPressed();
        assertEquals(5, listed().size());
        assertTrue(calls.isEmpty());
        activity.onBackPressed();
        assertEquals(List.of("cancel"), calls);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void folderModeSelectsTheFolderInViewAndRemembersIt() {
        FilePickerActivity activity = pick(FilePicker.with(caller).setFileType(FilePicker.FILE_PICKER_FOLDER));
        // The folder that gets selected is the one in view, here b_dir after tapping into it.
        tapEntry(activity, "b_dir");
        activity.findViewById(R.id.btnActionSelectPath).performClick();
        assertEquals(List.of("pick [" + path("b_dir") + "]"), calls);

        // A new pick with useLastPath opens in the folder selected last, b_dir.
        activity = pick(FilePicker.with(caller).setFileType(FilePicker.FILE_PICKER_FOLDER).useLastPath());
        assertEquals(path("b_dir"), ((TextView) activity.findViewById(R.id.txtCurrPath)).getText().toString());

        // An initial path opens the picker inside A_dir.
        activity = pick(FilePicker.with(caller).setFileType(FilePicker.FILE_PICKER_FOLDER).setInitialPath(path("A_dir")));
        assertEquals(List.of("...", "inner"), listed());
        activity.findViewById(R.id.btnActionCancelPath).performClick();
        // Index 1, because the useLastPath pick logged nothing.
        assertEquals("cancel", calls.get(1));
    }

    @Test
    public void recreatedPickerBrowsesAndSelectsAsBefore() {
        pick(FilePicker.with(caller).setFileType(FilePicker.FILE_PICKER_FOLDER));
        // recreate() rebuilds the activity as a configuration change does; the new instance must
        // still list, browse and deliver the pick.
        FilePickerActivity activity = controller.recreate().get();
        idle(100);
        tapEntry(activity, "A_dir");
        assertEquals(List.of("...", "inner"), listed());
        activity.onBackPressed();
        tapEntry(activity, "b_dir");
        activity.findViewById(R.id.btnActionSelectPath).performClick();
        assertEquals(List.of("pick [" + path("b_dir") + "]"), calls);

        // Restarted after the process was gone, no listener is left to tell
        activity = pick(FilePicker.with(caller).setFileType(FilePicker.FILE_PICKER_FOLDER));
        // The static listener is cleared; with nothing to tell, the cancel button must still
        // finish the picker.
        FilePicker.listener = null;
        activity.findViewById(R.id.btnActionCancelPath).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void fileModePicksTheTappedFile() {
        FilePickerActivity activity = pick(FilePicker.with(caller).setFileType(FilePicker.FILE_PICKER_FILE));

        assertEquals("Select File", title(activity));
        // File mode hides the footer; a single tap on a file is the pick.
        assertEquals(View.GONE, activity.findViewById(R.id.footer).getVisibility());
        tapEntry(activity, "c.txt");
        assertEquals(List.of("pick [" + path("c.txt") + "]"), calls);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void severalFilesModePicksTheCheckedFiles() {
        FilePickerActivity activity = pick(FilePicker.with(caller).setFileType(FilePicker.FILE_PICKER_FILE_MULTIPLE));

        assertEquals("Select Files", title(activity));
        // Only file rows show a checkbox; folder rows keep it hidden.
        assertEquals(View.VISIBLE, entry(activity, "c.txt").findViewById(R.id.checkBox).getVisibility());
        assertFalse(entry(activity, "A_dir").findViewById(R.id.checkBox).isShown());
        // d.txt is tapped twice, so its check is undone and only B.txt and c.txt are picked.
        tapEntry(activity, "B.txt");
        tapEntry(activity, "d.txt");
        tapEntry(activity, "c.txt");
        tapEntry(activity, "d.txt");
        activity.findViewById(R.id.btnActionSelectPath).performClick();
        assertEquals(List.of("pick [" + path("B.txt") + ", " + path("c.txt") + "]"), calls);
    }

    @Test
    public void newFolderIsMadeInTheFolderInView() {
        FilePickerActivity activity = pick(FilePicker.with(caller).setFileType(FilePicker.FILE_PICKER_FOLDER));
        tapEntry(activity, "b_dir");
        activity.findViewById(R.id.btnCreateFolder).performClick();
        idle(10);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText name = dialog.findViewById(R.id.textbox);

        // An empty name leaves the dialog open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        // The colon is a character a name may not hold, so the error message appears instead.
        name.setText("a:b");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.errorMessage).getVisibility());

        name.setText("made");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The folder is made in b_dir, the folder in view, and the reloaded list shows it.
        assertTrue(new File(root, "b_dir/made").isDirectory());
        assertNotNull(entry(activity, "made"));
    }

    @Test
    public void newFolderOutsideBothStoragesIsRefused() throws Exception {
        // Even with an SD card present, this temp folder lies in neither internal storage nor the
        // card.
        insertSdCard();
        File elsewhere = RuntimeEnvironment.getTempDirectory().create("elsewhere").toFile();
        FilePickerActivity activity = pick(FilePicker.with(caller).setFileType(FilePicker.FILE_PICKER_FOLDER).setInitialPath(elsewhere.getPath()));

        // makeFolder is called directly, with the temp folder as parent.
        activity.makeFolder(elsewhere.getPath(), "x");

        assertEquals("Unable to make folder", ShadowToast.getTextOfLatestToast());
        assertFalse(new File(elsewhere, "x").exists());
    }

    @Test
    public void sdCardTabOnlyWithACard() throws Exception {
        FilePickerActivity activity = pick(FilePicker.with(caller).setFileType(FilePicker.FILE_PICKER_FOLDER));
        // Without a card only the internal storage tab exists.
        assertEquals(1, ((TabLayout) activity.findViewById(R.id.tabs)).getTabCount());

        // insertSdCard puts the card at storage/1234-5678 beside storage/emulated/0 and marks it
        // removable, so getExternalSdCardPath finds it for the next picker.
        File card = insertSdCard();
        new File(card, "Music").mkdir();
        activity = pick(FilePicker.with(caller).setFileType(FilePicker.FILE_PICKER_FOLDER));
        TabLayout tabs = activity.findViewById(R.id.tabs);
        assertEquals(2, tabs.getTabCount());
        assertEquals("SD Card", tabs.getTabAt(1).getText().toString());
        tabs.getTabAt(1).select();
        idle(100);
        assertNotNull(entry(activity, "Music"));
    }
}
