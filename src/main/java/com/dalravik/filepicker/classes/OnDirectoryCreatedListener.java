/*
 * Callback pair for creating a folder: success, or an error message.
 */
package com.dalravik.filepicker.classes;

public interface OnDirectoryCreatedListener {
    void onSuccess();

    void onError(String message);
}
