/*
 * Delivers a ready Uri, or an error message when none results.
 */
package com.dalravik.filepicker.classes;

import android.net.Uri;

public interface OnUriReadyListener {
    void onUriReady(Uri uri);

    void onError(String message);
}
