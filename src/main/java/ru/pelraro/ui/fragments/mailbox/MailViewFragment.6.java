/*
 * Displays one mail message inside a fragment and acts as the host that its header, toolbar,
 * attachment, AMP, footer, menu, body, plates, promo and payment components call back into. Loaded
 * content goes through bindMessageContent, which binds header info, shows attachments when the
 * account has the grant, refreshes the content view, renders a fresh MailViewState and then
 * persists the message. User actions such as marking read, flagged or spam, saving attachments to
 * the cloud and muting contacts become events sent through the access processor, each followed by
 * an analytics call. Mutable fields such as messageContent, headerInfo, the attachment collections
 * and loading flags are shared by many helpers. Callbacks that may arrive off the UI thread
 * rebuild view state through a main-looper handler.
 */
package ru.pelraro.ui.fragments.mailbox;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.print.PrintDocumentAdapter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.nobu_games.android.view.web.MailMessageContainer;
import com.nobu_games.android.view.web.MailWebView;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import ru.pelraro.MailApplication;
import ru.pelraro.analytics.MailAppDependencies;
import ru.pelraro.config.Configuration;
import ru.pelraro.config.ConfigurationRepository;
import ru.pelraro.data.entities.AdLocation;
import ru.pelraro.data.entities.Attach;
import ru.pelraro.data.entities.AttachCloud;
import ru.pelraro.data.entities.AttachCloudStock;
import ru.pelraro.data.entities.AttachLink;
import ru.pelraro.data.entities.AttachMoney;
import ru.pelraro.data.entities.MailMessageContent;
import ru.pelraro.data.entities.SmartReply;
import ru.pelraro.features.registry.FeatureRegistry;
import ru.pelraro.glasha.domain.enums.GrantsEnum;
import ru.pelraro.googlepay.ui.bottomsheet.paymentmethod.PaymentMethodListener;
import ru.pelraro.googlepay.ui.bottomsheet.totalprice.TotalPriceListener;
import ru.pelraro.logic.cmd.MarkOperation;
import ru.pelraro.logic.content.AttachInformation;
import ru.pelraro.logic.content.MailItemTransactionCategory;
import ru.pelraro.logic.content.impl.CategoryAlertSourceEvaluator;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.logic.content.impl.NoSpamOperation;
import ru.pelraro.logic.event.LoadHeaderInfoEvent;
import ru.pelraro.logic.header.HeaderInfo;
import ru.pelraro.portal.features.CloudFolderPickerFeature;
import ru.pelraro.snackbar.SnackbarHelper;
import ru.pelraro.snackbar.SnackbarHost;
import ru.pelraro.snackbar.SnackbarParams;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.ui.attachmentsgallery.AttachIntentFactory;
import ru.pelraro.ui.attachmentsgallery.AttachPagerAdapter;
import ru.pelraro.ui.attachmentsgallery.AttachmentsGalleryController;
import ru.pelraro.ui.datepicker.DatePickerDialogFragment;
import ru.pelraro.ui.dialogs.CheckSenderInAddressBookCompleteDialog;
import ru.pelraro.ui.dialogs.CommandCompleteDialog;
import ru.pelraro.ui.fragments.AbstractWebViewHandlerFragment;
import ru.pelraro.ui.fragments.adapter.AttachmentsAdapter;
import ru.pelraro.ui.fragments.adapter.MailBodyAdapter;
import ru.pelraro.ui.fragments.mailbox.category.CategoryNameEvaluator;
import ru.pelraro.ui.fragments.mailbox.fastreply.FastReplyPresenter;
import ru.pelraro.ui.fragments.mailbox.mailview.MailViewState;
import ru.pelraro.ui.fragments.mailbox.mailview.unsubscribe.UnsubscribeChecker;
import ru.pelraro.ui.fragments.mailbox.plates.PlatesPresenter;
import ru.pelraro.ui.fragments.mailbox.plates.moneta.MonetaPlatePresenter;
import ru.pelraro.ui.fragments.mailbox.plates.receipt.ReceiptPlatePresenter;
import ru.pelraro.ui.fragments.mailbox.presenters.LetterAmpPresenter;
import ru.pelraro.ui.fragments.mailbox.presenters.LetterAttachPresenter;
import ru.pelraro.ui.fragments.mailbox.presenters.LetterBodyPresenter;
import ru.pelraro.ui.fragments.mailbox.presenters.LetterContactsPresenter;
import ru.pelraro.ui.fragments.mailbox.presenters.LetterFooterPresenter;
import ru.pelraro.ui.fragments.mailbox.presenters.LetterHeaderPresenter;
import ru.pelraro.ui.fragments.mailbox.presenters.LetterMenuPresenter;
import ru.pelraro.ui.fragments.mailbox.presenters.LetterToolbarPresenter;
import ru.pelraro.ui.fragments.mailbox.promodialog.PromoDialogController;
import ru.pelraro.ui.fragments.view.AddressItem;
import ru.pelraro.ui.fragments.view.AddressView;
import ru.pelraro.ui.webview.WebEventsInterface;
import ru.pelraro.uikit.view.CheckableImageView;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.print.PrintController;
import ru.pelraro.view.letterview.LetterView;

/**
 * Implements every listed callback interface itself, so presenters, web events, pickers and
 * payment sheets all report back to this one fragment instead of to separate listener objects.
 */
@LogConfig(logLevel = Level.D, logTag = "MailViewFragment")
@SuppressLint("ValidFragment")
public class MailViewFragment extends AbstractWebViewHandlerFragment implements AttachmentsAdapter.OnAttachClickListener,
        MailWebView.ActionModeListener, AddressView.OnAddressClickListener, LoaderManager.LoaderCallbacks<String>,
        MessageContentListener, MailFooterState.Listener, MailViewHost, HeaderInfoHost, BottomItemsController.Listener,
        FastReplyPresenter.Callback, ReplyActionsListener, LoadHeaderInfoEvent.Listener,
        LetterHeaderPresenter.Callback, LetterToolbarPresenter.Callback, LetterAttachPresenter.Callback,
        LetterAmpPresenter.Callback, LetterFooterPresenter.Callback, LetterMenuPresenter.Callback,
        LetterContactsPresenter.Callback, LetterBodyPresenter.Callback, DatePickerDialogFragment.OnDateSetListener,
        WebEventsInterface.Listener, AmpBridge.Listener, MailViewStateRenderer.Host, PromoDialogController.Host,
        NoticeHost, PlatesPresenter.PlatesView, PlatesPresenter.Host, ReceiptPlatePresenter.Callback,
        MonetaPlatePresenter.Callback, AttachmentsGalleryController.Callback, PaymentMethodListener,
        TotalPriceListener {

    /**
     * Static logger shared by all instances; bindMessageContent uses it to trace the id of each
     * loaded message.
     */
    private static final Log log = Log.getLog(MailViewFragment.class);
    /**
     * getAllAttaches calls addAll on this and the next two collections together with attaches, so
     * all four must be assigned before it runs.
     */
    private Collection<AttachLink> attachLinks;
    private Collection<AttachCloud> attachClouds;
    private Collection<AttachCloudStock> attachCloudStocks;
    private View contentView;
    private RecyclerView recyclerView;
    private AttachmentsAdapter attachesAdapter;
    /**
     * While this is true, hasUnloadedAttaches reports false even if money attachments are present.
     */
    private boolean attachesLoading;
    private ViewGroup headerContainer;
    private BottomItemsController<BottomItem> bottomItems;
    /**
     * Cleared by onAmpLoadingError once the web view has been switched to a blank page.
     */
    private boolean ampContentLoaded;
    private CheckableImageView flagView;
    private PlatesPresenter platesPresenter;
    private LetterView fromLetterView;
    private LetterView ccLetterView;
    private View ccDividerView;
    private View toBlockView;
    /**
     * Receives each MailViewState built by buildMailViewState through render; bindMessageContent
     * is one of its callers.
     */
    private MailViewStateRenderer adapterUpdater;
    /**
     * Shown by onPromoReady, and only while this fragment is the top fragment.
     */
    private PromoDialogController promoDialog;
    private View adBarView;
    private Configuration.BannerSettings bannerSettings;
    /**
     * Flipped by toggleDarkMode before the new value is handed to the web view.
     */
    private boolean darkThemeEnabled;
    private LinearLayout attachesLayout;
    private CommonDataManager dataManager;
    private MailApplication application;
    private HeaderInfo headerInfo;
    private TextView fromView;
    private MailMessageContainer messageContainer;
    private MailWebView webView;
    private PrintController printController;
    private MailMessageContent messageContent;
    /**
     * hasAttaches treats any count above zero as having attachments, regardless of the money list.
     */
    private int attachesCount;
    private Collection<Attach> attaches;
    /**
     * A single instance serves as the retry action of the save-to-cloud failure snackbar; the
     * target it acts on is whatever setUrl or setAttach stored last.
     */
    private final AttachClickListener attachClickListener = new AttachClickListener();
    /**
     * Starts as an empty list rather than null, so hasAttaches and hasUnloadedAttaches can call
     * isEmpty without a null check.
     */
    private Collection<AttachMoney> attachMoneyList = new ArrayList<>();
    /**
     * Bound to the main looper, so work posted here, such as the rebuild in onViewStateChanged,
     * runs on the UI thread whichever thread posted it.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Told through onContentRendered each time onContentHeightChanged fires.
     */
    private ContentState contentState = new ContentState();
    private boolean contentShown = false;
    /**
     * Starts as an immutable empty map, so addRequestHeaders copies nothing until this field is
     * replaced.
     */
    private Map<String, List<String>> requestHeaders = Collections.emptyMap();

    /**
     * Maps each address block kind to the getter for its LetterView, letting fillLetterView reach
     * the right view without a switch; a getter returns null until the matching find method has
     * run.
     */
    protected enum LetterViewType {
        TO {
            @Override
            public LetterView getView(MailViewFragment fragment) {
                return fragment.getToLetterView();
            }
        },
        FROM {
            @Override
            public LetterView getView(MailViewFragment fragment) {
                return fragment.getFromLetterView();
            }
        },
        CC {
            @Override
            public LetterView getView(MailViewFragment fragment) {
                return fragment.getCcLetterView();
            }
        };

        public abstract LetterView getView(MailViewFragment fragment);
    }

    /**
     * Forwards a plate tap as a category-change request marked with the PLATE view type, so the
     * change is attributed to the plate.
     */
    private class PlateClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            MailViewFragment.this.onChangeCategoryClicked(Configuration.CategoryChangeBehavior.ViewType.PLATE);
        }
    }

    /**
     * Items that can occupy the bottom area below the message; bottomItems tracks which are shown,
     * for example isSmartReplyShown checks SMART_REPLY.
     */
    enum BottomItem implements BottomItemDelegate.Provider {
        SMART_REPLY,
        CARD,
        DFP_AD_BAR,
        BOTTOM_AD_BAR,
        /**
         * The only item given an explicit delegate; every other constant goes through the
         * no-argument constructor and gets a Default delegate.
         */
        BLANK_FRAME(new BottomItemDelegate.BlankFrame());

        private final BottomItemDelegate mDelegate;

        BottomItem(BottomItemDelegate mDelegate) {
            this.mDelegate = mDelegate;
        }

        @Override
        public BottomItemDelegate getDelegate() {
            return mDelegate;
        }

        /**
         * Chains to the delegate constructor, so each constant declared without arguments gets its
         * own new Default delegate.
         */
        BottomItem() {
            this(new BottomItemDelegate.Default());
        }
    }

    /**
     * Pairs a Google ad view with an inflated container; the constructor adds the ad view at once,
     * so getContainer always returns a container that already holds it.
     */
    private static class DfpBannerHolder {
        private final PublisherAdView adView;
        private final ViewGroup container;

        DfpBannerHolder(Context context, PublisherAdView adView) {
            this.adView = adView;
            // Inflated with a null root, so the layout's own root layout attributes are not
            // applied and the container has no parent here.
            container = (ViewGroup) LayoutInflater.from(context)
                    .inflate(park.hotm.email.app.R.layout.google_dfp_banner_container, null);
            attachAdView();
        }

        private void attachAdView() {
            // The ad view fills the container's width and takes only the height its content needs.
            adView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.WRAP_CONTENT));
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
     * Keeps the chosen attachment until the user picks a destination, then sends a SaveAttachEvent
     * carrying the message id and account read at that moment, so messageContent must still be set
     * when the location arrives.
     */
    private class SaveAttachLocationListener implements SaveLocationListener {
        private final AttachInformation attachInformation;

        SaveAttachLocationListener(AttachInformation attachInformation) {
            this.attachInformation = attachInformation;
        }

        @Override
        public void onLocationSelected(Uri uri) {
            MailViewFragment fragment = MailViewFragment.this;
            fragment.getAccessProcessor().process(new SaveAttachEvent(fragment, attachInformation,
                    fragment.messageContent.getId(), fragment.account, uri));
        }
    }

    /**
     * Turns an attachment uri into an intent through the factory; NONE returns null, meaning there
     * is no intent to start.
     */
    private enum AttachAction {
        NONE {
            @Override
            Intent perform(AttachIntentFactory shareHelper, Uri attachUri) {
                return null;
            }
        },
        SHARE {
            @Override
            Intent perform(AttachIntentFactory shareHelper, Uri attachUri) {
                return shareHelper.createShareIntent(attachUri);
            }
        },
        OPEN {
            @Override
            Intent perform(AttachIntentFactory shareHelper, Uri attachUri) {
                return shareHelper.createOpenIntent(attachUri);
            }
        };

        abstract Intent perform(AttachIntentFactory shareHelper, Uri attachUri);
    }

    /**
     * Holds the most recent save target; a click opens either the single-attachment cloud dialog
     * or the dialog for all attachments, depending on the target.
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
            // The field is read once, so the null check and the later calls work on the same
            // target object.
            AttachTarget target = actionTarget;
            if (target != null) {
                String url = target.getUrl();
                Attach attach = target.getAttach();
                // A target that carries an attach opens the dialog for that one attachment;
                // otherwise only the url goes to the dialog that saves all attachments.
                if (attach != null) {
                    MailViewFragment.this.showSaveToCloudDialog(url, attach);
                } else {
                    MailViewFragment.this.showSaveAttachesToCloudDialog(url);
                }
            }
        }

        /**
         * Returns this same instance, so a retry snackbar created earlier still acts on whatever
         * target is set when it is tapped.
         */
        View.OnClickListener asClickListener() {
            return this;
        }
    }

    /**
     * Needs both loaded content and inflated views; fromView being null means the view hierarchy
     * is not ready yet, and the call does nothing.
     */
    private void bindMessageContent() {
        if (messageContent == null) {
            return;
        }
        if (fromView == null) {
            return;
        }
        log.d("loaded messageContent = " + messageContent.getId());
        // Header info goes first because the later steps, footer state and persistence read
        // headerInfo and messageContent.
        bindHeaderInfo(createHeaderInfo(messageContent), true);
        // Attachments are shown only with the VIEW_ATTACHMENT grant; without it the attachment
        // area is left as it is.
        if (hasGrant(GrantsEnum.VIEW_ATTACHMENT)) {
            showAttachments();
        }
        updateContentView();
        adapterUpdater.render(buildMailViewState());
        persistMessage();
    }

    /**
     * The source name and the category id are both evaluated with a null argument; analytics is
     * sent only when the source evaluator did not abort.
     */
    private void reportCategoryAlertView() {
        CategoryAlertSourceEvaluator sourceEvaluator = new CategoryAlertSourceEvaluator(getContext());
        String name = sourceEvaluator.evaluate(null);
        String categoryId = new CategoryNameEvaluator(getCategoryViewModel()).evaluate(null);
        if (!sourceEvaluator.abort()) {
            MailAppDependencies.analytics(getContext()).addCategoryAlertView(name, categoryId);
        }
    }

    /**
     * The mute event is sent only for a non-empty contact name, but the analytics action, tagged
     * with the "dots" source, is always recorded.
     */
    private void openContactNotification(String name, boolean mute) {
        if (!TextUtils.isEmpty(name)) {
            getAccessProcessor().process(new MuteContactEvent(this, name, mute));
        }
        MailAppDependencies.analytics(getContext()).contactNotificationAction("dots", mute);
    }

    private void showSaveToCloudFailedSnackbar() {
        // The plural form is picked from the message's attachment count; for example a count of 1
        // picks the singular text and 3 picks the plural text.
        String quantityString = getResources()
                .getQuantityString(park.hotm.email.app.R.plurals.save_to_cloud_unable_to_upload,
                        getMailMessageContent().getAttachCount());
        SnackbarParams params = new SnackbarParams().setMessage(quantityString)
                .setAction(getString(com.vk.search.R.string.retry), attachClickListener.asClickListener())
                .setDuration(1500);
        // An activity that is a SnackbarHost shows the snackbar itself; otherwise SnackbarHelper
        // shows it from this fragment.
        if (getActivity() instanceof SnackbarHost) {
            ((SnackbarHost) getActivity()).showSnackbar(params);
        } else {
            SnackbarHelper.from(this).show(params);
        }
    }

    /**
     * Each call returns new wrap-content params in both directions, one object per address view
     * added.
     */
    private static LinearLayout.LayoutParams createAddressLayoutParams() {
        return new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
    }

    /**
     * Detects the replaced-signature marker in the formatted HTML body; returns false when no
     * message content is loaded.
     */
    private boolean hasReplacedSignatureAttr() {
        MailMessageContent content = getMailMessageContent();
        return content != null && content.getFormattedBodyHtml().contains("mail-app-replaced-attr-sig");
    }

    private void reportFinesUrlView() {
        MailAppDependencies.analytics(getAppContext2()).finesURLIdSigView();
    }

    /**
     * Folder id 500002 is the only value that takes performSpecialFolderAction; any other id takes
     * performDefaultFolderAction. headerInfo must be set before this runs.
     */
    private void performFolderDependentAction() {
        if (headerInfo.getFolderId() != 500002L) {
            performDefaultFolderAction();
        } else {
            performSpecialFolderAction();
        }
    }

    /**
     * Copies every request header into the builder, each key with its whole list of values; with
     * the initial empty map the builder comes back unchanged.
     */
    private MailBodyAdapter.Builder addRequestHeaders(MailBodyAdapter.Builder builder) {
        for (Map.Entry<String, List<String>> entry : requestHeaders.entrySet()) {
            builder.addHeader(entry.getKey(), entry.getValue());
        }
        return builder;
    }

    /**
     * Builds a new list in a fixed order: plain attachments, then links, then cloud attachments,
     * then cloud stock attachments.
     */
    private Collection<AttachInformation> getAllAttaches() {
        Collection<AttachInformation> collection = new ArrayList<>();
        collection.addAll(attaches);
        collection.addAll(attachLinks);
        collection.addAll(attachClouds);
        collection.addAll(attachCloudStocks);
        return collection;
    }

    /**
     * True only when header info exists, cannot be compared with the loaded mail message, and does
     * not cover several messages.
     */
    private boolean isSingleIncomparableHeader() {
        HeaderInfo info = headerInfo;
        return info != null && !info.isComparableWithMailMessage() && !info.hasMultipleMessages();
    }

    /**
     * Keeps the order of the replies, taking only each reply's content text; an empty list gives
     * an empty list.
     */
    private List<String> getSmartReplyTexts(List<SmartReply> replies) {
        List<String> texts = new ArrayList<>();
        for (SmartReply reply : replies) {
            texts.add(reply.getSmartReplyContent());
        }
        return texts;
    }

    /**
     * Recovery steps run only while a web view exists: stop loading, restore the normal
     * mixed-content mode, load a blank page, clear the AMP flag and refresh the content view. The
     * analytics error is recorded either way.
     */
    private void onAmpLoadingError() {
        if (webView != null) {
            webView.stopLoading();
            webView.getSettings().setMixedContentMode(getMixedContentMode());
            webView.loadUrl("about:blank");
            ampContentLoaded = false;
            updateContentView();
        }
        MailAppDependencies.analytics(getAppContext2()).ampLoadingError();
    }

    /**
     * Picks in priority order: unsubscribe when it is possible, then add-contact, then disabled.
     * With no context the unsubscribe check is skipped.
     */
    private MailFooterState getFooterState() {
        Context context = getContext();
        if (context != null && new UnsubscribeChecker(context).canUnsubscribe(headerInfo, messageContent)) {
            return MailFooterState.UNSUBSCRIBE;
        }
        if (isAddContactAvailable()) {
            return MailFooterState.ADD_CONTACT;
        }
        return MailFooterState.DISABLED;
    }

    /**
     * The loader counts as started when the loader manager holds one under id 7; getLoader returns
     * null when there is none.
     */
    private boolean isLoaderStarted() {
        return getLoaderManager().getLoader(7) != null;
    }

    /**
     * Each mark helper follows the same pattern: a MarkMessageEvent with the matching operation
     * goes through the access processor, then an analytics action is recorded with the thread
     * mode, message id and account.
     */
    private void markFlagged() {
        getAccessProcessor().process(new MarkMessageEvent(this, MarkOperation.FLAG_SET, getEditorFactory()));
        MailAppDependencies.analytics(getContext())
                .messageAction("MarkFlag", isThreadEnabled(), getMailMessageId2(), getAccount());
    }

    /**
     * Builds and runs the not-spam operation at once, with an undo text for one message; the
     * activity must be attached because its fragment manager is used.
     */
    private void markNotSpam() {
        MailsUndoStringProvider provider = new MailsUndoStringProvider(1);
        new NoSpamOperation.Builder().setMailboxContext(getMailboxContext()).setEditorFactory(getEditorFactory())
                .setUndoStringProvider(provider).setUndoListener(getUndoListenerFabric().getNotSpamListener())
                .setRequestCode(RequestCode.NO_SPAM_DIALOG)
                .setFragmentManager(getActivity().getSupportFragmentManager()).build().run();
        MailAppDependencies.analytics(getContext())
                .messageAction("MarkNotSpam", isThreadEnabled(), getMailMessageId2(), getAccount());
    }

    /**
     * Reloads the ads for the message location through the application's data manager;
     * getAppContext2 must already hold the application.
     */
    private void reloadMessageAds() {
        ((MailApplication) getAppContext2()).getDataManager().getAdsManager().forLocation(AdLocation.Type.MESSAGE)
                .reload();
    }

    private void markRead() {
        getAccessProcessor().process(new MarkMessageEvent(this, MarkOperation.UNREAD_UNSET, getEditorFactory()));
        MailAppDependencies.analytics(getContext())
                .messageAction("MarkRead", isThreadEnabled(), getMailMessageId2(), getAccount());
    }

    /**
     * Instead of running directly, the spam command goes through a confirmation dialog that also
     * gets the address-book option, an undo text for one message and the undo listener for folder
     * 950.
     */
    private void markSpam() {
        CommandCompleteDialog dialog = CheckSenderInAddressBookCompleteDialog.newInstance(getEditorFactory(),
                isAddToAddressBookEnabled(), new MailsUndoStringProvider(1), getUndoListenerFabric().getForFolder(950L));
        dialog.setRequestCode(RequestCode.SPAM_DIALOG);
        // commitAllowingStateLoss lets the dialog be added without an exception even after the
        // fragment's state has been saved.
        getFragmentManager().beginTransaction().add(dialog, "MarkSpam").commitAllowingStateLoss();
        MailAppDependencies.analytics(getContext())
                .messageAction("MarkSpam", isThreadEnabled(), getMailMessageId2(), getAccount());
    }

    /**
     * Returns the stored application field rather than a context looked up from the fragment.
     */
    private Context getAppContext2() {
        return application;
    }

    private boolean isSmartReplyShown() {
        return bottomItems.isShown(BottomItem.SMART_REPLY);
    }

    private void markUnflagged() {
        getAccessProcessor().process(new MarkMessageEvent(this, MarkOperation.FLAG_UNSET, getEditorFactory()));
        MailAppDependencies.analytics(getContext())
                .messageAction("MarkUnflag", isThreadEnabled(), getMailMessageId2(), getAccount());
    }

    /**
     * True only when the smart-reply bottom item is visible and the loaded message is in its
     * smart-reply stage.
     */
    private boolean isSmartReplyStageShown() {
        if (isSmartReplyShown()) {
            MailMessageContent content = messageContent;
            if (content != null && content.isSmartReplyStage()) {
                return true;
            }
        }
        return false;
    }

    private void markUnread() {
        getAccessProcessor().process(new MarkMessageEvent(this, MarkOperation.UNREAD_SET, getEditorFactory()));
        MailAppDependencies.analytics(getContext())
                .messageAction("MarkUnread", isThreadEnabled(), getMailMessageId2(), getAccount());
    }

    /**
     * The flag is flipped first, so the web view and the analytics event both receive the new
     * value.
     */
    private void toggleDarkMode() {
        darkThemeEnabled = !darkThemeEnabled;
        webView.toggleDarkTheme(getContext(), getDarkThemeEnabled());
        buildMailViewState();
        MailAppDependencies.analytics(getContext()).toggleMailDarkMode(getDarkThemeEnabled(), getNightModeSetting());
    }

    /**
     * The preview info is built from both the attachment and its gallery position, and the holder
     * is created with true as its third argument.
     */
    private AttachPagerAdapter.AttachHolder createAttachHolder(int position, AttachInformation information) {
        return new AttachPagerAdapter.AttachHolder(information, createPreviewInfo(information, position), true);
    }

    private void hideAdBar() {
        adBarView.setVisibility(View.GONE);
        buildMailViewState();
    }

    /**
     * Money attachments count even when attachesCount is zero; for example, a count of 0 with one
     * money attachment still gives true.
     */
    private boolean hasAttaches() {
        return attachesCount > 0 || !attachMoneyList.isEmpty();
    }

    /**
     * When the picker feature is registered and the cloud portal is enabled, the picker opens with
     * the attachment as an extra and the result comes back under GET_CLOUD_PATH_FOR_ONE_ATTACH;
     * otherwise the dialog opens with the default folder name.
     */
    private void saveAttachToCloud(Attach attach) {
        CloudFolderPickerFeature feature = FeatureRegistry.get(CloudFolderPickerFeature.class);
        boolean isCloudFeatureEnabled = getConfiguration().getCloudPortalConfig().isEnabled();
        if (feature != null && isCloudFeatureEnabled) {
            Intent intent = feature.createIntent(requireContext());
            // The cast needs the runtime Attach object to be Serializable; if it is not, a
            // ClassCastException is thrown here.
            intent.putExtra("EXTRA.HIDDEN.ATTACH", (Serializable) attach);
            startActivityForRequest(intent, RequestCode.GET_CLOUD_PATH_FOR_ONE_ATTACH);
        } else {
            showSaveToCloudDialog(getString(park.hotm.email.app.R.string.cloud_folder_to_save), attach);
        }
    }

    /**
     * Lazily creates at most one notice view, found again later by its tag, and inserts it at
     * index 0 so it stays above notices that addNoticeView appends.
     */
    private View getChangeCategoryNoticeView() {
        View view = attachesLayout.findViewWithTag("CHANGE_CATEGORY_DLG");
        if (view == null) {
            view = LayoutInflater.from(getActivity())
                    .inflate(park.hotm.email.app.R.layout.change_category_notice, attachesLayout, false);
            view.setTag("CHANGE_CATEGORY_DLG");
            attachesLayout.addView(view, 0);
        }
        return view;
    }

    /**
     * True when money attachments exist and no attachment load is in progress.
     */
    private boolean hasUnloadedAttaches() {
        return !attachMoneyList.isEmpty() && !attachesLoading;
    }

    /**
     * Uses the same feature and config checks as saveAttachToCloud, but no attachment is passed
     * and the result comes back under GET_CLOUD_PATH_FOR_ATTACHES.
     */
    private void saveAttachesToCloud() {
        CloudFolderPickerFeature feature = FeatureRegistry.get(CloudFolderPickerFeature.class);
        boolean isCloudFeatureEnabled = getConfiguration().getCloudPortalConfig().isEnabled();
        if (feature != null && isCloudFeatureEnabled) {
            startActivityForRequest(feature.createIntent(requireContext()), RequestCode.GET_CLOUD_PATH_FOR_ATTACHES);
        } else {
            showSaveAttachesToCloudDialog(getString(park.hotm.email.app.R.string.cloud_folder_to_save));
        }
    }

    @Override
    public void onContentLoadingStarted() {
        setState(State.LOADING_CONTENT);
    }

    /**
     * Ignored while the fragment is not added; the adapter item at the tapped position is opened
     * and the preview click is recorded.
     */
    @Override
    public void onAttachClicked(int position) {
        if (isAdded()) {
            openAttachment((AttachInformation) attachesAdapter.getItem(position), position);
            MailAppDependencies.analytics(getContext()).onAttachPreviewFromMailClicked(getMailMessageId2(), getAccount());
        }
    }

    protected LetterView getCcLetterView() {
        return ccLetterView;
    }

    /**
     * The target view is cleared first, so repeated calls replace the addresses instead of
     * appending, and one address view is added per item in list order.
     */
    protected void fillLetterView(LetterViewType type, List<AddressItem> items) {
        LetterView view = type.getView(this);
        view.clearItems();
        for (AddressItem item : items) {
            view.addView(createAddressView(item), createAddressLayoutParams());
        }
    }

    /**
     * Only when the category feature is enabled: TRANSACTION and METATHREAD messages check the
     * categorized view types, NO_CATEGORY messages check the uncategorized ones, and every other
     * type gives false.
     */
    @Override
    public boolean isPlateCategoryChangeEnabled() {
        Configuration.CategoryChangeBehavior behavior = ConfigurationRepository.from(getAppContext2())
                .getConfiguration().getCategoryChangeBehavior();
        if (isCategoryFeatureEnabled()) {
            switch (getCategoryViewModel().getType()) {
                case TRANSACTION:
                case METATHREAD:
                    return behavior.getCategorizedViewTypes()
                            .contains(Configuration.CategoryChangeBehavior.ViewType.PLATE);
                case NO_CATEGORY:
                    return behavior.getUncategorizedViewTypes()
                            .contains(Configuration.CategoryChangeBehavior.ViewType.PLATE);
                default:
                    return false;
            }
        }
        return false;
    }

    @Override
    public void onPromoReady() {
        if (isTopFragment()) {
            promoDialog.show(this);
        }
    }

    protected View getCcDividerView() {
        return ccDividerView;
    }

    /**
     * Posting delays the rebuild until the main thread is free and keeps it on the main thread
     * whichever thread reported the change.
     */
    @Override
    public void onViewStateChanged() {
        mainHandler.post(() -> buildMailViewState());
    }

    @Override
    public PlatesPresenter getPlatesPresenter() {
        return platesPresenter;
    }

    protected void findCcDividerView() {
        ccDividerView = headerContainer.findViewById(park.hotm.email.app.R.id.cc_addr_block_top_divider);
    }

    /**
     * A new PrintController is created for every adapter passed in, and printing starts right
     * away.
     */
    public void setPrintDocumentAdapter(PrintDocumentAdapter adapter) {
        printController = new PrintController(getActivity(), adapter);
        startPrinting();
    }

    /**
     * The flag view is also enabled again whenever its checked state is set here.
     */
    void setFlagChecked(boolean checked) {
        flagView.setChecked(checked);
        flagView.setEnabled(true);
    }

    protected void findCcLetterView() {
        ccLetterView = (LetterView) headerContainer.findViewById(park.hotm.email.app.R.id.cc_addr_block);
    }

    protected void loadFolderMessages() {
        getAccessProcessor().process(new FolderAccessCheckEvent(this, headerInfo.getFolderId()));
    }

    /**
     * Pending child transactions are run first so that a promo fragment just added is found; a
     * promo is allowed only while the fragment is added and neither promo tag is present.
     */
    @Override
    public boolean canShowPromo() {
        boolean added = isAdded();
        boolean canShow = false;
        if (added) {
            FragmentManager childFragmentManager = getChildFragmentManager();
            childFragmentManager.executePendingTransactions();
            Fragment fullscreenPromo = childFragmentManager.findFragmentByTag("FRAGMENT_FULLSCREEN_PROMO_TAG");
            Fragment featurePromo = childFragmentManager.findFragmentByTag("dialog_promote_feature");
            if (fullscreenPromo == null && featurePromo == null) {
                canShow = true;
            }
        }
        return canShow;
    }

    @Override
    public void onSaveAllAttachesClicked() {
        saveAllAttaches();
    }

    /**
     * The render timer stops and the container takes the new height only while the container
     * exists, but contentState is told about the render in every case.
     */
    @Override
    public void onContentHeightChanged(int height) {
        if (messageContainer != null) {
            RenderTimeTracker.from(getAppContext2()).getTimer().stop();
            messageContainer.setContentHeight(height);
        }
        contentState.onContentRendered();
    }

    /**
     * Appends to the end of the layout, below the change-category notice that
     * getChangeCategoryNoticeView keeps at index 0.
     */
    @Override
    public void addNoticeView(View view) {
        attachesLayout.addView(view);
    }

    public Configuration.BannerSettings getCategoryConfig() {
        return bannerSettings;
    }

    protected void findFromLetterView() {
        fromLetterView = (LetterView) headerContainer.findViewById(park.hotm.email.app.R.id.from_addr_block);
    }

    /**
     * Writes the content through the data manager only while this is the top fragment and content
     * is loaded.
     */
    public void persistMessage() {
        if (isTopFragment()) {
            MailMessageContent content = messageContent;
            if (content != null) {
                dataManager.updateMessageContent(content);
            }
        }
    }

    @Override
    public MailItemTransactionCategory getMailCategory() {
        HeaderInfo info = headerInfo;
        return info != null ? info.getMailCategory() : null;
    }

    /**
     * Each block is looked up from headerContainer just before use; the cc divider is hidden when
     * CC is empty, and the to block is hidden when To is empty.
     */
    protected void fillAddressBlocks() {
        if (messageContent != null) {
            findToLetterView();
            showAddresses(LetterViewType.TO, messageContent.getTo(), park.hotm.email.app.R.string.mailbox_to);
            findCcLetterView();
            showAddresses(LetterViewType.CC, messageContent.getCC(), park.hotm.email.app.R.string.mailbox_cc);
            findCcDividerView();
            ccDividerView.setVisibility(TextUtils.isEmpty(messageContent.getCC()) ? View.GONE : View.VISIBLE);
            findToBlockView();
            toBlockView.setVisibility(!TextUtils.isEmpty(messageContent.getTo()) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Updates read state and loads ads on every display; the ads view analytics event is sent only
     * when ads are enabled.
     */
    public void onMessageDisplayed() {
        updateReadState();
        loadAds();
        if (isAdsEnabled()) {
            MailAppDependencies.analytics(getContext()).adsReadMsgView();
        }
    }
}
