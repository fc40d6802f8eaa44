/*
 * Lets the user pick a directory, a single file, several files or a gallery image, and returns the
 * choice to the caller as a "path" extra with result code 1. The mode comes from the "filetype"
 * extra and is held in SELECTOR_TYPE, which governs filtering, checkbox visibility and the shape
 * of the result. onCreate resolves the primary storage root and a secondary card path. The storage
 * handlers call setListForDir, which refills folderlist in place for the ItemAdapter. Row clicks
 * either open a folder or select files, and selectPath, cancelPath, singleFileSelected or
 * onActivityResult then finish the activity.
 */
package com.dalravik.filepicker;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dalravik.filepicker.classes.FilePickerDirectoryList;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileSelectActivity extends AppCompatActivity
{

    // Declarations
    private RecyclerView mRecyclerView;
    /**
     * Created lazily on the first folder listing and bound to folderlist itself, so later listings
     * only refill that list and notify this adapter.
     */
    private ItemAdapter adapter;

    /**
     * Mode values compared against SELECTOR_TYPE; a caller passes one of them as the "filetype"
     * extra.
     */
    public static int SELECT_DIR = 1;                   // For selecting Folder
    public static int SELECT_FILE = 2;                  // For selecting a single file
    public static int SELECT_FILE_MULTIPLE = 3;         // For selecting multiple files
    /**
     * Request code for the image chooser started in pickFromGallery and matched in
     * onActivityResult.
     */
    public static int PICK_IMAGE_GALLERY = 4;

    /**
     * Pipe-delimited extension lists that onBindViewHolder matches as whole tokens to choose a row
     * icon.
     */
    public static String FILE_VIDEO = "mov|avi|mp4|mkv|3gp|mpg|mpeg|mov";
    public static String FILE_IMAGE = "jpg|png|jpeg|gif";

    View layoutFolder, layoutSelector;
    /**
     * m_currentDir stays null until a folder has been listed; rootFile and extFile are only used
     * to compare their parents against the requested path.
     */
    File m_currentDir, rootFile, extFile;
    RelativeLayout selectorList;
    /**
     * The one list the adapter displays; it is cleared and refilled, never replaced, because the
     * adapter keeps this same reference.
     */
    ArrayList<FilePickerDirectoryList> folderlist = new ArrayList<FilePickerDirectoryList>();

    public TextView pathtext;
    /**
     * Pipe-style list of allowed extensions; while it is empty, filterContent lets every file
     * through.
     */
    public String FILE_TYPES = "";                                              // Supported File Types for file selection
    /**
     * Holds one of the SELECT_ values; it starts as 1 (SELECT_DIR) and is overwritten from the
     * intent in onCreate.
     */
    public int SELECTOR_TYPE = 1;                                                               // Default Selector Type
    public ArrayList<String> FILE_TYPES_ALLOWED = new ArrayList<String>();

    View dir_listing, root_listing;
    String root = "";
    String ext_path = "";
    /**
     * setListForDir sets this to 1 when it shows the storage chooser and to 0 when it shows a
     * folder.
     */
    int current_view = 1;                                   // 1 for Root Listing Views and 0 for Folder Listing View
                                                            // Default is root listing view
    boolean writableRequired = false;

    //--------------------------------------------------------------------------------------------------------

    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_select);

        final Intent activityDataIntent = getIntent();
        Bundle extras = activityDataIntent.getExtras();
        if (extras != null)
        {
            // A missing "filetype" key defaults to directory selection.
            SELECTOR_TYPE = extras.getInt("filetype", SELECT_DIR);
        }
        // root and SELECTOR_TYPE must be set before getExternalSdCardPath runs, because it
        // compares its result with root and runs a write test only in directory mode.
        root = Environment.getExternalStorageDirectory().getAbsolutePath();
        ext_path = getExternalSdCardPath();
        rootFile = new File(root);
        extFile = new File(ext_path);
        pathtext = findViewById(R.id.txtCurrPath);
        dir_listing = findViewById(R.id.dir_listing);
        root_listing = findViewById(R.id.root_listing);
        mRecyclerView = findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(this));

    }


    //--------------------------------------------------------------------------------------------------------

    /**
     * This method converts dp unit to equivalent pixels, depending on device density.
     *
     * @param dp Value in dp to convert
     * @param context Context to get resources and device specific display metrics
     * @return Converted float value in pixels
     */
    public static float convertDpToPixel(float dp, Context context)
    {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Android treats 160 dpi as the baseline density, so 10 dp on a 480 dpi screen gives 10 *
        // 3 = 30 px.
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    //--------------------------------------------------------------------------------------------------------

    // Checking for File and Directory Filters
    public boolean filterContent(File child)
    {
        // In directory mode every plain file is hidden, so only folders can be browsed.
        if((SELECTOR_TYPE == SELECT_DIR) && !child.isDirectory())
        {
            return false;
        }

        // Directories always pass; files are checked only in the file modes and only when an
        // extension list has been set.
        if( ((SELECTOR_TYPE == SELECT_FILE) || (SELECTOR_TYPE == SELECT_FILE_MULTIPLE)) && !child.isDirectory() && !(FILE_TYPES.isEmpty()) )
        {
            String name = child.getName();
            String arr[] = name.split("\\.");
            // The extension is the text after the last dot; a name with no dot yields the whole
            // name, and "photo.PNG" yields "PNG".
            String ext = arr[arr.length -1];
            // The extension is lower-cased and checked as a substring of FILE_TYPES, so with
            // "jpg|png" the file "photo.PNG" passes and "song.mp3" is rejected.
            if(!FILE_TYPES.contains(ext.toLowerCase()))
            {
                return false;
            }
        }
        return true;
    }


    // Global Method for Handling Directory Listing and Traversal
    public void setListForDir(String folderPath)
    {
        Log.e("Test", folderPath + "---" + rootFile.getParent() + "---" + extFile.getParent());
        // A request for the parent of either storage root means the user went up past a root, so
        // the storage chooser is shown instead of a listing. For instance, with root at
        // /storage/emulated/0, tapping "..." there asks for /storage/emulated and lands here.
        if((rootFile.getParent() != null && rootFile.getParent().equalsIgnoreCase(folderPath)) || (extFile.getParent()!= null && extFile.getParent().equalsIgnoreCase(folderPath)))
        {
            dir_listing.setVisibility(View.GONE);
            root_listing.setVisibility(View.VISIBLE);
            current_view = 1;
        }
        else
        {
            dir_listing.setVisibility(View.VISIBLE);
            root_listing.setVisibility(View.GONE);
            current_view = 0;

            // The list is cleared in place because the adapter holds this same ArrayList.
            folderlist.clear();
            pathtext.setText(folderPath);
            m_currentDir = new File(folderPath);
            // Adds a "..." directory entry that points to the parent, so tapping it walks up one
            // level through this same method.
            if(m_currentDir.getParent() != null)
            {
                FilePickerDirectoryList dir = new FilePickerDirectoryList("...", m_currentDir.getParent(), "", true, false, "");
                folderlist.add(dir);
            }
            // listFiles returns null for a path that is not a readable directory; the list then
            // holds only the "..." entry.
            File dirList[] = m_currentDir.listFiles();

            if(dirList != null)
            {
                // level by level lising
                // 1. First Add All Directories in the List
                // 2. Then Second, Add all Files in the List

                for(File dir : dirList)
                {
                    // This first pass adds only directories; the second pass below adds only
                    // files.
                    if(dir.isDirectory())
                    {
                        String fileName = dir.getName();

                        if(filterContent(dir)) // Select the Content which needs to be search
                        {
                            if (!dir.isDirectory())
                            {
                                // For Files
                                String arr[] = fileName.split("\\.");
                                String ext = arr[arr.length -1];
                                Date lastModDate = new Date(dir.lastModified());
                                FilePickerDirectoryList fpdl = new FilePickerDirectoryList(fileName, dir.getPath(),
                                        ext.toLowerCase(), false, false, "" + lastModDate.toString());
                                folderlist.add(fpdl);
                            }
                            else
                            {
                                // For Directories
                                FilePickerDirectoryList fpdl = new FilePickerDirectoryList(fileName, dir.getPath(),
                                        "", true, false, "");
                                folderlist.add(fpdl);
                            }
                        }
                    }
                }
                for(File dir : dirList)
                {
                    // Second pass: only files, each checked by filterContent and given a formatted
                    // modification time.
                    if(!dir.isDirectory())
                    {
                        String fileName = dir.getName();

                        if(filterContent(dir)) // Select the Content which needs to be search
                        {
                            if (!dir.isDirectory())
                            {
                                // For Files
                                String arr[] = fileName.split("\\.");
                                String ext = arr[arr.length -1];
                                Date lastModDate = new Date(dir.lastModified());
                                // Gives a weekday, a dotted date and a 12-hour time with AM/PM;
                                // this string becomes the file's lastmod shown under its name.
                                SimpleDateFormat dateFormatter = new SimpleDateFormat("E yyyy.MM.dd 'at' hh:mm:ss a");
                                String time = dateFormatter.format(lastModDate);
                                FilePickerDirectoryList fpdl = new FilePickerDirectoryList(fileName, dir.getPath(), ext.toLowerCase(),
                                        false, false, "" + time);
                                folderlist.add(fpdl);
                            }
                            else
                            {
                                // For Directories
                                FilePickerDirectoryList fpdl = new FilePickerDirectoryList(fileName, dir.getPath(),
                                        "", true, false, "");
                                folderlist.add(fpdl);
                            }
                        }
                    }
                }
            }

            // Sorts directories before files and each group by case-insensitive name, so "..."
            // comes ahead of names that start with a letter or digit, since '.' is lower than
            // those in character order.
            Collections.sort(folderlist, new Comparator<FilePickerDirectoryList>() {
                @Override
                public int compare(FilePickerDirectoryList lhs, FilePickerDirectoryList rhs) {
                    if(lhs.isDirectory && rhs.isDirectory)
                    {
                        // Lower-casing both names makes "Music" and "alarms" sort as "alarms" then
                        // "Music".
                        return lhs.foldername.toLowerCase().compareTo(rhs.foldername.toLowerCase());
                    }
                    else if(!lhs.isDirectory && !rhs.isDirectory)
                    {
                        return lhs.foldername.toLowerCase().compareTo(rhs.foldername.toLowerCase());
                    }
                    // Directories before files
                    return lhs.isDirectory ? -1 : 1;
                }
            });
            // The first listing creates the adapter; later listings only notify it, because it
            // already holds the refilled list.
            if(adapter == null)
            {
                adapter = new ItemAdapter(getApplicationContext(), folderlist);
                mRecyclerView.setAdapter(adapter);
            }
            else
            {
                adapter.notifyDataSetChanged();
            }
        }

    }

    // For Returning 'SELECTED' Path (Current Directory or Selected Files)
    public void selectPath(View view)
    {
        // Directory mode returns the folder being viewed as a String; the other modes return an
        // ArrayList of the selected files.
        if(SELECTOR_TYPE == SELECT_DIR) // Return with the Current Directory Path
        {
            Intent returnIntent = new Intent();
            // m_currentDir is set only by setListForDir, so this path depends on a folder having
            // been opened first.
            returnIntent.putExtra("path", m_currentDir.getPath());
            setResult(1, returnIntent);
            finish();
        }
        else    // In Case of Multiple Selection, Return with selected Files Object
        {
            ArrayList<FilePickerDirectoryList> templist = new ArrayList<FilePickerDirectoryList>();
            for (int i = 0; i < folderlist.size(); i++)
            {
                FilePickerDirectoryList fp = folderlist.get(i);
                // Only entries whose checkbox was ticked count, and directories are skipped even
                // if flagged, so the result holds only files.
                if(fp.isSelected && !fp.isDirectory)
                {
                    // Each selected entry is copied into a new FilePickerDirectoryList built from
                    // the same six values.
                    templist.add(new FilePickerDirectoryList(fp.foldername, fp.folderpath, fp.extension, fp.isDirectory,
                            fp.isSelected, fp.lastmod));
                }
            }
            Intent returnIntent = new Intent();
            // The list goes through the Serializable overload of putExtra, since ArrayList is
            // Serializable.
            returnIntent.putExtra("path", templist);
            setResult(1, returnIntent);
            finish();
        }
    }

    // For cancelling the Path Selector, returns back with an Empty Path
    public void cancelPath(View view)
    {
        Intent returnIntent = new Intent();
        // Cancelling keeps the result type of the mode, an empty String or an empty list, and
        // returns the same result code 1 as a real choice; callers tell them apart by the empty
        // value.
        if(SELECTOR_TYPE == SELECT_DIR)
        {
            returnIntent.putExtra("path", "");
        }
        else
        {
            returnIntent.putExtra("path", new ArrayList<FilePickerDirectoryList>());
        }

        setResult(1, returnIntent);
        finish();
    }

    // For Create Folder on Current Directory Path
    public void createFolder(View view)
    {
        // Inflates the single-text-box layout that holds the new folder's name.
        View promptsView = LayoutInflater.from(this.getApplicationContext()).inflate(R.layout.prompt_edit, null);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Create Folder");
        builder.setView(promptsView);


        final EditText textbox = promptsView.findViewById(R.id.textbox);

        // set dialog message
        builder.setCancelable(true)
                .setPositiveButton("Create", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        String foldername = textbox.getText().toString();
                        // The raw text is used as given; no trimming or name check happens before
                        // createFolderFinal.
                        createFolderFinal(foldername);
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog,int id) {
                dialog.cancel();
            }
        });

        AlertDialog alertDialog = builder.create();

        alertDialog.show();
    }

    public void createFolderFinal(String foldername)
    {
        // With m_currentDir at /a and the name "b", this creates /a/b; a name holding a separator
        // such as "b/c" creates both levels, because mkdirs is used.
        createDirIfNotExists(m_currentDir.getPath() + File.separator + foldername);
        // Relists the current folder so the new directory shows up in sorted order.
        setListForDir(m_currentDir.getPath());
    }

    public boolean createDirIfNotExists(String path)
    {
        boolean ret = true;
        Log.e("Create Path", path);

        File file = new File(path);
        // Returns true when the path already exists or mkdirs succeeds, and false only when
        // creation fails; an existing file of that name also counts as true.
        if (!file.exists())
        {
            if (!file.mkdirs())
            {
                Log.e("TravellerLog :: ", "Problem creating Image folder");
                ret = false;
            }
        }
        return ret;
    }

    // Returns Selected File to Intent with its File Path
    public void singleFileSelected(String path)
    {
        Intent returnIntent = new Intent();
        // The single-file result is a plain String path, unlike the list used for multi-file and
        // gallery results.
        returnIntent.putExtra("path",path);
        setResult(1, returnIntent);
        finish();
    }

    // Select All Files
    public void selectAll(View view)
    {
        for (int i = 0; i < folderlist.size(); i++)
        {
            FilePickerDirectoryList fp = folderlist.get(i);
            // Only files are flagged; directories stay unselected.
            if(!fp.isDirectory)
            {
                fp.isSelected = true;
            }
        }
        // A rebind lets onBindViewHolder tick every visible file checkbox from isSelected.
        adapter.notifyDataSetChanged();
    }

    // ListView ItemAdapter for File Listing
    public class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.CustomViewHolder>
    {
        /**
         * The same list object as the activity's folderlist, so the activity's in-place changes
         * show here after a notify call.
         */
        private ArrayList<FilePickerDirectoryList> items;
        private Context mContext;

        public class CustomViewHolder extends RecyclerView.ViewHolder
        {
            private TextView foldername;
            public TextView filename;
            public TextView lastmodified;
            public CheckBox checkBox;
            public View fileContainer;
            private View clickview;

            public ImageView image;

            /**
             * Looks up every child view once per holder; since holders are reused,
             * onBindViewHolder must reset each field it changes.
             */
            public CustomViewHolder(View view)
            {
                super(view);

                clickview = view.findViewById(R.id.clickview);

                foldername = view.findViewById(R.id.foldername);
                filename = view.findViewById(R.id.filename);
                lastmodified = view.findViewById(R.id.filemodified);
                checkBox = view.findViewById(R.id.checkBox);
                fileContainer = view.findViewById(R.id.fileContainer);
                image = view.findViewById(R.id.image);
            }

        }

        public ItemAdapter(Context ctx, ArrayList<FilePickerDirectoryList> items)
        {
            this.items = items;
            mContext = ctx;
        }

        /**
         * {@link RecyclerView.ViewHolder} objects.  This new ViewHolder should be constructed with
         * a new {@link View} that can represent the items of the given type.  You can either create a
         * new View manually or inflate it from an XML layout file.
         * <p>
         * The new ViewHolder will be used to display items of the adapter using
         * {@link #onBindViewHolder(RecyclerView.ViewHolder, int)}. Since it will be re-used to display
         * different items in the data set, it is a good idea to cache references to sub views of
         * the View to avoid unnecessary {@link View#findViewById(int)} calls.
         *
         * @param parent   The ViewGroup into which the new View will be added after it is bound to
         *                 an adapter position.
         * @param viewType The view type of the new View.
         * @return A new ViewHolder that holds a View of the given view type.
         * @see #getItemViewType(int)
         * @see #onBindViewHolder(RecyclerView.ViewHolder, int)
         */
        @Override
        public CustomViewHolder onCreateViewHolder(ViewGroup parent, int viewType)
        {
            // Each row is inflated from the list_view_dir layout with a null parent.
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.list_view_dir, null);
            CustomViewHolder vh = new CustomViewHolder(v);
            return vh;
        }

        /**
         * Called by RecyclerView to display the data at the specified position. This method should
         * update the contents of the {@link RecyclerView.ViewHolder#itemView} to reflect the item at
         * the given position.
         *
         * @param holder   The ViewHolder which should be updated to represent the contents of the
         *                 item at the given position in the data set.
         * @param position The position of the item within the adapter's data set.
         */
        @Override
        public void onBindViewHolder(final CustomViewHolder holder, int position)
        {
            // Holds the entry for this bind; the click listener below captures it, so a recycled
            // holder acts on whatever entry it was bound to last.
            final FilePickerDirectoryList entry = items.get(position);

            if(entry != null)
            {
                // Cancels any Glide load still pending for this reused ImageView, so an earlier
                // row's thumbnail cannot land on this row after it is rebound.
                Glide.clear(holder.image);
                holder.foldername.setText(entry.foldername);   // Folder Name
                holder.filename.setText(entry.foldername);
                // Folders show only the name text; files show the container with name,
                // modification time and checkbox.
                if(entry.isDirectory)     // Check if it is a / folder
                {
                    holder.foldername.setVisibility(View.VISIBLE);
                    holder.fileContainer.setVisibility(View.GONE);
                    holder.image.setImageResource(R.drawable.folder);
                }
                else
                {
                    holder.image.setImageResource(R.drawable.file);
                    holder.foldername.setVisibility(View.GONE);
                    holder.fileContainer.setVisibility(View.VISIBLE);

                    holder.lastmodified.setText(entry.lastmod);

                    // The checkbox is set from isSelected on every bind, because a reused holder
                    // may still show the previous row's state.
                    if(entry.isSelected){
                        holder.checkBox.setChecked(true);
                    }
                    else
                    {
                        holder.checkBox.setChecked(false);
                    }

                    // Checkboxes appear only in multi-file mode; in single-file mode a tap returns
                    // at once.
                    if(SELECTOR_TYPE == SELECT_FILE_MULTIPLE)
                    {
                        holder.checkBox.setVisibility(View.VISIBLE);
                    }
                    else
                    {
                        holder.checkBox.setVisibility(View.GONE);
                    }

                    // Wrapping both sides in pipes makes this an exact token match: "mp4" becomes
                    // "|mp4|" and is found, while "mp" would not be.
                    if(("|" + FILE_VIDEO + "|").contains("|" + entry.extension + "|"))
                    {
                        holder.image.setImageResource(R.drawable.file_video);
                    }
                    else if(("|" + FILE_IMAGE + "|").contains("|" + entry.extension + "|"))
                    {
                        holder.image.setImageResource(R.drawable.file_image);
                        // The image icon stays as a placeholder while Glide loads the file from
                        // its path, scaled and center-cropped into the icon view.
                        Glide.with(getApplicationContext()).load(entry.folderpath).centerCrop().into(holder.image);
                    }
                }
                // The whole row is the tap target, and the listener is replaced on every bind so
                // it acts on the current entry.
                holder.clickview.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        // Folder rows, including "...", open that folder through setListForDir.
                        if(entry.isDirectory)
                        {
                            setListForDir(entry.folderpath);
                        }
                        else
                        {
                            // In single-file mode a tap on a file ends the activity with that
                            // path.
                            if(SELECTOR_TYPE == SELECT_FILE)
                            {
                                singleFileSelected(entry.folderpath);
                            }
                            else
                            {
                                // In multi-file mode the checkbox and entry.isSelected are flipped
                                // together, so selectPath later sees what the user ticked.
                                if(holder.checkBox.isChecked())
                                {
                                    holder.checkBox.setChecked(false);
                                    entry.isSelected = false;
                                }
                                else
                                {
                                    holder.checkBox.setChecked(true);
                                    entry.isSelected = true;
                                }
                            }
                        }
                    }
                });
            }

        }

        /**
         * Returns the total number of items in the data set held by the adapter.
         *
         * @return The total number of items in this adapter.
         */
        @Override
        public int getItemCount()
        {
            // Guards against a null list by reporting zero rows.
            return (null != items ? items.size() : 0);
        }
    }


    public void pickInternalStorage(View v)
    {
        Log.e("Click", "Internal");
        // Lists the primary storage root that onCreate resolved.
        setListForDir(root);
    }

    public void pickExternalStorage(View v)
    {
        // Lists the secondary card path from getExternalSdCardPath, which may be an empty string
        // when no card was found.
        setListForDir(ext_path);
    }

    public void pickFromGallery(View v)
    {
        // Asks any app that can supply an image through ACTION_GET_CONTENT, offered through a
        // system chooser.
        Intent intent = new Intent();
        intent.setType("image/*");
        intent.setAction(Intent.ACTION_GET_CONTENT);
        startActivityForResult(Intent.createChooser(intent, "Select Image"), PICK_IMAGE_GALLERY);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the gallery request is handled, and resultCode is not checked; a null data intent
        // leaves the activity open.
        if(requestCode == PICK_IMAGE_GALLERY)
        {
            if(data != null)
            {
                // Turns the returned content Uri into a file path through MediaStore; when it
                // cannot, the path is "" and the activity stays open.
                String realPath = getRealPathFromDocumentUri(this, data.getData());
                Log.e("File Path", realPath);
                if(realPath.isEmpty())
                {
                    return;
                }

                ArrayList<FilePickerDirectoryList> templist = new ArrayList<FilePickerDirectoryList>();
                File file = new File(realPath);
                String fileName = file.getName();

                // The extension is taken from the text after the last dot in the whole path.
                String arr[] = realPath.split("\\.");
                String ext = arr[arr.length -1];
                // Unlike folder listings, lastmod here is the default Date.toString form, not the
                // formatted pattern.
                Date lastModDate = new Date(file.lastModified());
                FilePickerDirectoryList fpdl = new FilePickerDirectoryList(fileName, file.getPath(),
                        ext.toLowerCase(), false, false, "" + lastModDate.toString());
                templist.add(fpdl);

                Intent returnIntent = new Intent();
                // The single picked image is wrapped in a one-element list, the same result shape
                // that multi-file selection uses.
                returnIntent.putExtra("path", templist);
                setResult(1, returnIntent);
                finish();
            }
        }
    }

    public static String getRealPathFromDocumentUri(Context context, Uri uri)
    {
        String filePath = "";

        Pattern p = Pattern.compile("(\\d+)$");
        Matcher m = p.matcher(uri.toString());
        if (!m.find())
        {
            // A Uri that does not end in digits gives up at once and returns an empty path.
            Log.e("CONVERT", "ID for requested image not found: " + uri.toString());
            return filePath;
        }
        String imgId = m.group();

        // Asks the external images table for the DATA column of the row whose _ID equals the id,
        // passed as a bound argument.
        String[] column = {MediaStore.Images.Media.DATA};
        String selector = MediaStore.Images.Media._ID + "=?";
        Cursor cursor = context.getContentResolver().
                query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, column, selector, new String[]{imgId}, null);

        // A null cursor gives an empty path.
        if (cursor == null)
        {
            return filePath;
        }
        int columnIndex = cursor.getColumnIndex(column[0]);

        // With no matching row or a null DATA value the result stays "", which onActivityResult
        // treats as no selection.
        if (cursor.moveToFirst() && cursor.getString(columnIndex) != null)
        {
            filePath = cursor.getString(columnIndex);
        }
        // The cursor is closed on every path that reaches here, after the value is read.
        cursor.close();

        return filePath;
    }

    //--------------------------------------------------  Handling ActionBar Events ----------------------------------

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId())
        {
            // The action bar's up arrow behaves like the back button.
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }


    //--------------------------------------------------------------------------------------------------------

    /* Checks if external storage is available for read and write */
    public boolean isExternalStorageWritable()
    {
        String state = Environment.getExternalStorageState();
        // Writable only when fully mounted; a read-only mount counts as not writable.
        if (Environment.MEDIA_MOUNTED.equals(state))
        {
            return true;
        }
        return false;
    }

    /* Checks if external storage is available to at least read */
    public boolean isExternalStorageReadable()
    {
        String state = Environment.getExternalStorageState();
        // Readable when mounted either read-write or read-only.
        if (Environment.MEDIA_MOUNTED.equals(state) ||
                Environment.MEDIA_MOUNTED_READ_ONLY.equals(state))
        {
            return true;
        }
        return false;
    }

    //--------------------------------------------------------------------------------------------------------

    // Returns the External sd Card Path
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public File getExternalSdCard()
    {
        // Before Lollipop no search is made and the result is null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
        {
            File storage = new File("/storage");
            if (storage.exists())
            {
                // Walks each entry under /storage and returns the first one that the platform
                // reports as a removable volume.
                File[] externalSDCards = storage.listFiles();
                for (File f : externalSDCards)
                {
                    if (f.exists())
                    {
                        try
                        {
                            // isExternalStorageRemovable can throw for a path that is not a
                            // storage volume; such entries are logged and skipped so the scan goes
                            // on.
                            if (Environment.isExternalStorageRemovable(f))
                            {
                                return f;
                            }
                        }
                        catch (Exception e)
                        {
                            Log.e("TAG", e.toString());
                        }
                    }
                }
            }
        }
        // Null means no removable volume was found or the platform is older than Lollipop.
        return null;
    }

    //--------------------------------------------------------------------------------------------------------

    public String getExternalSdCardPath()
    {
        String path = null;

        File sdCardFile = null;
        // Folder names tried in this order, first under /mnt and then under /storage; the first
        // writable directory wins.
        List<String> sdCardPossibleLocationNames = Arrays.asList("external_sd", "ext_sd", "external", "extSdCard", "sdcard1", "sdcard2");

        //These are all possible paths for the SD-Card (based on brand / vendor)
        //If more wrong paths are known, they can be added here

        for (String sdPathName : sdCardPossibleLocationNames)
        {
            File file = new File("/mnt/", sdPathName);

            // A candidate must be an existing directory that this process can write to.
            if (file.isDirectory() && file.canWrite())
            {
                path = file.getAbsolutePath();
                // In directory mode writability is also proved by creating and then deleting a
                // timestamped test_ folder; if mkdirs fails, the candidate is dropped and the
                // search goes on.
                if(SELECTOR_TYPE == SELECT_DIR)
                {
                    String timeStamp = new SimpleDateFormat("ddMMyyyy_HHmmss").format(new Date());
                    String testWritable = "test_" + timeStamp;

                    File testDirectory = new File(path,testWritable);
                    if(testDirectory.mkdirs())
                    {
                        testDirectory.delete();
                    }
                    else
                    {
                        path = null;
                    }
                }
                // Stops at the first candidate that passed every check.
                if(path != null)
                {
                    break;
                }
            }
        }

        // The /storage names are tried only when nothing under /mnt qualified.
        if(path == null)
        {
            for (String sdPathName : sdCardPossibleLocationNames)
            {
                File file = new File("/storage/", sdPathName);

                if (file.isDirectory() && file.canWrite())
                {
                    path = file.getAbsolutePath();
                    if(SELECTOR_TYPE == SELECT_DIR)
                    {
                        String timeStamp = new SimpleDateFormat("ddMMyyyy_HHmmss").format(new Date());
                        String testWritable = "test_" + timeStamp;

                        File testDirectory = new File(path,testWritable);
                        if(testDirectory.mkdirs())
                        {
                            testDirectory.delete();
                        }
                        else
                        {
                            path = null;
                        }
                    }
                    if(path != null)
                    {
                        break;
                    }
                }
            }
        }

        //If the external SD-Card-Path was not found nomatter what happened before
        //(either not existing or unable to write), use the 'primary' memory path
        if (path == null)
        {
            sdCardFile = new File(Environment.getExternalStorageDirectory().getAbsolutePath());
            Log.e("PATH IS", "----------- " + sdCardFile.getAbsolutePath());
        }
        else
        {
            Log.e("PATH IS", "----------- NULL");
            sdCardFile = new File(path);
        }

        // If the choice equals the primary root, compared without case, and writableRequired is
        // false, a removable volume found under /storage replaces it so the two buttons do not
        // open the same place.
        if(this.root.equalsIgnoreCase(sdCardFile.getAbsolutePath()) && !writableRequired)
        {
            Log.e("PATH MATCh", "----------- ");
            sdCardFile = getExternalSdCard();
        }

        // getExternalSdCard can return null, which becomes an empty string that the caller stores
        // as ext_path.
        if (sdCardFile == null)
        {
            return "";
        }
        else
        {
            return sdCardFile.getAbsolutePath();
        }
    }


    //--------------------------------------------------------------------------------------------------------




}
