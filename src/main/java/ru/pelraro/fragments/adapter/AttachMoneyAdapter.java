/*
 * Keeps its own copy of attachment items and binds each one to a tile with a name line and a size
 * line. Both file types show their full name and a short formatted size. A money item shows its
 * amount, with a fixed label in place of a size. setAttachments replaces the copy and redraws
 * every tile. Positions from getAttachment and from remove taps refer to this copy, and the remove
 * button shows only when a listener was given.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import park.hotm.email.app.R;

import ru.pelraro.mailbox.content.MailAttacheEntry;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.MailAttacheMoney;

/**
 * The compose screen's attachment gallery: one tile a file (its name and size) or money transfer.
 * The tile's remove button reports its position to the remove listener, when there is one.
 */
public class AttachMoneyAdapter extends RecyclerView.Adapter<AttachMoneyAdapter.Holder> {

    public interface AttachmentRemoveListener {
        void onRemoveAttachment(int position);
    }

    public static class Holder extends RecyclerView.ViewHolder {
        final TextView name;
        final TextView size;
        final View remove;

        Holder(View view) {
            super(view);
            name = (TextView) view.findViewById(R.id.attach_name);
            size = (TextView) view.findViewById(R.id.attach_size);
            remove = view.findViewById(R.id.attach_remove);
        }
    }

    private final Context context;
    /**
     * A private copy: edits to the caller's list change no tile until setAttachments is called.
     */
    private final List<AttachmentItem> attachments = new ArrayList<>();
    private final AttachmentRemoveListener removeListener;

    public AttachMoneyAdapter(Context context, List<? extends AttachmentItem> attachments, AttachmentRemoveListener removeListener) {
        this.context = context;
        this.attachments.addAll(attachments);
        this.removeListener = removeListener;
    }

    public void setAttachments(List<? extends AttachmentItem> items) {
        attachments.clear();
        attachments.addAll(items);
        notifyDataSetChanged();
    }

    public AttachmentItem getAttachment(int position) {
        return attachments.get(position);
    }

    @Override
    public int getItemCount() {
        return attachments.size();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new Holder(LayoutInflater.from(context).inflate(R.layout.attach_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        AttachmentItem item = attachments.get(position);
        // An item of none of these three types keeps whatever text the recycled holder showed
        // last.
        if (item instanceof MailAttacheEntry) {
            MailAttacheEntry entry = (MailAttacheEntry) item;
            holder.name.setText(entry.getFullName());
            // formatShortFileSize turns the byte count into a short, rounded label with a unit,
            // formatted for the context's locale.
            holder.size.setText(android.text.format.Formatter.formatShortFileSize(context, entry.getFileSizeInBytes()));
        } else if (item instanceof AttachInformation) {
            AttachInformation attach = (AttachInformation) item;
            holder.name.setText(attach.getFullName());
            holder.size.setText(android.text.format.Formatter.formatShortFileSize(context, attach.getFileSizeInBytes()));
        } else if (item instanceof MailAttacheMoney) {
            holder.name.setText(((MailAttacheMoney) item).getAmount());
            holder.size.setText(R.string.attach_money);
        }
        holder.remove.setVisibility(removeListener != null ? View.VISIBLE : View.GONE);
        holder.remove.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read at tap time rather than captured at bind, so it stays
                // correct after items above are inserted or removed. NO_POSITION means the holder
                // has no item behind it, and the tap is dropped.
                int at = holder.getAdapterPosition();
                if (at != RecyclerView.NO_POSITION) {
                    removeListener.onRemoveAttachment(at);
                }
            }
        });
    }
}
