package ru.pelraro.logic.pushfilters;

import android.content.Context;

import ru.pelraro.logic.content.impl.CommonDataManager;

/**
 * Edits the push notification filters of the data manager's accounts.
 */
public class PushFilterEditor {

    private final Context context;
    private final CommonDataManager dataManager;

    public PushFilterEditor(Context context, CommonDataManager dataManager) {
        this.context = context.getApplicationContext();
        this.dataManager = dataManager;
    }
}
