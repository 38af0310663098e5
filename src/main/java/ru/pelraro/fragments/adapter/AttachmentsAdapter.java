/*
 * Reuses the gallery tiles for attachments that are only viewed, not edited. The base class gets
 * no remove listener, so every remove button is hidden. Taps and long presses on a whole tile go
 * to the action listener with the tile's current adapter position.
 */
package ru.pelraro.fragments.adapter;

import android.content.Context;
import android.view.View;

import java.util.List;

/**
 * An attachment gallery whose tiles are tapped rather than edited (a mail's own files).
 */
public class AttachmentsAdapter extends AttachMoneyAdapter {

    public interface OnItemActionListener {
        void onItemClick(int index);

        void onItemLongClick(int index);
    }

    private final OnItemActionListener actionListener;

    public AttachmentsAdapter(Context context, List<? extends AttachmentItem> attachments, String login,
                              OnItemActionListener actionListener, AttachmentRemoveListener removeListener) {
        // The login and removeListener arguments are not stored. Passing null here is what hides
        // the remove buttons.
        super(context, attachments, null);
        this.actionListener = actionListener;
    }

    @Override
    public void onBindViewHolder(final Holder holder, int position) {
        super.onBindViewHolder(holder, position);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The position is read when the tap happens, so it reflects inserts and removals
                // made since the bind.
                actionListener.onItemClick(holder.getAdapterPosition());
            }
        });
        holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                actionListener.onItemLongClick(holder.getAdapterPosition());
                // Returning true consumes the long press, so no click follows it.
                return true;
            }
        });
    }
}
