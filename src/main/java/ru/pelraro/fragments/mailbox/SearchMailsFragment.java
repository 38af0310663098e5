package ru.pelraro.fragments.mailbox;

/**
 * The search among the mails.
 */
public final class SearchMailsFragment {

    private SearchMailsFragment() {
    }

    /** What the query is matched against. */
    public enum SearchType {
        FROM
    }
}
