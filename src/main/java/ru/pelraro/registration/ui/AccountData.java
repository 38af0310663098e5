/*
 * Carries the registration form's values from the fragment to later steps. It goes into the
 * "account_data" intent extra, which requires it to be Serializable. Name and address are fixed
 * once built, while password and phone can still be set.
 */
package ru.pelraro.registration.ui;

import java.io.Serializable;

/**
 * What the registration form collected for the new account.
 */
public class AccountData implements Serializable {
    /**
     * Fixed stream id: changing it makes instances serialized earlier fail to deserialize.
     */
    private static final long serialVersionUID = -4017339455711187853L;

    private final String firstName;
    private final String lastName;
    private final String email;
    private String password;
    private String phone;

    public AccountData(String firstName, String lastName, String email, String password) {
        this.firstName = firstName;
        this.lastName = lastName;
        this.email = email;
        this.password = password;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getEmail() {
        return email;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
