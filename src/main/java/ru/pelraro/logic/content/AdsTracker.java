package ru.pelraro.logic.content;

/**
 * Sends the tracking of ads that were shown; the callback hears how it went.
 */
public interface AdsTracker<T extends AdsTracker<?>> {

    T setCallback(DataManager.CallbackHolder<DataManager.TrackingListener> callbackHolder);

    T track();
}
