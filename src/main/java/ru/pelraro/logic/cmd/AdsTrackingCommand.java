package ru.pelraro.logic.cmd;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import ru.pelraro.data.entities.AdsStatistic;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.ExecutorSelector;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.network.NetworkCommand;

/**
 * Sends the ads tracking: stores the given tracking calls, then calls every stored one and drops
 * those the server answered; the others wait for the next run. The result is the number sent.
 */
public class AdsTrackingCommand extends Command<List<AdsStatistic>, Integer> {

    private final Context context;

    public AdsTrackingCommand(Context context) {
        this(context, Collections.<AdsStatistic>emptyList());
    }

    public AdsTrackingCommand(Context context, List<AdsStatistic> statistics) {
        super(statistics);
        this.context = context;
    }

    @Override
    protected Integer onExecute(ExecutorSelector selector) {
        int sent = 0;
        try {
            Dao<AdsStatistic, Integer> dao = MailContentProvider.getAdvertisingBannerStatisticDao(context);
            for (AdsStatistic statistic : getParams()) {
                dao.create(statistic);
            }
            for (AdsStatistic statistic : dao.queryForAll()) {
                TrackAdsLinkCommand call = new TrackAdsLinkCommand(context, statistic.getUrl(), null, null);
                if (NetworkCommand.statusOK(call.execute(selector).getOrThrow())) {
                    dao.delete(statistic);
                    sent++;
                }
            }
        } catch (SQLException | java.util.concurrent.ExecutionException e) {
            throw new IllegalStateException(e);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return sent;
    }
}
