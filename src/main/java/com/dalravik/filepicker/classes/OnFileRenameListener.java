/*
 * Callback pair for a rename: success, or an error message.
 */
package com.dalravik.filepicker.classes;

public interface OnFileRenameListener {
    void onSuccess();

    void onError(String message);
}
