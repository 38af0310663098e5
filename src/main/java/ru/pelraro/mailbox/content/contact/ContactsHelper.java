/*
 * Opens contacts.db and, the first time the file is created, makes the Contact table and then the
 * Phone table. If either fails, an IllegalStateException fails the open.
 */
package ru.pelraro.mailbox.content.contact;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;
import com.j256.ormlite.support.ConnectionSource;
import com.j256.ormlite.table.TableUtils;

import java.sql.SQLException;

/**
 * The contacts database: the contact and contact_phone tables.
 */
public class ContactsHelper extends OrmLiteSqliteOpenHelper {

    private static final String DATABASE_NAME = "contacts.db";

    private static final int DATABASE_VERSION = 1;

    public ContactsHelper(Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase database, ConnectionSource connectionSource) {
        try {
            TableUtils.createTable(connectionSource, Contact.class);
            // Phone is also in SqliteHelper's ENTITIES, so each of the two database files gets its
            // own, separate Phone table.
            TableUtils.createTable(connectionSource, Phone.class);
        } catch (SQLException e) {
            throw new IllegalStateException("Unable to create contact tables", e);
        }
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, ConnectionSource connectionSource, int oldVersion, int newVersion) {
    }
}
