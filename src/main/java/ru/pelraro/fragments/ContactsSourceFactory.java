/*
 * Builds a ContactsSource whose getAddresses queries the device's email contacts afresh on each
 * call.
 */
package ru.pelraro.fragments;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import ru.pelraro.logic.content.Permission;

/**
 * The device's contacts with a mail address, once READ_CONTACTS is granted; none before.
 */
public final class ContactsSourceFactory {

    private ContactsSourceFactory() {
    }

    public static ContactsSource create(Activity activity) {
        // The application context is kept instead of the activity, so the source does not hold the
        // activity alive.
        final Context context = activity.getApplicationContext();
        return new ContactsSource() {
            @Override
            public List<String> getAddresses() {
                // A LinkedHashSet drops repeated addresses while keeping the order the query
                // returned them in.
                Set<String> addresses = new LinkedHashSet<>();
                // Checked on every call, so a permission granted after create takes effect on the
                // next call; without it the list is empty.
                if (Permission.READ_CONTACTS.isGranted(context)) {
                    Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                            new String[] {ContactsContract.CommonDataKinds.Email.ADDRESS}, null, null, null);
                    // The resolver may return null, and the result is then an empty list.
                    if (cursor != null) {
                        try {
                            while (cursor.moveToNext()) {
                                addresses.add(cursor.getString(0));
                            }
                        } finally {
                            cursor.close();
                        }
                    }
                }
                return new ArrayList<>(addresses);
            }
        };
    }
}
