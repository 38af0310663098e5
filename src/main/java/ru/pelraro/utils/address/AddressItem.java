package ru.pelraro.utils.address;

import android.text.TextUtils;

import java.io.Serializable;

/**
 * One mail address with an optional display name; toString gives the form AddressParser reads
 * back ("Name <email>" or the bare email).
 */
public class AddressItem implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String email;
    private final String name;

    public AddressItem(String email, String name) {
        this.email = email;
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public String getName() {
        return name;
    }

    @Override
    public String toString() {
        if (TextUtils.isEmpty(name) || name.equals(email)) {
            return email;
        }
        return "\"" + name.replace("\"", "") + "\" <" + email + ">";
    }
}
