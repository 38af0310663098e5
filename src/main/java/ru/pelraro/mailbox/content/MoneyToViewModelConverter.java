/*
 * Wraps each money attachment in a compose screen item, one item per entry in the collection's
 * iteration order; an empty collection gives an empty list.
 */
package ru.pelraro.mailbox.content;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Money attachments as compose screen items.
 */
public final class MoneyToViewModelConverter {

    private MoneyToViewModelConverter() {
    }

    public static List<MailAttacheMoney> convert(Collection<AttachMoney> money) {
        List<MailAttacheMoney> items = new ArrayList<>();
        for (AttachMoney entry : money) {
            items.add(new MailAttacheMoney(entry));
        }
        return items;
    }
}
