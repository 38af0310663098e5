/*
 * Checks that LoadLoginsCommand returns the logins of the MailboxProfile rows stored in the mail
 * provider's database. One profile is created through the ORMLite DAO. The command's result, taken
 * with getOrThrow, must equal a set holding only that login.
 */
package ru.pelraro.data.cmd.accounts;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

import ru.pelraro.arbiter.RequestArbiter;
import ru.pelraro.data.entities.MailboxProfile;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.OrmContentProvider;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LoadLoginsCommandTest {

    @Test
    public void givesTheLoginsOfTheStoredProfiles() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        OrmContentProvider.getDataBaseHelper(context, MailContentProvider.AUTHORITY).getDao(MailboxProfile.class)
                .create(new MailboxProfile("a@x.ru", "pw"));

        // The result is compared as a set, so order plays no part; one stored profile gives a
        // one-element set.
        assertEquals(Collections.singleton("a@x.ru"),
                new LoadLoginsCommand(context).execute(new RequestArbiter()).getOrThrow());
    }
}
