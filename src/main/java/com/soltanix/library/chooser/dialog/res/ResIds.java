package com.soltanix.library.chooser.dialog.res;

import com.HM.fakegps.R;

/**
 * The views of the file chooser's row layout.
 */
public class ResIds {
    public static final int text1 = R.id.text1;
    public static final int txt_size = R.id.txt_size;
    public static final int txt_date = R.id.txt_date;
}
