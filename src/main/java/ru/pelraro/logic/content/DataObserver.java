package ru.pelraro.logic.content;

import ru.pelraro.data.dao.ResourceObserver;

/**
 * An observer of the data manager's content, told when content of its types changes.
 */
public abstract class DataObserver extends ResourceObserver {

    public DataObserver(String... contentTypes) {
        super(contentTypes);
    }
}
