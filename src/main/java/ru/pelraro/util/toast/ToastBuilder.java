/*
 * Collects text, duration and the error flag through chained setters, and turns them into one
 * Toast only when show is called, so every setter must come before show.
 */
package ru.pelraro.util.toast;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.widget.Toast;

import park.hotm.email.app.R;

/**
 * Builds and shows a toast; an error toast shows its text in the error colour.
 */
public class ToastBuilder {

    private final Context context;
    private CharSequence text;
    /**
     * Short unless longDuration is called; nothing sets it back to short on the same builder.
     */
    private int duration = Toast.LENGTH_SHORT;
    private boolean error;

    private ToastBuilder(Context context) {
        this.context = context;
    }

    public static ToastBuilder from(Context context) {
        return new ToastBuilder(context);
    }

    public ToastBuilder error() {
        this.error = true;
        return this;
    }

    public ToastBuilder text(CharSequence text) {
        this.text = text;
        return this;
    }

    public ToastBuilder longDuration() {
        this.duration = Toast.LENGTH_LONG;
        return this;
    }

    public void show() {
        CharSequence shown = text;
        // The span covers the whole text, from 0 to its length. A null text skips colouring and
        // reaches makeText as it is.
        if (error && text != null) {
            SpannableString colored = new SpannableString(text);
            colored.setSpan(new ForegroundColorSpan(context.getResources().getColor(R.color.toast_error)),
                    0, colored.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            shown = colored;
        }
        Toast.makeText(context, shown, duration).show();
    }
}
