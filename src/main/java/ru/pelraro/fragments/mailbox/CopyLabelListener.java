package ru.pelraro.fragments.mailbox;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.Toast;

/**
 * Copies a text of the mail view (subject, date, a link or an address) to the clipboard, on a long
 * press or when asked; with a toast text, the copy is confirmed.
 */
public class CopyLabelListener implements View.OnLongClickListener {

    private final int labelRes;
    private final String text;
    private final int toastRes;

    public CopyLabelListener(int labelRes, String text) {
        this(labelRes, text, 0);
    }

    public CopyLabelListener(int labelRes, String text, int toastRes) {
        this.labelRes = labelRes;
        this.text = text;
        this.toastRes = toastRes;
    }

    @Override
    public boolean onLongClick(View view) {
        copy(view.getContext());
        return true;
    }

    public void copy(Context context) {
        ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        clipboard.setPrimaryClip(ClipData.newPlainText(context.getString(labelRes), text));
        if (toastRes != 0) {
            Toast.makeText(context, toastRes, Toast.LENGTH_SHORT).show();
        }
    }
}
