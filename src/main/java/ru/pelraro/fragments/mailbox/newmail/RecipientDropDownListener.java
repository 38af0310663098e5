package ru.pelraro.fragments.mailbox.newmail;

/**
 * Told when a suggested address was picked in a field: the compose screen scrolls that field
 * into view again.
 */
public class RecipientDropDownListener {
    private final NewMailFragment fragment;

    public RecipientDropDownListener(NewMailFragment fragment) {
        this.fragment = fragment;
    }

    public void onRecipientPicked(CompoundLetterView field) {
        if (fragment.isAdded()) {
            fragment.onScrollRequested(field);
        }
    }
}
