package ru.pelraro.fragments.mailbox.newmail;

import ru.pelraro.utils.address.AddressItem;

/**
 * A recipient put into a CompoundLetterView; without a name the email is shown.
 */
public class RecipientEntry extends AddressItem {
    private static final long serialVersionUID = 1L;

    public RecipientEntry(String email) {
        this(email, null);
    }

    public RecipientEntry(String email, String name) {
        super(email, name);
    }
}
