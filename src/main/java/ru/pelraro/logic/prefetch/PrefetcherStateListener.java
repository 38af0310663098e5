package ru.pelraro.logic.prefetch;

import android.accounts.Account;

import java.util.Collections;
import java.util.List;

import ru.pelraro.data.entities.MailMessageContent;
import ru.pelraro.logic.content.DataManager;
import ru.pelraro.logic.content.MailboxContext;
import ru.pelraro.utils.Locator;

/**
 * Starts the active account's prefetcher when the data manager's state calls for it: a folder is
 * set, the shown folder changes, the shown folder's mails are updated, a mail's content has loaded.
 * Nothing starts while paused (an account is being switched or removed) or while the shown folder
 * is one of the blocking folders; resume starts what was asked for meanwhile.
 */
public class PrefetcherStateListener {

    private final DataManager dataManager;
    private long folderId;
    private List<String> blockingFolders = Collections.emptyList();
    private boolean paused;
    private boolean pending;

    public PrefetcherStateListener(DataManager dataManager) {
        this.dataManager = dataManager;
    }

    public void setFolder(long folderId) {
        this.folderId = folderId;
        prefetch();
    }

    public void pause() {
        paused = true;
    }

    public void resume() {
        paused = false;
        if (pending) {
            prefetch();
        }
    }

    /**
     * The data manager's context changed; its folder is the one shown now.
     */
    public void onContextChanged(MailboxContext context) {
        setFolder(dataManager.getFolderId());
    }

    public void onFolderUpdated(String updatedFolderId) {
        if (String.valueOf(folderId).equals(updatedFolderId)) {
            prefetch();
        }
    }

    public void onMailContentLoaded(MailMessageContent content) {
        prefetch();
    }

    public void setBlockingFolders(List<String> folders) {
        blockingFolders = folders;
        prefetch();
    }

    private void prefetch() {
        if (blockingFolders.contains(String.valueOf(folderId))) {
            pending = false;
            return;
        }
        if (paused) {
            pending = true;
            return;
        }
        pending = false;
        final MailboxContext context = dataManager.getMailboxContext();
        if (context.getProfile() == null) {
            return;
        }
        Locator.from(dataManager.getApplication()).locate(PrefetcherRegistry.class).withPrefetcher(
                new Account(context.getProfile().getLogin(), "park.hotm.email.app"),
                new PrefetcherRegistry.Callback() {
                    @Override
                    public void onPrefetcher(Prefetcher prefetcher) {
                        prefetcher.prefetch(context);
                    }
                });
    }
}
