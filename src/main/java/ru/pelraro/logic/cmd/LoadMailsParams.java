package ru.pelraro.logic.cmd;

import ru.pelraro.logic.content.MailboxContext;

/**
 * Which mails to load: the account of the mailbox context, the container (a folder id) and the
 * page of it (offset, limit). The last four values are kept as the caller gives them; nothing in
 * the program reads them yet.
 */
public class LoadMailsParams<ID> {

	private final MailboxContext mailboxContext;
	private final ID containerId;
	private final int offset;
	private final int limit;
	private final long version;
	private final boolean refresh;
	private final boolean unreadOnly;
	private final boolean flaggedOnly;

	public LoadMailsParams(MailboxContext mailboxContext, ID containerId, int offset, int limit, long version,
			boolean refresh, boolean unreadOnly, boolean flaggedOnly) {
		this.mailboxContext = mailboxContext;
		this.containerId = containerId;
		this.offset = offset;
		this.limit = limit;
		this.version = version;
		this.refresh = refresh;
		this.unreadOnly = unreadOnly;
		this.flaggedOnly = flaggedOnly;
	}

	public MailboxContext getMailboxContext() {
		return mailboxContext;
	}

	public ID getContainerId() {
		return containerId;
	}

	public int getOffset() {
		return offset;
	}

	public int getLimit() {
		return limit;
	}
}
