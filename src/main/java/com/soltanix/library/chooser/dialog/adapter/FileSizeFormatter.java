/*
 * Turns a byte count into a short KB, MB or GB string, dividing by 1024 at each step and keeping
 * at most one decimal place.
 */
package com.soltanix.library.chooser.dialog.adapter;

import java.text.DecimalFormat;

public class FileSizeFormatter {
    public static String formatSize(long size) {
        String suffix = " KB";
        float result = 0;
        DecimalFormat format = new DecimalFormat("###.#");
        if (size > 1024) {
            result = size / 1024f;
            // For example, 3,145,728 bytes gives 3072 KB, which is over 1024, so the result
            // becomes 3 and is shown as "3 MB".
            if (result > 1024) {
                result = result / 1024;
                if (result > 1024) {
                    result = result / 1024;
                    suffix = " GB";
                } else {
                    suffix = " MB";
                }
            }
        }
        return format.format(result) + suffix;
    }
}
