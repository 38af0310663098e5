package ru.pelraro.logic.content;

/**
 * How list models reach content: through a data manager, on behalf of an access holder.
 */
public interface ContentAccessor {

    AccessHolder getAccessHolder();

    DataManager getDataManager();
}
