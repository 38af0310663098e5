/*
 * Tracks folders loaded through an ORMLite DAO into MailDataCache. The DAO's object cache is
 * replaced by an ObservableObjectCache whose CacheHandler forwards loaded objects to the data
 * cache. The ResourceObservable records the content URIs announced as changed. The assertions show
 * that the hand-off waits on the main looper, so the data cache fills only once that looper is
 * idled.
 */
package ru.pelraro.data.cache;

import android.net.Uri;

import com.j256.ormlite.dao.Dao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.data.dao.ResourceObservable;
import ru.pelraro.data.entities.MailBoxFolder;
import ru.pelraro.data.entities.MailboxProfile;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.logic.content.impl.MailboxContextHolder;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.OrmContentProvider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MailDataCacheTest {

    @Test
    public void foldersTheDaoLoadsReachTheDataCacheOnTheMainThread() throws Exception {
        // the program's data manager sets its own object cache on the DAOs at start-up: let it finish first
        CommonDataManager.from(RuntimeEnvironment.getApplication()).awaitInitialization();
        final List<Uri> changed = new ArrayList<>();
        ResourceObservable observable = new ResourceObservable() {
            @Override
            public void notifyResourceChanged(Uri... uris) {
                changed.add(uris[0]);
            }
        };
        MailDataCache dataCache = new MailDataCache(new MailboxContextHolder(new MailboxProfile("b@x.ru")), observable);
        Dao<MailBoxFolder, Integer> dao = OrmContentProvider
                .getDataBaseHelper(RuntimeEnvironment.getApplication(), MailContentProvider.AUTHORITY)
                .getDao(MailBoxFolder.class);
        // Set after awaitInitialization, so the cache installed at start-up cannot replace this
        // one.
        dao.setObjectCache(new ObservableObjectCache(new CacheHandler(dataCache)));
        // Both rows use folder id 0 for different accounts. They are written with raw SQL, so
        // nothing enters the object cache at this point.
        dao.executeRaw("INSERT INTO folder (id, account, name) VALUES (?, ?, ?)", "0", "a@x.ru", "Inbox");
        dao.executeRaw("INSERT INTO folder (id, account, name) VALUES (?, ?, ?)", "0", "b@x.ru", "Inbox");

        // queryForAll loads both rows as objects through the DAO, which passes them to its object
        // cache.
        dao.queryForAll();
        // Right after the query the data cache is still empty, because the hand-off is queued on
        // the main looper.
        assertFalse(dataCache.getFoldersCache().hasFolders("a@x.ru"));
        shadowOf(android.os.Looper.getMainLooper()).idle();

        assertTrue(dataCache.getFoldersCache().hasFolders("a@x.ru"));
        assertEquals("b@x.ru", dataCache.getFoldersCache().getFolder(0L).getAccountName());
        // No folder with id 1 was inserted, so the lookup gives null rather than an error.
        assertNull(dataCache.getFoldersCache().getFolder(1L));
        // The first change announced is the folder table's content URI.
        assertEquals(Uri.parse("content://park.hotmail.mailbox.content/folder"), changed.get(0));
    }
}
