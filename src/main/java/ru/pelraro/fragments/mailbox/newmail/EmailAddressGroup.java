package ru.pelraro.fragments.mailbox.newmail;

import java.util.List;

import ru.pelraro.utils.address.AddressItem;

/**
 * The addresses of a mail's To, Cc and Bcc fields.
 */
public interface EmailAddressGroup {

    List<AddressItem> getTo();

    List<AddressItem> getCc();

    List<AddressItem> getBcc();
}
