/*
 * Exercises EditorActivity under Robolectric: loading a draft or a file, saving, the save-as
 * dialog and its folder picker, clearing, text size, autosave timing and finishing on back. Each
 * test goes through open(), which writes filepath and filename to TLStorage, builds the activity,
 * and waits until the text container is visible, the point the tests treat as loading done. Test
 * files live in the app folder on external storage, made in setUp. They are written and read as
 * UTF-8 so content comparisons are exact.
 */
package com.dalravik.notepad;

import static com.dalravik.TestViews.findText;
import static com.dalravik.TestViews.idle;
import static com.dalravik.TestViews.tapEntry;
import static com.dalravik.TestViews.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Environment;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dalravik.filepicker.FilePickerActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import config.API;
import helpers.DBHelper;
import helpers.TLStorage;

@RunWith(RobolectricTestRunner.class)
public class EditorActivityTest {

    private TLStorage sto;
    private File appFolder;

    @Before
    public void setUp() {
        // Built on the application context; the activity reads the same stored values at start-up,
        // which every test relies on.
        sto = new TLStorage(RuntimeEnvironment.getApplication());
        appFolder = new File(Environment.getExternalStorageDirectory(), API.FOLDER_NAME);
        // mkdirs returns false when the folder already exists; that result is ignored because only
        // the folder's presence matters.
        appFolder.mkdirs();
    }

    /**
     * Storage must be written before setup because the activity reads filepath and filename while
     * starting. An empty path stores an empty name too, which the tests use to mean a new
     * document.
     */
    private ActivityController<EditorActivity> open(String path) throws Exception {
        sto.setValueString("filepath", path);
        sto.setValueString("filename", path.isEmpty() ? "" : new File(path).getName());
        ActivityController<EditorActivity> controller = Robolectric.buildActivity(EditorActivity.class).setup();
        EditorActivity editor = controller.get();
        // waitFor polls until the text container turns visible, so the assertions never see a
        // half-loaded editor.
        waitFor(() -> editor.findViewById(R.id.textContainer).getVisibility() == View.VISIBLE);
        return controller;
    }

    private static EditText text(EditorActivity editor) {
        return editor.findViewById(R.id.txtEditor);
    }

    /**
     * Overwrites any file of that name, so a test can reuse a name within one run.
     */
    private static File file(File folder, String name, String content) throws Exception {
        File f = new File(folder, name);
        Files.write(f.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private static String read(File f) throws Exception {
        return new String(Files.readAllBytes(f.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void newDocumentShowsTheLastDraft() throws Exception {
        sto.setValueString("temp", "draft text");
        EditorActivity editor = open("").get();

        assertEquals("New Document", editor.getSupportActionBar().getTitle());
        assertEquals("draft text", text(editor).getText().toString());
        // A positive height shows the container was laid out, not only marked visible.
        assertTrue(editor.findViewById(R.id.textContainer).getHeight() > 0);
    }

    @Test
    public void openedFileIsShownTitledAndRecordedAsRecent() throws Exception {
        File f = file(appFolder, "story.txt", "once\nupon");
        EditorActivity editor = open(f.getAbsolutePath()).get();

        // Loading rewrites each line break as \r\n and adds one after the last line: "once\nupon"
        // comes back as "once\r\nupon\r\n".
        assertEquals("once\r\nupon\r\n", text(editor).getText().toString());
        assertEquals("story.txt", editor.getSupportActionBar().getTitle());
        assertTrue(editor.menu.findItem(R.id.action_save).isVisible());
        assertTrue(editor.menu.findItem(R.id.action_clear).isVisible());
        // The recent-files table is queried directly; its first row must be this file, the only
        // one opened in this test.
        try (Cursor c = new DBHelper(editor).getReadableDatabase().query(DBHelper.TABLE_RECENT, new String[]{"path"}, null, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals(f.getAbsolutePath(), c.getString(0));
        }
    }

    @Test
    public void saveWritesAnOpenedFileBack() throws Exception {
        File f = file(appFolder, "story.txt", "old");
        EditorActivity editor = open(f.getAbsolutePath()).get();
        text(editor).setText("new text");

        shadowOf(editor).clickMenuItem(R.id.action_save);

        assertEquals("new text", read(f));
        // findText is a TestViews helper; a non-null result means the "File saved" confirmation
        // was found in the editor.
        assertNotNull(findText(editor, "File saved"));
    }

    @Test
    public void saveFileDialogNamesAndPlacesANewDocument() throws Exception {
        // docs is created before the editor opens so the picker's listing shows it.
        File docs = new File(appFolder, "docs");
        docs.mkdirs();
        EditorActivity editor = open("").get();
        text(editor).setText("my notes");
        shadowOf(editor).clickMenuItem(R.id.action_save);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextView folder = dialog.findViewById(R.id.dialogFilePath);
        EditText name = dialog.findViewById(R.id.textbox);
        // For a new document the dialog proposes the app folder itself.
        assertEquals(appFolder.getPath(), folder.getText().toString());

        // The folder button opens the picker in folder mode; the folder picked there is shown and remembered
        dialog.findViewById(R.id.btnPickFolder).performClick();
        Intent pick = shadowOf(editor).getNextStartedActivity();
        // The "filetype" extra carries the folder-mode value 1, the value the picker reads.
        assertEquals(1, pick.getIntExtra("filetype", 0));
        FilePickerActivity picker = Robolectric.buildActivity(FilePickerActivity.class, pick).setup().get();
        idle(100);
        tapEntry(picker, "docs");
        // Choosing a folder takes two steps: tapping docs enters it, then the select-path button
        // confirms the folder now shown.
        picker.findViewById(com.dalravik.filepicker.R.id.btnActionSelectPath).performClick();
        assertEquals(docs.getPath(), folder.getText().toString());
        // The pick is also stored under recentpath, not only shown in the dialog.
        assertEquals(docs.getPath(), sto.getValueString("recentpath"));

        // An empty name does nothing, an invalid one shows the error line
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Only the dialog staying open is checked here; the error line is checked after the
        // invalid name below.
        assertTrue(dialog.isShowing());
        name.setText("a/b");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.errorMessage).getVisibility());

        name.setText("notes");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        assertFalse(dialog.isShowing());
        // ".txt" is appended to the typed name, and the file lands in the folder picked earlier,
        // not the app folder.
        assertEquals("my notes", read(new File(docs, "notes.txt")));
        assertEquals("notes.txt", editor.getSupportActionBar().getTitle());
    }

    @Test
    public void clearAsksFirst() throws Exception {
        EditorActivity editor = open("").get();
        text(editor).setText("keep me");

        shadowOf(editor).clickMenuItem(R.id.action_clear);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        assertEquals("keep me", text(editor).getText().toString());

        shadowOf(editor).clickMenuItem(R.id.action_clear);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets any work queued by the dialog's positive button run before the editor's text is
        // checked.
        idle(10);
        assertEquals("", text(editor).getText().toString());
    }

    @Test
    public void seekBarSetsTextSize() throws Exception {
        EditorActivity editor = open("").get();
        ((SeekBar) editor.findViewById(R.id.seekBar)).setProgress(20);
        float density = editor.getResources().getDisplayMetrics().scaledDensity;
        // Progress 20 gives a 30 sp size, an offset of 10; getTextSize returns pixels, hence
        // scaling by scaledDensity.
        assertEquals(30 * density, text(editor).getTextSize(), 0.01);
    }

    @Test
    public void autosaveKeepsTheDraftWhileInFront() throws Exception {
        ActivityController<EditorActivity> controller = open("");
        text(controller.get()).setText("typed");
        // Idling 5000 lets the autosave timer fire at least once, writing the text to the "temp"
        // key.
        idle(5000);
        assertEquals("typed", sto.getValueString("temp"));

        // Not while the editor is behind another screen
        controller.pause();
        text(controller.get()).setText("typed more");
        // Even an idle far longer than the one above stores nothing while the activity is paused.
        idle(400000);
        assertEquals("typed", sto.getValueString("temp"));

        controller.resume();
        idle(5000);
        assertEquals("typed more", sto.getValueString("temp"));
        // A fresh new-document editor shows the draft stored after resuming, so the draft outlives
        // the activity.
        assertEquals("typed more", text(open("").get()).getText().toString());
    }

    @Test
    public void autosaveWritesAnOpenedFileButNotOneCutShort() throws Exception {
        File small = file(appFolder, "small.txt", "a");
        EditorActivity editor = open(small.getAbsolutePath()).get();
        text(editor).setText("b");
        idle(5000);
        assertEquals("b", read(small));

        // Each of the 20005 NUL characters becomes "x\n", giving 20005 lines and 40010 characters;
        // the file keeping exactly that length proves nothing was written back.
        File big = file(appFolder, "big.txt", new String(new char[20005]).replace("\0", "x\n"));
        editor = open(big.getAbsolutePath()).get();
        text(editor).setText("lost");
        idle(400000);
        assertEquals(20005 * 2, read(big).length());

        // Nor does Save write it back: it asks for a new file's name
        shadowOf(editor).clickMenuItem(R.id.action_save);
        assertEquals(20005 * 2, read(big).length());
        // The dialog that shows is the one asking for a new file's name, so saving here never
        // touches big.txt.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void backFinishesWithoutALoadedAd() throws Exception {
        EditorActivity editor = open("").get();
        // The interstitial here is never loaded, so back takes the path that finishes at once.
        editor.onBackPressed();
        assertTrue(editor.isFinishing());
    }
}
