/*
 * Lists the folders that mails can move to and moves the mails on a tap. getTargets takes the
 * cached folders of the active login, drops the current and excluded folder ids, and sorts the
 * rest. onCreateDialog shows their names from that same list, so a row index maps to its folder.
 * move shows a wait dialog from the stored factory and starts the move through the stored
 * EditorFactory. When the command ends it dismisses the wait dialog and, on an OK result, offers
 * undo with the destination folder's undo listener and the current folder as the source.
 */
package ru.pelraro.ctrl.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ru.pelraro.data.entities.MailBoxFolder;
import ru.pelraro.fragments.mailbox.MailsUndoStringProvider;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandCompleteListener;
import ru.pelraro.mailbox.cmd.CommandStatus;
import ru.pelraro.mailbox.content.EditorFactory;
import ru.pelraro.mailbox.content.impl.MailsEditOperation;
import ru.pelraro.ui.RequestCode;

/**
 * The list of the account's folders to move mails to (all but the mails' folder and one left
 * out); the pick moves them, with a wait dialog, and then offers to undo.
 */
public class MoveToFolderDialog extends DialogFragment {

    private static final String EXTRA_TITLE = "title";
    private static final String EXTRA_FACTORY = "editor_factory";
    private static final String EXTRA_UNDO_FABRIC = "undo_fabric";
    private static final String EXTRA_PROVIDER = "undo_provider";
    private static final String EXTRA_WAIT = "wait_dialog_factory";
    private static final String EXTRA_CURRENT = "current_folder";
    private static final String EXTRA_EXCLUDED = "excluded_folder";
    /**
     * Written by setRequestCode under this key.
     */
    private static final String EXTRA_REQUEST_CODE = "request_code";

    public static MoveToFolderDialog newInstance(int titleRes, EditorFactory factory, UndoListenerFabric undoFabric,
                                                 MailsUndoStringProvider provider, WaitForActionDialogComplereFactory waitFactory,
                                                 long currentFolderId, long excludedFolderId) {
        Bundle args = new Bundle();
        args.putInt(EXTRA_TITLE, titleRes);
        args.putSerializable(EXTRA_FACTORY, factory);
        args.putSerializable(EXTRA_UNDO_FABRIC, undoFabric);
        args.putSerializable(EXTRA_PROVIDER, provider);
        args.putSerializable(EXTRA_WAIT, waitFactory);
        args.putLong(EXTRA_CURRENT, currentFolderId);
        args.putLong(EXTRA_EXCLUDED, excludedFolderId);
        MoveToFolderDialog dialog = new MoveToFolderDialog();
        dialog.setArguments(args);
        return dialog;
    }

    /**
     * Writes into the arguments, so it must follow newInstance.
     */
    public void setRequestCode(RequestCode code) {
        getArguments().putSerializable(EXTRA_REQUEST_CODE, code);
    }

    private List<MailBoxFolder> getTargets() {
        CommonDataManager dataManager = CommonDataManager.from(getActivity());
        // With no active login no folder matches, and the list is empty.
        String login = dataManager.getActiveLogin();
        List<MailBoxFolder> targets = new ArrayList<>();
        for (MailBoxFolder folder : dataManager.getDataCache().getFoldersCache().getAll()) {
            long id = folder.getId();
            // Folders of other accounts are dropped, along with the current and excluded ids. For
            // example, with current 5 and excluded 7, every folder of the login except ids 5 and 7
            // remains.
            if (login != null && login.equals(folder.getAccountName()) && id != getArguments().getLong(EXTRA_CURRENT)
                    && id != getArguments().getLong(EXTRA_EXCLUDED)) {
                targets.add(folder);
            }
        }
        // MailBoxFolder's own ordering decides the order. The shown names and the tapped index
        // both follow this sorted list.
        Collections.sort(targets);
        return targets;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final List<MailBoxFolder> targets = getTargets();
        String[] names = new String[targets.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = targets.get(i).getName();
        }
        return new AlertDialog.Builder(getActivity())
                .setTitle(getArguments().getInt(EXTRA_TITLE))
                .setItems(names, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        move(targets.get(which).getId());
                    }
                })
                .create();
    }

    private void move(final long folderId) {
        // The activity and arguments are captured so that the completion listener does not need
        // this fragment, which closes with the list.
        final Activity activity = getActivity();
        final Bundle args = getArguments();
        final EditorFactory factory = (EditorFactory) args.getSerializable(EXTRA_FACTORY);
        // Shown before the edit starts and dismissed in the listener, whatever the result.
        final Dialog wait = ((WaitForActionDialogComplereFactory) args.getSerializable(EXTRA_WAIT)).show(activity);
        factory.edit(CommonDataManager.from(activity)).withCompleteListener(new CommandCompleteListener() {
            @Override
            public void onCommandComplete(Command command) {
                wait.dismiss();
                if (command.getResult() instanceof CommandStatus.OK) {
                    // The undo listener comes from the fabric for the destination folder id, and
                    // the current folder id is passed as the folder the mails came from.
                    MailsEditOperation.offerUndo(activity, (MailsUndoStringProvider) args.getSerializable(EXTRA_PROVIDER),
                            ((UndoListenerFabric) args.getSerializable(EXTRA_UNDO_FABRIC)).getForFolder(folderId), factory,
                            args.getLong(EXTRA_CURRENT));
                }
            }
        }).move(folderId);
    }
}
