package ru.pelraro.fragments.mailbox;

/**
 * Marks that the mail view saved its state, so the scroll position the web view restores by
 * itself is not overridden; restore clears the mark.
 */
public class ScrollRestorer {

    private boolean saved;

    public void save() {
        saved = true;
    }

    public void restore() {
        saved = false;
    }
}
