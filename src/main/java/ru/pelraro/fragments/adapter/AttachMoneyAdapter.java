package ru.pelraro.fragments.adapter;

/**
 * The money transfers in a mail's attachment list.
 */
public final class AttachMoneyAdapter {

    private AttachMoneyAdapter() {
    }

    /** Told when the user asks to cancel the transfer at a position of the list. */
    public interface AttachmentRemoveListener {
        void onRemove(int position);
    }
}
