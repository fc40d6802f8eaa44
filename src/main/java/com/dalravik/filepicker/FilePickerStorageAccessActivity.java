/*
 * Screen shown before the system folder-tree chooser, with Open and Cancel buttons. Open launches
 * ACTION_OPEN_DOCUMENT_TREE. On success it takes persistable read/write grants for the chosen tree
 * and for its tree-base form, notifies FilePicker.saflistener, and returns the chooser's Intent as
 * its own RESULT_OK. Cancel or back reports onCancel, and a failed chooser reports onFailed.
 */
package com.dalravik.filepicker;

import android.content.ContentResolver;
import android.content.Intent;
import android.content.UriPermission;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import com.dalravik.filepicker.classes.FilePickerHelper;

import java.util.List;

public class FilePickerStorageAccessActivity extends AppCompatActivity {
    public static final int SAF_GRANT_REQUEST_CODE = 6875;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_storage_access);
        findViewById(R.id.btnActionCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(FilePicker.saflistener!=null) {
                    FilePicker.saflistener.onCancel();
                }
                finish();
            }
        });
        findViewById(R.id.btnActionOpen).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Requests read access with a persistable grant, so the result can be kept with
                // takePersistableUriPermission.
                final Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.addFlags(Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
                startActivityForResult(intent, SAF_GRANT_REQUEST_CODE);
            }
        });
    }


    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == SAF_GRANT_REQUEST_CODE && resultCode == RESULT_OK) {
            Uri uri_tree = data.getData();
            Log.e("TREE URI:", uri_tree.toString());
            getPermission(uri_tree);
            // Both the returned Uri and its tree-base form are persisted, so later document Uris
            // built from either form stay writable.
            getPermission(Uri.parse(FilePickerHelper.safRootToTreeBase(uri_tree.toString())));
            if(FilePicker.saflistener!=null) {
                FilePicker.saflistener.onGranted(uri_tree);
            }
            // Passing the chooser's Intent through lets the launching activity read the same tree
            // Uri from its result.
            setResult(RESULT_OK, data);
            FilePickerHelper.checkPersistUriPermissionsAndUpdate(this, uri_tree);
            finish();
        } else {
            // The screen stays open after a failed or backed-out chooser, so the user can try Open
            // again or cancel.
            if(FilePicker.saflistener!=null) {
                FilePicker.saflistener.onFailed();
            }
        }
    }

    @Override
    public void onBackPressed() {
        if(FilePicker.saflistener!=null) {
            FilePicker.saflistener.onCancel();
        }
        super.onBackPressed();
    }

    /**
     * Persists read and write access so the grant survives process restarts. A SecurityException,
     * for example from a Uri without a persistable grant, is swallowed, and the loop only logs the
     * persisted grants.
     */
    @RequiresApi(api = Build.VERSION_CODES.KITKAT)
    public void getPermission(Uri data) {
        try {
            ContentResolver resolver = getContentResolver();
            resolver.takePersistableUriPermission(data, Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            List<UriPermission> persistedUriPermissions = resolver.getPersistedUriPermissions();
            for (UriPermission uriPermission : persistedUriPermissions) {
                Log.e("PERMSION",uriPermission.getUri().toString()+"--");
                if (uriPermission.getUri().equals(data)) {
                }
            }
        } catch (SecurityException e) {
        }
    }
}
