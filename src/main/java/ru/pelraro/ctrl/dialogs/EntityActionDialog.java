package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import park.hotm.email.app.R;
import ru.pelraro.fragments.mailbox.MailsUndoStringProvider;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandCompleteListener;
import ru.pelraro.mailbox.cmd.CommandStatus;
import ru.pelraro.mailbox.content.Editor;
import ru.pelraro.mailbox.content.EditorFactory;
import ru.pelraro.mailbox.content.impl.MailsEditOperation;

/**
 * A dialog that stands while an action on mails runs (its action code says which, see
 * EntityAction): it starts the action when shown, closes when the mail service answered, and
 * then offers to undo when the action can be taken back.
 */
public abstract class EntityActionDialog extends DialogFragment {

    static final String EXTRA_EDITOR_FACTORY = "editor_factory";
    static final String EXTRA_PROVIDER = "undo_provider";
    static final String EXTRA_UNDO = "undo_listener";
    private static final String EXTRA_ACTION_CODE = "action_code";

    private boolean started;

    /** What the action does to the mails. */
    protected abstract void apply(Editor editor);

    public void setActionCode(int code) {
        getArguments().putInt(EXTRA_ACTION_CODE, code);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        started = savedInstanceState != null;
        // Kept across a rotation, so that the running action's answer reaches the shown dialog.
        setRetainInstance(true);
    }

    @Override
    public void onDestroyView() {
        // The dialog of a kept instance closes with its old screen, not the instance itself.
        if (getDialog() != null) {
            getDialog().setDismissMessage(null);
        }
        super.onDestroyView();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setMessage(getString(R.string.mailview_wait_for_action));
        dialog.setIndeterminate(true);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!started) {
            started = true;
            run();
        }
    }

    private void run() {
        final Activity activity = getActivity();
        final Bundle args = getArguments();
        final EditorFactory factory = (EditorFactory) args.getSerializable(EXTRA_EDITOR_FACTORY);
        final long fromFolderId = CommonDataManager.from(activity).getFolderId();
        apply(factory.edit(CommonDataManager.from(activity)).withCompleteListener(new CommandCompleteListener() {
            @Override
            public void onCommandComplete(Command command) {
                if (isAdded()) {
                    dismissAllowingStateLoss();
                }
                if (command.getResult() instanceof CommandStatus.OK && args.getSerializable(EXTRA_PROVIDER) != null) {
                    MailsEditOperation.offerUndo(getActivity(), (MailsUndoStringProvider) args.getSerializable(EXTRA_PROVIDER),
                            (UndoListener) args.getSerializable(EXTRA_UNDO), factory, fromFolderId);
                }
            }
        }));
    }

    static Bundle createArguments(EditorFactory factory, MailsUndoStringProvider provider, UndoListener undoListener) {
        Bundle args = new Bundle();
        args.putSerializable(EXTRA_EDITOR_FACTORY, factory);
        args.putSerializable(EXTRA_PROVIDER, provider);
        args.putSerializable(EXTRA_UNDO, undoListener);
        return args;
    }
}
