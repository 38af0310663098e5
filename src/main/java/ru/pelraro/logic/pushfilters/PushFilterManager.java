package ru.pelraro.logic.pushfilters;

import android.content.Context;

import java.sql.SQLException;

import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.pushfilters.PushGroupFilterEntity;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * Reads the push filter groups from the mail store.
 */
@LogConfig(logLevel = Level.D, logTag = "PushFilterManager")
public class PushFilterManager {

    private static final Log log = Log.getLog(PushFilterManager.class);

    private final Context context;

    public PushFilterManager(Context context) {
        this.context = context.getApplicationContext();
    }

    /** The groups as stored now, or null when the store can't be read. */
    public FilterAccessor getAccessor() {
        try {
            return new FilterAccessor(MailContentProvider.<PushGroupFilterEntity, Long>getDao(context, PushGroupFilterEntity.class).queryForAll());
        } catch (SQLException e) {
            log.e("Cannot read the push filters", e);
            return null;
        }
    }
}
