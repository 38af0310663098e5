/*
 * Ends a save-all-attachments operation for a mailbox fragment. It passes all its data to the base
 * event and, on success, shows a snackbar naming the path the files were saved to.
 */
package ru.pelraro.fragments.mailbox;

import android.support.annotation.NonNull;

import java.util.Collection;

import park.hotm.email.app.R;

import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.util.SnackbarBuilder;

public class SaveAllAttachesEvent<T extends BaseMailboxFragment> extends AbstractSaveAttachesEvent<T> {
    private static final long serialVersionUID = -5454682494355732133L;

    public SaveAllAttachesEvent(T mailboxFragment,
                                Collection<AttachInformation> attaches,
                                String messageId,
                                String account,
                                String folderPath) {
        super(mailboxFragment, attaches, messageId, account, folderPath);
    }

    @Override
    public void onSuccessComplete(@NonNull T target, Command command, String path) {
        showAllSavedMessage(path, target);
    }

    private void showAllSavedMessage(String path, T target) {
        // The path fills the placeholder in the all_attaches_saved string. The snackbar is built
        // from the application context rather than the fragment.
        final String text = String.format(target.getResources().getString(R.string.all_attaches_saved), path);
        SnackbarBuilder.from(target.getContext().getApplicationContext()).newMessage().setText(text).show();
    }
}
