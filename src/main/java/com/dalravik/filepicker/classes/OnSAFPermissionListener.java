/*
 * Callback for a storage access request: granted Uri, cancel, or failure.
 */
package com.dalravik.filepicker.classes;

import android.net.Uri;

public interface OnSAFPermissionListener {
    void onGranted(Uri uri);

    void onCancel();

    void onFailed();
}
