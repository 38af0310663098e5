package ru.pelraro.mailbox.content;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Turns a mail's money transfers into the items of its attachment list.
 */
public final class MoneyToViewModelConverter {

    private MoneyToViewModelConverter() {
    }

    public static List<MailAttacheMoney> convert(Collection<AttachMoney> money) {
        List<MailAttacheMoney> items = new ArrayList<>();
        if (money != null) {
            for (AttachMoney transfer : money) {
                items.add(new MailAttacheMoney(transfer));
            }
        }
        return items;
    }
}
