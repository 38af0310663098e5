/*
 * Shows one mail message: onCreateContentView inflates a scrolling MailMessageContainer whose
 * header holds sender, date, flags, notices and attachments, and whose body is a MailWebView. The
 * view must be built before content arrives. onContentLoaded stores the message and banners,
 * decides whether AMP is used and moves the shared state to LOADED_CONTENT_OK. renderBody then
 * draws the body only in LOADED_CONTENT_OK or RENDERED. Smart-reply results, attachment clicks,
 * notice banners, payment plates and scroll analytics are handled by callbacks from the interfaces
 * the fragment implements, and all of them read the same headerInfo and messageContent.
 */
package ru.pelraro.ui.fragments.mailbox;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.annotation.Keep;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.nobu_games.android.view.web.MailMessageContainer;
import com.nobu_games.android.view.web.MailWebView;
import com.nobu_games.android.view.web.ScrollRegistry;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import ru.pelraro.analytics.LogEvaluator;
import ru.pelraro.analytics.MailAppDependencies;
import ru.pelraro.config.Configuration;
import ru.pelraro.data.entities.Attach;
import ru.pelraro.data.entities.AttachMoney;
import ru.pelraro.data.entities.BannersContent;
import ru.pelraro.data.entities.MailMessageContent;
import ru.pelraro.data.entities.SmartReply;
import ru.pelraro.data.entities.SmartReplyInfo;
import ru.pelraro.features.scroll.ScrollDepthAnalytics;
import ru.pelraro.googlepay.ui.bottomsheet.paymentmethod.PaymentMethodListener;
import ru.pelraro.googlepay.ui.bottomsheet.totalprice.TotalPriceListener;
import ru.pelraro.logic.cmd.MarkOperation;
import ru.pelraro.logic.content.AccessCallBackHolder;
import ru.pelraro.logic.content.AccessibilityException;
import ru.pelraro.logic.content.AttachDownloads;
import ru.pelraro.logic.content.AttachInformation;
import ru.pelraro.logic.content.Features;
import ru.pelraro.logic.content.FragmentAccessEvent;
import ru.pelraro.logic.content.MailPaymentsMeta;
import ru.pelraro.logic.content.MailPaymentsMetaParser;
import ru.pelraro.logic.content.callbacks.BodyFormattedHandler;
import ru.pelraro.logic.content.callbacks.CallHandler;
import ru.pelraro.logic.content.callbacks.CheckResultHandler;
import ru.pelraro.logic.content.callbacks.HandlerInvoker;
import ru.pelraro.logic.event.LoadHeaderInfoEvent;
import ru.pelraro.logic.header.HeaderInfo;
import ru.pelraro.ui.attachmentsgallery.AttachIntentFactory;
import ru.pelraro.ui.attachmentsgallery.AttachmentsGalleryDialog;
import ru.pelraro.ui.datepicker.DatePickerFragment;
import ru.pelraro.ui.fragments.AbstractWebViewHandlerFragment;
import ru.pelraro.ui.fragments.adapter.AttachmentsAdapter;
import ru.pelraro.ui.fragments.adapter.SmartReplyFooterAdapter;
import ru.pelraro.ui.fragments.mailbox.blocks.BannerBlock;
import ru.pelraro.ui.fragments.mailbox.blocks.BodyBlock;
import ru.pelraro.ui.fragments.mailbox.blocks.ErrorBlock;
import ru.pelraro.ui.fragments.mailbox.blocks.FooterBlock;
import ru.pelraro.ui.fragments.mailbox.blocks.HeaderBlock;
import ru.pelraro.ui.fragments.mailbox.blocks.ProgressBlock;
import ru.pelraro.ui.fragments.mailbox.blocks.ThreadBlock;
import ru.pelraro.ui.fragments.mailbox.blocks.ToolbarBlock;
import ru.pelraro.ui.fragments.mailbox.fastreply.SmartReplyLoader;
import ru.pelraro.ui.fragments.mailbox.plates.PlatesController;
import ru.pelraro.ui.fragments.mailbox.plates.moneta.MonetaPlate;
import ru.pelraro.ui.fragments.mailbox.plates.receipt.ReceiptPlate;
import ru.pelraro.ui.fragments.mailbox.promodialog.PromoDialog;
import ru.pelraro.ui.fragments.view.ContactItem;
import ru.pelraro.ui.fragments.view.MailHeaderView;
import ru.pelraro.ui.fragments.view.toolbar.manager.ActionBarHelperProvider;
import ru.pelraro.ui.webview.WebEventsInterface;
import ru.pelraro.ui.writemail.SharingActivity;
import ru.pelraro.ui.writemail.WriteActivity;
import ru.pelraro.uikit.view.CheckableImageView;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.CastUtils;
import ru.pelraro.view.letterview.LetterView;

/**
 * Log calls made through the static log field use debug level and the "MailViewFragment" tag.
 */
@LogConfig(logLevel = Level.D, logTag = "MailViewFragment")
@SuppressLint("ValidFragment")
public class MailViewFragment extends AbstractWebViewHandlerFragment implements AttachmentsAdapter.OnAttachLongClickListener, MailWebView.ActionModeListener,
        MailHeaderView.ViewFinder,
        LoaderManager.LoaderCallbacks<String>, MessageContentListener, MailFooterState.Listener, MessageHeaderHost, NoticeViewHost,
        FooterSlotsController.Listener, SmartReplyLoader.Callback, MailViewContentListener,
        LoadHeaderInfoEvent.Receiver, HeaderBlock.Host, BodyBlock.Host, FooterBlock.Host, ToolbarBlock.Host, ProgressBlock.Host,
        ErrorBlock.Host, BannerBlock.Host, ThreadBlock.Host, DatePickerFragment.OnDateSelectedListener,
        WebEventsInterface.Listener, AmpBridge.Listener, ContentRenderer.Listener, PromoDialog.Listener, AttachmentsCallback,
        PlatesController.ContainerHost, PlatesController.StateListener, ReceiptPlate.Listener, MonetaPlate.Listener,
        AttachmentsGalleryDialog.Listener, PaymentMethodListener, TotalPriceListener {

    /**
     * Used for start and finish timestamps in onCreateContentView and for the warning when
     * payments metadata fails to parse.
     */
    private static final Log log = Log.getLog(MailViewFragment.class);

    /**
     * The attachment counter view from the header layout, assigned in onCreateContentView.
     */
    private View contentView;
    /**
     * Taken from messageContainer in onCreateContentView, so it stays null until the view exists;
     * onContentLoaded and prepareImagesBlock check for null before using it.
     */
    private MailWebView webView;
    /**
     * Nearly every getter here reads this header; some return "" or -1 when it is null, while
     * markUnread and isContentVisible dereference it directly and so need it set.
     */
    private HeaderInfo headerInfo;
    /**
     * The "show images" layout; it starts GONE and only prepareImagesBlock makes it visible.
     */
    private View dividerView;
    /**
     * Replaced with a new adapter each time a non-empty smart-reply result arrives.
     */
    private SmartReplyFooterAdapter<MailViewFragment> footerAdapter;
    /**
     * Holds the notice_container view from the header; getNoticeContainer returns it.
     */
    private LinearLayout attachesLayout;
    private ru.pelraro.logic.plates.PlateChecker plateChecker;
    private ru.pelraro.ui.readmail.ReadMailController readMailController;
    private ru.pelraro.ui.reminder.RemindHelper remindHelper;

    private ru.pelraro.ui.fragments.view.toolbar.manager.ActionBarHelper actionBarHelper;
    private View attachesBlock;
    private LetterView letterView;
    private View contentView3;
    /**
     * Root scrolling container; set in onCreateContentView and needed by onSmartReplyReceived and
     * the scroll listeners.
     */
    private MailMessageContainer messageContainer;
    /**
     * Set only by onContentLoaded; isPlateAvailable, isSmartReplyEnabled and renderBody all depend
     * on it.
     */
    private MailMessageContent messageContent;
    private BannersContent bannersContent;
    private BannersContent secondaryBanners;
    private String accountName;
    private View foldersView;

    /**
     * Created at the end of onCreateContentView; onSmartReplyReceived adds the reply bar to it, so
     * results must arrive after the view is built.
     */
    private FooterSlotsController<AdPlacement> adSlotController;

    /**
     * Guards onContentReady so loadFormattedBody runs only on the first call.
     */
    private boolean bodyReady = false;
    /**
     * Takes the isDefault flag of the first smart reply in the latest result.
     */
    private boolean expanded = false;

    /**
     * True only when the AMP config is enabled and the loaded content has a non-empty AMP body;
     * recomputed on each onContentLoaded.
     */
    private boolean ampEnabled;

    private Collection<AttachMoney> attachMoneyList = new ArrayList<>();

    /**
     * Opens the category-change flow with the PLATE view type.
     */
    private class PlateClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            showPlateCategory(Configuration.CategoryChangeBehavior.ViewType.PLATE);
        }
    }

    /**
     * Sends scroll analytics while analyticsListener is set. The position is the container's
     * current scroll Y plus this step's dy, e.g. scroll Y 300 and dy 40 give 340, sent together
     * with the maximum scroll Y.
     */
    private class MessageScrollListener implements ScrollRegistry.OnScrollListener {

        @Override
        public ScrollRegistry.ListenerState onScrolled(MailMessageContainer messageContainer, int dx, int dy) {
            if (analyticsListener != null) {
                int scrollDelta = MailViewFragment.this.messageContainer.getScrollContainerY() + dy;
                int maxScrollContainerY = messageContainer.getMaxScrollContainerY();
                sendScrollEvents(scrollDelta, maxScrollContainerY);
            }
            // Returns LISTENING on every call, including when no analytics listener is set.
            return ScrollRegistry.ListenerState.LISTENING;
        }
    }

    /**
     * Forwards each vertical scroll delta to a ScrollDepthAnalytics tracker that is built from the
     * given context and reporter.
     */
    public static class MailScrollListener implements ScrollRegistry.OnScrollListener {
        private final ScrollDepthAnalytics.Tracker scrollTracker;

        public MailScrollListener(Context context, ScrollDepthAnalytics.Reporter analyticsCollector) {
            scrollTracker = new ScrollDepthAnalytics.Tracker(context, analyticsCollector);
        }

        @Override
        public ScrollRegistry.ListenerState onScrolled(MailMessageContainer messageContainer, int dx, int dy) {
            scrollTracker.onScrolled(dy);
            return ScrollRegistry.ListenerState.LISTENING;
        }
    }

    /**
     * Asks the data manager whether the sender of the current message has access, and stores the
     * answer on the fragment.
     */
    private static class ContactAddEvent extends FragmentAccessEvent<MailViewFragment, CheckResultHandler> {
        private static final long serialVersionUID = 7225124376663981031L;

        protected ContactAddEvent(MailViewFragment owner) {
            super(owner);
        }

        @Override
        public void access(AccessCallBackHolder dataManager) throws AccessibilityException {
            MailViewFragment viewFragment = getOwnerOrThrow();
            // With no message loaded there is no sender to check, so the event completes at once.
            if (viewFragment.getMailMessage() != null) {
                getDataManagerOrThrow().checkSenderAccess(viewFragment.getMailMessage().getFrom(), this);
            } else {
                onEventComplete();
            }
        }

        @Override
        protected CheckResultHandler getCallHandler(final MailViewFragment fragment) {
            return new CheckResultHandler() {
                @Override
                public void onResult(boolean accessGranted) {
                    // The footer is rebuilt only when the result differs from the stored flag, so
                    // repeated identical answers cause no redraw.
                    if (fragment.isAccessGranted != accessGranted) {
                        fragment.isAccessGranted = accessGranted;
                        fragment.updateFooter();
                    }
                }
            };
        }
    }

    /**
     * Click target that can hold either a URL or an attachment; whichever setter ran last wins.
     */
    private class AttachClickListener implements View.OnClickListener {

        private AttachTarget actionTarget;

        void setUrl(String url) {
            actionTarget = AttachTarget.ofUrl(url);
        }

        void setAttach(String attachId, Attach attach) {
            actionTarget = AttachTarget.ofAttach(attachId, attach);
        }

        @Override
        public void onClick(View v) {
            AttachTarget target = actionTarget;
            // Clicks do nothing until one of the setters has been called.
            if (target != null) {
                String attachId = target.getUrl();
                Attach attach = target.getAttach();
                // An attachment target saves that one file to the cloud; a URL-only target passes
                // the getUrl value to the dialog for saving all attachments.
                if (attach != null) {
                    showSaveToCloudDialog(attachId, attach);
                } else {
                    showSaveAttachesToCloudDialog(attachId);
                }
            }
        }

        View.OnClickListener asClickListener() {
            return this;
        }
    }

    private class ContactClickListener implements View.OnClickListener {

        private final ContactItem footerItem;

        private ContactClickListener(ContactItem footerItem) {
            this.footerItem = footerItem;
        }

        /**
         * Records the tap in analytics before opening the menu for the contact bound to this
         * listener.
         */
        @Override
        public void onClick(View v) {
            trackContactTap();
            openContactMenu(footerItem);
        }
    }

    /**
     * Null until onCreateContentView has run.
     */
    public MailMessageContainer getMessageContainer() {
        return messageContainer;
    }

    /**
     * Only the new end date is used, as epoch milliseconds for the reminder time; the old date and
     * the string argument are ignored.
     */
    @Override
    public void onDateRangeChanged(Date oldFrom, Date newTo, String s) {
        remindHelper.setReminderTime(newTo.getTime());
    }

    /**
     * Acts only when the header reports the message as new: it unchecks the favorite toggle and
     * dispatches a mark event with UNREAD_UNSET through the accessor.
     */
    public void markUnread() {
        if (headerInfo.isNew()) {
            setFavoriteChecked(false);
            getAccessor().handle(new MarkMessageEvent(this, MarkOperation.UNREAD_UNSET, createEditorFactory()));
        }
    }

    /**
     * Looks up views only while this fragment is on top and its root view exists; otherwise it
     * returns null.
     */
    @Override
    public View findContentViewById(int viewId) {
        if (isTopFragment()) {
            View rootView = getView();
            if (rootView != null) {
                return rootView.findViewById(viewId);
            }
        }
        return null;
    }

    /**
     * Returns an empty string instead of null when no header is bound.
     */
    public String getMailMessageId2() {
        return headerInfo == null ? "" : headerInfo.getMailMessageId();
    }

    @Override
    public void composeEmailTo(String emailTo) {
        // Builds a send intent but routes it to SharingActivity, as plain text with the address as
        // the only entry in the EXTRA_EMAIL array.
        startActivity(WriteActivity.createIntent(getContext(), Intent.ACTION_SEND)
                .setClass(getActivity(), SharingActivity.class)
                .addCategory(Intent.CATEGORY_DEFAULT).setType("text/plain")
                .putExtra(Intent.EXTRA_EMAIL, new String[]{emailTo}));
    }

    @Override
    public void onContentLoaded(MailMessageContent content, BannersContent banners, BannersContent secondaryBanners) {
        this.messageContent = content;
        bannersContent = banners;
        this.secondaryBanners = secondaryBanners;
        // The null check on messageContent comes before getAmpBody, so null content just disables
        // AMP.
        ampEnabled = getConfiguration().getAmpConfig().isEnabled() && messageContent != null
                && !TextUtils.isEmpty(messageContent.getAmpBody());
        // The web view exists only after onCreateContentView, so content that arrives earlier
        // skips the background reset.
        if (webView != null) {
            webView.initBackground(getContext(), getDarkThemeEnabled());
        }
        // The view state is built before the state change, so LOADED_CONTENT_OK is applied to a
        // state that already holds the new content.
        buildMailViewState();
        applyPendingState2(State.LOADED_CONTENT_OK);
    }

    /**
     * Can be called many times: the formatted body loads only once, but the content height is
     * reported on every call.
     */
    public void onContentReady() {
        if (!bodyReady) {
            bodyReady = true;
            loadFormattedBody();
        }
        if (messageContainer != null) {
            reportScrollPosition(messageContainer.getContentHeight());
        }
    }

    public ViewGroup getNoticeContainer() {
        return this.attachesLayout;
    }

    /**
     * Visible only when the read-mail controller treats this message as current and the fragment
     * is both resumed and on top; headerInfo must be non-null.
     */
    @Override
    public boolean isContentVisible() {
        return readMailController.isCurrentMessage(headerInfo.getMailMessageId()) && isResumed() && isTopFragment();
    }

    /**
     * Shows the "show images" bar and turns off automatic and network image loading in the web
     * view.
     */
    @Override
    public void prepareImagesBlock() {
        if (dividerView != null) {
            dividerView.setVisibility(View.VISIBLE);
        }
        if (webView != null) {
            webView.getSettings().setLoadsImagesAutomatically(false);
            webView.getSettings().setBlockNetworkImage(true);
        }
        // The analytics event is sent only when the first value of getImagesBlockInfo is false.
        // For example Pair(true, "x") aborts, while Pair(false, "x") sends "x".
        AbortableLogEvaluator evaluator = new AbortableLogEvaluator(getImagesBlockInfo());
        String logInfo = evaluator.evaluate(null);
        if (!evaluator.abort()) {
            MailAppDependencies.analytics(getContext()).showImagesBtnVisible(logInfo);
        }
    }

    public void openAttachment(AttachInformation attachInfo, int downloadId) {
        // The gallery opens if the attachment is already downloaded for this account and message
        // or is in the attachment cache; otherwise a download error is shown.
        if (AttachDownloads.isDownloaded(getContext(), headerInfo.getAccountName(), headerInfo.getMailMessageId(), accountName, attachInfo)
                || isAttachmentCached(headerInfo.getAccountName(), attachInfo, getAppContext2())) {
            openAttachmentGallery(attachInfo, downloadId);
        } else {
            showDownloadError();
        }
    }

    @Override
    public void onSmartReplyReceived(String blockId, SmartReplyInfo smartReplyInfo, String footerText) {
        List<SmartReply> replies = smartReplyInfo.getReplies();
        // An empty reply list leaves the footer unchanged.
        if (replies.size() > 0) {
            expanded = replies.get(0).isDefault();
            // The adapter is created before the reply view is built and placed in the
            // AdPlacement.SMART_REPLY slot.
            footerAdapter = new SmartReplyFooterAdapter<>(this, getHeaderInfo2());

            View replyBarView = createSmartReplyView(extractSmartReplies(replies));
            adSlotController.addView(replyBarView, AdPlacement.SMART_REPLY);

            trackSmartReplyOpened();
            // Bottom padding comes from the computed reply bar height, and the slot view becomes
            // the container footer before the adapter gets its text and state.
            adSlotController.setBottomPadding(computeReplyBarHeight());
            messageContainer.setFooter(adSlotController.getView());
            footerAdapter.setFooterText(footerText);
            footerAdapter.updateState(isSmartReplyStage(), canToggleHidden());
        }
    }


    @Override
    public boolean isPlateAvailable() {
        // Returns false until the activity, the letter view and the loaded content are all
        // present; after that the plate checker decides by message id and newsletter flag.
        if (getActivity() == null || letterView == null || messageContent == null) {
            return false;
        }

        return plateChecker.canShowPlate(messageContent.getId(), messageContent.isNewsletter());
    }

    @Override
    public View onCreateContentView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        log.d(System.currentTimeMillis() + " onCreateView start");
        View rootView = inflater.inflate(getMessageContainerLayoutRes(), container, false);

        // Tags the root view with the hash of the message id, boxed as Long.
        rootView.setTag(park.hotm.email.app.R.id.tag_item_id, Long.valueOf(headerInfo.getMailMessageId().hashCode()));

        // Inflated with no parent because it is attached later as the container header through
        // setHeader.
        contentContainer = (ViewGroup) inflater.inflate(park.hotm.email.app.R.layout.mailview_header, null);
        attachesLayout = (LinearLayout) contentContainer.findViewById(park.hotm.email.app.R.id.notice_container);
        bannerContainer = (ViewGroup) contentContainer.findViewById(park.hotm.email.app.R.id.payment_plate_container);
        errorView = inflater.inflate(park.hotm.email.app.R.layout.mailview_toggle_view, null);
        messageContainer = (MailMessageContainer) rootView.findViewById(park.hotm.email.app.R.id.mailbox_mailmessage_content_view);
        // Every container scroll goes through scrollRegistry, where MessageScrollListener is
        // registered at the end of this method.
        messageContainer.setScrollListener(scrollRegistry);
        messageContainer.setNeedDrawBody(true);

        dividerView = contentContainer.findViewById(park.hotm.email.app.R.id.show_images_layout);
        // Hidden until prepareImagesBlock shows it.
        dividerView.setVisibility(View.GONE);
        dividerView.setOnClickListener(showImagesBtnListener);
        actionBarHelper = CastUtils.cast(requireActivity(), ActionBarHelperProvider.class).getActionBarHelper();
        updateToolbarIcon();
        webView = messageContainer.getWebView();
        webView.initBackground(getContext(), getDarkThemeEnabled());
        // Two Java objects are exposed to page scripts under the names "MessageRenderJsBridge" and
        // "SubmitHandlerJsBridge".
        webView.addJavascriptInterface(new MessageRenderJsBridge(this), "MessageRenderJsBridge");
        webView.addJavascriptInterface(new SubmitHandlerJsBridge(this, getAppContext2()), "SubmitHandlerJsBridge");
        webView.addActionModeListener(this);
        Activity activity = getActivity();
        // The hosting activity also receives action-mode callbacks if it implements the listener.
        MailWebView.ActionModeListener actionModeListener = activity instanceof MailWebView.ActionModeListener ? (MailWebView.ActionModeListener) activity : null;
        if (actionModeListener != null) {
            webView.addActionModeListener(actionModeListener);
        }
        // The web view starts invisible.
        webView.setVisibility(View.INVISIBLE);
        setupWebView();

        messageContainer.setHeader(contentContainer);
        updateContentPadding(false);
        bannerView = contentContainer.findViewById(park.hotm.email.app.R.id.progress_bar);
        foldersView = contentContainer.findViewById(park.hotm.email.app.R.id.retry_block);
        contentView2 = contentContainer.findViewById(park.hotm.email.app.R.id.retry);
        contentView2.setOnClickListener(hideImagesClick);
        adBarView = contentContainer.findViewById(park.hotm.email.app.R.id.access_denied_block);
        adBarView.findViewById(park.hotm.email.app.R.id.enter_password).setOnClickListener(reloadClickListener);
        emptyView = contentContainer.findViewById(park.hotm.email.app.R.id.unable_to_load_message);
        attachCountText = (TextView) contentContainer.findViewById(park.hotm.email.app.R.id.mailbox_attach_count_label);
        contentView = contentContainer.findViewById(park.hotm.email.app.R.id.mailbox_mailcontent_attachcounter_view);
        fromView = (TextView) contentContainer.findViewById(park.hotm.email.app.R.id.mailbox_mailmessage_content_theme);
        dateView = (TextView) contentContainer.findViewById(park.hotm.email.app.R.id.mailbox_mailmessage_content_date);

        flagView = (CheckableImageView) contentContainer.findViewById(park.hotm.email.app.R.id.mailbox_mailmessage_content_flagged);
        flagView.setImageDrawable(createFlagDrawable(requireContext()));
        flagView.setOnClickListener(new ContentClickListener());

        actionButtonSecondary = (CheckableImageView) contentContainer.findViewById(park.hotm.email.app.R.id.mailbox_mailmessage_content_readed);
        actionButtonSecondary.setImageDrawable(createUnreadIconDrawable(requireContext()));
        actionButtonSecondary.setOnClickListener(new BottomActionListener());

        hideToggle = (ToggleButton) errorView.findViewById(park.hotm.email.app.R.id.toggle_btn);
        // The toggle starts disabled.
        hideToggle.setEnabled(false);
        updateHideToggleWidth();
        attachesContainer = (LinearLayout) contentContainer.findViewById(park.hotm.email.app.R.id.from_to_layout);
        inflater.inflate(getHeaderLayoutRes(), attachesContainer, true);
        promoContainer = (RelativeLayout) attachesContainer.findViewById(park.hotm.email.app.R.id.from_addr_block_container);
        adContainer2 = (ViewGroup) contentContainer.findViewById(park.hotm.email.app.R.id.read_msg_ad_block);
        // Binding needs the header views above, so it runs after all of them have been looked up.
        bindHeaderInfo(headerInfo, false);
        recyclerView = (RecyclerView) contentContainer.findViewById(park.hotm.email.app.R.id.attachments_gallery);
        // Attachments are shown in a horizontal list.
        LinearLayoutManager recyclerLayout = new LinearLayoutManager(getActivity());
        recyclerLayout.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(recyclerLayout);

        if (isLoaderActive()) {
            initMailLoader();
        }
        log.d(System.currentTimeMillis() + " onCreateView finish");

        // If initialization started before the views existed, it is marked finished now that they
        // do.
        if (state == State.INITIALIZATION_STARTED) {
            applyState(State.INITIALIZATION_FINISHED);
        }

        // The footer slot controller and the scroll listener are created last;
        // onSmartReplyReceived and analytics rely on both.
        adSlotController = new FooterSlotsController<>(requireActivity(), this);
        scrollRegistry.register(ScrollRegistry.Position.MESSAGE_SHOWED, new MessageScrollListener());
        initAdContainer();

        return rootView;
    }

    public ViewGroup getHeaderView() {
        return contentContainer;
    }

    @Override
    public void onSquashToggled(boolean toggleState) {
        // Changing the squash mode changes the body layout, so the web view is asked to lay out
        // again before the click is logged.
        webView.requestLayout();
        MailAppDependencies.analytics(getAppContext2()).messageViewSquashButtonClicked(toggleState);
    }

    @Override
    public void removeNoticeView(View banner) {
        bannerContainer.removeView(banner);
        // The banner container is hidden once its last notice is removed; addNoticeView shows it
        // again.
        if (bannerContainer.getChildCount() == 0) {
            bannerContainer.setVisibility(View.GONE);
        }
    }

    /**
     * Unlike getFolderId, this reads the header returned by getHeaderInfo2 and has no -1 fallback.
     */
    public long getHeaderFolderId() {
        return getHeaderInfo2().getFolderId();
    }

    @Override
    public void onPlateAttached() {
        // Forwards plate attachment to the Google Pay delegate; onPlateDetached forwards the
        // detach.
        googlePayDelegate.onAttached();
    }

    @Override
    protected void onInitializationFailed() {
        super.onInitializationFailed();
        // Any pending state is dropped before the fragment switches to INITIALIZATION_ERROR.
        pendingState = null;
        applyState(State.INITIALIZATION_ERROR);
    }

    @Override
    public void onAccessDenied() {
        // Access denial goes through the same pending-state path as successful loading.
        applyPendingState2(State.ACCESS_DENIED);
    }

    @Override
    public void openLocalFile(String path) {
        // The local path is wrapped as a file Uri and handed to attachSource.
        Uri uri = Uri.fromFile(new File(path));
        attachSource.handleUri(uri);
    }

    public boolean isNewsletter() {
        return headerInfo != null && headerInfo.isNewsletter();
    }

    @Override
    public String getAccountName2() {
        return getAccount();
    }

    @Override
    public void onPlateDetached() {
        googlePayDelegate.onDetached();
    }

    public State getState() {
        return state;
    }

    public void redirectMessage() {
        // Builds a compose intent for the redirect action, adds the new-mail parameters as a
        // Parcelable extra, then logs a "Redirect" message action.
        Intent intent = WriteActivity.createActionIntent(MailViewFragment.this.getContext(), park.hotm.email.app.R.string.action_redirect);
        intent.putExtra("extra_new_mail_params", (Parcelable) buildNewMailParameters());
        startActivity(intent);
        MailAppDependencies.analytics(getContext()).messageAction("Redirect", isThreadEnabled(), getMailMessageId2(), getAccount());
    }

    /**
     * Kept by name for code shrinkers; returns "" when no header is bound.
     */
    @Keep
    public String getAccount() {
        return headerInfo == null ? "" : headerInfo.getAccountName();
    }

    @Override
    public long getFolderId() {
        // Returns -1 when no header is bound.
        return headerInfo == null ? -1L : headerInfo.getFolderId();
    }

    @Override
    public MailPaymentsMeta getMailPaymentsMeta() {
        // Returns null and logs a warning when the payments metadata is not valid JSON, so callers
        // must handle null.
        try {
            return MailPaymentsMetaParser.parse(getPaymentsMeta());
        } catch (JSONException e) {
            log.w("Getting MailPaymentsMeta failed!", e);
            return null;
        }
    }

    @Override
    public String getSubject() {
        return headerInfo != null ? headerInfo.getSubject() : null;
    }

    @Override
    public void addNoticeView(View view) {
        bannerContainer.addView(view);
        bannerContainer.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAttachLongClick(int itemPosition) {
        AttachInformation attachInfo = (AttachInformation) attachesAdapter.getItem(itemPosition);
        // Acts only while the fragment is added and the attachment at that position is not empty.
        if (isAdded() && !attachInfo.isEmpty()) {
            getAccessor().handle(new ShowAttachDialogEvent(this, attachInfo));
            MailAppDependencies.analytics(getContext()).onAttachPreviewFromMailLongClicked(getMailMessageId2(), getAccount());
        }
    }

    /**
     * Removes each of the ten dialogs this screen may show, looked up by tag.
     */
    public void dismissDialogs() {
        removeFragmentByTag("MoveTrash");
        removeFragmentByTag("MoveFromTrash");
        removeFragmentByTag("MarkSpam");
        removeFragmentByTag("MarkNoSpam");
        removeFragmentByTag("MoveCompleteDialog");
        removeFragmentByTag("FOLDER_SELECTION_DIALOG");
        removeFragmentByTag("MoveArchive");
        removeFragmentByTag("MarkSpamComplete");
        removeFragmentByTag("tag_selsec_emails_spinner");
        removeFragmentByTag("save_all_attaches_dialog");
    }

    protected LetterView getLetterView2() {
        return letterViewSecondary;
    }

    public boolean isSmartReplyEnabled() {
        // Smart reply needs the content flag plus either the SMART_REPLY feature or fast reply.
        return messageContent != null &&
                messageContent.isSmartReply() &&
                (dataManager.isFeatureSupported(Features.SMART_REPLY, new Context[]{getAppContext2()}) || isFastReplyAvailable());
    }

    @Override
    public void renderBody() {
        // Rendering happens only after content has loaded (LOADED_CONTENT_OK) or on re-render
        // (RENDERED); in any other state the call does nothing.
        if (state == State.LOADED_CONTENT_OK || state == State.RENDERED) {
            // The AMP body is shown as is; otherwise the HTML body is formatted asynchronously
            // with the theme palette and the result is shown through the same showAmpBody call.
            if (ampEnabled) {
                showAmpBody(messageContent.getAmpBody());
            } else {
                // The palette uses the dark-theme flag plus the background and link colors from
                // resources.
                MailPalette palette = new MailPalette(getDarkThemeEnabled(),
                        ContextCompat.getColor(requireContext(), park.hotm.email.app.R.color.bg),
                        ContextCompat.getColor(requireContext(), park.hotm.email.app.R.color.link));
                dataManager.formatMessageBody(palette, messageContent.getFormattedBodyHtml(), new HandlerInvoker<BodyFormattedHandler>() {
                    @Override
                    public void handle(CallHandler<BodyFormattedHandler> handler) {
                        handler.call(new BodyFormattedHandler() {
                            @Override
                            public void onFormatted(String s) {
                                showAmpBody(s);
                            }
                        });
                    }
                });
            }
        }
    }

    public void dismissProgressDialog() {
        if (mailMessageStorage != null) {
            mailMessageStorage.dismiss();
            // Cleared after dismissing, so repeated calls do nothing.
            mailMessageStorage = null;
        }
    }

    /**
     * Evaluator driven by a fixed pair: a true first value marks it aborted, and the second value
     * is always returned as the message.
     */
    static class AbortableLogEvaluator implements LogEvaluator<String> {
        private boolean aborted;
        private Pair<Boolean, String> conditionPair;

        public AbortableLogEvaluator(Pair<Boolean, String> conditionPair) {
            this.conditionPair = conditionPair;
        }

        @Override
        public String evaluate(String message) {
            // The message argument is ignored, and once aborted is set it stays set.
            if (conditionPair.first) {
                aborted = true;
            }
            return conditionPair.second;
        }

        @Override
        public boolean abort() {
            return aborted;
        }
    }

    /**
     * Turns an attachment Uri into an intent through AttachIntentFactory: SHARE builds a share
     * intent, OPEN builds an open intent.
     */
    private enum AttachAction {
        NONE {
            @Override
            Intent perform(AttachIntentFactory gallery, Uri attachedFileUri) {
                // NONE yields no intent, so callers must check for null.
                return null;
            }
        },
        SHARE {
            @Override
            Intent perform(AttachIntentFactory gallery, Uri attachedFileUri) {
                return gallery.createShareIntent(attachedFileUri);
            }
        },
        OPEN {
            @Override
            Intent perform(AttachIntentFactory gallery, Uri attachedFileUri) {
                return gallery.createOpenIntent(attachedFileUri);
            }
        };

        abstract Intent perform(AttachIntentFactory gallery, Uri attachedFileUri);
    }

}
