package ru.pelraro.mailbox.content;

import android.text.TextUtils;

/**
 * The sender's card that a mail carries in its meta data: "name;email;phone" (the name and
 * phone may be empty).
 */
public class MetaContact {

    private final String name;
    private final String email;
    private final String phone;

    private MetaContact(String name, String email, String phone) {
        this.name = name;
        this.email = email;
        this.phone = phone;
    }

    /**
     * The card, or null when the text holds no address.
     */
    public static MetaContact parse(String meta) {
        String[] parts = meta.split(";", -1);
        String email = parts.length > 1 ? parts[1].trim() : "";
        if (TextUtils.isEmpty(email)) {
            return null;
        }
        return new MetaContact(parts[0].trim(), email, parts.length > 2 ? parts[2].trim() : "");
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getPhone() {
        return phone;
    }
}
