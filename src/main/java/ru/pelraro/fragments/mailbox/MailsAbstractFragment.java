package ru.pelraro.fragments.mailbox;

import android.support.v4.app.Fragment;

/**
 * A mail list of the main screen, told of the screen's folder, drawer and back button.
 */
public abstract class MailsAbstractFragment extends Fragment {

    /** The current folder changed: the list shows the new one. */
    public abstract void onFolderChanged();

    /** Sets the toolbar up for the list. */
    public abstract void updateActionBar();

    /**
     * @return whether the list used the press
     */
    public boolean onBackPressed() {
        return false;
    }

    public void onDrawerOpened() {
    }
}
