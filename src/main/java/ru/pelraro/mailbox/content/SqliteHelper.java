/*
 * Opens the mail database file and, when the file is new, creates one table for each class in
 * ENTITIES, in array order. ORMLite maps each class to its table, and a failure while creating
 * them fails the whole open.
 */
package ru.pelraro.mailbox.content;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

import ru.pelraro.data.entities.AdsStatistic;
import ru.pelraro.data.entities.AdvertisingBanner;
import ru.pelraro.data.entities.AdvertisingParameters;
import ru.pelraro.data.entities.AdvertisingSettingsImpl;
import ru.pelraro.data.entities.AdvertisingUrl;
import ru.pelraro.data.entities.Attach;
import ru.pelraro.data.entities.AttachCloud;
import ru.pelraro.data.entities.AttachLink;
import ru.pelraro.data.entities.BannersContent;
import ru.pelraro.data.entities.Filter;
import ru.pelraro.data.entities.FilterCondition;
import ru.pelraro.data.entities.LocalNotificationFilter;
import ru.pelraro.data.entities.MailBoxFolder;
import ru.pelraro.data.entities.MailMessage;
import ru.pelraro.data.entities.MailMessageContent;
import ru.pelraro.data.entities.MailThread;
import ru.pelraro.data.entities.MailThreadRepresentation;
import ru.pelraro.data.entities.MailboxProfile;
import ru.pelraro.data.entities.MetaThread;
import ru.pelraro.data.entities.OrderItemImpl;
import ru.pelraro.data.entities.PongUrl;
import ru.pelraro.mailbox.content.contact.Phone;
import ru.pelraro.mailbox.content.pushfilters.PushFilterEntity;
import ru.pelraro.mailbox.content.pushfilters.PushGroupFilterEntity;
import ru.pelraro.util.push.NewMailPush;

/**
 * The mail database: a table for each entity whose DAO MailContentProvider gives, and the push
 * filter tables, whose CONTENT_URIs name this store.
 */
public class SqliteHelper extends OrmLiteSqliteOpenHelper {

    /**
     * The file name inside the app's database directory; a different name opens a separate, empty
     * store.
     */
    private static final String DATABASE_NAME = "mailbox.db";

    /**
     * SQLiteOpenHelper stores this number in the file and compares it on each open. onCreate runs
     * only for a file that does not exist yet, so a class added to ENTITIES gets its table there
     * and nowhere else.
     */
    private static final int DATABASE_VERSION = 1;

    /**
     * Package-visible, so other code in this package uses the same list of entity classes; tables
     * are created in this order.
     */
    static final Class<?>[] ENTITIES = { MailBoxFolder.class, MailMessage.class, MailMessageContent.class, Attach.class,
            AttachLink.class, AttachCloud.class, MailboxProfile.class, Filter.class, FilterCondition.class, NewMailPush.class,
            BannersContent.class, AdvertisingBanner.class, AdsStatistic.class, AdvertisingSettingsImpl.class,
            AdvertisingUrl.class, Phone.class, MailThreadRepresentation.class, MailThread.class,
            PushGroupFilterEntity.class, PushFilterEntity.class, MetaThread.class, OrderItemImpl.class,
            LocalNotificationFilter.class, PongUrl.class, AdvertisingParameters.class };

    public SqliteHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            for (Class<?> entity : ENTITIES) {
                // createTable issues a plain CREATE TABLE, so a table that already exists makes it
                // throw.
                TableUtils.createTable(connectionSource, entity);
            }
        } catch (SQLException e) {
            // Wraps the checked SQLException, which onCreate cannot declare. SQLiteOpenHelper runs
            // onCreate in a transaction, so this throw rolls back the tables already made, and the
            // next open tries again from the start.
            throw new IllegalStateException("Unable to create mail tables", e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
    }
}
