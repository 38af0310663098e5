/*
 * Shows one mail message in a fragment that acts as listener for actions, plates, ads, printing,
 * payments and scrolling; the code here covers its nested helpers. GetMessageEvent asks the data
 * manager for the message content and wraps each result in a serializable pending runnable. Each
 * runnable replays on the owning fragment through MessageContentListener, or on a no-op listener
 * when the owner does not implement it. Click listeners forward to fragment methods after checking
 * their own state or that an activity is attached. PdfPrintWebViewClient holds the fragment weakly
 * and starts printing once the page finishes. FragmentFactory stores the header info in the
 * arguments and picks the fragment class by folder.
 */
package ru.pelraro.ui.fragments.mailbox;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import com.nobu_games.android.view.web.MailMessageContainer;
import com.nobu_games.android.view.web.MailWebView;
import com.nobu_games.android.view.web.ScrollRegistry;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import ru.pelraro.config.ConfigProvider;
import ru.pelraro.config.Configuration;
import ru.pelraro.data.cmd.database.SelectMailContent;
import ru.pelraro.data.cmd.server.RequestInitiator;
import ru.pelraro.data.entities.AdvertisingBanner;
import ru.pelraro.data.entities.AdvertisingParameters;
import ru.pelraro.data.entities.Attach;
import ru.pelraro.data.entities.AttachLink;
import ru.pelraro.data.entities.AttachMoney;
import ru.pelraro.data.entities.BannersContent;
import ru.pelraro.data.entities.MailBoxFolder;
import ru.pelraro.data.entities.MailMessageContent;
import ru.pelraro.googlepay.ui.bottomsheet.paymentmethod.PaymentMethodListener;
import ru.pelraro.logic.cmd.MarkOperation;
import ru.pelraro.logic.content.AccessCallBack;
import ru.pelraro.logic.content.AccessibilityException;
import ru.pelraro.logic.content.EditorFactory;
import ru.pelraro.logic.content.FragmentAccessEvent;
import ru.pelraro.logic.content.TransitionAccessEvent;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.logic.event.LoadHeaderInfoEvent;
import ru.pelraro.logic.header.HeaderInfo;
import ru.pelraro.ui.fragments.AbstractWebViewHandlerFragment;
import ru.pelraro.ui.fragments.mailbox.actions.DeleteAction;
import ru.pelraro.ui.fragments.mailbox.actions.MoveAction;
import ru.pelraro.ui.fragments.mailbox.actions.PrintAction;
import ru.pelraro.ui.fragments.mailbox.actions.ReplyAction;
import ru.pelraro.ui.fragments.mailbox.promodialog.PromoDialog;
import ru.pelraro.ui.fragments.settings.BaseSettingsActivity;
import ru.pelraro.ui.fragments.utils.ViewHidingHelper;
import ru.pelraro.ui.fragments.view.RecipientsView;
import ru.pelraro.ui.webview.WebEventsInterface;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.Locator;

/**
 * Besides showing the message, the fragment is the callback target for most collaborators of the
 * screen. That is why it implements so many listener interfaces rather than using separate adapter
 * objects.
 */
@LogConfig(logLevel = Level.D, logTag = "MailViewFragment")
@SuppressLint("ValidFragment")
public class MailViewFragment extends AbstractWebViewHandlerFragment implements ru.pelraro.ui.fragments.adapter.ItemAdapter.OnItemListener,
        MailWebView.ActionModeListener, RecipientsView.Listener, LoaderManager.LoaderCallbacks<String>, MessageContentListener,
        MailFooterState.Listener, MailViewContract, MessageActionsListener, AdSlotController.Listener,
        ru.pelraro.ui.fragments.mailbox.fastreply.FastReplyView.Listener, ReplyActionsHost, LoadHeaderInfoEvent.Listener,
        ru.pelraro.ui.fragments.mailbox.actions.MarkAction.Listener, MoveAction.Listener, DeleteAction.Listener,
        ru.pelraro.ui.fragments.mailbox.actions.ArchiveAction.Listener, ru.pelraro.ui.fragments.mailbox.actions.SpamAction.Listener,
        PrintAction.Listener, ReplyAction.Listener, ru.pelraro.ui.fragments.mailbox.actions.ForwardAction.Listener,
        ru.pelraro.ui.datepicker.DateTimePicker.OnDateSelectedListener, WebEventsInterface.Listener, AmpBridge.Listener,
        MessageRenderer.Listener, PromoDialog.Listener, MessageViewHost,
        ru.pelraro.ui.fragments.mailbox.plates.Plate.ActionListener, ru.pelraro.ui.fragments.mailbox.plates.Plate.VisibilityListener,
        ru.pelraro.ui.fragments.mailbox.plates.receipt.ReceiptPlate.Listener,
        ru.pelraro.ui.fragments.mailbox.plates.moneta.MonetaPlate.Listener,
        ru.pelraro.ui.attachmentsgallery.AttachmentsGallery.Listener, PaymentMethodListener,
        ru.pelraro.googlepay.ui.bottomsheet.totalprice.TotalPriceListener {
    /**
     * One static logger shared by the fragment and its static nested classes;
     * PdfPrintWebViewClient logs through it.
     */
    private static final Log log = Log.getLog(MailViewFragment.class);
    /**
     * Besides managing ad slots, its view height feeds the smart-reply visibility offset in
     * ScrollAnalyticsType, so it must be set before scroll analytics run.
     */
    private AdSlotController<AdSlot> adSlotController;
    private boolean stateFlag;
    private View contentView;
    private TextView titleView;
    private ru.pelraro.ui.fragments.mailbox.plates.PlatesController<MailViewFragment> platesController;
    private ru.pelraro.ui.readmail.ReadMailDelegate readMailDelegate;
    private AnalyticsEventListener analyticsListener;
    private CommonDataManager dataManager;
    private HeaderInfo headerInfo;
    private ViewHidingHelper viewHidingHelper;
    /**
     * ToolbarScrollChecker reads scroll positions and context from this container, so it must be
     * assigned before the toolbar asks whether it may hide.
     */
    private MailMessageContainer messageContainer;
    private MailMessageContent mailMessageContent;
    /**
     * Starts as an empty list, so the field is not null right after construction.
     */
    private Collection<AttachMoney> attachMoneyList = new ArrayList<>();
    private boolean contentLoaded = false;
    /**
     * The cache is built with a fresh HashMap per fragment instance, so cached content is not
     * shared between fragments.
     */
    private ru.pelraro.ui.fragments.mailbox.cache.ContentCache contentCache =
            new ru.pelraro.ui.fragments.mailbox.cache.ContentCache(new HashMap<>());
    /**
     * Passes true to refresh, which is the only argument this listener ever uses.
     */
    private View.OnClickListener refreshClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            refresh(true);
        }
    };

    /**
     * Switches the category view to the plate type on any click, whatever view was clicked.
     */
    private class PlateCategoryClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            changeCategoryView(Configuration.CategoryChangeBehavior.ViewType.PLATE);
        }
    }

    /**
     * Maps an attachment choice to the intent built by AttachmentOpenHelper. NONE returns null, so
     * callers of perform must handle a null intent.
     */
    private enum AttachIntentAction {
        NONE {
            @Override
            Intent perform(ru.pelraro.ui.attachmentsgallery.AttachmentOpenHelper helper, Uri uri) {
                return null;
            }
        },
        SHARE {
            @Override
            Intent perform(ru.pelraro.ui.attachmentsgallery.AttachmentOpenHelper helper, Uri uri) {
                return helper.createShareIntent(uri);
            }
        },
        OPEN {
            @Override
            Intent perform(ru.pelraro.ui.attachmentsgallery.AttachmentOpenHelper helper, Uri uri) {
                return helper.createOpenIntent(uri);
            }
        };

        abstract Intent perform(ru.pelraro.ui.attachmentsgallery.AttachmentOpenHelper helper, Uri uri);
    }

    /**
     * Pairs a URL with an optional attachment. ofUrl leaves the attachment null, and
     * AttachClickListener uses that null to choose between the single-attachment and the
     * all-attachments dialog.
     */
    private static class AttachTarget {

        private final String url;
        private final Attach attach;

        private AttachTarget(String url, Attach attach) {
            this.url = url;
            this.attach = attach;
        }

        public static AttachTarget ofUrl(String url) {
            return new AttachTarget(url, null);
        }

        public static AttachTarget ofAttach(String url, Attach attach) {
            return new AttachTarget(url, attach);
        }

        public Attach getAttach() {
            return attach;
        }

        public String getUrl() {
            return url;
        }
    }

    /**
     * The getActivity check keeps a click that arrives after the fragment is detached from
     * toggling the flag.
     */
    private final class ImportantFlagListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (getActivity() != null) {
                toggleImportantFlag();
            }

        }

    }

    /**
     * Same guard as ImportantFlagListener, but it toggles the read state instead of the important
     * flag.
     */
    private final class BottomActionListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (getActivity() != null) {
                toggleReadState();
            }
        }
    }

    /**
     * Remembers the last target set by setUrl or setAttach; each call replaces the previous
     * target. A click before either setter was called does nothing.
     */
    private class AttachClickListener implements View.OnClickListener {
        private AttachTarget actionTarget;

        void setUrl(String url) {
            actionTarget = AttachTarget.ofUrl(url);
        }

        void setAttach(String url, Attach attach) {
            actionTarget = AttachTarget.ofAttach(url, attach);
        }

        @Override
        public void onClick(View view) {
            // The field is read once into a local, so the null check and both getters see the same
            // target even if a setter runs meanwhile.
            final AttachTarget actionTarget = this.actionTarget;
            if (null != actionTarget) {
                final String url = actionTarget.getUrl();
                final Attach attach = actionTarget.getAttach();
                if (null != attach) {
                    showSaveToCloudDialog(url, attach);
                } else {
                    showSaveAttachesToCloudDialog(url);
                }
            }
        }

        /**
         * Returns the same instance, so a view wired through this keeps seeing later setUrl and
         * setAttach updates.
         */
        View.OnClickListener asClickListener() {
            return this;
        }
    }

    /**
     * Captures the recipient item at construction time, so each contact view needs its own
     * listener instance.
     */
    private class ContactClickListener implements View.OnClickListener {
        private final ru.pelraro.ui.fragments.view.RecipientItem footerItem;

        private ContactClickListener(ru.pelraro.ui.fragments.view.RecipientItem footerItem) {
            this.footerItem = footerItem;
        }

        @Override
        public void onClick(View v) {
            // The tap is tracked before the menu opens, so analytics records it even if showing
            // the menu fails.
            trackContactTap();
            showContactMenu(footerItem);
        }
    }

    private class LetterLongClickListener implements View.OnLongClickListener {
        private final ru.pelraro.ui.fragments.view.RecipientItem letterView;

        private LetterLongClickListener(ru.pelraro.ui.fragments.view.RecipientItem letterView) {
            this.letterView = letterView;
        }

        @Override
        public boolean onLongClick(View v) {
            // Returning true consumes the long press, so Android does not also deliver a normal
            // click for it.
            trackContactLongTap();
            showPopup(v, letterView);
            return true;
        }
    }

    /**
     * Allows the toolbar to hide when this fragment is not on top, or when the content is scrolled
     * away from both ends. Example with a 56 px minimum toolbar height, max scroll 2000 and scroll
     * 30: isAtTop is true, so a top fragment keeps its toolbar.
     */
    private class ToolbarScrollChecker implements ru.pelraro.toolbar.hiding.scroll.HidingCondition {
        @Override
        public boolean canHide() {
            return !isTopFragment() || !(isAtTop() || isAtBottom());
        }

        public boolean isAtTop() {
            Context context = messageContainer.getContext();
            return messageContainer.getScrollContainerY() < getToolbarMinHeight(context);
        }

        public boolean isAtBottom() {
            // At bottom means within one toolbar height of the maximum. With max 2000 and min
            // height 56, scroll 1950 exceeds 1944, so it counts as at bottom, while 1900 does not.
            return messageContainer.getMaxScrollContainerY() - getToolbarMinHeight(messageContainer.getContext()) < messageContainer.getScrollContainerY();
        }

        private int getToolbarMinHeight(Context context) {
            // The dimension is resolved from resources on every call, so it follows the current
            // configuration.
            return context.getResources().getDimensionPixelSize(park.hotm.email.app.R.dimen.toolbar_min_height);
        }

    }

    /**
     * WebView.createPrintDocumentAdapter, used on page finish, needs API level 19.
     */
    @TargetApi(19)
    private static class PdfPrintWebViewClient extends WebViewClient {
        /**
         * A weak reference keeps this WebView client from holding the fragment in memory;
         * releaseFragment clears it early.
         */
        private final WeakReference<MailViewFragment> fragmentRef;

        @Override
        public void onPageFinished(WebView view, String url) {
            log.d("PdfPrintWebViewClient onPageFinished");
            // Null once the fragment is collected or releaseFragment has run; printing is then
            // skipped.
            MailViewFragment fragment = fragmentRef.get();
            if (null == fragment) {
                return;
            }

            fragment.startPrint(view.createPrintDocumentAdapter());
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            // Only URLs ending in print_logo.png are answered from the app assets with an image
            // MIME type. Every other request falls through to the default WebViewClient behavior.
            if (url.endsWith("print_logo.png")) {
                WebResourceResponse response = null;
                try {
                    Context context = getContext3();
                    if (null != context) {
                        InputStream inputStream = context.getAssets().open("print_logo.png");
                        response = new WebResourceResponse("image/*", "UTF-8", inputStream);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // This is null if the asset could not be opened or no context is available. A null
                // response lets the WebView load the URL itself.
                return response;
            } else {
                return super.shouldInterceptRequest(view, url);
            }
        }

        /**
         * Returns the fragment's application context, or null when the weak reference is empty.
         */
        private Context getContext3() {
            MailViewFragment fragment = fragmentRef.get();
            if ((null == fragment)) {
                return null;
            }
            return fragment.getAppContext2();
        }

        public void releaseFragment() {
            fragmentRef.clear();
        }

        /**
         * The constructor is private, so only the enclosing fragment creates this client.
         */
        private PdfPrintWebViewClient(MailViewFragment fragment) {
            this.fragmentRef = new WeakReference<MailViewFragment>(fragment);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // Returning false lets the WebView load every navigation itself instead of handing it
            // to another app.
            return false;
        }
    }

    /**
     * Requests advertising parameters and then shows the banner passed in at construction. The
     * handler shows it only while the fragment is still added.
     */
    private static class AdvertisingBannerEvent extends FragmentAccessEvent<MailViewFragment, ru.pelraro.logic.content.handlers.AdvertisingParametersHandler> {

        private final AdvertisingBanner mContent;

        AdvertisingBannerEvent(MailViewFragment owner, AdvertisingBanner content) {
            super(owner);
            mContent = content;
        }

        @Override
        public void access(ru.pelraro.logic.content.AccessCallBackHolder accessCallBack) throws AccessibilityException {
            // The access callback holder is not passed on here, unlike in LoadAttachLinksEvent.
            getDataManagerOrThrow().requestAdvertisingParameters(this);
        }

        @Override
        protected ru.pelraro.logic.content.handlers.AdvertisingParametersHandler getCallHandler(final MailViewFragment fragment) {
            return new ru.pelraro.logic.content.handlers.AdvertisingParametersHandler() {
                @Override
                public void onParametersLoaded(AdvertisingParameters params) {
                    if (fragment.isAdded()) {
                        fragment.showDfpBanner(params, mContent);
                    }
                }
            };
        }
    }

    /**
     * Loads download links for the message content currently held by the owning fragment.
     */
    private static class LoadAttachLinksEvent extends FragmentAccessEvent<MailViewFragment, ru.pelraro.logic.content.handlers.AttachLinksHandler> {

        protected LoadAttachLinksEvent(final MailViewFragment owner) {
            super(owner);
        }

        @Override
        public void access(final ru.pelraro.logic.content.AccessCallBackHolder accessCallBack) throws AccessibilityException {
            // getOwnerOrThrow makes the request fail with AccessibilityException instead of
            // running without a fragment.
            getDataManagerOrThrow().loadAttachLinks(accessCallBack, getOwnerOrThrow().getMailMessageContent(), this);
        }

        @Override
        protected ru.pelraro.logic.content.handlers.AttachLinksHandler getCallHandler(final MailViewFragment fragment) {
            return new ru.pelraro.logic.content.handlers.AttachLinksHandler() {
                @Override
                public void onSuccess(final List<AttachLink> attachLinks) {
                    // The links are stored before the list is rebuilt, so updateAttachesList sees
                    // the new links.
                    fragment.setAttachLinks(attachLinks);
                    fragment.updateAttachesList();
                }

                @Override
                public void onError() {
                }
            };
        }
    }

    /**
     * Applies a mark operation through an editor built by the given factory. Its owner type is
     * MailContentFragment, not this fragment, and results go to an EmptyMarkHandler.
     */
    public static class MarkMessageEvent
            extends FragmentAccessEvent<MailContentFragment, ru.pelraro.logic.content.handlers.MarkHandler> {

        private static final long serialVersionUID = -4703733704540668149L;
        private final MarkOperation mMarkMethod;
        private final EditorFactory mFactory;

        public MarkMessageEvent(MailContentFragment owner, MarkOperation markMethod, EditorFactory factory) {
            super(owner);
            mMarkMethod = markMethod;
            mFactory = factory;
        }

        @Override
        public void access(ru.pelraro.logic.content.AccessCallBackHolder accessCallBack) throws AccessibilityException {
            // The builder chain attaches this event as handler and the caller's access callback
            // before the mark runs.
            mFactory.edit(getDataManagerOrThrow()).withHandler(this).withAccessCallBack(accessCallBack).mark(mMarkMethod);
        }

        @Override
        protected ru.pelraro.logic.content.handlers.MarkHandler getCallHandler(MailContentFragment owner) {
            return new ru.pelraro.logic.content.EmptyMarkHandler();
        }

        @Override
        public boolean onCancelled() {
            return false;
        }
    }

    /**
     * Loads a message's formatted HTML and AMP content for a MailContentFragment. It turns start,
     * success, error and folder-denied outcomes into serializable pending runnables, which are
     * delivered to the owner through handleAction.
     */
    @LogConfig(logLevel = Level.D, logTag = "GetMessageEvent")
    public static class GetMessageEvent
            extends TransitionAccessEvent<MailContentFragment, MessageContentListener, ru.pelraro.logic.content.handlers.MessageContentHandler> {

        private static final long serialVersionUID = 9074578488588399815L;
        private static final Log log = Log.getLog(GetMessageEvent.class);

        private final HeaderInfo mHeaderInfo;
        private final boolean mShowPasswordDialog;

        /**
         * Ends loading quietly by calling onDone when a locked folder must not show the password
         * dialog.
         */
        private class OnFolderAccessDeniedPending implements SerializableRunnable {

            private static final long serialVersionUID = 2828645178678382091L;

            @Override
            public void run() {
                getFragmentAsInterface(getOwner()).onDone();
            }
        }

        /**
         * Reports the failure with its retry flag, then completes the event.
         */
        private class OnGetMessageErrorPending implements SerializableRunnable {

            private static final long serialVersionUID = -4970961458129144187L;
            private boolean mIsRetryPossible;

            OnGetMessageErrorPending(boolean isRetryPossible) {
                mIsRetryPossible = isRetryPossible;
            }

            @Override
            public void run() {
                // The value passed is the retry flag from onLoadingFailed, forwarded into a
                // parameter that the listener names for errors.
                getFragmentAsInterface(getOwner()).onLoadingChanged(mIsRetryPossible);
                onEventComplete();
            }
        }

        /**
         * Delivers loaded content and filters banners through the current settings at run time
         * rather than at load time. Example: with banners disabled in settings, both banner
         * arguments become null, but the message content is still delivered.
         */
        private class OnGetMessageSuccessPending implements SerializableRunnable {

            private static final long serialVersionUID = -4970961458129144187L;
            private transient ru.pelraro.mailbox.cmd.MailboxCommand<?, ?> cmd;
            private final MailMessageContent mMailMessageContent;
            private final BannersContent mTopBannersContent;
            private final BannersContent mBottomBannersContent;

            OnGetMessageSuccessPending(BannersContent topBannersContent, BannersContent bottomBannersContent, MailMessageContent mailMessageContent) {
                mMailMessageContent = mailMessageContent;
                mTopBannersContent = topBannersContent;
                mBottomBannersContent = bottomBannersContent;
            }

            @Override
            public void run() {
                MessageContentListener fragmentAsInterface = getFragmentAsInterface(getOwner());
                CommonDataManager dataManager = getDataManager();
                ConfigProvider configProvider = Locator.from(getAppContext()).locate(ConfigProvider.class);
                // The top banner needs a data manager, the top-banner flag in the remote
                // configuration and the settings switch. The bottom banner needs only the settings
                // switch.
                BannersContent topBannersContent = shouldShowTopBanner(dataManager, configProvider) ? mTopBannersContent : null;
                BannersContent bottomBannersContent = BaseSettingsActivity.areBannersEnabled(getAppContext()) ? mBottomBannersContent : null;
                fragmentAsInterface.onBannersLoaded(mMailMessageContent, topBannersContent, bottomBannersContent);
                onEventComplete();
            }

            private boolean shouldShowTopBanner(CommonDataManager dataManager, ConfigProvider configProvider) {
                return dataManager != null && configProvider.getConfiguration().isTopBannerEnabled()
                        && BaseSettingsActivity.areBannersEnabled(getAppContext());
            }
        }

        /**
         * Tells the owner that loading has begun.
         */
        private class OnGetMessageStartedPending implements SerializableRunnable {

            private static final long serialVersionUID = 2237817037150862987L;

            @Override
            public void run() {
                getFragmentAsInterface(getOwner()).onStarted();
            }
        }

        public GetMessageEvent(MailContentFragment owner, HeaderInfo headerInfo, boolean showPasswordDialog) {
            super(owner);
            mHeaderInfo = headerInfo;
            mShowPasswordDialog = showPasswordDialog;
        }

        @Override
        public void access(ru.pelraro.logic.content.AccessCallBackHolder accessCallBack) throws AccessibilityException {
            // Both FORMATTED_HTML and AMP content types are requested in one call, marked as
            // manually initiated.
            getDataManagerOrThrow().getMessageContent(accessCallBack, mHeaderInfo, RequestInitiator.MANUAL, this, SelectMailContent.ContentType.FORMATTED_HTML, SelectMailContent.ContentType.AMP);
            // The started notification is handed to handleAction only after the content request
            // has been issued.
            handleAction(new OnGetMessageStartedPending());
        }

        @Override
        protected ru.pelraro.logic.content.handlers.MessageContentHandler getCallHandler(MailContentFragment owner) {
            return createCallHandler();
        }

        /**
         * Builds a fresh handler on each call. getCallHandler and handle both use it, so they
         * forward results the same way.
         */
        private ru.pelraro.logic.content.handlers.MessageContentHandler createCallHandler() {
            return new ru.pelraro.logic.content.handlers.MessageContentHandler() {

                @Override
                public void onContentLoaded(MailMessageContent mailMessageContent, BannersContent topBannersContent, BannersContent bottomBannersContent) {
                    // Results that arrive while the event is not logically complete are dropped
                    // rather than delivered.
                    if (isLogicallyComplete()) {
                        handleAction(new OnGetMessageSuccessPending(topBannersContent, bottomBannersContent, mailMessageContent));
                    }
                }

                @Override
                public void onLoadingFailed(boolean isRetryPossible) {
                    if (isLogicallyComplete()) {
                        handleAction(new OnGetMessageErrorPending(isRetryPossible));
                    }
                }
            };
        }

        /**
         * With the password dialog allowed, the base class handles the locked folder. Otherwise
         * the owner gets onDone and the event is marked logically complete, so later content
         * callbacks can pass their isLogicallyComplete check.
         */
        @Override
        public void onFolderAccessDenied(AccessCallBack accessCallBack, MailBoxFolder folder) {
            if (mShowPasswordDialog) {
                super.onFolderAccessDenied(accessCallBack, folder);
            } else {
                handleAction(new OnFolderAccessDeniedPending());
                setLogicallyComplete(true);
            }
        }

        @Override
        public MessageContentListener getFragmentAsInterface(Fragment fragment) {
            // A null or differently typed fragment fails instanceof and gets a
            // NoOpContentListener, so pending runnables can call it without checks.
            if (fragment instanceof MessageContentListener) {
                return (MessageContentListener) fragment;
            } else {
                return new NoOpContentListener();
            }
        }

        @Override
        public boolean onCancelled() {
            return true;
        }

        public HeaderInfo getHeaderInfo() {
            return mHeaderInfo;
        }

        @Override
        public void handle(ru.pelraro.logic.content.handlers.CallHandler<ru.pelraro.logic.content.handlers.MessageContentHandler> handler) {
            // Each dispatch gets a newly built handler instead of one stored on the event.
            handler.call(createCallHandler());
        }
    }

    /**
     * Empty listener used when the event's owner cannot receive content callbacks.
     */
    private static class NoOpContentListener implements MessageContentListener {

        @Override
        public void onLoadingChanged(boolean errorOccured) {

        }

        @Override
        public void onDone() {

        }

        @Override
        public void onStarted() {

        }

        @Override
        public void onBannersLoaded(MailMessageContent messageContent, BannersContent topBannersContent, BannersContent bottomBannersContent) {

        }
    }

    /**
     * Builds fragments with their header info stored in the arguments bundle under fixed keys that
     * the fragment reads back.
     */
    private static final class FragmentFactory {

        private static MailViewFragment create(HeaderInfo headerInfo) {
            // create always passes false for the primary flag.
            return FragmentFactory.createWithArguments(headerInfo, false);
        }

        // Messages of folder 500000 are shown by a dedicated fragment subclass
        private static MailViewFragment instantiate(HeaderInfo headerInfo) {
            if (headerInfo != null && headerInfo.getFolderId() == 500000L) {
                return new SpecialFolderMailViewFragment();
            }
            return new MailViewFragment();
        }

        /**
         * The class is picked first and the arguments are set afterwards. A null header info
         * yields a plain MailViewFragment with a null parcelable stored in the arguments.
         */
        private static MailViewFragment createWithArguments(HeaderInfo headerInfo, boolean isPrimary) {
            Bundle arguments = new Bundle();
            arguments.putParcelable("extra_mail_header_info", headerInfo);
            arguments.putBoolean("extra_is_primary_fragment", isPrimary);
            MailViewFragment mailViewFragment = instantiate(headerInfo);
            mailViewFragment.setArguments(arguments);
            return mailViewFragment;
        }
    }

    /**
     * Each constant decides, for one scroll change, whether to send its analytics event.
     */
    enum ScrollAnalyticsType {
        MESSAGE_VIEW_SCROLL {
            @Override
            public void sendEventIfNeeded(int currentScroll, int previousScroll, MailViewFragment fragment) {
                // Needs an analytics listener and a passing isAtLeast check; headerInfo must be
                // non-null, because its message id is read when the event is sent.
                boolean shouldSendScrollEvent = null != fragment.analyticsListener && fragment.isAtLeast(currentScroll, previousScroll);
                if (shouldSendScrollEvent) {
                    fragment.analyticsListener.onAnalyticsEvent(AnalyticEventId.MESSAGE_VIEW_SCROLL, new MessageViewScrollParams(), fragment.headerInfo.getMailMessageId());
                }
            }
        },

        MESSAGE_VIEW_SMART_REPLY_SHOWN {
            private boolean isOffsetVisible(int currentScroll, int previousScroll, MailViewFragment fragment) {
                int offset = scrollOffsetFor(previousScroll, fragment);
                return fragment.isAtLeast(currentScroll, offset);
            }

            private int scrollOffsetFor(int previousScroll, MailViewFragment fragment) {
                // Shifts previousScroll by the ad slot view height minus the smart reply center.
                // Example: previous 1000, height 300, center 120 gives 1000 - 180 = 820.
                return previousScroll - (fragment.adSlotController.getView().getHeight() - fragment.getSmartReplyCenterY());
            }

            @Override
            public void sendEventIfNeeded(int currentScroll, int previousScroll, MailViewFragment fragment) {
                // Short-circuiting means isOffsetVisible, and with it the ad slot view lookup,
                // runs only when a listener exists and smart reply is enabled.
                boolean shouldSendSmartReplyEvent = null != fragment.analyticsListener
                        && fragment.isSmartReplyEnabled2()
                        && isOffsetVisible(currentScroll, previousScroll, fragment);

                if (shouldSendSmartReplyEvent) {
                    fragment.analyticsListener.onAnalyticsEvent(AnalyticEventId.MESSAGE_VIEW_SMART_REPLY_SHOWN,
                            new SmartReplyShownParams(fragment.isSmartReplyStage(), fragment.canToggleHidden()), fragment.headerInfo.getMailMessageId());
                }
            }
        };

        public abstract void sendEventIfNeeded(int currentScroll, int previousScroll, MailViewFragment fragment);
    }

    /**
     * Adapts container scroll callbacks to a ScrollTracker that drives toolbar hiding.
     */
    public static class MailScrollListener implements ScrollRegistry.OnScrollListener {

        private final ru.pelraro.toolbar.hiding.scroll.ScrollTracker scrollTracker;

        public MailScrollListener(Context context, ru.pelraro.toolbar.hiding.scroll.ScrollCallback scrollListener) {
            scrollTracker = new ru.pelraro.toolbar.hiding.scroll.ScrollTracker(context, scrollListener);
        }

        @Override
        public ScrollRegistry.ListenerState onScrolled(MailMessageContainer view, int currentScroll, int previousScroll) {
            // Only the previous scroll value is passed to the tracker; currentScroll is not used.
            scrollTracker.onScrolled(previousScroll);
            // Returns LISTENING on every call and never any other state.
            return ScrollRegistry.ListenerState.LISTENING;
        }
    }
}
