/*
 * Drives activities through Robolectric and checks the tracker found in the Locator: foreground
 * with the first started activity, nothing when one of two stops or a configuration change
 * restarts one, background when the last stops.
 */
package ru.pelraro.utils.lifecycle;

import android.app.Activity;
import android.content.res.Configuration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.utils.Locator;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class AppStateTrackerTest {

    private final List<String> events = new ArrayList<>();

    private void listen() {
        // The tracker comes from the Locator, so the test relies on the application registering it
        // and feeding it lifecycle callbacks.
        Locator.locate(RuntimeEnvironment.getApplication(), AppStateTracker.class).addListener(new AppStateTracker.Listener() {
            @Override
            public void onForeground(Activity activity) {
                events.add("foreground");
            }

            @Override
            public void onBackground(Activity activity) {
                events.add("background");
            }
        });
    }

    @Test
    public void foregroundWithTheFirstActivityBackgroundAfterTheLast() {
        listen();
        ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).create().start();
        ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).create().start();
        // The second activity keeps the count above zero, so stopping the first sends no
        // background event.
        first.stop();
        assertEquals(List.of("foreground"), events);

        Configuration turned = new Configuration(RuntimeEnvironment.getApplication().getResources().getConfiguration());
        turned.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The restart stops the activity while it changes configurations, so the count reaching
        // zero is not reported; the next start clears the flag.
        second.configurationChange(turned);
        assertEquals(List.of("foreground"), events);

        second.stop();
        assertEquals(List.of("foreground", "background"), events);
    }
}
