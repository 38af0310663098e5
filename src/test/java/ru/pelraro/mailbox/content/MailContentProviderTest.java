/*
 * Drives the mail content provider through the application's ContentResolver, using paths of the
 * form account/route under its authority. Folders and messages are inserted per account, then
 * counted, moved and deleted through the folder, folder/id and mail routes. Further tests check
 * that the folders DAO reads what the provider wrote. They also check that routes lacking a type,
 * unknown paths, and inserts into a single item are refused with IllegalArgumentException.
 */
package ru.pelraro.mailbox.content;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.pelraro.data.entities.MailBoxFolder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class MailContentProviderTest {

    private static final Uri ROOT = Uri.parse("content://" + MailContentProvider.AUTHORITY);

    private ContentResolver resolver;

    @Before
    public void setUp() {
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    private static Uri uri(String path) {
        return Uri.withAppendedPath(ROOT, path);
    }

    /**
     * Every value is stored as a string, so folder id 6 is put as "6".
     */
    private static ContentValues values(String key, Object value) {
        ContentValues values = new ContentValues();
        values.put(key, String.valueOf(value));
        return values;
    }

    private int count(String path) {
        try (Cursor cursor = resolver.query(uri(path), null, null, null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void answersItsRoutesPerAccountAndFolder() {
        // Two accounts each get an Inbox; the counts below must only see the account named in the
        // URI.
        resolver.insert(uri("a@x.ru/folder"), values("name", "Inbox"));
        resolver.insert(uri("b@x.ru/folder"), values("name", "Inbox"));
        // Inserting under folder/5 and folder/6 files m1 and m2 in those folders for account a.
        resolver.insert(uri("a@x.ru/folder/5"), values("id", "m1"));
        resolver.insert(uri("a@x.ru/folder/6"), values("id", "m2"));

        assertEquals(1, count("a@x.ru/folder"));
        assertEquals(1, count("a@x.ru/folder/5"));
        assertEquals(2, count("a@x.ru/mail"));
        // m1 belongs to account a, so b's mail item route finds nothing.
        assertEquals(0, count("b@x.ru/mail/m1"));
        // Moving m1 to folder 6 through its mail item URI updates one row and leaves folder 6 with
        // both messages.
        assertEquals(1, resolver.update(uri("a@x.ru/mail/m1"), values("folder", 6), null, null));
        assertEquals(2, count("a@x.ru/folder/6"));
        // Delete on the mail route applies the selection, removing only m2.
        assertEquals(1, resolver.delete(uri("a@x.ru/mail"), "id = ?", new String[] { "m2" }));
        assertEquals(1, count("a@x.ru/mail"));
        assertEquals("vnd.android.cursor.item/vnd.park.hotmail.mailbox.content.mail_message_content",
                resolver.getType(uri("a@x.ru/mail/m1/body")));
    }

    @Test
    public void daoSeesWhatTheProviderStored() throws Exception {
        resolver.insert(uri("a@x.ru/folder"), values("name", "Inbox"));
        MailBoxFolder folder = MailContentProvider.getFoldersDao(RuntimeEnvironment.getApplication()).queryForAll().get(0);
        assertEquals("a@x.ru", folder.getAccountName());
        assertEquals("Inbox", folder.getName());
    }

    @Test
    public void routesWithoutTypeAndUnknownUrisAreRefused() {
        // Each path must fail at query with a message starting "Unknown uri"; reaching the
        // AssertionError means the provider answered.
        for (String path : new String[] { "a@x.ru/collector", "a@x.ru/mail/m1/attachments", "a@x.ru/unknown" }) {
            try {
                resolver.query(uri(path), null, null, null, null);
                throw new AssertionError(path);
            } catch (IllegalArgumentException expected) {
                assertTrue(expected.getMessage().startsWith("Unknown uri"));
            }
        }
    }

    @Test(expected = IllegalArgumentException.class)
    public void insertIntoAnItemIsRefused() {
        resolver.insert(uri("a@x.ru/mail/m1"), values("id", "m1"));
    }
}
