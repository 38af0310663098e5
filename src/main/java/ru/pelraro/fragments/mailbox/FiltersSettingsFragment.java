/*
 * Shows the filters of one account, named by the "account_name" argument, as a list in a settings
 * screen. When the view is built it first takes the filters the data manager already holds. If
 * there are none, it shows a loading dialog and starts a load event, whose completion fills the
 * adapter and hides the dialog. While the view exists, a registered observer refills the list from
 * the data manager on every change, and each resume asks for a refresh. Row clicks open, edit or
 * delete a filter, and a confirmed delete reloads the list and records an analytics event.
 */
package ru.pelraro.fragments.mailbox;

import android.accounts.Account;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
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
import ru.pelraro.ctrl.dialogs.FilterDeleteDialog;
import ru.pelraro.fragments.adapter.FiltersAdapter;
import ru.pelraro.data.dao.ResourceObserver;
import ru.pelraro.data.entities.Filter;
import ru.pelraro.data.entities.MailboxProfile;
import ru.pelraro.logic.content.AccessProcessor;
import ru.pelraro.logic.content.AccessibilityException;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.GetFiltersEvent;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.uikit.dialog.LoadingDialog;
import ru.pelraro.ui.FilterActivity;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.ui.fragments.settings.ThreadPreferenceActivity;

public class FiltersSettingsFragment extends BaseMailboxFragment {
    private ListView filtersList;
    private Toolbar toolbar;
    private View emptyView;
    private String accountName;
    private FiltersAdapter filtersAdapter;
    private CommonDataManager dataManager;
    /**
     * Registered at the end of onCreateView and unregistered in onDestroyView, so it only pushes
     * data into the list while a view exists.
     */
    private ResourceObserver filtersObserver = new FiltersObserver("vnd.android.cursor.dir/vnd.park.hotmail.mailbox.content.filters_table");
    private LoadingDialog loadingDialog;

    private View.OnClickListener editFilterListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // The clicked view's tag must hold the Filter. The edit screen is started by an action
            // string rather than a class, and receives the filter id and the account name.
            Filter filter = (Filter) v.getTag();
            Intent intent = new Intent(getString(R.string.action_edit_filter));
            intent.putExtra("filter_id", filter.getId());
            intent.putExtra("account_name", accountName);
            startActivity(intent);
        }
    };

    private View.OnClickListener showFilterListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The row itself has no tag, so the Filter is read from its filter_info child.
            View filterInfo = v.findViewById(R.id.filter_info);
            Filter filter = (Filter) filterInfo.getTag();
            openFilter(filter);
        }
    };

    private View.OnClickListener deleteFilterListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            Filter filter = (Filter) v.getTag();
            // The delete dialog takes the filter id as a one-element string array.
            String[] params = {String.valueOf(filter.getId())};
            FilterDeleteDialog dialog = FilterDeleteDialog.newInstance(accountName, params);
            // The dialog's outcome comes back through onActivityResult under DELETE_FILTER.
            dialog.setResultTarget(FiltersSettingsFragment.this, RequestCode.DELETE_FILTER);
            // commitAllowingStateLoss lets the dialog be added even after the host's state was
            // saved, at the price that the dialog may be missing after a restore.
            getFragmentManager().beginTransaction()
                    .add(dialog, "DeleteFilterDialog")
                    .commitAllowingStateLoss();
        }
    };

    public static FiltersSettingsFragment newInstance(String accountName) {
        FiltersSettingsFragment fragment = new FiltersSettingsFragment();
        Bundle args = new Bundle();
        args.putString("account_name", accountName);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is only non-null when the fragment was built through newInstance,
        // otherwise this line throws.
        accountName = getArguments().getString("account_name");
        dataManager = CommonDataManager.from(getActivity());
        // Created here but shown only from onCreateView, and only when no cached filters exist.
        loadingDialog = new LoadingDialog(getActivity());
        loadingDialog.setProgressMessage(getActivity().getString(R.string.progress_load_filters));
        requestContactsSync();
    }

    private void requestContactsSync() {
        // No sync is requested when the mailbox context has no profile.
        MailboxProfile profile = dataManager.getMailboxContext().getProfile();
        if (profile != null) {
            Account account = new Account(profile.getLogin(), "park.hotm.email.app");
            Bundle extras = new Bundle();
            // Manual and expedited extras ask the sync framework to run this sync now instead of
            // waiting for its schedule.
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_MANUAL, true);
            extras.putBoolean(ContentResolver.SYNC_EXTRAS_EXPEDITED, true);
            dataManager.requestSync(account, "park.hotmail.mailbox.contacts", extras);
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // This pairs with the registration in onCreateView. The dialog is dismissed too, so it
        // does not stay on screen without a view.
        dataManager.unregisterObserver(filtersObserver);
        hideLoadingDialog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.filters_settings, null);
        toolbar = (Toolbar) view.findViewById(R.id.toolbar);
        toolbar.setTitle(R.string.filters);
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
                if (item.getItemId() == R.id.toolbar_action_new_filter) {
                    Intent intent = new Intent(getString(R.string.action_add_filter));
                    intent.putExtra("account_name", accountName);
                    startActivity(intent);
                    result = true;
                }
                return result;
            }
        });
        toolbar.inflateMenu(R.menu.filters);
        filtersList = (ListView) view.findViewById(R.id.listView);
        emptyView = view.findViewById(R.id.empty);
        filtersAdapter = new FiltersAdapter(getActivity());
        // The thread setting is read for a profile built from the account name alone.
        filtersAdapter.setThreadSetting(ThreadPreferenceActivity.isThreadsEnabled(getActivity(), new MailboxProfile(accountName)));
        filtersAdapter.setOnFilterClickListener(showFilterListener);
        filtersAdapter.setOnEditClickListener(editFilterListener);
        filtersAdapter.setOnDeleteClickListener(deleteFilterListener);
        filtersList.setAdapter(filtersAdapter);
        List<Filter> filters = dataManager.getFilters(accountName);
        // An empty cache means the data manager has no filters yet, so the dialog is shown and a
        // load starts; FiltersLoadEvent completion or the observer hides it again.
        if (filters.size() == 0) {
            loadingDialog.show();
            loadFilters(accountName);
        } else {
            filtersAdapter.setFilters(filters);
            // The empty view is attached only once data is known, so the empty placeholder is not
            // shown while the first load is still running.
            updateEmptyView();
        }
        // Registered after the first fill, so the observer only covers later changes.
        dataManager.registerObserver(filtersObserver);
        return view;
    }

    private void updateEmptyView() {
        filtersList.setEmptyView(emptyView);
    }

    private void openFilter(Filter filter) {
        Intent intent = new Intent(getActivity(), FilterActivity.class);
        intent.putExtra("filter_id", filter.getId());
        intent.putExtra("account_name", accountName);
        startActivity(intent);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs on every resume, including the first right after onCreateView. The refresh is
        // therefore requested even when a load was just started.
        refreshFilters();
    }

    private void refreshFilters() {
        runAccessEvent(new RefreshFiltersEvent(this));
    }

    private void loadFilters(String accountName) {
        runAccessEvent(new FiltersLoadEvent(this, accountName));
    }

    private void hideLoadingDialog() {
        // The null check covers calls made before onCreate has created the dialog. isShowing skips
        // dismissing a dialog that is not on screen.
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    @Override
    public void onActivityResult(RequestCode requestCode, int resultCode, Intent data) {
        // Only successful delete results are handled; any other result code or request code is
        // ignored.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == RequestCode.DELETE_FILTER) {
                trackFilterDeleted();
            }
        }
    }

    @Analytics
    private void trackFilterDeleted() {
        // The reload runs whether or not the fragment is still attached; only the analytics call
        // depends on isAdded().
        loadFilters(accountName);
        // NullAnalyticsContext serves as a marker for a detached fragment and is checked below, so
        // nothing is tracked in that case.
        ContextWrapper context = isAdded() ? getActivity() : new NullAnalyticsContext();
        Map<String, String> details = new LinkedHashMap<>();
        details.put("Action", "Delete");
        if (!(context instanceof NullAnalyticsContext)) {
            AnalyticsTracker.from(context).trackEvent("Settings_Filters_Action", details);
        }
    }

    /**
     * Static class, so the fragment reference goes through the FragmentAccessEvent base rather
     * than an implicit outer reference.
     */
    private static class RefreshFiltersEvent extends FragmentAccessEvent<FiltersSettingsFragment> {

        private static final long serialVersionUID = 8972854634705380026L;

        protected RefreshFiltersEvent(FiltersSettingsFragment fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessProcessor holder) throws AccessibilityException {
            Bundle arguments = getFragmentOrThrow().getArguments();
            // The account name is read again from the fragment arguments, not the field, and the
            // event passes itself to the data manager along with the holder.
            getDataManagerOrThrow().refreshFilters(holder, arguments.getString("account_name"), this);
        }

        @Override
        public boolean onCancelled() {
            return false;
        }
    }

    private static class FiltersLoadEvent extends GetFiltersEvent<FiltersSettingsFragment> {
        private static final long serialVersionUID = -546199459996981090L;

        protected FiltersLoadEvent(FiltersSettingsFragment fragment, String accountName) {
            super(fragment, accountName);
        }

        @Override
        protected void onFiltersLoadingCompleted(@NonNull FiltersSettingsFragment fragment, @NonNull List<Filter> filters) {
            fragment.filtersAdapter.setFilters(filters);
            fragment.updateEmptyView();
            fragment.hideLoadingDialog();
        }
    }

    private class FiltersObserver extends ResourceObserver {

        public FiltersObserver(String... uris) {
            super(uris);
        }

        @Override
        public void onChanged() {
            // The list is re-read from the data manager on every notification instead of taking
            // data from the observer callback.
            List<Filter> filters = dataManager.getFilters(accountName);
            filtersAdapter.setFilters(filters);
            updateEmptyView();
            hideLoadingDialog();
        }

        @Override
        public void onInvalidated() {
            // Invalidation is treated the same as a change, which means a full re-read.
            onChanged();
        }
    }
}
