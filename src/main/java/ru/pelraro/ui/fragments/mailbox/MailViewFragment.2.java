/*
 * Shows one mail message: it renders the message body into a MailWebView and lays out attachments,
 * the footer, category plates and ad slots around it, while reporting user actions and scrolling
 * to analytics. Rendering goes through renderMessageContent, which first checks that the fragment,
 * WebView and content are all present, loads the body, and then fills in the footer, ads and
 * sender info. A message banner is shown in two steps: showMessageBanner picks a banner with a DFP
 * provider and runs an AdvertisingBannerEvent, and that event's callback calls showDfpBanner once
 * the advertising parameters have loaded. headerInfo, messageContent, webView and adSlotController
 * are shared by most methods, so code that reads them depends on them having been set first.
 */
package ru.pelraro.ui.fragments.mailbox;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import androidx.appcompat.app.ActionBar;
import androidx.loader.app.LoaderManager;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;
import com.nobu_games.android.view.web.MailMessageContainer;
import com.nobu_games.android.view.web.MailWebView;
import com.nobu_games.android.view.web.ScrollRegistry;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import ru.pelraro.analytics.MailAppAnalytics;
import ru.pelraro.analytics.MailAppDependencies;
import ru.pelraro.bottomsheet.ui.component.BottomSheetComponent;
import ru.pelraro.config.Configuration;
import ru.pelraro.data.entities.AdLocation;
import ru.pelraro.data.entities.AdsProvider;
import ru.pelraro.data.entities.AdvertisingBanner;
import ru.pelraro.data.entities.AdvertisingParameters;
import ru.pelraro.data.entities.Attach;
import ru.pelraro.data.entities.AttachLink;
import ru.pelraro.data.entities.AttachMoney;
import ru.pelraro.data.entities.BannersContent;
import ru.pelraro.data.entities.MailMessageContent;
import ru.pelraro.googlepay.ui.bottomsheet.paymentmethod.PaymentMethodListener;
import ru.pelraro.googlepay.ui.bottomsheet.totalprice.TotalPriceListener;
import ru.pelraro.logic.content.AccessProcessor;
import ru.pelraro.logic.content.AccessibilityException;
import ru.pelraro.logic.content.AdsManager;
import ru.pelraro.logic.content.FragmentAccessEvent;
import ru.pelraro.logic.content.Permissions;
import ru.pelraro.logic.content.callbacks.AdvertisingParametersCallback;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.logic.event.LoadHeaderInfoEvent;
import ru.pelraro.logic.header.HeaderInfo;
import ru.pelraro.logic.header.HeaderInfoFactory;
import ru.pelraro.ui.BottomSheetComponentProvider;
import ru.pelraro.ui.CancelMoneyTransactionDialog;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.ui.attachmentsgallery.AttachIntentFactory;
import ru.pelraro.ui.attachmentsgallery.AttachmentsGallery;
import ru.pelraro.ui.datepicker.DatePickerFragment;
import ru.pelraro.ui.dialogs.ResultDialogFragment;
import ru.pelraro.ui.dialogs.WebViewMenu;
import ru.pelraro.ui.fragments.AbstractWebViewHandlerFragment;
import ru.pelraro.ui.fragments.AttachMoneyViewModel;
import ru.pelraro.ui.fragments.adapter.AttachesAdapter;
import ru.pelraro.ui.fragments.adapter.BannerBinder;
import ru.pelraro.ui.fragments.adapter.BannersAdapter;
import ru.pelraro.ui.fragments.adapter.metathreads.DrawableUtils;
import ru.pelraro.ui.fragments.mailbox.actions.ArchiveAction;
import ru.pelraro.ui.fragments.mailbox.actions.DeleteAction;
import ru.pelraro.ui.fragments.mailbox.actions.FlagAction;
import ru.pelraro.ui.fragments.mailbox.actions.ForwardAction;
import ru.pelraro.ui.fragments.mailbox.actions.MoveAction;
import ru.pelraro.ui.fragments.mailbox.actions.PrintAction;
import ru.pelraro.ui.fragments.mailbox.actions.ReadStatusAction;
import ru.pelraro.ui.fragments.mailbox.actions.SpamAction;
import ru.pelraro.ui.fragments.mailbox.bottombar.BottomBarState;
import ru.pelraro.ui.fragments.mailbox.bottombar.BottomBarStateBuilder;
import ru.pelraro.ui.fragments.mailbox.fastreply.FastReplyController;
import ru.pelraro.ui.fragments.mailbox.plates.PlatesController;
import ru.pelraro.ui.fragments.mailbox.plates.moneta.MonetaPlate;
import ru.pelraro.ui.fragments.mailbox.plates.receipt.ReceiptPlate;
import ru.pelraro.ui.fragments.mailbox.promodialog.PromoDialogManager;
import ru.pelraro.ui.fragments.settings.BaseSettingsActivity;
import ru.pelraro.ui.fragments.view.ContactItem;
import ru.pelraro.ui.fragments.view.MailHeaderView;
import ru.pelraro.ui.remind.RemindController;
import ru.pelraro.ui.webview.WebEventsInterface;
import ru.pelraro.uikit.view.FontTextView;
import ru.pelraro.uikit.view.Fonts;
import ru.pelraro.util.DarkThemeUtils;
import ru.pelraro.util.DebugUtils;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.CastUtils;
import ru.pelraro.utils.safeutils.SafePackageManager;

@LogConfig(logLevel = Level.D, logTag = "MailViewFragment")
@SuppressLint("ValidFragment")
public class MailViewFragment extends AbstractWebViewHandlerFragment implements AttachesAdapter.Listener,
        MailWebView.ActionModeListener, MailHeaderView.Listener, LoaderManager.LoaderCallbacks<String>,
        MessageContentListener, MailFooterState.Listener, MailViewListener, MailViewCallback,
        AdSlotController.Listener, FastReplyController.Listener, ReplyMenuListener,
        LoadHeaderInfoEvent.Listener, ForwardAction.Listener, PrintAction.Listener, SpamAction.Listener,
        ArchiveAction.Listener, DeleteAction.Listener, FlagAction.Listener, ReadStatusAction.Listener,
        MoveAction.Listener, DatePickerFragment.Listener, WebEventsInterface.Listener, AmpBridge.Listener,
        MailViewUpdater.Listener, PromoDialogManager.Listener, MailViewHost,
        PlatesController.ActionListener, PlatesController.VisibilityListener,
        ReceiptPlate.Listener, MonetaPlate.Listener,
        AttachmentsGallery.Listener, PaymentMethodListener, TotalPriceListener {

    private static final Log log = Log.getLog(MailViewFragment.class);
    private View contentView;
    private AttachesAdapter attachesAdapter;
    private ViewGroup contentContainer;
    private DfpBannerHolder adContainer;
    private BannerBinder bannersAdapter;
    private AdSlotController<AdPlacement> adSlotController;
    private RemindController remindHelper;
    private boolean isBannerShown;
    private boolean ampEnabled;
    private View foldersView;
    private boolean darkThemeEnabled;
    private LinearLayout attachesLayout;
    private AnalyticsEventListener analyticsListener;
    private ViewGroup adContainer2;
    private CommonDataManager dataManager;
    private HeaderInfo headerInfo;
    private MailMessageContainer messageContainer;
    private MailWebView webView;
    private MailMessageContent messageContent;
    /**
     * Starts empty and is replaced as a whole by storeMoneyAttachments.
     */
    private Collection<AttachMoney> attachMoneyList = new ArrayList<>();
    private State state = State.INITIALIZATION_STARTED;
    private ScrollRegistry scrollRegistry = new ScrollRegistry();
    private boolean isContentShown = false;
    private boolean isAccessGranted = false;
    /**
     * Placeholder built from an empty map until buildMailViewState replaces it with a state built
     * from the loaded header.
     */
    private BottomBarState bottomBarState = new BottomBarState(new HashMap<>());

    /**
     * Named ad slots placed through adSlotController, each supplying a SlotDelegate via
     * SlotDelegate.Holder. BLANK_FRAME uses SlotDelegate.BlankFrame; the other four constants use
     * the no-argument constructor and get SlotDelegate.Default.
     */
    enum AdPlacement implements SlotDelegate.Holder {
        SMART_REPLY,
        CARD,
        DFP_AD_BAR,
        BOTTOM_AD_BAR,
        BLANK_FRAME(new SlotDelegate.BlankFrame());

        private final SlotDelegate mDelegate;

        AdPlacement() {
            this(new SlotDelegate.Default());
        }

        AdPlacement(SlotDelegate delegate) {
            mDelegate = delegate;
        }

        @Override
        public SlotDelegate getDelegate() {
            return mDelegate;
        }
    }

    /**
     * bindCategoryView gives both the category row and its switch icon a new instance, so either
     * click is reported as a category change started from the plate.
     */
    private class PlateClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            onChangeCategoryClicked(Configuration.CategoryChangeBehavior.ViewType.PLATE);
        }
    }

    /**
     * Option-menu views are tracked only when the menu opens, but every visibility change, opening
     * or closing, is passed on to adapterUpdater.
     */
    private class MenuVisibilityListener implements ActionBar.OnMenuVisibilityListener {
        @Override
        public void onMenuVisibilityChanged(boolean visible) {
            if (visible) {
                trackOptionMenuView();
            }
            adapterUpdater.onMenuVisibilityChanged(visible);
        }
    }

    /**
     * Adapts the banner binder's scroll callback to ScrollRegistry; it returns LISTENING on every
     * call and never asks the registry to stop notifying it.
     */
    private static class BannerScrollListener implements ScrollRegistry.OnScrollListener {
        private BannerBinder.ScrollListener listener;

        BannerScrollListener(BannerBinder.ScrollListener listener) {
            this.listener = listener;
        }

        @Override
        public ScrollRegistry.ListenerState onScrolled(MailMessageContainer container, int l, int t) {
            listener.onScroll();
            return ScrollRegistry.ListenerState.LISTENING;
        }
    }

    /**
     * Runs on the event executor: access asks the data manager to load advertising parameters and
     * passes this event, so the callback built in getCallHandler receives them along with the
     * banner captured at construction.
     */
    private static class AdvertisingBannerEvent
            extends FragmentAccessEvent<MailViewFragment, AdvertisingParametersCallback> {
        private final AdvertisingBanner mContent;

        AdvertisingBannerEvent(MailViewFragment fragment, AdvertisingBanner content) {
            super(fragment);
            mContent = content;
        }

        @Override
        public void access(AccessProcessor accessor) throws AccessibilityException {
            getDataManagerOrThrow().loadAdvertisingParameters(this);
        }

        @Override
        protected AdvertisingParametersCallback getCallHandler(
                final MailViewFragment fragment) {
            return new AdvertisingParametersCallback() {
                @Override
                public void onParametersLoaded(AdvertisingParameters parameters) {
                    // Parameters arrive after the load finishes, so the fragment may be detached
                    // by then; showDfpBanner needs a context and views, so a late result is
                    // dropped.
                    if (fragment.isAdded()) {
                        fragment.showDfpBanner(parameters, mContent);
                    }
                }
            };
        }
    }

    /**
     * Turns an attachment URI into an Intent: NONE yields null, while SHARE and OPEN delegate to
     * the factory's share or open intent.
     */
    private enum AttachAction {
        NONE {
            @Override
            Intent perform(AttachIntentFactory helper, Uri uri) {
                return null;
            }
        },
        SHARE {
            @Override
            Intent perform(AttachIntentFactory helper, Uri uri) {
                return helper.createShareIntent(uri);
            }
        },
        OPEN {
            @Override
            Intent perform(AttachIntentFactory helper, Uri uri) {
                return helper.createOpenIntent(uri);
            }
        };

        abstract Intent perform(AttachIntentFactory helper, Uri uri);
    }

    /**
     * Holds one target at a time, either a bare URL or a URL with its Attach, and each setter
     * replaces the other. A click on an attachment target opens the single-attachment
     * save-to-cloud dialog, a URL-only target opens the save-all dialog, and before any setter
     * runs clicks do nothing.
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
            // The field is read once into a local so the null check and the reads below work on
            // the same target.
            AttachTarget target = actionTarget;
            if (target != null) {
                String url = target.getUrl();
                Attach attach = target.getAttach();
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
     * Records the tap in analytics before handing the contact to onContactClicked.
     */
    private class ContactClickListener implements View.OnClickListener {
        private final ContactItem footerItem;

        private ContactClickListener(ContactItem footerItem) {
            this.footerItem = footerItem;
        }

        @Override
        public void onClick(View v) {
            trackContactTap();
            onContactClicked(footerItem);
        }
    }

    /**
     * Nothing is sent when there is no analytics listener or when the content height is zero or
     * negative. The scrollable height is the web content plus the content container, the measured
     * attachment view and the ad container, minus the visible messageContainer height.
     */
    private void reportScrollPosition(int contentHeight) {
        if (analyticsListener == null || contentHeight <= 0) {
            log.d("mAnalyticsEventListener is null object or MessageContainer height less zero");
            return;
        }
        // The attachment view only adds height when it has items; if it has not been measured yet
        // its height would count as zero, so it is measured here against the parent's width with a
        // very large AT_MOST height bound.
        if (attachesAdapter != null && attachesAdapter.getItemCount() > 0 && contentView.getMeasuredHeight() == 0) {
            // the view has not been laid out yet, so measure it to know its height
            View parent = (View) contentView.getParent();
            contentView.measure(
                    View.MeasureSpec.makeMeasureSpec(parent.getWidth(), View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(0x3FFFFFFF, View.MeasureSpec.AT_MOST));
        }
        int measuredHeight = contentView.getMeasuredHeight();
        // Example: content 2000, container 100, attachments 300, ads 200 and a 1600 px visible
        // container give 1000; if the visible container were 3000 the result would be negative and
        // is clamped to 0.
        int scrolledHeight = Math.max(0, contentHeight + contentContainer.getHeight() + measuredHeight
                + adSlotController.getContainer().getHeight() - messageContainer.getHeight());
        sendScrollEvents(
                messageContainer.getScrollContainerY(), scrolledHeight);
    }

    /**
     * A value saved under extra_dark_theme_in_mail takes priority; the app-wide dark theme setting
     * is used when there is no bundle and also when the bundle lacks that key.
     */
    private void restoreDarkTheme(Bundle savedInstanceState) {
        boolean domainTheme = DarkThemeUtils.isDarkThemeEnabled(getContext());
        if (savedInstanceState != null) {
            darkThemeEnabled =
                    savedInstanceState.getBoolean("extra_dark_theme_in_mail", domainTheme);
        } else {
            darkThemeEnabled = domainTheme;
        }
    }

    /**
     * Adds open, copy and share items in that order, each carrying the URL and selection type so
     * the chosen action knows its target.
     */
    private void addLinkMenuItems(WebViewMenu.Builder menu, String url, int selectionType) {
        menu.addItem(park.hotm.email.app.R.id.action_link_open, park.hotm.email.app.R.string.action_link_open,
                url, selectionType);
        menu.addItem(park.hotm.email.app.R.id.action_link_copy, park.hotm.email.app.R.string.action_link_copy,
                url, selectionType);
        menu.addItem(park.hotm.email.app.R.id.action_link_share, park.hotm.email.app.R.string.action_link_share,
                url, selectionType);
    }

    /**
     * An EMAIL_TYPE hit with a non-null address is returned unchanged. A web-URL hit accepted by
     * isWebUrlWithCode is searched for an email link, whose first seven characters are dropped to
     * leave the address. Everything else, including a null address, ends in null.
     */
    private static String extractMailtoAddress(String address, int type) {
        if (address != null && type == WebView.HitTestResult.EMAIL_TYPE) {
            return address;
        }
        if (isWebUrlWithCode(address, type)) {
            String emailLink = MailWebViewUtils.getEmailLink(address);
            if (emailLink != null) {
                return emailLink.substring(7);
            }
        }
        return null;
    }

    /**
     * restartLoader discards any loader already running under this id and starts a new one, so the
     * content is always loaded again; results come back through this fragment's
     * LoaderCallbacks<String>.
     */
    private void restartContentLoader() {
        getLoaderManager().restartLoader(7, null, this);
    }

    /**
     * Both scroll analytics types receive the same position and total, and each decides for itself
     * whether its event is due.
     */
    private void sendScrollEvents(int scrollY, int scrolledHeight) {
        ScrollAnalyticsType.MESSAGE_VIEW_SCROLL.sendEventIfNeeded(scrollY, scrolledHeight, this);
        ScrollAnalyticsType.MESSAGE_VIEW_SMART_REPLY_SHOWN.sendEventIfNeeded(scrollY, scrolledHeight, this);
    }

    /**
     * Adds copy, send and find items in that order for the selected email address.
     */
    private void addEmailMenuItems(WebViewMenu.Builder menu, String url, int selectionType) {
        menu.addItem(park.hotm.email.app.R.id.action_email_copy, park.hotm.email.app.R.string.action_email_copy,
                url, selectionType);
        menu.addItem(park.hotm.email.app.R.id.action_email_send, park.hotm.email.app.R.string.action_email_send,
                url, selectionType);
        menu.addItem(park.hotm.email.app.R.id.action_email_find, park.hotm.email.app.R.string.action_email_find,
                url, selectionType);
    }

    /**
     * Builds an ad event for the given location type and the banner's current provider, marks it
     * as an open event and sends it.
     */
    private void openAdLocation(BannersAdapter.BannerHolder holder, AdLocation.Type type) {
        dataManager.getAdsManager().forLocation(type)
                .withProvider(holder.getBanner().getCurrentProvider())
                .open()
                .send();
    }

    /**
     * The opening is always reported with the stage and toggle flags; the stage-specific event is
     * sent only while in the smart-reply stage.
     */
    private void trackSmartReplyOpened() {
        MailAppAnalytics analytics = MailAppDependencies.analytics(getContext());
        analytics.messageViewMessageWithSmartReplyOpened(isSmartReplyStage(), canToggleHidden());
        if (isSmartReplyStage()) {
            analytics.messageViewMessageWithSmartReplyOpenedStage(canToggleHidden());
        }
    }

    /**
     * Passes the current headerInfo to the factory along with the new content, so the previous
     * header can be taken into account.
     */
    private HeaderInfo buildHeaderInfo(MailMessageContent mailContent) {
        return HeaderInfoFactory.create(mailContent, headerInfo);
    }

    /**
     * Space kept free below the ads for the reply button: its size plus its margin on both sides
     * plus the bottom padding, e.g. 56 + 2 × 16 + 8 = 96 px.
     */
    private int computeReplyBarHeight() {
        return getResources().getDimensionPixelSize(park.hotm.email.app.R.dimen.fab_size_normal) +
                getResources().getDimensionPixelSize(park.hotm.email.app.R.dimen.reply_menu_margin) * 2 +
                getResources().getDimensionPixelSize(park.hotm.email.app.R.dimen.ads_in_letter_bottom_padding);
    }

    /**
     * Only a message-location banner with a DFP provider goes further; its parameters are loaded
     * by the event, which then calls showDfpBanner.
     */
    private void showMessageBanner(BannersContent banners) {
        AdvertisingBanner content = findDfpBanner(banners);
        if (content == null) {
            return;
        }
        AdvertisingBannerEvent event = new AdvertisingBannerEvent(this, content);
        getEventExecutor().execute(event);
    }

    /**
     * Sends the leave event with the time the message stayed open, then passes the same time to
     * markMessageRead.
     */
    private void trackMessageLeave(long messageOpenedDelta) {
        MailAppDependencies.analytics(getAppContext2()).messageLeave(getAccount(), getMailMessageId2(), messageOpenedDelta);
        markMessageRead(messageOpenedDelta);
    }

    /**
     * The current state object decides how the pending state is applied to this fragment.
     */
    private void applyPendingState2(State pendingState) {
        log.d("Apply pending state " + pendingState + " this = " + MailViewFragment.this);
        state.applyPendingState(MailViewFragment.this, pendingState);
    }

    /**
     * Vertical centre of the smart-reply slot in integer pixels, e.g. top 1200 and height 301 give
     * 1200 + 150 = 1350.
     */
    private int getSmartReplyCenterY() {
        return adSlotController.getSlotTop(AdPlacement.SMART_REPLY)
                + (adSlotController.getSlotHeight(AdPlacement.SMART_REPLY)) / 2;
    }

    /**
     * Returns null and leaves bottomBarState untouched when the activity is gone or the header has
     * not loaded. Otherwise it rebuilds the state, treating a missing remind controller as not
     * visible, and invalidates the options menu so the menu is rebuilt from the new state.
     */
    private BottomBarState buildMailViewState() {
        Activity activity = getActivity();
        if (activity == null || headerInfo == null) {
            return null;
        }
        RemindController helper = remindHelper;
        boolean isRemindVisible = helper != null ? helper.isVisible() : false;
        bottomBarState = new BottomBarStateBuilder(activity).build(
                headerInfo, messageContent, isBannerShown, isRemindVisible, getDarkThemeEnabled(),
                isThemeToggleVisible());
        activity.invalidateOptionsMenu();
        return bottomBarState;
    }

    /**
     * An existing binder means a banner is already bound, so a second parameters callback returns
     * without binding another. Otherwise the DFP container fills the DFP_AD_BAR slot, the provider
     * type's factory creates the binder, and the binder gets the parameters and callbacks tied to
     * the ad view and slot controller. Its scroll listener is registered under ITALIA_AD, and
     * bottom padding keeps the reply bar from covering the ad.
     */
    private void showDfpBanner(AdvertisingParameters parameters, AdvertisingBanner content) {
        if (hasBannersAdapter()) {
            return;
        }
        adSlotController.setSlotView(adContainer.getContainer(), AdPlacement.DFP_AD_BAR);
        bannersAdapter = content.getCurrentProvider().getType().getBinderFactory()
                .createReadEmailBannerBinder(getContext(), content);
        bannersAdapter.setParameters(parameters);
        bannersAdapter.bind(getYandexBannerCallbacksBuilder(
                BannerBinder.Callbacks.create(adContainer.getAdView())
                        .setSlotController(adSlotController)));
        final BannerScrollListener scrollListener = new BannerScrollListener(bannersAdapter.getScrollListener());
        scrollRegistry.register(ScrollRegistry.Position.ITALIA_AD, scrollListener);
        adSlotController.setBottomPadding(computeReplyBarHeight());
    }

    /**
     * Reports a reply sent without smart reply, with the current stage and which reply options
     * were dismissed.
     */
    private void trackReplyWithoutSmartReply(boolean replyDismissed, boolean replyAllDismissed) {
        MailAppDependencies.analytics(getContext())
                .replyWithoutSmartReply(MailViewFragment.this.isSmartReplyStage(), replyDismissed, replyAllDismissed);
    }

    /**
     * Replaces the money attachments and then refreshes the attachment list.
     */
    private void applyMoneyAttachments(Collection<AttachMoney> moneyAttachmentList) {
        storeMoneyAttachments(moneyAttachmentList);
        updateAttachesList();
    }

    /**
     * False whenever smart reply is off or no analytics listener exists; otherwise it asks the
     * listener whether the SHOWN event has already fired for this message id, which needs
     * headerInfo to be loaded.
     */
    private boolean wasSmartReplyShown() {
        if (!isSmartReplyEnabled2() || analyticsListener == null) {
            return false;
        }
        String messageId = headerInfo.getMailMessageId();
        return analyticsListener.isEventHappened(AnalyticEventId.MESSAGE_VIEW_SMART_REPLY_SHOWN, messageId);
    }

    /**
     * Only banners for the MESSAGE location qualify. Each banner's providers are stepped through
     * with moveToNext until a GOOGLE_DFP provider becomes current, and that banner is returned
     * still positioned on it, which is why showDfpBanner can read the DFP provider through
     * getCurrentProvider. Banners without one are left advanced past their last provider.
     */
    private AdvertisingBanner findDfpBanner(BannersContent content) {
        if (content.getLocation().getType() != AdLocation.Type.MESSAGE) {
            return null;
        }
        for (AdvertisingBanner banner: content.getBanners()) {
            while (banner.moveToNext()) {
                if (banner.getCurrentProvider().getType() == AdsProvider.Type.GOOGLE_DFP) {
                    return banner;
                }
            }
        }
        return null;
    }

    /**
     * The ads manager decides whether these banners may be shown on the read-email screen.
     */
    private boolean isBannerAllowed(BannersContent banners) {
        return dataManager.getAdsManager()
                .canShow(AdsManager.Screen.READ_EMAIL, banners);
    }

    private void trackContactTap() {
        MailAppDependencies.analytics(getContext()).messageAction("contactTap");
    }

    /**
     * Fills a category row: a tinted icon, the name in medium or regular font, all caps when
     * showHint is set, and the title color. A switchIconResId of -1 hides the switch icon;
     * otherwise it is tinted, made clickable and wired like the row to PlateClickListener.
     */
    private void bindCategoryView(View categoryView, int iconResId, int iconColor, int nameResId, boolean useBoldFont,
                                  boolean showHint, int titleColor, int switchIconResId, int switchIconColor) {

        ImageView categoryIcon = (ImageView) categoryView.findViewById(com.vk.superapp.R.id.category_icon);
        // mutate gives this view its own drawable state, so tinting it does not change other users
        // of the same vector resource.
        Drawable categoryVectorIcon = VectorDrawableCompat.create(getResources(), iconResId, null).mutate();
        DrawableUtils.tint(categoryVectorIcon, iconColor);
        categoryIcon.setImageDrawable(categoryVectorIcon);

        FontTextView categoryName = (FontTextView) categoryView.findViewById(park.hotm.email.app.R.id.category_name);
        categoryName.setText(nameResId);
        if (useBoldFont) {
            categoryName.applyFont(FontTextView.createFont(Fonts.FONT_ROBOTO_MEDIUM));
        } else {
            categoryName.applyFont(FontTextView.createFont(Fonts.ROBOTO_REGULAR_TTF));
        }

        categoryName.setAllCaps(showHint);
        categoryName.setTextColor(titleColor);

        ImageView categoryToggle = (ImageView) categoryView.findViewById(park.hotm.email.app.R.id.category_switch);
        if (switchIconResId != -1) {
            categoryToggle.setVisibility(View.VISIBLE);
            Drawable categoryToggleIcon
                    = VectorDrawableCompat.create(getResources(), switchIconResId, null).mutate();
            DrawableUtils.tint(categoryToggleIcon, switchIconColor);
            categoryToggle.setImageDrawable(categoryToggleIcon);
            categoryToggle.setClickable(true);
            categoryToggle.setOnClickListener(new PlateClickListener());
        } else {
            categoryToggle.setVisibility(View.GONE);
        }
        categoryView.setOnClickListener(new PlateClickListener());
    }

    /**
     * Category change is allowed when categories are enabled in settings, and otherwise only when
     * the configuration enables it.
     */
    private boolean isChangeCategoryAvailable() {
        if (BaseSettingsActivity.isCategoriesEnabled(getActivity())) {
            return true;
        }
        return getConfiguration().isCategoryChangeEnabled();
    }

    private void trackContactLongTap() {
        MailAppDependencies.analytics(getContext()).messageAction("contactLongTap");
    }

    /**
     * True only when this is the top fragment and the second ad container is visible.
     */
    private Boolean isFooterShown() {
        return isTopFragment() && adContainer2.getVisibility() == View.VISIBLE;
    }

    /**
     * Clears isAccessGranted before updateFooter so the refreshed footer reflects the contact
     * having been added.
     */
    private void onAddContactSuccess() {
        isAccessGranted = false;
        updateFooter();
        MailAppDependencies.analytics(getContext()).addContactDialogueAction("AddSuccess");
    }

    /**
     * Checks whether any activity can handle an insert-or-edit contact intent; a failed lookup
     * defaults to null and counts as no handler.
     */
    private boolean canInsertContact() {
        Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        ResolveInfo resolveInfo = (ResolveInfo) SafePackageManager.from(getActivity())
                .resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY).withDefault(null)
                .get();
        return (resolveInfo != null);
    }

    /**
     * The dialog counts as shown only if a view with this tag exists in the attachment layout and
     * is VISIBLE.
     */
    private boolean isChangeCategoryDialogShown() {
        final View dialogView = attachesLayout.findViewWithTag("CHANGE_CATEGORY_DLG");
        return dialogView != null && dialogView.getVisibility() == View.VISIBLE;
    }

    /**
     * Does nothing when the fragment is detached, has no WebView or has no content. The WebView's
     * cache and history are cleared so nothing from a previously shown message stays, and its tag
     * is set to the message id. After the body loads, images and the stub are handled, then the
     * footer and ads are updated, and sender info is requested when its configuration is enabled
     * or in debug builds.
     */
    private void renderMessageContent(final String stub) {
        if (checkNotReadyForRendering()) {
            return;
        }
        log.d("Setting message content to the WebView");

        webView.clearCache(true);
        webView.clearHistory();
        webView.setTag(headerInfo.getMailMessageId());

        loadMessageContent(webView, messageContent,
                new MailContentSource(messageContent), new MailWebViewUtils.LoadErrorCallback() {
                    @Override
                    public void onLoadError() {
                        // Load errors are posted to mainHandler, so onAmpLoadingError runs on that
                        // handler's thread whichever thread reports the error.
                        mainHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                onAmpLoadingError();
                            }
                        });
                    }
                });
        loadImagesIfNeeded();

        handleLoadedContent(stub);

        webView.refreshDrawableState();

        // With AMP enabled the WebView is not shown at this point.
        if (!ampEnabled) {
            showWebView();
        }

        updateFooter();
        showReadEmailAd();
        showAds();
        showSecondBanners();
        if (getConfiguration().getSenderInfoConfig().isEnabled() || DebugUtils.isDebugBuild()) {
            requestSenderInfo();
        }
    }

    private void setAttachLinks(Collection<AttachLink> attachLinks) {
        this.attachLinks = attachLinks;
    }

    /**
     * The dialog gets the item's id and "SENT", and its result comes back to this fragment under
     * CANCEL_TRANSACTION; commitAllowingStateLoss avoids an exception if the activity state has
     * already been saved.
     */
    private void showCancelTransactionDialog(AttachMoneyViewModel item) {
        ResultDialogFragment dialog = CancelMoneyTransactionDialog.newInstance(item.getId(), "SENT");
        dialog.setResultReceiver(this, RequestCode.CANCEL_TRANSACTION);
        getFragmentManager().beginTransaction().add(dialog, "cancel_money").commitAllowingStateLoss();
    }

    /**
     * Checks FOLDER_CHECK with a single FolderParams built for the folder in the current header.
     */
    private boolean isMessageFolderAllowed() {
        return dataManager.isPermitted(Permissions.FOLDER_CHECK,
                new Permissions.FolderParams[] { new Permissions.FolderParams(getContext(), getHeaderInfo2().getFolderId()) });
    }

    private void storeMoneyAttachments(Collection<AttachMoney> moneyAttach) {
        attachMoneyList = moneyAttach;
    }

    /**
     * Not ready when the fragment is not added, the WebView is null or the content is null; each
     * failed check is reported to analytics with those three flags so the cause can be told apart.
     */
    private boolean checkNotReadyForRendering() {
        boolean isNotAttached = !isAdded();
        boolean hasNoWebView = webView == null;
        boolean hasNoMessage = messageContent == null;
        boolean isNotReady = isNotAttached || hasNoWebView || hasNoMessage;
        if (isNotReady) {
            MailAppDependencies.analytics(getContext()).onMailViewNotReadyForRendering(
                    isNotAttached, hasNoWebView, hasNoMessage);
        }
        return isNotReady;
    }

    /**
     * The host activity must provide a BottomSheetComponentProvider for this cast.
     */
    private BottomSheetComponent getBottomSheetComponent(Activity activity) {
        return CastUtils.cast(activity, BottomSheetComponentProvider.class)
                .getBottomSheetComponent();
    }

    /**
     * Returns early when the fragment has no context. Otherwise it builds a preview URI, wraps it
     * in an event named attach.png with the OPEN action, so the event creates an open intent, and
     * runs it on the event executor.
     */
    private void openAttachmentFile(String targetName) {
        Context context = getContext();
        if (context == null) {
            return;
        }
        Uri uri = AttachPreviewUri.create(context);
        AttachActionEvent action = new AttachActionEvent(this, targetName, uri, "attach.png");
        action.setAction(AttachAction.OPEN);
        getEventExecutor().execute(action);
    }
}
