/*
 * Builds a SendAnalyticsCommand over the AnalyticsStorage that Locator finds for the given
 * context, so all of its behavior comes from that superclass.
 */
package ru.pelraro.util.analytics.storage;

import android.content.Context;

import ru.pelraro.logic.analytics.AnalyticsStorage;
import ru.pelraro.logic.analytics.SendAnalyticsCommand;
import ru.pelraro.utils.Locator;

/**
 * The periodic flush of the program's analytics storage.
 */
public class FlushAnalyticsStorageCommand extends SendAnalyticsCommand {

    public FlushAnalyticsStorageCommand(Context context) {
        super(Locator.locate(context, AnalyticsStorage.class));
    }
}
