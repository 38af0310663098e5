package ru.pelraro.util.push;

import android.content.Context;
import android.net.Uri;

import ru.pelraro.mailbox.content.MailContentProvider;

/**
 * Tells the observers of a mail in the mail store that a push changed it, so they reload it.
 */
final class MailChangedNotice {

	private MailChangedNotice() {
	}

	static Uri mailUri(String account, String mailId) {
		return new Uri.Builder().scheme("content").authority(MailContentProvider.AUTHORITY)
				.appendPath(account).appendPath("mail").appendPath(mailId).build();
	}

	static void post(Context context, String account, String mailId) {
		context.getContentResolver().notifyChange(mailUri(account, mailId), null);
	}
}
