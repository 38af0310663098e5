/*
 * Holds an account and the ids of the mails whose notices are to be cleared; instances come only
 * from Builder, because the constructor is private.
 */
package ru.pelraro.util.push;

/**
 * Which notices of new mails to take away: an account's, for the given mails.
 */
public class ClearNotificationParams {

    private final String account;
    private final String[] messageIds;

    private ClearNotificationParams(String account, String[] messageIds) {
        this.account = account;
        this.messageIds = messageIds;
    }

    public String getAccount() {
        return account;
    }

    public String[] getMessageIds() {
        return messageIds;
    }

    public static class Builder {
        private final String account;
        /**
         * Starts as an empty array, so a build without setMessageIds clears nothing instead of
         * failing when the ids are iterated; the array is kept as given.
         */
        private String[] messageIds = new String[0];

        public Builder(String account) {
            this.account = account;
        }

        public Builder setMessageIds(String[] messageIds) {
            this.messageIds = messageIds;
            return this;
        }

        public ClearNotificationParams build() {
            return new ClearNotificationParams(account, messageIds);
        }
    }
}
