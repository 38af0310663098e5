/*
 * Checks that BackgroundRunner runs work on a thread other than the main one. When that work
 * throws, the activity must show the webview inflate failure toast and finish.
 */
package ru.pelraro.mailapp.webview;

import android.app.Activity;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.atomic.AtomicReference;

import park.hotm.email.app.R;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BackgroundRunnerTest {

    @Test
    public void workRunsOffTheMainThreadAndItsFailureComesBackOnIt() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // AtomicReference passes the worker thread to the test thread with visibility across
        // threads guaranteed.
        final AtomicReference<Thread> worker = new AtomicReference<>();
        new BackgroundRunner(activity).runInBackground(new Runnable() {
            @Override
            public void run() {
                worker.set(Thread.currentThread());
                throw new IllegalStateException("no web view");
            }
        });
        // Polls for up to 30 seconds. The failure handling reaches the activity through the main
        // looper, which only runs when idled here, so the loop sleeps and idles until the activity
        // is finishing.
        long end = System.currentTimeMillis() + 30000;
        while (!activity.isFinishing() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNotNull(worker.get());
        assertNotSame(Looper.getMainLooper().getThread(), worker.get());
        assertTrue(activity.isFinishing());
        assertEquals(activity.getString(R.string.webview_inflate_failed), ShadowToast.getTextOfLatestToast());
    }
}
