package com.dalravik.filepicker.classes;

import android.content.Context;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;

import java.io.File;

public class FilePickerHelper {
    private static final String INVALID_NAME_CHARS = "\\/:*?\"<>|";

    /** A file or folder name is valid when it is not "." or ".." and has none of \ / : * ? " < > | */
    public static boolean isNameValid(String name) {
        if (name.isEmpty() || name.equals(".") || name.equals("..")) {
            return false;
        }
        for (char c : name.toCharArray()) {
            if (INVALID_NAME_CHARS.indexOf(c) >= 0) {
                return false;
            }
        }
        return true;
    }

    public static String getInternalStoratePath() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }

    public static boolean isPathInternal(String path) {
        return path.startsWith(getInternalStoratePath());
    }

    /**
     * The removable SD card, found beside the internal storage (/storage/emulated/0 and /storage/XXXX-XXXX);
     * "" when there is none.
     */
    public static String getExternalSdCardPath() {
        File emulated = Environment.getExternalStorageDirectory().getParentFile();
        File storage = emulated == null ? null : emulated.getParentFile();
        File[] volumes = storage == null ? null : storage.listFiles();
        if (volumes != null) {
            for (File volume : volumes) {
                try {
                    if (volume.isDirectory() && Environment.isExternalStorageRemovable(volume)) {
                        return volume.getAbsolutePath();
                    }
                } catch (IllegalArgumentException e) {
                    // not a storage volume
                }
            }
        }
        return "";
    }

    /** Cuts a granted tree Uri down to the root of its volume: .../tree/XXXX-XXXX%3AMusic -> .../tree/XXXX-XXXX%3A */
    public static String safRootToTreeBase(String treeUri) {
        int volumeEnd = treeUri.indexOf("%3A", treeUri.indexOf("/tree/"));
        return volumeEnd < 0 ? treeUri : treeUri.substring(0, volumeEnd + 3);
    }

    /** The document Uri, under the tree base safRoot, of an absolute path on the SD card. */
    public static String getDocumentPath(String safRoot, String path) {
        Uri tree = Uri.parse(safRoot);
        String relative = path.substring(getExternalSdCardPath().length());
        if (relative.startsWith(File.separator)) {
            relative = relative.substring(1);
        }
        String documentId = DocumentsContract.getTreeDocumentId(tree) + relative;
        return DocumentsContract.buildDocumentUriUsingTree(tree, documentId).toString();
    }

    /** Whether the app still holds a persisted write grant for uri; when it does, its tree base is stored as "saf_root". */
    public static boolean checkPersistUriPermissionsAndUpdate(Context context, Uri uri) {
        for (UriPermission permission : context.getContentResolver().getPersistedUriPermissions()) {
            if (permission.getUri().equals(uri) && permission.isWritePermission()) {
                new FilePickerStorage(context).setValueString("saf_root", safRootToTreeBase(uri.toString()));
                return true;
            }
        }
        return false;
    }
}
