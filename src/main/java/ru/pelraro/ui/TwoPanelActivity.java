package ru.pelraro.ui;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import java.sql.SQLException;

import ru.pelraro.data.entities.MailBoxFolder;
import ru.pelraro.data.entities.MailMessage;
import ru.pelraro.fragments.mailbox.ContactInfoFragment;
import ru.pelraro.fragments.mailbox.FloatingMenuFragment;
import ru.pelraro.fragments.mailbox.MailViewFragment;
import ru.pelraro.fragments.mailbox.MailsAbstractFragment;
import ru.pelraro.fragments.mailbox.MailsFragment;
import ru.pelraro.logic.content.AccessibilityException;
import ru.pelraro.logic.content.DataManager;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.OrmContentProvider;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

/**
 * A screen with a mail list and a mail view: on a phone the mail view covers the list, on a
 * tablet they stand side by side. The subclass names the containers and the list; this class
 * handles the intent the screen was opened with, the folder changes, and the floating reply menu
 * over the mail view.
 */
@LogConfig(logLevel = Level.D, logTag = "TwoPanelActivity")
public abstract class TwoPanelActivity extends AccessActivity implements MessageStateManager {

    private static final Log LOG = Log.getLog(TwoPanelActivity.class);
    static final String MAIL_VIEW_TAG = "mail_view";
    static final String FLOATING_MENU_TAG = "floating_menu";
    static final String META_THREAD_LIST_TAG = "meta_thread_mails";

    private String openedMail;

    @Nullable
    protected abstract ViewGroup getMailViewContainer();

    @Nullable
    protected abstract View getRootContainer();

    @Nullable
    protected abstract MailsAbstractFragment getMailsListFragment();

    @Nullable
    protected abstract FloatingMenuFragment createFloatingMenuFragment();

    @Nullable
    protected abstract ViewGroup getFloatingMenuContainer();

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onFragmentsAttached();
        if (savedInstanceState == null) {
            handleIntent(getIntent());
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (this instanceof DataManager.LogoutLastAccountListener) {
            getDataManager().addLogoutLastAccountListener((DataManager.LogoutLastAccountListener) this);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (this instanceof DataManager.LogoutLastAccountListener) {
            getDataManager().removeLogoutLastAccountListener((DataManager.LogoutLastAccountListener) this);
        }
    }

    /** The toolbar's home button goes to the screen, if it listens for it. */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && this instanceof HomeButtonListener) {
            ((HomeButtonListener) this).onHomeButtonPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * The list and the other fragments are in place: the floating menu joins them.
     */
    public void onFragmentsAttached() {
        ViewGroup container = getFloatingMenuContainer();
        if (container != null && getFloatingMenuFragment() == null) {
            FloatingMenuFragment menu = createFloatingMenuFragment();
            if (menu != null) {
                getSupportFragmentManager().beginTransaction().add(container.getId(), menu, FLOATING_MENU_TAG).commitNow();
                if (!isMailViewShown()) {
                    // it floats over the mail view only
                    menu.hide();
                }
            }
        }
    }

    protected void handleIntent(Intent intent) {
        try {
            handleIntentActions();
        } catch (AccessibilityException e) {
            LOG.w("Intent not handled: " + e.getMessage());
        }
    }

    /**
     * Acts on the screen's intent (getIntent()); this screen's own intents need nothing more.
     */
    protected void handleIntentActions() throws AccessibilityException {
    }

    @Override
    protected void onRequestResult(RequestCode code, int resultCode, Intent data) {
        super.onRequestResult(code, resultCode, data);
        if (isEntityActionResult(code, resultCode, data)) {
            getDataManager().refreshFolders();
        }
    }

    protected boolean isEntityActionResult(RequestCode code, int resultCode, Intent data) {
        return false;
    }

    /** The protected folder was opened: the list shows it. */
    @Override
    public void onFolderLoginCompleted() {
        onFolderChanged();
    }

    /** The folder was left (for another one): the list shows the current one. */
    @Override
    public void onFolderLoginCancelled(MailBoxFolder folder) {
        onFolderChanged();
    }

    public boolean isMetaThreadsMode() {
        return false;
    }

    /**
     * The current folder changed: the list shows it, an open mail of the former folder closes.
     */
    protected void onFolderChanged() {
        closeMailView();
        MailsAbstractFragment list = getMailsListFragment();
        if (list != null) {
            list.onFolderChanged();
        }
        onMetaThreadModeChanged(isMetaThreadsMode());
    }

    /**
     * While the mode is on, the current (meta-thread) folder's mails show in a list of their own,
     * in the main list's container; it is made again at each folder change.
     */
    public void onMetaThreadModeChanged(boolean isMetaThread) {
        Fragment metaThreadList = findFragmentByTag(META_THREAD_LIST_TAG);
        MailsAbstractFragment list = getMailsListFragment();
        if (metaThreadList != null) {
            getSupportFragmentManager().beginTransaction().remove(metaThreadList).commitNowAllowingStateLoss();
        }
        if (isMetaThread && list != null) {
            getSupportFragmentManager().beginTransaction().add(list.getId(), new MailsFragment(), META_THREAD_LIST_TAG)
                    .commitNowAllowingStateLoss();
        }
    }

    protected void setMailsListVisible(boolean visible) {
        MailsAbstractFragment list = getMailsListFragment();
        if (list != null && list.getView() != null) {
            list.getView().setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Opens the mail the list was clicked at (its id): the mail view shows the stored mail of the
     * current account in the mail view's container.
     */
    public void openMail(String arguments) {
        LOG.d("Open mail " + arguments);
        openedMail = arguments;
        ViewGroup container = getMailViewContainer();
        MailMessage mail = findStoredMail(arguments);
        if (container != null && mail != null) {
            container.setVisibility(View.VISIBLE);
            getSupportFragmentManager().beginTransaction().replace(container.getId(),
                    MailViewFragment.newInstanceWithPrimary(new MailViewFragment.MailMessageHeaderInfo(mail), true),
                    MAIL_VIEW_TAG).commitNowAllowingStateLoss();
            FloatingMenuFragment menu = getFloatingMenuFragment();
            if (menu != null && !isMetaThreadsMode()) {
                menu.show();
            }
        }
    }

    @Nullable
    private MailMessage findStoredMail(String mailId) {
        try {
            return MailContentProvider.getMailsDao(this).queryBuilder().where()
                    .eq(OrmContentProvider.COL_ACCOUNT, getDataManager().getActiveLogin()).and()
                    .eq(OrmContentProvider.COL_ID, mailId).queryForFirst();
        } catch (SQLException e) {
            return null;
        }
    }

    // The mail view's host (MessageStateManager): the mail shown is marked read once its content
    // has loaded.

    @Override
    public void showMessage(String mailId) {
    }

    @Override
    public void showAccessDenied(String mailId) {
    }

    @Override
    public void onMessageLoaded(String mailId) {
        MailViewFragment fragment = getMailViewFragment();
        if (fragment != null && mailId.equals(fragment.getMailMessageId())) {
            fragment.markAsSeen();
        }
    }

    @Override
    public void updateState() {
    }

    @Override
    public boolean shouldClearNotification(String mailId) {
        return true;
    }

    @Override
    public void openContactInfo(ContactInfoFragment.ContactInfo info) {
        startActivity(new Intent(Intent.ACTION_SENDTO, android.net.Uri.parse("mailto:" + info.getEmail())));
    }

    @Override
    public int getScrollRegionHeight(boolean isScrollUp) {
        return 0;
    }

    String getOpenedMail() {
        return openedMail;
    }

    protected void closeMailView() {
        openedMail = null;
        Fragment mailView = findFragmentByTag(MAIL_VIEW_TAG);
        if (mailView != null) {
            getSupportFragmentManager().beginTransaction().remove(mailView).commitAllowingStateLoss();
        }
        FloatingMenuFragment menu = getFloatingMenuFragment();
        if (menu != null) {
            menu.hide();
        }
    }

    @Nullable
    public MailViewFragment getMailViewFragment() {
        return (MailViewFragment) findFragmentByTag(MAIL_VIEW_TAG);
    }

    @Nullable
    public FloatingMenuFragment getFloatingMenuFragment() {
        return (FloatingMenuFragment) findFragmentByTag(FLOATING_MENU_TAG);
    }

    @Nullable
    protected MailViewFragment.HeaderInfo<?> getCurrentHeaderInfo() {
        MailViewFragment fragment = getMailViewFragment();
        return fragment == null ? null : fragment.getHeaderInfo();
    }

    protected boolean isHeaderActual(MailViewFragment.HeaderInfo<?> info) {
        return info != null;
    }

    protected boolean isMailViewAvailable() {
        return getMailViewContainer() != null;
    }

    protected boolean isMailViewOpened() {
        return getMailViewFragment() != null;
    }

    public boolean isMailViewShown() {
        ViewGroup container = getMailViewContainer();
        return isMailViewOpened() && container != null && container.getVisibility() == View.VISIBLE;
    }

    /**
     * The mail view moved to another mail.
     */
    protected void onCurrentMailChanged(MailViewFragment.HeaderInfo currentMail) {
    }
}
