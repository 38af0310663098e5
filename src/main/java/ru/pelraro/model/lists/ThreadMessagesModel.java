/*
 * Pages a thread's messages with no reading logic of its own: the list observer's load does the
 * reading, and its content types decide when to read again.
 */
package ru.pelraro.model.lists;

import java.util.List;

import ru.pelraro.data.dao.ObservableContent;
import ru.pelraro.logic.content.ContentAccessor;
import ru.pelraro.model.observers.ListObserver;

/**
 * The messages of one thread, a page of them.
 */
public class ThreadMessagesModel<ID, T> extends ListModel<ID, List<T>> {

    public ThreadMessagesModel(ContentAccessor accessor, ObservableContent content, int pageSize, ID threadId,
            boolean resetUnreadFlag, ListObserver<ID, List<T>> observer) {
        super(accessor, content, pageSize, threadId, resetUnreadFlag, observer);
    }
}
