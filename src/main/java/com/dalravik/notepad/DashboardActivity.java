/*
 * Dashboard screen whose two buttons both start the editor, handing it the document through the
 * TLStorage keys "filepath" and "filename" rather than Intent extras. A new document empties both
 * keys. Opening a file runs the file picker and stores the name and absolute path of the first
 * picked file before starting the editor.
 */
package com.dalravik.notepad;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.dalravik.filepicker.FilePicker;
import com.dalravik.filepicker.classes.OnFilePickListener;

import helpers.TLStorage;

import java.io.File;
import java.util.ArrayList;

public class DashboardActivity extends AppCompatActivity {

    TLStorage sto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);
        // Created before the click listeners are set, since both handlers write through it.
        sto = new TLStorage(this);

        findViewById(R.id.btnNewDocument).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sto.setValueString("filepath", "");
                sto.setValueString("filename", "");
                startActivity(new Intent(DashboardActivity.this, EditorActivity.class));
            }
        });

        findViewById(R.id.btnOpenFile).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The file type is set first, and pick() then runs on the object that
                // setOnPickListener returns.
                FilePicker.with(DashboardActivity.this).setFileType(FilePicker.FILE_PICKER_FILE);
                FilePicker.setOnPickListener(new OnFilePickListener() {
                    @Override
                    public void onPick(ArrayList<String> pathList) {
                        // Only the first path is used; an empty list leaves the dashboard
                        // unchanged, as onCancel does.
                        if (pathList.size() > 0) {
                            File fl = new File(pathList.get(0));
                            sto.setValueString("filename", fl.getName());
                            sto.setValueString("filepath", fl.getAbsolutePath());
                            startActivity(new Intent(DashboardActivity.this, EditorActivity.class));
                        }
                    }

                    @Override
                    public void onCancel() {

                    }
                }).pick();
            }
        });
    }
}
