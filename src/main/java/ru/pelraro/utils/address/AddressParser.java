/*
 * Scans the text once, toggling a quote flag at every double quote, and cuts a part at each comma
 * or semicolon outside quotes. add trims each part and turns it into an item.
 */
package ru.pelraro.utils.address;

import java.util.ArrayList;
import java.util.List;

/**
 * Splits an address list ("a@b.c, "Name" <d@e.f>; g@h.i") into items. Commas inside quotes do not
 * split; a part without angle brackets is the email itself.
 */
public final class AddressParser {

    private AddressParser() {
    }

    public static AddressItem[] parse(String text) {
        List<AddressItem> items = new ArrayList<>();
        if (text == null) {
            return new AddressItem[0];
        }
        StringBuilder part = new StringBuilder();
        boolean quoted = false;
        for (char c : text.toCharArray()) {
            if (c == '"') {
                // The quote itself stays in the part; an unbalanced quote keeps the rest of the
                // text in one part.
                quoted = !quoted;
            }
            if (!quoted && (c == ',' || c == ';')) {
                add(items, part.toString());
                part.setLength(0);
            } else {
                part.append(c);
            }
        }
        add(items, part.toString());
        return items.toArray(new AddressItem[0]);
    }

    private static void add(List<AddressItem> items, String part) {
        String text = part.trim();
        // Empty parts, as from ",," or a trailing comma, give no item.
        if (text.isEmpty()) {
            return;
        }
        int open = text.lastIndexOf('<');
        int close = text.lastIndexOf('>');
        if (open >= 0 && close > open) {
            String name = text.substring(0, open).trim().replace("\"", "").trim();
            String email = text.substring(open + 1, close).trim();
            items.add(new AddressItem(email, name.isEmpty() ? null : name));
        } else {
            items.add(new AddressItem(text, null));
        }
    }
}
