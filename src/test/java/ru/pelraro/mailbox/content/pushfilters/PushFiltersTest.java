/*
 * Robolectric tests for the push filter tables and the observers that react to their changes. Rows
 * are written and read back through DAOs from MailContentProvider, and a ResourceObservable
 * delivers a content URI to observers built by PushFilterChangedObserver. Both observer tests give
 * their observer the same SettingsLoader, whose reload only counts calls, so the count shows
 * whether an observer fired for a given URI.
 */
package ru.pelraro.mailbox.content.pushfilters;

import android.content.Context;
import android.net.Uri;

import com.j256.ormlite.dao.Dao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.sql.SQLException;

import ru.pelraro.data.dao.MailUriMapper;
import ru.pelraro.data.dao.ResourceObservable;
import ru.pelraro.fragments.settings.SettingsLoader;
import ru.pelraro.mailbox.content.MailContentProvider;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PushFiltersTest {

    private Context context;

    /**
     * JUnit builds a new test instance for each test, so this count starts at zero in every test.
     */
    private final int[] reloads = new int[1];

    private final SettingsLoader loader = new SettingsLoader() {
        @Override
        public void reload() {
            reloads[0]++;
        }
    };

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void filtersAreStoredAndTheirChangeReachesTheObserver() throws Exception {
        Dao<PushFilterEntity, Long> dao = MailContentProvider.getDao(context, PushFilterEntity.class);
        PushFilterEntity filter = new PushFilterEntity(7, PushFilter.Type.SOCIAL, "a@x.ru", false, "VK");
        dao.create(filter);
        // The type arguments are written out because a chained call has no assigned variable to
        // infer them from.
        MailContentProvider.<PushGroupFilterEntity, Long>getDao(context, PushGroupFilterEntity.class)
                .create(new PushGroupFilterEntity(PushFilter.Type.FOLDER, true));

        // Reading the row back by its account column must give an object equal, by
        // PushFilterEntity's equals, to the one created.
        assertEquals(filter, dao.queryForEq(PushFilterEntity.COL_NAME_ACCOUNT, "a@x.ru").get(0));
        assertEquals(true, MailContentProvider.<PushGroupFilterEntity, Long>getDao(context, PushGroupFilterEntity.class)
                .queryForAll().get(0).getState());

        ResourceObservable observable = new ResourceObservable();
        observable.setUriMapper(new MailUriMapper());
        observable.registerObserver(PushFilterChangedObserver.createFiltersChangeObserver(loader));
        observable.notifyResourceChanged(PushFilterEntity.CONTENT_URI);
        assertEquals(1, reloads[0]);
    }

    @Test
    public void groupObserverIgnoresItemChanges() {
        ResourceObservable observable = new ResourceObservable();
        observable.registerObserver(PushFilterChangedObserver.createGroupFiltersChangeObserver(loader));
        // A URI under the item table must not reload, while one under the group table, here with a
        // row id appended, must, so the group observer tells the two tables apart by URI alone.
        observable.notifyResourceChanged(Uri.withAppendedPath(PushFilterEntity.CONTENT_URI, PushFilterEntity.TABLE_NAME));
        assertEquals(0, reloads[0]);
        observable.notifyResourceChanged(Uri.withAppendedPath(PushGroupFilterEntity.CONTENT_URI, PushGroupFilterEntity.TABLE_NAME + "/3"));
        assertEquals(1, reloads[0]);
    }

    @Test(expected = SQLException.class)
    public void oneRowPerItemTypeAndAccount() throws Exception {
        Dao<PushFilterEntity, Long> dao = MailContentProvider.getDao(context, PushFilterEntity.class);
        dao.create(new PushFilterEntity(7, PushFilter.Type.SOCIAL, "a@x.ru", true));
        // Repeating the first three constructor values with only the flag changed makes create
        // throw SQLException, which the test expects.
        dao.create(new PushFilterEntity(7, PushFilter.Type.SOCIAL, "a@x.ru", false));
    }
}
