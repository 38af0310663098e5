package ru.pelraro.fragments.adapter;

/**
 * Told when an ad's holder got its ad.
 */
public interface AdViewHolderCallback<H> {

    void onBind(H holder);
}
