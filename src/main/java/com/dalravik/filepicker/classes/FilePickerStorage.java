/*
 * Keeps the picker's string values in a private preferences file named "filepicker", read by key,
 * with an empty string for any key never set.
 */
package com.dalravik.filepicker.classes;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The file picker's own stored values ("last_path", "saf_root").
 */
public class FilePickerStorage {
    private static final String PREF_NAME = "filepicker";
    private SharedPreferences pref;

    public FilePickerStorage(Context context) {
        pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }

    public void setValueString(String name, String value) {
        // commit writes synchronously, so a read right after sees the new value.
        pref.edit().putString(name, value).commit();
    }

    public String getValueString(String name) {
        return pref.getString(name, "");
    }
}
