/*
 * Builds one message bar the first time show is called and adds it at the bottom of the container;
 * later requests reuse the same three views. Each show rewrites the text, the action button and
 * its click handler, cancels the previous hide timer and starts a new one. Tapping the action
 * hides the bar, then runs the request's action.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.pelraro.fragments.mailbox.MailboxAccessRequest;

/**
 * Shows requests as a message bar at the bottom of a container (the design library's snackbar is
 * not in the build): the message and, when the request has one, its action button. A new request
 * replaces the shown one; the bar goes after a while.
 */
public class SnackbarUpdater {
    /**
     * Milliseconds before the bar hides itself, counted from the latest show.
     */
    private static final int DURATION_MS = 2750;

    private final ViewGroup container;
    private final Context context;
    private LinearLayout bar;
    private TextView messageView;
    private TextView actionView;
    private Runnable hideTask;

    public SnackbarUpdater(ViewGroup container, LayoutInflater inflater, Context context) {
        this.container = container;
        this.context = context;
    }

    public void show(final MailboxAccessRequest request) {
        // Created only once, so the container never gets more than one bar.
        if (bar == null) {
            bar = new LinearLayout(context);
            bar.setBackgroundColor(0xFF323232);
            messageView = new TextView(context);
            messageView.setTextColor(0xFFFFFFFF);
            actionView = new TextView(context);
            actionView.setTextColor(0xFFFFC107);
            // A width of zero with weight 1 makes the message take all the room left beside the
            // action button.
            bar.addView(messageView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            bar.addView(actionView);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
            container.addView(bar, params);
        }
        messageView.setText(request.getMessage());
        actionView.setText(request.getActionText());
        // A request with no action text gets no button, and only the message shows.
        actionView.setVisibility(request.getActionText() == null ? View.GONE : View.VISIBLE);
        actionView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bar.setVisibility(View.GONE);
                if (request.getAction() != null) {
                    request.getAction().onClick(v);
                }
            }
        });
        bar.setVisibility(View.VISIBLE);
        final LinearLayout shown = bar;
        // Cancels the previous request's timer so it cannot hide the bar early while this request
        // is shown.
        bar.removeCallbacks(hideTask);
        hideTask = new Runnable() {
            @Override
            public void run() {
                // Hides only if the bar still shows this request's message. A newer request with
                // different text keeps the bar up until its own timer runs out.
                if (android.text.TextUtils.equals(messageView.getText(), request.getMessage())) {
                    shown.setVisibility(View.GONE);
                }
            }
        };
        bar.postDelayed(hideTask, DURATION_MS);
    }

    /** The message shown now, or null. */
    public CharSequence getShownMessage() {
        // Also null after the timer or a tap on the action has hidden the bar.
        return bar != null && bar.getVisibility() == View.VISIBLE ? messageView.getText() : null;
    }
}
