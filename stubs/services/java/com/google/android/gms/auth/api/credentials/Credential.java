/* Stand-in for Play services' Credential (see auth/api/Auth in this folder): a login and its password. */
package com.google.android.gms.auth.api.credentials;

/**
 * Keeps only an id and password, while Play services' Credential also carries a name, an account
 * type and a profile picture.
 */
public class Credential {

    private final String id;
    private final String password;

    private Credential(String id, String password) {
        this.id = id;
        this.password = password;
    }

    public String getId() {
        return id;
    }

    public String getPassword() {
        return password;
    }

    public static class Builder {
        private final String id;
        private String password;

        public Builder(String id) {
            this.id = id;
        }

        public Builder setPassword(String password) {
            this.password = password;
            return this;
        }

        public Credential build() {
            return new Credential(id, password);
        }
    }
}
