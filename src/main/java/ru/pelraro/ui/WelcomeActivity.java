/*
 * Runs the welcome screen, walking the user through a queue of steps: storage permission, contacts
 * permission, then the add-account screen. A step whose shouldBeShown() is false is skipped, and a
 * finished step moves to the next one. The queue is saved in the instance state, so a recreated
 * activity continues with the steps still to come. A registration share fragment can sit in front
 * of the steps and starts the next step when it is removed. The screen also loads the background
 * picture and applies login-suggestion settings, refreshed on configuration updates. On a fresh
 * start it may save the welcome account's credential through the Google credentials API.
 */
package ru.pelraro.ui;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;

import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.credentials.Credential;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.firebase.perf.metrics.AppStartTrace;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Queue;

import park.hotm.email.app.R;

import ru.pelraro.ConfigurationLocator;
import ru.pelraro.ImageDownloader;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.analytics.NullAnalyticsContext;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.auth.LoginSuggestFragment;
import ru.pelraro.auth.LoginSuggestSettingsApplier;
import ru.pelraro.config.ConfigurationListener;
import ru.pelraro.config.DetachableConfigurationObserver;
import ru.pelraro.fragments.ContactsPermissionFragment;
import ru.pelraro.fragments.PermissionFragment;
import ru.pelraro.fragments.StoragePermissionFragment;
import ru.pelraro.fragments.mailbox.AddAccountFragment;
import ru.pelraro.fragments.mailbox.MailboxServices;
import ru.pelraro.fragments.mailbox.RegShareFragment;
import ru.pelraro.fragments.settings.SettingsActivity;
import ru.pelraro.fragments.settings.pin.ProtectionSettingsActivity;
import ru.pelraro.mailbox.cmd.ObserverExecutors;
import ru.pelraro.mailbox.content.Configuration;
import ru.pelraro.mailbox.content.LoginSuggestSettingsImpl;
import ru.pelraro.logic.content.Permission;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.Locator;

@LogConfig(logLevel = Level.D, logTag = "WelcomeActivity")
public class WelcomeActivity extends BaseMailActivity implements ResultCallback, LoginSuggestFragment.Listener,
        LoginSuggestFragment.AvatarProvider, ConfigurationListener, PermissionFragment.Listener, RegShareFragment.Listener {
    /**
     * Static so the static nested listener classes can log through it.
     */
    private static final Log log = Log.getLog(WelcomeActivity.class);

    private class CreateAccountClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            onCreateAccountRequested();
        }
    }

    /**
     * Steps are Serializable so the whole pending queue can be stored in the instance-state
     * Bundle.
     */
    interface WelcomeStep extends Serializable {

        Fragment createFragment();

        /**
         * When this returns false, nextAvailableStep() discards the step and polls the next one.
         */
        boolean shouldBeShown(Context context);

        /**
         * Decides whether the create-account container is visible while the step is on screen.
         */
        boolean isAddAccountShown();

        @StringRes
        int getScreenTitleRes();
    }

    /**
     * Holds the steps not yet shown, in display order. It is built by initFragmentQueue() on a
     * fresh start or restored from the saved state. Polling removes each step as it is shown.
     */
    private      Queue<WelcomeStep>  fragmentQueue;
    private      GoogleApiClient     apiClient;
    /**
     * Registered with the configuration observable once in onCreate. It is attached to this
     * activity in onStart and detached in onStop.
     */
    private      DetachableConfigurationObserver configObserver = new DetachableConfigurationObserver();

    /**
     * A failed connection is only logged, and no credential is saved.
     */
    private static class SmartLockConnectionFailedListener implements GoogleApiClient.OnConnectionFailedListener {
        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {
            log.d("smartlock onConnectionFailed");
        }
    }

    private static class SmartLockConnectionCallbacks implements GoogleApiClient.ConnectionCallbacks {
        private final Context context;
        /**
         * Held weakly so a pending connection callback does not keep a destroyed activity
         * reachable.
         */
        private final WeakReference<WelcomeActivity> activityRef;
        private final String accountName;

        private SmartLockConnectionCallbacks(Context context, WelcomeActivity activity, String accountName) {
            this.context = context;
            activityRef = new WeakReference<>(activity);
            this.accountName = accountName;
        }

        @Override
        public void onConnected(Bundle bundle) {
            log.d("smartlock onConnected");
            final WelcomeActivity activity = activityRef.get();
            // Saves only if the activity still exists and is resumed, and only when the app's
            // protection setting is off.
            if (activity != null && activity.isActivityResumed()) {
                if (! ProtectionSettingsActivity.isProtectionEnabled(activity)) {
                    activity.saveCredential(buildCredential());
                }
            }
        }

        @Override
        public void onConnectionSuspended(int i) {
            log.d("smartlock onConnectionSuspended");
        }

        private Credential buildCredential() {
            // The account type is the app package, the same value getAccountPackageName() returns.
            final Account account = new Account(accountName, "park.hotm.email.app");
            // The password is read from the account manager for the welcome account named in the
            // intent.
            final String password = Authenticator.getAccountManager(context).getPassword(account);
            return new Credential.Builder(accountName)
                    .setPassword(password)
                    .build();
        }
    }

    @Override
    public void onResult(@NonNull Result result) {
        // Receives the result of CredentialsApi.save and treats it as a Status.
        handleSaveResult((Status) result);
    }

    private boolean isRegShareShown() {
        return getSupportFragmentManager().findFragmentByTag("reg_share_fragment") != null;
    }

    @Analytics
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The launcher start time is recorded before super.onCreate.
        AppStartTrace.setLauncherActivityOnCreateTime(WelcomeActivity.class.getCanonicalName());
        super.onCreate(savedInstanceState);
        setContentView(R.layout.welcome_activity);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // On a fresh start the flag comes from the intent. After recreation it comes from the
        // instance state, where the manager has already restored the fragment, so it is added only
        // when not shown. While the share fragment is shown the first step is not started;
        // removeRegShareFragment() starts it.
        if (hasRegShareFlag(savedInstanceState) && !isRegShareShown()) {
            showRegShareFragment();
        }
        BackgroundImageLoader.create(this, (ImageView) findViewById(R.id.picture_background), R.color.main_background_color).load();
        findViewById(R.id.welcome_create_account_container).setOnClickListener(new CreateAccountClickListener());
        showLoginSuggest(getLoginSuggestSettings());
        // Updates are observed on the main executor, so onConfigurationUpdated can touch
        // fragments.
        getSettingsProvider().getConfigurationObservable().observe(ObserverExecutors.main(), configObserver);
        // A fresh start builds the step queue and may start Smart Lock. A recreation restores the
        // queue and the create-account visibility instead.
        if (savedInstanceState == null) {
            initFragmentQueue();
            if (!isRegShareShown()) {
                showNextStep();
            }
            // The Smart Lock save is attempted only on a fresh start and only when the setting is
            // on.
            final boolean saveToSmartlockAfterLogin = SettingsActivity.isSaveToSmartlockAfterLogin(
                    getApplicationContext());
            log.d("saveToSmartlockAfterLogin = "+ saveToSmartlockAfterLogin);
            if (saveToSmartlockAfterLogin) {
                connectSmartLock();
            }
        } else {
            setCreateAccountVisible(savedInstanceState.getBoolean("show_add_account"));
            // The step on screen was already polled out, so the restored queue holds only the
            // steps still to come.
            fragmentQueue = new LinkedList<>((Collection<WelcomeStep>) savedInstanceState.getSerializable("extra_fragment_factories_queue"));
        }
        // The startup loader is started on every onCreate, whether fresh or restored.
        MailboxServices.from(getApplicationContext()).getStartupLoader().start();
        LinkedHashMap<String, String> params = new LinkedHashMap<>();
        // Logs the view event with empty parameters unless this activity is a
        // NullAnalyticsContext.
        if (!((Object) this instanceof NullAnalyticsContext)) {
            AnalyticsTracker.from(this).logEvent("Welcome_View", params);
        }
    }

    public String getWelcomeAccountKey() {
        final Intent intent = getActivity().getIntent();
        // Throws when the intent lacks the key. Because connectSmartLock() calls this, a fresh
        // start with the Smart Lock setting on needs the extra.
        if (!intent.hasExtra("welcome_screen_account_key")) {
            throw new IllegalArgumentException("account not found");
        }
        return intent.getStringExtra("welcome_screen_account_key");
    }

    private void connectSmartLock() {
        // Built on the application context. The callbacks hold the activity weakly and the welcome
        // account name directly.
        apiClient = new GoogleApiClient.Builder(getApplicationContext())
                .addConnectionCallbacks(
                        new SmartLockConnectionCallbacks(getApplicationContext(), this, getWelcomeAccountKey()))
                .addOnConnectionFailedListener(
                        new SmartLockConnectionFailedListener())
                .addApi(Auth.CREDENTIALS_API)
                .build();
        apiClient.connect();
    }

    private void setCreateAccountVisible(boolean visible) {
        View welcomeAccountContainer = findViewById(
                R.id.welcome_create_account_container);
        if (welcomeAccountContainer != null) {
            // GONE also removes the container from the layout, not just from view.
            welcomeAccountContainer.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    public void handleSaveResult(@NonNull Status status) {
        if (status.isSuccess()) {
            log.d("Credentials saved");
        } else if (status.hasResolution()) {
            try {
                status.startResolutionForResult(this,
                        RequestCode.SAVE_SMART_LOCK_ACCOUNT.id());
            } catch (IntentSender.SendIntentException e) {
                log.d("SendIntentException, Save failed");
            }
        } else {
            log.d("Save failed , result = " + status.getStatusMessage() + ", status code = " + status.getStatusCode());
        }
    }

    void saveCredential(Credential smartlockCredential) {
        // Uses the client built in connectSmartLock(). It is called from onConnected, after the
        // connection is up.
        Auth.CredentialsApi.save(apiClient, smartlockCredential).setResultCallback(this);
    }

    private String getLoginSuggestTag() {
        return getString(R.string.welcome_login_suggestions_fragment_tag);
    }

    @Override
    protected void onStart() {
        AppStartTrace.setLauncherActivityOnStartTime(WelcomeActivity.class.getCanonicalName());
        super.onStart();
        configObserver.onAttach(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        configObserver.onDetach();
    }

    @Override
    protected void onDestroy() {
        // apiClient stays null unless connectSmartLock() ran, so only a connected-to client is
        // disconnected.
        if (apiClient != null) {
            apiClient.disconnect();
        }
        super.onDestroy();
    }

    private ConfigurationLocator getSettingsProvider() {
        return Locator.from(this).locate(ConfigurationLocator.class);
    }

    private boolean hasRegShareFlag(Bundle savedInstanceState) {
        if (savedInstanceState == null) {
            // A missing extra, or one set to false, means no share fragment.
            return getIntent().hasExtra("show_reg_share") && getIntent().getBooleanExtra("show_reg_share", false);
        } else {
            // After recreation the flag is the one onSaveInstanceState wrote from
            // isRegShareShown().
            return savedInstanceState.getBoolean("show_reg_share");
        }
    }

    private void showRegShareFragment() {
        RegShareFragment regShareFragment = new RegShareFragment();
        FragmentManager fm = getSupportFragmentManager();
        fm.beginTransaction()
                .add(R.id.reg_share_fragment, regShareFragment, "reg_share_fragment")
                .commitAllowingStateLoss();
        // Executes the add now, so isRegShareShown() is already true when onCreate decides whether
        // to show the first step.
        fm.executePendingTransactions();
        getSupportActionBar().setTitle(R.string.reg_share_title);
    }

    private void replaceFragment(Fragment fragment) {
        // Replace keeps exactly one step fragment in the container.
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragment).commitAllowingStateLoss();
    }

    private void initFragmentQueue() {
        fragmentQueue = new LinkedList<>();
        // The insertion order is the display order: storage, then contacts, then add account.
        fragmentQueue.add(new PermissionStorageStep());
        fragmentQueue.add(new PermissionContactsStep());
        // AddAccountStep always wants to be shown, so it ends the walk. Calling showNextStep()
        // after it has been polled throws.
        fragmentQueue.add(new AddAccountStep());
    }

    @Override
    public void onLoginSuggestDone() {
        showNextStep();
    }

    @Override
    public void onPermissionDone() {
        showNextStep();
    }

    private void showNextStep() {
        final WelcomeStep step = nextAvailableStep();
        // For example, on Android M or later with storage granted and contacts not: the storage
        // step is dropped and the contacts step is shown. It gets the permission title and the
        // create-account container is hidden.
        setCreateAccountVisible(step.isAddAccountShown());
        getSupportActionBar().setTitle(step.getScreenTitleRes());
        replaceFragment(step.createFragment());
    }

    private WelcomeStep nextAvailableStep() {
        while (!fragmentQueue.isEmpty()) {
            WelcomeStep step = fragmentQueue.poll();
            if (step.shouldBeShown(this)) {
                return step;
            }
        }
        // Reached only when every remaining step declined, or the queue was already empty.
        throw new IllegalStateException("Could not find next fragment in queue");
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up button behaves like back: it first closes the share fragment, otherwise
                // it cancels.
                if (isRegShareShown()) {
                    removeRegShareFragment();
                } else {
                    finishWithCancel();
                }
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }

    @Override
    protected void onResume() {
        AppStartTrace.setLauncherActivityOnResumeTime(WelcomeActivity.class.getCanonicalName());
        super.onResume();
        // Portrait orientation is requested again on each resume.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    @Override
    public void onBackPressed() {
        if (isRegShareShown()) {
            removeRegShareFragment();
        } else {
            // The result is set to RESULT_CANCELED before the default back handling finishes the
            // activity.
            finishWithCancel();
            super.onBackPressed();
        }
    }

    @Override
    protected void onRequestResult(RequestCode requestCode, int resultCode, Intent data) {
        super.onRequestResult(requestCode, resultCode, data);

        switch (requestCode) {
            case CREATE_ACCOUNT:
                // Registration ending in either OK or CANCELED finishes this screen with
                // RESULT_OK. Other result codes are ignored.
                switch (resultCode) {
                    case Activity.RESULT_OK:
                    case Activity.RESULT_CANCELED:
                        setResult(Activity.RESULT_OK);
                        finish();
                        break;
                }
                break;
            case SAVE_SMART_LOCK_ACCOUNT:
                if (resultCode == Activity.RESULT_OK) {
                    log.d("Credentials saved");
                } else {
                    log.d("Canceled by user");
                }
                break;
        }
    }

    private void finishWithCancel() {
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public String getAnalyticsScreenName() {
        return "Welcome";
    }

    @Override
    public String getAccountPackageName() {
        return "park.hotm.email.app";
    }

    @Override
    public void setPlaceholderImage(ImageView imageView, int size) {
        // The size argument is not used, and every placeholder is the same avatar.
        imageView.setImageResource(R.drawable.avatar_conversation);
    }

    @Override
    public void loadImage(ImageView imageView, String src, int placeholderId) {
        // The placeholderId argument is not used by the download.
        ImageDownloader.from(this).load(src).into(imageView, null, this);
    }

    protected void showLoginSuggest(LoginSuggestFragment.LoginSuggestSettings settings) {
        final String tag = getLoginSuggestTag();
        // The fragment is looked up by the tag from resources. Whatever the lookup returns,
        // including null, goes to the applier unchanged.
        final Fragment baseContent = getSupportFragmentManager().findFragmentByTag(tag);
        new LoginSuggestSettingsApplier(baseContent, settings).apply();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These three values are what onCreate reads back on recreation.
        outState.putBoolean("show_reg_share", isRegShareShown());
        outState.putBoolean("show_add_account", isCreateAccountShown());
        outState.putSerializable("extra_fragment_factories_queue", (Serializable) fragmentQueue);
    }

    private boolean isCreateAccountShown() {
        View welcomeAccountContainer = findViewById(
                R.id.welcome_create_account_container);
        // Only the container's own visibility is checked, not that of its ancestors.
        return welcomeAccountContainer != null && welcomeAccountContainer.getVisibility() == View.VISIBLE;
    }

    @Override
    public void removeRegShareFragment() {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        Fragment fragment = fragmentManager.findFragmentByTag("reg_share_fragment");
        // Reached from the back and up handlers only after isRegShareShown() is true, and also
        // from the share fragment through its listener.
        fragmentManager.beginTransaction()
                .remove(fragment)
                .commitAllowingStateLoss();
        // Executes the removal now, so isRegShareShown() is false before the next step appears.
        fragmentManager.executePendingTransactions();
        showNextStep();
    }

    @NonNull
    @Override
    public LoginSuggestFragment.LoginSuggestSettings getLoginSuggestSettings() {
        // Built from the current configuration on each call, so a configuration update yields
        // fresh settings.
        return new LoginSuggestSettingsImpl(getSettingsProvider().getConfiguration());
    }

    protected void onCreateAccountRequested() {
        // The registration result comes back in onRequestResult as CREATE_ACCOUNT.
        startForResult(createAccountIntent(), RequestCode.CREATE_ACCOUNT);
    }

    private static class PermissionContactsStep extends BaseWelcomeStep {
        private static final long serialVersionUID = -8764699142074401631L;

        @Override
        public Fragment createFragment() {
            return new ContactsPermissionFragment();
        }

        @Override
        public boolean shouldBeShown(Context context) {
            // Shown only on Android M or later and only while contacts access is not granted.
            // Below M this step is always skipped.
            return !Permission.READ_CONTACTS.isGranted(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
        }
    }

    private static class PermissionStorageStep extends BaseWelcomeStep {
        private static final long serialVersionUID = -9024537525740366550L;

        @Override
        public Fragment createFragment() {
            return new StoragePermissionFragment();
        }

        @Override
        public boolean shouldBeShown(Context context) {
            // Same rule as the contacts step, for external storage write access.
            return !Permission.WRITE_EXTERNAL_STORAGE.isGranted(context) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
        }
    }

    private Intent createAccountIntent() {
        // Setting the package limits the registration action to activities of this app.
        return new Intent()
                .setAction("ru.pelraro.auth.REGISTRATION")
                .setPackage(getPackageName())
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
    }

    private static class AddAccountStep implements WelcomeStep {
        private static final long serialVersionUID = 2223199725752255927L;

        @Override
        public Fragment createFragment() {
            return new AddAccountFragment();
        }

        @Override
        public boolean shouldBeShown(Context context) {
            return true;
        }

        @Override
        public boolean isAddAccountShown() {
            return true;
        }

        @Override
        public int getScreenTitleRes() {
            return R.string.add_your_email;
        }
    }

    @Override
    public void onConfigurationUpdated(Configuration configuration) {
        // Re-applies the login-suggestion settings with the new configuration.
        showLoginSuggest(getLoginSuggestSettings());
    }

    /**
     * Supplies the defaults shared by the permission steps: the create-account container is hidden
     * and the screen carries the permission title.
     */
    private static abstract class BaseWelcomeStep implements WelcomeStep {

        private static final long serialVersionUID = 8423427341748860698L;

        @Override
        public boolean isAddAccountShown() {
            return false;
        }

        @Override
        public int getScreenTitleRes() {
            return R.string.permission_activity_title;
        }
    }
}
