package ru.pelraro.model.observers;

import java.sql.SQLException;

import ru.pelraro.logic.content.ContentAccessor;

/**
 * How a list model reads and watches its list: the page of items for the list's id, read from the
 * mail store on the database thread, and the content types whose changes make the model read again.
 *
 * @param <ID> what the list is of: a folder id, a thread id, a search
 * @param <T>  the page of items
 */
public abstract class ListObserver<ID, T> {

    private final String[] contentTypes;

    protected ListObserver(String... contentTypes) {
        this.contentTypes = contentTypes;
    }

    public String[] getContentTypes() {
        return contentTypes;
    }

    /**
     * Reads at most count items of the list with the given id, for the accessor's account.
     */
    public abstract T load(ContentAccessor accessor, ID id, int count) throws SQLException;
}
