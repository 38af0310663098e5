package ru.pelraro.fragments.mailbox;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import park.hotm.email.app.R;
import ru.pelraro.data.entities.MailBoxFolder;
import ru.pelraro.data.entities.MailboxProfile;
import ru.pelraro.logic.content.AccessHolder;
import ru.pelraro.logic.content.FolderTypes;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.mailbox.AccountSelectionListener;
import ru.pelraro.model.lists.FoldersModel;
import ru.pelraro.ui.FolderSelectionListener;

/**
 * The drawer of the main screen: the accounts, then the current account's folders with their
 * unread counts. Picking one goes to the host (an AccountSelectionListener and a
 * FolderSelectionListener).
 */
public class FoldersFragment extends Fragment {

    private FoldersModel model;
    private ArrayAdapter<MailBoxFolder> folders;
    private LinearLayout accounts;
    private ListView list;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.folders_fragment, container, false);
        accounts = (LinearLayout) view.findViewById(R.id.accounts);
        list = (ListView) view.findViewById(R.id.folders_list);
        folders = new ArrayAdapter<MailBoxFolder>(getContext(), R.layout.folder_item, R.id.folder_name) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = super.getView(position, convertView, parent);
                MailBoxFolder folder = getItem(position);
                ((TextView) row.findViewById(R.id.folder_name)).setText(folder.getName(getContext()));
                int unread = folder.getUnreadMessagesCount();
                ((TextView) row.findViewById(R.id.folder_counter)).setText(unread > 0 ? String.valueOf(unread) : "");
                return row;
            }
        };
        list.setAdapter(folders);
        list.setOnItemClickListener((parent, row, position, id) ->
                ((FolderSelectionListener) getActivity()).onFolderSelected(folders.getItem(position).getId()));
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        CommonDataManager dataManager = CommonDataManager.from(getContext());
        model = dataManager.getFoldersModel((AccessHolder) getActivity());
        model.start(this::showFolders);
        showAccounts();
    }

    @Override
    public void onStop() {
        model.stop();
        super.onStop();
    }

    private void showFolders(List<MailBoxFolder> loaded) {
        folders.clear();
        folders.addAll(loaded);
        showAccounts();
    }

    private void showAccounts() {
        accounts.removeAllViews();
        CommonDataManager dataManager = CommonDataManager.from(getContext());
        String active = dataManager.getActiveLogin();
        for (final MailboxProfile profile : new ArrayList<>(dataManager.getAccounts())) {
            TextView row = (TextView) getLayoutInflater().inflate(R.layout.account_item, accounts, false);
            row.setText(profile.getLogin());
            row.setSelected(profile.getLogin().equals(active));
            row.setOnClickListener(v -> ((AccountSelectionListener) getActivity()).onAccountSelected(profile));
            accounts.addView(row);
        }
    }

    /** Loads the folders from the mail service; the list follows the stored ones. */
    public void refreshFolders() {
        CommonDataManager.from(getContext()).refreshFolders();
    }

    /** The drawer is about to open: the accounts are shown as they are now. */
    public void prepareToOpen() {
        if (accounts != null) {
            showAccounts();
        }
    }

    public void onDrawerOpened() {
        prepareToOpen();
    }

    public void onDrawerClosed() {
    }

    /** Back to the top of the list. */
    public void resetState() {
        if (list != null) {
            list.setSelection(0);
        }
    }

    /**
     * Names of folders for analytics: the system folders by their kind, the others as "custom";
     * folders made on the device (virtual ones, the outbox) are local.
     */
    public static class FolderNameProvider {
        private boolean localFolder;

        public String getFolderName(Long folderId) {
            localFolder = MailBoxFolder.isVirtual(folderId) || MailBoxFolder.isOutbox(folderId);
            if (folderId == 0L) {
                return "inbox";
            } else if (folderId == FolderTypes.SPAM) {
                return "spam";
            } else if (folderId == FolderTypes.TRASH) {
                return "trash";
            }
            return localFolder ? "local" : "custom";
        }

        /** Whether the folder last named is local. */
        public boolean isLocalFolder() {
            return localFolder;
        }
    }
}
