/*
 * Reads every row of the contacts provider's Contact table, with no filter, and writes each row as
 * a vCard 3.0 entry to a temporary file in the program's files directory. That file is then
 * renamed over BACKUP_FILE. An IOException or RuntimeException on the way is logged, removes the
 * temporary file and yields an error result. A null cursor yields an error at once.
 */
package ru.pelraro.addressbook.backup;

import android.content.Context;
import android.database.Cursor;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;

import kotlin.Unit;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandResult;
import ru.pelraro.mailbox.cmd.ExecutorSelector;
import ru.pelraro.mailbox.content.contact.Contact;
import ru.pelraro.util.log.Log;

/**
 * Backs up the program's address book: every contact of the contacts provider, of all accounts,
 * is written as a vCard to BACKUP_FILE in the program's files, replacing the last backup. The
 * result is an error when the contacts cannot be read or the file cannot be written.
 */
public class BackupContactsCommand extends Command<Context, CommandResult<Unit, Unit>> {

	public static final String BACKUP_FILE = "contacts_backup.vcf";

	private static final Log log = Log.getLog(BackupContactsCommand.class);

	public BackupContactsCommand(Context context) {
		// Holds the application context, so the command keeps no activity alive while it runs.
		super(context.getApplicationContext());
	}

	@Override
	protected CommandResult<Unit, Unit> onExecute(ExecutorSelector selector) {
		File target = new File(getParams().getFilesDir(), BACKUP_FILE);
		// Written first and renamed at the end, so a failed run leaves the previous backup as it
		// was.
		File partial = new File(getParams().getFilesDir(), BACKUP_FILE + ".part");
		try (Cursor cursor = getParams().getContentResolver().query(Contact.CONTENT_URI, null, null, null, null)) {
			if (cursor == null) {
				return CommandResult.error(Unit.INSTANCE);
			}
			try (Writer out = new OutputStreamWriter(new FileOutputStream(partial), StandardCharsets.UTF_8)) {
				while (cursor.moveToNext()) {
					writeCard(out, cursor);
				}
			}
			if (!partial.renameTo(target)) {
				throw new IOException("Cannot replace " + target);
			}
			return CommandResult.ok(Unit.INSTANCE);
		} catch (IOException | RuntimeException e) {
			log.e("Contacts backup failed", e);
			partial.delete();
			return CommandResult.error(Unit.INSTANCE);
		}
	}

	private static void writeCard(Writer out, Cursor cursor) throws IOException {
		String name = value(cursor, Contact.COL_NAME_NAME);
		String lastName = value(cursor, Contact.COL_NAME_LAST_NAME);
		String nick = value(cursor, Contact.COL_NAME_NICK);
		out.write("BEGIN:VCARD\r\nVERSION:3.0\r\n");
		out.write("N:" + escape(lastName) + ";" + escape(name) + ";;;\r\n");
		// With name "Ann" and an empty last name this gives "Ann". When both are empty, FN falls
		// back to the nickname, which may be empty too.
		String full = (name + " " + lastName).trim();
		out.write("FN:" + escape(full.isEmpty() ? nick : full) + "\r\n");
		if (!nick.isEmpty()) {
			out.write("NICKNAME:" + escape(nick) + "\r\n");
		}
		out.write("EMAIL:" + escape(value(cursor, Contact.COL_NAME_EMAIL)) + "\r\n");
		out.write("X-ACCOUNT:" + escape(value(cursor, Contact.COL_NAME_ACCOUNT)) + "\r\n");
		out.write("END:VCARD\r\n");
	}

	private static String value(Cursor cursor, String column) {
		int index = cursor.getColumnIndex(column);
		// A missing column and a null value both become "", so every field is written and escape
		// never sees null.
		String value = index >= 0 ? cursor.getString(index) : null;
		return value != null ? value : "";
	}

	private static String escape(String text) {
		// Backslashes must be escaped first, or this step would double the backslashes the later
		// steps add: "a;b" must become "a\;b", not "a\\;b".
		return text.replace("\\", "\\\\").replace(",", "\\,").replace(";", "\\;").replace("\n", "\\n");
	}
}
