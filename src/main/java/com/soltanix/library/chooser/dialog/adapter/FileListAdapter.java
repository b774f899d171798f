/*
 * Adapts a list of File entries to rows that show a name with a folder or file icon, a size and a
 * last-modified date. The constructor hands the list to ArrayAdapter with the given layout and
 * ResIds.text1 as the text view. It then keeps its own reference to the list for getView and
 * builds the date formatter. getView lets the superclass inflate or reuse the row, then fills the
 * size and date views according to whether the entry is null, a directory or a file.
 */
package com.soltanix.library.chooser.dialog.adapter;

import android.content.Context;
import android.support.v4.content.ContextCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.soltanix.library.chooser.dialog.res.ResDrawables;
import com.soltanix.library.chooser.dialog.res.ResIds;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class FileListAdapter extends ArrayAdapter<File> {

    List<File> files = null;

    /**
     * Static, so all adapters share one formatter and the pattern of the most recently constructed
     * adapter applies to every one of them.
     */
    static SimpleDateFormat dateFormat = null;

    public FileListAdapter(Context ctx, List<File> objects, int resource, String dateFormatPattern) {
        super(ctx, resource, ResIds.text1, objects);
        configure(objects, dateFormatPattern);
    }

    private void configure(List<File> objects, String dateFormatPattern) {
        // A null, empty or all-whitespace pattern keeps this default; otherwise the trimmed
        // pattern is used, so " dd.MM.yyyy " becomes "dd.MM.yyyy".
        String pattern = "yyyy/MM/dd HH:mm:ss";
        if (dateFormatPattern != null) {
            if (!"".equals(dateFormatPattern.trim())) {
                pattern = dateFormatPattern.trim();
            }
        }
        dateFormat = new SimpleDateFormat(pattern);

        files = objects;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView text;
        TextView txtSize;
        TextView txtDate;
        ViewGroup view = (ViewGroup) super.getView(position, convertView, parent);

        if (view == null) {
            return null;
        }

        text = view.findViewById(ResIds.text1);
        txtSize = view.findViewById(ResIds.txt_size);
        txtDate = view.findViewById(ResIds.txt_date);
        // Visibility is reset on every call because a reused row may still have its date hidden
        // from an earlier ".." entry.
        txtDate.setVisibility(View.VISIBLE);

        File f = files.get(position);

        // File 为 null 时显示为 "..", 即返回上一级选项。
        if (f == null) {
            text.setText("..");
            text.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getContext(), ResDrawables.ic_folder), null, null, null);
            txtSize.setText("");
            txtDate.setVisibility(View.GONE);
        } else if (f.isDirectory()) {
            text.setText(files.get(position).getName());
            text.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getContext(), ResDrawables.ic_folder), null, null, null);
            txtSize.setText("");

            // A directory whose trimmed name is ".." hides its date, matching how a null entry is
            // shown.
            if (files.get(position).getName().trim().equals("..")) {
                txtDate.setVisibility(View.GONE);
            } else {
                txtDate.setText(dateFormat.format(new Date(f.lastModified())));
            }
        } else {
            text.setText(files.get(position).getName());
            text.setCompoundDrawablesWithIntrinsicBounds(ContextCompat.getDrawable(getContext(), ResDrawables.ic_file), null, null, null);
            // For example, 2048 bytes is formatted by FileSizeFormatter as "2 KB".
            txtSize.setText(FileSizeFormatter.formatSize(f.length()));
            txtDate.setText(dateFormat.format(new Date(f.lastModified())));
        }

        return view;
    }
}
