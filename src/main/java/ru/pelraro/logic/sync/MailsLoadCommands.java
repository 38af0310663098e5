package ru.pelraro.logic.sync;

import android.content.Context;

import ru.pelraro.data.cmd.server.LoadMailsCommand;
import ru.pelraro.logic.cmd.LoadMailsParams;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandStatus;

/**
 * The commands that load a page of a folder's mails from the mail service into the mail store.
 */
public class MailsLoadCommands {

	private final Context context;

	private MailsLoadCommands(Context context) {
		this.context = context;
	}

	public static MailsLoadCommands from(Context context) {
		return new MailsLoadCommands(context.getApplicationContext());
	}

	/** Loads every mail of the page. */
	public Command<LoadMailsParams<Long>, CommandStatus<?>> createDefaultLoadCommand(LoadMailsParams<Long> params) {
		return new LoadMailsCommand(context, params, false);
	}

	/**
	 * Loads only the unread mails of the page: with alternative loading the folder list shows the
	 * unread mails only.
	 */
	public Command<LoadMailsParams<Long>, CommandStatus<?>> createAlternativeLoadCommand(LoadMailsParams<Long> params) {
		return new LoadMailsCommand(context, params, true);
	}
}
