package ru.pelraro.model.lists;

import java.sql.SQLException;

import ru.pelraro.data.dao.ObservableContent;
import ru.pelraro.logic.content.ContentAccessor;
import ru.pelraro.model.observers.ListObserver;

/**
 * A list of mails: a page of pageSize items of the list with the given id (a folder, a thread, a
 * search), read and watched as its list observer says.
 *
 * @param <ID> what the list is of
 * @param <T>  the page of items
 */
public class ListModel<ID, T> extends ContentModel<T> {

    private final int pageSize;
    private final ID id;
    private final ListObserver<ID, T> observer;

    /**
     * @param flag the caller's flag for the list (reset the unread mark of a folder, advertisement
     *             search results); nothing reads it yet
     */
    public ListModel(ContentAccessor accessor, ObservableContent content, int pageSize, ID id, boolean flag,
            ListObserver<ID, T> observer) {
        super(content, accessor, observer.getContentTypes());
        this.pageSize = pageSize;
        this.id = id;
        this.observer = observer;
    }

    @Override
    T read() throws SQLException {
        return observer.load(getAccessor(), id, pageSize);
    }
}
