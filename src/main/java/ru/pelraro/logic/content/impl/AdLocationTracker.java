package ru.pelraro.logic.content.impl;

import android.content.Context;

import java.util.concurrent.ExecutorService;

import ru.pelraro.logic.content.Advertising;
import ru.pelraro.mailbox.cmd.ExecutorSelector;

/**
 * Sends the ads tracking waiting to be sent, once ads of a place were shown.
 */
public class AdLocationTracker extends AdsManagerImpl.AbstractAdsTrackerImpl<AdLocationTracker> {

    private final Advertising.Location location;

    public AdLocationTracker(Context context, CommonDataManager dataManager, Advertising.Location location,
            ExecutorService executor, ExecutorSelector selector) {
        super(context, dataManager, executor, selector);
        this.location = location;
    }

    public Advertising.Location getLocation() {
        return location;
    }
}
