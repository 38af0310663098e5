/*
 * Checks that the contacts backup writes each stored contact into the backup file as vCard-style
 * lines. The test inserts one contact through the content resolver and runs BackupContactsCommand
 * with a new RequestArbiter. It then reads the file named by BACKUP_FILE from the app's files
 * directory and looks for the contact's lines.
 */
package ru.pelraro.addressbook.backup;

import android.content.ContentValues;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import ru.pelraro.arbiter.RequestArbiter;
import ru.pelraro.mailbox.cmd.CommandResult;
import ru.pelraro.mailbox.content.contact.Contact;

import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class BackupContactsCommandTest {

    @Test
    public void everyContactIsWrittenToTheBackupFile() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ContentValues values = new ContentValues();
        values.put(Contact.COL_NAME_EMAIL, "bob@x.ru");
        values.put(Contact.COL_NAME_NAME, "Bob");
        values.put(Contact.COL_NAME_ACCOUNT, "a@x.ru");
        // The contact is inserted before the command runs, because the command can only back up
        // what the provider already holds when it executes.
        context.getContentResolver().insert(Contact.CONTENT_URI, values);

        CommandResult<?, ?> result = new BackupContactsCommand(context).execute(new RequestArbiter()).getOrThrow();

        assertTrue(result.isOk());
        // The file is read whole as UTF-8. The expected fragment is joined by CRLF line ends, so a
        // file written with bare newlines would not match.
        String backup = new String(Files.readAllBytes(new File(context.getFilesDir(), BackupContactsCommand.BACKUP_FILE).toPath()),
                StandardCharsets.UTF_8);
        assertTrue(backup.contains("FN:Bob\r\nEMAIL:bob@x.ru\r\nX-ACCOUNT:a@x.ru"));
    }
}
