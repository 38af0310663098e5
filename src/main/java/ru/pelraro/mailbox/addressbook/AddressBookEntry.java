package ru.pelraro.mailbox.addressbook;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.List;

/**
 * The suggestions of one address field: the known addresses, filtered by what is typed. An
 * address picked from the address book is added so later suggestions include it.
 */
public class AddressBookEntry extends ArrayAdapter<String> {

    public AddressBookEntry(Context context, List<String> addresses) {
        super(context, android.R.layout.simple_dropdown_item_1line);
        setAddresses(addresses);
    }

    public void setAddresses(List<String> addresses) {
        clear();
        addAll(addresses);
    }

    /** The suggestions become the addresses of a list ("a@b.c, Name <d@e.f>"). */
    public void setAddresses(String addresses) {
        List<String> emails = new java.util.ArrayList<>();
        for (ru.pelraro.utils.address.AddressItem item : ru.pelraro.utils.address.AddressParser.parse(addresses)) {
            emails.add(item.getEmail());
        }
        setAddresses(emails);
    }

    public void addContact(String email) {
        if (getPosition(email) < 0) {
            add(email);
        }
    }
}
