package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import park.hotm.email.app.R;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.MailAttacheMoney;

/**
 * The attachment list of a mail: files (a tap opens them, the action button offers saving,
 * sharing and opening) and money transfers (their button cancels them). Each item view is tagged
 * with its item.
 */
public class AttachmentsAdapter extends RecyclerView.Adapter<AttachmentsAdapter.ItemHolder> {

    /** What the mail view does with a file of the list. */
    public interface OnItemActionListener {
        void onAttachClick(int position);

        void onAttachActionsClick(int position);
    }

    private final Context context;
    private final OnItemActionListener listener;
    private final AttachMoneyAdapter.AttachmentRemoveListener moneyListener;
    private final List<Object> items = new ArrayList<>();

    public AttachmentsAdapter(Context context, List<?> items, String account, OnItemActionListener listener,
                              AttachMoneyAdapter.AttachmentRemoveListener moneyListener) {
        this.context = context;
        this.listener = listener;
        this.moneyListener = moneyListener;
        this.items.addAll(items);
    }

    public Object getItem(int position) {
        return items.get(position);
    }

    public void setItems(List<?> newItems) {
        items.clear();
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public ItemHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ItemHolder(LayoutInflater.from(context).inflate(R.layout.mailview_attachment_item, parent, false));
    }

    @Override
    public void onBindViewHolder(final ItemHolder holder, int position) {
        Object item = items.get(position);
        holder.itemView.setTag(item);
        if (item instanceof MailAttacheMoney) {
            holder.name.setText(((MailAttacheMoney) item).getAmount());
            holder.action.setText(R.string.mailview_attach_money_cancel);
            holder.action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    moneyListener.onRemove(holder.getAdapterPosition());
                }
            });
            holder.itemView.setOnClickListener(null);
        } else {
            holder.name.setText(((AttachInformation) item).getFullName());
            holder.action.setText(R.string.mailview_attach_actions);
            holder.action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onAttachActionsClick(holder.getAdapterPosition());
                }
            });
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    listener.onAttachClick(holder.getAdapterPosition());
                }
            });
        }
    }

    static class ItemHolder extends RecyclerView.ViewHolder {
        final ImageView thumbnail;
        final TextView name;
        final TextView action;

        ItemHolder(View view) {
            super(view);
            thumbnail = (ImageView) view.findViewById(R.id.attachment_thumbnail);
            name = (TextView) view.findViewById(R.id.attachment_name);
            action = (TextView) view.findViewById(R.id.attachment_actions);
        }
    }
}
