/*
 * Serves contacts and their phones through a content provider backed by the SQLite database that
 * ContactsHelper opens. Each call matches its URI against the static UriMatcher, turns the path
 * into a WHERE clause on the contact or phone table, merges it with the caller's selection and
 * arguments, runs it, and then notifies the content resolver. Phones are addressed by account and
 * email through a subquery that resolves the owning contact id, and contact deletes clear the
 * matching phone rows themselves. Path segment 1 carries the account and segment 2 the email for
 * account and phone URIs.
 */
package ru.pelraro.mailbox.content.contact;

import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.dao.Dao;

import java.util.List;

import ru.pelraro.mailbox.content.OrmContentProvider;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.SelectionArgs;

@LogConfig(logTag = "ContactsProvider", logLevel = Level.V)
public class ContactsProvider extends OrmContentProvider {

    private static final int ALL = 1;

    private static final int ID = 2;

    private static final int ALL_FOR_ACCOUNT = 3;

    private static final int SEARCH = 4;

    private static final int PHONES_FOR_CONTACT = 5;

    public static final String CONTACTS_AUTHORITY = "park.hotmail.mailbox.contacts";

    private static final UriMatcher sUriMatcher;

    @Override
    public OrmLiteSqliteOpenHelper initHelper() {
        // Supplies the helper whose database every method here opens through getDataBaseHelper.
        return new ContactsHelper(getContext());
    }
    
    static {
        sUriMatcher = new UriMatcher(0);
        sUriMatcher.addURI(CONTACTS_AUTHORITY, "/" + "/", ALL);
        sUriMatcher.addURI(CONTACTS_AUTHORITY, "/" + "#", ID);
        sUriMatcher.addURI(CONTACTS_AUTHORITY, "/" + "account/*", ALL_FOR_ACCOUNT);
        sUriMatcher.addURI(CONTACTS_AUTHORITY, "/" + "search/*", SEARCH);
        // Phone URIs have the shape contact_phones/<account>/<email>; getContactAccount reads
        // segment 1 and getContactEmail segment 2, so both must stay in those positions.
        sUriMatcher.addURI(CONTACTS_AUTHORITY, "/" + Phone.URI_PART + "/*/*", PHONES_FOR_CONTACT);

        // same paths without the leading slash
        sUriMatcher.addURI(CONTACTS_AUTHORITY, "/", ALL);
        sUriMatcher.addURI(CONTACTS_AUTHORITY, "#", ID);
        sUriMatcher.addURI(CONTACTS_AUTHORITY, "account/*", ALL_FOR_ACCOUNT);
        sUriMatcher.addURI(CONTACTS_AUTHORITY, "search/*", SEARCH);
        sUriMatcher.addURI(CONTACTS_AUTHORITY, Phone.URI_PART + "/*/*", PHONES_FOR_CONTACT);
    }

    @Override
    public String getType(Uri uri) {
        switch (sUriMatcher.match(uri)) {
            case ALL:
            case ALL_FOR_ACCOUNT:
            case SEARCH:
                // Both contact list URIs and search URIs share the directory type; phone URIs
                // report the phone type.
                return Contact.CONTENT_TYPE;
            case ID:
                return Contact.CONTENT_ITEM_TYPE;
            case PHONES_FOR_CONTACT:
                return Phone.CONTENT_TYPE;
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        SQLiteDatabase db = getDataBaseHelper().getWritableDatabase();
        int deleted = 0;
        switch (sUriMatcher.match(uri)) {
            case ALL: {
                // The caller's selection filters contacts only. Phones are then removed only for
                // contacts that no longer exist.
                deleted = db.delete(Contact.TABLE_NAME, selection, selectionArgs);
                //need to clear phones table to have no orphans
                deleteOrphanPhones(db);
                break;
            }
            case ID: {
                String id = getContactId(uri);
                // The returned count covers contact rows only; phones referencing the id are
                // removed afterwards without being counted.
                deleted = db.delete(Contact.TABLE_NAME, BaseColumns._ID + " = ?", new String[] { id });
                //delete all phones
                db.delete(Phone.TABLE_NAME, Phone.COL_NAME_CONTACT + " = ?", new String[]{ id });
                break;
            }
            case ALL_FOR_ACCOUNT: {

                // The account placeholder is the first '?' in this clause, so the array from
                // SelectionArgs.join must put the account value in that position.
                deleted = db.delete(Contact.TABLE_NAME,
                        Contact.COL_NAME_ACCOUNT + " = ?" + (selection == null ? "" : " AND " + selection),
                        SelectionArgs.join(selectionArgs, new String[] { getContactAccount(uri) }));
                //remove phones of the deleted contacts
                deleteOrphanPhones(db);
                break;
            }
            case PHONES_FOR_CONTACT: {
                String email = getContactEmail(uri);
                String account = getContactAccount(uri);
                //there could be several contacts with same email but for different account
                deleted = db.delete(Phone.TABLE_NAME, Phone.COL_NAME_CONTACT + " = " + getContactIdSelect(),
                        new String[] { account, email });
                break;
            }
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
        // Notification is sent for the request URI even when nothing was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return deleted;
    }
    
    private static void deleteOrphanPhones(SQLiteDatabase db) {
        // Removes every phone whose contact column holds no existing contact id; it runs after
        // contact deletes whose selection is not tied to specific ids.
        db.delete(Phone.TABLE_NAME, Phone.COL_NAME_CONTACT + " NOT IN (SELECT " + BaseColumns._ID
                + " FROM " + Contact.TABLE_NAME + ")", null);
    }
    
    private String getContactIdSelect() {
        // Scalar subquery with placeholders in the order account, then email, so argument arrays
        // must follow that order; the unique email-and-account pair keeps it to at most one id.
        return "(SELECT " + BaseColumns._ID + " FROM " + Contact.TABLE_NAME + " WHERE "
                + Contact.COL_NAME_ACCOUNT + " = ? AND " + Contact.COL_NAME_EMAIL + " = ?)"; 
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        if (values == null) {
            throw new IllegalArgumentException("Content Values can't be null");
        }
        //make defensive copy
        values = new ContentValues(values);
        // The copy matters because insertPhone adds the contact key to these values, which would
        // otherwise change the caller's object; an explicit _ID is refused so the database assigns
        // it.
        if (values.containsKey(BaseColumns._ID)) {
            throw new IllegalArgumentException("Content Values for contact shouldn't contain " + BaseColumns._ID + "key");
        }
        
        // Only the root and phone URIs accept inserts; account, id and search URIs are rejected.
        switch (sUriMatcher.match(uri)) {
            case ALL:
                return insertContact(uri, values);
            case PHONES_FOR_CONTACT:
                return insertPhone(uri, values);
            default:
                throw new IllegalArgumentException("Cant insert to the uri " + uri);
        }
    }

    /**
     * Returns 0 when there is no cursor or no matching row. insertPhone rejects the insert in
     * that case.
     */
    private long findContactId(String account, String email) {
        SQLiteDatabase db = getDataBaseHelper().getReadableDatabase();
        Cursor cursor = null;
        try {
            // The unique account and email pair means the first row, if any, is the only one.
            cursor = db.query(Contact.TABLE_NAME, new String[] {BaseColumns._ID},
                    Contact.COL_NAME_ACCOUNT + " = ? AND " + Contact.COL_NAME_EMAIL + " = ?",
                    new String[]{account, email}, null, null, null);
            
            if (cursor == null) {
                // 0 serves as the not-found value, matching the id checks elsewhere that treat
                // values of 0 or less as invalid.
                return 0L;
            }
            if (!cursor.moveToFirst()) {
                return 0L;
            }
            return cursor.getLong(0);
            
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private Uri insertContact(Uri uri, ContentValues values) {
        SQLiteDatabase db = getDataBaseHelper().getWritableDatabase();
        long id = db.insert(Contact.TABLE_NAME, "", values);
        // SQLiteDatabase.insert returns -1 on failure, which this check catches.
        if (id <= 0) {
            throw new SQLException("Error while inserting " + uri + " with content values " + values);
        }
        Uri contactUri = ContentUris.withAppendedId(Contact.CONTENT_URI, id);
        getContext().getContentResolver().notifyChange(contactUri, null);
        return contactUri;
    }

    private Uri insertPhone(Uri uri, ContentValues values) {
        //find the contact this phone should be related to
        String email = getContactEmail(uri);
        
        long contactId = findContactId(getContactAccount(uri), email);
        if (contactId == 0L) {
            throw new SQLException("No contact for " + uri);
        }
        //add contact foreign key to content values
        values.put(Phone.COL_NAME_CONTACT, contactId);
        
        SQLiteDatabase db = getDataBaseHelper().getWritableDatabase();
        long id = db.insert(Phone.TABLE_NAME, "", values);
        if (id <= 0) {
            throw new SQLException("Error while inserting " + uri + " with content values " + values);
        }
        // The phone's contact, not the contact whose id equals the new phone row id.
        Uri contactUri = ContentUris.withAppendedId(Contact.CONTENT_URI, values.getAsLong(Phone.COL_NAME_CONTACT));
        // Observers of the contact URI are notified, not those of the phone URI used for the
        // insert.
        getContext().getContentResolver().notifyChange(contactUri, null);
        return contactUri;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        String table = Contact.TABLE_NAME;
        // For the root URI the selection stays empty and the caller's arguments pass through
        // unchanged.
        String selectionSql = "";
        String[] selectionSqlArgs = selectionArgs;

        switch (sUriMatcher.match(uri)) {
            case ALL: {
                break;
            }
            case ID:
                selectionSql = BaseColumns._ID + " = ?";
                // The URI clause goes before the caller's selection below, so the joined array
                // must put the URI value first.
                selectionSqlArgs = SelectionArgs.join(selectionArgs, new String[] { getContactId(uri) });
                break;
            case ALL_FOR_ACCOUNT:
                selectionSql = Contact.COL_NAME_ACCOUNT + " = ?";
                selectionSqlArgs = SelectionArgs.join(selectionArgs, new String[]{getContactAccount(uri)});
                break;
            case PHONES_FOR_CONTACT:
                //there could be several contacts with same email but for different account
                selectionSql = Phone.COL_NAME_CONTACT + " = " + getContactIdSelect();
                table = Phone.TABLE_NAME;
                // Two values fill the subquery's account and email placeholders, which appear
                // before any caller selection.
                selectionSqlArgs = SelectionArgs.join(selectionArgs, new String[]{getContactAccount(uri), getContactEmail(uri)});
                break;
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }

        SQLiteDatabase db = getDataBaseHelper().getWritableDatabase();
        // Example: an account URI with caller selection "priority > ?" becomes "account = ? AND
        // priority > ?"; with no caller selection the URI clause is used alone, and for the root
        // URI both may be empty.
        if (!TextUtils.isEmpty(selection)) {
            if (!TextUtils.isEmpty(selectionSql)) {
                selection = selectionSql + " AND " + selection;
            }
        } else {
            selection = selectionSql;
        }
        Cursor query = db.query(table, projection, selection, selectionSqlArgs, null, null, sortOrder);
        // The cursor watches the request URI, so it is told about notifyChange calls made on that
        // URI.
        query.setNotificationUri(getContext().getContentResolver(), uri);
        return query;
    }
    
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        if (values == null) {
            throw new IllegalArgumentException("Content Values can't be null");
        }
        // Updates always target the contact table; phones cannot be updated through this provider.
        String table = Contact.TABLE_NAME;
        switch (sUriMatcher.match(uri)) {
            case ALL:
                break;
            case ALL_FOR_ACCOUNT:
                // Caller arguments must fit after the account placeholder, which comes first in
                // the clause.
                selection = Contact.COL_NAME_ACCOUNT + " = ?" + (selection == null ? "" : " AND " + selection);
                selectionArgs =  SelectionArgs.join(selectionArgs, new String[]{getContactAccount(uri)});
                break;
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
        SQLiteDatabase db = getDataBaseHelper().getWritableDatabase();
        int rowsUpdate = db.update(table, values, selection, selectionArgs);

        getContext().getContentResolver().notifyChange(uri, null);
        return rowsUpdate;
    }
    
    private String getContactId(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() < 1) {
            throw new IllegalArgumentException("Invalid uri" + uri);
        }
        // Takes the last segment; the matcher's # pattern has already limited ID URIs to digits.
        return segments.get(segments.size() - 1);
    }
    
    private String getContactAccount(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() < 2) {
            throw new IllegalArgumentException("Invalid uri" + uri);
        }
        // Segment 1 is the account for both account/<account> and contact_phones/<account>/<email>
        // URIs; fewer than two segments is rejected.
        return segments.get(1);
    }
    
    private String getContactEmail(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.size() < 3) {
            throw new IllegalArgumentException("Invalid uri" + uri);
        }
        return segments.get(2);
    }
    
    public static <T, ID> Dao<T, ID> getDao(Context context, Class<T> dataClass) {
        // Returns null when ORMLite cannot create the DAO, so callers must check for null.
        try {
            OrmLiteSqliteOpenHelper helper = getDataBaseHelper(context, CONTACTS_AUTHORITY);
            return helper.getDao(dataClass);
        } catch (java.sql.SQLException e) {
        }
        return null;
    }
}
