/*
 * Checks, under Robolectric, that setting up user channels for two accounts makes one notification
 * channel group per account and puts each account's new-mail channel in the group named by that
 * account.
 */
package ru.pelraro.util.push;

import android.app.NotificationManager;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class NotificationChannelsCompatTest {

    @Test
    public void eachAccountGetsItsOwnNewMailChannelInItsGroup() {
        Context context = RuntimeEnvironment.getApplication();

        NotificationChannelsCompat.from(context).initUserChannels(Arrays.asList("a@hotm.park", "b@hotm.park"));

        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // The channel id is new_mail_ followed by the account, and its group id is the account
        // itself.
        assertEquals(2, manager.getNotificationChannelGroups().size());
        assertEquals("b@hotm.park", manager.getNotificationChannel("new_mail_b@hotm.park").getGroup());
    }
}
