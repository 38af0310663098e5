package ru.pelraro.fragments.mailbox;

import java.io.Serializable;

/**
 * The contact card of an address shown in a mail.
 */
public final class ContactInfoFragment {

    private ContactInfoFragment() {
    }

    /**
     * Who the card is for: the name, the address and the address as it stood in the mail.
     */
    public static class ContactInfo implements Serializable {
        private static final long serialVersionUID = 2284839187451377432L;
        private final String name;
        private final String email;
        private final String raw;

        public ContactInfo(String name, String email, String raw) {
            this.name = name;
            this.email = email;
            this.raw = raw;
        }

        public String getName() {
            return name;
        }

        public String getEmail() {
            return email;
        }

        public String getRaw() {
            return raw;
        }
    }
}
