/*
 * Part of the message-reading fragment: it fills the attachment list, binds the header (subject,
 * date, flag, sender) and runs the toggle that shows or hides the address block. It also starts
 * the events that save, share or load attachments and images. updateAttaches copies the attachment
 * collections out of messageContent into fields, which the later helpers read, so it must run
 * after messageContent is set and the views are bound. Some inner classes are click listeners that
 * route taps back into fragment methods. Others are access events whose callbacks write results
 * back into the owning fragment.
 */
package ru.pelraro.ui.fragments.mailbox;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Patterns;
import android.util.StateSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.nobu_games.android.view.web.MailWebView;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import park.hotm.email.app.R;
import ru.pelraro.analytics.LogEvaluator;
import ru.pelraro.analytics.MailAppDependencies;
import ru.pelraro.config.Configuration;
import ru.pelraro.data.entities.AdLocation;
import ru.pelraro.data.entities.Attach;
import ru.pelraro.data.entities.AttachCloud;
import ru.pelraro.data.entities.AttachCloudStock;
import ru.pelraro.data.entities.AttachLink;
import ru.pelraro.data.entities.AttachMoney;
import ru.pelraro.data.entities.MailMessageContent;
import ru.pelraro.folders.grants.FolderGrantsChecker;
import ru.pelraro.glasha.domain.enums.GrantsEnum;
import ru.pelraro.googlepay.ui.bottomsheet.paymentmethod.PaymentMethodListener;
import ru.pelraro.googlepay.ui.bottomsheet.totalprice.TotalPriceListener;
import ru.pelraro.logic.content.AccessContext;
import ru.pelraro.logic.content.AccessibilityException;
import ru.pelraro.logic.content.AttachInformation;
import ru.pelraro.logic.content.AttachesTextFormatter;
import ru.pelraro.logic.content.ContactMeta;
import ru.pelraro.logic.content.EditOperationContextImpl;
import ru.pelraro.logic.content.EditorFactory;
import ru.pelraro.logic.content.FragmentAccessEvent;
import ru.pelraro.logic.content.callbacks.AttachLinksCallback;
import ru.pelraro.logic.event.LoadHeaderInfoEvent;
import ru.pelraro.logic.header.HeaderInfo;
import ru.pelraro.ui.NavigationIconHolder;
import ru.pelraro.ui.attachmentsgallery.AttachIntentFactory;
import ru.pelraro.ui.attachmentsgallery.AttachmentGalleryActivity;
import ru.pelraro.ui.attachmentsgallery.GalleryAttachLoader;
import ru.pelraro.ui.datepicker.DatePickerController;
import ru.pelraro.ui.fragments.AbstractWebViewHandlerFragment;
import ru.pelraro.ui.fragments.adapter.AttachLocation;
import ru.pelraro.ui.fragments.adapter.AttachPreviewHelper;
import ru.pelraro.ui.fragments.adapter.AttachesItemDecoration;
import ru.pelraro.ui.fragments.adapter.AttachmentsAdapter;
import ru.pelraro.ui.fragments.adapter.BannersAdapter;
import ru.pelraro.ui.fragments.adapter.MailBannersAdapter;
import ru.pelraro.ui.fragments.mailbox.fastreply.FastReplyController;
import ru.pelraro.ui.fragments.mailbox.headerblocks.ActionBlock;
import ru.pelraro.ui.fragments.mailbox.headerblocks.HeaderBlock;
import ru.pelraro.ui.fragments.mailbox.headerblocks.HintBlock;
import ru.pelraro.ui.fragments.mailbox.headerblocks.InfoBlock;
import ru.pelraro.ui.fragments.mailbox.headerblocks.NoticeBlock;
import ru.pelraro.ui.fragments.mailbox.headerblocks.OfferBlock;
import ru.pelraro.ui.fragments.mailbox.headerblocks.ReminderBlock;
import ru.pelraro.ui.fragments.mailbox.headerblocks.StatusBlock;
import ru.pelraro.ui.fragments.mailbox.headerblocks.WarningBlock;
import ru.pelraro.ui.fragments.mailbox.plates.PlatesPresenter;
import ru.pelraro.ui.fragments.mailbox.plates.moneta.MonetaPlatePresenter;
import ru.pelraro.ui.fragments.mailbox.plates.receipt.ReceiptPlatePresenter;
import ru.pelraro.ui.fragments.mailbox.platestate.PlateStateHolder;
import ru.pelraro.ui.fragments.mailbox.promodialog.PromoDialogController;
import ru.pelraro.ui.fragments.utils.ViewHidingHelper;
import ru.pelraro.ui.fragments.view.HeaderLayout;
import ru.pelraro.ui.fragments.view.toolbar.base.ToolbarManager;
import ru.pelraro.ui.webview.WebEventsInterface;
import ru.pelraro.util.MailDateFormatter;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.wallet.mapper.MoneyAttachMapper;

@LogConfig(logLevel = Level.D, logTag = "MailViewFragment")
@SuppressLint("ValidFragment")
public class MailViewFragment extends AbstractWebViewHandlerFragment implements AttachmentsAdapter.OnAttachClickListener,
        MailWebView.ActionModeListener, HeaderLayout.Callback, LoaderManager.LoaderCallbacks<String>,
        MessageContentListener, MailFooterState.StateListener, MailViewHost, MailViewInfoProvider,
        MessageActionsController.Host, FastReplyController.Host, MessageScreen,
        LoadHeaderInfoEvent.HeaderInfoListener, ReminderBlock.Listener, NoticeBlock.Listener, ActionBlock.Listener,
        WarningBlock.Listener, InfoBlock.Listener, OfferBlock.Listener, StatusBlock.Listener, HintBlock.Listener,
        DatePickerController.OnDatePickedListener, WebEventsInterface.EventsListener, AmpBridge.AmpListener,
        ContentScrollTracker.Listener, PromoDialogController.Listener, MailViewActions, PlatesPresenter.PlatesHost,
        PlatesPresenter.PlatesRouter, ReceiptPlatePresenter.Listener, MonetaPlatePresenter.Listener,
        GalleryAttachLoader.Listener, PaymentMethodListener, TotalPriceListener {
    /**
     * Refreshed before its theme is read for the navigation icon in updateToolbarIcon.
     */
    private ToolbarManager actionBarHelper;
    private HeaderInfo headerInfo;
    private MailBannersAdapter bannersAdapter;
    private DfpBannerHolder adContainer;
    private AttachmentsAdapter attachesAdapter;
    private View contentView;
    private TextView attachCountText;
    private LinearLayout attachesContainer;
    private TextView dateView;
    private RecyclerView recyclerView;
    private View errorView;
    private ToggleButton hideToggle;
    private View contentView3;
    private ViewHidingHelper viewHidingHelper;
    /**
     * Starts as an empty list, so attachMoney.size() is 0 until updateAttaches replaces it with
     * the message's money attachments.
     */
    private Collection<AttachMoney> attachMoney = new ArrayList<>();
    /**
     * Read only by canToggleHidden, together with the smart-reply setting.
     */
    private boolean expanded = false;
    private PlateStateHolder plateState = new PlateStateHolder(new HashMap<>());
    private MailMessageContent messageContent;
    private boolean ampEnabled;
    private String accountName;
    /**
     * Guards loadFormattedBody: the body is formatted only once this is true and messageContent is
     * present.
     */
    private boolean bodyReady = false;
    private boolean pendingRefresh;
    /**
     * The fields from here down are copied from messageContent by updateAttaches. They stay null
     * (attachMoney stays empty) until that runs.
     */
    private int attachCount;
    private Collection<Attach> attaches;
    private Collection<AttachLink> attachLinks;
    private Collection<AttachCloud> attachesCloud;
    private Collection<AttachCloudStock> attachesCloudStock;

    /**
     * True when extractMailtoAddress yields any address for this URL and web view hit type.
     */
    private static boolean hasExtractedUrl(String url, int webViewHitResult) {
        return extractMailtoAddress(url, webViewHitResult) != null;
    }

    /**
     * Routes a tap on a plate to the category-change flow, marking the PLATE view type as the
     * source.
     */
    private class PlateClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            showCategoryChange(Configuration.CategoryChangeBehavior.ViewType.PLATE);
        }
    }

    /**
     * Pairs a DFP ad view with a container inflated from its own layout. The ad is added at
     * construction, so callers place getContainer() in the hierarchy rather than the ad view
     * itself.
     */
    private static class DfpBannerHolder {
        private final PublisherAdView adView;
        private final ViewGroup container;

        DfpBannerHolder(Context context, PublisherAdView adView) {
            this.adView = adView;
            // Inflated with a null parent, so the container is not attached anywhere until a
            // caller adds it.
            container = (ViewGroup) LayoutInflater.from(context)
                    .inflate(R.layout.google_dfp_banner_container, null);
            addBannerToContainer();
        }

        private void addBannerToContainer() {
            // The ad spans the container's full width and takes only the height it needs.
            adView.setLayoutParams(new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            container.addView(adView);
        }

        PublisherAdView getAdView() {
            return adView;
        }

        ViewGroup getContainer() {
            return container;
        }
    }

    /**
     * Handles the bottom action tap by toggling the message's read state.
     */
    private final class BottomActionListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Does nothing once the fragment is detached from its activity.
            if (getActivity() == null) {
                return;
            }

            toggleReadState();
        }
    }

    /**
     * Log evaluator whose output is fixed by the pair given at construction; the input string is
     * ignored.
     */
    static class AbortableLogEvaluator implements LogEvaluator<String> {
        private boolean aborted;
        private Pair<Boolean, String> conditionPair;

        public AbortableLogEvaluator(Pair<Boolean, String> conditionPair) {
            this.conditionPair = conditionPair;
        }

        @Override
        public String evaluate(String input) {
            // If the pair's flag is true, the first evaluate call sets aborted, and nothing resets
            // it. For example, Pair(true, "x") returns "x" and abort() is true from then on; with
            // Pair(false, "x") abort() stays false.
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
     * Holds the last target set by setUrl or setAttach; each setter replaces the previous one.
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
        public void onClick(View v) {
            // Read into a local so one click works on a single consistent target. With no target
            // set, the click is ignored.
            AttachTarget clickTarget = actionTarget;
            if (clickTarget != null) {
                String url = clickTarget.getUrl();
                Attach attach = clickTarget.getAttach();
                // A target with an attach offers to save that single attach to the cloud; a
                // URL-only target offers to save all attaches.
                if (attach != null) {
                    showSaveToCloudDialog(url, attach);
                } else {
                    showSaveAttachesToCloudDialog(url);
                }
            }
        }

        View.OnClickListener asClickListener() {
            return this;
        }
    }

    /**
     * Asks the data manager for the attach links of the owner's current message content and feeds
     * the result back to the fragment.
     */
    private static class LoadAttachLinksEvent extends FragmentAccessEvent<MailViewFragment, AttachLinksCallback> {

        protected LoadAttachLinksEvent(MailViewFragment fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessContext service) throws AccessibilityException {
            MailViewFragment parentFragment = getOwnerOrThrow();
            getDataManagerOrThrow().loadAttachLinks(service, parentFragment.getMessageContent(), this);
        }

        @Override
        protected AttachLinksCallback getCallHandler(final MailViewFragment fragment) {
            return new AttachLinksCallback() {
                @Override
                public void onSuccess(List<AttachLink> attachLinks) {
                    // Stores the links first, because updateAttachesList builds from the stored
                    // field. Errors are dropped, leaving the list as it was.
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
     * Copies every attachment kind out of messageContent and rebuilds the recycler's adapter.
     * messageContent, recyclerView, contentView and attachCountText must already be set.
     */
    private void updateAttaches() {
        attachCount = messageContent.getAttachCount();
        attaches = messageContent.getAttachList(Attach.Disposition.ATTACHMENT);
        attachLinks = messageContent.getAttachLinksList();
        attachesCloud = messageContent.getAttachmentsCloud();
        attachesCloudStock = messageContent.getAttachmentsCloudStock();
        attachMoney = messageContent.getAttachMoney();
        accountName = messageContent.getFrom();
        prepareAttachesView();

        if (hasAttaches()) {
            recyclerView.setVisibility(View.VISIBLE);
            recyclerView.setItemAnimator(new SimpleAnimation());
            recyclerView.addItemDecoration(new AttachesItemDecoration(getActivity()));

            // Raw list because it mixes attaches, links and cloud items, which share no declared
            // type here.
            List allAttachInfos = new ArrayList<>();
            allAttachInfos.addAll(attaches);
            if (!attachLinks.isEmpty()) {
                allAttachInfos.addAll(attachLinks);
                // bindAttachLinks runs only when the first link has no file id. An empty link list
                // skips this block entirely.
                if (!hasLinkWithFileId()) {
                    bindAttachLinks();
                }
            }
            if (shouldShowAttachWarning()) {
                showAttachWarning();
            }
            // Cloud and cloud-stock items go after the links, so the adapter shows regular
            // attaches, then links, then cloud, then stock, then money.
            allAttachInfos.addAll(attachesCloud);
            allAttachInfos.addAll(attachesCloudStock);
            List allAttaches = new ArrayList<>();
            allAttaches.addAll(allAttachInfos);
            // Money attachments are mapped into adapter items but kept out of allAttachInfos. They
            // count toward the total through attachMoney.size() instead.
            allAttaches.addAll(MoneyAttachMapper.map(attachMoney));
            attachesAdapter = new AttachmentsAdapter(getActivity(), allAttaches, getHeaderInfo().getAccountName(), this,
                    attachListener, AttachLocation.MAIL_READ);
            recyclerView.setAdapter(attachesAdapter);

            contentView.setVisibility(View.VISIBLE);
            // Example: 2 attaches, 1 link, no cloud items and 1 money attach make an adapter with
            // 4 items and a count of 3 + 1 = 4, while the formatter gets the 3 non-money items.
            attachCountText.setText(AttachesTextFormatter.formatAttachesCount(requireContext(),
                    allAttachInfos.size() + attachMoney.size(), allAttachInfos));
        } else {
            recyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * True when the parent fragment lookup resolves to this fragment itself.
     */
    private boolean isTopFragment() {
        return findParentFragment() == this;
    }

    /**
     * Returns silently when the fragment has no context. Otherwise it downloads the URL to a new
     * temp file named attach.png and marks the event SHARE, so the share intent is built only
     * after the download succeeds.
     */
    private void shareAttach(String url) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        Uri tempFileUri = TempFileUriFactory.create(context);
        AttachActionEvent event = new AttachActionEvent(this, url, tempFileUri, "attach.png");
        event.setAction(AttachAction.SHARE);
        getAccessProcessor().process(event);
    }

    /**
     * Sizes errorView so it can hold the wider of the two upper-cased toggle labels plus the
     * toggle's horizontal padding. For example, padding 16 + 16 with label widths 40 and 52 gives
     * 84.
     */
    private void updateHideToggleWidth() {
        String hideText = getString(R.string.mailbox_hide).toUpperCase();
        String showText = getString(R.string.mailbox_show).toUpperCase();
        int toggleWidth = (int) (hideToggle.getPaddingLeft() + hideToggle.getPaddingRight() +
                Math.max(hideToggle.getPaint().measureText(hideText),
                        hideToggle.getPaint().measureText(showText)));
        errorView.setMinimumWidth(toggleWidth);
    }

    /**
     * Hiding is possible only when smart reply is enabled and the header is expanded.
     */
    private boolean canToggleHidden() {
        return isSmartReplyEnabled() && expanded;
    }

    /**
     * Установить обработчик для чекбокса (адрес, тема, инфо)
     */
    private void setupHideToggle() {
        // Without errorView the toggle gets no listener, so it has no effect.
        if (null == errorView) {
            return;
        }

        hideToggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The hidden block is inflated into attachesContainer on the first change only.
                // Its address blocks are bound right away, and one ViewHidingHelper is made for
                // it.
                if (contentView3 == null) {
                    LayoutInflater.from(getContext())
                            .inflate(getHiddenBlockLayoutRes(), attachesContainer, true);
                    contentView3 = attachesContainer.findViewById(R.id.hidden_block);

                    bindAddressBlocks();

                    viewHidingHelper = new ViewHidingHelper(contentView3);
                }
                // When toggleHeaderVisibility accepts the change, the button is resized to fit the
                // label for its new state, measured upper-cased like the width in
                // updateHideToggleWidth.
                if (toggleHeaderVisibility(isChecked)) {
                    ViewGroup.LayoutParams params = buttonView.getLayoutParams();
                    int paddingWidth = hideToggle.getPaddingLeft() + hideToggle.getPaddingRight();
                    String text = (isChecked ? hideToggle.getTextOn() : hideToggle.getTextOff()).toString();
                    params.width = (int) (paddingWidth + hideToggle.getPaint().measureText(text.toUpperCase()));
                    buttonView.setLayoutParams(params);
                } else {
                    // When refused, the check state is put back. setChecked calls this listener
                    // again with the restored value.
                    buttonView.setChecked(!isChecked);
                }
            }
        });

    }

    private boolean hasBannersAdapter() {
        return bannersAdapter != null;
    }

    private void trackOptionMenuView() {
        MailAppDependencies.analytics(getAppContext()).messageOptionMenuView();
    }

    /**
     * Picks the AMP body when AMP is enabled, otherwise the HTML body recoloured for the current
     * dark-theme setting. The result arrives through the access event, not as a return value.
     */
    private void loadFormattedBody() {
        if (!bodyReady || messageContent == null) {
            return;
        }

        FragmentAccessEvent event = ampEnabled
                ? new AmpCompletionEvent(this, messageContent.getAmpBody())
                : new MailPaletteHtmlEvent(this, getDarkThemeEnabled(), messageContent.getFormattedBodyHtml());
        getAccessProcessor().process(event);
    }

    /**
     * The helper is updated first so the theme it returns carries the current icon. The icon is
     * pushed only when the host activity implements NavigationIconHolder.
     */
    private void updateToolbarIcon() {
        actionBarHelper.update();
        if (getActivity() instanceof NavigationIconHolder) {
            int iconRes = actionBarHelper.getTheme().getNavigationIconRes();
            NavigationIconHolder toolbarIconHandler = (NavigationIconHolder) getActivity();

            toolbarIconHandler.setNavigationIcon(
                    AppCompatResources.getDrawable(getActivity(), iconRes)
            );
        }
    }

    /**
     * Null when no header info has been received yet.
     */
    private String getPaymentsMeta() {
        if (headerInfo != null) {
            return headerInfo.getMailPaymentsMeta();
        } else {
            return null;
        }
    }

    /**
     * Grants are looked up by the folder id from the header info, so that info must be present.
     */
    private boolean hasGrant(GrantsEnum grant) {
        return FolderGrantsChecker.hasGrant(getHeaderInfo().getFolderId(), grant);
    }

    /**
     * The flag state is computed before the flagged value is set, so restricted folders already
     * have checking disabled when the check is applied. Needs an attached activity for date
     * formatting.
     */
    private void bindHeaderInfo(HeaderInfo headerInfo, boolean fromCache) {
        bindSubject(headerInfo.getSubject());

        setComparableWithMailMessage(headerInfo.isComparableWithMailMessage());

        updateFlagState();
        setFlagChecked(headerInfo.isFlagged());
        setFavoriteChecked(headerInfo.isNew());
        String date = MailDateFormatter.getInstance().formatDate(headerInfo.getTime(),
                getActivity().getApplicationContext());
        dateView.setText(date);
        // The long-press copies the same formatted date that is shown.
        dateView.setOnLongClickListener(new CopyOnLongClickListener(R.string.clipboard_label_date, date));
        showFromHeader(headerInfo, fromCache);
        // setupHideToggle attaches a fresh listener on every bind. Address blocks are rebound here
        // only if the hidden block was already inflated; otherwise the toggle binds them when it
        // first inflates the block.
        setupHideToggle();
        if (null != contentView3) {
            bindAddressBlocks();
        }
    }

    /**
     * Builds the eight header blocks in fixed order, each with this fragment as listener. The
     * first five get 1000, then 999, 998 and 997.
     */
    private List<HeaderBlock> createHeaderBlocks() {
        return Arrays.asList(new HeaderBlock[]{new NoticeBlock(1000, this), new WarningBlock(1000, this),
                new InfoBlock(1000, this), new ActionBlock(1000, this), new OfferBlock(1000, this),
                new ReminderBlock(999, this), new StatusBlock(998, this), new HintBlock(997, this)});
    }

    /**
     * True only for a non-null string whose whole text matches the platform web URL pattern and
     * whose hit type passes isSupportedHitType.
     */
    private static boolean isValidWebUrl(String url, int webViewHitResult) {
        return url != null && isSupportedHitType(webViewHitResult) && Patterns.WEB_URL.matcher(url).matches();
    }

    /**
     * The URL goes into attachSource before the save starts, with a fixed file name and PNG MIME
     * type.
     */
    private void saveImage(String url) {
        attachSource.setUrl(url);
        startSaveAttach("attach.png", "image/png");
    }

    /**
     * Loads images only when the message has images or inline attaches; it does nothing before
     * messageContent is set.
     */
    private void loadImagesIfNeeded() {
        if (messageContent != null && (messageContent.hasImages() || messageContent.hasInlineAttaches())) {
            imageLoader.loadImages();
        }
    }

    /**
     * False when attaches has not been loaded yet. Otherwise true as soon as any attach reports
     * itself empty.
     */
    private boolean hasEmptyAttach() {
        if (attaches == null) {
            return false;
        }
        for (Attach attach : attaches) {
            if (attach.isEmpty()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Parsed once and cached in contactInfo. If the meta is empty or the content is missing, null
     * is returned and parsing is retried on the next call.
     */
    private ContactMeta getContactInfo() {
        MailMessageContent messageContent = getMessageContent();
        if (contactInfo == null && messageContent != null) {
            String metaContact = messageContent.getContactMeta();
            if (!TextUtils.isEmpty(metaContact)) {
                contactInfo = ContactMeta.parse(metaContact);
            }
        }
        return contactInfo;
    }

    private void bindSubject(String subject) {
        // An empty or null subject is replaced by the placeholder text, and the long-press copy
        // uses that same displayed text.
        if (TextUtils.isEmpty(subject)) {
            subject = getString(R.string.mailbox_mailmessage_empty_subject);
        }
        fromView.setText(subject);
        fromView.setOnLongClickListener(new CopyOnLongClickListener(R.string.clipboard_label_subject, subject));
    }

    private void copyUrl(String url) {
        // Also gives the toast text to show after copying, which the date and subject listeners do
        // not pass.
        CopyOnLongClickListener copyUrlToastHelper = new CopyOnLongClickListener(R.string.clipboard_label_url, url,
                R.string.copied_to_clipboard_toast_url);
        copyUrlToastHelper.copy(getActivity());
    }

    /**
     * The whole string must match, so text with an address inside other words is rejected.
     */
    private boolean isEmailAddress(String str) {
        return EmailPatterns.EMAIL_PATTERN.matcher(str).matches();
    }

    private void onBannerClicked(BannersAdapter.BannerHolder banner) {
        // Opens the banner's ad target as a message-body location, then records the ad action in
        // analytics.
        openAdLocation(banner, AdLocation.Type.MSG_BODY);
        MailAppDependencies.analytics(getContext()).adsReadMsgAction();
    }

    private void shareAllAttaches() {
        // Nothing is shared before messageContent is loaded. Attaches are collected at call time
        // and sent with the message id and sender.
        if (messageContent != null) {
            getAccessProcessor().process(new ShareAllAttachesEvent<>(this, collectAllAttaches(),
                    getHeaderInfo().getMailMessageId(), accountName));
        }
    }

    private void initAdContainer() {
        adContainer = new DfpBannerHolder(getActivity(), new PublisherAdView(getActivity()));
    }

    /**
     * Records where the thumbnail sits in the window and its size, and copies its visible rect in
     * local coordinates. A thumbnail partly scrolled off screen gives a rect smaller than its
     * width and height.
     */
    private AttachmentGalleryActivity.PreviewInfo createPreviewInfo(View view) {
        AttachmentGalleryActivity.PreviewInfo ret = new AttachmentGalleryActivity.PreviewInfo();
        ImageView img = (ImageView) view.findViewById(R.id.attachment_thumbnail);
        int[] coords = new int[2];
        img.getLocationInWindow(coords);
        ret.startX = coords[0];
        ret.startY = coords[1];
        ret.width = img.getWidth();
        ret.height = img.getHeight();
        android.graphics.Rect imageBound = new android.graphics.Rect();
        img.getLocalVisibleRect(imageBound);
        ret.left = imageBound.left;
        ret.top = imageBound.top;
        ret.right = imageBound.right;
        ret.bottom = imageBound.bottom;
        return ret;
    }

    // 7 is WebView.HitTestResult.SRC_ANCHOR_TYPE
    private static boolean isWebUrlWithCode(String url, int webViewHitResult) {
        // Same as isValidWebUrl, but accepts only hit type 7 instead of any supported type.
        return url != null && webViewHitResult == 7 && Patterns.WEB_URL.matcher(url).matches();
    }

    private void sendText(String text) {
        // Plain-text send intent started directly, without a chooser.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        shareIntent.setType("text/plain");
        startActivity(shareIntent);
    }

    /**
     * Thread view builds the edit context from the thread's mail ids and targets the single thread
     * id; otherwise it targets the current mail id. Both carry the undo setting.
     */
    private EditorFactory createEditorFactory() {
        if (isThreadView()) {
            EditOperationContextImpl context = new EditOperationContextImpl(getThreadMailIds(), isUndoEnabled());
            return new EditorFactory.ThreadEditorFactory(new String[]{getThreadId()}, context);
        } else {
            EditOperationContextImpl context = new EditOperationContextImpl(isUndoEnabled());
            return new EditorFactory.MailsEditorFactory(getMailId(), context);
        }
    }

    /**
     * Returns null when no view holder is laid out at that position or when a preview can't be
     * shown for that attach.
     */
    private AttachmentGalleryActivity.PreviewInfo createPreviewInfoAt(AttachInformation information, int position) {
        RecyclerView.ViewHolder holder = recyclerView.findViewHolderForPosition(position);
        View view = holder == null ? null : holder.itemView;
        AttachmentGalleryActivity.PreviewInfo previewInfo = null;
        if (view != null) {
            if (AttachPreviewHelper.canShowPreview(getContext(), view, information)) {
                previewInfo = createPreviewInfo(view);
            }
        }
        return previewInfo;
    }

    /**
     * Looks only at the first link. An empty list gives false, and a first link with a file id
     * gives true whatever the others hold.
     */
    private boolean hasLinkWithFileId() {
        Iterator<AttachLink> attachesIterator = attachLinks.iterator();
        return attachesIterator.hasNext() && attachesIterator.next().getFileId() != null;
    }

    private void startSaveAttach(String uri, String mime) {
        // The first argument is passed on as given; saveImage uses it for the file name.
        getAccessProcessor().process(new SaveAttachEvent(this, uri, mime));
    }

    private void updateFlagState() {
        // Changes the flag only in restricted folders. Without the MARK_AS_IMPORTANT grant the
        // flag can't be checked and is drawn at alpha 123 of 255, about half opacity.
        if (FolderGrantsChecker.isRestrictedFolder(getHeaderInfo().getFolderId())) {
            boolean canFlag = hasGrant(GrantsEnum.MARK_AS_IMPORTANT);
            flagView.setCheckEnabled(canFlag);
            flagView.setImageAlpha(canFlag ? 255 : 123);
        }
    }

    /**
     * A StateListDrawable uses the first state that matches, so checked-and-enabled must come
     * before checked alone, and the wildcard goes last as the fallback. Each drawable is mutated
     * before tinting, so the tint does not reach other users of the same resource.
     */
    public static Drawable createFlagDrawable(Context context) {
        StateListDrawable stateListDrawable = new StateListDrawable();
        Drawable drawable = AppCompatResources.getDrawable(context, R.drawable.ic_flag_checked).mutate();
        drawable.setTint(ContextCompat.getColor(context, R.color.ic_flag));
        stateListDrawable.addState(new int[] {android.R.attr.state_checked, android.R.attr.state_enabled}, drawable);
        drawable = AppCompatResources.getDrawable(context, R.drawable.ic_flag_checked).mutate();
        drawable.setTint(ContextCompat.getColor(context, R.color.ic_flag_disabled));
        stateListDrawable.addState(new int[] {android.R.attr.state_checked}, drawable);
        drawable = AppCompatResources.getDrawable(context, R.drawable.ic_flag_normal).mutate();
        drawable.setTint(ContextCompat.getColor(context, R.color.icon_secondary));
        stateListDrawable.addState(new int[] {android.R.attr.state_enabled}, drawable);
        drawable = AppCompatResources.getDrawable(context, R.drawable.ic_flag_normal).mutate();
        drawable.setTint(ContextCompat.getColor(context, R.color.icon_secondary_disabled));
        stateListDrawable.addState(StateSet.WILD_CARD, drawable);
        return stateListDrawable;
    }

    /**
     * Download event that, once the file is saved, builds an intent for the chosen action and
     * hands it to the fragment. The action defaults to NONE, so unless setAction is called first,
     * perform returns null instead of an intent.
     */
    private static class AttachActionEvent extends DownloadFileEvent<MailViewFragment> {

        private static final long serialVersionUID = 858991321681457914L;
        private AttachAction mAction = AttachAction.NONE;

        AttachActionEvent(MailViewFragment fragment, String url, Uri uri, String fileName) {
            super(fragment, fragment.getHeaderInfo().getAccountName(), url, uri, fileName);
        }

        void setAction(AttachAction action) {
            this.mAction = action;
        }

        @Override
        void onSuccess(MailViewFragment owner, String mimeType, Uri savedFileUri) {
            AttachIntentFactory helper = new AttachIntentFactory(owner.getActivity(), "image/*");
            Intent actionIntent = mAction.perform(helper, savedFileUri);
            owner.launchIntent(actionIntent);
        }
    }

    /**
     * Maps each action to the intent it needs from the factory: NONE gives none, SHARE a share
     * intent and OPEN an open intent for the saved URI.
     */
    private enum AttachAction {
        NONE {
            @Override
            Intent perform(AttachIntentFactory provider, Uri uri) {
                return null;
            }
        },
        SHARE {
            @Override
            Intent perform(AttachIntentFactory provider, Uri uri) {
                return provider.createShareIntent(uri);
            }
        },
        OPEN {
            @Override
            Intent perform(AttachIntentFactory provider, Uri uri) {
                return provider.createOpenIntent(uri);
            }
        };

        abstract Intent perform(AttachIntentFactory provider, Uri uri);
    }
}
