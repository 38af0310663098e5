/*
 * Binds each folder to a row with its name and rename and delete buttons; system folders have both
 * buttons hidden. Both listeners are given at construction and shared by all rows, which find
 * their folder from the tag set on each button. setFolders replaces the list with a copy but does
 * not redraw; new folders appear once notifyDataSetChanged is called on the adapter.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import park.hotm.email.app.R;

import ru.pelraro.data.entities.MailBoxFolder;

/**
 * The rows of the folders list: the folder's name, with rename and delete buttons (which carry
 * the folder as tag) for the user's own folders.
 */
public class FoldersAdapter extends BaseAdapter {

    private final Context context;
    private final View.OnClickListener renameListener;
    private final View.OnClickListener deleteListener;
    private List<MailBoxFolder> folders = new ArrayList<>();

    public FoldersAdapter(Context context, View.OnClickListener renameListener, View.OnClickListener deleteListener) {
        this.context = context;
        this.renameListener = renameListener;
        this.deleteListener = deleteListener;
    }

    public List<MailBoxFolder> getFolders() {
        // Returns the adapter's own list, so changes made through it show on the next redraw.
        return folders;
    }

    public void setFolders(List<MailBoxFolder> folders) {
        this.folders = new ArrayList<>(folders);
    }

    @Override
    public int getCount() {
        return folders.size();
    }

    @Override
    public MailBoxFolder getItem(int position) {
        return folders.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the folder rather than the position.
        return folders.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.folder_settings_item, parent, false);
        MailBoxFolder folder = getItem(position);
        ((TextView) row.findViewById(R.id.folder_name)).setText(folder.getName(context));
        // One visibility value serves both buttons, so they are always shown or hidden together.
        int buttons = folder.isSystem() ? View.GONE : View.VISIBLE;
        View rename = row.findViewById(R.id.folder_rename);
        View delete = row.findViewById(R.id.folder_delete);
        rename.setVisibility(buttons);
        delete.setVisibility(buttons);
        // Tags and listeners are set on every bind, hidden buttons included, so a recycled row
        // never keeps the previous folder's tag.
        rename.setTag(folder);
        delete.setTag(folder);
        rename.setOnClickListener(renameListener);
        delete.setOnClickListener(deleteListener);
        return row;
    }
}
