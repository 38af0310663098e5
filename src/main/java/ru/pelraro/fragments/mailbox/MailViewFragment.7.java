package ru.pelraro.fragments.mailbox;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.RectF;
import android.os.Parcelable;
import android.print.PrintDocumentAdapter;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.view.View;
import com.nobu_games.android.view.web.MailMessageContainer;
import com.nobu_games.android.view.web.MailWebView;
import com.nobu_games.android.view.web.ScrollRegistry;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import park.hotm.email.app.R;
import ru.pelraro.AppStorage;
import ru.pelraro.MailApplication;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.analytics.EventLogger;
import ru.pelraro.analytics.NullAnalyticsContext;
import ru.pelraro.ctrl.dialogs.EntityAction;
import ru.pelraro.ctrl.dialogs.EntityActionDialog;
import ru.pelraro.ctrl.dialogs.MoveCompleteDialogs;
import ru.pelraro.ctrl.dialogs.UndoListenerFabric;
import ru.pelraro.ctrl.dialogs.UndoListenerMailViewFabric;
import ru.pelraro.ctrl.dialogs.UnsubscribeCompleteDialogs;
import ru.pelraro.ctrl.dialogs.WebViewMenu;
import ru.pelraro.fragments.AbstractWebViewHandlerFragment;
import ru.pelraro.fragments.adapter.AdPlacementCallback;
import ru.pelraro.fragments.adapter.AdapterEventHelper;
import ru.pelraro.fragments.adapter.AdsAdapter;
import ru.pelraro.fragments.adapter.AttachmentsAdapter;
import ru.pelraro.fragments.adapter.ContentAdapter;
import ru.pelraro.fragments.settings.SettingsActivity;
import ru.pelraro.fragments.view.BubblePopupWindow;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.database.GetAdsParametersCommand;
import ru.pelraro.mailbox.cmd.database.SelectMailContent;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.AdvertisingParameters;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.EditorFactory;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailFeature;
import ru.pelraro.mailbox.content.MailInfo;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.ui.MailFileBrowserActivity;
import ru.pelraro.ui.MessageStateManager;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.ui.attachmentsgallery.AttachmentGalleryHandler;
import ru.pelraro.ui.writemail.WriteActivity;
import ru.pelraro.uikit.dialog.LoadingDialog;
import ru.pelraro.util.SnackbarBuilder;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.print.PrintHelper;

@LogConfig(logLevel = Level.D, logTag = "MailViewFragment")
@SuppressLint("ValidFragment")
public class MailViewFragment extends AbstractWebViewHandlerFragment implements LoaderManager.LoaderCallbacks,
        MailWebView.ActionModeListener, AdapterEventHelper.Listener, AttachmentsAdapter.OnItemActionListener,
        MailFooterState.Listener, MailFooterCallback, MailFooterSource.Listener, BannerPresenter.Listener,
        ViewActionListener, NotificationHost, MailContentCallback, BubblePopupWindow.Listener {

    private static final Log log = Log.getLog(MailViewFragment.class);

    private boolean contentReady;
    private MessageStateManager messageStateManager;
    private CommonDataManager dataManager;
    private MailApplication application;
    private PrintHelper printHelper;
    @Nullable
    private AnalyticsEventListener analyticsListener;
    private HeaderInfo<?> headerInfo;
    private LoadingDialog loadingDialog;
    @Nullable
    private MailMessageContent messageContent;
    private ContentAdapter contentAdapter;
    private BannerPresenter<AdSlot> adSlotHost;
    /**
     * The view starts in INITIALIZATION_STARTED with no pending state.
     */
    private State currentState = State.INITIALIZATION_STARTED;
    private State pendingState = null;

    /**
     * Keeps the click action for the cloud save control. The default saves all attachments,
     * setAttach switches to a single attachment, and reset returns to the one default instance
     * without allocating.
     */
    private class ClickListenerHolder {
        private final View.OnClickListener defaultClickListener = new ActionClickListener();
        private View.OnClickListener clickListener = defaultClickListener;

        View.OnClickListener getClickListener() {
            return clickListener;
        }

        void resetClickListener() {
            clickListener = defaultClickListener;
        }

        void setAttach(Attach attach) {
            clickListener = new AttachClickListener(attach);
        }
    }

    private class AttachClickListener implements View.OnClickListener {
        private final Attach attach;

        AttachClickListener(Attach attach) {
            this.attach = attach;
        }

        @Override
        public void onClick(View view) {
            // A null attachment makes the click do nothing.
            if (attach != null) {
                saveAttachmentToCloud(attach);
            }
        }
    }

    private class ActionClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            saveAttachmentsToCloud();
        }
    }

    @Analytics
    private void archiveMessage() {
        // The same folder id goes both to the move dialog and to the undo fabric. Both values must
        // stay equal, or undo would target a different folder than the move.
        EntityActionDialog dialog = MoveCompleteDialogs.newInstance(500009L,
                new EditorFactory.MailsEditorFactory(headerInfo.getMailMessageId()),
                new MailsUndoStringProvider(1), createUndoFabric().getForFolder(500009L));
        dialog.setActionCode(EntityAction.ARCHIVE.getCode(EntityAction.Entity.MAIL));
        // commitAllowingStateLoss lets this commit run after the activity has saved its state
        // without throwing IllegalStateException. In that case the dialog may not be restored.
        getFragmentManager().beginTransaction().add(dialog, "MoveCompleteDialog").commitAllowingStateLoss();

        // When the fragment is not added, a NullAnalyticsContext stands in, and the instanceof
        // check below then skips logging. Events are therefore sent only while the fragment is
        // attached.
        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new NullAnalyticsContext();
        }
        // The plain event gets only Action and Thread. The ecommerce event also gets message_id
        // and account. LinkedHashMap keeps the keys in insertion order.
        Map<String, String> map = new LinkedHashMap<>();
        Map<String, String> ecommerceEventMap = new LinkedHashMap<>();
        // String.valueOf of a string literal returns that same literal. The Action values are sent
        // exactly as written.
        String value = String.valueOf("Archive");
        ecommerceEventMap.put("Action", value);
        map.put("Action", value);
        value = String.valueOf(isThreadEnabled());
        ecommerceEventMap.put("Thread", value);
        map.put("Thread", value);
        value = String.valueOf(getMessageId());
        ecommerceEventMap.put("message_id", value);
        value = String.valueOf(getAccount());
        ecommerceEventMap.put("account", value);

        if (!(context instanceof NullAnalyticsContext)) {
            final EventLogger analytics = AnalyticsTracker.from(context);
            analytics.logEvent("Message_Action", map);
            analytics.logEcommerceEvent("Message_Action", ecommerceEventMap);
        }
    }

    private Context getAppContext() {
        return application;
    }

    @Analytics
    private void printMessage() {
        dataManager.submitRequest(new SelectMailContent(application,
                new SelectMailContent.Params(getMessageId(),
                        dataManager.getMailboxContext().getProfile().getLogin(),
                        SelectMailContent.ContentType.HTML)),
                statusCallback);

        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new NullAnalyticsContext();
        }
        Map<String, String> map = new LinkedHashMap<>();
        Map<String, String> ecommerceEventMap = new LinkedHashMap<>();
        String value = String.valueOf("Print");
        ecommerceEventMap.put("Action", value);
        map.put("Action", value);
        value = String.valueOf(isThreadEnabled());
        ecommerceEventMap.put("Thread", value);
        map.put("Thread", value);
        value = String.valueOf(getMessageId());
        ecommerceEventMap.put("message_id", value);
        value = String.valueOf(getAccount());
        ecommerceEventMap.put("account", value);

        if (!(context instanceof NullAnalyticsContext)) {
            final EventLogger analytics = AnalyticsTracker.from(context);
            analytics.logEvent("Message_Action", map);
            analytics.logEcommerceEvent("Message_Action", ecommerceEventMap);
        }
    }

    @Analytics
    public void unsubscribe() {
        EntityActionDialog dialog = UnsubscribeCompleteDialogs.newInstance(
                new EditorFactory.MailsEditorFactory(headerInfo.getMailMessageId()));
        dialog.setActionCode(EntityAction.UNSUBSCRIBE.getCode(EntityAction.Entity.MAIL));
        getFragmentManager().beginTransaction().add(dialog, "UnsubscribeCompleteDialog").commitAllowingStateLoss();

        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new NullAnalyticsContext();
        }
        Map<String, String> map = new LinkedHashMap<>();
        Map<String, String> ecommerceEventMap = new LinkedHashMap<>();
        String value = String.valueOf("Unsubscribe");
        ecommerceEventMap.put("Action", value);
        map.put("Action", value);
        value = String.valueOf(isThreadEnabled());
        ecommerceEventMap.put("Thread", value);
        map.put("Thread", value);
        value = String.valueOf(getMessageId());
        ecommerceEventMap.put("message_id", value);
        value = String.valueOf(getAccount());
        ecommerceEventMap.put("account", value);

        if (!(context instanceof NullAnalyticsContext)) {
            final EventLogger analytics = AnalyticsTracker.from(context);
            analytics.logEvent("Message_Action", map);
            analytics.logEcommerceEvent("Message_Action", ecommerceEventMap);
        }
    }

    private boolean isExistingDirectory(File dir) {
        return dir.exists() && dir.isDirectory();
    }

    private void prepareSaveDirectory() {
        File path = AppStorage.from(getAppContext()).getSaveDirectory();
        // mkdir creates only the last path segment, not missing parents. The directory is checked
        // again below instead of trusting mkdir's result, because mkdir also returns false when
        // the directory already exists.
        if (!isExistingDirectory(path) && !path.mkdir()) {
            log.w("Cant create directory " + path);
        }
        if (isExistingDirectory(path)) {
            // Content is requested only when the directory exists. Results go to printCallback,
            // unlike printMessage, which uses statusCallback.
            dataManager.submitRequest(new SelectMailContent(application,
                    new SelectMailContent.Params(getMessageId(),
                            dataManager.getMailboxContext().getProfile().getLogin(),
                            SelectMailContent.ContentType.HTML)),
                    printCallback);
        } else {
            // On failure the absolute path is both logged and shown to the user in an error
            // snackbar.
            final String failPath = path.getAbsolutePath();
            log.e(failPath + " - directory not exist");
            final String message = getAppContext().getString(R.string.directory_not_exist, failPath);
            SnackbarBuilder.with(getContext()).asError().message(message).withShortDuration().show();
        }
    }

    private UndoListenerFabric createUndoFabric() {
        return new UndoListenerMailViewFabric();
    }

    private void startLoader() {
        // Loader id 7 must match in startLoader, restartLoader and isLoaderActive. initLoader
        // reuses an existing loader with this id, while restartLoader discards it and loads again.
        getLoaderManager().initLoader(7, null, this);
    }

    private void restartLoader() {
        getLoaderManager().restartLoader(7, null, this);
    }

    private boolean isLoaderActive() {
        return ((Loader) getLoaderManager().getLoader(7)) != null;
    }

    public void startPrinting(PrintDocumentAdapter documentAdapter) {
        // The helper is stored before the restart so it is already set when the fresh load reports
        // back. restartLoader forces a new load even if one already ran.
        printHelper = new PrintHelper(getActivity(), documentAdapter);
        restartLoader();
    }

    public boolean hasMultipleRecipients() {
        // False when no content is loaded. At least two recipients are needed.
        return getMessageContent() != null && getMessageContent().getRecipientsCount() > 1;
    }

    private boolean isInRegularFolder() {
        final long folderId = headerInfo.getFolderId();
        // Returns false for -1, for each listed fixed folder id and for outbox folders. Everything
        // else counts as regular.
        return folderId != 950L && folderId != 500002L && folderId != 500001L && folderId != -1L
                && !MailBoxFolder.isOutbox(folderId);
    }

    @Keep
    private boolean isThreadEnabled() {
        // @Keep stops code shrinking from removing or renaming this method.
        return SettingsActivity.isThreadModeEnabled(getActivity());
    }

    private boolean isSmartReplyAvailable() {
        return adSlotHost.hasSlot(AdSlot.SMART_REPLY);
    }

    private boolean isSmartReplyShown() {
        if (isSmartReplyAvailable() && analyticsListener != null) {
            final Map<String, String> events = analyticsListener.getHandledAnalyticsEvents();
            final String name = AnalyticEvent.MESSAGE_VIEW_SMART_REPLY_SHOWN.getName();
            // Smart reply counts as shown only if the recorded event value equals this message's
            // id. An event handled for another message does not count.
            return events.containsKey(name) && events.get(name).equals(headerInfo.getMailMessageId());
        }
        return false;
    }

    @Analytics
    public void reply() {
        // The shown state is read and logged before the compose screen starts.
        logReplyWithoutSmartReply(isSmartReplyShown());
        Intent intent = WriteActivity.newIntent(getString(R.string.action_reply));
        intent.putExtra("reply_all", false);
        // The casts pick the putExtra(String, Parcelable) overload. buildSmartReplyParams(false)
        // marks the parameters as not coming from the view itself.
        intent.putExtra("extra_smart_reply_params", (Parcelable) buildSmartReplyParams(false));
        intent.putExtra("extra_new_mail_params", (Parcelable) buildNewMailParams());
        startActivity(intent);

        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new NullAnalyticsContext();
        }
        Map<String, String> map = new LinkedHashMap<>();
        Map<String, String> ecommerceEventMap = new LinkedHashMap<>();
        String value = String.valueOf("Reply");
        ecommerceEventMap.put("Action", value);
        map.put("Action", value);
        value = String.valueOf(isThreadEnabled());
        ecommerceEventMap.put("Thread", value);
        map.put("Thread", value);
        value = String.valueOf(getMessageId());
        ecommerceEventMap.put("message_id", value);
        value = String.valueOf(getAccount());
        ecommerceEventMap.put("account", value);

        if (!(context instanceof NullAnalyticsContext)) {
            final EventLogger analytics = AnalyticsTracker.from(context);
            analytics.logEvent("Message_Action", map);
            analytics.logEcommerceEvent("Message_Action", ecommerceEventMap);
        }
    }

    @Analytics
    public void replyAll() {
        logReplyWithoutSmartReply(isSmartReplyShown());
        Intent intent = WriteActivity.newIntent(getString(R.string.action_reply));
        // Reply-all differs from reply only by reply_all=true and the extra previous_folder. Both
        // use the action_reply label.
        intent.putExtra("reply_all", true);
        intent.putExtra("previous_folder", getCurrentFolderId());
        intent.putExtra("extra_smart_reply_params", (Parcelable) buildSmartReplyParams(false));
        intent.putExtra("extra_new_mail_params", (Parcelable) buildNewMailParams());
        startActivity(intent);

        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new NullAnalyticsContext();
        }
        Map<String, String> map = new LinkedHashMap<>();
        Map<String, String> ecommerceEventMap = new LinkedHashMap<>();
        String value = String.valueOf("replyAll");
        ecommerceEventMap.put("Action", value);
        map.put("Action", value);
        value = String.valueOf(isThreadEnabled());
        ecommerceEventMap.put("Thread", value);
        map.put("Thread", value);
        value = String.valueOf(getMessageId());
        ecommerceEventMap.put("message_id", value);
        value = String.valueOf(getAccount());
        ecommerceEventMap.put("account", value);

        if (!(context instanceof NullAnalyticsContext)) {
            final EventLogger analytics = AnalyticsTracker.from(context);
            analytics.logEvent("Message_Action", map);
            analytics.logEcommerceEvent("Message_Action", ecommerceEventMap);
        }
    }

    @Analytics
    private void logReplyWithoutSmartReply(boolean beenViewed) {
        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new NullAnalyticsContext();
        }
        Map<String, String> map = new LinkedHashMap<>();
        map.put("beenViewed", String.valueOf(beenViewed));

        if (!(context instanceof NullAnalyticsContext)) {
            final EventLogger analytics = AnalyticsTracker.from(context);
            analytics.logEvent("ReplyWithoutSmartReply_Action", map);
        }
    }

    @Analytics
    public void forward() {
        Intent intent = WriteActivity.newIntent(getString(R.string.action_forward));
        intent.putExtra("extra_new_mail_params", (Parcelable) buildNewMailParams());
        startActivity(intent);

        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new NullAnalyticsContext();
        }
        Map<String, String> map = new LinkedHashMap<>();
        Map<String, String> ecommerceEventMap = new LinkedHashMap<>();
        String value = String.valueOf("Forward");
        ecommerceEventMap.put("Action", value);
        map.put("Action", value);
        value = String.valueOf(isThreadEnabled());
        ecommerceEventMap.put("Thread", value);
        map.put("Thread", value);
        value = String.valueOf(getMessageId());
        ecommerceEventMap.put("message_id", value);
        value = String.valueOf(getAccount());
        ecommerceEventMap.put("account", value);

        if (!(context instanceof NullAnalyticsContext)) {
            final EventLogger analytics = AnalyticsTracker.from(context);
            analytics.logEvent("Message_Action", map);
            analytics.logEcommerceEvent("Message_Action", ecommerceEventMap);
        }
    }

    @Analytics
    public void redirect() {
        Intent intent = WriteActivity.newIntent(getString(R.string.action_redirect));
        intent.putExtra("extra_new_mail_params", (Parcelable) buildNewMailParams());
        startActivity(intent);

        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new NullAnalyticsContext();
        }
        Map<String, String> map = new LinkedHashMap<>();
        Map<String, String> ecommerceEventMap = new LinkedHashMap<>();
        String value = String.valueOf("Redirect");
        ecommerceEventMap.put("Action", value);
        map.put("Action", value);
        value = String.valueOf(isThreadEnabled());
        ecommerceEventMap.put("Thread", value);
        map.put("Thread", value);
        value = String.valueOf(getMessageId());
        ecommerceEventMap.put("message_id", value);
        value = String.valueOf(getAccount());
        ecommerceEventMap.put("account", value);

        if (!(context instanceof NullAnalyticsContext)) {
            final EventLogger analytics = AnalyticsTracker.from(context);
            analytics.logEvent("Message_Action", map);
            analytics.logEcommerceEvent("Message_Action", ecommerceEventMap);
        }
    }

    private NewMailParameters buildNewMailParams() {
        return new NewMailParameters.Builder().setHeaderInfo(getHeaderInfo()).build();
    }

    private SmartReplyFragmentParams buildSmartReplyParams(boolean onView) {
        return new SmartReplyFragmentParams.Builder()
                .setSmartReplyAvailable(isSmartReplyAvailable())
                .setSmartReplyShown(isSmartReplyShown())
                .setOnView(onView)
                .build();
    }

    @Override
    public void onActivityResult(RequestCode requestCode, int resultCode, Intent data) {
        // Both result-code blocks fall through to super.onActivityResult and processResultIntent,
        // so those always run after the local handling, whatever the code. ADD_CONTACT is handled
        // in both branches: a cancel re-runs the address book check, while success calls
        // onContactAdded.
        if (resultCode == Activity.RESULT_CANCELED) {
            switch (requestCode) {
                case ATTACHMENTS_ACTIVITY:
                    // Leave the message view only when the cancelled screen reports the mail as
                    // deleted. A missing intent counts as not deleted.
                    boolean shouldFinishActivity = data != null && data.getBooleanExtra("mail_deleted", false);
                    if (shouldFinishActivity) {
                        SnackbarBuilder.with(getContext()).asError().message(R.string.unable_to_load_message)
                                .withShortDuration().show();
                        // The view is closed through back navigation because the message no longer
                        // exists.
                        getActivity().onBackPressed();
                    }
                    break;
                case SAVE_ATTACHMENTS_TO_CLOUD:
                case SAVE_TO_CLOUD:
                    boolean shouldRetry = data != null && data.getBooleanExtra("retry", false);
                    if (shouldRetry) {
                        showCloudUploadRetry();
                    }
                    break;
                case ADD_CONTACT:
                    runAccessEvent(new AddressBookCheckEvent(this));
                    break;
                default:
                    break;
            }
        }
        if (resultCode == Activity.RESULT_OK) {
            switch (requestCode) {
                case SAVE_ATTACHMENT:
                    // The folder comes back under EXT_FOLDER_FOR_SAVE from the file browser that
                    // SaveAttachmentEvent starts with RequestCode.SAVE_ATTACHMENT.
                    String savedTo = data.getStringExtra("EXT_FOLDER_FOR_SAVE");
                    attachStateListener.onFolderSelected(savedTo);
                    break;
                case UNSUBSCRIBE_MAIL:
                    applyUnsubscribe();
                    break;
                case CONTEXT_MENU:
                    final WebViewMenu webViewMenu = WebViewMenu.fromIntent(data);
                    handleContextMenu(webViewMenu);
                    break;
                case ADD_CONTACT:
                    onContactAdded();
                    break;
                case CANCEL_TRANSACTION:
                    String transactionId = data.getStringExtra("extra_tr_id");
                    headerAdapter.cancelTransaction(attachAdapter, transactionId);
                    break;
                default:
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
        processResultIntent(data);
    }

    private void showCloudUploadRetry() {
        // The plural form is chosen from the message's attachment count.
        final String msg = getResources().getQuantityString(
                R.plurals.save_to_cloud_unable_to_upload,
                getMessageContent().getAttachCount());
        final MailboxAccessRequest retryRequest =
                new MailboxAccessRequest()
                        .setMessage(msg)
                        .setAction(getString(R.string.retry), saveToCloudController.getRetryListener())
                        .setDuration(1500);
        // The activity shows the request when it is a PermissionRequester. Otherwise the
        // fragment's own helper shows it.
        if (getActivity() instanceof PermissionRequester) {
            ((PermissionRequester) getActivity()).show(retryRequest);
        } else {
            FragmentRequestHelper.from(this).show(retryRequest);
        }
    }

    private void applyUnsubscribe() {
        // The footer state is applied only while the fragment is active and content is loaded. The
        // ad height and footer are refreshed in every case.
        if (isActiveFragment() && getMessageContent() != null) {
            resolveFooterState()
                    .apply(getContext(), headerInfo.getFrom(), getMetaContact(), this, adSlotHost);
        }
        adSlotHost.setAdsHeight(getAdsHeight());
        messageContainer.setFooter(adSlotHost.getFooterView());
    }

    @Override
    public MailInfoBar getMailInfoBar(MailInfo info, View.OnClickListener listener) {
        // One MailInfoBar is created lazily and then rebound on every call. Callers always get the
        // same instance.
        if (attachPresenter == null) {
            attachPresenter = new MailInfoBar(getContext());
        }
        attachPresenter.bind(info, listener);
        return attachPresenter;
    }

    private void loadSmartReplies() {
        MailMessageContent content = getMessageContent();
        // Smart replies are requested only for loaded content when the feature applies to this
        // message.
        if (content != null && isSmartReplyEnabled()) {
            runAccessEvent(new MailFooterSource(this, content.getId()));
        }
    }

    @Analytics
    private void logSmartReplyMessageOpened() {
        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new NullAnalyticsContext();
        }
        LinkedHashMap<String, String> map = new LinkedHashMap<>();

        if (!(context instanceof NullAnalyticsContext)) {
            AnalyticsTracker.from(context).logEvent("MessageView_MessageWithSmartReplyOpened_Action", map);
        }
    }

    private boolean isSmartReplyEnabled() {
        // All three must hold: content loaded, SMART_REPLY feature supported, and the message
        // marked for smart reply.
        return messageContent != null
                && dataManager.isFeatureSupported(MailFeature.SMART_REPLY, getAppContext())
                && messageContent.isSmartReply();
    }

    @Override
    public void onSmartRepliesLoaded(List<String> replies) {
        // The slot view is set first, then the height is recomputed and the footer reattached.
        // This way the new view is included in the layout.
        View view = createSmartReplyView(replies);
        adSlotHost.setSlotView(view, AdSlot.SMART_REPLY);
        adSlotHost.setAdsHeight(getAdsHeight());
        messageContainer.setFooter(adSlotHost.getFooterView());
    }

    private class AdBannerHolder extends BannerAdapterBase {

        AdBannerHolder(Context appContext, Advertising.Location adLocation,
                       AdPlacementCallback callback) {
            super(appContext, adLocation, callback);
        }

        @Override
        void updateItemRect(AdsAdapter.BannerViewHolder holder, RectF position) {
            adSlotHost.updateItemPosition(holder.itemView, position);
        }
    }

    /**
     * Static, so it holds no implicit reference to the fragment. It returns LISTENING on every
     * scroll so it keeps receiving events.
     */
    private static class ScrollListener implements ScrollRegistry.OnScrollListener {
        @NonNull
        private ContentAdapter.ScrollObserver listener;

        ScrollListener(@NonNull ContentAdapter.ScrollObserver listener) {
            this.listener = listener;
        }

        @Override
        public ScrollRegistry.ListenerState onScrolled(MailMessageContainer container, int x, int y) {
            listener.onContentScrolled();
            return ScrollRegistry.ListenerState.LISTENING;
        }
    }

    /**
     * Static like the other events, so the fragment is reached only through FragmentAccessEvent
     * and not through an outer-instance reference.
     */
    private static class AdsParametersEvent extends FragmentAccessEvent<MailViewFragment> {
        private final AdvertisingBanner mContent;

        AdsParametersEvent(MailViewFragment mailViewFragment, AdvertisingBanner content) {
            super(mailViewFragment);
            mContent = content;
        }

        @Override
        public void access(AccessCallBackHolder callBackHolder) throws AccessibilityException {
            getDataManagerOrThrow().submitRequest(new GetAdsParametersCommand(getFragmentOrThrow().getActivity()), this);
        }

        @Override
        public void onComplete(@NonNull MailViewFragment owner, Command success) {
            super.onComplete(owner, success);
            // Shows the banner only if the owner is still added, because the request may finish
            // after the fragment is detached.
            if (owner != null && owner.isAdded()) {
                owner.showDfpBanner(extractParameters(success.getResult()), mContent);
            }
        }

        @SuppressWarnings("unchecked")
        private <T> AdvertisingParameters extractParameters(T source) {
            return ((AsyncDbHandler.CommonResponse<AdvertisingParameters>) source).getItem();
        }
    }

    private static class SaveAttachmentEvent extends PermissionCheckEvent<MailViewFragment> {
        /**
         * A fixed serialVersionUID keeps the serialized form compatible when the class changes.
         */
        private static final long serialVersionUID = -7373053558497504154L;

        SaveAttachmentEvent(MailViewFragment fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder callBackHolder) throws AccessibilityException {
            // The inherited permission check runs before the browser starts. extra_only_folder
            // limits the browser to picking a folder.
            super.access(callBackHolder);
            MailViewFragment fragment = getFragmentOrThrow();
            Intent fileBrowserIntent = new Intent(fragment.getActivity(), MailFileBrowserActivity.class);
            fileBrowserIntent.putExtra("extra_only_folder", true);
            fragment.startActivityForResult(fileBrowserIntent, RequestCode.SAVE_ATTACHMENT);
            // overridePendingTransition must follow startActivityForResult so that it applies to
            // this transition.
            fragment.getActivity().overridePendingTransition(R.anim.open_up_activity, R.anim.close_up_activity);
            onEventComplete();
        }
    }

    /**
     * NONE returns a null intent, so callers of perform must handle null.
     */
    private enum AttachAction {
        NONE {
            @Override
            Intent perform(AttachmentGalleryHandler handler, File attachFile) {
                return null;
            }
        },
        SHARE {
            @Override
            Intent perform(AttachmentGalleryHandler handler, File attachFile) {
                return handler.share(attachFile);
            }
        },
        OPEN {
            @Override
            Intent perform(AttachmentGalleryHandler handler, File attachFile) {
                return handler.open(attachFile);
            }
        };

        abstract Intent perform(AttachmentGalleryHandler handler, File attachFile);
    }

    /**
     * BLANK_FRAME uses a BlankFrameDelegate and all other slots a DefaultDelegate. Each constant
     * builds its own delegate once, when the enum is initialised.
     */
    enum AdSlot implements SlotDelegate.Provider {
        SMART_REPLY,
        CARD,
        DFP_AD_BAR,
        BOTTOM_AD_BAR,
        BLANK_FRAME(new SlotDelegate.BlankFrameDelegate());

        @NonNull
        private final SlotDelegate mDelegate;

        AdSlot(@NonNull SlotDelegate delegate) {
            mDelegate = delegate;
        }

        AdSlot() {
            this(new SlotDelegate.DefaultDelegate());
        }

        @NonNull
        @Override
        public SlotDelegate getDelegate() {
            return mDelegate;
        }
    }
}
