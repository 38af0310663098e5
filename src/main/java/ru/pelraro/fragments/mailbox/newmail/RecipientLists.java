/*
 * Groups the three recipient lists for validation and keeps the lists it is given rather than
 * copies, so later changes to them show through.
 */
package ru.pelraro.fragments.mailbox.newmail;

import java.util.List;

import ru.pelraro.utils.address.AddressItem;

/**
 * The recipients of the compose fields, checked by the recipient and address validators.
 */
public class RecipientLists implements EmailAddressGroup {
    private final List<AddressItem> to;
    private final List<AddressItem> cc;
    private final List<AddressItem> bcc;

    public RecipientLists(List<AddressItem> to, List<AddressItem> cc, List<AddressItem> bcc) {
        this.to = to;
        this.cc = cc;
        this.bcc = bcc;
    }

    @Override
    public List<AddressItem> getTo() {
        return to;
    }

    @Override
    public List<AddressItem> getCc() {
        return cc;
    }

    @Override
    public List<AddressItem> getBcc() {
        return bcc;
    }

    public boolean isEmpty() {
        // Every list must be non-null; empty means no address in any of the three.
        return to.isEmpty() && cc.isEmpty() && bcc.isEmpty();
    }
}
