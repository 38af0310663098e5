package ru.pelraro.util.push;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandStatus;
import ru.pelraro.mailbox.cmd.ExecutorSelector;
import ru.pelraro.mailbox.content.MailContentProvider;

/**
 * Tells the observers of the pushed mail in the mail store that it changed, so the screens showing
 * it reload it. A push without account or mail gives ERROR.
 */
class MailChangedCommand<P extends MailPush> extends Command<P, CommandStatus<?>> {

	private final Context context;

	MailChangedCommand(Context context, P push) {
		super(push);
		this.context = context.getApplicationContext();
	}

	static Uri mailUri(String account, String mailId) {
		return new Uri.Builder().scheme("content").authority(MailContentProvider.AUTHORITY)
				.appendPath(account).appendPath("mail").appendPath(mailId).build();
	}

	@Override
	protected CommandStatus<?> onExecute(ExecutorSelector selector) {
		if (TextUtils.isEmpty(getParams().getAccount()) || TextUtils.isEmpty(getParams().getMailId())) {
			return new CommandStatus.ERROR<>();
		}
		context.getContentResolver().notifyChange(mailUri(getParams().getAccount(), getParams().getMailId()), null);
		return new CommandStatus.OK<>();
	}
}
