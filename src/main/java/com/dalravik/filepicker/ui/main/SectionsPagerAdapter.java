/*
 * Supplies the picker's tabs: one list fragment for internal storage and, when a distinct external
 * root exists, a second one for external storage, both in the same picker mode. The constructor
 * decides showExternal once, and getCount, and through it the pages the pager asks for, follow
 * that flag.
 */
package com.dalravik.filepicker.ui.main;

import android.app.Activity;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.dalravik.filepicker.FilePicker;
import com.dalravik.filepicker.FilePickerActivity;
import com.dalravik.filepicker.R;

/**
 * A [FragmentPagerAdapter] that returns a fragment corresponding to
 * one of the sections/tabs/pages.
 */
public class SectionsPagerAdapter extends FragmentPagerAdapter {

    @StringRes
    private static final int[] TAB_TITLES = new int[]{R.string.tab_text_1, R.string.tab_text_2};
    private final Activity mContext;
    public String internalStorage = "";
    public String externalStorage = "";
    public boolean showExternal = true;
    public int pickertype = FilePicker.FILE_PICKER_FOLDER;

    public SectionsPagerAdapter(Activity context, FragmentManager fm, String internalStorage, String externalStorage, int pickertype) {
        super(fm);
        mContext = context;
        this.internalStorage = internalStorage;
        this.externalStorage = externalStorage;
        this.pickertype = pickertype;

        showExternal = true;
        // The external tab is dropped when its path equals the internal one ignoring case, when it
        // is empty, or when it is exactly '/mnt'.
        if (internalStorage.equalsIgnoreCase(externalStorage)) {
            showExternal = false;

        } else if (externalStorage.isEmpty()) {
            showExternal = false;
        } else if (externalStorage.equalsIgnoreCase("/mnt")) {
            showExternal = false;
        }
    }

    /**
     * Storage code 1 marks internal storage and 2 marks external; the fragment uses it to pick its
     * root icon.
     */
    @Override
    public Fragment getItem(int position) {
        // getItem is called to instantiate the fragment for the given page.

        if (position == 0) {
            // Internal storage
            return PlaceholderFragment.newInstance(mContext, internalStorage, pickertype, 1);
        } else if (position == 1) {
            // External storage
            return PlaceholderFragment.newInstance(mContext, externalStorage, pickertype, 2);
        } else {
            // Positions beyond 1 are not requested while getCount is at most 2, so this is only a
            // fallback to internal storage.
            return PlaceholderFragment.newInstance(mContext, internalStorage, pickertype, 1);
        }
    }

    @Nullable
    @Override
    public CharSequence getPageTitle(int position) {
        // TAB_TITLES has two entries, matching the at most two pages getCount reports.
        return mContext.getResources().getString(TAB_TITLES[position]);
    }

    @Override
    public int getCount() {
        if(showExternal)
        {
            return 2;
        }
        return 1;

    }

    public PlaceholderFragment getFragment(int position) {
        // The pager's own fragment: after the activity is recreated it restores them without getItem
        return (PlaceholderFragment) ((FilePickerActivity) mContext).findFragmentByPosition(position);
    }
}
