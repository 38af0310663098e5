package ru.pelraro.data.dao;

import java.util.Arrays;
import java.util.Collection;

/**
 * Listens for changes of data of the given content types (MIME types of the mail store).
 */
public abstract class ResourceObserver {

    private final String[] mContentTypes;

    public ResourceObserver(String... contentTypes) {
        mContentTypes = contentTypes;
    }

    public abstract void onChanged();

    public void onInvalidated() {
    }

    /**
     * The data was dropped with its account; there is nothing to reload. Does nothing by default.
     */
    public void onCleanedUp() {
    }

    boolean isInterestedIn(Collection<String> contentTypes) {
        return contentTypes == null || !java.util.Collections.disjoint(contentTypes, Arrays.asList(mContentTypes));
    }
}
