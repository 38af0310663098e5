/*
 * Lists the folders of one account, named by the "account_name" argument, and lets the user add,
 * rename and delete them through dialogs. Each dialog reports to onActivityResult under its own
 * RequestCode. A RESULT_OK reloads the folder list and records an analytics event with the
 * matching action. A separate result code, 101, carries an edited folder that is first written
 * through an update event and then reloaded. Loads run as FoldersLoadEvent, and the list arrives
 * in onFoldersLoaded, which replaces the adapter contents.
 */
package ru.pelraro.fragments.mailbox;

import android.app.Activity;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import park.hotm.email.app.R;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.analytics.NullAnalyticsContext;
import ru.pelraro.ctrl.dialogs.CreateFolderDialog;
import ru.pelraro.fragments.adapter.FoldersAdapter;
import ru.pelraro.arbiter.RequestArbiter;
import ru.pelraro.data.cmd.database.UpdateFolderCommand;
import ru.pelraro.data.entities.MailBoxFolder;
import ru.pelraro.logic.content.AccessProcessor;
import ru.pelraro.logic.content.AccessibilityException;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.GetFoldersEvent;
import ru.pelraro.ui.DeleteFolderDialog;
import ru.pelraro.ui.RenameFolderDialog;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.utils.Locator;

public class FoldersSettingsFragment extends BaseMailboxFragment implements FoldersView {
    protected Toolbar toolbar;
    private FoldersAdapter foldersAdapter;
    private String accountName;

    private View.OnClickListener renameFolderListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The rename dialog receives a copy, so it works on a separate object from the one the
            // list shows. The current adapter folders go with it as possible parents.
            MailBoxFolder selectedFolder = copyFolder((MailBoxFolder) v.getTag());
            showRenameFolderDialog(selectedFolder, foldersAdapter.getFolders());
        }
    };

    /**
     * Copies field by field. A field added to MailBoxFolder but not here is lost in the rename
     * copy. The unread count is read through getUnreadMessagesCount and written with
     * setUnreadCount.
     */
    private static MailBoxFolder copyFolder(MailBoxFolder sourceFolder) {
        MailBoxFolder target = new MailBoxFolder();
        target.setAccountName(sourceFolder.getAccountName());
        target.setName(sourceFolder.getName());
        target.setIndex(sourceFolder.getIndex());
        target.setId(sourceFolder.getId());
        target.setAccessRestricted(sourceFolder.isAccessRestricted());
        target.setCollectorId(sourceFolder.getCollectorId());
        target.setGeneratedId(sourceFolder.getGeneratedId());
        target.setMessagesCount(sourceFolder.getMessagesCount());
        target.setParentId(sourceFolder.getParentId());
        target.setSubFolder(sourceFolder.isSubFolder());
        target.setUnreadCount(sourceFolder.getUnreadMessagesCount());
        target.setIsSystem(sourceFolder.isSystem());
        return target;
    }

    private View.OnClickListener deleteFolderListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Unlike rename, delete passes the tagged folder itself, not a copy.
            MailBoxFolder selectedFolder = (MailBoxFolder) v.getTag();
            showDeleteFolderDialog(selectedFolder);
        }
    };

    private void showDeleteFolderDialog(MailBoxFolder selectedFolder){
        DeleteFolderDialog dialog = DeleteFolderDialog.newInstance(selectedFolder);
        dialog.setResultTarget(this, RequestCode.DELETE_FOLDER);
        // The rename dialog uses the same fragment tag, "FolderNameDialog".
        getFragmentManager().beginTransaction()
                .add(dialog, "FolderNameDialog")
                .commitAllowingStateLoss();
    }

    public static FoldersSettingsFragment newInstance(String accountName) {
        FoldersSettingsFragment fragment = new FoldersSettingsFragment();
        Bundle args = new Bundle();
        args.putString("account_name", accountName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Requires arguments set by newInstance, otherwise getArguments() is null and this throws.
        accountName = getArguments().getString("account_name");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.folders_settings, null);
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.folders);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().finish();
            }
        });
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                boolean result = false;
                if (item.getItemId() == R.id.toolbar_action_add_folder) {
                    // The create dialog gets whatever folders the adapter holds at that moment as
                    // parent choices, which may be empty before the first load completes.
                    showCreateFolderDialog(foldersAdapter.getFolders());
                    result = true;
                }
                return result;
            }
        });
        toolbar.inflateMenu(R.menu.folders);
        ListView foldersList = (ListView) view.findViewById(R.id.listView);
        foldersAdapter = new FoldersAdapter(getActivity(), renameFolderListener, deleteFolderListener);
        foldersList.setAdapter(foldersAdapter);
        // No cache is consulted; a load is started each time the view is created.
        loadFolders();
        return view;
    }

    private void showCreateFolderDialog(List<MailBoxFolder> parentFolders) {
        CreateFolderDialog createDialog = CreateFolderDialog.newInstance(accountName, parentFolders);
        createDialog.setResultTarget(this, RequestCode.CREATE_FOLDER);
        getFragmentManager().beginTransaction()
                .add(createDialog, "create_folder_dialog_name")
                .commitAllowingStateLoss();
    }

    private void showRenameFolderDialog(MailBoxFolder selectedFolder,
                                       List<MailBoxFolder> parentFolders){
        RenameFolderDialog dialog = RenameFolderDialog.newInstance(selectedFolder, parentFolders);
        dialog.setResultTarget(this, RequestCode.RENAME_FOLDER);
        getFragmentManager().beginTransaction()
                .add(dialog, "FolderNameDialog")
                .commitAllowingStateLoss();
    }

    @Override
    public void onActivityResult(RequestCode requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_OK) {
            // Each successful case goes to a tracking method, which also reloads the folders.
            switch (requestCode) {
                case CREATE_FOLDER:
                    trackFolderAdded();
                    break;
                case RENAME_FOLDER:
                    trackFolderRenamed();
                    break;
                case DELETE_FOLDER:
                    trackFolderDeleted();
                    break;
                default:
                    break;
            }
        }
        // a dialog handed back an edited folder to be stored locally
        if (resultCode == 101 && data != null) {
            // The extra must be a serialized MailBoxFolder under "extra_folder".
            // Activity.RESULT_OK is -1, so this branch never overlaps the one above. The update is
            // started before the reload is requested.
            updateFolder((MailBoxFolder) data.getSerializableExtra("extra_folder"));
            loadFolders();
        }
    }

    private void updateFolder(MailBoxFolder mailBoxFolder) {
            runAccessEvent(new UpdateFolderEvent(this, mailBoxFolder));
    }

    @Analytics
    private void trackFolderRenamed() {
        // Each tracking method reloads first. It then sends the event only when the fragment is
        // attached, using NullAnalyticsContext as the detached marker.
        loadFolders();
        ContextWrapper context = isAdded() ? getActivity() : new NullAnalyticsContext();
        Map<String, String> details = new LinkedHashMap<>();
        details.put("Action",  "Rename");
        if (!(context instanceof NullAnalyticsContext)) {
            AnalyticsTracker.from(context).trackEvent("Settings_Folders_Action", details);
        }
    }

    @Analytics
    private void trackFolderAdded() {
        loadFolders();
        ContextWrapper context = isAdded() ? getActivity() : new NullAnalyticsContext();
        Map<String, String> details = new LinkedHashMap<>();
        details.put("Action", "Add");
        if (!(context instanceof NullAnalyticsContext)) {
            AnalyticsTracker.from(context).trackEvent("Settings_Folders_Action", details);
        }
    }

    @Analytics
    private void trackFolderDeleted() {
        loadFolders();
        ContextWrapper context = isAdded() ? getActivity() : new NullAnalyticsContext();
        Map<String, String> details = new LinkedHashMap<>();
        details.put("Action", "Delete");
        if (!(context instanceof NullAnalyticsContext)) {
            AnalyticsTracker.from(context).trackEvent("Settings_Folders_Action", details);
        }
    }

    private void loadFolders() {
        runAccessEvent(new FoldersLoadEvent(this, accountName));
    }

    @Override
    public void onFoldersLoaded(List<MailBoxFolder> folders) {
        // Replaces the adapter's list and notifies it, so the ListView redraws with the new
        // folders.
        foldersAdapter.setFolders(folders);
        foldersAdapter.notifyDataSetChanged();
    }

    private static class UpdateFolderEvent extends FragmentAccessEvent<FoldersSettingsFragment> {

        private static final long serialVersionUID = -1392874882129691025L;
        /**
         * The folder to store, usually the edited copy handed back by a dialog with result code
         * 101.
         */
        private final MailBoxFolder mFolder;

        protected UpdateFolderEvent(FoldersSettingsFragment fragment, MailBoxFolder folder) {
            super(fragment);
            mFolder = folder;
        }

        @Override
        public void access(AccessProcessor holder) throws AccessibilityException {
            // The command uses the fragment's context, while the RequestArbiter it runs on is
            // located through the application context.
            new UpdateFolderCommand(getFragmentOrThrow().getContext(), mFolder)
                    .execute(Locator.locate(getAppContextOrThrow(), RequestArbiter.class));
            // The event is marked complete as soon as execute returns.
            onEventComplete();
        }
    }

    private static final class FoldersLoadEvent extends GetFoldersEvent<FoldersSettingsFragment> {

        private static final long serialVersionUID = -4173138958811933024L;

        protected FoldersLoadEvent(FoldersSettingsFragment fragment, String account) {
            super(fragment, account);
        }

        @Override
        public void onEventComplete() {
            super.onEventComplete();
        }
    }
}
