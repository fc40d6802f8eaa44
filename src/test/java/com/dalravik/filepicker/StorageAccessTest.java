/*
 * Tests FilePicker's writes, folder creation, renames, deletes and document Uris on a simulated SD
 * card, where they go through the Storage Access Framework. Before each test, insertSdCard sets up
 * internal storage, the card at storage/1234-5678 and the external-storage documents provider.
 * When no grant is stored, an operation on the card opens FilePickerStorageAccessActivity.
 * openGrantScreen presses its Open button, and pickTree answers the system's folder request with
 * the card's tree Uri. After that the tree base is stored as "saf_root", and later operations use
 * it without asking again. Every listener outcome lands in one shared Calls log, checked in order.
 */
package com.dalravik.filepicker;

import static com.dalravik.TestViews.idle;
import static com.dalravik.TestViews.insertSdCard;
import static com.dalravik.TestViews.tapEntry;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.support.design.widget.TabLayout;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;

import com.android.externalstorage.ExternalStorageProvider;
import com.dalravik.filepicker.classes.FilePickerHelper;
import com.dalravik.filepicker.classes.FilePickerStorage;
import com.dalravik.filepicker.classes.OnDirectoryCreatedListener;
import com.dalravik.filepicker.classes.OnFileDeletedListener;
import com.dalravik.filepicker.classes.OnFileRenameListener;
import com.dalravik.filepicker.classes.OnUriReadyListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class StorageAccessTest {

    /**
     * Tree Uri of the card's root: %3A is the encoded ':' that ends the volume id 1234-5678.
     */
    private static final String TREE = "content://com.android.externalstorage.documents/tree/1234-5678%3A";

    private Activity caller;
    private File card;
    /**
     * One log for both the write listener and Listener, so every outcome of a test is checked as
     * one ordered list.
     */
    private final FilePickerTest.Calls calls = new FilePickerTest.Calls();

    /** Hears every FilePicker operation's outcome. */
    class Listener implements OnDirectoryCreatedListener, OnFileDeletedListener, OnFileRenameListener, OnUriReadyListener {
        @Override
        public void onSuccess() {
            calls.calls.add("success");
        }

        @Override
        public void onUriReady(Uri uri) {
            calls.calls.add("uri " + uri);
        }

        /**
         * Errors go through Calls.onError so they read "error <message>" like write errors.
         */
        @Override
        public void onError(String message) {
            calls.onError(message);
        }
    }

    @Before
    public void setUp() throws Exception {
        card = insertSdCard();
        caller = Robolectric.buildActivity(Activity.class).setup().get();
        // saflistener is a static field of FilePicker, so a listener left waiting by an earlier
        // test is dropped here.
        FilePicker.saflistener = null;
    }

    /** The grant screen that the last call opened, with Open pressed. */
    private FilePickerStorageAccessActivity openGrantScreen(Activity from) {
        // The grant screen is built from the intent the last operation started on from, then Open
        // is pressed.
        FilePickerStorageAccessActivity screen = Robolectric.buildActivity(FilePickerStorageAccessActivity.class, shadowOf(from).getNextStartedActivity()).setup().get();
        screen.findViewById(R.id.btnActionOpen).performClick();
        return screen;
    }

    /** The system's folder picker hands back the card's tree, as a user who picks it. */
    private static Intent pickTree(FilePickerStorageAccessActivity screen, int result) {
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        // Pressing Open must have asked the system for a document tree.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, request.getAction());
        // The answer carries TREE with write permission, as the system folder picker returns it
        // for the card's root.
        Intent tree = new Intent().setData(Uri.parse(TREE)).addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        shadowOf(screen).receiveResult(request, result, tree);
        return tree;
    }

    private String read(String name) throws Exception {
        return new String(Files.readAllBytes(new File(card, name).toPath()));
    }

    @Test
    public void writeOnTheCardAsksForTheGrantOnce() throws Exception {
        FilePicker picker = FilePicker.with(caller);
        // No saf_root is stored yet, so this write waits on the grant screen instead of writing at
        // once.
        picker.writeTextToFile(new File(card, "a.txt").getPath(), "first", true, calls);
        FilePickerStorageAccessActivity screen = openGrantScreen(caller);
        pickTree(screen, Activity.RESULT_OK);

        // Once the tree is picked, the pending write is done, the screen reports RESULT_OK and the
        // tree base is stored.
        assertEquals("first", read("a.txt"));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(TREE, new FilePickerStorage(caller).getValueString("saf_root"));

        new File(card, "Docs").mkdir();
        // Cleared so that the assertNull below sees only activities started by the next two
        // writes.
        shadowOf(caller).clearNextStartedActivities();
        // With the grant stored, a write in a subfolder returns true and opens no grant screen;
        // with overwrite true, an existing file is replaced.
        assertTrue(picker.writeTextToFile(new File(card, "Docs/b.txt").getPath(), "second", true, calls));
        picker.writeTextToFile(new File(card, "a.txt").getPath(), "new", true, calls);
        assertNull(shadowOf(caller).getNextStartedActivity());
        assertEquals("second", read("Docs/b.txt"));
        assertEquals("new", read("a.txt"));
        // Three readies in order: the first write, b.txt, then the overwrite of a.txt.
        assertEquals(List.of("ready a.txt", "ready b.txt", "ready a.txt"), calls.calls);

        // A document that can't be opened for writing (a folder) is an error, not silence
        assertFalse(picker.writeTextToFile(new File(card, "Docs").getPath(), "x", true, calls));
        assertTrue(calls.calls.get(3).startsWith("error Error writing file"));
    }

    @Test
    public void folderDeleteRenameAndUriOnTheCardUseTheStoredGrantAndReportFailures() throws Exception {
        // With saf_root already stored, none of these calls opens the grant screen.
        new FilePickerStorage(caller).setValueString("saf_root", TREE);
        FilePicker picker = FilePicker.with(caller);
        Listener l = new Listener();
        Files.write(new File(card, "old.txt").toPath(), "x".getBytes());
        new File(card, "gone.txt").createNewFile();

        picker.createDirectory(card.getPath(), "Made", l);
        picker.renameFile(new File(card, "old.txt").getPath(), "new.txt", l);
        picker.deleteFile(new File(card, "gone.txt").getPath(), l);
        // getDocumentPath trace: card/Made minus the card path and its separator leaves "Made";
        // added to the tree's document id "1234-5678:" this gives "1234-5678:Made", built under
        // TREE as /document/1234-5678%3AMade.
        picker.getDocumentUri(new File(card, "Made").getPath(), l);
        // Failures here or in internal storage are errors, not successes
        picker.createDirectory(card.getPath(), "Made", l);
        // none.txt doesn't exist in internal storage, so renaming it fails.
        picker.renameFile(new File(Environment.getExternalStorageDirectory(), "none.txt").getPath(), "x", l);

        assertTrue(new File(card, "Made").isDirectory());
        assertEquals("x", read("new.txt"));
        assertTrue(!new File(card, "old.txt").exists() && !new File(card, "gone.txt").exists());
        // Each operation reports once, in call order: three successes and the Uri, then the two
        // errors.
        assertEquals(List.of("success", "success", "success", "uri " + TREE + "/document/1234-5678%3AMade",
                "error Unable to create directory", "error Unable to rename file"), calls.calls);
    }

    @Test
    public void operationsOutsideInternalStorageAndTheCardAreRefused() throws Exception {
        String elsewhere = RuntimeEnvironment.getTempDirectory().create("elsewhere").toString();
        FilePicker picker = FilePicker.with(caller);
        Listener l = new Listener();

        // The temp folder is neither internal storage nor the card, so each of the four calls is
        // refused.
        picker.createDirectory(elsewhere, "x", l);
        picker.deleteFile(elsewhere + "/x", l);
        picker.renameFile(elsewhere + "/x", "y", l);
        picker.getDocumentUri(elsewhere + "/x", l);

        // Exactly one error per call, all with the same message.
        assertEquals(4, calls.calls.size());
        assertTrue(calls.calls.stream().allMatch("error Outside of writable area"::equals));
    }

    @Test
    public void grantScreenCancelBackAndRefusal() throws Exception {
        FilePicker picker = FilePicker.with(caller);
        Listener l = new Listener();
        picker.createDirectory(card.getPath(), "x", l);
        // The Cancel button, and then a back press on a second screen, are both reported as a
        // cancellation.
        openGrantScreen(caller).findViewById(R.id.btnActionCancel).performClick();
        picker.createDirectory(card.getPath(), "x", l);
        openGrantScreen(caller).onBackPressed();
        picker.createDirectory(card.getPath(), "x", l);
        // The system picker answering RESULT_CANCELED is reported as a failure, not a
        // cancellation.
        pickTree(openGrantScreen(caller), Activity.RESULT_CANCELED);

        // createDirectory is asked three times, yet no success is reported.
        assertEquals(List.of("error SAF Permission cancelled", "error SAF Permission cancelled", "error SAF Permission failed"), calls.calls);
    }

    @Test
    public void updateTreePathForgetsAGrantNoLongerHeld() {
        FilePickerStorage fps = new FilePickerStorage(caller);
        fps.setValueString("saf_root", TREE);
        // While a persisted write grant on TREE is held, saf_root stays as it is.
        caller.getContentResolver().takePersistableUriPermission(Uri.parse(TREE), Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        FilePicker.with(caller).updateTreePath();
        assertEquals(TREE, fps.getValueString("saf_root"));

        // Once the grant is released, saf_root is reset to an empty string.
        caller.getContentResolver().releasePersistableUriPermission(Uri.parse(TREE), Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        FilePicker.with(caller).updateTreePath();
        assertEquals("", fps.getValueString("saf_root"));
    }

    @Test
    public void newFolderOnTheCardFromThePicker() {
        FilePicker.with(caller).setFileType(FilePicker.FILE_PICKER_FOLDER).pick();
        FilePickerActivity activity = Robolectric.buildActivity(FilePickerActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
        idle(100);
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(1).select();
        idle(100);
        activity.findViewById(R.id.btnCreateFolder).performClick();
        idle(10);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.textbox)).setText("Photos");
        // Making a folder on the card needs a grant that isn't stored yet, so confirming starts
        // the grant screen for a result.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Intent grant = shadowOf(activity).getNextStartedActivityForResult().intent;
        FilePickerStorageAccessActivity screen = openGrantScreen(activity);
        Intent tree = pickTree(screen, Activity.RESULT_OK);
        // The screen's result code and the tree intent are delivered back to the picker, after
        // which the folder is made.
        shadowOf(activity).receiveResult(grant, shadowOf(screen).getResultCode(), tree);

        assertTrue(new File(card, "Photos").isDirectory());
        tapEntry(activity, "Photos");
        // Index 1 of currentpaths, the SD card tab's, follows the tap into Photos.
        assertEquals(new File(card, "Photos").getPath(), activity.currentpaths[1]);
    }

    @Test
    public void documentUrisFollowTheTreeBase() {
        // safRootToTreeBase keeps TREE up to the first %3A after /tree/, so the Music%2FRock part
        // is dropped, and a bare TREE comes back unchanged.
        assertEquals(TREE, FilePickerHelper.safRootToTreeBase(TREE + "Music%2FRock"));
        assertEquals(TREE, FilePickerHelper.safRootToTreeBase(TREE));
        // For the card root the relative part is empty, leaving the document id "1234-5678:".
        assertEquals(TREE + "/document/1234-5678%3A", FilePickerHelper.getDocumentPath(TREE, card.getPath()));
        // Slashes and spaces in the relative path are encoded as %2F and %20 in the document id.
        assertEquals(TREE + "/document/1234-5678%3AMusic%2FRock%20n%20Roll",
                FilePickerHelper.getDocumentPath(TREE, new File(card, "Music/Rock n Roll").getPath()));
        // TREE equals what DocumentsContract builds for the volume root id, so the constant
        // matches the provider's own form.
        assertEquals(DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY, "1234-5678:").toString(), TREE);
    }
}
