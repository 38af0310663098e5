/*
 * Builds its text and button in code, with no layout resource. bind can be called again to reuse
 * the same bar for another MailInfo.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Context;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import ru.pelraro.mailbox.content.MailInfo;

/**
 * A bar under a mail's body with a line of text and one button.
 */
public class MailInfoBar extends LinearLayout {

    private final TextView textView;
    private final Button actionButton;

    public MailInfoBar(Context context) {
        super(context);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        textView = new TextView(context);
        actionButton = new Button(context);
        // Zero width with weight 1 lets the text take the room the button leaves, so a long text
        // wraps instead of pushing the button out.
        addView(textView, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(actionButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
    }

    public void bind(MailInfo info, OnClickListener listener) {
        textView.setText(info.getText());
        actionButton.setText(info.getAction());
        // Each bind replaces the button's previous click listener.
        actionButton.setOnClickListener(listener);
    }
}
