/*
 * Runs on the "DATABASE" executor with an AdvertisingContentInfo as its parameter. Only the info's
 * location is used to pick rows; its type and participants are not read.
 */
package ru.pelraro.data.cmd.database;

import android.content.Context;

import java.sql.SQLException;
import java.util.List;

import ru.pelraro.data.cmd.server.AdvertisingContentResult;
import ru.pelraro.data.entities.AdvertisingParameters;
import ru.pelraro.data.entities.BannersContent;
import ru.pelraro.mailbox.cmd.CodeExecutor;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.ExecutorSelector;
import ru.pelraro.mailbox.content.MailContentProvider;

/**
 * The banners stored for a place with the stored ads parameters; null when none are stored (only
 * banners are stored). A store that cannot be read fails the command.
 */
public class LoadStoredAdsContentCommand extends Command<AdvertisingContentInfo, AdvertisingContentResult> {

    private final Context context;

    public LoadStoredAdsContentCommand(Context context, AdvertisingContentInfo info) {
        super(info);
        this.context = context;
    }

    @Override
    protected CodeExecutor selectCodeExecutor(ExecutorSelector selector) {
        return selector.getExecutor("DATABASE");
    }

    @Override
    protected AdvertisingContentResult onExecute(ExecutorSelector selector) {
        try {
            List<BannersContent> contents = MailContentProvider.getAdvertisingContentDao(context)
                    .queryForEq("location", getParams().getLocation());
            if (contents.isEmpty()) {
                // Returns before the parameters table is read, so no parameters come back without
                // banners.
                return null;
            }
            List<AdvertisingParameters> parameters = MailContentProvider.<AdvertisingParameters, Integer>getDao(context,
                    AdvertisingParameters.class).queryForAll();
            // Only the first parameters row is used. For example, two stored banners and an empty
            // parameters table give a result with those two banners and null parameters.
            return new AdvertisingContentResult(contents, parameters.isEmpty() ? null : parameters.get(0));
        } catch (SQLException e) {
            // Unlike the commands that return a CommonResponse, this command throws the error,
            // wrapped in an IllegalStateException.
            throw new IllegalStateException(e);
        }
    }
}
