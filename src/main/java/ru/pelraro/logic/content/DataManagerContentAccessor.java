package ru.pelraro.logic.content;

/**
 * Content reached through the given data manager on behalf of the given holder.
 */
public class DataManagerContentAccessor implements ContentAccessor {
    private final AccessHolder accessHolder;
    private final DataManager dataManager;

    public DataManagerContentAccessor(AccessHolder accessHolder, DataManager dataManager) {
        this.accessHolder = accessHolder;
        this.dataManager = dataManager;
    }

    @Override
    public AccessHolder getAccessHolder() {
        return accessHolder;
    }

    @Override
    public DataManager getDataManager() {
        return dataManager;
    }
}
