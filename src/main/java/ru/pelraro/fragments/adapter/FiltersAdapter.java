/*
 * Binds each filter to a row with a summary line and edit and delete buttons. The summary fills
 * one of two string templates, chosen by threadSetting, with the filter's condition and folder. A
 * disabled filter gets an extra word appended. The three click listeners come in through setters
 * and are shared by every row, and they are attached on each bind.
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

import ru.pelraro.data.entities.Filter;

/**
 * The rows of the filters list: what a filter does (for threads too while the account groups
 * mails into threads) and whether it is off, with edit and delete buttons. The row's text, edit
 * and delete buttons carry their Filter as tag.
 */
public class FiltersAdapter extends BaseAdapter {

    private final Context context;
    private final List<Filter> filters = new ArrayList<>();
    /**
     * Read only when rows are bound and not followed by a redraw, so a change shows once the rows
     * are bound again.
     */
    private boolean threadSetting;
    private View.OnClickListener onFilterClickListener;
    private View.OnClickListener onEditClickListener;
    private View.OnClickListener onDeleteClickListener;

    public FiltersAdapter(Context context) {
        this.context = context;
    }

    public void setThreadSetting(boolean threadSetting) {
        this.threadSetting = threadSetting;
    }

    public void setOnFilterClickListener(View.OnClickListener listener) {
        onFilterClickListener = listener;
    }

    public void setOnEditClickListener(View.OnClickListener listener) {
        onEditClickListener = listener;
    }

    public void setOnDeleteClickListener(View.OnClickListener listener) {
        onDeleteClickListener = listener;
    }

    /**
     * Copies the given list into the adapter's own and redraws. Later changes to the caller's list
     * have no effect.
     */
    public void setFilters(List<Filter> newFilters) {
        filters.clear();
        filters.addAll(newFilters);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return filters.size();
    }

    @Override
    public Filter getItem(int position) {
        return filters.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids come from the filter rather than the position, so an id follows its filter when rows
        // shift.
        return filters.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : LayoutInflater.from(context).inflate(R.layout.filter_item, parent, false);
        Filter filter = getItem(position);
        TextView info = (TextView) row.findViewById(R.id.filter_info);
        // The condition is passed first and the folder second, and each template decides where
        // each appears in the text.
        String text = context.getString(threadSetting ? R.string.filter_summary_threads : R.string.filter_summary,
                filter.getCondition(), filter.getFolder());
        // Example: for a disabled filter, a summary S becomes S, a space, then the filter_off
        // string.
        info.setText(filter.isEnabled() ? text : text + " " + context.getString(R.string.filter_off));
        info.setTag(filter);
        row.findViewById(R.id.filter_edit).setTag(filter);
        row.findViewById(R.id.filter_delete).setTag(filter);
        // Listeners are set again on every bind, so one given after rows were drawn reaches them
        // once they are rebound. A null listener leaves the view with no handler.
        row.setOnClickListener(onFilterClickListener);
        row.findViewById(R.id.filter_edit).setOnClickListener(onEditClickListener);
        row.findViewById(R.id.filter_delete).setOnClickListener(onDeleteClickListener);
        return row;
    }
}
