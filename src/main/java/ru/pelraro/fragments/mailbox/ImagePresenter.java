package ru.pelraro.fragments.mailbox;

import android.os.Parcelable;

/**
 * Decides whether a mail's pictures show and offers the "show images" bar when they are held
 * back; its state outlives the screen.
 */
public interface ImagePresenter {

    void showImages();

    void resume();

    void release();

    Parcelable getState();

    void restoreState(MailViewImagePresenterImpl.State state);
}
