package ru.pelraro.mailbox;

import ru.pelraro.data.entities.MailboxProfile;

/**
 * Told when the user picks an account (in the folders drawer).
 */
public interface AccountSelectionListener {
    void onAccountSelected(MailboxProfile profile);
}
