package ru.pelraro.logic.content.impl;

import ru.pelraro.logic.content.DataManager;

/**
 * Gives the observer factory the data manager its observers work with.
 */
public class ObserverFactoryHelper {
    private final DataManager dataManager;

    ObserverFactoryHelper(DataManager dataManager) {
        this.dataManager = dataManager;
    }

    public DataManager getDataManager() {
        return dataManager;
    }
}
