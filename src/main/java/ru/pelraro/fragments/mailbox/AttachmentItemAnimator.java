package ru.pelraro.fragments.mailbox;

import android.support.v7.widget.DefaultItemAnimator;

/**
 * Animates attachment tiles coming and going; a changed tile is not cross-faded.
 */
public class AttachmentItemAnimator extends DefaultItemAnimator {

    public AttachmentItemAnimator() {
        setSupportsChangeAnimations(false);
    }
}
