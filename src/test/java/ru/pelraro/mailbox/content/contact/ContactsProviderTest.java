/*
 * Tests the contacts provider, which keeps contacts per account and email, with their phones
 * addressed by an account and email path. Helpers insert contacts with name words built from one
 * fixed name, insert phones by that path, and count the rows of any URI. Tests cover per-account
 * scoping of phones and contact lists, and the DAO reading provider rows with normalised phones.
 * They also cover refusal of values carrying _id and of updates by id, the phone insert returning
 * its owner's URI, and deletes removing only the deleted contacts' phones.
 */
package ru.pelraro.mailbox.content.contact;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ContactsProviderTest {

    private ContentResolver resolver;

    @Before
    public void setUp() {
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    private Uri insertContact(String account, String email) {
        ContentValues values = new ContentValues();
        values.put(Contact.COL_NAME_ACCOUNT, account);
        values.put(Contact.COL_NAME_EMAIL, email);
        // Every contact gets name words computed from the same name; the first test expects them
        // to contain *ivan*.
        values.put(Contact.COL_NAME_NAME_WORDS, Contact.getNameWords("Иван Петров"));
        return resolver.insert(Contact.CONTENT_URI, values);
    }

    private static Uri phones(String account, String email) {
        // Phones are addressed as CONTENT_URI, then the phone part, account and email, so the same
        // email under another account is a different contact.
        return Contact.CONTENT_URI.buildUpon().appendPath(Phone.URI_PART).appendPath(account).appendPath(email).build();
    }

    private Uri insertPhone(String account, String email, String number) {
        ContentValues values = new ContentValues();
        values.put(Phone.COL_NAME_PHONE_NUMBER, number);
        return resolver.insert(phones(account, email), values);
    }

    private int count(Uri uri) {
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void storesContactsWithTheirPhones() throws Exception {
        Uri contact = insertContact("a@x.ru", "ivan@y.ru");
        insertContact("b@x.ru", "ivan@y.ru");
        // Only account a's contact gets a phone, so b's phone count must be zero.
        insertPhone("a@x.ru", "ivan@y.ru", "+7 (912) 345-67-89");

        assertEquals(1, count(phones("a@x.ru", "ivan@y.ru")));
        assertEquals(0, count(phones("b@x.ru", "ivan@y.ru")));
        assertEquals(1, count(Contact.CONTENT_URI.buildUpon().appendPath("account").appendPath("b@x.ru").build()));

        List<Contact> stored = ContactsProvider.<Contact, Long>getDao(RuntimeEnvironment.getApplication(), Contact.class)
                .queryForEq(Contact.COL_NAME_ACCOUNT, "a@x.ru");
        // The id in the URI returned by insert equals the DAO's id for that contact.
        assertEquals(ContentUris.parseId(contact), (long) stored.get(0).getId());
        // The phone is stored normalised: +7 (912) 345-67-89 becomes +79123456789, keeping the
        // plus and dropping spaces, brackets and dashes.
        assertEquals("+79123456789", stored.get(0).getPhones().iterator().next().getNormalizedPhone());
        assertTrue(stored.get(0).getNameWords().contains("*ivan*"));
    }

    @Test(expected = IllegalArgumentException.class)
    public void valuesWithIdAreRefused() {
        ContentValues values = new ContentValues();
        values.put("_id", 5);
        // An insert whose values carry _id is expected to throw.
        resolver.insert(Contact.CONTENT_URI, values);
    }

    @Test
    public void phoneInsertNamesTheContactItBelongsTo() {
        insertContact("a@x.ru", "first@y.ru");
        Uri contact = insertContact("a@x.ru", "second@y.ru");
        // The phone insert returns the URI of the second contact, not the first one inserted, so
        // the owner is found by its email.
        assertEquals(contact, insertPhone("a@x.ru", "second@y.ru", "123"));
    }

    @Test
    public void deletingAContactDeletesItsPhonesOnly() {
        Uri first = insertContact("a@x.ru", "first@y.ru");
        insertContact("a@x.ru", "second@y.ru");
        insertPhone("a@x.ru", "first@y.ru", "1");
        insertPhone("a@x.ru", "second@y.ru", "2");

        // Deletes by CONTENT_URI plus the id taken from the insert URI's last segment. One contact
        // row goes, and only its phone goes with it.
        assertEquals(1, resolver.delete(Uri.withAppendedPath(Contact.CONTENT_URI, first.getLastPathSegment()), null, null));
        assertEquals(0, count(phones("a@x.ru", "first@y.ru")));
        assertEquals(1, count(phones("a@x.ru", "second@y.ru")));
    }

    @Test
    public void deletingTheContactsOfOneAccountKeepsThePhonesOfTheOthers() {
        insertContact("a@x.ru", "first@y.ru");
        insertContact("b@x.ru", "second@y.ru");
        insertPhone("a@x.ru", "first@y.ru", "1");
        insertPhone("b@x.ru", "second@y.ru", "2");

        // A selection by account deletes a's one contact, and b's phone must survive.
        assertEquals(1, resolver.delete(Contact.CONTENT_URI, Contact.COL_NAME_ACCOUNT + " = ?", new String[] {"a@x.ru"}));
        assertEquals(1, count(phones("b@x.ru", "second@y.ru")));
    }

    @Test(expected = IllegalArgumentException.class)
    public void updatingOneContactByIdIsRefused() {
        Uri contact = insertContact("a@x.ru", "first@y.ru");
        // Update on a single contact URI is refused even with empty values.
        resolver.update(contact, new ContentValues(), null, null);
    }
}
