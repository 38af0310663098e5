/*
 * Runs several database commands against the provider's tables, sharing one RequestArbiter. The
 * tests cover setting and clearing local notification filters per account and folder, finding an
 * account's archive folder, and trimming cached mails of accounts other than the given one. The
 * helpers filters and change wrap the two filter commands and return the count each result
 * reports.
 */
package ru.pelraro.data.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.arbiter.RequestArbiter;
import ru.pelraro.data.cache.MailDataCache;
import ru.pelraro.data.cmd.database.folders.GetArchiveFolderIdDbCmd;
import ru.pelraro.data.dao.ResourceObservable;
import ru.pelraro.data.entities.MailBoxFolder;
import ru.pelraro.data.entities.MailMessage;
import ru.pelraro.data.entities.MailboxProfile;
import ru.pelraro.logic.content.impl.MailboxContextHolder;
import ru.pelraro.mailbox.content.MailContentProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

@RunWith(RobolectricTestRunner.class)
public class DatabaseCommandsTest {

    private Context context;
    private final RequestArbiter arbiter = new RequestArbiter();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    /**
     * Gives how many notification filters the load command finds for this login and folder id.
     */
    private int filters(String login, String folderId) throws Exception {
        return new LoadLocalNotificationFiltersDbCmd(context, new LoadLocalNotificationFiltersDbCmd.Params(login, folderId))
                .execute(arbiter).getOrThrow().getCount();
    }

    private int change(String folderId, boolean set) throws Exception {
        return new ChangeLocalNotificationFilterDbCmd(context, new ChangeLocalNotificationFilterDbCmd.Params("a@x.ru", folderId, set))
                .execute(arbiter).getOrThrow().getCount();
    }

    @Test
    public void localNotificationFilterIsSetOnceAndUnset() throws Exception {
        // Setting folder 5 twice changes one row and then none, so a filter is never stored twice;
        // folder 6 then gets its own row.
        assertEquals(1, change("5", true));
        assertEquals(0, change("5", true));
        assertEquals(1, change("6", true));
        assertEquals(1, filters("a@x.ru", "5"));
        // Filters are kept per account: another login finds none for the same folder.
        assertEquals(0, filters("b@x.ru", "5"));

        // Clearing removes only folder 5's filter; folder 6's filter stays.
        assertEquals(1, change("5", false));
        assertEquals(0, filters("a@x.ru", "5"));
        assertEquals(1, filters("a@x.ru", "6"));
    }

    @Test
    public void archiveFolderIsTheAccountsFolderOfTypeArchive() throws Exception {
        Dao<MailBoxFolder, Integer> dao = MailContentProvider.getFoldersDao(context);
        dao.executeRaw("INSERT INTO folder (id, account, folder_type) VALUES (?, ?, ?)", "0", "a@x.ru", null);
        dao.executeRaw("INSERT INTO folder (id, account, folder_type) VALUES (?, ?, ?)", "7", "a@x.ru", "archive");
        dao.executeRaw("INSERT INTO folder (id, account, folder_type) VALUES (?, ?, ?)", "8", "b@x.ru", "archive");

        assertEquals(Long.valueOf(7L), new GetArchiveFolderIdDbCmd(context, "a@x.ru").execute(arbiter).getOrThrow().getItem().getId());
        // An account with no archive folder gives a null item instead of an error.
        assertNull(new GetArchiveFolderIdDbCmd(context, "c@x.ru").execute(arbiter).getOrThrow().getItem());
    }

    @Test
    public void trimDropsTheCachedMailsOfOtherAccounts() throws Exception {
        Dao<MailMessage, Integer> dao = MailContentProvider.getMailsDao(context);
        // The mails are inserted with raw SQL, then read back by _id and put in the messages cache
        // under that same key.
        dao.executeRaw("INSERT INTO mail_message (_id, id, account) VALUES (?, ?, ?)", "1", "m1", "a@x.ru");
        dao.executeRaw("INSERT INTO mail_message (_id, id, account) VALUES (?, ?, ?)", "2", "m2", "b@x.ru");
        // A plain ResourceObservable is enough here, because this test does not check change
        // notifications.
        MailDataCache cache = new MailDataCache(new MailboxContextHolder(new MailboxProfile("a@x.ru")), new ResourceObservable());
        cache.getMessagesCache().put(1, dao.queryForId(1));
        cache.getMessagesCache().put(2, dao.queryForId(2));

        assertEquals(1, new TrimCacheCommand(context, cache, "a@x.ru").execute(arbiter).getOrThrow().getCount());
        assertNotNull(cache.getMessagesCache().get(1));
        assertNull(cache.getMessagesCache().get(2));
    }
}
