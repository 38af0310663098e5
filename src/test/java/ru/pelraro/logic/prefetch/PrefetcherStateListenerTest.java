/*
 * Drives a PrefetcherStateListener over a proxy data manager and counts how often the registered
 * prefetcher runs. The registry's factory yields a prefetcher that only increments the counter, so
 * the count shows exactly when the listener chose to prefetch: never while paused, once on resume
 * with folder 0 current, not for an update to folder 5, and not for folder 0 once it is listed as
 * blocking.
 */
package ru.pelraro.logic.prefetch;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.Collections;

import ru.pelraro.data.entities.MailboxProfile;
import ru.pelraro.logic.content.DataManager;
import ru.pelraro.logic.content.impl.MailboxContextHolder;
import ru.pelraro.utils.Locator;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class PrefetcherStateListenerTest {

    /**
     * Incremented once per prefetch run; each test instance starts from zero.
     */
    private int prefetches;

    @Test
    public void prefetchesOnlyWhenResumedAndTheFolderIsNotBlocking() {
        Application app = RuntimeEnvironment.getApplication();
        // Registered in the application's Locator, where the listener is expected to find it.
        Locator.from(app).register(PrefetcherRegistry.class, new PrefetcherRegistry(account -> context -> prefetches++));
        MailboxContextHolder context = new MailboxContextHolder(new MailboxProfile("a@x.ru", "pw"));
        DataManager dataManager = (DataManager) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] { DataManager.class },
                (proxy, method, args) -> method.getName().equals("getApplication") ? app
                        : method.getName().equals("getMailboxContext") ? context : 0L);
        PrefetcherStateListener listener = new PrefetcherStateListener(dataManager);

        listener.pause();
        listener.setFolder(0);
        // An update to the current folder while paused must not prefetch.
        listener.onFolderUpdated("0");
        assertEquals(0, prefetches);
        listener.resume();
        // Resuming triggers exactly one prefetch.
        assertEquals(1, prefetches);
        listener.onFolderUpdated("5");
        // Folder 5 is not the current folder 0, so no prefetch.
        assertEquals(1, prefetches);
        listener.setBlockingFolders(Collections.singletonList("0"));
        listener.onFolderUpdated("0");
        // Once folder 0 is blocking, even its own update no longer prefetches.
        assertEquals(1, prefetches);
    }
}
