/*
 * Callback pair for a deletion: success, or an error message.
 */
package com.dalravik.filepicker.classes;

public interface OnFileDeletedListener {
    void onSuccess();

    void onError(String message);
}
