/*
 * Shows how a DatabaseCommand subclass plugs in. The constructor takes the entity class and the
 * params, execute hands request a DAO for that class, and the Result built in request is what
 * getOrThrow returns. The test stores one profile and counts the rows whose _id equals the params.
 */
package ru.pelraro.data.cmd.database;

import android.content.Context;

import com.j256.ormlite.dao.Dao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.sql.SQLException;

import ru.pelraro.arbiter.RequestArbiter;
import ru.pelraro.data.entities.MailboxProfile;
import ru.pelraro.mailbox.content.MailContentProvider;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class DatabaseCommandTest {

    @Test
    public void requestRunsOnTheStoreDao() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        MailContentProvider.getAccountDao(context).create(new MailboxProfile("a@x.ru", "pw"));

        DatabaseCommand<String, MailboxProfile, String> count = new DatabaseCommand<String, MailboxProfile, String>(
                context, MailboxProfile.class, "a@x.ru") {
            @Override
            public Result<MailboxProfile, String> request(Dao<MailboxProfile, String> dao) {
                try {
                    // getParams returns the login given to the constructor. It is matched against
                    // the _id column, so the one stored profile gives a count of 1.
                    return new Result<>(dao.queryForEq("_id", getParams()).size());
                } catch (SQLException e) {
                    // request declares no checked exception, so the SQLException is rethrown
                    // unchecked.
                    throw new IllegalStateException(e);
                }
            }
        };
        assertEquals(1, count.execute(new RequestArbiter()).getOrThrow().getCount());
    }
}
