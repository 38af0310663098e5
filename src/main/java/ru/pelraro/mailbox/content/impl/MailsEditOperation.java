/*
 * Runs one change of mails for a screen, configured through a builder. submit captures the
 * screen's activity and current folder, shows the optional wait dialog, attaches a completion
 * listener to the editor and then lets the subclass's apply start the change. On completion the
 * listener closes the dialog, reports the outcome to the fragment if it is still added, and on
 * success offers an undo when an undo listener is set. The undo goes to the activity's bar when it
 * is a PermissionRequester that accepts it, else to an AlertDialog.
 */
package ru.pelraro.mailbox.content.impl;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.FragmentManager;
import android.app.AlertDialog;
import android.view.View;

import park.hotm.email.app.R;
import ru.pelraro.ctrl.dialogs.UndoListener;
import ru.pelraro.ctrl.dialogs.WaitForActionDialogComplereFactory;
import ru.pelraro.fragments.mailbox.BaseMailboxFragment;
import ru.pelraro.fragments.mailbox.MailboxAccessRequest;
import ru.pelraro.fragments.mailbox.MailsUndoStringProvider;
import ru.pelraro.fragments.mailbox.PermissionRequester;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandCompleteListener;
import ru.pelraro.mailbox.cmd.CommandStatus;
import ru.pelraro.mailbox.content.Editor;
import ru.pelraro.mailbox.content.EditorFactory;
import ru.pelraro.ui.RequestCode;

/**
 * A change of mails started from a screen: while it runs a wait dialog stands; when it is done
 * the screen hears the result under the request code (OK, or cancelled when the mail service
 * refused), and an undo is offered ("N mails moved", Undo) when the change can be taken back.
 */
public abstract class MailsEditOperation {

    /**
     * Shared by submit and offerUndo; its fields are read again inside the completion listener, so
     * they are taken at completion time, not at submit time.
     */
    private final Builder<?> builder;

    protected MailsEditOperation(Builder<?> builder) {
        this.builder = builder;
    }

    /** What the change does to the mails. */
    protected abstract void apply(Editor editor);

    public void submit() {
        final BaseMailboxFragment receiver = builder.receiver;
        final Context context = receiver.getActivity();
        // Captured before the change runs, so the undo targets the folder the mails left even if
        // the screen switches folders in the meantime.
        final long fromFolderId = receiver.getCurrentFolderId();
        // Null when no dialog factory was set; the listener checks for that before dismissing.
        final Dialog wait = builder.dialogFactory == null ? null : builder.dialogFactory.show(context);
        // The listener must be attached before apply starts the change, or the completion would go
        // unheard and the wait dialog would stay open.
        Editor editor = builder.editorFactory.edit(CommonDataManager.from(context))
                .withCompleteListener(new CommandCompleteListener() {
                    @Override
                    public void onCommandComplete(Command command) {
                        if (wait != null) {
                            wait.dismiss();
                        }
                        // Only a CommandStatus.OK result counts as done; any other result is
                        // reported as RESULT_CANCELED with "mail_moved" false.
                        boolean done = command.getResult() instanceof CommandStatus.OK;
                        // A fragment that is no longer added may have no activity, so neither the
                        // result nor the undo is delivered to it.
                        if (receiver.isAdded()) {
                            receiver.onActivityResult(builder.requestCode, done ? Activity.RESULT_OK : Activity.RESULT_CANCELED,
                                    new Intent().putExtra("mail_moved", done));
                        }
                        // Undo needs both a successful change and an undo listener; offerUndo also
                        // returns early without a listener or an activity.
                        if (done && builder.undoListener != null && receiver.isAdded()) {
                            offerUndo(receiver, fromFolderId);
                        }
                    }
                });
        apply(editor);
    }

    private void offerUndo(BaseMailboxFragment receiver, long fromFolderId) {
        offerUndo(receiver.getActivity(), builder.provider, builder.undoListener, builder.editorFactory, fromFolderId);
    }

    /**
     * Offers to take a done change back: through the screen's own bar when it shows one, else as a
     * small dialog whose button undoes.
     */
    public static void offerUndo(Activity activity, MailsUndoStringProvider provider, final UndoListener undoListener,
                                 final EditorFactory editorFactory, final long fromFolderId) {
        if (activity == null || undoListener == null) {
            return;
        }
        // The click handler keeps the application context, not the activity, for the undo it runs.
        final Context appContext = activity.getApplicationContext();
        final MailboxAccessRequest request = new MailboxAccessRequest()
                .setMessage(provider.getUndoString(appContext))
                .setAction(appContext.getString(R.string.undo), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        undoListener.onUndo(appContext, editorFactory, fromFolderId);
                    }
                })
                .setDuration(5000);
        // The dialog is used when the activity is not a PermissionRequester or its showSnackbar
        // returns false; the dialog does not use the request's duration.
        if (!(activity instanceof PermissionRequester) || !((PermissionRequester) activity).showSnackbar(request)) {
            new AlertDialog.Builder(activity)
                    .setMessage(request.getMessage())
                    .setPositiveButton(request.getActionText(), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Reuses the bar's action so both paths run the same undo; that action
                            // ignores its view, so null is passed.
                            request.getAction().onClick(null);
                        }
                    })
                    .show();
        }
    }

    /**
     * What the operation needs, set one by one.
     */
    @SuppressWarnings("unchecked")
    public abstract static class Builder<B extends Builder<B>> {
        private EditorFactory editorFactory;
        private MailsUndoStringProvider provider;
        private UndoListener undoListener;
        /**
         * Required: submit takes the activity and current folder from it and sends the result to
         * it.
         */
        private BaseMailboxFragment receiver;
        private RequestCode requestCode;
        /**
         * Optional; when it is null, no wait dialog is shown.
         */
        private WaitForActionDialogComplereFactory dialogFactory;

        public B setEditorFactory(EditorFactory editorFactory) {
            this.editorFactory = editorFactory;
            // The unchecked cast returns the concrete builder type, so chained setters keep the
            // subclass's type up to build.
            return (B) this;
        }

        public B setProvider(MailsUndoStringProvider provider) {
            this.provider = provider;
            return (B) this;
        }

        public B setUndoListener(UndoListener undoListener) {
            this.undoListener = undoListener;
            return (B) this;
        }

        public B setDialogResultReceiver(BaseMailboxFragment receiver) {
            this.receiver = receiver;
            return (B) this;
        }

        public B setRequestCode(RequestCode requestCode) {
            this.requestCode = requestCode;
            return (B) this;
        }

        public B setDialogFactory(WaitForActionDialogComplereFactory dialogFactory) {
            this.dialogFactory = dialogFactory;
            return (B) this;
        }

        /** The screen's fragment manager (the operation shows no fragments of its own). */
        public B setFragmentManager(FragmentManager fragmentManager) {
            // Keeps nothing; the argument is ignored and only the builder is returned.
            return (B) this;
        }

        /**
         * Each subclass returns its own operation, which supplies apply.
         */
        public abstract MailsEditOperation build();
    }
}
