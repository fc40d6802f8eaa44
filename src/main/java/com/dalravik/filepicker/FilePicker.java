/*
 * Wraps file access for an Android activity: it launches a picker screen, and it writes, creates,
 * deletes, renames or resolves paths either through java.io.File or through the Storage Access
 * Framework (SAF). The context, the storage helper and every listener are static, so all instances
 * share them, and with() must run first because it alone assigns fps. Paths under the internal
 * storage root use plain File calls. Paths under the SD card root on API 21+ go through a document
 * tree URI kept under "saf_root". If none is stored yet, grantSAFAccess asks for one and the work
 * resumes in its onGranted callback.
 */
package com.dalravik.filepicker;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.support.annotation.RequiresApi;
import android.util.Log;

import com.dalravik.filepicker.classes.FilePickerHelper;
import com.dalravik.filepicker.classes.FilePickerStorage;
import com.dalravik.filepicker.classes.OnDirectoryCreatedListener;
import com.dalravik.filepicker.classes.OnFileDeletedListener;
import com.dalravik.filepicker.classes.OnFilePickListener;
import com.dalravik.filepicker.classes.OnFileRenameListener;
import com.dalravik.filepicker.classes.OnSAFPermissionListener;
import com.dalravik.filepicker.classes.OnUriReadyListener;
import com.dalravik.filepicker.classes.OnWritableFileReadyListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Every operation reports through a listener rather than a return value, because SAF permission
 * may first need a separate activity and the work then finishes later.
 */
public class FilePicker {
    private static final String TAG = "FilePicker";

    /**
     * Passed to FilePickerActivity as the "filetype" extra to choose folder, single-file or
     * multi-file selection.
     */
    public static final int FILE_PICKER_FOLDER = 1;
    public static final int FILE_PICKER_FILE = 2;
    public static final int FILE_PICKER_FILE_MULTIPLE = 3;


    private static FilePickerStorage fps;
    /**
     * Static, so a type set through one instance carries over to the next pick() unless it is
     * changed again; with() does not reset it.
     */
    private static int fileType = FILE_PICKER_FILE;

    /**
     * One static slot per operation kind; each operation overwrites its slot, so only the most
     * recent caller of that kind stays reachable here.
     */
    public static OnFilePickListener listener;
    public static OnSAFPermissionListener saflistener;
    public static OnWritableFileReadyListener writablelistener;
    public static OnDirectoryCreatedListener directoryCreatedListener;
    public static OnFileRenameListener fileRenamedListener;
    public static OnFileDeletedListener fileDeletedListener;
    public static OnUriReadyListener uriReadyListener;

    /**
     * Shared by all instances; both the constructor and with() replace it, so the last-created
     * picker's activity launches intents and supplies the ContentResolver.
     */
    private static Activity ctx;
    private static FilePicker filePicker;
    /**
     * Starting folder for the picker; setInitialPath and useLastPath turn a file into its folder
     * and a path that does not exist into "".
     */
    private static String initialPath = "";
    static String baseuri = "content://com.android.externalstorage.documents/tree/2C3C-B85E%3A";

    /**
     * Launches the picker screen with the current type and start folder; request code 3441 is the
     * code the activity will see in its result callback.
     */
    public void pick()
    {
        Intent mIntent = new Intent(ctx, FilePickerActivity.class);
        mIntent.putExtra("filetype",fileType);
        mIntent.putExtra("last_path",initialPath);
        ctx.startActivityForResult(mIntent, 3441);
    }

    /**
     * Static, so it returns the instance last created by with(), which lets it sit at the start or
     * the middle of a call chain.
     */
    public static FilePicker setOnPickListener(OnFilePickListener l){
        listener = l;
        return filePicker;
    }

    /**
     * Normalises the start folder: "/storage/x/a.txt", if it exists as a file, becomes
     * "/storage/x", and a missing path becomes "".
     */
    public FilePicker setInitialPath(String path){
        initialPath = path;

        File f = new File(initialPath);
        if(!f.exists())
            initialPath = "";
        else if(f.isFile())
            initialPath = f.getParent();

        return this;
    }

    public FilePicker setFileType(int type){
        fileType = type;
        return this;
    }

    /**
     * Restores the folder stored under "last_path" and applies the same normalisation as
     * setInitialPath, so a deleted folder falls back to "".
     */
    public FilePicker useLastPath(){
        initialPath = fps.getValueString("last_path");

        File f = new File(initialPath);
        if(!f.exists())
            initialPath = "";
        else if(f.isFile())
            initialPath = f.getParent();
        return this;
    }

    public FilePicker(Activity context){
        ctx = context;
    }

    /**
     * Preferred entry point: besides creating the instance it builds the storage helper and clears
     * the pick listener and start path, so settings from an earlier picker do not leak into this
     * one.
     */
    public static FilePicker with(Activity context) {
        filePicker = new FilePicker(context);
        fps = new FilePickerStorage(context);
        listener = null;
        initialPath = "";
        return filePicker;
    }

    /**
     * Returns true only when the write finished synchronously. When SAF permission must first be
     * requested it returns false at once, and the real result arrives later through l. An existing
     * file with overwrite false fails before anything is touched.
     */
    public boolean writeTextToFile(final String absolutePath, final String content, boolean overwrite, final OnWritableFileReadyListener l) {
        boolean internalPath = FilePickerHelper.isPathInternal(absolutePath);
        File f = new File(absolutePath);

        if(f.exists() && !overwrite){
            Log.e(TAG, "File exist, You have not allowed to overwrite");
            l.onError("File exist, You have not allowed to overwrite");
            return false;
        }

        // Non-internal paths on API 21+ need a SAF document URI, because direct File writes to
        // removable storage are not used there; older versions and internal paths take the
        // FileWriter branch.
        if(!internalPath && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP){
            // Stored statically because writeTextToFileAfterSAFRootDetected reports through
            // writablelistener, not through a parameter.
            FilePicker.writablelistener = l;
            String saf = fps.getValueString("saf_root");

            // An empty value means no tree has been granted yet (or updateTreePath cleared it), so
            // the user is asked before the write can go ahead.
            if(saf.isEmpty()){
                FilePicker.grantSAFAccess(new OnSAFPermissionListener() {
                    @Override
                    public void onGranted(Uri uri) {
                        // The granted tree URI is normalised and saved so later calls skip the
                        // permission screen, then the pending write runs with the same arguments.
                        String safUri = FilePickerHelper.safRootToTreeBase(uri.toString());
                        fps.setValueString("saf_root", safUri);
                        writeTextToFileAfterSAFRootDetected(absolutePath, content, safUri);
                    }

                    @Override
                    public void onCancel() {
                        l.onError("Cancelled to get write permission");
                        Log.e(TAG, "Cancelled to get write permission");
                    }

                    @Override
                    public void onFailed() {
                        l.onError("Failed to get write permission");
                        Log.e(TAG, "Failed to get write permission");
                    }
                });
            }else{
                return writeTextToFileAfterSAFRootDetected(absolutePath, content, saf);
            }
        }else{
            // FileWriter without an append flag truncates, so an overwrite replaces the old
            // contents completely.
            try (FileWriter fw = new FileWriter(f)) {
                fw.append(content);
                fw.flush();
                fw.close();
                l.onFileReady(f);
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                l.onError("Error writing file: " + e.getMessage());
                Log.e(TAG, "Error writing file");
                return false;
            }
        }

        return false;
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private boolean writeTextToFileAfterSAFRootDetected(String absolutePath, String content, String safRoot){
        File f = new File(absolutePath);

        String path = f.getParent();
        String fileName = f.getName();
        Uri fileUri;

        // A file that does not yet exist has no document to open, so one is created inside the
        // parent directory's document.
        if(!f.exists()) {
            String pathurl = FilePickerHelper.getDocumentPath(safRoot, path);
            fileUri = makeNewFile(Uri.parse(pathurl), fileName);
        }
        else
            fileUri = Uri.parse(FilePickerHelper.getDocumentPath(safRoot,path) + "%2F" + Uri.encode(fileName));

        if(fileUri != null) {
            Log.e(TAG, "File URI: " + fileUri);
            // Mode "wt" opens for writing with truncation, so a shorter new text does not leave
            // the tail of the old content behind.
            try (ParcelFileDescriptor pfd = ctx.getContentResolver().
                        openFileDescriptor(fileUri, "wt");
                 FileOutputStream fileOutputStream =
                        new FileOutputStream(pfd.getFileDescriptor())) {
                // getBytes() encodes with the platform default charset.
                fileOutputStream.write(content.getBytes());
                // Let the document provider know you're done by closing the stream.
                fileOutputStream.close();
                pfd.close();
                Log.e(TAG, "Calling writablelistener.onFileReady(f)");
                if(writablelistener != null)
                    writablelistener.onFileReady(f);
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                writablelistener.onError("Error writing file: " + e.getMessage());
                return false;
            }
        }else{
            Log.e(TAG, "fileUri is getting null");
            writablelistener.onError("fileUri is getting null");
            return false;
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    public Uri makeNewFile(Uri rootUri, String newFile) {
        ContentResolver contentResolver = ctx.getContentResolver();

        try {
            return DocumentsContract.createDocument(contentResolver, rootUri, "text/plain", newFile);
        } catch (IOException e) {
            Log.w(TAG, "IOException", e);
        }
        return null;
    }

    /**
     * Creates one directory named dirName inside path, picking plain File, SAF or an error by
     * which storage root the path starts with. Every outcome is reported through l, including
     * exceptions, which are caught here.
     */
    public void createDirectory(String path, final String dirName, OnDirectoryCreatedListener l) throws Exception {
        directoryCreatedListener = l;
        String internalPath = FilePickerHelper.getInternalStoratePath();
        String sdRoot = FilePickerHelper.getExternalSdCardPath();

        try {
            // The internal root is tested first, so a path matching both prefixes is handled with
            // File.
            if(path.startsWith(internalPath)) {
                // mkdir creates only the last component, so path must already exist, and it
                // returns false if dirName is already there.
                if (new File(path + File.separator + dirName).mkdir())
                    l.onSuccess();
                else
                    l.onError("Unable to create directory");
            } else if(path.startsWith(sdRoot)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    String saf = fps.getValueString("saf_root");
                    if(saf.isEmpty()){
                        FilePicker.grantSAFAccess(new OnSAFPermissionListener() {
                            @Override
                            public void onGranted(Uri uri) {
                                try {
                                    String safUri = FilePickerHelper.safRootToTreeBase(uri.toString());
                                    fps.setValueString("saf_root", safUri);
                                    // The parent folder, not the new directory, is converted to a
                                    // document URI, since createDocument needs the directory to
                                    // create the child in.
                                    String uripath = FilePickerHelper.getDocumentPath(safUri, path);
                                    if (createDirectoryFinal(Uri.parse(uripath), dirName))
                                        l.onSuccess();
                                    else
                                        l.onError("Unable to create directory");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    l.onError(e.getMessage());
                                }

                            }
                            @Override
                            public void onCancel() {
                                l.onError("SAF Permission cancelled");
                            }
                            @Override
                            public void onFailed() {
                                l.onError("SAF Permission failed");
                            }
                        });
                    }else{
                        try {
                            String uripath = FilePickerHelper.getDocumentPath(saf, path);
                            if (createDirectoryFinal(Uri.parse(uripath), dirName))
                                l.onSuccess();
                            else
                                l.onError("Unable to create directory");
                        } catch (Exception e) {
                            e.printStackTrace();
                            l.onError(e.getMessage());
                        }
                    }
                }else{
                    // Below API 21 there is no SAF, so the SD card is tried with plain File calls.
                    if (new File(path + File.separator + dirName).mkdir())
                        l.onSuccess();
                    else
                        l.onError("Unable to create directory");
                }
            }else{
                // Paths under neither root are refused without touching the file system.
                Log.e(TAG, "Outside of writable area");
                l.onError("Outside of writable area");
            }
        }catch (Exception e){
            e.printStackTrace();
            l.onError(e.getMessage());
        }
    }

    /**
     * Parks the callback in the static saflistener so the started FilePickerStorageAccessActivity
     * can reach it; a second request before the first completes replaces the earlier callback.
     * Started with startActivity, so the grant is not returned through the caller's
     * onActivityResult.
     */
    private static void grantSAFAccess(OnSAFPermissionListener saflistener){
        FilePicker.saflistener = saflistener;
        Intent mIntent = new Intent(ctx, FilePickerStorageAccessActivity.class);
        ctx.startActivity(mIntent);
    }


    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private boolean createDirectoryFinal(Uri rootUri, String newDirName) {
        Uri createdDirUri = null;
        ContentResolver contentResolver = ctx.getContentResolver();
        try {
            createdDirUri = DocumentsContract.createDocument(
                    contentResolver,
                    rootUri,
                    DocumentsContract.Document.MIME_TYPE_DIR, newDirName
            );
        } catch (IOException e) {
            Log.w(TAG, "IOException", e);
        }

        if (createdDirUri != null) {
            Log.i(TAG
                    , String.format("Created directory : %s, Document Uri : %s, Created directory Uri : %s", newDirName, rootUri, createdDirUri));
            return true;
        } else {
            Log.w(TAG, String.format("Failed to create a directory : %s, Uri %s", newDirName, rootUri));
        }
        return false;
    }

    /**
     * Deletes the file or directory at path, routed by storage root the same way as
     * createDirectory. File.delete fails on a directory that still has entries.
     */
    public void deleteFile(String path, OnFileDeletedListener l) throws Exception {
        fileDeletedListener = l;
        String internalPath = FilePickerHelper.getInternalStoratePath();
        String sdRoot = FilePickerHelper.getExternalSdCardPath();

        try {
            if(path.startsWith(internalPath)) {
                if (new File(path).delete())
                    l.onSuccess();
                else
                    l.onError("Unable to delete file");
            } else if(path.startsWith(sdRoot)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    String saf = fps.getValueString("saf_root");
                    if(saf.isEmpty()){
                        FilePicker.grantSAFAccess(new OnSAFPermissionListener() {
                            @Override
                            public void onGranted(Uri uri) {
                                try {
                                    String safUri = FilePickerHelper.safRootToTreeBase(uri.toString());
                                    fps.setValueString("saf_root", safUri);
                                    // Here the target itself is converted to a document URI,
                                    // because deleteDocument acts on the document named by the
                                    // URI.
                                    String uripath = FilePickerHelper.getDocumentPath(safUri, path);
                                    boolean deleted = deleteFileFinal(Uri.parse(uripath));
                                    if (deleted)
                                        l.onSuccess();
                                    else
                                        l.onError("Unable to delete file");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    l.onError(e.getMessage());
                                }

                            }
                            @Override
                            public void onCancel() {
                                l.onError("SAF Permission cancelled");
                            }
                            @Override
                            public void onFailed() {
                                l.onError("SAF Permission failed");
                            }
                        });
                    }else{
                        try {
                            String uripath = FilePickerHelper.getDocumentPath(saf, path);
                            boolean deleted = deleteFileFinal(Uri.parse(uripath));
                            if (deleted)
                                l.onSuccess();
                            else
                                l.onError("Unable to delete file");
                        } catch (Exception e) {
                            e.printStackTrace();
                            l.onError(e.getMessage());
                        }
                    }
                }else{
                    if (new File(path).delete())
                        l.onSuccess();
                    else
                        l.onError("Unable to delete file");
                }
            }else{
                Log.e(TAG, "Outside of writable area");
                l.onError("Outside of writable area");
            }
        }catch (Exception e){
            e.printStackTrace();
            l.onError(e.getMessage());
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private boolean deleteFileFinal(Uri fileUri) {
        boolean success = false;
        ContentResolver contentResolver = ctx.getContentResolver();
        try {
            success = DocumentsContract.deleteDocument(contentResolver, fileUri);
        } catch (IOException e) {
            Log.w(TAG, "IOException", e);
        }
        return success;
    }

    /**
     * Renames within the same folder: the new File keeps oldFile's parent, so newName must be a
     * bare name and cannot move the file elsewhere.
     */
    public void renameFile(String path, String newName, OnFileRenameListener l) throws Exception {
        fileRenamedListener = l;
        String internalPath = FilePickerHelper.getInternalStoratePath();
        String sdRoot = FilePickerHelper.getExternalSdCardPath();
        File oldFile = new File(path);
        File newFile = new File(oldFile.getParent(), newName);
        Log.e("PATH REN", path);
        Log.e("Name REN", newName);

        try {
            if(path.startsWith(internalPath)) {
                // renameTo returns false rather than throwing when the rename is refused, for
                // example if the target already exists.
                if (oldFile.renameTo(newFile))
                    l.onSuccess();
                else
                    l.onError("Unable to rename file");
            } else if(path.startsWith(sdRoot)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    String saf = fps.getValueString("saf_root");
                    if(saf.isEmpty()){
                        FilePicker.grantSAFAccess(new OnSAFPermissionListener() {
                            @Override
                            public void onGranted(Uri uri) {
                                try {
                                    String safUri = FilePickerHelper.safRootToTreeBase(uri.toString());
                                    fps.setValueString("saf_root", safUri);
                                    String uripath = FilePickerHelper.getDocumentPath(safUri, path);
                                    // A non-null URI counts as success; it may differ from the old
                                    // URI because renaming can change the document id.
                                    Uri updatedUri = renameFileFinal(Uri.parse(uripath), newName);
                                    if (updatedUri != null)
                                        l.onSuccess();
                                    else
                                        l.onError("Unable to rename file");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    l.onError(e.getMessage());
                                }

                            }
                            @Override
                            public void onCancel() {
                                l.onError("SAF Permission cancelled");
                            }
                            @Override
                            public void onFailed() {
                                l.onError("SAF Permission failed");
                            }
                        });
                    }else{
                        try {
                            String uripath = FilePickerHelper.getDocumentPath(saf, path);
                            Log.e("REN uripath",uripath);
                            Uri updatedUri = renameFileFinal(Uri.parse(uripath), newName);
                            if (updatedUri != null)
                                l.onSuccess();
                            else
                                l.onError("Unable to rename file");
                        } catch (Exception e) {
                            e.printStackTrace();
                            l.onError(e.getMessage());
                        }
                    }
                }else{
                    if (oldFile.renameTo(newFile))
                        l.onSuccess();
                    else
                        l.onError("Unable to rename file");
                }
            }else{
                Log.e(TAG, "Outside of writable area");
                l.onError("Outside of writable area");
            }
        }catch (Exception e){
            e.printStackTrace();
            l.onError(e.getMessage());
        }
    }

    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private Uri renameFileFinal(Uri uri, String newName) {
        Uri renameFileUri = null;
        ContentResolver contentResolver = ctx.getContentResolver();
        try {
            renameFileUri = DocumentsContract.renameDocument(
                    contentResolver,
                    uri,
                    newName
            );
        } catch (IOException e) {
            Log.w(TAG, "IOException", e);
        }

        return renameFileUri;
    }

    /**
     * Checks that the saved tree grant is still valid and clears it otherwise, so the next SAF
     * operation sees an empty value and asks the user again instead of failing with a stale URI.
     */
    public void updateTreePath(){
        String safUri = fps.getValueString("saf_root");
        if(!safUri.isEmpty()){
            if(!FilePickerHelper.checkPersistUriPermissionsAndUpdate(ctx, Uri.parse(safUri))){
                fps.setValueString("saf_root", "");
            }
        }
    }

    /**
     * Resolves an SD-card path to its SAF document URI, asking for a tree grant first if none is
     * stored. It reports errors for internal paths, which are treated as outside the writable
     * area, and for devices below API 21.
     */
    public void getDocumentUri(String path, OnUriReadyListener l) throws Exception {
        uriReadyListener = l;
        String sdRoot = FilePickerHelper.getExternalSdCardPath();
        try {
            if(path.startsWith(sdRoot)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    String saf = fps.getValueString("saf_root");
                    if(saf.isEmpty()){
                        FilePicker.grantSAFAccess(new OnSAFPermissionListener() {
                            @Override
                            public void onGranted(Uri uri) {
                                try {
                                    String safUri = FilePickerHelper.safRootToTreeBase(uri.toString());
                                    fps.setValueString("saf_root", safUri);

                                    String pathurl = FilePickerHelper.getDocumentPath(safUri, path);
                                    // The URI is derived from the path only; it is not checked
                                    // that a document exists there.
                                    l.onUriReady(Uri.parse(pathurl));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    l.onError(e.getMessage());
                                }

                            }
                            @Override
                            public void onCancel() {
                                l.onError("SAF Permission cancelled");
                            }
                            @Override
                            public void onFailed() {
                                l.onError("SAF Permission failed");
                            }
                        });
                    }else{
                        try {
                            String pathurl = FilePickerHelper.getDocumentPath(saf, path);
                            l.onUriReady(Uri.parse(pathurl));
                        } catch (Exception e) {
                            e.printStackTrace();
                            l.onError(e.getMessage());
                        }
                    }
                }else{
                    // Document tree URIs need API 21, so older devices can only get an error here.
                    l.onError("Version is less");
                }
            }else{
                l.onError("Outside of writable area");
            }
        }catch (Exception e){
            e.printStackTrace();
            l.onError(e.getMessage());
        }
    }
}
