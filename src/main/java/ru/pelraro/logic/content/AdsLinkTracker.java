package ru.pelraro.logic.content;

/**
 * Follows an ad's link through its tracking address and opens where it leads (an app or a page).
 */
public interface AdsLinkTracker {

    AdsLinkTracker setLinkSource(String linkSource);

    AdsLinkTracker setLinkTarget(String linkTarget);

    /**
     * @param packageName the app the link belongs to, or null
     */
    AdsLinkTracker track(String packageName);
}
