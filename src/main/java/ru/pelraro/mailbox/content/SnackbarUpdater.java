package ru.pelraro.mailbox.content;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import park.hotm.email.app.R;
import ru.pelraro.fragments.mailbox.MailboxAccessRequest;

/**
 * Shows access requests as a message bar at the bottom of a container (the design library's
 * snackbar is not in the build); a new request replaces the shown one.
 */
public class SnackbarUpdater {

    private final ViewGroup container;
    private final LayoutInflater inflater;
    private final Context context;
    private TextView bar;

    public SnackbarUpdater(ViewGroup container, LayoutInflater inflater, Context context) {
        this.container = container;
        this.inflater = inflater;
        this.context = context;
    }

    public void show(MailboxAccessRequest request) {
        if (bar == null) {
            bar = (TextView) inflater.inflate(R.layout.snackbar, container, false);
            container.addView(bar);
        }
        bar.setText(context.getString(request.getMessageRes()));
        bar.setVisibility(View.VISIBLE);
    }
}
