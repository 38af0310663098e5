package ru.pelraro.mailbox.content.pushfilters;

/**
 * A push filter for one item (a social network, a service or a folder) of an account.
 */
public interface PushFilterItem extends PushFilter {

    String getAccount();

    Long getItemId();
}
