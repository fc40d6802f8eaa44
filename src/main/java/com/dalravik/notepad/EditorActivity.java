/*
 * Single-screen text editor that either restores an unsaved draft or loads a file whose path is
 * stored in TLStorage, then writes edits back to disk. onCreate reads the file on a worker thread
 * and fills the shared text field, and updateText shows it on the UI thread. readFileAsString sets
 * the static autosave flag to say whether the whole file was read. A Handler loop driven by
 * periodicAutoSave calls autoSave every interval while the screen is in the foreground; onPause
 * stops it and onResume restarts it. Manual saves go through saveData, which falls back to the
 * getFileName dialog and then createFile when no filename is known.
 */
package com.dalravik.notepad;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.dalravik.filepicker.FilePicker;
import com.dalravik.filepicker.classes.FilePickerHelper;
import com.dalravik.filepicker.classes.OnFilePickListener;
import com.dalravik.filepicker.classes.OnWritableFileReadyListener;

import config.API;

import helpers.DBHelper;
import helpers.TLHelper;
import helpers.TLStorage;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

public class EditorActivity extends AppCompatActivity implements SeekBar.OnSeekBarChangeListener {

    /**
     * Path, display name and content URI of the open document, loaded from TLStorage in onCreate;
     * an empty filepath means a new, unsaved document and sends autosave to the stored draft.
     */
    String filepath = "";
    String filename = "";
    String fileuri = "";
    TLStorage sto;
    TLHelper hlp;
    TextView dialogFilePath;
    View errorMessage;
    InterstitialAd mInterstitialAd;
    /**
     * Posted on handler; each run calls periodicAutoSave, which posts it again, so the pair forms
     * a repeating timer.
     */
    private Runnable runnable = new Runnable() {
        @Override
        public void run() {
            periodicAutoSave();
        }
    };
    /**
     * Delay between autosaves in milliseconds: 200000 ms is 200 seconds.
     */
    private int interval = 200000;
    private Handler handler = new Handler();
    /**
     * Static so the static readFileAsString can set it; true only when the last read opened the
     * file and ended at or under 20,000 lines, and it gates periodic saves of an existing file.
     */
    static boolean autosave;
    DBHelper db;
    /**
     * Cleared in onPause and set in onResume; while false, periodicAutoSave neither saves nor
     * queues itself again.
     */
    boolean foreground = true;

    /**
     * Written by the loading thread and read by updateText, which is posted to the UI thread only
     * after the read has returned.
     */
    String text = "";


    /**
     * Folder the save dialog writes into; set while building the dialog and replaced when the user
     * picks a folder.
     */
    String last_file_saved_path = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_editor);
        sto = new TLStorage(this);
        hlp = new TLHelper(this);
        db = new DBHelper(this);


        // Keys are read fresh on each create, so the editor opens whatever path was stored last.
        filepath = sto.getValueString("filepath");
        filename = sto.getValueString("filename");
        fileuri = sto.getValueString("fileuri");
        readonly = sto.getValueString("readonly");

        Log.e("FILE PATH", filepath + "--");
        Log.e("FILE READONLY", readonly + "--");
        // Reset before any read so a value left by an earlier instance cannot enable autosave
        // before this file has loaded.
        autosave = false;
        // Both views start hidden and the branch below decides which one shows; periodicAutoSave
        // saves only once textContainer is visible.
        findViewById(R.id.reading).setVisibility(View.GONE);
        findViewById(R.id.textContainer).setVisibility(View.GONE);


        // New document: the draft that autoSave keeps under "temp" is put back into the editor.
        if (filepath.isEmpty()) {
            findViewById(R.id.textContainer).setVisibility(View.VISIBLE);
            getSupportActionBar().setTitle("New Document");
            ((EditText) findViewById(R.id.txtEditor)).setText(sto.getValueString("temp"));
            showmenu = true;
            // The options menu may be built before or after this point; showmenu covers the later
            // case in onCreateOptionsMenu, and this block covers the earlier one.
            if (menu != null) {
                try {
                    menu.findItem(R.id.action_save).setVisible(true);
                    menu.findItem(R.id.action_clear).setVisible(true);
                } catch (Exception e) {
                }

            }
        } else {


            getSupportActionBar().setTitle(filename);
            findViewById(R.id.reading).setVisibility(View.VISIBLE);

            // The file is read off the UI thread; the result comes back through the text field and
            // runOnUiThread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    File fls = new File(filepath);

                    if (!fls.exists()) {

                        fls = new File(Uri.parse(fileuri).getPath());

                    }
                    text = readFileAsString(fls);
                    if (!autosave) {
                        // Not read whole (cut at 20,000 lines, or a failed read): Save asks for a new file's name
                        filename = "";
                    }
                    // Records the file actually read, which may be the URI fallback rather than
                    // filepath.
                    db.updateRecent(fls.getAbsolutePath());


                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            updateText();
                            showmenu = true;
                            if (menu != null) {
                                try {
                                    menu.findItem(R.id.action_save).setVisible(true);
                                    menu.findItem(R.id.action_clear).setVisible(true);
                                } catch (Exception e) {
                                }

                            }
                        }
                    });
                }
            }).start();
        }


        // First timer run: a new document's draft is saved at once, while a file whose text is not
        // shown yet only gets its next run queued.
        periodicAutoSave();
        ((SeekBar) findViewById(R.id.seekBar)).setOnSeekBarChangeListener(this);

        // Ads.

        MobileAds.initialize(getApplicationContext(), "YOUR_ADMOB_APP_ID");
        AdView mAdView = findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID_1").build();
        mAdView.loadAd(adRequest);

        // Loaded now so onBackPressed can show it if loading has finished by then.
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("YOUR_INTERSTITIAL_AD_UNIT_ID");
        AdRequest adRequest2 = new AdRequest.Builder().addTestDevice("YOUR_TEST_DEVICE_ID_2").build();
        mInterstitialAd.loadAd(adRequest2);


        // periodicAutoSave removes any pending run before queuing one, so calling it again still
        // leaves a single run queued.
        periodicAutoSave();
    }

    @Override
    public void onPause() {
        super.onPause();
        // The pending run is not removed here; it returns early at its next tick and does not
        // queue itself again.
        foreground = false;
    }

    /**
     * Swaps the loading indicator for the editor and shows the loaded text; it touches views, so
     * it must run on the UI thread.
     */
    public void updateText() {
        findViewById(R.id.reading).setVisibility(View.GONE);
        findViewById(R.id.textContainer).setVisibility(View.VISIBLE);
        ((EditText) findViewById(R.id.txtEditor)).setText(text);
    }


    /**
     * Reads the file as UTF-8 and ends every line with \r\n whatever the file used, so "a\nb"
     * comes back as "a\r\nb\r\n". A missing file gives "". The static autosave flag becomes true
     * once the stream opens and false if the read fails or runs past 20,000 lines; a failure to
     * open leaves it as it was.
     */
    public static String readFileAsString(File file) {


        String text = "";
        if (file.exists()) {
            try (BufferedReader br = new BufferedReader(new InputStreamReader(new FileInputStream(file.getAbsolutePath()), "UTF-8"))) {
                String line;
                int lines = 0;
                autosave = true;
                while ((line = br.readLine()) != null) {
                    lines++;
                    text += line + "\r\n";
                    // The check comes after the append, so a 30,000-line file returns its first
                    // 20,001 lines with autosave false.
                    if (lines > 20000) {
                        autosave = false;
                        break;
                    }

                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                // Whatever was read before the error is still returned, with autosave off so it is
                // not written back over the file.
                autosave = false;
            }


        } else {
            Log.e("FILE STATUS", "File not exist");
        }

        return text;
    }


    /**
     * Kept from onCreateOptionsMenu so the load callback can reveal Save and Clear later; null
     * until the menu is first built.
     */
    Menu menu = null;
    /**
     * Set once text is in the editor; until then Save and Clear stay hidden while a file is still
     * loading.
     */
    boolean showmenu = false;
    String readonly = "No";

    @Override
    public boolean onCreateOptionsMenu(Menu menus) {

        getMenuInflater().inflate(R.menu.editor, menus);
        if (showmenu) {
            menus.findItem(R.id.action_save).setVisible(true);
            menus.findItem(R.id.action_clear).setVisible(true);
        } else {
            menus.findItem(R.id.action_save).setVisible(false);
            menus.findItem(R.id.action_clear).setVisible(false);
        }
        this.menu = menus;
        return true;
    }


    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the loop 5 seconds after returning, since onPause only lets it lapse. On first
        // launch onCreate has already queued a run too, and whichever runs first removes the
        // other.
        handler.postDelayed(runnable, 5000);
        foreground = true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // Up navigation goes through onBackPressed, so it may also show the interstitial.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (id == R.id.action_save) {
            saveData();
            return true;
        } else if (id == R.id.action_clear) {
            android.support.v7.app.AlertDialog.Builder builder = new android.support.v7.app.AlertDialog.Builder(this, R.style.confirmdialog);
            builder.setTitle("Delete Data");
            builder.setMessage("Are you sure to clear all text?");


            // Only empties the editor; the file changes on the next manual save or autosave.
            builder.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    ((EditText) findViewById(R.id.txtEditor)).setText("");
                }
            });

            builder.setNegativeButton("No", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.cancel();
                }
            });

            builder.show();
            return true;
        }


        return super.onOptionsItemSelected(item);
    }

    /**
     * Writes the editor text to filepath through the FilePicker library. With no filename, which
     * includes a partial read cleared in onCreate, it opens the name dialog instead and the write
     * happens in createFile.
     */
    public void saveData() {

        if (filename.isEmpty()) {
            getFileName();
            return;
        }

        String stringContent = ((EditText) findViewById(R.id.txtEditor)).getText().toString();


        FilePicker.with(this).writeTextToFile(filepath, stringContent, true, new OnWritableFileReadyListener() {
            @Override
            public void onFileReady(File file) {

                Log.e("EDITOR", "FileSaved: " + file.getAbsolutePath());
                // The recents list gets the path the library reports for the written file.
                db.updateRecent(file.getAbsolutePath());
                showSnackbar();

            }

            @Override
            public void onError(String message) {
                Log.e("EDITOR", message);
                Snackbar.make(findViewById(R.id.coordinatorLayout), message, Snackbar.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Called by the timer: a new document's text goes to TLStorage under "temp" for onCreate to
     * restore, and an existing file is overwritten in full, since FileWriter without the append
     * flag truncates.
     */
    public void autoSave() {
        if (filepath.isEmpty()) {
            sto.setValueString("temp", ((EditText) findViewById(R.id.txtEditor)).getText().toString());
            return;
        } else {
            try {
                Log.e("WRITE", "FILE");
                File file = new File(filepath);
                Log.e("STEP", "2");
                FileWriter writer = new FileWriter(file);
                Log.e("STEP", "1");
                writer.append(((EditText) findViewById(R.id.txtEditor)).getText().toString());
                writer.flush();
                writer.close();
                Snackbar.make(findViewById(R.id.coordinatorLayout), "File Saved", Snackbar.LENGTH_SHORT).show();
            } catch (IOException e) {
                e.printStackTrace();
                // On a write error createFile writes the text to the app folder on external
                // storage under the current filename, then the write to filepath is tried once
                // more; a second error shows a permission message.
                createFile(Environment.getExternalStorageDirectory() + File.separator + API.FOLDER_NAME, filename);
                File file = new File(filepath);

                try {
                    FileWriter writer = new FileWriter(file);
                    writer.append(((EditText) findViewById(R.id.txtEditor)).getText().toString());
                    writer.flush();
                    writer.close();

                    Snackbar.make(findViewById(R.id.coordinatorLayout), "File Saved in Internal Storage, notepad folder. Because your selected directory was not writable.", Snackbar.LENGTH_LONG).show();

                } catch (IOException e2) {
                    e2.printStackTrace();
                    Snackbar.make(findViewById(R.id.coordinatorLayout), "Permission denied to save file. Copy your file in Internal Storage then edit.", Snackbar.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Builds the save dialog with a name box, the target folder label and a folder-picker button;
     * the write itself is left to createFile.
     */
    public void getFileName() {
        LayoutInflater li = LayoutInflater.from(getApplicationContext());
        View promptsView = li.inflate(R.layout.prompt_edit_about, null);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setTitle("Save File");
        alertDialogBuilder.setView(promptsView);
        final EditText textbox = promptsView
                .findViewById(R.id.textbox);


        dialogFilePath = promptsView.findViewById(R.id.dialogFilePath);
        errorMessage = promptsView.findViewById(R.id.errorMessage);

        errorMessage.setVisibility(View.GONE);

        // Starting folder: a stored recentpath that still exists, used as is if it is a directory
        // or as its parent if it is a file, so /sdcard/docs/a.txt gives /sdcard/docs; otherwise
        // the app folder on external storage.
        String lastFile = sto.getValueString("recentpath");
        if (!lastFile.isEmpty()) {
            File fls = new File(lastFile);
            if (fls.exists()) {
                if (fls.isDirectory()) {
                    last_file_saved_path = lastFile;
                } else {
                    last_file_saved_path = fls.getParent();
                }
            } else {
                last_file_saved_path = Environment.getExternalStorageDirectory() + File.separator + API.FOLDER_NAME;
                sto.setValueString("last_file_saved_path", last_file_saved_path);
            }

        } else {
            last_file_saved_path = Environment.getExternalStorageDirectory() + File.separator + API.FOLDER_NAME;
            sto.setValueString("last_file_saved_path", last_file_saved_path);
        }

        dialogFilePath.setText(last_file_saved_path);
        promptsView.findViewById(R.id.btnPickFolder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The picker starts at the current target; a pick replaces the target, updates the
                // label and is stored as recentpath for the next dialog.
                FilePicker.with(EditorActivity.this).setInitialPath(last_file_saved_path).setFileType(FilePicker.FILE_PICKER_FOLDER);
                    FilePicker.setOnPickListener(new OnFilePickListener() {
                        @Override
                        public void onPick(ArrayList<String> pathList) {
                            // An empty pick list leaves the target unchanged.
                            if (pathList.size() > 0) {
                                last_file_saved_path = pathList.get(0);
                                dialogFilePath.setText(last_file_saved_path);
                                sto.setValueString("recentpath", pathList.get(0));
                            }
                        }

                        @Override
                        public void onCancel() {

                        }
                    }).pick();
            }
        });

        // Set up the buttons
        textbox.setText("");
        // Null listeners here, with the real handlers attached in onShow, because a builder
        // listener would dismiss the dialog even on an invalid name.
        alertDialogBuilder.setCancelable(true).setPositiveButton("Save", null).setNegativeButton("Cancel", null);

        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.setOnShowListener(new DialogInterface.OnShowListener() {

            @Override
            public void onShow(DialogInterface dialog) {

                Button b = alertDialog.getButton(AlertDialog.BUTTON_POSITIVE);
                b.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Input is trimmed; empty input does nothing and the dialog stays open.
                        String inp = textbox.getText().toString().trim();

                        if (!inp.isEmpty()) {


                            if (FilePickerHelper.isNameValid(inp)) {


                                // Names without a dot get .txt: "notes" becomes "notes.txt", while
                                // "notes.md" and "v1.2 draft" are kept as typed.
                                if (!inp.contains(".")) {
                                    inp += ".txt";
                                }
                                createFile(last_file_saved_path, inp);
                                alertDialog.dismiss();
                            } else {
                                Log.e("Name", "Invalid");
                                errorMessage.setVisibility(View.VISIBLE);
                            }

                        }
                    }
                });


                Button b2 = alertDialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                b2.setOnClickListener(new View.OnClickListener() {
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
     * Sets filename at once, before the write result is known, then writes the editor text to path
     * + separator + filename, so /sdcard/X and notes.txt give /sdcard/X/notes.txt. Only the
     * success callback switches filepath to the new file and changes the title.
     */
    public void createFile(String path, String filename) {
        this.filename = filename;
        final String fullPath = path + File.separator + this.filename;


        String stringContent = ((EditText) findViewById(R.id.txtEditor)).getText().toString();


        FilePicker.with(this).writeTextToFile(fullPath, stringContent, true, new OnWritableFileReadyListener() {

            @Override
            public void onFileReady(File file) {
                filepath = fullPath;
                getSupportActionBar().setTitle(EditorActivity.this.filename);
                showSnackbar();
                Log.e("EDITOR", "FileSaved: " + file.getAbsolutePath());
                db.updateRecent(file.getAbsolutePath());

            }

            @Override
            public void onError(String message) {
                Log.e("EDITOR", message);
                Snackbar.make(findViewById(R.id.coordinatorLayout), message, Snackbar.LENGTH_LONG).show();
            }
        });


    }

    /**
     * One timer tick: it drops any queued run and returns early in the background without queuing
     * another; otherwise it saves when allowed and queues the next run interval ms later.
     */
    public void periodicAutoSave() {
        handler.removeCallbacks(runnable);
        if (!foreground) {
            return;
        }
        // Autosave once the text is shown: a new document's draft, or a file read whole
        if ((autosave || filepath.isEmpty()) && findViewById(R.id.textContainer).getVisibility() == View.VISIBLE) {
            autoSave();
        }
        handler.postDelayed(runnable, interval);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Editor text size in sp is the bar value plus 10, so 0 gives 10 and 14 gives 24.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        ((EditText) findViewById(R.id.txtEditor)).setTextSize(progress + 10);
    }

    /**
     * Leaves the screen, first showing the interstitial when one has loaded; in that case finish
     * runs from onAdClosed after the ad is dismissed.
     */
    @Override
    public void onBackPressed() {
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdClosed() {
                    super.onAdClosed();
                    finish();
                }
            });

        } else {
            finish();
        }

    }


    /**
     * Shared success message for saveData and createFile.
     */
    public void showSnackbar() {

        Snackbar.make(findViewById(R.id.coordinatorLayout), "File saved", Snackbar.LENGTH_SHORT).show();
    }
}
