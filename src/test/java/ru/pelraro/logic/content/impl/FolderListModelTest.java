/*
 * Checks a folder list model wired the way the data manager builds it, but over a proxy data
 * manager that answers only getApplication and getActiveLogin. setUp inserts four messages, two in
 * folder 0 for the active login, one in folder 1 for it and one for another login, then builds a
 * model over folder 0 with the factory's default observer. Each test starts the model with a
 * callback that sets page, polls until it is set, and checks the result; the second deletes a row
 * and signals the change through the shared observable to make the model load again.
 */
package ru.pelraro.logic.content.impl;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;

import com.j256.ormlite.dao.Dao;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.List;

import ru.pelraro.arbiter.RequestArbiter;
import ru.pelraro.data.dao.ObservableContent;
import ru.pelraro.data.dao.ResourceObservable;
import ru.pelraro.data.entities.MailMessage;
import ru.pelraro.logic.content.DataManager;
import ru.pelraro.logic.content.DataManagerContentAccessor;
import ru.pelraro.logic.content.MailListItem;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.model.lists.ListModel;
import ru.pelraro.model.observers.ObserverFactory;
import ru.pelraro.utils.Locator;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * A folder's list model as the data manager makes it: the default observer of its observer factory,
 * the data manager's observable content.
 */
@RunWith(RobolectricTestRunner.class)
public class FolderListModelTest {

    private Application app;
    private Dao<MailMessage, Object> mails;
    /**
     * Handed to the model through ObservableContent; notifying it is how the test signals that
     * stored mail changed.
     */
    private final ResourceObservable observable = new ResourceObservable();
    private ListModel<Long, List<MailListItem<?>>> model;
    private List<MailListItem<?>> page;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        Locator.from(app).register(RequestArbiter.class, new RequestArbiter());
        mails = MailContentProvider.getDao(app, MailMessage.class);
        addMail("1", "a@x.ru", 0);
        addMail("2", "a@x.ru", 0);
        // Message 3 sits in folder 1 and message 4 belongs to another login, so neither belongs in
        // the active login's folder 0.
        addMail("3", "a@x.ru", 1);
        addMail("4", "b@x.ru", 0);
        DataManager dataManager = (DataManager) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { DataManager.class },
                (proxy, method, args) -> method.getName().equals("getApplication") ? app
                        : method.getName().equals("getActiveLogin") ? "a@x.ru" : null);
        ObserverFactory factory = new ObserverFactory(app, dataManager, new ObserverFactoryHelper(dataManager));
        model = new ListModel<>(new DataManagerContentAccessor(null, dataManager), new ObservableContent(observable), 2,
                0L, true, factory.getDefaultObserver());
    }

    @Test
    public void loadsAPageOfTheFoldersMailsOfTheActiveAccount() throws Exception {
        // With message 5 there are three matching mails; the page holds only two, with message 5
        // first, matching the 2 passed when the model was built.
        addMail("5", "a@x.ru", 0);
        model.start(data -> page = data);
        awaitPage();
        assertEquals(2, page.size());
        assertEquals("5", ((MailMessage) page.get(0)).getId());
    }

    @Test
    public void loadsAgainWhenTheStoredMailsChange() throws Exception {
        model.start(data -> page = data);
        awaitPage();
        assertEquals(2, page.size());
        mails.executeRaw("DELETE FROM mail_message WHERE id = '2'");
        // Cleared so awaitPage waits for the load that follows the notification rather than
        // returning on the old page.
        page = null;
        // The URI names the mail_message table under the provider's authority.
        observable.notifyResourceChanged(Uri.parse("content://" + MailContentProvider.AUTHORITY + "/mail_message"));
        awaitPage();
        assertEquals(1, page.size());
    }

    private void addMail(String id, String login, long folder) throws Exception {
        // All values, the folder included, go in as string arguments to the raw insert.
        mails.executeRaw("INSERT INTO mail_message (id, account, folder) VALUES (?, ?, ?)", id, login, String.valueOf(folder));
    }

    private void awaitPage() throws InterruptedException {
        // Polls up to 3000 rounds of 10 ms, about 30 seconds, idling the main looper so the
        // model's callback can run; on timeout page stays null and the next check fails.
        for (int i = 0; i < 3000 && page == null; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
