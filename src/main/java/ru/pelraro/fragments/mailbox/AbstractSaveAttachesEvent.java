/*
 * access starts the save and hands a SaveAttachesCommand to the data manager, with this event as
 * its listener. The command reports each file's progress through progressHandler. onComplete
 * closes the progress dialog by its tag and then branches on the command's status. onDetach also
 * detaches progressHandler, so progress stops reaching a fragment that is gone.
 */
package ru.pelraro.fragments.mailbox;

import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;

import java.util.ArrayList;
import java.util.Collection;

import park.hotm.email.app.R;
import ru.pelraro.ctrl.dialogs.ProgressDialog;
import ru.pelraro.logic.content.AccessProcessor;
import ru.pelraro.logic.content.AccessibilityException;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.server.CommandStatusHelper;
import ru.pelraro.mailbox.cmd.server.SaveAttachesCommand;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.util.SnackbarBuilder;

/**
 * Saves attachments of a mail into a folder once the storage permission is granted: each is
 * downloaded for the account from the mail server and copied there, while the progress dialog
 * (tag save_all_attaches_dialog) shows which file loads. On success the subclass reports; a
 * failure is shown as error_file_loading with the folder.
 */
public abstract class AbstractSaveAttachesEvent<T extends BaseMailboxFragment> extends PermissionCheckEvent<T> {

    private static final long serialVersionUID = 3561902235012386713L;
    static final String DIALOG_TAG = "save_all_attaches_dialog";

    private final ArrayList<AttachInformation> attaches;
    private final String messageId;
    private final String account;
    private final String folderPath;
    private final SaveAttachesProgressHandler<T> progressHandler;

    public AbstractSaveAttachesEvent(T fragment, Collection<AttachInformation> attaches, String messageId,
                                     String account, String folderPath) {
        super(fragment);
        // Copied into an ArrayList the event owns, so later changes to the caller's collection
        // don't change what is saved.
        this.attaches = new ArrayList<>(attaches);
        this.messageId = messageId;
        this.account = account;
        this.folderPath = folderPath;
        this.progressHandler = new SaveAttachesProgressHandler<>(fragment);
    }

    @Override
    public void access(AccessProcessor accessProcessor) throws AccessibilityException {
        // super.access runs first, so if it throws, no dialog is shown and no command starts.
        super.access(accessProcessor);
        T fragment = getFragmentOrThrow();
        ProgressDialog dialog = new ProgressDialog();
        dialog.setMessage(fragment.getString(R.string.downloading_attachment));
        dialog.show(fragment.getFragmentManager(), DIALOG_TAG);
        getDataManagerOrThrow().executeCommand(new SaveAttachesCommand(getAppContextOrThrow(), account, messageId,
                attaches, folderPath, progressHandler), this);
    }

    @Override
    public void onComplete(T fragment, Command command) {
        // Looking the dialog up by tag also finds one the fragment manager restored.
        // dismissAllowingStateLoss lets this run after the fragment's state is saved.
        Fragment dialog = fragment.getFragmentManager().findFragmentByTag(DIALOG_TAG);
        if (dialog instanceof ProgressDialog) {
            ((ProgressDialog) dialog).dismissAllowingStateLoss();
        }
        // Any status CommandStatusHelper does not count as OK shows the error snackbar naming the
        // folder.
        if (CommandStatusHelper.statusOK(command.getResult())) {
            onSuccessComplete(fragment, command, folderPath);
        } else {
            SnackbarBuilder.from(fragment.getActivity()).newMessage()
                    .setText(fragment.getString(R.string.error_file_loading, folderPath)).show();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        progressHandler.onDetach();
    }

    /**
     * Called only on success, with the folder the files were saved to.
     */
    public abstract void onSuccessComplete(@NonNull T target, Command command, String path);
}
