package ru.pelraro.view.letterview;

import android.view.View;

/**
 * A field of mail addresses that hands the focus on to the next field when its input is done.
 */
public interface EditableLetterView {

    void setFocusNextListener(FocusNextListener listener);

    interface FocusNextListener {
        void onFocusNext(View parentView);
    }
}
