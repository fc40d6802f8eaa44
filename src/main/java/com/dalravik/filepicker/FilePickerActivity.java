/*
 * Lets the user browse primary storage and an external SD card in two pager tabs, then pick a
 * folder, one file or several files, or create a new folder. onCreate reads the selection mode and
 * a previous path from the launching Intent, builds the tabs, and wires the footer buttons that
 * report results to FilePicker.listener. The array currentpaths, indexed by tab position, holds
 * the directory each tab shows and is read by selection, back navigation and folder creation.
 * Folder creation runs from takeFolderNameAndCreate through makeFolder to createDirectory, which
 * either calls File.mkdir or uses the Storage Access Framework, first obtaining a tree grant
 * through FilePickerStorageAccessActivity and onActivityResult when none is stored.
 */
package com.dalravik.filepicker;

import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.DocumentsContract;
import android.support.annotation.Nullable;
import android.support.annotation.RequiresApi;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.dalravik.filepicker.classes.FilePickerDirectoryList;
import com.dalravik.filepicker.classes.FilePickerHelper;
import com.dalravik.filepicker.classes.FilePickerStorage;
import com.dalravik.filepicker.classes.OnDirectoryCreatedListener;
import com.dalravik.filepicker.classes.OnSAFPermissionListener;
import com.dalravik.filepicker.ui.main.PlaceholderFragment;
import com.dalravik.filepicker.ui.main.SectionsPagerAdapter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class FilePickerActivity extends AppCompatActivity {

    public final static String TAG = "FilePickerActivity";
    /**
     * Static callback for the pending tree grant: grantSAFAccess stores it before launching the
     * access screen, and onActivityResult calls it for request code 1105.
     */
    public static OnSAFPermissionListener saflistener;
    EditText textbox;
    View errorMessage;
    OnDirectoryCreatedListener directoryCreatedListener;
    SectionsPagerAdapter sectionsPagerAdapter;
    ViewPager viewPager;
    /**
     * root is the primary storage path and ext_path the SD card path; they are the two tab roots
     * that back navigation stops at. initialpath comes from the "last_path" extra.
     */
    String root = "", ext_path = "", initialpath = "";
    int SELECTOR_TYPE = FilePicker.FILE_PICKER_FOLDER;
    /**
     * Slot 0 belongs to the internal tab and slot 1 to the SD tab, matching pager positions; both
     * start at their tab's root.
     */
    String[] currentpaths = new String[]{"", ""};

    String baseuri = "content://com.android.externalstorage.documents/tree/2C3C-B85E%3A";
    private FilePickerStorage fps;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_picker_pre);
        SELECTOR_TYPE = getIntent().getIntExtra("filetype", FilePicker.FILE_PICKER_FOLDER);
        // Without the extra this stays null; setInitialPath's catch block then absorbs the failure
        // and no tab is repositioned.
        initialpath = getIntent().getStringExtra("last_path");
        Log.e("INITIAL PATH", initialpath + "--");
        Toolbar toolbar = findViewById(R.id.appbarlayout_tool_bar);

        // 1 = folder, 2 = single file, 3 = multiple files
        if (SELECTOR_TYPE == FilePicker.FILE_PICKER_FILE) {
            toolbar.setTitle("Select File");
        } else if (SELECTOR_TYPE == FilePicker.FILE_PICKER_FILE_MULTIPLE) {
            toolbar.setTitle("Select Files");
        }
        // A separate check; a filetype matching none of the three constants leaves the toolbar
        // title as the layout sets it.
        if (SELECTOR_TYPE == FilePicker.FILE_PICKER_FOLDER) {
            toolbar.setTitle("Select Folder");
        }

        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The toolbar arrow uses the same logic as the back key, so it climbs one directory before
        // closing the picker.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        fps = new FilePickerStorage(FilePickerActivity.this);

        root = Environment.getExternalStorageDirectory().getAbsolutePath();
        ext_path = FilePickerHelper.getExternalSdCardPath();
        currentpaths[0] = root;
        currentpaths[1] = ext_path;

        // The adapter gets both roots and the mode; its page positions 0 and 1 must line up with
        // the currentpaths slots.
        sectionsPagerAdapter = new SectionsPagerAdapter(this, getSupportFragmentManager(), root, ext_path, SELECTOR_TYPE);
        viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(sectionsPagerAdapter);
        TabLayout tabs = findViewById(R.id.tabs);
        tabs.setupWithViewPager(viewPager);


        // Single-file mode has no Select/Cancel footer; singleFileSelected is the method here that
        // returns a single path.
        if (SELECTOR_TYPE == FilePicker.FILE_PICKER_FILE) {
            findViewById(R.id.footer).setVisibility(View.GONE);
        } else {
            findViewById(R.id.footer).setVisibility(View.VISIBLE);
        }

        // Only the listener hears about cancellation; no result is set, so a
        // startActivityForResult caller receives RESULT_CANCELED.
        findViewById(R.id.btnActionCancelPath).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (FilePicker.listener != null) {
                    FilePicker.listener.onCancel();
                }
                finish();
            }
        });
        findViewById(R.id.btnActionSelectPath).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                ArrayList<String> paths = new ArrayList<>();
                // Folder and single modes return the directory open in the active tab and save it
                // as "last_path". Example: tab 1 showing an SD subfolder sends just that folder
                // path.
                if (SELECTOR_TYPE != FilePicker.FILE_PICKER_FILE_MULTIPLE) {
                    paths.add(currentpaths[viewPager.getCurrentItem()]);
                    fps.setValueString("last_path", currentpaths[viewPager.getCurrentItem()]);
                } else {
                    // Multiple mode collects folderpath from every entry flagged isSelected in the
                    // active tab's fragment, in list order, and does not update "last_path".
                    for (FilePickerDirectoryList entry : sectionsPagerAdapter.getFragment(viewPager.getCurrentItem()).folderlist) {
                        if (entry.isSelected) {
                            paths.add(entry.folderpath);
                        }
                    }
                }

                // The paths go only to the listener; no Intent result is set on this path.
                if (FilePicker.listener != null) {
                    FilePicker.listener.onPick(paths);
                }
                finish();
            }
        });

        //Waiting for UI to be drawn
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The 100 ms delay lets the pager attach its fragments first; if they are not
                // attached yet, setInitialPath finds no fragment and only logs it.
                setInitialPath();
            }
        }, 100);
    }

    /**
     * FragmentPagerAdapter tags its fragments as "android:switcher:<pager id>:<item id>", so this
     * returns null for a page that has not been added yet.
     */
    public Fragment findFragmentByPosition(int position) {
        return getSupportFragmentManager().findFragmentByTag("android:switcher:" + viewPager.getId() + ":"
                + sectionsPagerAdapter.getItemId(position));
    }

    /**
     * Chooses the tab by prefix: a path under ext_path opens tab 1 when the adapter has more than
     * one page, and anything else opens tab 0. An existing directory is listed directly and a file
     * lists its parent, so "/storage/emulated/0/Download/a.pdf" opens Download. A missing path is
     * only logged.
     */
    public void setInitialPath() {
        try {
            if (!initialpath.isEmpty()) {
                if (initialpath.startsWith(ext_path)) {
                    if (sectionsPagerAdapter.getCount() > 1) {
                        viewPager.setCurrentItem(1);
                    }
                } else {
                    viewPager.setCurrentItem(0);
                }
                File f = new File(initialpath);
                PlaceholderFragment fragment = (PlaceholderFragment) findFragmentByPosition(viewPager.getCurrentItem());
                if (fragment != null) {
                    if (f.exists()) {
                        Log.e(TAG, "PATH EXIST");
                        if (f.isDirectory()) {
                            fragment.setListForDir(initialpath);
                        } else {
                            fragment.setListForDir(f.getParent());
                        }
                    } else {
                        Log.e(TAG, "PATH NOT EXIST");
                    }
                } else {
                    Log.e(TAG, "FRAGMENT is NULL");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }


    /**
     * The old path picks the slot: if it equals root (ignoring case), slot 0 gets the new path;
     * any other value writes slot 1.
     */
    public void updateCurrentPath(String path_old, String path_new) {
        if (path_old.equalsIgnoreCase(root)) {
            currentpaths[0] = path_new;
        } else {
            currentpaths[1] = path_new;
        }
    }

    /**
     * Serves both ways of receiving a result: the "path" extra with RESULT_OK for
     * startActivityForResult callers, and onPick for a registered listener. "last_path" is saved
     * only when a listener exists.
     */
    public void singleFileSelected(String path) {
        Intent intent = new Intent();
        intent.putExtra("path", path);
        setResult(RESULT_OK, intent);

        if (FilePicker.listener != null) {
            ArrayList<String> paths = new ArrayList<>();
            paths.add(path);
            FilePicker.listener.onPick(paths);
            fps.setValueString("last_path", path);
        }
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // While the active tab is below its root, back lists the parent instead of leaving.
        // Example: tab 0 at "/storage/emulated/0/DCIM/Camera" goes to "/storage/emulated/0/DCIM".
        // Root comparison ignores case.
        if (viewPager.getCurrentItem() == 0 && !currentpaths[0].equalsIgnoreCase(root)) {
            sectionsPagerAdapter.getFragment(viewPager.getCurrentItem()).setListForDir(new File(currentpaths[0]).getParent());
        } else if (viewPager.getCurrentItem() == 1 && !currentpaths[1].equalsIgnoreCase(ext_path)) {
            sectionsPagerAdapter.getFragment(viewPager.getCurrentItem()).setListForDir(new File(currentpaths[1]).getParent());
        } else {
            // At a tab root, or on any other page position, the listener is told about the cancel
            // and the activity closes.
            if (FilePicker.listener != null) {
                FilePicker.listener.onCancel();
                finish();
            }
            super.onBackPressed();
        }
    }


    /**
     * Builds the New Folder dialog from prompt_edit and keeps its input and error views in the
     * textbox and errorMessage fields.
     */
    public void takeFolderNameAndCreate() {
        LayoutInflater li = LayoutInflater.from(getApplicationContext());
        View promptsView = li.inflate(R.layout.prompt_edit, null);

        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(FilePickerActivity.this);

        alertDialogBuilder.setTitle("New Folder");
        // set prompt_edit layout to alertdialog builder
        alertDialogBuilder.setView(promptsView);

        final EditText userInput = promptsView.findViewById(R.id.textbox);
        textbox = userInput;
        textbox.setText("");
        errorMessage = promptsView.findViewById(R.id.errorMessage);
        errorMessage.setVisibility(View.GONE);
        // The buttons get null handlers here and are rebound in the OnShowListener. AlertDialog
        // dismisses after its own button handlers, so replacing the button's click listener keeps
        // the dialog open after an invalid name.
        alertDialogBuilder
                .setPositiveButton("Save", null).setNegativeButton("Cancel", null);

        final AlertDialog alertDialog = alertDialogBuilder.create();

        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Trimmed input. An empty name does nothing and leaves the dialog open. A
                        // name rejected by isNameValid shows the error view. A valid name is
                        // created in the active tab's current directory.
                        String foldername = userInput.getText().toString().trim();
                        if (!foldername.isEmpty()) {

                            if (FilePickerHelper.isNameValid(foldername)) {
                                makeFolder(currentpaths[viewPager.getCurrentItem()], foldername);
                                alertDialog.dismiss();
                            } else {
                                Log.e("Name", "Invalid");
                                errorMessage.setVisibility(View.VISIBLE);
                            }
                        }
                    }
                });
                b = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        alertDialog.dismiss();
                    }
                });
            }
        });
        alertDialog.show();


    }

    /**
     * Success refreshes the active tab's fragment so the new folder shows up. An error shows a
     * toast, and an exception thrown by createDirectory is only printed.
     */
    public void makeFolder(String path, String foldername) {
        try {
            createDirectory(path, foldername, new OnDirectoryCreatedListener() {
                @Override
                public void onSuccess() {
                    sectionsPagerAdapter.getFragment(viewPager.getCurrentItem()).refresh();
                }

                @Override
                public void onError(String message) {
                    Log.e("Folder Create Error", message);
                    Toast.makeText(FilePickerActivity.this, "Unable to make folder", Toast.LENGTH_LONG).show();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The route depends on the path's prefix. Internal paths use File.mkdir. SD paths on API 21
     * and above go through a stored SAF tree, and below 21 use mkdir. Any other path reports an
     * error. mkdir makes one level only and fails if the name already exists or the parent is
     * missing.
     */
    public void createDirectory(String path, String directoryname, OnDirectoryCreatedListener directoryCreatedListener) throws Exception {
        this.directoryCreatedListener = directoryCreatedListener;
        String ROOT = FilePickerHelper.getInternalStoratePath();
        String EXT = FilePickerHelper.getExternalSdCardPath();
        try {
            if (path.startsWith(ROOT)) {
                //1.if path is of internal directory
                File newf = new File(path + File.separator + directoryname);
                if (newf.mkdir()) {
                    directoryCreatedListener.onSuccess();
                } else {
                    directoryCreatedListener.onError("Unable to create directory");
                }
            } else if (path.startsWith(EXT)) {
                //2.if path is external write
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    //3.if sdk >= lollipop
                    String saf_root = fps.getValueString("saf_root");
                    // With no stored tree, the user is sent through the grant flow first, and
                    // creation continues later inside onGranted.
                    if (saf_root.isEmpty()) {
                        //4.if SAF root is not set
                        grantSAFAccess(new OnSAFPermissionListener() {
                            @Override
                            public void onGranted(Uri uri) {
                                try {
                                    // The grant is reduced to its tree base and saved as
                                    // "saf_root", so later calls take the stored-tree branch
                                    // without prompting. getDocumentPath then maps the file path
                                    // onto a document Uri in that tree.
                                    String tree = FilePickerHelper.safRootToTreeBase(uri.toString());
                                    fps.setValueString("saf_root", tree);
                                    String root = FilePickerHelper.getDocumentPath(tree, path);

                                    if (createDirectoryFinal(Uri.parse(root), directoryname)) {
                                        directoryCreatedListener.onSuccess();
                                    } else {
                                        directoryCreatedListener.onError("Unable to create directory");
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    directoryCreatedListener.onError(e.getMessage());
                                }
                            }

                            @Override
                            public void onCancel() {
                                directoryCreatedListener.onError("SAF Permission cancelled");
                            }

                            @Override
                            public void onFailed() {
                                directoryCreatedListener.onError("SAF Permission failed");
                            }
                        });


                    } else {
                        //5.SAF root is set already
                        try {
                            // Maps the target directory's file path to a document Uri under the
                            // saved tree, and createDirectoryFinal makes the child there.
                            String rooturi = FilePickerHelper.getDocumentPath(saf_root, path);

                            if (createDirectoryFinal(Uri.parse(rooturi), directoryname)) {
                                directoryCreatedListener.onSuccess();
                            } else {
                                directoryCreatedListener.onError("Unable to create directory");
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            directoryCreatedListener.onError(e.getMessage());
                        }
                    }
                } else {
                    //6.if sdk < lollipop
                    File newf = new File(path + File.separator + directoryname);
                    if (newf.mkdir()) {
                        directoryCreatedListener.onSuccess();
                    } else {
                        directoryCreatedListener.onError("Unable to create directory");
                    }
                }
            } else {
                // 7.write attempt to wrong directory
                Log.e(TAG, "Outside of writable area");
                directoryCreatedListener.onError("Outside of writable area");
            }
        } catch (Exception e) {
            e.printStackTrace();
            directoryCreatedListener.onError(e.getMessage());
        }
    }

    /**
     * Stores the callback before launching, because the answer only arrives later in
     * onActivityResult under request code 1105.
     */
    private void grantSAFAccess(OnSAFPermissionListener onSAFPermissionListener) {
        this.saflistener = onSAFPermissionListener;
        Intent intent=new Intent(this,FilePickerStorageAccessActivity.class);
        startActivityForResult(intent,1105);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // data is the Intent the access screen passes to setResult, whose data is the chosen tree
        // Uri. Any other result for 1105 counts as a cancel, and other request codes are ignored.
        if(requestCode==1105 && resultCode==RESULT_OK){
                saflistener.onGranted(data.getData());
        } else if (requestCode == 1105) {
                saflistener.onCancel();
        }
    }

    /**
     * Asks the document provider to create a child of rootUri with the directory MIME type. A null
     * result or an IOException both yield false. Callers reach this only on the API 21+ branch.
     */
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private boolean createDirectoryFinal(Uri rootUri, String folderName) {
        ContentResolver contentResolver = getContentResolver();
        Uri docUri = null;
        try {
            docUri = DocumentsContract.createDocument(contentResolver, rootUri, DocumentsContract.Document.MIME_TYPE_DIR, folderName);
        } catch (IOException e) {
            Log.w(TAG, "IOException", e);
        }

        if (docUri != null) {
            Log.i(TAG, String.format("Created directory : %s, Document Uri : %s, Created directory Uri : %s",
                    folderName, rootUri, docUri));
            return true;
        } else {
            Log.w(TAG, String.format("Failed to create a directory : %s, Uri %s",
                    folderName, rootUri));
            return false;
        }
    }

}
