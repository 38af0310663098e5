/*
 * Shows the current folder's mails in a list and swaps them for a password panel when the folder
 * cannot be read yet. onStart and onFolderChanged both go through showFolder, which stops any
 * running folder model, checks access, and then either clears the list or starts a new model that
 * pushes each fresh list into the adapter. onStop stops the model, so only the visible screen
 * feeds the adapter. The host activity is cast to AccessHolder, MailListAdapter.Listener,
 * FolderLoginListener and ActionBarHost, so it must implement all four.
 */
package ru.pelraro.fragments.mailbox;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v7.content.res.AppCompatResources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import java.util.List;

import park.hotm.email.app.R;
import ru.pelraro.data.entities.MailBoxFolder;
import ru.pelraro.fragments.adapter.MailListAdapter;
import ru.pelraro.logic.content.AccessHolder;
import ru.pelraro.logic.content.AccessibilityException;
import ru.pelraro.logic.content.MailListItem;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.SnackbarUpdater;
import ru.pelraro.model.lists.ListModel;
import ru.pelraro.ui.ActionBarHost;
import ru.pelraro.ui.FolderLoginListener;
import ru.pelraro.ui.FolderLoginProgressDialog;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * The mails of the current folder: the stored ones at once, then those the mail service gives.
 * A click opens the mail through the host (a MailListAdapter.Listener). A protected folder that
 * was not opened yet asks for its password instead; cancelling goes to the host's
 * FolderLoginListener.
 */
@LogConfig(logLevel = Level.D, logTag = "MailsFragment")
public class MailsFragment extends MailsAbstractFragment {

    private static final Log LOG = Log.getLog(MailsFragment.class);

    private MailListAdapter adapter;
    private ListModel<Long, List<MailListItem<?>>> model;
    private SnackbarUpdater snackbarUpdater;
    private View folderLogin;
    private ListView list;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.mails_fragment, container, false);
        adapter = new MailListAdapter(getContext());
        list = (ListView) view.findViewById(R.id.mails_list);
        list.setEmptyView(view.findViewById(R.id.mails_empty));
        list.setAdapter(adapter);
        // The row's item is cast to MailMessage and the activity to MailListAdapter.Listener, so a
        // host or an item of another type throws ClassCastException on click.
        list.setOnItemClickListener((parent, row, position, id) -> ((MailListAdapter.Listener) getActivity())
                .openMail(((ru.pelraro.data.entities.MailMessage) adapter.getItem(position)).getId()));
        folderLogin = view.findViewById(R.id.folder_login);
        view.findViewById(R.id.folder_login_button).setOnClickListener(v -> loginInFolder());
        view.findViewById(R.id.folder_login_cancel).setOnClickListener(v -> {
            MailBoxFolder folder = getCurrentFolder();
            // getCurrentFolder gives null when the folder cannot be read, and then cancelling does
            // nothing.
            if (folder != null) {
                ((FolderLoginListener) getActivity()).onFolderLoginCancelled(folder);
            }
        });
        snackbarUpdater = new SnackbarUpdater((ViewGroup) view, inflater, getContext());
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        showFolder();
        updateActionBar();
    }

    @Override
    public void onStop() {
        // The model is stopped and dropped here, so it cannot push lists into the adapter while
        // the screen is hidden; onStart builds a new one.
        stopModel();
        super.onStop();
    }

    private CommonDataManager getDataManager() {
        return CommonDataManager.from(getContext());
    }

    private AccessHolder getAccessHolder() {
        return (AccessHolder) getActivity();
    }

    private MailBoxFolder getCurrentFolder() {
        try {
            // Any AccessibilityException becomes null, and every caller treats null as "no folder
            // known".
            return getDataManager().getFolder(getAccessHolder(), getDataManager().getFolderId());
        } catch (AccessibilityException e) {
            return null;
        }
    }

    private void stopModel() {
        if (model != null) {
            model.stop();
            model = null;
        }
    }

    /**
     * Shows the current folder's mails, or the password field of a protected folder not opened.
     */
    private void showFolder() {
        // showFolder can run more than once in a row (from onStart and from onFolderChanged), so
        // the old model is stopped first; otherwise two models would feed the same adapter.
        stopModel();
        CommonDataManager dataManager = getDataManager();
        long folderId = dataManager.getFolderId();
        try {
            dataManager.checkFoldersAccess(getAccessHolder(), folderId);
        } catch (AccessibilityException e) {
            LOG.d("Folder " + folderId + " not open: " + e.getMessage());
            // Clearing the adapter removes the previous folder's mails, so the list's empty view
            // shows behind the panel.
            adapter.setItems(new java.util.ArrayList<MailListItem<?>>());
            // The password panel shows only when the mailbox context has a profile; with no
            // profile the screen just stays empty.
            folderLogin.setVisibility(dataManager.getMailboxContext().getProfile() != null ? View.VISIBLE : View.GONE);
            return;
        }
        folderLogin.setVisibility(View.GONE);
        model = dataManager.getFolderModel(getAccessHolder(), folderId, true);
        // The model delivers the stored list at once through setItems; loadMails then asks for
        // newer mails, which reach the adapter through the same model.
        model.start(adapter::setItems);
        dataManager.loadMails(folderId);
    }

    private void loginInFolder() {
        MailBoxFolder folder = getCurrentFolder();
        if (folder != null) {
            String password = ((EditText) getView().findViewById(R.id.folder_password)).getText().toString();
            FolderLoginProgressDialog.newInstance(folder, password).show(getFragmentManager(), "folder_login_dialog");
        }
    }

    @Override
    public void onFolderChanged() {
        // While the fragment is neither resumed nor visible, the folder is left alone, because
        // onStart will call showFolder anyway; the title is still updated.
        if (isResumed() || isVisible()) {
            showFolder();
        }
        updateActionBar();
    }

    @Override
    public void updateActionBar() {
        if (getActivity() == null) {
            return;
        }
        MailBoxFolder folder = getCurrentFolder();
        // With no readable folder the title falls back to the incoming-mail string.
        getActivity().setTitle(folder != null ? folder.getName(getContext()) : getString(R.string.mailbox_incoming));
        ((ActionBarHost) getActivity()).setNavigationIcon(AppCompatResources.getDrawable(getContext(), R.drawable.ic_action_menu));
    }

    public MailListAdapter getMailsAdapter() {
        return adapter;
    }

    /** The list has no edit mode (choosing several mails) yet. */
    public boolean isInEditMode() {
        return false;
    }

    public void closeEditMode() {
    }

    public void onRequestResult(RequestCode code, int resultCode, Intent data) {
        LOG.d("Result " + code + " " + resultCode);
    }

    /** The mail view shows another mail. */
    public void onCurrentMailChanged(Parcelable currentMail) {
        // The argument is not read; all rows are rebound so their look follows the newly shown
        // mail.
        adapter.notifyDataSetChanged();
    }

    public boolean handleAccessRequest(MailboxAccessRequest request) {
        snackbarUpdater.show(request);
        return true;
    }
}
