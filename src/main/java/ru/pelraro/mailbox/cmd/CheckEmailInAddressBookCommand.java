/*
 * Validates the address against the platform's email pattern first and asks the contacts provider
 * only for a well-formed address, matching it exactly against stored email rows; the Result
 * reports both outcomes, so found is never true for an invalid address.
 */
package ru.pelraro.mailbox.cmd;

import android.content.Context;
import android.database.Cursor;
import android.provider.ContactsContract;
import android.util.Patterns;

/**
 * Looks an address up in the device's contacts. Without the permission to read them, the
 * address counts as not found.
 */
public class CheckEmailInAddressBookCommand extends Command<String, CheckEmailInAddressBookCommand.Result> {

    private final Context context;

    public CheckEmailInAddressBookCommand(Context context, String email) {
        super(email);
        this.context = context;
    }

    @Override
    protected Result onExecute(ExecutorSelector selector) {
        String email = getParams();
        // For example "bob" fails the pattern, gives valid false and found false, and no query
        // runs.
        boolean valid = email != null && Patterns.EMAIL_ADDRESS.matcher(email).matches();
        boolean found = false;
        if (valid) {
            try (Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
                    new String[] {ContactsContract.CommonDataKinds.Email.ADDRESS},
                    ContactsContract.CommonDataKinds.Email.ADDRESS + " = ?", new String[] {email}, null)) {
                // A null cursor counts as not found; try-with-resources closes a non-null cursor
                // and skips a null one.
                found = cursor != null && cursor.getCount() > 0;
            } catch (SecurityException | IllegalArgumentException e) {
                found = false;
            }
        }
        return new Result(found, valid);
    }

    public static class Result {
        private final boolean found;
        private final boolean valid;

        public Result(boolean found, boolean valid) {
            this.found = found;
            this.valid = valid;
        }

        public boolean isFound() {
            return found;
        }

        public boolean isValid() {
            return valid;
        }
    }
}
