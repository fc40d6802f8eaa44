package com.dalravik.filepicker.classes;

import java.io.Serializable;

/**
 * One entry of a folder listing: a folder or a file. Serializable, as lists of it are returned in an Intent.
 */
public class FilePickerDirectoryList implements Serializable {
    public String foldername;
    public String folderpath;
    public String extension;
    public boolean isDirectory;
    public boolean isSelected;
    public String lastmod;

    public FilePickerDirectoryList(String foldername, String folderpath, String extension, boolean isDirectory, boolean isSelected, String lastmod) {
        this.foldername = foldername;
        this.folderpath = folderpath;
        this.extension = extension;
        this.isDirectory = isDirectory;
        this.isSelected = isSelected;
        this.lastmod = lastmod;
    }
}
