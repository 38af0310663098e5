package ru.pelraro.ui;

import ru.pelraro.fragments.mailbox.ContactInfoFragment;

/**
 * The screen hosting a mail view: it hears what the view shows (the mail, or the notice of a
 * protected folder), keeps its own parts in step and opens what the view asks for.
 */
public interface MessageStateManager {

    void showMessage(String mailId);

    void showAccessDenied(String mailId);

    void onMessageLoaded(String mailId);

    /** The screen's menus and bars follow the shown mail again. */
    void updateState();

    /** Whether the push notice of the mail should go once the mail is shown. */
    boolean shouldClearNotification(String mailId);

    void openContactInfo(ContactInfoFragment.ContactInfo info);

    /** The height the screen's bars cover above the mail (less while scrolling up). */
    int getScrollRegionHeight(boolean isScrollUp);
}
