/*
 * Browses storage folder by folder, starting at the external storage root. show lists the filtered
 * children, sorts them folders first and then by name, and keeps them in shown in the same order
 * as the list rows after the leading "..". Selected paths build up in selected across folder
 * changes until the wanted count is reached.
 */
package ru.pelraro.ui;

import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;

/**
 * Picks files from the device's storage: "..", then the folders and files of a folder that pass
 * the filter of extra_file_filter. A tap on a folder opens it; a tap on a file (unless
 * extra_only_folder) selects it, and once EXT_SELECTION_COUNT files are selected their paths
 * return in EXT_FILE_SET.
 */
public class MailFileBrowserActivity extends ListActivity {

    private FileFilter filter;
    private boolean onlyFolder;
    private int selectionCount;
    private final ArrayList<String> selected = new ArrayList<>();
    private File folder;
    /**
     * List row i, for i of 1 or more, is shown[i - 1]; row 0 is "..".
     */
    private File[] shown = new File[0];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        filter = (FileFilter) getIntent().getSerializableExtra("extra_file_filter");
        onlyFolder = getIntent().getBooleanExtra("extra_only_folder", false);
        // Defaults to 1, so without the extra the first tapped file returns at once.
        selectionCount = getIntent().getIntExtra("EXT_SELECTION_COUNT", 1);
        show(Environment.getExternalStorageDirectory());
    }

    private void show(File newFolder) {
        folder = newFolder;
        // listFiles returns null for a folder that cannot be listed; that folder then shows only
        // "..". A null filter lists every child.
        File[] files = folder.listFiles(filter);
        shown = files == null ? new File[0] : files;
        Arrays.sort(shown, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                // Folders sort before files. Within each group, names compare with
                // String.compareTo, which is case-sensitive, so "B.txt" comes before "a.txt".
                return a.isDirectory() != b.isDirectory() ? (a.isDirectory() ? -1 : 1) : a.getName().compareTo(b.getName());
            }
        });
        ArrayList<String> names = new ArrayList<>();
        names.add("..");
        for (File file : shown) {
            names.add(file.isDirectory() ? file.getName() + "/" : file.getName());
        }
        setTitle(folder.getAbsolutePath());
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        if (position == 0) {
            // Only the file system root has no parent, so ".." is ignored there; above the
            // starting folder it still climbs.
            if (folder.getParentFile() != null) {
                show(folder.getParentFile());
            }
            return;
        }
        File file = shown[position - 1];
        if (file.isDirectory()) {
            show(file);
        } else if (!onlyFolder && !selected.contains(file.getAbsolutePath())) {
            selected.add(file.getAbsolutePath());
            // Uses >= rather than ==, so a count of 0 or less still returns after the first file.
            if (selected.size() >= selectionCount) {
                setResult(RESULT_OK, new Intent().putStringArrayListExtra("EXT_FILE_SET", selected));
                finish();
            }
        }
    }
}
