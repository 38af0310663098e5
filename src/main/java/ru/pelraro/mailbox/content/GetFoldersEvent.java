package ru.pelraro.mailbox.content;

import ru.pelraro.fragments.mailbox.FoldersView;
import ru.pelraro.logic.content.AccessProcessor;
import ru.pelraro.logic.content.AccessibilityException;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.mailbox.cmd.Command;

/**
 * Loads the account's folders from the mail service, then hands the stored folders to the
 * owner's onFoldersLoaded; when the load fails, the folders stored before.
 */
public abstract class GetFoldersEvent<T extends FoldersView> extends FragmentAccessEvent<T> {

    private static final long serialVersionUID = 1L;

    private final String account;

    protected GetFoldersEvent(T owner, String account) {
        super(owner);
        this.account = account;
    }

    @Override
    public void access(AccessProcessor accessProcessor) throws AccessibilityException {
        getDataManagerOrThrow().loadFolders(account, this);
    }

    @Override
    public void onComplete(T owner, Command command) {
        owner.onFoldersLoaded(CommonDataManager.from(getAppContext()).getAccountFolders(account));
    }
}
