/*
 * Shows the contents of one storage directory as a scrolling list. The user can walk down into
 * folders and back up toward the starting root, and pick a folder, one file or several files
 * depending on the selector mode. setListForDir is the one routine that rebuilds the shared
 * folderlist: it lists the directory, filters and sorts the entries, and tells the host activity
 * the new path, after which the inner ItemAdapter redraws from that same list. Row taps feed back
 * into setListForDir for folders, or into the host activity for a chosen file. The host must be a
 * FilePickerActivity, and listing needs the views bound in onCreateView first.
 */
package com.dalravik.filepicker.ui.main;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dalravik.filepicker.FilePicker;
import com.dalravik.filepicker.FilePickerActivity;
import com.dalravik.filepicker.R;
import com.dalravik.filepicker.classes.FilePickerDirectoryList;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/**
 * Fragment listing the folders and files below one storage root.
 */
public class PlaceholderFragment extends Fragment {

    RecyclerView mRecyclerView;
    String docs_root = "";
    /**
     * Rows currently shown. The adapter keeps a reference to this same list, so it is cleared and
     * refilled in place rather than replaced.
     */
    public ArrayList<FilePickerDirectoryList> folderlist = new ArrayList<>();
    private static final String ARG_ROOT_PATH = "root_path";
    private static final String ARG_SELECTOR_TYPE = "SELECTOR_TYPE";

    /**
     * Picker mode read from the arguments. It decides which entries are filtered, which rows can
     * be tapped, and whether checkboxes and the new-folder button show.
     */
    int SELECTOR_TYPE = FilePicker.FILE_PICKER_FOLDER;
    /**
     * Pipe-separated extension lists, matched in onBindViewHolder against a lowercased extension
     * to choose the row icon.
     */
    public static String FILE_IMAGE = "jpg|png|jpeg|gif";
    public static String FILE_VIDEO = "mov|avi|mp4|mkv|3gp|mpg|mpeg|mov";
    /**
     * Allowed extensions for the file modes; while this is empty, filterContent lets every file
     * through.
     */
    String FILE_TYPES = "";
    TextView pathtext;
    View btnNavigateRoot;
    View spacer;
    ImageView rootInfoIcon;

    private ItemAdapter adapter;
    private static final String ARG_STORAGE = "ARG_STORAGE";
    /**
     * A value of 1 selects the internal-storage icon; any other value selects the external one.
     */
    int storage;
     /**
      * Directory last listed by setListForDir; refresh lists it again.
      */
     File currentDirectory;
     File rootFile;

    public PlaceholderFragment() {
    }

    /**
     * Packs the start path, picker mode and storage code into the arguments bundle, which onCreate
     * reads back. The context parameter is not used here.
     */
    public static PlaceholderFragment newInstance(Activity context, String filepath, int sel, int storage) {
        PlaceholderFragment fragment = new PlaceholderFragment();
        Bundle args = new Bundle();
        args.putString(ARG_ROOT_PATH, filepath);
        args.putInt(ARG_SELECTOR_TYPE, sel);
        args.putInt(ARG_STORAGE,storage);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, docs_root stays empty and rootFile stays null.
        if (getArguments() != null) {
            docs_root = getArguments().getString(ARG_ROOT_PATH);
            SELECTOR_TYPE = getArguments().getInt(ARG_SELECTOR_TYPE);
            rootFile = new File(docs_root);
            this.storage = getArguments().getInt(ARG_STORAGE);

        }

    }

    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        View root = inflater.inflate(R.layout.fragment_file_picker, container, false);
        mRecyclerView = root.findViewById(R.id.recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        pathtext = root.findViewById(R.id.txtCurrPath);
        btnNavigateRoot = root.findViewById(R.id.rootInfo);
        spacer = root.findViewById(R.id.btnRightSpacer);
        rootInfoIcon = root.findViewById(R.id.rootInfoIcon);
        // Lists the root first, so each tab opens on its storage root. This first call also
        // creates the adapter.
        setListForDir(docs_root);
        if(storage==1){
            rootInfoIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_internal));
        }
        else{
            rootInfoIcon.setImageDrawable(getResources().getDrawable(R.drawable.ic_external));
        }
        // Tapping the root chip jumps straight back to docs_root from any depth.
        btnNavigateRoot.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setListForDir(docs_root);
            }
        });
        // Only folder mode offers creating a folder, and the spacer is shown or hidden together
        // with the button.
        if (SELECTOR_TYPE == FilePicker.FILE_PICKER_FOLDER)// for creating new folder
        {
            root.findViewById(R.id.btnCreateFolder).setVisibility(View.VISIBLE);
            root.findViewById(R.id.btnRightSpacer).setVisibility(View.VISIBLE);
        } else {
            root.findViewById(R.id.btnCreateFolder).setVisibility(View.GONE);
            root.findViewById(R.id.btnRightSpacer).setVisibility(View.GONE);
        }

        // Asking for the folder name and creating the folder are handed to the host activity.
        root.findViewById(R.id.btnCreateFolder).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((FilePickerActivity) getActivity()).takeFolderNameAndCreate();
            }
        });
        return root;
    }



    /**
     * Rebuilds the list for dir. It requires onCreateView to have run, since pathtext and
     * mRecyclerView are used. It also requires a FilePickerActivity host, which is told both the
     * root and the new path.
     */
    public void setListForDir(String dir) {
        Log.e("ASD", dir + "--");
        ((FilePickerActivity) getActivity()).updateCurrentPath(docs_root, dir);
        folderlist.clear();
        pathtext.setText(dir);
        currentDirectory = new File(dir);


        // Entry for going up to the parent directory
        if (currentDirectory.getParent() != null && !currentDirectory.getAbsolutePath().equalsIgnoreCase(docs_root)) {
            // Added only below the root. At docs_root itself (compared ignoring case) or at the
            // top of the file system, no way up is offered. The entry is marked as a directory, so
            // tapping it lists the parent.
            folderlist.add(new FilePickerDirectoryList("...", currentDirectory.getParent(), "", true, false, ""));
        }

        // Folders
        File[] files = currentDirectory.listFiles();
        // listFiles gives null when dir is not a readable directory, and the list then holds at
        // most the parent entry.
        if (files != null) {
            // Two passes over the same array put folders first and files second.
            for (File file : files) {
                if (file.isDirectory()) {
                    String name = file.getName();

                    if (filterContent(file)) {
                        if (!file.isDirectory()) {
                            String[] pth = name.split("\\.");
                            String extension = pth[pth.length - 1];
                            Date lastModDate = new Date(file.lastModified());
                            folderlist.add(new FilePickerDirectoryList(name, file.getPath(), extension.toLowerCase(), false, false, lastModDate.toString()));
                        } else {
                            folderlist.add(new FilePickerDirectoryList(name, file.getPath(), "", true, false, ""));
                        }
                    }
                }

            }

            //Files

            for (File file : files) {

                if (!file.isDirectory()) {
                    String name = file.getName();

                    if (filterContent(file)) {
                        if (!file.isDirectory()) {
                            // The extension is the text after the last dot: 'photo.JPG' gives
                            // 'JPG', stored as 'jpg'. A name with no dot, such as 'README', yields
                            // the whole name.
                            String[] pth = name.split("\\.");
                            String extension = pth[pth.length - 1];
                            Date lastModDate = new Date(file.lastModified());
                            // Modification time is shown as a weekday abbreviation, then
                            // year.month.day, then 12-hour time with an AM/PM marker.
                            SimpleDateFormat dateFormat = new SimpleDateFormat("E yyyy.MM.dd 'at' hh:mm:ss a");
                            folderlist.add(new FilePickerDirectoryList(name, file.getPath(), extension.toLowerCase(), false,  false,dateFormat.format(lastModDate)));
                        } else {
                            folderlist.add(new FilePickerDirectoryList(name, file.getPath(), "", true, false, ""));
                        }
                    }
                }
            }

        }

        // Directories come before files, and each group is ordered by lowercased name. The '...'
        // entry counts as a directory, and its dot sorts ahead of letters and digits.
        Collections.sort(folderlist, new Comparator<FilePickerDirectoryList>() {
            public int compare(FilePickerDirectoryList d1, FilePickerDirectoryList d2) {
                if (d1.isDirectory && d2.isDirectory) {
                    return d1.foldername.toLowerCase().compareTo(d2.foldername.toLowerCase());
                } else if (!d1.isDirectory && !d2.isDirectory) {
                    return d1.foldername.toLowerCase().compareTo(d2.foldername.toLowerCase());
                }
                // Directories before files
                return d1.isDirectory ? -1 : 1;
            }
        });

        // The adapter is built on the first call only; later calls just notify it. This works
        // because folderlist is the same object the adapter holds.
        if (adapter == null) {
            adapter = new ItemAdapter(getActivity(), folderlist);
            mRecyclerView.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }


    }


    /**
     * Returns false only in the two file modes, for a file whose extension is absent from a
     * non-empty FILE_TYPES. Directories pass, and so does every entry in other modes. In folder
     * mode files pass too and are later shown covered and untappable.
     */
    public boolean filterContent(File file) {
        if (SELECTOR_TYPE == FilePicker.FILE_PICKER_FOLDER && !file.isDirectory()) {

        } else if (SELECTOR_TYPE == FilePicker.FILE_PICKER_FILE || SELECTOR_TYPE == FilePicker.FILE_PICKER_FILE_MULTIPLE) {
            if (!file.isDirectory()) {
                if (FILE_TYPES.isEmpty()) {
                    return true;
                } else {
                    String name = file.getName();

                    String[] pth = name.split("\\.");
                    String extension = pth[pth.length - 1];
                    if (FILE_TYPES.contains(extension.toLowerCase())) {
                        return true;
                    } else {
                        return false;
                    }
                }
            }
        } else {
            return true;

        }
        return true;
    }

    /**
     * Hands the chosen path to the host activity; single-file mode uses this.
     */
    public void singleFileSelected(String filepath) {
        ((FilePickerActivity) getActivity()).singleFileSelected(filepath);
    }

    /**
     * Binds the rows of folderlist. It reads the fragment's SELECTOR_TYPE and calls back into
     * setListForDir and singleFileSelected, so it is an inner, non-static class.
     */
    public class ItemAdapter extends RecyclerView.Adapter<ItemAdapter.CustomViewHolder> {
        private ArrayList<FilePickerDirectoryList> items;
        private Context mContext;

        public class CustomViewHolder extends RecyclerView.ViewHolder {
            public TextView filename;
            public TextView lastmodified;
            public CheckBox checkBox;
            public View fileContainer;
            public ImageView image;
            public View cover;
            private TextView foldername;
            private View clickview;

            public CustomViewHolder(View itemView) {
                super(itemView);
                this.clickview = itemView.findViewById(R.id.clickview);
                this.foldername = itemView.findViewById(R.id.foldername);
                this.filename = itemView.findViewById(R.id.filename);
                this.lastmodified = itemView.findViewById(R.id.filemodified);
                this.checkBox = itemView.findViewById(R.id.checkBox);
                this.fileContainer = itemView.findViewById(R.id.fileContainer);
                this.image = itemView.findViewById(R.id.image);
                cover = itemView.findViewById(R.id.cover);
            }
        }

        public ItemAdapter(Context context, ArrayList<FilePickerDirectoryList> items) {
            this.items = items;
            this.mContext = context;
        }

        @Override
        public CustomViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            View view = LayoutInflater.from(viewGroup.getContext())
                    .inflate(R.layout.list_view_dir, null);
            CustomViewHolder viewHolder = new CustomViewHolder(view);
            return viewHolder;
        }

        @Override
        public void onBindViewHolder(final CustomViewHolder holder, int position) {

            final FilePickerDirectoryList entry = items.get(position);
            if (entry != null) {
                // Cancels any thumbnail request left on this recycled row, so a late image cannot
                // land on the new entry.
                Glide.clear(holder.image);
                holder.foldername.setText(entry.foldername);
                holder.filename.setText(entry.foldername);

                if (entry.isDirectory) {
                    holder.foldername.setVisibility(View.VISIBLE);
                    holder.fileContainer.setVisibility(View.GONE);
                    holder.image.setImageResource(R.drawable.folder);
                } else {
                    holder.image.setImageResource(R.drawable.file);
                    holder.foldername.setVisibility(View.GONE);
                    holder.fileContainer.setVisibility(View.VISIBLE);
                    holder.lastmodified.setText(entry.lastmod);

                    // Checkbox state comes from the entry, not the view, because recycled rows
                    // would otherwise carry another row's tick.
                    if (entry.isSelected) {
                        holder.checkBox.setChecked(true);
                    } else {
                        holder.checkBox.setChecked(false);
                    }

                    if (SELECTOR_TYPE == FilePicker.FILE_PICKER_FILE_MULTIPLE) {
                        holder.checkBox.setVisibility(View.VISIBLE);
                    } else {
                        holder.checkBox.setVisibility(View.GONE);
                    }

                    // Both sides are wrapped in pipes so only whole extensions match: 'mp4' finds
                    // '|mp4|', while 'mp' does not.
                    if (("|" + FILE_VIDEO + "|").contains("|" + entry.extension + "|")) {
                        holder.image.setImageResource(R.drawable.file_video);
                    } else if (("|" + FILE_IMAGE + "|").contains("|" + entry.extension + "|")) {
                        holder.image.setImageResource(R.drawable.file_image);
                        // The generic image icon stays until Glide loads a cropped thumbnail from
                        // the file path.
                        Glide.with(getActivity())
                                .load(entry.folderpath)
                                .centerCrop()
                                .into(holder.image);
                    }
                }

                // In folder mode, files are listed for context but dimmed by the cover and made
                // unclickable.
                if (SELECTOR_TYPE == FilePicker.FILE_PICKER_FOLDER && !entry.isDirectory) {
                    holder.clickview.setClickable(false);
                    holder.cover.setVisibility(View.VISIBLE);
                } else {
                    holder.clickview.setClickable(true);
                    holder.cover.setVisibility(View.GONE);
                    holder.clickview.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (entry.isDirectory) {
                                setListForDir(entry.folderpath);
                            } else if (SELECTOR_TYPE == FilePicker.FILE_PICKER_FILE) {
                                singleFileSelected(entry.folderpath);
                            } else {
                                // Multiple mode toggles the row, and the choice is stored in
                                // entry.isSelected so it survives scrolling.
                                if (holder.checkBox.isChecked()) {
                                    holder.checkBox.setChecked(false);
                                    entry.isSelected = false;
                                } else {
                                    holder.checkBox.setChecked(true);
                                    entry.isSelected = true;
                                }
                            }

                        }
                    });
                }


            }
        }

        @Override
        public int getItemCount() {
            // A null list counts as empty.
            return (null != items ? items.size() : 0);
        }
    }


    /**
     * Needs an earlier setListForDir call; otherwise currentDirectory is null.
     */
    public void refresh() {
        setListForDir(currentDirectory.getPath());
    }
}
