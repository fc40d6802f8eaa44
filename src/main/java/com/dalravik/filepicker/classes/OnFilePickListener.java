/*
 * Callback for a pick: the chosen paths, or a cancel.
 */
package com.dalravik.filepicker.classes;

import java.util.ArrayList;

public interface OnFilePickListener {
    void onPick(ArrayList<String> pathList);

    void onCancel();
}
