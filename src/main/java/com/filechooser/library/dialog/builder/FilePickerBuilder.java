/*
 * A builder for a folder-browsing dialog. withContext and withStartPath must come before build,
 * which reads both to create the ListView and the dialog, and show must follow build. Each call to
 * list replaces the current folder, the adapter, the click listener and the title. A click on a
 * row goes up, goes into a folder, or dismisses the dialog and reports the chosen file to the
 * listener.
 */
package com.filechooser.library.dialog.builder;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.HM.fakegps.R;
import com.soltanix.library.chooser.dialog.adapter.FileListAdapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * A dialog that lists a folder, folders first and then files by name, under a ".." row that goes
 * up. Picking a folder lists it; picking a file closes the dialog and hands the file on.
 */
public class FilePickerBuilder {

    public interface OnFilePickedListener {
        /**
         * Called only for a file, after the dialog has been dismissed, with both its path and its
         * File.
         */
        void onFilePicked(String filePath, File file);
    }

    private Context context;
    /**
     * Holds the start folder at first, then whichever folder is listed now; the ".." row goes to
     * its parent.
     */
    private File folder;
    private OnFilePickedListener listener;
    private AlertDialog dialog;
    private ListView listView;

    public FilePickerBuilder withContext(Context context) {
        this.context = context;
        return this;
    }

    public FilePickerBuilder withStartPath(String path) {
        this.folder = new File(path);
        return this;
    }

    public FilePickerBuilder withListener(OnFilePickedListener listener) {
        this.listener = listener;
        return this;
    }

    public FilePickerBuilder build() {
        listView = new ListView(context);
        dialog = new AlertDialog.Builder(context)
                .setTitle(folder.getPath())
                .setView(listView)
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        return this;
    }

    public void show() {
        list(folder);
        dialog.show();
    }

    /** The rows of a folder: a ".." row inside it when it has a parent, then its folders and files. */
    static List<File> entries(File folder) {
        List<File> entries = new ArrayList<>();
        // The root has no parent, so it gets no ".." row. The row's File is named "..", which
        // onItemClick checks for.
        if (folder.getParentFile() != null) {
            entries.add(new File(folder, ".."));
        }
        // listFiles returns null for an unreadable path or one that is not a folder, and then only
        // the ".." row is listed.
        File[] files = folder.listFiles();
        if (files != null) {
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    // Folders sort before files, and within each kind names compare
                    // case-insensitively, so a folder "b" comes before the file "A.txt", and
                    // "a.txt" comes before "B.txt".
                    if (a.isDirectory() != b.isDirectory()) {
                        return a.isDirectory() ? -1 : 1;
                    }
                    return a.getName().compareToIgnoreCase(b.getName());
                }
            });
            entries.addAll(Arrays.asList(files));
        }
        return entries;
    }

    private void list(File current) {
        folder = current;
        // The final list is captured by the click listener, so each click position indexes this
        // exact listing.
        final List<File> entries = entries(current);
        listView.setAdapter(new FileListAdapter(context, entries, R.layout.file_chooser_row, null));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                File picked = entries.get(position);
                if ("..".equals(picked.getName())) {
                    // Goes up through the parent of the current folder, not through the ".." File
                    // itself.
                    list(folder.getParentFile());
                } else if (picked.isDirectory()) {
                    list(picked);
                } else {
                    // The dialog is dismissed before the listener runs, so the callback may open
                    // other UI.
                    dialog.dismiss();
                    listener.onFilePicked(picked.getPath(), picked);
                }
            }
        });
        dialog.setTitle(current.getPath());
    }
}
