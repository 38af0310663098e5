package ru.pelraro.fragments.mailbox;

import android.support.v7.widget.DefaultItemAnimator;

/**
 * Animates the attachment list of a mail; changed items are redrawn in place, without a
 * cross-fade.
 */
public class AttachmentItemAnimator extends DefaultItemAnimator {

    public AttachmentItemAnimator() {
        setSupportsChangeAnimations(false);
    }
}
