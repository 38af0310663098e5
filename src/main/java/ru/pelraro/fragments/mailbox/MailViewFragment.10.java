package ru.pelraro.fragments.mailbox;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.view.View;
import android.widget.TextView;
import com.nobu_games.android.view.web.MailMessageContainer;
import com.nobu_games.android.view.web.MailWebView;
import com.nobu_games.android.view.web.ScrollRegistry;

import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Date;
import java.util.List;
import park.hotm.email.app.R;
import ru.pelraro.ConfigurationLocator;
import ru.pelraro.fragments.AbstractWebViewHandlerFragment;
import ru.pelraro.fragments.adapter.AdapterEventHelper;
import ru.pelraro.fragments.adapter.AttachmentsAdapter;
import ru.pelraro.fragments.adapter.ContentAdapter;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.fragments.view.BubblePopupWindow;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.cmd.database.GetAdsParametersCommand;
import ru.pelraro.mailbox.cmd.database.SelectMailContent;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.mailbox.content.AccessCallBack;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.AdvertisingParameters;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.BannersContent;
import ru.pelraro.mailbox.content.Editor;
import ru.pelraro.mailbox.content.EditorFactory;
import ru.pelraro.mailbox.content.EntityManager;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailItemTransactionCategory;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.TransitionAccessEvent;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.ui.MailFileBrowserActivity;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.ui.attachmentsgallery.AttachmentGalleryHandler;
import ru.pelraro.uikit.toolbar.ToolbarBehavior;
import ru.pelraro.util.MailDateFormatter;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.push.NewMailPush;
import ru.pelraro.utils.Locator;
import ru.pelraro.utils.contacts.AddressItem;

@SuppressLint("ValidFragment")
@LogConfig (logLevel = Level.D, logTag = "MailViewFragment")
public class MailViewFragment extends AbstractWebViewHandlerFragment
        implements LoaderManager.LoaderCallbacks, MailWebView.ActionModeListener, AdapterEventHelper.Listener,
        AttachmentsAdapter.OnItemActionListener, MailFooterState.Listener, MailFooterCallback, MailFooterSource.Listener,
        BannerPresenter.Listener, MailViewListener, MailViewCallback, MailContentCallback, BubblePopupWindow.Listener {

    // Every fragment starts in INITIALIZATION_STARTED. Access denial moves it to ACCESS_DENIED
    // through applyState.
    private State state = State.INITIALIZATION_STARTED;

    private boolean isLoading;

    private ContentAdapter contentAdapter;

    private TextView titleView;

    @Nullable
    private AnalyticsEventListener analyticsListener;

    private MailMessageContainer messageContainer;

    @Nullable
    private BannersContent bannersContent;

    private ScrollRegistry scrollRegistry = new ScrollRegistry();

    private static class ScrollListener implements ScrollRegistry.OnScrollListener {
        @NonNull
        private ContentAdapter.ScrollCallback listener;

        ScrollListener(@NonNull ContentAdapter.ScrollCallback listener) {
            this.listener = listener;
        }

        @Override
        public ScrollRegistry.ListenerState onScrolled(MailMessageContainer messageContainer, int scrX, int scrY) {
            listener.onScrolled();
            // Returning LISTENING keeps this listener registered for later scrolls.
            return ScrollRegistry.ListenerState.LISTENING;
        }
    }

    private static class AdsParametersEvent extends FragmentAccessEvent<MailViewFragment> {
        private final AdvertisingBanner mContent;

        AdsParametersEvent(@NonNull MailViewFragment fragment, AdvertisingBanner content) {
            super(fragment);
            mContent = content;
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            getDataManagerOrThrow().submitRequest(new GetAdsParametersCommand(getFragmentOrThrow().getActivity()), this);
        }

        @Override
        public void onComplete(@NonNull MailViewFragment fragment, Command command) {
            super.onComplete(fragment, command);
            if (fragment != null && fragment.isAdded()) {
                // The banner is shown only while the fragment is still added, so a completion
                // after detach is ignored.
                fragment.showDfpBanner(extractParameters(command.getResult()), mContent);
            }
        }

        /**
         * Assumes the command result is a CommonResponse whose item is AdvertisingParameters. Any
         * other result throws ClassCastException.
         */
        private <T> AdvertisingParameters extractParameters(T result) {
            return (AdvertisingParameters) ((AsyncDbHandler.CommonResponse) result).getItem();
        }
    }

    private static class AppendScriptsCommand extends Command {
        private final Context context;

        public AppendScriptsCommand(Context context, String jsContent) {
            super(jsContent);
            this.context = context;
        }

        @Override
        @Nullable
        protected Object onExecute(CommandContext commandContext) {
            return appendScripts(commandContext);
        }

        @NonNull
        @Override
        protected CommandExecutor selectCodeExecutor(CommandContext commandContext) {
            // Runs on the single executor registered under "COMPUTATION", not on the caller's
            // thread.
            return commandContext.getSingleCommandExecutor("COMPUTATION");
        }

        @Nullable
        protected String appendScripts(CommandContext commandContext) {
            // The script content travels as the command's parameter, and this cast relies on the
            // constructor having stored a String there.
            return MessageRenderJsBridge.appendScripts(context, (String) getParams());
        }
    }

    private static class SaveAttachmentEvent extends PermissionCheckEvent<MailViewFragment> {
        private static final long serialVersionUID = -7373053558497504154L;

        SaveAttachmentEvent(MailViewFragment fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            super.access(holder);
            MailViewFragment fragment = getFragmentOrThrow();
            Intent intent = new Intent(fragment.getActivity(), MailFileBrowserActivity.class);
            intent.putExtra("extra_only_folder", true);
            // The chosen folder comes back through onActivityResult under SAVE_ATTACHMENT. The
            // event completes here, right after the launch, not when that result arrives.
            fragment.startActivityForResult(intent, RequestCode.SAVE_ATTACHMENT);
            // Set immediately after starting the activity so the transition applies to this
            // launch.
            fragment.getActivity().overridePendingTransition(R.anim.open_up_activity, R.anim.close_up_activity);
            onEventComplete();
        }
    }

    private static enum AttachAction {
        NONE {
            @Override
            Intent perform(AttachmentGalleryHandler handler, File attachFile) {
                // NONE yields no intent, so callers of perform must handle null.
                return null;
            }
        },
        SHARE {
            @Override
            Intent perform(AttachmentGalleryHandler handler, File attachFile) {
                return handler.createShareIntent(attachFile);
            }
        },
        OPEN {
            @Override
            Intent perform(AttachmentGalleryHandler handler, File attachFile) {
                return handler.createOpenIntent(attachFile);
            }
        };

        abstract Intent perform(AttachmentGalleryHandler handler, File attachFile);
    }

    private class AttachNameListener implements AttachNameCallback {

        private final AttachInformation attachInfo;

        AttachNameListener(AttachInformation attachInfo) {
            this.attachInfo = attachInfo;
        }

        @Override
        public void onResult(String attachName) {
            // The message id and account name are read when the name arrives, not when the
            // listener is created.
            submitEvent(new AttachSaveEvent(MailViewFragment.this, attachInfo, messageContent.getId(), accountName, attachName));
        }
    }

    static class BannerSettings {
        private final boolean enabled;

        /**
         * The Boolean is unboxed, so a null argument throws a NullPointerException. The stored
         * flag is the inverse of the argument.
         */
        BannerSettings(Boolean disabled) {
            enabled = !disabled;
        }

        /**
         * Always returns "banner"; the argument has no effect.
         */
        public String getPlacement(String defaultPlacement) {
            return "banner";
        }

        public boolean isEnabled() {
            return enabled;
        }
    }

    private class AttachClickListener implements View.OnClickListener {
        private final Attach attach;

        AttachClickListener(Attach attach) {
            this.attach = attach;
        }

        @Override
        public void onClick(View view) {
            // A listener built with a null attachment does nothing on click.
            if (attach != null) {
                saveAttachmentToCloud(attach);
            }
        }
    }

    public static class ToolbarScrollListener implements ScrollRegistry.OnScrollListener {
        private final ToolbarBehavior.ScrollTracker scrollHelper;

        public ToolbarScrollListener(Context ctx, ToolbarBehavior.Host host) {
            scrollHelper = new ToolbarBehavior.ScrollTracker(ctx, host);
        }

        @Override
        public ScrollRegistry.ListenerState onScrolled(MailMessageContainer messageContainer, int scrX, int scrY) {
            // Only the vertical offset is passed to the tracker; horizontal scroll is ignored.
            scrollHelper.onScrollY(scrY);
            return ScrollRegistry.ListenerState.LISTENING;
        }
    }

    private class ScrollEdgeChecker implements ToolbarBehavior.ScrollStateChecker {

        @Override
        public boolean canSwipe() {
            // Swiping is always allowed for an inactive fragment. For the active one it is allowed
            // only when the content is away from both edges.
            return !isActiveFragment() || !isAtTop() && !isAtBottom();
        }

        public boolean isAtTop() {
            // Counts as at the top while the scroll offset is under the toolbar's minimum height.
            // For example, with a 56 px minimum, an offset of 40 is at the top and 60 is not.
            return (messageContainer.getScrollContainerY() < getToolbarMinHeight(messageContainer.getContext()));
        }

        private int getToolbarMinHeight(Context context) {
            return context.getResources().getDimensionPixelSize(R.dimen.toolbar_min_height);
        }

        public boolean isAtBottom() {
            // The bottom zone is one toolbar minimum height above the maximum offset. For example,
            // with a maximum of 1000 and a minimum of 56, the threshold is 944, so an offset of
            // 950 is at the bottom.
            int y = messageContainer.getMaxScrollContainerY() - getToolbarMinHeight(messageContainer.getContext());
            return (y < messageContainer.getScrollContainerY());
        }
    }

    private class AttachLongClickListener implements View.OnLongClickListener {
        private final AddressItem item;

        private AttachLongClickListener(AddressItem item) {
            this.item = item;
        }

        @Override
        public boolean onLongClick(View v) {
            showBubblePopup(v, item);
            // Returning true consumes the long press, so no click is delivered for the same
            // gesture.
            return true;
        }
    }

    private class AddressClickListener implements View.OnClickListener {
        private final AddressItem item;

        private AddressClickListener(AddressItem item) {
            this.item = item;
        }

        @Override
        public void onClick(View v) {
            addContact(item);
        }
    }

    @LogConfig(logLevel = Level.D, logTag = "UpdateMessageEvent")
    private static class UpdateHeaderEvent extends FragmentAccessEvent<MailViewFragment> {

        private static final long serialVersionUID = 9074578488588399815L;

        private static final Log LOG = Log.getLog(UpdateHeaderEvent.class);

        private final HeaderInfo<?> mMailHeader;

        protected UpdateHeaderEvent(MailViewFragment fragment, HeaderInfo<?> mailHeader) {
            super(fragment);
            mMailHeader = mailHeader;
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            // Reads the folder's messages from the loader cache and replaces the header with the
            // first message whose id matches. If nothing matches, the header stays as it was.
            // onEventComplete runs in both cases.
            EntityManager.EntityLoader entityLoader = (EntityManager.EntityLoader) getDataManagerOrThrow().getMessagesLoader()
                    .getFromCache(mMailHeader.getFolderId()).withAccessCallBack(holder);
            List<MailMessage> messages = (List<MailMessage>) entityLoader.load();
            MailViewFragment fragment = getFragmentOrThrow();
            for (MailMessage message : messages) {
                // Calls equals on the cached message's id, so a message with a null id in the list
                // would throw here.
                if (message.getId().equals(mMailHeader.getMailMessageId())) {
                    fragment.setHeaderInfo(new MailMessageHeaderInfo(message));
                    break;
                }
            }
            onEventComplete();
        }

        @Override
        public void onFolderAccessDenied(AccessCallBack accessCallBack, MailBoxFolder folder) {
            // The state changes only while the fragment is still added. Otherwise the event is not
            // marked logically complete.
            final MailViewFragment fragment = getFragment();
            if (fragment != null && fragment.isAdded()) {
                fragment.applyState(State.ACCESS_DENIED);
                setLogicallyComplete(true);
            }
        }

        @Override
        public void onAttach(MailViewFragment fragment) {
            super.onAttach(fragment);
            LOG.d("onAttach" + this);
        }

        @Override
        public void onDetach() {
            super.onDetach();
            LOG.d("onDetach" + this);
        }
    }

    public static class MarkThreadEvent extends FragmentAccessEvent<BaseMailboxFragment> {

        private static final long serialVersionUID = 8395163436646240517L;

        private final MarkOperation mMarkMethod;

        private final String mThreadId;

        private final long mFolderId;

        public MarkThreadEvent(BaseMailboxFragment fragment, MarkOperation markMethod, String threadId, long folderId) {
            super(fragment);
            mMarkMethod = markMethod;
            mThreadId = threadId;
            mFolderId = folderId;
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            CommonDataManager dataManagerOrThrow = getDataManagerOrThrow();
            // The editor gets exactly one thread id and one folder id, as parallel single-element
            // arrays.
            EditorFactory threadsEditorFactory = new EditorFactory.ThreadEditorFactory(new String[]{mThreadId}, new long[]{mFolderId});
            Editor editor = (Editor) (threadsEditorFactory.edit(dataManagerOrThrow).
                    withCompleteListener(this).withAccessCallBack(holder));
            editor.mark(mMarkMethod);
        }

        @Override
        public boolean onCancelled() {
            return false;
        }
    }

    public static class MarkMessageEvent extends FragmentAccessEvent<BaseMailboxFragment> {

        private static final long serialVersionUID = -4703733704540668149L;

        private final String mMessageId;

        private final MarkOperation mMarkMethod;

        public MarkMessageEvent(BaseMailboxFragment fragment, MarkOperation markMethod, String messageId) {
            super(fragment);
            mMessageId = messageId;
            mMarkMethod = markMethod;
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            CommonDataManager dataManager = getDataManagerOrThrow();
            EditorFactory mailsEditorFactory = new EditorFactory.MailsEditorFactory(mMessageId);
            Editor editor = (Editor) (mailsEditorFactory.edit(dataManager).withCompleteListener(this).withAccessCallBack(holder));
            editor.mark(mMarkMethod);
        }

        @Override
        public boolean onCancelled() {
            return false;
        }
    }

    @LogConfig(logLevel = Level.D, logTag = "GetMessageEvent")
    public static class GetMessageEvent extends TransitionAccessEvent<BaseMailboxFragment, MailFooterCallback> implements GetMessageListener {

        private static final long serialVersionUID = 9074578488588399815L;

        private static final Log LOG = Log.getLog(GetMessageEvent.class);

        private final HeaderInfo mHeaderInfo;

        private final boolean mShowPasswordDialog;

        public GetMessageEvent(BaseMailboxFragment fragment, HeaderInfo headerInfo, boolean mShowPasswordDialog) {
            super(fragment);
            mHeaderInfo = headerInfo;
            this.mShowPasswordDialog = mShowPasswordDialog;
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            CommonDataManager dataManagerOrThrow = getDataManagerOrThrow();
            // Only formatted HTML content is requested for the message.
            dataManagerOrThrow.getMailMessage(holder, mHeaderInfo, this, RequestInitiator.MANUAL,
                    new SelectMailContent.ContentType[]{SelectMailContent.ContentType.FORMATTED_HTML});
            // The loading notification is queued after the request is handed to the data manager.
            // A result arriving later is still ordered after it by handleAction.
            handleAction(new OnGetMessageStartedPending());
        }

        @Override
        public MailFooterCallback getFragmentAsInterface(Fragment fragment) {
            return (MailFooterCallback) fragment;
        }

        @Override
        public boolean onCancelled() {
            return true;
        }

        @Override
        public void onFolderAccessDenied(AccessCallBack accessCallBack, MailBoxFolder folder) {
            // With the password dialog allowed, the parent's handling runs. Otherwise the fragment
            // is told access was denied, and the event is marked logically complete so it can
            // finish without a dialog.
            if (mShowPasswordDialog) {
                super.onFolderAccessDenied(accessCallBack, folder);
            } else {
                handleAction(new OnFolderAccessDeniedPending());
                setLogicallyComplete(true);
            }
        }

        @Override
        public void onAttach(BaseMailboxFragment fragment) {
            super.onAttach(fragment);
            LOG.d("onAttach" + this);
        }

        @Override
        public void onDetach() {
            super.onDetach();
            LOG.d("onDetach" + this);
        }

        public HeaderInfo getHeaderInfo() {
            return mHeaderInfo;
        }

        @Override
        public void onGetMessageCmdCompleted(Command<?, ?> command, @Nullable BannersContent topContent, BannersContent bottomContent) {
            // The result is forwarded only once the event is logically complete. Otherwise this
            // callback drops the command and its banners.
            if (isLogicallyComplete()) {
                handleAction(new OnGetMessageCompletePending(command, topContent, bottomContent));
            }
        }

        private class OnFolderAccessDeniedPending implements SerializableRunnable {

            private static final long serialVersionUID = 2828645178678382091L;

            @Override
            public void run() {
                getFragmentAsInterface(getFragment()).onAccessDenied();
            }
        }

        private class OnGetMessageCompletePending implements SerializableRunnable {

            private static final long serialVersionUID = -4970961458129144187L;

            private transient Command<?, ?> command;

            @Nullable
            private final BannersContent mTopBannersContent;

            @Nullable
            private final BannersContent mBottomBannersContent;

            OnGetMessageCompletePending(Command<?, ?> command, @Nullable BannersContent topBannersContent, @Nullable BannersContent bottomBannersContent) {
                this.command = command;
                mTopBannersContent = topBannersContent;
                mBottomBannersContent = bottomBannersContent;
            }

            // The command is not serialized; after restore the load is reported as failed.
            private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
                in.defaultReadObject();
                command = null;
            }

            @Override
            public void run() {
                LOG.d("run, cmd==" + command);
                if (command != null) {
                    CommonDataManager manager = getDataManager();
                    ConfigurationLocator configurationLocator = Locator.from(getAppContext()).locate(ConfigurationLocator.class);
                    // The top banner is passed only when a data manager exists, the configuration
                    // enables message body ad blocking, and banners are enabled in settings. The
                    // bottom banner needs only the settings check. In every other case null is
                    // passed.
                    getFragmentAsInterface(getFragment()).onContentLoaded(command,
                            manager != null && configurationLocator.getConfiguration().isMsgBodyAdBlockEnabled()
                                    && BaseSettingsActivity.isBannersEnabled(getAppContext()) ? mTopBannersContent : null,
                            BaseSettingsActivity.isBannersEnabled(getAppContext()) ? mBottomBannersContent : null);

                } else {
                    getFragmentAsInterface(getFragment()).onLoadError();
                }
                onEventComplete();
            }
        }

        private class OnGetMessageStartedPending implements SerializableRunnable {

            private static final long serialVersionUID = 2237817037150862987L;

            @Override
            public void run() {
                getFragmentAsInterface(getFragment()).onContentLoading();
            }
        }
    }

    public static class PushMessageHeaderInfo extends HeaderInfo<NewMailPush> implements HeaderInfo.ThreadInfo {

        private static final long serialVersionUID = 174174591371930818L;

        public static final Parcelable.Creator<PushMessageHeaderInfo> CREATOR = new Parcelable.Creator<PushMessageHeaderInfo>() {
            @Override
            public PushMessageHeaderInfo createFromParcel(Parcel source) {
                return new PushMessageHeaderInfo(source);
            }

            @Override
            public PushMessageHeaderInfo[] newArray(int size) {
                return new PushMessageHeaderInfo[size];
            }
        };

        /**
         * A push header starts unflagged and new until a setter or a restored parcel changes it.
         */
        private boolean mFlagged = false;

        private boolean mIsNew = true;

        public PushMessageHeaderInfo() {
        }

        private PushMessageHeaderInfo(Parcel source) {
            super(source.readParcelable(NewMailPush.class.getClassLoader()));
            // Reads the parent's data first and then the two flag bytes in the same order that
            // writeToParcel writes them. If one order changes and the other does not, the flagged
            // and new states swap.
            mFlagged = source.readByte() == 1;
            mIsNew = source.readByte() == 1;
        }

        public PushMessageHeaderInfo(NewMailPush item) {
            super(item);
        }

        @Override
        public String getMailMessageId() {
            return getItem().getMessageId();
        }

        @Override
        public String getSubject() {
            return getItem().getSubject();
        }

        @Override
        public String getFrom() {
            return getItem().getSender();
        }

        @Override
        public String getTo() {
            // The recipient is an empty string, while getCc below returns null, so callers must
            // handle both forms.
            return "";
        }

        @Override
        public String getCc() {
            return null;
        }

        @Override
        public String getDate(Context context) {
            return MailDateFormatter.getInstance().formatDate(getItem().getTimestamp(), context);
        }

        @Override
        public MailItemTransactionCategory getMailCategory() {
            return getItem().getMailCategory();
        }

        @Override
        public Date getDate() {
            return new Date(getItem().getTimestamp());
        }

        @Override
        public boolean hasAttachments() {
            return getItem().hasAttachments();
        }

        @Override
        public boolean isFlagged() {
            return mFlagged;
        }

        @Override
        public boolean isNew() {
            return mIsNew;
        }

        @Override
        public long getFolderId() {
            return getItem().getFolderId();
        }

        @Override
        public void setFlagged(boolean flagged) {
            mFlagged = flagged;
        }

        @Override
        public String getAccountName() {
            return getItem().getProfileId();
        }

        @Override
        public String getThreadId() {
            return getItem().getThreadId();
        }

        @Override
        public long getSendDate() {
            // Push headers always report a send date of 0.
            return 0;
        }

        @Override
        public void setIsNew(boolean isNew) {
            mIsNew = isNew;
        }

        @Nullable
        @Override
        public ThreadInfo getAdditionalThreadInfo() {
            // Acts as its own thread info only when the push carries a thread id; otherwise it
            // returns null.
            return getThreadId() == null ? null : this;
        }

        @Override
        public boolean isThreadHasMultipleMessages() {
            return getItem().isThreadHasMultipleMessages();
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            // The byte order must match the Parcel constructor: flagged first, then new. Any byte
            // other than 1 reads back as false.
            dest.writeByte((byte) (mFlagged ? 1 : 0));
            dest.writeByte((byte) (mIsNew ? 1 : 0));
        }
    }
}
