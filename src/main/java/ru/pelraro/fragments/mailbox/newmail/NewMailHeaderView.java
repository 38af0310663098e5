/*
 * Keeps the ids of its To, Cc, Bcc, combined Cc/Bcc and divider children, set by the setters, plus
 * one flag for whether the separate Cc and Bcc rows show. The ids must be set before apply or
 * setCcBccVisible, since both look the rows up by id when called. apply wires the combined row and
 * then reapplies the flag, so a state chosen before the children existed still takes effect.
 */
package ru.pelraro.fragments.mailbox.newmail;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The recipient rows of the compose screen. Until Cc/Bcc is opened, one combined "Cc, Bcc" row
 * stands for both; focusing it shows the Cc and Bcc rows instead.
 */
public class NewMailHeaderView extends LinearLayout {
    private int toFieldId;
    private int copyFieldId;
    private int blindCopyFieldId;
    private int copyBlindCopyFieldId;
    private int dividerId;
    private boolean ccBccVisible;

    public NewMailHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
    }

    public void setToFieldId(int id) {
        toFieldId = id;
    }

    public void setCopyFieldId(int id) {
        copyFieldId = id;
    }

    public void setBlindCopyFieldId(int id) {
        blindCopyFieldId = id;
    }

    public void setCopyBlindCopyFieldId(int id) {
        copyBlindCopyFieldId = id;
    }

    public void setDividerId(int id) {
        dividerId = id;
    }

    public void apply() {
        View combined = findViewById(copyBlindCopyFieldId);
        if (combined instanceof CompoundLetterView) {
            ((CompoundLetterView) combined).getInputView().setOnFocusChangeListener(new OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        setCcBccVisible(true);
                        // Focus moves to Cc at once, since the combined row itself turns GONE.
                        findViewById(copyFieldId).requestFocus();
                    }
                }
            });
        }
        setCcBccVisible(ccBccVisible);
    }

    public void setCcBccVisible(boolean visible) {
        ccBccVisible = visible;
        show(copyFieldId, visible);
        show(blindCopyFieldId, visible);
        show(dividerId, visible);
        show(copyBlindCopyFieldId, !visible);
    }

    private void show(int id, boolean visible) {
        // An id that is not found, such as one never set, is skipped.
        View view = findViewById(id);
        if (view != null) {
            view.setVisibility(visible ? VISIBLE : GONE);
        }
    }

    public boolean isCcBccVisible() {
        return ccBccVisible;
    }
}
