/*
 * Logs into a password-protected mail folder while showing a progress dialog. The folder and
 * password are kept in the arguments. showLoginDialog() runs a FolderLoginEvent, which points the
 * mailbox context at the folder and asks the data manager to log in with this event as callback.
 * onComplete() then sorts the command result into auth failure, wrong password, success, other
 * error or cancellation. It reports the outcome to the listener taken from the hosting activity
 * and dismisses the dialog.
 */
package ru.pelraro.ui;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.NonNull;

import park.hotm.email.app.R;

import ru.pelraro.ctrl.dialogs.AccessProgressDialog;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandStatus;
import ru.pelraro.mailbox.cmd.server.CommandStatusHelper;
import ru.pelraro.mailbox.cmd.server.FolderLoginCommand;
import ru.pelraro.logic.content.AccessProcessor;
import ru.pelraro.logic.content.AccessibilityException;
import ru.pelraro.mailbox.content.DialogFragmentAccessEvent;
import ru.pelraro.data.entities.MailBoxFolder;
import ru.pelraro.logic.content.impl.MailboxContextHolder;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.util.ErrorSnackbarBuilder;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.AttachMoneyUtils;

@LogConfig(logLevel = Level.D, logTag = "FolderLoginProgressDialog")
public class FolderLoginProgressDialog extends AccessProgressDialog {

    /**
     * Taken from the hosting activity in onAttach. onComplete() uses it to report the result.
     */
    private FolderLoginListener listener;
    /**
     * Cached in onAttach for the cancellation report. getFolder() reads the arguments afresh
     * instead.
     */
    private MailBoxFolder folder;

    public static FolderLoginProgressDialog newInstance(MailBoxFolder folder, String password) {
        FolderLoginProgressDialog dialog = new FolderLoginProgressDialog();
        dialog.setArguments(buildArguments(folder, password));
        return dialog;
    }

    protected static Bundle buildArguments(MailBoxFolder folder, String password) {
        Bundle args = createProgressArguments(0, R.string.operation_is_in_progress);
        args.putSerializable("folder", folder);
        // The password stays in the arguments, so getFolderPassword() can supply it to the login
        // call and, on success, to addFolderLogin.
        args.putString("folderPassword", password);
        return args;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        listener = AttachMoneyUtils.cast(activity, FolderLoginListener.class);
        folder = (MailBoxFolder) getArguments().getSerializable("folder");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // a dialog restored from saved state is closed right away
            dismissAllowingStateLoss();
        }
    }

    @Override
    protected void showLoginDialog() {
        // Hands the work to a FolderLoginEvent wrapping this dialog. The outcome arrives in that
        // event's onComplete().
        executeAccessEvent(new FolderLoginEvent(this));
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    public MailBoxFolder getFolder() {
        return (MailBoxFolder) getArguments().getSerializable("folder");
    }

    public String getFolderPassword() {
        return getArguments().getString("folderPassword");
    }

    @LogConfig(logLevel = Level.D, logTag = "FolderLoginEvent")
    private static class FolderLoginEvent extends DialogFragmentAccessEvent<FolderLoginProgressDialog> {

        /**
         * Fixed serialVersionUID for the serializable event.
         */
        private static final long serialVersionUID = 1278466186332948501L;
        private static final Log LOG = Log.getLog(FolderLoginEvent.class);

        protected FolderLoginEvent(FolderLoginProgressDialog fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessProcessor holder) throws AccessibilityException {
            LOG.d("Folder login started");
            FolderLoginProgressDialog fragment = getFragmentOrThrow();
            CommonDataManager manager = getDataManagerOrThrow();
            MailboxContextHolder mailboxContext = (MailboxContextHolder) manager.getMailboxContext();
            // The folder id is set on the mailbox context before loginInFolder receives that same
            // context.
            mailboxContext.setFolderId(fragment.getFolder().getId());
            // Passes this event as the callback, which is how onComplete() later receives the
            // finished command.
            manager.loginInFolder(holder, mailboxContext, new FolderLoginCommand.Params(fragment.getFolder().getId(), fragment.getFolderPassword()), this);
        }

        @Override
        public void onComplete(@NonNull FolderLoginProgressDialog dialog, Command command) {
            super.onComplete(dialog, command);

            // If the fragment is gone by completion time, nothing is reported and nothing is
            // dismissed.
            FolderLoginProgressDialog fragment = getFragment();
            if (fragment != null) {
                LOG.d(String.format("Folder login completed. Fragment = '%s', command status = '%s'", dialog, command.getResult()));
                // A cancelled command skips all result checks and only reports the cancellation
                // with the cached folder.
                if (!command.isCancelled()) {
                    // The order matters: NO_AUTH is tested first, then FOLDER_ACCESS_DENIED, then
                    // an OK status. Any other result falls to the generic error branch. The auth
                    // branch neither notifies the listener nor dismisses here.
                    if (command.getResult() instanceof CommandStatus.NO_AUTH) {
                        // The profile is the current account, the one the login ran for.
                        onAuthAccessDenied(this, fragment.getDataManager().getMailboxContext().getProfile());
                    } else if (command.getResult() instanceof CommandStatus.FOLDER_ACCESS_DENIED) {
                        // A denied folder access shows the invalid-password message, tells the
                        // listener the login was denied, and closes the dialog.
                        fragment.showErrorToast(R.string.folder_login_invalid_password);
                        fragment.listener.onFolderLoginDenied();
                        dismissDialog(fragment);
                    } else if (CommandStatusHelper.statusOK(command.getResult())) {
                        // The folder id and password are stored in the mailbox context before the
                        // listener is told, so the listener already sees the folder as logged in.
                        fragment.getDataManager().getMailboxContext().addFolderLogin(fragment.getFolder().getId(), fragment.getFolderPassword());
                        fragment.listener.onFolderLoginCompleted();
                        dismissDialog(fragment);
                    } else {
                        // Any other status shows the generic folder login error and reports a
                        // denial.
                        fragment.showErrorToast(R.string.folder_login_error);
                        fragment.listener.onFolderLoginDenied();
                        dismissDialog(fragment);
                    }
                } else {
                    fragment.listener.onFolderLoginCancelled(fragment.folder);
                    dismissDialog(fragment);
                }
            }
        }

        private void dismissDialog(FolderLoginProgressDialog fragment) {
            // Dismissal allows state loss because completion can arrive after the host has saved
            // its state.
            fragment.dismissAllowingStateLoss();
        }
    }

    /**
     * Shows the message as a long-duration error snackbar built by ErrorSnackbarBuilder, not as a
     * toast.
     */
    private void showErrorToast(int messageRes) {
        ErrorSnackbarBuilder.from(getContext())
                .error()
                .message(getString(messageRes))
                .longDuration()
                .show();
    }
}
