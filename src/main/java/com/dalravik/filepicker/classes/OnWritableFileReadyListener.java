/*
 * Delivers a ready File, or an error message when none results.
 */
package com.dalravik.filepicker.classes;

import java.io.File;

public interface OnWritableFileReadyListener {
    void onFileReady(File file);

    void onError(String message);
}
