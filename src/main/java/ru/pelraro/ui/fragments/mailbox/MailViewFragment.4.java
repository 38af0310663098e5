/*
 * Drives one mail-reading screen: it decides when the toolbar may hide from the message
 * container's scroll position, prints a message through an event that loads its content and hands
 * it to a printer, and opens attachments in a gallery activity, an image viewer or a browser tab.
 * It also gates toolbar actions by grants, picks banners and sender rules from configuration, and
 * switches the views over when a message sits in a protected folder. The methods share the
 * fragment's fields, above all headerInfo, messageContent, dataManager and the bound views.
 * Several methods read headerInfo or headerInfo.getFolderId() with no null check, so readArguments
 * must have stored a header before they run.
 */
package ru.pelraro.ui.fragments.mailbox;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.StateSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.content.res.AppCompatResources;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.nobu_games.android.view.web.MailMessageContainer;
import com.nobu_games.android.view.web.MailWebView;
import com.nobu_games.android.view.web.ScrollRegistry;
import com.xiaofeng.flowlayoutmanager.FlowLayoutManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;
import park.hotm.email.app.R;
import ru.pelraro.analytics.MailAppDependencies;
import ru.pelraro.config.ConfigProvider;
import ru.pelraro.config.Configuration;
import ru.pelraro.data.entities.AdvertisingBanner;
import ru.pelraro.data.entities.Attach;
import ru.pelraro.data.entities.AttachMoney;
import ru.pelraro.data.entities.BannersContent;
import ru.pelraro.data.entities.MailMessageContent;
import ru.pelraro.folders.util.FolderUtils;
import ru.pelraro.glasha.domain.enums.GrantsEnum;
import ru.pelraro.googlepay.ui.bottomsheet.paymentmethod.PaymentMethodListener;
import ru.pelraro.googlepay.ui.bottomsheet.totalprice.TotalPriceListener;
import ru.pelraro.logic.content.AccessHolder;
import ru.pelraro.logic.content.AccessibilityException;
import ru.pelraro.logic.content.AttachInformation;
import ru.pelraro.logic.content.EditorFactory;
import ru.pelraro.logic.content.FeatureConditions;
import ru.pelraro.logic.content.FragmentAccessEvent;
import ru.pelraro.logic.content.handlers.MessageContentHandler;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.logic.content.impl.UnsubscribeEmailResolver;
import ru.pelraro.logic.event.LoadHeaderInfoEvent;
import ru.pelraro.logic.header.HeaderInfo;
import ru.pelraro.logic.share.NewMailParameters;
import ru.pelraro.toolbar.scroll.hiding.HideCondition;
import ru.pelraro.toolbar.scroll.hiding.ScrollCallback;
import ru.pelraro.toolbar.scroll.hiding.ScrollTracker;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.ui.attachmentsgallery.AttachIntentFactory;
import ru.pelraro.ui.attachmentsgallery.AttachmentGalleryActivity;
import ru.pelraro.ui.attachmentsgallery.AttachmentsActionsHelper;
import ru.pelraro.ui.datepicker.DatePickerHelper;
import ru.pelraro.ui.dialogs.ConfirmationDialog;
import ru.pelraro.ui.dialogs.EditorConfirmDialog;
import ru.pelraro.ui.fragments.AbstractWebViewHandlerFragment;
import ru.pelraro.ui.fragments.OperationConfirmDialog;
import ru.pelraro.ui.fragments.adapter.AttachmentsAdapter;
import ru.pelraro.ui.fragments.adapter.ReadEmailAdAdapter;
import ru.pelraro.ui.fragments.adapter.SmartReplyAdapter;
import ru.pelraro.ui.fragments.adapter.SmartReplyClickHandler;
import ru.pelraro.ui.fragments.adapter.SmartReplyItemDecoration;
import ru.pelraro.ui.fragments.mailbox.fastreply.FastReplyMode;
import ru.pelraro.ui.fragments.mailbox.fastreply.FastReplyView;
import ru.pelraro.ui.fragments.mailbox.plates.PlateViewBinder;
import ru.pelraro.ui.fragments.mailbox.plates.moneta.MonetaPlate;
import ru.pelraro.ui.fragments.mailbox.plates.receipt.ReceiptPlate;
import ru.pelraro.ui.fragments.mailbox.plugins.BadgePlugin;
import ru.pelraro.ui.fragments.mailbox.plugins.DatePlugin;
import ru.pelraro.ui.fragments.mailbox.plugins.FlagsPlugin;
import ru.pelraro.ui.fragments.mailbox.plugins.MailViewPlugin;
import ru.pelraro.ui.fragments.mailbox.plugins.RecipientsPlugin;
import ru.pelraro.ui.fragments.mailbox.plugins.SenderPlugin;
import ru.pelraro.ui.fragments.mailbox.plugins.StatusPlugin;
import ru.pelraro.ui.fragments.mailbox.plugins.ThreadPlugin;
import ru.pelraro.ui.fragments.mailbox.plugins.TitlePlugin;
import ru.pelraro.ui.fragments.mailbox.promodialog.PromoDialogController;
import ru.pelraro.ui.fragments.view.MailActionsPopup;
import ru.pelraro.ui.fragments.view.PopupMenuItemListener;
import ru.pelraro.ui.fragments.view.SmartReplyView;
import ru.pelraro.ui.photos.ImageViewerActivity;
import ru.pelraro.ui.readmail.ReadMailController;
import ru.pelraro.ui.webview.WebEventsInterface;
import ru.pelraro.uikit.view.CheckableImageView;
import ru.pelraro.util.AttachUtils;
import ru.pelraro.util.BuildFeatures;
import ru.pelraro.util.DarkThemeUtils;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.print.MailPrinter;
import ru.pelraro.utils.StorageUtils;
import ru.pelraro.webcomponent.chrometabs.ChromeTabBuilder;

/**
 * Implements many listener and host interfaces so that the header plugins, plates, footer, web
 * view, dialogs and payment sheets all call back into this one fragment rather than into separate
 * objects.
 */
@LogConfig(logLevel = Level.D, logTag = "MailViewFragment")
@SuppressLint("ValidFragment")
public class MailViewFragment extends AbstractWebViewHandlerFragment implements AttachmentsAdapter.Listener,
        MailWebView.ActionModeListener,
        MailActionsPopup.Listener,
        LoaderManager.LoaderCallbacks<String>,
        MessageContentListener,
        MailFooterState.Listener,
        MailViewImageHost,
        ReadMailView,
        MailFooterController.Listener,
        FastReplyView.Listener,
        SmartReplyHost,
        LoadHeaderInfoEvent.HeaderInfoCallback,
        TitlePlugin.Host,
        SenderPlugin.Host,
        RecipientsPlugin.Host,
        DatePlugin.Host,
        FlagsPlugin.Host,
        StatusPlugin.Host,
        ThreadPlugin.Host,
        BadgePlugin.Host,
        DatePickerHelper.Listener,
        WebEventsInterface.Listener,
        AmpBridge.Listener,
        AdapterUpdater.Listener,
        PromoDialogController.Listener,
        MailContentHost,
        PlateViewBinder.ActionListener,
        PlateViewBinder.VisibilityListener,
        ReceiptPlate.Listener,
        MonetaPlate.Listener,
        AttachmentsActionsHelper.Listener,
        PaymentMethodListener,
        TotalPriceListener {

    /**
     * Lets the toolbar hide unless this is the top fragment and the content sits within one
     * minimum toolbar height of either scroll end; for a fragment that is not on top, hiding is
     * always allowed.
     */
    private class ToolbarScrollChecker implements HideCondition {

        private int getToolbarMinHeight(Context context) {
            return context.getResources().getDimensionPixelSize(R.dimen.toolbar_min_height);
        }


        @Override
        public boolean canHide() {
            // With a toolbar minimum height of 56 px, a top fragment scrolled to 30 px is at the
            // top, so this returns false and the toolbar stays shown.
            return !isTopFragment() || !(isAtTop() || isAtBottom());
        }

        public boolean isAtBottom() {
            // Counts as the bottom once the scroll offset passes the maximum minus the toolbar
            // height; with a maximum of 1000 and a height of 56, any offset above 944 qualifies.
            return messageContainer.getMaxScrollContainerY() - getToolbarMinHeight(messageContainer.getContext()) < messageContainer.getScrollContainerY();
        }

        public boolean isAtTop() {
            return messageContainer.getScrollContainerY() < getToolbarMinHeight(messageContainer.getContext());
        }
    }


    /**
     * Loads a message by id and folder for printing, then hands the loaded content to MailPrinter
     * inside the fragment's activity; the class carries a serialVersionUID, so its fields are kept
     * to a String and a long.
     */
    private static class MessageByIdEvent extends FragmentAccessEvent<MailViewFragment, MessageContentHandler> {

        private static final long serialVersionUID = -6897607395798989237L;
        private final String mMessageId;
        private final long mFolderId;

        protected MessageByIdEvent(MailViewFragment fragment, String messageId, long folderId) {
            super(fragment);
            mMessageId = messageId;
            mFolderId = folderId;
        }

        @Override
        public void access(AccessHolder holder) throws AccessibilityException {
            // Passes itself as the event, so the data manager reports back through the handler
            // built in getCallHandler.
            getDataManagerOrThrow().loadMessageForPrint(holder, mMessageId, mFolderId, this);
        }

        @Override
        protected MessageContentHandler getCallHandler(final MailViewFragment fragment) {
            // The handler captures the fragment passed at callback time, so printing goes to that
            // fragment's current activity.
            return new MessageContentHandler() {
                @Override
                public void onMessageContentLoaded(MailMessageContent mailMessageContent) {
                    new MailPrinter(getAppContext(), mailMessageContent).print(fragment.getActivity());
                }
            };
        }
    }

    /**
     * Feeds only the vertical delta into a ScrollTracker, which owns the hide and show logic; the
     * horizontal delta is ignored.
     */
    public static class MailScrollListener implements ScrollRegistry.OnScrollListener {

        private final ScrollTracker scrollTracker;

        public MailScrollListener(Context context, ScrollCallback callback) {
            scrollTracker = new ScrollTracker(context, callback);
        }

        @Override
        public ScrollRegistry.ListenerState onScrolled(MailMessageContainer container, int dx, int dy) {
            scrollTracker.onScrolled(dy);
            // Always reports LISTENING, so this listener never asks the registry to stop sending
            // scroll events.
            return ScrollRegistry.ListenerState.LISTENING;
        }
    }

    private class MenuVisibilityListener implements ActionBar.OnMenuVisibilityListener {
        @Override
        public void onMenuVisibilityChanged(boolean isVisible) {
            // Only opening the menu is tracked, but the adapter updater is told about both opening
            // and closing.
            if (isVisible) {
                trackOptionMenuView();
            }
            adapterUpdater.onMenuVisibilityChanged(isVisible);
        }
    }


    private class PlateClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Any click on a plate switches the category change view type to PLATE, whichever view
            // was clicked.
            changeViewType(Configuration.CategoryChangeBehavior.ViewType.PLATE);
        }
    }


    /**
     * Remembers the last save target; setUrl and setAttach overwrite each other, and a click
     * before either was called does nothing.
     */
    private class AttachClickListener implements View.OnClickListener {

        private AttachTarget actionTarget;

        void setUrl(String url) {
            actionTarget = AttachTarget.ofUrl(url);
        }

        void setAttach(String url, Attach attach) {
            actionTarget = AttachTarget.ofAttach(url, attach);
        }

        View.OnClickListener asClickListener() {
            return this;
        }

        @Override
        public void onClick(View v) {
            AttachTarget target = actionTarget;
            if (target == null) {
                return;
            }

            String url = target.getUrl();
            Attach attach = target.getAttach();

            // A target with an attachment opens the save dialog for that single file; a URL-only
            // target opens the dialog that saves all attachments from that URL.
            if (attach != null) {
                showSaveToCloudDialog(url, attach);
            } else {
                showSaveAttachesToCloudDialog(url);
            }
        }

    }

    /**
     * Each constant builds its own intent from the factory; NONE returns null, so any caller has
     * to handle the case where no intent comes back.
     */
    private enum AttachAction {
        NONE {
            @Override
            Intent perform(AttachIntentFactory actions, Uri uri) {
                return null;
            }
        },
        SHARE {
            @Override
            Intent perform(AttachIntentFactory actions, Uri uri) {
                return actions.createShareIntent(uri);
            }
        },
        OPEN {
            @Override
            Intent perform(AttachIntentFactory actions, Uri uri) {
                return actions.createOpenIntent(uri);
            }
        };
        abstract Intent perform(AttachIntentFactory helper, Uri uri);
    }

    private interface AttachUriListener {
        void onUriPicked(Uri uri);
    }

    private static final Log log = Log.getLog(MailViewFragment.class);

    private CommonDataManager dataManager;
    private HeaderInfo headerInfo;
    private CheckableImageView actionButtonSecondary;
    private CheckableImageView flagView;
    private View contentView;
    private View emptyView;
    private View adBarView;
    private LinearLayout attachesContainer;
    private RecyclerView recyclerView;
    private MailWebView webView;
    private View foldersView;
    private BannersContent bannersContent;
    private SmartReplyClickHandler<MailViewFragment> footerAdapter;
    /**
     * Starts false, so views built from this state begin collapsed.
     */
    private boolean expanded = false;
    private ReadMailController readMailController;
    private MailMessageContent messageContent;
    private ViewGroup adContainer2;
    private boolean darkThemeEnabled;
    private BannerBinderFactory bannerBinder = new BannerBinderFactory();

    private String accountName;

    private MailMessageContainer messageContainer;
    private HideCondition toolbarScrollChecker;
    /**
     * Starts empty rather than null, so code that loops over it needs no null check before money
     * attachments arrive.
     */
    private Collection<AttachMoney> attachMoneyList = new ArrayList<>();

    private boolean isAccessGranted = false;
    private Configuration.SenderRule bannerSettings;

    private View contentView3;

    private BannersContent secondaryBanners;

    private MailFooterController<FooterItem> adSlotController;

    /**
     * Once set true from the arguments it stays true, because readArguments only reads the flag
     * while this is still false.
     */
    private boolean bodyReady = false;

    /**
     * Collects the visible range and message ids into extras and starts the attachment gallery for
     * a result under ATTACHMENTS_ACTIVITY; the cast requires recyclerView to use a
     * LinearLayoutManager.
     */
    private void openAttachmentGallery(AttachInformation attachInformation, int position) {
        LinearLayoutManager layoutManager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int firstVisiblePosition = layoutManager.findFirstVisibleItemPosition();
        int lastVisiblePosition = layoutManager.findLastVisibleItemPosition();
        Intent intent = new Intent(getActivity(), AttachmentGalleryActivity.class);
        AttachPagerAdapter.AttachHolder visibleAttachContainer = createAttachHolder(position, attachInformation);
        intent.putExtra("visible_attachments", visibleAttachContainer);
        intent.putExtra("current_visible_attach_position", position);
        intent.putExtra("mail_id", headerInfo.getMailMessageId());
        intent.putExtra("mail_account", headerInfo.getAccountName());
        intent.putExtra("folder_id", headerInfo.getFolderId());
        intent.putExtra("from", accountName);
        // The tapped position goes out twice, as the current position and as the start position.
        intent.putExtra("start_position", position);
        intent.putExtra("attachments_count", messageContent.getAttachCount());
        intent.putExtra("first_visible_position", firstVisiblePosition);
        intent.putExtra("last_visible_position", lastVisiblePosition);
        intent.putExtra("has_empty_attach", hasEmptyAttach());
        // CLEAR_TOP with NO_ANIMATION, together with overridePendingTransition(0, 0), opens the
        // gallery with no transition animation.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        getActivity().overridePendingTransition(0, 0);
        startActivityForResult(intent, RequestCode.ATTACHMENTS_ACTIVITY);
    }

    private boolean isAdsEnabled() {
        // Returns the unsubscribe dialog flag from configuration; createOperationDialog uses it as
        // the first of its two gates.
        return ConfigProvider.from(getContext()).getConfiguration().isUnsubscribeDialogEnabled();
    }

    private MailViewImagePresenter createImagePresenter(MailViewImageView binder, MailViewImageHost bridge) {
        return new MailViewImagePresenterImpl(binder, bridge);
    }

    /**
     * Maps each toolbar action id to the grant it needs; ids not listed here are always allowed.
     */
    private boolean isActionAllowed(int id) {
        switch (id) {
            case R.id.toolbar_mailview_action_delete:
                return hasGrant(GrantsEnum.REMOVE);
            case R.id.toolbar_mailview_action_archive:
                return hasGrant(GrantsEnum.MOVE_TO_ARCHIVE);
            case R.id.toolbar_mailview_action_move:
                return hasGrant(GrantsEnum.MOVE);
            case R.id.toolbar_mailview_action_print:
                return hasGrant(GrantsEnum.PRINT);
            // Saving as PDF is gated by the same PRINT grant as printing.
            case R.id.toolbar_mailview_action_save_as_pdf:
                return hasGrant(GrantsEnum.PRINT);
            // Spam and unspam fall through to share the MOVE_TO_SPAM grant, just as the two
            // attachment actions below share VIEW_ATTACHMENT.
            case R.id.toolbar_mailview_action_unspam:
            case R.id.toolbar_mailview_action_spam:
                return hasGrant(GrantsEnum.MOVE_TO_SPAM);
            case R.id.toolbar_mailview_action_redirect:
                return hasGrant(GrantsEnum.REDIRECT_EVERYWHERE);
            case R.id.toolbar_mailview_action_save_all_attachments:
            case R.id.toolbar_mailview_action_share_all_attachments:
                return hasGrant(GrantsEnum.VIEW_ATTACHMENT);
            case R.id.toolbar_mailview_action_change_cat:
                // Category change needs no grant; it is refused only when the header's folder is a
                // special folder.
                return !FolderUtils.isSpecialFolder(headerInfo.getFolderId());
        }
        return true;
    }

    private void openAttachmentUrl(String url, int authority) {
        // The image viewer gets only URLs that pass the web URL check for this authority and are
        // not email addresses; everything else, including a string shaped like an email address,
        // opens in a browser tab.
        if (isValidWebUrl(url, authority) && !isEmailAddress(url)) {
            startActivity(ImageViewerActivity.Companion.createIntent(requireContext(), Collections.singletonList(url)));
        } else {
            new ChromeTabBuilder(url).open(requireActivity());
        }
    }

    private boolean isFastReplyAvailable() {
        // instanceof is false for a null activity, so a detached fragment also reports fast reply
        // as unavailable.
        if (!(getActivity() instanceof FastReplyModeProvider)) {
            return false;
        }
        return ((FastReplyModeProvider) getActivity()).getFastReplyMode() != FastReplyMode.NONE;
    }

    private View createSmartReplyView(final List<String> replies) {
        // Inflates with a null root, so the returned layout gets no layout params from a parent
        // until the caller adds it somewhere.
        View layout = getLayoutInflater(null).inflate(R.layout.smart_reply_view, null);
        SmartReplyView smartReplyView = layout.findViewById(R.id.smart_reply_recycler_view);
        FlowLayoutManager flowLayoutManager = new FlowLayoutManager();
        // Auto-measure lets the flow layout wrap the reply chips to their content height instead
        // of filling the parent.
        flowLayoutManager.setAutoMeasureEnabled(true);
        smartReplyView.setLayoutManager(flowLayoutManager);
        // Reply taps go to footerAdapter, which must already be set or the adapter receives null.
        smartReplyView.setAdapter(new SmartReplyAdapter(replies, footerAdapter));
        int horizontalItemOffset = getResources().getDimensionPixelOffset(R.dimen.smart_reply_items_horizontal_offset);
        int verticalItemOffset = getResources().getDimensionPixelOffset(R.dimen.smart_reply_items_vertical_offset);
        smartReplyView.addItemDecoration(new SmartReplyItemDecoration(horizontalItemOffset, verticalItemOffset));
        return layout;
    }

    private NewMailParameters buildNewMailParameters() {
        return new NewMailParameters.Builder()
                .setHeaderInfo(getCurrentHeaderInfo())
                .build();
    }

    private void printMessage() {
        // The print event only starts loading the content; printing happens later in the event's
        // handler, while the analytics call below runs at once.
        getEventManager().handle(new MessageByIdEvent(this, getCurrentMailMessageId(), getCurrentHeaderInfo().getFolderId()));
        MailAppDependencies.analytics(getContext()).messageAction("Print",
                isThreadEnabled(),
                getCurrentMailMessageId(),
                getAccount());
    }

    /**
     * Swaps the screen to the protected folder notice: the banner bar shows the message, while the
     * body, attachments, folder and empty views are hidden and the secondary action and flag are
     * disabled.
     */
    private void showProtectedFolderMessage() {
        // showWebView runs first and the web view is then set to GONE a few steps later, so the
        // final visibility is GONE.
        showWebView();
        dismissProgressDialog();
        foldersView.setVisibility(View.GONE);
        emptyView.setVisibility(View.GONE);
        adBarView.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
        ((TextView) adBarView.findViewById(R.id.message_in_protected_folder)).setText(getProtectedFolderMessage());
        attachesContainer.setVisibility(View.GONE);
        actionButtonSecondary.setEnabled(false);
        flagView.setEnabled(false);
        readMailController.onMessageProtected(headerInfo.getMailMessageId());
        contentView.setVisibility(View.GONE);
        // Clears the subject and removes every header plugin, then rebuilds the view state so that
        // it reflects the stripped header.
        bindSubject(null);
        for (MailViewPlugin attachRow : createMailViewPlugins()) {
            attachRow.remove();
        }
        buildMailViewState();
    }

    public static Drawable createUnreadIconDrawable(Context context) {
        StateListDrawable backgroundStateList = new StateListDrawable();

        // Each drawable is mutated before tinting, so the tint stays on this copy and does not
        // change other users of the same resource.
        Drawable checkedEnabled = AppCompatResources.getDrawable(context, R.drawable.ic_unread_checked).mutate();
        checkedEnabled.setTint(ContextCompat.getColor(context, R.color.contrast_primary));
        // StateListDrawable picks the first added entry whose states match, so the most specific
        // entries come first; if the enabled-only entry were added first, a checked and enabled
        // button would show the unchecked icon.
        backgroundStateList.addState(new int[]{android.R.attr.state_checked, android.R.attr.state_enabled}, checkedEnabled);

        Drawable checkedDisabled = AppCompatResources.getDrawable(context, R.drawable.ic_unread_checked).mutate();
        checkedDisabled.setTint(ContextCompat.getColor(context, R.color.contrast_primary_disabled));
        // Listing only state_checked here catches checked buttons that are disabled, because
        // checked and enabled buttons were already caught by the entry above.
        backgroundStateList.addState(new int[]{android.R.attr.state_checked}, checkedDisabled);

        Drawable normalEnabled = AppCompatResources.getDrawable(context, R.drawable.ic_unread_normal).mutate();
        normalEnabled.setTint(ContextCompat.getColor(context, R.color.icon_secondary));
        backgroundStateList.addState(new int[]{android.R.attr.state_enabled}, normalEnabled);

        Drawable normalDisabled = AppCompatResources.getDrawable(context, R.drawable.ic_unread_normal).mutate();
        normalDisabled.setTint(ContextCompat.getColor(context, R.color.icon_secondary_disabled));
        // WILD_CARD matches any state, so it must stay last; it ends up covering unchecked buttons
        // that are disabled.
        backgroundStateList.addState(StateSet.WILD_CARD, normalDisabled);

        return backgroundStateList;
    }

    private HideCondition getToolbarScrollChecker() {
        // Created lazily on first request and then reused, so every caller shares one checker
        // instance.
        if (toolbarScrollChecker == null) {
            toolbarScrollChecker = new ToolbarScrollChecker();
        }
        return toolbarScrollChecker;
    }

    /**
     * Picks the first configured sender rule whose regex matches the whole sender address and
     * stores it in bannerSettings; if nothing matches, the previous value is kept.
     */
    private void resolveSenderRule() {
        if (BuildFeatures.isModernMarketingSupported() && getCurrentHeaderInfo() != null) {
            try {
                if (getConfiguration().isSenderRulesEnabled()) {
                    List<Configuration.SenderRule> senderRules = getConfiguration().getSenderRules();
                    String senderEmail = getCurrentHeaderInfo().getFrom().replaceAll(".*<|>.*", "");
                    for (Configuration.SenderRule senderRule : senderRules) {
                        // Pattern.matches needs the whole address to match, not just a part of it;
                        // break keeps the first matching rule in configuration order.
                        if (Pattern.matches(senderRule.getMatcher().getRegex(), senderEmail)) {
                            bannerSettings = senderRule;
                            break;
                        }
                    }
                }
            } catch (Exception ex) {
                // Any failure here, such as a bad regex or a missing From value, is only logged as
                // a warning and leaves bannerSettings as it was.
                log.w(ex.getMessage());
            }
        }
    }

    private void showAds() {
        // The top banner is bound only when content exists and passes isBannerAllowed; otherwise
        // its container is hidden.
        if (bannersContent != null && isBannerAllowed(bannersContent)) {
            showBanner(bannersContent, new TopBannerCallback());
        } else {
            adContainer2.setVisibility(View.GONE);
        }
        // The footer analytics event is independent of the banner decision and fires whenever the
        // footer is shown.
        if (isFooterShown()) {
            MailAppDependencies.analytics(getContext()).adsReadMsgView();
        }
    }

    private ConfirmationDialog createOperationDialog(EditorFactory editorFactory) {
        ConfirmationDialog operationDialog;
        // The unsubscribe dialog needs both the configuration flag and the newsletter feature to
        // be on for this editor; failing either gives the plain editor confirmation dialog.
        if (isAdsEnabled() && isNewsletterFeatureEnabled(editorFactory)) {
            // The resolver works out which address the unsubscribe letter goes to, and
            // configuration supplies the target address and pattern.
            UnsubscribeEmailResolver resolver = new UnsubscribeEmailResolver(editorFactory);
            String unsubscribeLetterEmail = resolver.resolve();
            String unsubscribeAddress = getConfiguration().getUnsubscribeAddress();
            String unsubPattern = getConfiguration().getUnsubscribePattern();
            operationDialog = OperationConfirmDialog.newInstance(unsubscribeLetterEmail, unsubscribeAddress, unsubPattern);
        } else {
            operationDialog = EditorConfirmDialog.newInstance(editorFactory);
        }
        return operationDialog;
    }

    private SmartReplyFragmentParams buildSmartReplyParams(boolean isStartedFromSmartReply) {
        // Bundles the current smart reply flags with whether this launch came from a smart reply;
        // each flag is read from its own method when this builds.
        return new SmartReplyFragmentParams.Builder()
                .setHasSmartReply(isSmartReplyEnabled())
                .setBeenViewedSmartReply(wasSmartReplyShown())
                .setIsLaunchFromSmartReply(isStartedFromSmartReply)
                .setHasStageSmartReply(isSmartReplyStage())
                .setIsDefault(canToggleHidden())
                .build();
    }

    private boolean isCommonFeatureEnabled() {
        // Asks the data manager about the COMMON feature, with the current context passed as its
        // only condition argument.
        return dataManager.isFeatureEnabled(FeatureConditions.COMMON, new Context[] { getContext() });
    }

    private void readArguments() {
        Bundle args = getArguments();
        if (args != null) {
            // A null header in the arguments keeps whatever header was already stored instead of
            // clearing it.
            HeaderInfo headerArg = args.getParcelable("extra_mail_header_info");
            log.d("Header argument is '" + headerArg);
            if (headerArg != null) {
                headerInfo = headerArg;
            }
            if (!bodyReady) {
                // Reads the flag only while bodyReady is false, so a later call cannot turn it
                // back to false.
                bodyReady = getArguments().getBoolean("extra_is_primary_fragment");
            }
        } else {
            // With no arguments, nothing is read and the method only logs an error.
            log.e("Mail view fragment invoked with null arguments");
        }
    }

    private void showBanner(BannersContent bannersContent, ReadEmailAdAdapter.BannerCallback callback) {
        // Only the first banner of the content is shown
        for (AdvertisingBanner advertisingBanner : bannersContent.getBanners()) {
            // The location is read from the content, so it is the same for every banner in the
            // list.
            int location = bannersContent.getLocation().getType();
            bannerBinder.create(getActivity(), advertisingBanner, callback, location)
                    .bind();
            // The break limits binding to the first banner, and an empty banner list binds
            // nothing.
            break;
        }
    }

    private void removeFragmentByTag(String tag) {
        // Looks up the fragment only while this fragment is added, since getFragmentManager is not
        // usable before attachment.
        Fragment fragment = isAdded() ? getFragmentManager().findFragmentByTag(tag) : null;
        if (fragment != null) {
            getFragmentManager()
                    .beginTransaction()
                    .remove(fragment)
                    .commitAllowingStateLoss();
            getFragmentManager().executePendingTransactions();
        }
    }

    private boolean isNewsletterFeatureEnabled(EditorFactory editorFactory) {
        // Packs the context and whether the editor has newsletters into the single argument used
        // by the NEWSLETTER_UNSUBSCRIBE condition.
        boolean isNewsletter = dataManager.isFeatureEnabled(FeatureConditions.NEWSLETTER_UNSUBSCRIBE,
                new FeatureConditions.NewsletterArgs[]{new FeatureConditions.NewsletterArgs(getContext(),
                        editorFactory.hasNewsletters())});
        return isNewsletter;
    }

    private void showSecondBanners() {
        if (secondaryBanners != null && isBannerAllowed(secondaryBanners)) {
            showBanner(secondaryBanners, new BottomBannerCallback());
        }
    }

    @Keep
    private boolean getDarkThemeEnabled() {
        return darkThemeEnabled && !isFakeDarkTheme();
    }

    @Keep
    private String getNightModeSetting() {
        DarkThemeUtils utils = new DarkThemeUtils(getContext());
        DarkThemeUtils.DarkThemeSetting setting = utils.getDarkThemeSetting();
        // LIGHT and DARK map to fixed strings; any other setting, including null, gives "system".
        if (setting == DarkThemeUtils.DarkThemeSetting.LIGHT) {
            return "light";
        }
        if (setting == DarkThemeUtils.DarkThemeSetting.DARK) {
            return "dark";
        }
        return "system";
    }

    private void updateHeader() {
        // Prefers a header built from the loaded message content and falls back to the argument
        // header until content arrives.
        showFromHeader(messageContent != null ? buildHeaderInfo(messageContent) : headerInfo, false);
        // Address blocks are bound only once contentView3 exists, so calling this before that view
        // is set up updates just the header.
        if (contentView3 != null) {
            bindAddressBlocks();
        }
    }

    @Keep
    private boolean hasHtmlThumbnail() {
        // Returns true if any attachment has non-empty thumbnail HTML, and false when no content
        // has loaded yet.
        MailMessageContent content = getMessageContent();
        if (content == null) {
            return false;
        }

        for (Attach attach : content.getAttachList()) {
            if (!TextUtils.isEmpty(attach.getThumbnailHtml())) {
                return true;
            }
        }
        return false;
    }

    private void showPopup(View anchor, PopupMenuItemListener onMenuItemClickListener) {
        MailActionsPopup popupMenu = new MailActionsPopup(getActivity(), onMenuItemClickListener, this);
        // Anchored straight under the view with no offset; the popup reports item clicks to the
        // listener and its other events to this fragment.
        popupMenu.showAsDropDown(anchor, 0, 0);
    }

    /**
     * Despite the name, this checks whether the download directory exists or can be made and
     * whether the file fits into the free space there; it creates the directory as a side effect.
     */
    public static boolean isAttachmentCached(String url, AttachInformation attachInformation, Context context) {
        File cachedFile = AttachUtils.from(context).getDownloadDir(url);
        if (cachedFile == null || !(cachedFile.exists() || cachedFile.mkdirs())) {
            return false;
        }
        long space = StorageUtils.getAvailableSpace(cachedFile);
        // Strictly less than the free space: a 5 MB attachment with 4 MB free gives false, and so
        // does a file exactly as large as the free space.
        return attachInformation.getFileSizeInBytes() < space;
    }

    private void updateFooter() {
        // The footer state is applied only for the top fragment with loaded content, because it
        // reads headerInfo and the contact info.
        if (isTopFragment() && getMessageContent() != null) {
            getFooterState()
                    .apply(getContext(),
                            headerInfo.getFrom(),
                            getContactInfo(),
                            this,
                            adSlotController);
        }
        // Unlike the step above, the reply bar height and the footer view are always pushed to the
        // message container.
        adSlotController.setReplyBarHeight(computeReplyBarHeight());
        messageContainer.setFooter(adSlotController.getFooterView());
    }
}
