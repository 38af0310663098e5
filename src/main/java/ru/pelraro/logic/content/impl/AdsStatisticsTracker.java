/*
 * Wraps the list of ad statistics it was built with in an AdsTrackingCommand and hands it to the
 * base tracker's runCommand, returning itself so calls can be chained.
 */
package ru.pelraro.logic.content.impl;

import android.content.Context;

import java.util.List;
import java.util.concurrent.ExecutorService;

import ru.pelraro.data.entities.AdsStatistic;
import ru.pelraro.logic.cmd.AdsTrackingCommand;
import ru.pelraro.mailbox.cmd.ExecutorSelector;

/**
 * Sends the given tracking calls of ads (such as their shows) with the ones still waiting.
 */
public class AdsStatisticsTracker extends AdsManagerImpl.AbstractAdsTrackerImpl<AdsStatisticsTracker> {

    private final List<AdsStatistic> statistics;

    public AdsStatisticsTracker(Context context, CommonDataManager dataManager, ExecutorService executor,
            ExecutorSelector selector, List<AdsStatistic> statistics) {
        super(context, dataManager, executor, selector);
        this.statistics = statistics;
    }

    @Override
    public AdsStatisticsTracker track() {
        // Builds a new command from the same list on each call of track.
        runCommand(new AdsTrackingCommand(getContext(), statistics));
        return thisImpl();
    }
}
