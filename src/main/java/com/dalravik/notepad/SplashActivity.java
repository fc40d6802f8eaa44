/*
 * Launch screen that goes full screen, opens any file handed in by a VIEW intent, and makes sure
 * storage access is granted. getIncomingContent stores the file's name and absolute path in
 * TLStorage, starts EditorActivity and sets fileOpened, and init later reads that flag, so the two
 * must run in this order. With write permission held, init creates the app folder and after 100 ms
 * opens DashboardActivity unless a file was opened, then closes the splash. Without it, the
 * missing permissions are requested and onRequestPermissionsResult either repeats init or quits.
 */
package com.dalravik.notepad;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.dalravik.filepicker.FilePicker;

import config.API;

import helpers.RealPathUtils;
import helpers.TLStorage;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class SplashActivity extends AppCompatActivity {
    /**
     * Request code 34 ties the permission prompt in init to onRequestPermissionsResult.
     */
    public final static int REQUEST_ID_MULTIPLE_PERMISSIONS = 34;

    TLStorage sto;
    /**
     * Set only after EditorActivity has been started without an exception.
     */
    boolean fileOpened = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Fabric.with(this, new Crashlytics());
        // A window feature must be requested before setContentView, so these calls come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);
        sto = new TLStorage(this);

// Initializing filepicker
        FilePicker.with(this).updateTreePath();
        getIncomingContent();
        init();
    }

    public void getIncomingContent() {

        Intent receivedIntent = getIntent();
        String receivedAction = receivedIntent.getAction();
        String receivedType = receivedIntent.getType();
        Log.e("REC DATA", receivedType + "--" + receivedAction);
        if (receivedAction.equalsIgnoreCase(Intent.ACTION_VIEW)) {
            // The URI comes from the intent data, or from EXTRA_STREAM when data is null.
            Uri incomingUri = receivedIntent.getData() != null ? receivedIntent.getData() : (Uri) receivedIntent.getParcelableExtra(Intent.EXTRA_STREAM);
            Log.e("RECEIVED DATA", String.valueOf(incomingUri));
            if (incomingUri != null) {
                String uriPath = incomingUri.getPath();
                if (uriPath != null) {

                    Log.i("URI", "URI: " + incomingUri.toString());

                    File fl = null;
                    Log.i("GET PATH", incomingUri.getPath());
                    String path = RealPathUtils.getRealPath(this, incomingUri);
                    // When RealPathUtils gives no path, the URI's own path part is used as the
                    // file path.
                    if (path == null || path.isEmpty()) {
                        fl = new File(uriPath);
                    } else {
                        fl = new File(path);
                    }


                    try {
                        // These are the keys EditorActivity reads when it starts.
                        sto.setValueString("filename", fl.getName());
                        sto.setValueString("filepath", fl.getAbsolutePath());
                        startActivity(new Intent(this, EditorActivity.class));
                        fileOpened = true;
                    } catch (Exception e) {
                        e.printStackTrace();


                    }
                    if (!fileOpened) {
                        Snackbar.make(findViewById(R.id.myCoordinatorLayout), "Invalid file selected", Snackbar.LENGTH_SHORT).show();
                    }
                }
            }


        }

    }

    private void init() {
        // Only write permission decides the branch; read permission is requested alongside it when
        // missing.
        final int writePermissionResult = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (writePermissionResult == PackageManager.PERMISSION_GRANTED) {
            // Write permission granted
            File fls = new File(Environment.getExternalStorageDirectory() + File.separator + API.FOLDER_NAME);
            if (!fls.exists()) {
                fls.mkdirs();
            }
            Handler h = new Handler();
            // By the time this runs getIncomingContent has set fileOpened, so the dashboard is
            // skipped when a file was opened; the splash closes either way.
            h.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent i = new Intent(SplashActivity.this, DashboardActivity.class);
                    // A file handed in is already open in the editor
                    if (!fileOpened) {
                        startActivity(i);
                    }
                    finish();
                }
            }, 100);
        } else {
            // Check Permissions Now
            int writePermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int readPermission = ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE);
            List<String> listPermissionsNeeded = new ArrayList<>();

            if (writePermission != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }

            if (readPermission != PackageManager.PERMISSION_GRANTED) {
                listPermissionsNeeded.add(android.Manifest.permission.READ_EXTERNAL_STORAGE);
            }
            if (!listPermissionsNeeded.isEmpty()) {
                ActivityCompat.requestPermissions(this, listPermissionsNeeded.toArray(new String[listPermissionsNeeded.size()]), REQUEST_ID_MULTIPLE_PERMISSIONS);
            }
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {
            // grantResults is not read; the permission is checked again directly, and a grant
            // reruns init, which then takes the granted branch.
            case REQUEST_ID_MULTIPLE_PERMISSIONS: {

                // Check for the write external storage permission
                if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                    init();
                } else {
                    Toast.makeText(this, "Storage permission is needed to open and save files", Toast.LENGTH_LONG).show();
                    // Without write access the app closes instead of showing the dashboard.
                    finish();
                }

            }
        }
    }

    /**
     * Asks the system for content of any type; the result comes back to onActivityResult with the
     * same code.
     */
    private void openFile(int code) {
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.setType("*/*");

        startActivityForResult(i, code);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        // Only logs the returned data string and passes the result on.
        Log.i("Path is", data.getDataString() + "___");

        super.onActivityResult(requestCode, resultCode, data);

    }

}
