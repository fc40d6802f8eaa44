// Stand-in for the device's external-storage documents provider (authority com.android.externalstorage.documents),
// which the Storage Access Framework calls of this app reach. It serves those calls on real files: the document id
// "VOLUME:relative/path" is the file relative/path on the storage volume VOLUME, which sits beside the internal
// storage (/storage/emulated/0 and /storage/VOLUME), as on a device.
package com.android.externalstorage;

import android.database.Cursor;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;
import android.provider.DocumentsProvider;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

public class ExternalStorageProvider extends DocumentsProvider {
    public static final String AUTHORITY = "com.android.externalstorage.documents";

    @Override
    public boolean onCreate() {
        return true;
    }

    private static File fileFor(String documentId) {
        int split = documentId.indexOf(':');
        File storage = Environment.getExternalStorageDirectory().getParentFile().getParentFile();
        return new File(new File(storage, documentId.substring(0, split)), documentId.substring(split + 1));
    }

    @Override
    public boolean isChildDocument(String parentDocumentId, String documentId) {
        return documentId.startsWith(parentDocumentId);
    }

    @Override
    public String createDocument(String parentDocumentId, String mimeType, String displayName) throws FileNotFoundException {
        File file = new File(fileFor(parentDocumentId), displayName);
        try {
            if (!(Document.MIME_TYPE_DIR.equals(mimeType) ? file.mkdir() : file.createNewFile())) {
                throw new FileNotFoundException("Unable to create " + displayName);
            }
        } catch (IOException e) {
            throw new FileNotFoundException(e.getMessage());
        }
        return parentDocumentId + (parentDocumentId.endsWith(":") ? "" : "/") + displayName;
    }

    @Override
    public void deleteDocument(String documentId) throws FileNotFoundException {
        if (!fileFor(documentId).delete()) {
            throw new FileNotFoundException("Unable to delete " + documentId);
        }
    }

    @Override
    public String renameDocument(String documentId, String displayName) throws FileNotFoundException {
        File file = fileFor(documentId);
        if (!file.renameTo(new File(file.getParentFile(), displayName))) {
            throw new FileNotFoundException("Unable to rename " + documentId);
        }
        return documentId.substring(0, Math.max(documentId.lastIndexOf('/'), documentId.indexOf(':')) + 1) + displayName;
    }

    @Override
    public ParcelFileDescriptor openDocument(String documentId, String mode, CancellationSignal signal) throws FileNotFoundException {
        return ParcelFileDescriptor.open(fileFor(documentId), ParcelFileDescriptor.parseMode(mode));
    }

    // Listing roots and documents is the system file manager's work, not this app's
    @Override
    public Cursor queryRoots(String[] projection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Cursor queryDocument(String documentId, String[] projection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public Cursor queryChildDocuments(String parentDocumentId, String[] projection, String sortOrder) {
        throw new UnsupportedOperationException();
    }
}
