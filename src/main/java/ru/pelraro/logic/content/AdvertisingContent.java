package ru.pelraro.logic.content;

/**
 * Advertising content loaded for a place in the program (banners, interstitials).
 *
 * @param <T> what the content holds
 */
public interface AdvertisingContent<T> {

    Advertising.Type getType();
}
