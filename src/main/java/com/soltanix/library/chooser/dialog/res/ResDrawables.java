package com.soltanix.library.chooser.dialog.res;

import com.HM.fakegps.R;

/**
 * The file chooser's icons for folders and files.
 */
public class ResDrawables {
    public static final int ic_folder = R.drawable.ic_folder;
    public static final int ic_file = R.drawable.ic_file;
}
