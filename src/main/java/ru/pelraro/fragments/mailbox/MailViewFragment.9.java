package ru.pelraro.fragments.mailbox;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.RectF;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.util.Pair;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;
import com.nobu_games.android.view.web.MailMessageContainer;
import com.nobu_games.android.view.web.MailWebView;
import com.nobu_games.android.view.web.ScrollRegistry;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import park.hotm.email.app.R;
import ru.pelraro.AppDirectories;
import ru.pelraro.fragments.AbstractWebViewHandlerFragment;
import ru.pelraro.fragments.adapter.AdItemHolder;
import ru.pelraro.fragments.adapter.AdPlacementCallback;
import ru.pelraro.fragments.adapter.AdapterEventHelper;
import ru.pelraro.fragments.adapter.AttachmentsAdapter;
import ru.pelraro.fragments.adapter.ContentAdapter;
import ru.pelraro.fragments.adapter.HeaderAdapter;
import ru.pelraro.fragments.utils.HiddenBlockToggler;
import ru.pelraro.fragments.view.BubblePopupWindow;
import ru.pelraro.mailbox.cmd.CheckEmailInAddressBookCommand;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.database.BannersAdvertisingContentInfo;
import ru.pelraro.mailbox.cmd.database.GetAdsParametersCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.AdvertisingParameters;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.BannersContent;
import ru.pelraro.mailbox.content.DataManager;
import ru.pelraro.mailbox.content.DataManagerAccess;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailFeature;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.SingleDetach;
import ru.pelraro.mailbox.content.impl.ActionBuilderImpl;
import ru.pelraro.ui.MailFileBrowserActivity;
import ru.pelraro.ui.MessageStateManager;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.ui.attachmentsgallery.AttachmentGalleryHandler;
import ru.pelraro.uikit.actionbar.ActionBarController;
import ru.pelraro.uikit.dialog.MailDialog;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.print.PrintHelper;

@LogConfig(logLevel = Level.D, logTag = "MailViewFragment")
@SuppressLint("ValidFragment")
public class MailViewFragment extends AbstractWebViewHandlerFragment implements LoaderManager.LoaderCallbacks, MailWebView.ActionModeListener, AdapterEventHelper.Listener, AttachmentsAdapter.OnItemActionListener, MailFooterState.Listener, MailViewListener, HeaderController.Listener, BannerPresenter.Listener, MessageActionsListener, ReplyActionsListener, AttachesListener, BubblePopupWindow.Listener {

    private boolean isLoading;
    private TextView titleView;
    private View contentView;

    private HiddenBlockToggler fragmentUtils;
    /**
     * Every fragment starts in INITIALIZATION_STARTED, whose apply does nothing.
     */
    private State state = State.INITIALIZATION_STARTED;
    private MessageStateManager messageStateManager;
    private ActionBarController actionBarController;
    private MailWebView webView;
    private MailMessageContainer messageContainer;
    private String accountName;
    private ActionBarController.ScrollStateChecker actionModeListener;
    private PrintHelper printHelper;
    @Nullable
    private AnalyticsEventListener analyticsListener;
    @Nullable
    private MailMessageContent messageContent;
    private RecyclerView recyclerView;
    private ContentAdapter contentAdapter;
    private AttachmentsAdapter attachAdapter;
    private BannerPresenter<AdSlot> adSlotHost;
    private final HeaderAdapter headerAdapter = new HeaderAdapter();

    /**
     * Set from the address book check result; a change triggers applyUnsubscribe.
     */
    private boolean hasStarted = false;
    private SaveTargetHolder attachStateListener = new SaveTargetHolder();

    public enum State {

        INITIALIZATION_STARTED {
            @Override
            void apply(MailViewFragment fragment) {

            }
        },

        INITIALIZATION_FINISHED {
            @Override
            void apply(MailViewFragment fragment) {
                fragment.hideProtectedFolder();
            }

            @Override
            public void onViewCreated(MailViewFragment fragment) {
                super.onViewCreated(fragment);
                // The message is requested only when nothing is pending and no content is cached,
                // so a recreated view does not trigger a second load.
                if (fragment.pendingState == null && fragment.messageContent == null) {
                    fragment.requestMessage(false);
                    fragment.setControlsEnabled(fragment.headerInfo.isComparableWithMailMessage());
                }
            }
        },

        INITIALIZATION_ERROR {
            @Override
            void apply(MailViewFragment fragment) {

            }

            // This state replaces the shared lifecycle hooks with logging only, so after an
            // initialization error no observers are registered, no attaches are requested and the
            // web view is neither paused nor resumed.
            @Override
            public void onViewCreated(MailViewFragment fragment) {
                log.d("INITIALIZATION_ERROR, onViewCreated");
            }

            @Override
            public void onPause(MailViewFragment fragment) {
                log.d("INITIALIZATION_ERROR, onPause");
            }

            @Override
            public void onResume(MailViewFragment fragment) {
                log.d("INITIALIZATION_ERROR, onResume");
            }

            // Pending states are dropped here, so nothing queued can move the fragment out of
            // INITIALIZATION_ERROR through this path.
            @Override
            public void applyPendingState(MailViewFragment fragment, State state) {
                log.d("INITIALIZATION_ERROR, applyPendingState");
            }
        },

        LOADING_CONTENT {
            @Override
            void apply(MailViewFragment fragment) {
                fragment.hideProtectedFolder();
                fragment.showAttachContainer();
            }
        },

        LOADED_CONTENT_OK {
            @Override
            void apply(MailViewFragment fragment) {
                fragment.showAttachContainer();
                // Cached content belonging to another message than the header now points to is
                // discarded, so the steps below never act on a stale body.
                if (fragment.messageContent != null) {
                    if (!fragment.messageContent.getId().equals(fragment.headerInfo.getMailMessageId())) {
                        fragment.messageContent = null;
                    }
                }
                if (fragment.isDkimWarningVisible()) {
                    fragment.showUnverifiedWarning();
                }
                fragment.hideProtectedFolder();
                fragment.onMessageContentLoaded();
                fragment.applyUnsubscribe();
                fragment.submitDetachableEvent(new AddressBookCheckEvent(fragment), new SingleDetach.True());
                fragment.messageStateManager.onMessageLoaded(fragment.headerInfo.getMailMessageId());
                fragment.toggleButton.setEnabled(true);
                fragment.requestSmartReplyLoad();
                // Loading always ends in RENDERED; that state does nothing, so re-entering it is
                // harmless.
                fragment.applyState(RENDERED);
            }
        },

        RENDERED {
            @Override
            void apply(MailViewFragment fragment) {
            }
        },

        LOAD_ERROR {
            @Override
            void apply(MailViewFragment fragment) {
                // The message view is shown with the current loading flag, so a load still in
                // progress keeps its loading display.
                fragment.showMessageView(fragment.isLoading);
            }
        },

        ACCESS_DENIED {
            @Override
            void apply(MailViewFragment fragment) {
                fragment.showProtectedFolder();
            }
        };

        abstract void apply(MailViewFragment fragment);


        /**
         * Shared behaviour for every state that does not override it. If content is already held,
         * for example across a view recreation, it goes straight to LOADED_CONTENT_OK instead of
         * waiting for a reload.
         */
        public void onViewCreated(MailViewFragment fragment) {
            fragment.dataManager.registerObserver(fragment.messageObserver);
            fragment.dataManager.registerObserver(fragment.moneyObserver);
            fragment.requestAttaches();
            if (fragment.messageContent != null) {
                fragment.changeState(LOADED_CONTENT_OK);
            }
            fragment.tryClearNotification();
        }

        public void onPause(MailViewFragment fragment) {
            fragment.webView.onPause();
        }

        public void onResume(MailViewFragment fragment) {
            fragment.loadMessageFolder();
            fragment.initContainerListeners();
            // The web view is resumed only once there is content in it; onPause pauses it
            // unconditionally.
            if (fragment.messageContent != null) {
                fragment.webView.onResume();
            }
            fragment.messageStateManager.onResume();
        }

        /**
         * A state change is applied at once only while the fragment is resumed; otherwise it is
         * parked in pendingState for later, and a newer call overwrites an older parked one.
         */
        public void applyPendingState(MailViewFragment fragment, State state) {
            if (fragment.isResumed()) {
                fragment.applyState(state);
            } else {
                fragment.pendingState = state;
            }
        }
    }

    enum ScrollAnalyticsEvent {
        MESSAGE_VIEW_SCROLL {
            @Override
            public void sendEventIfNeeded(int scrollX, int scrollY, MailViewFragment fragment) {
                if (fragment.analyticsListener != null && fragment.isScrolledPast(scrollX, scrollY)) {
                    fragment.analyticsListener.onAnalyticsEvent(AnalyticEvent.MESSAGE_VIEW_SCROLL, fragment.buildAnalyticsParams());
                }
            }
        },
        MESSAGE_VIEW_SMART_REPLY_SHOWN {
            @Override
            public void sendEventIfNeeded(int scrollX, int scrollY, MailViewFragment fragment) {
                // the smart reply block sits at the bottom, so its own height is taken off the scroll
                if (fragment.analyticsListener != null && fragment.isSmartReplyAvailable()
                        && fragment.isScrolledPast(scrollX, scrollY - (fragment.adSlotHost.getView().getHeight() - fragment.getSmartReplyOffset()))) {
                    fragment.analyticsListener.onAnalyticsEvent(AnalyticEvent.MESSAGE_VIEW_SMART_REPLY_SHOWN, fragment.buildAnalyticsParams());
                }
            }
        };

        public abstract void sendEventIfNeeded(int scrollX, int scrollY, MailViewFragment fragment);
    }

    private enum AttachAction {
        NONE() {
            @Override
            Intent perform(AttachmentGalleryHandler galleryHandler, File file) {
                return null;
            }
        },
        SHARE() {
            @Override
            Intent perform(AttachmentGalleryHandler galleryHandler, File file) {
                return galleryHandler.createShareIntent(file);
            }
        },
        OPEN() {
            @Override
            Intent perform(AttachmentGalleryHandler galleryHandler, File file) {
                return galleryHandler.createOpenIntent(file);
            }
        };

        abstract Intent perform(AttachmentGalleryHandler galleryHandler, File file);
    }

    static class BannerSettings {

        private final boolean enabled;

        BannerSettings(Boolean messageBannerEnabled) {
            // isEnabled reports the inverse of the flag passed in; a null Boolean throws on
            // unboxing.
            this.enabled = !messageBannerEnabled;
        }

        public String getPlacement(String codeAppend) {
            return "banner";
        }

        public boolean isEnabled() {
            return enabled;
        }
    }

    /**
     * Starts with, and resets to, one shared listener that saves all attachments to the cloud;
     * setAttach swaps in a listener for a single attachment.
     */
    private class ClickListenerHolder {
        private final View.OnClickListener defaultClickListener;
        private View.OnClickListener clickListener;

        ClickListenerHolder() {
            this.defaultClickListener = new ActionClickListener();
            this.clickListener = defaultClickListener;
        }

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

    private class ActionClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            saveAttachmentsToCloud();
        }
    }

    private class AttachClickListener implements View.OnClickListener {

        private final Attach attach;

        AttachClickListener(Attach attach) {
            this.attach = attach;
        }

        @Override
        public void onClick(View v) {
            // A listener built with a null attach does nothing on click.
            if (attach != null) {
                saveAttachmentToCloud(attach);
            }
        }
    }

    private static class FolderAccessEvent extends FragmentAccessEvent<MailViewFragment> {

        private final long mFolderId;

        protected FolderAccessEvent(MailViewFragment fragment, long folderId) {
            super(fragment);
            mFolderId = folderId;
        }

        @Override
        public void access(AccessCallBackHolder fragmentCallback) throws AccessibilityException {
            try {
                new ActionBuilderImpl<>(getFragmentOrThrow().getActivity(), getDataManagerOrThrow())
                        .withoutPinAccessCheck()
                        .withoutAuthorizedAccessCheck()
                        .withFolderAccessCheck(mFolderId).performChecks();
                onEventComplete();
            } catch (DataManagerAccess.DataManagerNotReadyException e) {
                throw e;
            } catch (AccessibilityException e) {
                // On denial the fragment shows the protected-folder state and the event still
                // completes, so the access failure is not raised further.
                getFragmentOrThrow().changeState(State.ACCESS_DENIED);
                onEventComplete();
            }
        }
    }

    private static class AddressBookCheckEvent extends FragmentAccessEvent<MailViewFragment> {

        private static final long serialVersionUID = 7225124376663981031L;

        protected AddressBookCheckEvent(MailViewFragment reference) {
            super(reference);
        }

        @Override
        public void access(AccessCallBackHolder fragmentCallback) throws AccessibilityException {
            final MailViewFragment fragment = getFragmentOrThrow();
            if (fragment.getMessageContent() != null) {
                getDataManagerOrThrow().checkEmailInSystemAddressBook(
                        fragment.getMessageContent().getFrom(), this);
            } else {
                onEventComplete();
            }
        }

        @Override
        public void onComplete(@NonNull MailViewFragment delegate, Command command) {
            final CheckEmailInAddressBookCommand.Result checkEmailResponse =
                    (CheckEmailInAddressBookCommand.Result) ((CheckEmailInAddressBookCommand) command).getResult();
            // A sender counts as present in the system address book when found, and also when the
            // address is not valid.
            boolean contactInSystemAB = (checkEmailResponse.isFound() || !checkEmailResponse.isValid());
            // applyUnsubscribe is re-run only when the result actually flips the flag; a repeated
            // identical answer changes nothing.
            if (delegate.hasStarted != contactInSystemAB) {
                delegate.hasStarted = contactInSystemAB;
                delegate.applyUnsubscribe();
            }
        }
    }

    private final class NextClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            // A click arriving after the fragment is detached is ignored.
            if (getActivity() != null) {
                openNextMessage();
            }
        }
    }

    private static class MailActionEvent extends PermissionCheckEvent<MailViewFragment> {

        protected MailActionEvent(MailViewFragment fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder fragmentCallback) throws AccessibilityException {
            // The permission check in the base class runs first; if it throws, the save directory
            // is not prepared and the event does not complete here.
            super.access(fragmentCallback);
            getFragmentOrThrow().prepareSaveDirectory();
            onEventComplete();
        }
    }

    private static class BannersLoadEvent extends FragmentAccessEvent<MailViewFragment> {
        private final String mParticipants;
        private static final long serialVersionUID = -3633705376646411478L;

        BannersLoadEvent(MailViewFragment reference, String participants) {
            super(reference);
            mParticipants = participants;
        }

        @Override
        public void access(AccessCallBackHolder fragmentCallback) throws AccessibilityException {
            final BannersAdvertisingContentInfo contentInfo = new BannersAdvertisingContentInfo(Advertising.Location.MESSAGE)
                    .withParticipants(mParticipants);
            getDataManagerOrThrow().getAdsManager()
                    .refresh(contentInfo)
                    .withSingleCommandCompleteListener(this)
                    .withoutPinAccessCheck()
                    .withoutDataManagerCheck()
                    .withoutAuthorizedAccessCheck()
                    .withoutAllFoldersAccessCheck()
                    .load();
            // The event completes right after the refresh is started; the banner result still
            // arrives through onComplete below.
            onEventComplete();
        }

        @Override
        public <Result> void onComplete(MailViewFragment fragment, Command<?, Result> command, Result result) {
            super.onComplete(fragment, command, result);
            // The banner is shown only if the fragment is still attached and the result has the
            // expected response type; any other result is ignored.
            if (fragment.isAdded() && result instanceof AsyncDbHandler.CommonResponse) {
                final BannersContent bannersContent = extractBanners(result);
                fragment.showMessageBanner(bannersContent);
            }
        }

        private <T> BannersContent extractBanners(T result) {
            return (BannersContent) ((AsyncDbHandler.CommonResponse) result).getItem();
        }
    }

    private static class AdsParametersEvent extends FragmentAccessEvent<MailViewFragment> {

        private final AdvertisingBanner mContent;

        AdsParametersEvent(MailViewFragment reference, AdvertisingBanner content) {
            super(reference);
            mContent = content;
        }

        @Override
        public void access(AccessCallBackHolder fragmentCallback) throws AccessibilityException {
            getDataManagerOrThrow().submitRequest(new GetAdsParametersCommand(getFragmentOrThrow().getActivity()), this);

        }

        @Override
        public void onComplete(@NonNull MailViewFragment delegate, Command command) {
            super.onComplete(delegate, command);
            if (delegate != null && delegate.isAdded()) {
                // The result is cast to a CommonResponse holding AdvertisingParameters; a result
                // of another type fails with a ClassCastException here.
                delegate.showDfpBanner(extractParameters(command.getResult()), mContent);
            }
        }

        private <T> AdvertisingParameters extractParameters(T result) {
            return (AdvertisingParameters) ((AsyncDbHandler.CommonResponse) result).getItem();
        }
    }

    private static class AppendScriptsCommand extends Command<String, String> {

        private final Context context;

        public AppendScriptsCommand(Context context, String params) {
            super(params);
            this.context = context;
        }

        @Override
        @NonNull
        protected CommandExecutor selectCodeExecutor(CommandContext context) {
            // Runs on the single-command executor named COMPUTATION rather than the default one.
            return context.getSingleCommandExecutor("COMPUTATION");
        }

        @Override
        @Nullable
        protected String onExecute(CommandContext context) {
            return appendScripts(context);
        }

        @Nullable
        protected String appendScripts(CommandContext context) {
            return MessageRenderJsBridge.appendScripts(this.context, getParams());
        }
    }

    private class AdBannerHolder extends BannerAdapterBase {

        AdBannerHolder(Context context, Advertising.Location location, AdPlacementCallback callback) {
            super(context, location, callback);
        }

        @Override
        void updateItemRect(AdItemHolder.BannerViewHolder holder, RectF itemRect) {
            // Forwards each banner's bounds to the ad slot host together with the item view.
            adSlotHost.setItemRect(holder.itemView, itemRect);
        }
    }

    private static class ScrollListener implements ScrollRegistry.OnScrollListener {

        @NonNull
        private ContentAdapter.ContentCallback listener;

        ScrollListener(@NonNull ContentAdapter.ContentCallback listener) {
            this.listener = listener;
        }

        @Override
        public ScrollRegistry.ListenerState onScrolled(MailMessageContainer container, int dx, int dy) {
            listener.onScroll();
            // Always asks to keep listening, so the callback fires on every scroll for as long as
            // the listener is registered.
            return ScrollRegistry.ListenerState.LISTENING;
        }
    }

    private static class SaveFolderEvent extends PermissionCheckEvent<MailViewFragment> {

        private static final long serialVersionUID = -7373053558497504154L;

        SaveFolderEvent(MailViewFragment fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder fragmentCallback) throws AccessibilityException {
            // The folder picker opens only after the permission check passes. The chosen folder
            // comes back under the SAVE_ATTACHMENT request code.
            super.access(fragmentCallback);
            final MailViewFragment fragment = getFragmentOrThrow();
            Intent intent = new Intent(fragment.getActivity(), MailFileBrowserActivity.class);
            // Restricts the browser to picking a folder, not a file.
            intent.putExtra("extra_only_folder", true);
            fragment.startActivityForCode(intent, RequestCode.SAVE_ATTACHMENT);
            fragment.getActivity().overridePendingTransition(R.anim.open_up_activity, R.anim.close_up_activity);
            onEventComplete();
        }
    }

    private static class AttachSaveEvent extends SaveAllAttachesEvent<MailViewFragment> {

        private static final long serialVersionUID = -1956297044501022950L;
        private AttachAction mAction = AttachAction.NONE;
        private String mMimeType;


        public AttachSaveEvent(MailViewFragment reference, AttachInformation attachInfo, String messageId, String account, String folderPath) {
            // Each save event carries exactly one attachment, wrapped as a one-element list for
            // the batch base class.
            super(reference, Collections.singletonList(attachInfo), messageId, account, folderPath);
            mMimeType = attachInfo.getContentType();
        }

        public void setAction(AttachAction action) {
            mAction = action;
        }

        @Override
        public void onSuccessComplete(@NonNull MailViewFragment fragment, Command command, String folderPath) {

            final CommandStatus<?> commandStatus = (CommandStatus<?>) command.getResult();
            File attachFile = extractFile(commandStatus);
            final AttachmentGalleryHandler galleryHandler = new AttachmentGalleryHandler(fragment.getActivity(), mMimeType);
            // NONE returns null, so the action must be set before submitting when an intent is
            // wanted.
            Intent intent = mAction.perform(galleryHandler, attachFile);
            fragment.startExternalActivity(intent);
        }

        private File extractFile(CommandStatus<?> commandStatus) {
            final HashMap info = (HashMap)commandStatus.getData();
            // Takes the first file in the result map, which matches the single attachment passed
            // in. An empty map would throw NoSuchElementException.
            return (File) (info.values().iterator().next());
        }
    }

    private static class ImageOpenEvent extends FileLoadEvent<MailViewFragment> {

        private static final long serialVersionUID = 858991321681457914L;
        private AttachAction mAction = AttachAction.NONE;

        ImageOpenEvent(MailViewFragment fragment, String url, String accountName) {
            // The account name from the header info is passed to the base class ahead of the url.
            super(fragment, fragment.getHeaderInfo().getAccountName(), url, accountName);
        }

        void setAction(AttachAction action) {
            mAction = action;
        }

        @Override
        void onSuccess(MailViewFragment delegate, String cachePath, File localFile) {
            // Images are always handed to the gallery handler with a generic image MIME type.
            AttachmentGalleryHandler attachmentGalleryHandler = new AttachmentGalleryHandler(delegate.getActivity(), "image/*");
            delegate.startExternalActivity(mAction.perform(attachmentGalleryHandler, localFile));
        }

    }

    /**
     * Holds where the next folder result goes. Only the last target set is kept, and it stays set
     * after dispatch, so a later result reuses it.
     */
    private class SaveTargetHolder {

        private SaveTarget target;

        void setUrlTarget(String account) {
            target = new AttachDirectoryListener(account);
        }

        void setAttachmentTarget(AttachInformation attachment) {
            target = new AttachNameListener(attachment);
        }

        void dispatchSave(String urlPath) {
            // With no target set, a folder result is silently dropped.
            if (target != null) {
                target.onResult(urlPath);
            }
        }
    }

    private interface SaveTarget {
        void onResult(String url);
    }

    private class AttachNameListener implements SaveTarget {

        private final AttachInformation attachInfo;

        AttachNameListener(AttachInformation attachInfo) {
            this.attachInfo = attachInfo;
        }

        @Override
        public void onResult(String urlPath) {
            // The message id is read when the folder result arrives, not when the target was
            // chosen.
            submitEvent(new AttachSaveEvent(MailViewFragment.this, attachInfo, messageContent.getId(), accountName, urlPath));
        }
    }

    private class AttachDirectoryListener implements SaveTarget {

        private final String account;

        public AttachDirectoryListener(String account) {
            this.account = account;
        }

        @Override
        public void onResult(String directory) {
            // The image event gets the account and a path to attach.png inside the chosen
            // directory.
            submitEvent(new ImageOpenEvent(MailViewFragment.this, account, directory + "/attach.png"));
        }
    }

    private static class AttachActionsEvent extends FragmentAccessEvent<MailViewFragment> {

        private static final long serialVersionUID = -3284947406300668210L;
        private final AttachInformation mAttachInformation;

        @Override
        public void access(AccessCallBackHolder fragmentCallback) throws AccessibilityException {
            String[] actionNames = buildActionNames(getFragmentOrThrow(), getDataManagerOrThrow());
            Runnable[] actions = buildActions(getFragmentOrThrow());

            MailDialog.DialogBuilder dialog = new MailDialog.DialogBuilder(getFragmentOrThrow().getActivity());
            dialog.setTitle(mAttachInformation.getFullName());
            dialog.setItems(actionNames, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The index comes straight from the label list, which has four or five
                    // entries, while this array always has five.
                    actions[which].run();
                }
            });
            dialog.show();
            // The event is completed as soon as the dialog is shown, not when an item is picked;
            // the chosen runnable runs later, outside this event.
            onEventComplete();
        }

        AttachActionsEvent(MailViewFragment fragment, AttachInformation attachInformation) {
            super(fragment);
            mAttachInformation = attachInformation;
        }

        private String[] buildActionNames(MailViewFragment fragment, DataManager dataManager) {
            List<String> actions = new ArrayList<>(Arrays.asList(
                    fragment.getString(R.string.save),
                    fragment.getString(R.string.save_to),
                    fragment.getString(R.string.share_title),
                    fragment.getString(R.string.open_in_title)));
            if (isCloudEnabled() && dataManager.isFeatureSupported(MailFeature.SAVE_TO_CLOUD) && mAttachInformation instanceof Attach) {
                actions.add(fragment.getResources().getQuantityString(R.plurals.save_attachments_to_cloud, 1));
            }
            return actions.toArray(new String[actions.size()]);
        }

        /**
         * Order matters: each runnable's index must match the label at the same index in
         * buildActionNames, because the dialog runs actions[which]. The fifth runnable is
         * reachable only when the fifth label was added, so new entries go in the same position in
         * both lists.
         */
        private Runnable[] buildActions(final MailViewFragment fragment) {
            return new Runnable[]{
                    new Runnable() {
                        @Override
                        public void run() {
                            // Save writes directly to the app save directory without asking for a
                            // folder.
                            String absolutePath = AppDirectories.from(fragment.getContext()).getSaveDirectory().getAbsolutePath();
                            fragment.submitEvent(new AttachSaveEvent(fragment, mAttachInformation, fragment.messageContent.getId(), fragment.accountName, absolutePath));
                        }
                    },
                    new Runnable() {
                        @Override
                        public void run() {
                            // The target is stored before the permission request, so the folder
                            // picked after the grant is routed to this attachment.
                            fragment.attachStateListener.setAttachmentTarget(mAttachInformation);
                            fragment.requestStoragePermission();
                        }
                    },
                    new Runnable() {
                        @Override
                        public void run() {
                            final AttachSaveEvent event = new AttachSaveEvent(fragment, mAttachInformation, fragment.messageContent.getId(), fragment.messageContent.getFrom(), null);
                            event.setAction(AttachAction.SHARE);
                            fragment.submitEvent(event);
                        }
                    },
                    new Runnable() {
                        @Override
                        public void run() {
                            final AttachSaveEvent event = new AttachSaveEvent(fragment, mAttachInformation, fragment.messageContent.getId(), fragment.messageContent.getFrom(), null);
                            event.setAction(AttachAction.OPEN);
                            fragment.submitEvent(event);
                        }
                    },
                    new Runnable() {
                        @Override
                        public void run() {
                            fragment.saveAttachmentToCloud((Attach) mAttachInformation);
                        }
                    }
            };
        }

        private static boolean isCloudEnabled() {
            return "hotmail".equals("mail_ru");
        }
    }

    static class MarkedTextHolder {

        private Pair<Boolean, String> textPair;
        private boolean marked;

        public MarkedTextHolder(Pair<Boolean, String> textPair) {
            this.textPair = textPair;
        }

        public String consumeText(String newText) {
            // The mark is sticky: once a pair flagged true has been consumed, isMarked stays true
            // for this holder.
            if (textPair.first) {
                marked = true;
            }
            return textPair.second;
        }

        public boolean isMarked() {
            return marked;
        }
    }
}
