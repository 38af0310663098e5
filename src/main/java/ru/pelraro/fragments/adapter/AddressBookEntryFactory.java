/*
 * Builds an address-book entry over all the source's addresses. When text was typed, it also
 * starts filtering the entry by that text.
 */
package ru.pelraro.fragments.adapter;

import android.app.Activity;

import ru.pelraro.fragments.ContactsSource;
import ru.pelraro.mailbox.addressbook.AddressBookEntry;

/**
 * Makes an address field's suggestions from the contacts source.
 */
public final class AddressBookEntryFactory {

    private AddressBookEntryFactory() {
    }

    public static AddressBookEntry create(Activity activity, ContactsSource source, String typed) {
        AddressBookEntry entry = new AddressBookEntry(activity, source.getAddresses());
        if (typed != null && !typed.isEmpty()) {
            // Null or empty text skips filtering and leaves all addresses. Filter.filter runs
            // asynchronously, so results may arrive after create returns.
            entry.getFilter().filter(typed);
        }
        return entry;
    }
}
