/*
 * Pairs one loader with the parameters that passed its TTL check; each createCallback call builds
 * a new ContentLoadCallback that reads both fields.
 */
package ru.pelraro.logic.content.impl;

import ru.pelraro.data.entities.AdvertisingParameters;
import ru.pelraro.logic.content.CallbackHolderBase;
import ru.pelraro.logic.content.DataManager;
import ru.pelraro.logic.content.impl.AdsManagerImpl.AdsContentLoader;

class ContentLoadCallbackProvider extends CallbackHolderBase<DataManager.AdvertisingContentCallback> {
    final AdsContentLoader loader;
    /**
     * Non-null here, since loadContent is reached only after isTtlValid, which rejects null.
     */
    final AdvertisingParameters parameters;

    ContentLoadCallbackProvider(AdsContentLoader adsContentLoader, AdvertisingParameters advertisingParameters) {
        this.loader = adsContentLoader;
        this.parameters = advertisingParameters;
    }

    @Override
    protected DataManager.AdvertisingContentCallback createCallback() {
        return new ContentLoadCallback(this);
    }
}
