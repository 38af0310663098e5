package ru.pelraro.logic.content;

import android.app.Application;
import android.content.ContentResolver;
import android.graphics.Bitmap;
import android.net.Uri;

import java.util.List;
import java.util.Set;

import ru.pelraro.data.cmd.database.AdvertisingContentInfo;
import ru.pelraro.data.cmd.server.AdvertisingContentResult;
import ru.pelraro.data.dao.ContentObserver;
import ru.pelraro.data.entities.AdvertisingParameters;
import ru.pelraro.data.entities.MailBoxFolder;
import ru.pelraro.data.entities.MailMessage;
import ru.pelraro.data.entities.MailboxProfile;
import ru.pelraro.data.entities.MailboxSearch;
import ru.pelraro.logic.header.HeaderInfo;
import ru.pelraro.model.lists.FoldersModel;
import ru.pelraro.model.lists.HeaderModel;
import ru.pelraro.model.lists.ListModel;
import ru.pelraro.model.lists.MailsModel;
import ru.pelraro.model.lists.MessageModel;
import ru.pelraro.model.lists.ThreadMessagesModel;
import ru.pelraro.model.observers.ObserverFactory;

/**
 * The program's data: accounts, the current context, folders, mail models and observers.
 */
public interface DataManager {

    Application getApplication();

    void addContextChangedListener(ContextChangedListener listener);

    void removeContextChangedListener(ContextChangedListener listener);

    MailboxContext getMailboxContext();

    <P> boolean isFeatureEnabled(MailFeature<P> feature, P... params);

    <P> boolean isFeatureEnabledForAccount(String login, MailFeature<P> feature, P... params);

    void setAccount(MailboxProfile profile);

    void setAccount(MailboxProfile profile, boolean isWalkthrough);

    /**
     * Makes the profile current and has it signed in again.
     */
    void signIn(MailboxProfile profile);

    /**
     * Removes the account and switches to another one or to none; the listener is told.
     */
    void logout(MailboxProfile profile, LogoutListener listener);

    MailboxProfile getAccount(String login);

    List<MailboxProfile> getAccounts();

    String getActiveLogin();

    Set<String> getCachedLogins();

    String getAccountDisplayName(String login);

    boolean isAuthorized(String login);

    int getUnreadCount(String login);

    boolean hasUnreadInOtherAccounts(String login);

    int getUnreadCountExcept(AccessHolder holder, long folderId) throws AccessibilityException;

    String getTheme();

    boolean isInitialized();

    void runWhenInitialized(Runnable runnable);

    boolean isInitialSyncSkipped();

    void startInitialSync();

    /**
     * Has the current account's folders read again, as when what the user may see in them changed.
     */
    void refreshFolders();

    void setFolderId(long folderId);

    long getFolderId();

    void setCurrentFilter(String filter);

    MailBoxFolder getFolder(AccessHolder holder, long folderId) throws AccessibilityException;

    List<MailBoxFolder> getFolders(AccessHolder holder) throws AccessibilityException;

    MailMessage getMessage(String email, String id);

    boolean isThreadsEnabled();

    boolean isOnline();

    ObserverFactory getObserverFactory();

    void observeContent(ContentObserver observer);

    void releaseContentObserver(ContentObserver observer);

    void addObserver(DataObserver observer);

    void removeObserver(DataObserver observer);

    HeaderModel getHeaderModel(AccessHolder holder, HeaderInfo headerInfo);

    ThreadMessagesModel<String, MailMessage> getThreadMessagesModel(AccessHolder holder, String threadId,
            boolean resetUnreadFlag);

    MessageModel getMessageModel(AccessHolder holder, long index, String folderId);

    FoldersModel getFoldersModel(AccessHolder holder);

    ListModel<Long, List<MailListItem<?>>> getFolderModel(AccessHolder holder, Long folderId, boolean resetUnreadFlag);

    ListModel<MailboxSearch, List<MailListItem<?>>> getSearchModel(AccessHolder holder, MailboxSearch search,
            boolean isAdvertisement, boolean isThreadMode);

    MailsModel getMailsModel(AccessHolder holder, boolean isUnreadOnly, String tab);

    void loadMails(long folderId);

    void setLocalNotificationFilter(String folderId, boolean shouldSet, Callback<CompletionListener> callback);

    void loadAddresses(String login, Callback<AddressesLoadedListener> callback);

    void resolveAttachments(ContentResolver contentResolver, List<String> uris, AttachmentsResolvedListener listener);

    void saveBitmap(Bitmap bitmap, Uri uri, String folderId);

    AdsManager getAdsManager();

    /**
     * Loads the ad content for the place from the mail service and stores banners; the callback
     * hears it on the main thread, or an error.
     */
    void loadAdvertisingContent(AdvertisingContentInfo contentInfo, CallbackHolder<AdvertisingContentCallback> callbackHolder);

    /**
     * The stored ad content for the place, with the stored parameters; nothing is reported while
     * none is stored.
     */
    void requestAdvertisingContent(AdvertisingContentInfo contentInfo, CallbackHolder<StoredAdvertisingContentCallback> callbackHolder);

    /**
     * The ads parameters: the stored ones while their time to live lasts, else new ones from the
     * mail service; null when none can be had.
     */
    void requestAdvertisingParameters(CallbackHolder<AdvertisingParametersCallback> callbackHolder);

    void addAccountsChangeListener(AccountsChangeListener listener);

    void removeAccountsChangeListener(AccountsChangeListener listener);

    void addLogoutLastAccountListener(LogoutLastAccountListener listener);

    void removeLogoutLastAccountListener(LogoutLastAccountListener listener);

    void addOnFolderNotExistsListener(OnFolderNotExistsListener listener);

    void removeOnFolderNotExistsListener(OnFolderNotExistsListener listener);

    /**
     * Told when an account signed in or logged out.
     */
    interface AccountsChangeListener {
        void onAccountLoggedIn(MailboxProfile account);

        void onAccountLoggedOut(MailboxProfile account);
    }

    /**
     * Told when the last account logged out and none is left.
     */
    interface LogoutLastAccountListener {
        void onLogout(MailboxProfile account);
    }

    /**
     * Told when the current folder is gone and another one became current.
     */
    interface OnFolderNotExistsListener {
        void onFolderNotExists();
    }

    interface ContextChangedListener {
        void onContextChanged(MailboxContext context);
    }

    /**
     * Hands a call to the listener it holds, if it still has one.
     */
    interface Callback<T> {
        void handle(Call<T> call);
    }

    interface Call<T> {
        void call(T listener);
    }

    interface CompletionListener {
        void onCompleted();
    }

    interface AddressesLoadedListener {
        void onCompleted(List<?> addresses);
    }

    interface AttachmentsResolvedListener {
        void onResolved(List<?> attachments);
    }

    interface LogoutListener {
        /**
         * @param stayOnScreen true when another account became current, false when none is left
         */
        void onLogout(MailboxProfile profile, boolean stayOnScreen);
    }

    interface AdvertisingContentCallback {
        void onSuccess(AdvertisingContent<?> content);

        void onError();
    }

    interface StoredAdvertisingContentCallback {
        void onLoaded(AdvertisingContentResult result);

        void onError();
    }

    interface AdvertisingParametersCallback {
        void onParametersLoaded(AdvertisingParameters parameters);
    }

    /**
     * Hears how the tracking of ads went; the trackers of this build report nothing to it.
     */
    interface TrackingListener {
    }

    /**
     * Hands out the callback a request reports to, or null when nobody listens.
     */
    interface CallbackHolder<T> {
        T getCallback();
    }
}
