package ru.pelraro.fragments.mailbox;

/**
 * Remembers that the shown mail's body was drawn (the page reported its height), so the view can
 * go back to that state after it was reset.
 */
public class ImageLoadingState {

    private boolean heightSet;

    public void markHeightSet() {
        heightSet = true;
    }

    public void reset() {
        heightSet = false;
    }

    public boolean hasSavedState() {
        return heightSet;
    }

    public MailViewFragment.State getSavedState() {
        return heightSet ? MailViewFragment.State.RENDERED : null;
    }
}
