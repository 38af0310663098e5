package ru.pelraro.ui;

import android.view.View;

/**
 * A screen that shows a mail beside (or over) the mail list.
 */
public interface MailViewHost {
    boolean isMailViewVisible();

    void collapseFloatingMenu();

    void onMailPositionChanged(int currentMailIndex, int mailsCount);

    /** The view messages of the screen are shown against. */
    View getAnchorView();
}
