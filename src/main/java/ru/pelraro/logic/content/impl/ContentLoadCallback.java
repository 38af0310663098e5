/*
 * Finishes a content load started by AdsContentLoader.loadContent, reading the loader and the
 * parameters from its provider. Both outcomes first reset the loader's loading flag, so a later
 * fetch can request again.
 */
package ru.pelraro.logic.content.impl;

import ru.pelraro.data.entities.AdvertisingBanner;
import ru.pelraro.data.entities.BannersContent;
import ru.pelraro.logic.content.Advertising;
import ru.pelraro.logic.content.AdvertisingContent;
import ru.pelraro.logic.content.DataManager;

class ContentLoadCallback implements DataManager.AdvertisingContentCallback {
    final ContentLoadCallbackProvider provider;

    ContentLoadCallback(ContentLoadCallbackProvider contentLoadCallbackProvider) {
        this.provider = contentLoadCallbackProvider;
    }

    @Override
    public void onError() {
        this.provider.loader.loading = false;
        this.provider.loader.notifyError();
    }

    @Override
    public void onSuccess(AdvertisingContent<?> advertisingContent) {
        this.provider.loader.loading = false;
        // Banners loaded with stale parameters are marked as expired
        if (advertisingContent.getType() == Advertising.Type.BANNERS && this.provider.loader.isParametersStale(this.provider.parameters) && this.provider.loader.interstitialEnabled) {
            // Expiry is set only when interstitials are also enabled in the ad config, and banners
            // are never marked unexpired here.
            for (AdvertisingBanner banner : ((BannersContent) advertisingContent).getBanners()) {
                banner.setExpired(true);
            }
        }
        if (this.provider.loader.isContentAllowed(advertisingContent)) {
            // Content is cached only if allowed, and notifySuccess clears it again when a listener
            // is set.
            this.provider.loader.cachedContent = advertisingContent;
            this.provider.loader.notifySuccess(advertisingContent);
        }
    }
}
