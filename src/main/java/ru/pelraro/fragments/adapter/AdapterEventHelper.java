/*
 * Shows a list of reply texts in a RecyclerView, one plain TextView per text, and passes the
 * tapped text to the listener. The constructor copies the list, so later changes to the caller's
 * list never reach the adapter.
 */
package ru.pelraro.fragments.adapter;

import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * The suggested replies under a mail, one button each; a tap hands the reply's text on.
 */
public class AdapterEventHelper extends RecyclerView.Adapter<AdapterEventHelper.ReplyHolder> {

    /** Told which suggested reply was tapped. */
    public interface Listener {
        void onSmartReplyClick(String suggestionText);
    }

    private final List<String> replies;
    private final Listener listener;

    public AdapterEventHelper(List<String> replies, Listener listener) {
        // No method changes this copy, so the item count stays fixed for the adapter's whole life.
        this.replies = new ArrayList<>(replies);
        this.listener = listener;
    }

    @Override
    public ReplyHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The TextView is created in code, not inflated, so it carries no layout or style from a
        // resource.
        return new ReplyHolder(new TextView(parent.getContext()));
    }

    @Override
    public void onBindViewHolder(ReplyHolder holder, int position) {
        // The click listener captures this final local, so a tap reports the text bound at that
        // time and does not read the list again.
        final String reply = replies.get(position);
        holder.text.setText(reply);
        holder.text.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(android.view.View v) {
                listener.onSmartReplyClick(reply);
            }
        });
    }

    @Override
    public int getItemCount() {
        return replies.size();
    }

    static class ReplyHolder extends RecyclerView.ViewHolder {
        final TextView text;

        ReplyHolder(TextView view) {
            super(view);
            text = view;
        }
    }
}
