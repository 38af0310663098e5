/*
 * Reloads a SettingsLoader whenever one of the watched content types changes. The two factories
 * choose what to watch: group rows only, or both group rows and per-item rows.
 */
package ru.pelraro.mailbox.content.pushfilters;

import ru.pelraro.fragments.settings.SettingsLoader;
import ru.pelraro.data.dao.ResourceObserver;

public class PushFilterChangedObserver extends ResourceObserver {

    private final SettingsLoader mLoader;

    public PushFilterChangedObserver(SettingsLoader loader, String... contentTypes) {
        super(contentTypes);
        mLoader = loader;
    }

    @Override
    public void onChanged() {
        mLoader.reload();
    }

    public static PushFilterChangedObserver createGroupFiltersChangeObserver(SettingsLoader loader) {
        return new PushFilterChangedObserver(loader, PushGroupFilterEntity.CONTENT_TYPE, PushGroupFilterEntity.CONTENT_ITEM_TYPE);
    }

    public static PushFilterChangedObserver createFiltersChangeObserver(SettingsLoader loader) {
        // Watches the item types as well as the group types, so a change to a single filter row
        // also triggers a reload.
        return new PushFilterChangedObserver(loader, PushGroupFilterEntity.CONTENT_TYPE, PushGroupFilterEntity.CONTENT_ITEM_TYPE, PushFilterEntity.CONTENT_TYPE,
                PushFilterEntity.CONTENT_ITEM_TYPE);
    }
}
