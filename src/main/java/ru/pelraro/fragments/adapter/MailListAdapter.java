/*
 * Binds a mail list to rows of the mail_list_item layout. setItems replaces the whole list and
 * asks the list view to redraw. getView reuses a recycled row when one is given, so it sets every
 * field on each call (subject text and weight, sender visibility, unread mark) to clear what the
 * previous mail left.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import park.hotm.email.app.R;
import ru.pelraro.data.entities.MailMessage;
import ru.pelraro.logic.content.MailListItem;

/**
 * The rows of a mail list: a mail's sender, when known, and subject, in bold while it is unread,
 * with a mark for unread.
 */
public class MailListAdapter extends BaseAdapter {

    /** Told when a mail of the list is to be opened (its id). */
    public interface Listener {
        void openMail(String arguments);
    }

    private final LayoutInflater inflater;
    private final Context context;
    /**
     * Starts empty, so getCount is 0 before setItems; setItems keeps the list it is given rather
     * than a copy.
     */
    private List<MailListItem<?>> items = new ArrayList<>();

    public MailListAdapter(Context context) {
        this.context = context;
        this.inflater = LayoutInflater.from(context);
    }

    public void setItems(List<MailListItem<?>> items) {
        this.items = items;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public MailListItem<?> getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Ids are positions, so they change whenever the list is replaced.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : inflater.inflate(R.layout.mail_list_item, parent, false);
        // getView expects every item to be a MailMessage.
        MailMessage mail = (MailMessage) getItem(position);
        TextView subject = (TextView) row.findViewById(R.id.subject);
        // A null or empty subject shows the no_subject text instead.
        subject.setText(TextUtils.isEmpty(mail.getSubject()) ? context.getString(R.string.no_subject) : mail.getSubject());
        subject.setTypeface(null, mail.isUnread() ? Typeface.BOLD : Typeface.NORMAL);
        TextView sender = (TextView) row.findViewById(R.id.sender);
        sender.setText(mail.getFrom());
        // GONE removes an empty sender's space. INVISIBLE on the unread mark keeps its space, so
        // read and unread rows lay out alike.
        sender.setVisibility(TextUtils.isEmpty(mail.getFrom()) ? View.GONE : View.VISIBLE);
        row.findViewById(R.id.unread_mark).setVisibility(mail.isUnread() ? View.VISIBLE : View.INVISIBLE);
        return row;
    }
}
