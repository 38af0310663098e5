/*
 * Shows one mail message and reacts to everything the user does with it: header, web body,
 * attachment plates, contacts, flags and dialogs. Data is fetched by dispatching
 * FragmentAccessEvent subclasses through getEventDispatcher(). Each event calls the data manager
 * in access() and gets its result back through the callback built in getCallHandler, which then
 * calls a method on the fragment. When header info arrives, onHeaderInfoLoaded updates the footer,
 * the flag buttons, the reminder, the five plates and the adapter state in that order. The plates,
 * image loader and selected attachment are written to the Bundle in onSaveInstanceState.
 */
package ru.pelraro.ui.fragments.mailbox;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.RelativeLayout;
import androidx.core.util.Pair;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import com.nobu_games.android.view.web.MailMessageContainer;
import com.nobu_games.android.view.web.MailWebView;
import com.nobu_games.android.view.web.ScrollRegistry;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import ru.pelraro.analytics.LogEvaluator;
import ru.pelraro.analytics.MailAppDependencies;
import ru.pelraro.config.Configuration;
import ru.pelraro.data.entities.Attach;
import ru.pelraro.data.entities.AttachMoney;
import ru.pelraro.data.entities.BannersContent;
import ru.pelraro.data.entities.MailMessageContent;
import ru.pelraro.glasha.domain.enums.GrantsEnum;
import ru.pelraro.googlepay.ui.bottomsheet.paymentmethod.PaymentMethodCallback;
import ru.pelraro.logic.content.AccessibilityException;
import ru.pelraro.logic.content.AttachInformation;
import ru.pelraro.logic.content.FragmentAccessEvent;
import ru.pelraro.logic.content.Permission;
import ru.pelraro.logic.content.Recoverable;
import ru.pelraro.logic.event.LoadHeaderInfoEvent;
import ru.pelraro.logic.header.HeaderInfo;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.ui.dialogs.EntityAction;
import ru.pelraro.ui.dialogs.WaitForActionDialogComplereFactory;
import ru.pelraro.ui.fragments.AbstractWebViewHandlerFragment;
import ru.pelraro.ui.fragments.mailbox.category.CategoryViewModel;
import ru.pelraro.ui.fragments.mailbox.webhandlers.EventHandler;
import ru.pelraro.ui.fragments.mailbox.webhandlers.FineHandler;
import ru.pelraro.ui.fragments.mailbox.webhandlers.InvoiceHandler;
import ru.pelraro.ui.fragments.mailbox.webhandlers.KeywordHandler;
import ru.pelraro.ui.fragments.mailbox.promodialog.PromoDialog;
import ru.pelraro.ui.fragments.utils.ViewHidingHelper;
import ru.pelraro.ui.fragments.view.ContactsView;
import ru.pelraro.ui.webview.WebEventsInterface;
import ru.pelraro.uikit.view.CheckableImageView;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.view.letterview.LetterView;

/**
 * Implements many listener and host interfaces so that the web view, plates, web handlers, dialogs
 * and payment sheets can all call back into this one fragment.
 */
@LogConfig(logLevel = Level.D, logTag = "MailViewFragment")
@SuppressLint("ValidFragment")
public class MailViewFragment extends AbstractWebViewHandlerFragment implements ru.pelraro.ui.fragments.adapter.AttachmentsAdapter.Listener,
        MailWebView.ActionModeListener, ContactsView.Listener, LoaderManager.LoaderCallbacks<String>, MessageContentListener,
        MailFooterState.Listener, ru.pelraro.ui.fragments.mailbox.MailViewHost, MailViewCallbacks, MailViewDelegate.Host,
        ru.pelraro.ui.fragments.mailbox.fastreply.FastReplyView.Listener, ThreadProvider, LoadHeaderInfoEvent.Listener,
        ru.pelraro.ui.fragments.mailbox.webhandlers.LinkHandler.Callback, KeywordHandler.Callback, EventHandler.Callback,
        ru.pelraro.ui.fragments.mailbox.webhandlers.AddressHandler.Callback,
        ru.pelraro.ui.fragments.mailbox.webhandlers.DeliveryHandler.Callback, FineHandler.Callback, InvoiceHandler.Callback,
        ru.pelraro.ui.fragments.mailbox.webhandlers.BookingHandler.Callback,
        ru.pelraro.ui.datepicker.DateTimePicker.Listener, WebEventsInterface.Listener, AmpBridge.Listener, AdapterUpdater.Listener,
        PromoDialog.Listener, PlatesHost,
        ru.pelraro.ui.fragments.mailbox.plates.Plate.Host, ru.pelraro.ui.fragments.mailbox.plates.Plate.Provider,
        ru.pelraro.ui.fragments.mailbox.plates.receipt.ReceiptPlate.Listener,
        ru.pelraro.ui.fragments.mailbox.plates.moneta.MonetaPlate.Listener,
        ru.pelraro.ui.attachmentsgallery.AttachmentsGalleryPresenter.Listener, PaymentMethodCallback,
        ru.pelraro.googlepay.ui.bottomsheet.totalprice.TotalPriceCallback {

    // Shared by all instances; tag and level come from the LogConfig annotation on the class.
    private static final Log log = Log.getLog(MailViewFragment.class);
    private ru.pelraro.ui.reminder.ReminderHelper remindHelper;
    private ru.pelraro.ui.fragments.mailbox.plates.Plate cardPlate;
    private CheckableImageView flagView;
    private ru.pelraro.ui.fragments.mailbox.plates.Plate adPlate;
    private CheckableImageView actionButtonSecondary;
    private ru.pelraro.ui.fragments.mailbox.plates.Plate plateThird;
    private boolean viewsCreated;
    private ru.pelraro.ui.fragments.mailbox.plates.Plate attachPlate;
    private ru.pelraro.ui.fragments.mailbox.plates.Plate bottomAdPlate;
    private ru.pelraro.logic.plates.PlatesChecker plateChecker;
    private AdapterUpdater adapterUpdater;
    private View footerView;
    private boolean darkThemeEnabled;
    private ru.pelraro.ui.fragments.mailbox.plates.PaymentPlateDelegate<MailViewFragment> googlePayDelegate;
    private View headerView;
    private ImageLoaderController imageLoader;
    private HeaderInfo headerInfo;
    private ViewHidingHelper viewHidingHelper;
    private ru.pelraro.tracking.content.ContentTracker contentTracker;
    private MailMessageContainer messageContainer;
    private MailWebView webView;
    private RelativeLayout promoContainer;
    private MailMessageContent messageContent;
    private Collection<AttachMoney> moneyAttachments = new ArrayList<>();
    private ru.pelraro.ui.fragments.mailbox.newmail.NewMailPresenter newMailPresenter =
            new ru.pelraro.ui.fragments.mailbox.newmail.NewMailPresenter(this);
    // Written to the saved state under "selected_attach"; stays null until an attachment is
    // chosen.
    private AttachInformation selectedAttach = null;
    // Lifecycle callbacks such as onViewCreated are forwarded to the current state object, so what
    // happens depends on how far initialization has gone.
    private State state = State.INITIALIZATION_STARTED;
    // Bound to the main looper, so anything posted through it runs on the UI thread.
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Invalidated against the message container each time a page finishes loading.
    private ScrollRegistry scrollRegistry = new ScrollRegistry();
    // Flushed at the start of onSaveInstanceState, before the superclass saves its state.
    private BannerBinder bannerBinder = new BannerBinder();
    private boolean webContentLoaded = false;
    // Built over an empty map; onRecipientsLoaded passes this same instance to refreshState when
    // the banner visibility did not change.
    private ru.pelraro.ui.fragments.mailbox.viewstate.MailViewState attachDownloads =
            new ru.pelraro.ui.fragments.mailbox.viewstate.MailViewState(new HashMap<>());
    // Returned as-is by getMailboxDataHolder.
    private ru.pelraro.ui.fragments.mailbox.DefaultMailboxDataHolder analyticsTracker =
            new ru.pelraro.ui.fragments.mailbox.DefaultMailboxDataHolder();
    // Receives every uri that reaches onAttachUri and hands it to whichever target was set last.
    private ActionHolder attachSource = new ActionHolder();

    /**
     * Remembers what to do with the next picked attachment uri.
     */
    private class ActionHolder {
        /**
         * Null until one of the setters runs; each setter replaces the previous target, so only
         * the most recent request gets the next uri.
         */
        private AttachUriListener delegate;

        void setAttachInformation(AttachInformation attachInformation) {
            this.delegate = new AttachInformationTarget(attachInformation);
        }

        void setPartId(String str) {
            this.delegate = new AttachNameTarget(str);
        }

        void deliverUri(Uri uri) {
            // A uri that arrives before any target was set is silently dropped.
            if (this.delegate != null) {
                this.delegate.onUriPicked(uri);
            }
        }
    }

    // Turns a picked uri into an Intent through the given factory; NONE yields null, so callers
    // must handle a missing intent.
    private enum AttachAction {
        NONE {
            @Override
            Intent perform(ru.pelraro.ui.attachmentsgallery.IntentFactory factory, Uri uri) {
                return null;
            }
        },
        SHARE {
            @Override
            Intent perform(ru.pelraro.ui.attachmentsgallery.IntentFactory factory, Uri uri) {
                return factory.createShareIntent(uri);
            }
        },
        OPEN {
            @Override
            Intent perform(ru.pelraro.ui.attachmentsgallery.IntentFactory factory, Uri uri) {
                return factory.createOpenIntent(uri);
            }
        };

        abstract Intent perform(ru.pelraro.ui.attachmentsgallery.IntentFactory factory, Uri uri);
    }

    // Loads the money attachments for one id and passes a non-empty result to
    // applyMoneyAttachments.
    private static class AttachMoneyLoadEvent extends FragmentAccessEvent<MailViewFragment, ru.pelraro.logic.content.callbacks.AttachMoneyCallback> {
        private static final long serialVersionUID = -6897607395798989237L;
        private final Integer mId;

        protected AttachMoneyLoadEvent(MailViewFragment fragment, Integer num) {
            super(fragment);
            this.mId = num;
        }

        @Override
        public void access(ru.pelraro.logic.content.AccessCallBackHolder holder) throws AccessibilityException {
            // The result comes back through the callback returned by getCallHandler, with this
            // event passed as the receiver.
            getDataManagerOrThrow().loadAttachMoney(this.mId, this);
        }

        @Override
        protected ru.pelraro.logic.content.callbacks.AttachMoneyCallback getCallHandler(final MailViewFragment fragment) {
            return new ru.pelraro.logic.content.callbacks.AttachMoneyCallback() {
                @Override
                public void onSuccess(List<AttachMoney> list) {
                    // A null or empty result is ignored. All loaded money attachments are
                    // applied, and errors are dropped.
                    if (list != null && !list.isEmpty()) {
                        fragment.applyMoneyAttachments(list);
                    }
                }

                @Override
                public void onError() {
                }
            };
        }
    }

    // Lets a load event carry which recipient row it fills; each constant resolves its LetterView
    // from the fragment when the result arrives.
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
                return fragment.getLetterView();
            }
        },
        CC {
            @Override
            public LetterView getView(MailViewFragment fragment) {
                return fragment.getCcLetterView();
            }
        };

        public abstract LetterView getView(MailViewFragment mailViewFragment);
    }

    // Loads the full content of one message by id and folder, then exports it through
    // MessageExporter into the fragment's activity.
    private static class MessageByIdEvent extends FragmentAccessEvent<MailViewFragment, ru.pelraro.logic.content.callbacks.MessageContentCallback> {
        private static final long serialVersionUID = -6897607395798989237L;
        private final String mMessageId;
        private final long mFolderId;

        protected MessageByIdEvent(MailViewFragment fragment, String id, long folderId) {
            super(fragment);
            mMessageId = id;
            mFolderId = folderId;
        }

        @Override
        public void access(ru.pelraro.logic.content.AccessCallBackHolder holder) throws AccessibilityException {
            // Unlike the other events here, this one passes the access holder on to the data
            // manager call.
            getDataManagerOrThrow().loadMessageContent(holder, mMessageId, mFolderId, this);
        }

        @Override
        protected ru.pelraro.logic.content.callbacks.MessageContentCallback getCallHandler(final MailViewFragment fragment) {
            return new ru.pelraro.logic.content.callbacks.MessageContentCallback() {
                @Override
                public void onLoaded(MailMessageContent mailMessageContent) {
                    new ru.pelraro.util.message.MessageExporter(getAppContext(), mailMessageContent).export(fragment.getActivity());
                }
            };
        }
    }

    // Uri target that dispatches an attach action for a stored part id; the file name is always
    // the fixed "attach.png".
    private class AttachNameTarget implements AttachUriListener {
        private final String partId;

        public AttachNameTarget(String str) {
            partId = str;
        }

        @Override
        public void onUriPicked(Uri uri) {
            getEventDispatcher().dispatch(new AttachActionEvent(MailViewFragment.this, partId, uri, "attach.png"));
        }
    }

    // evaluate ignores its argument and always returns the pair's second value; if the pair's
    // first value is true, it also sets aborted.
    static class AbortableLogEvaluator implements LogEvaluator<String> {
        /**
         * Never reset once set, so abort() reports true from the first evaluate call on whenever
         * the condition is true, and false before any evaluate call.
         */
        private boolean aborted;
        private Pair<Boolean, String> conditionPair;

        public AbortableLogEvaluator(Pair<Boolean, String> pair) {
            conditionPair = pair;
        }

        @Override
        public String evaluate(String str) {
            if (conditionPair.first.booleanValue()) {
                aborted = true;
            }
            return conditionPair.second;
        }

        @Override
        public boolean abort() {
            return aborted;
        }
    }

    // Clicks do nothing until setUrl or setAttach has chosen a target. An attach target opens the
    // single-attachment save dialog; a url-only target opens the dialog for all attachments.
    private class AttachClickListener implements View.OnClickListener {
        private AttachTarget actionTarget;

        void setUrl(String str) {
            this.actionTarget = AttachTarget.ofUrl(str);
        }

        void setAttach(String str, Attach attach) {
            this.actionTarget = AttachTarget.ofAttach(str, attach);
        }

        @Override
        public void onClick(View v) {
            if (this.actionTarget != null) {
                String url = this.actionTarget.getUrl();
                Attach attach = this.actionTarget.getAttach();
                if (attach != null) {
                    showSaveToCloudDialog(url, attach);
                } else {
                    showSaveAttachesToCloudDialog(url);
                }
            }
        }

        /**
         * Returns this same instance, so calling setUrl or setAttach later changes what an already
         * registered listener does.
         */
        View.OnClickListener asClickListener() {
            return this;
        }
    }

    // Opens the contact it was built with; the tap is tracked before the contact opens.
    private class ContactClickListener implements View.OnClickListener {
        private final ru.pelraro.ui.fragments.view.ContactInfo footerItem;

        private ContactClickListener(ru.pelraro.ui.fragments.view.ContactInfo contact) {
            this.footerItem = contact;
        }

        @Override
        public void onClick(View v) {
            MailViewFragment.this.trackContactTap();
            MailViewFragment.this.openContact(this.footerItem);
        }
    }

    // Shows the contact popup anchored at the pressed view on long press.
    private class LetterLongClickListener implements View.OnLongClickListener {
        private final ru.pelraro.ui.fragments.view.ContactInfo letterView;

        private LetterLongClickListener(ru.pelraro.ui.fragments.view.ContactInfo contact) {
            this.letterView = contact;
        }

        @Override
        public boolean onLongClick(View v) {
            MailViewFragment.this.trackContactLongTap();
            MailViewFragment.this.showPopup(v, this.letterView);
            // Returning true consumes the long press, so no ordinary click follows it.
            return true;
        }
    }

    // Listener whose callbacks all do nothing, for places that need a MessageContentListener but
    // ignore loading progress.
    private static class NoOpContentListener implements MessageContentListener {
        @Override
        public void onStarted() {
        }

        @Override
        public void onLoadingChanged(boolean loading) {
        }

        @Override
        public void onBannersLoaded(MailMessageContent mailMessageContent, BannersContent bannersContent, BannersContent bannersContent2) {
        }

        @Override
        public void onDone() {
        }
    }

    // Starts a category change with the PLATE view type as the trigger.
    private class PlateClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            MailViewFragment.this.changeCategory(Configuration.CategoryChangeBehavior.ViewType.PLATE);
        }
    }

    // Loads contacts for an address string and fills the recipient row named by the
    // LetterViewType.
    private static class RecipientsLoadEvent extends FragmentAccessEvent<MailViewFragment, ru.pelraro.logic.content.callbacks.ContactsCallback> {
        private final String mAddresses;
        private final LetterViewType mLetterViewType;

        @Override
        public void access(ru.pelraro.logic.content.AccessCallBackHolder holder) throws AccessibilityException {
            getDataManagerOrThrow().loadContacts(mAddresses, this);
        }

        private RecipientsLoadEvent(MailViewFragment fragment, LetterViewType letterViewType, String addresses) {
            // The only event here built with Recoverable.False; the others use the one-argument
            // constructor.
            super(fragment, new Recoverable.False());
            mLetterViewType = letterViewType;
            mAddresses = addresses;
        }

        @Override
        protected ru.pelraro.logic.content.callbacks.ContactsCallback getCallHandler(final MailViewFragment fragment) {
            return new ru.pelraro.logic.content.callbacks.ContactsCallback() {
                @Override
                public void onCompleted(List<ru.pelraro.ui.fragments.view.ContactInfo> list) {
                    // Banner state is updated from the contacts before the letter view is filled
                    // with them.
                    fragment.onRecipientsLoaded(mLetterViewType, list);
                    fragment.fillLetterView(mLetterViewType, list);
                }
            };
        }
    }

    // Mutes or unmutes one contact address; on completion it shows a notice and refreshes the
    // header.
    private static class ContactMuteEvent extends FragmentAccessEvent<MailViewFragment, ru.pelraro.logic.content.callbacks.MuteContactCallback> {
        private final String mAddress;
        private final boolean mNeedMute;

        @Override
        public void access(ru.pelraro.logic.content.AccessCallBackHolder holder) throws AccessibilityException {
            getDataManagerOrThrow().setContactMuted(mAddress, mNeedMute, this);
        }

        private ContactMuteEvent(MailViewFragment fragment, String address, boolean needMute) {
            super(fragment);
            mAddress = address;
            mNeedMute = needMute;
        }

        @Override
        protected ru.pelraro.logic.content.callbacks.MuteContactCallback getCallHandler(final MailViewFragment fragment) {
            return new ru.pelraro.logic.content.callbacks.MuteContactCallback() {
                @Override
                public void onCompleted() {
                    ru.pelraro.util.notification.Notifier notifier = ru.pelraro.util.notification.Notifier.from(getAppContext());
                    // mNeedMute picks the message: true shows the muted text, false the unmuted
                    // text.
                    notifier.builder().text(mNeedMute ? park.hotm.email.app.R.string.user_muted
                            : park.hotm.email.app.R.string.user_unmuted).show();
                    fragment.updateHeader();
                }
            };
        }
    }

    // Assumes imageLoader and all five plates are already set; calling this before they exist
    // would throw a NullPointerException.
    @Override
    @SuppressLint("RestrictedApi")
    public void onSaveInstanceState(Bundle bundle) {
        // Pending banner bindings are flushed before anything is written to the bundle.
        this.bannerBinder.flush();
        super.onSaveInstanceState(bundle);
        bundle.putSerializable("selected_attach", this.selectedAttach);
        bundle.putBoolean("menu_visibility", isMenuVisible());
        bundle.putBoolean("extra_dark_theme_in_mail", this.darkThemeEnabled);
        // Each plate then writes its own entries into the same bundle.
        bundle.putParcelable("extra_image_loader_state", this.imageLoader.saveState());
        this.cardPlate.saveState(bundle);
        this.adPlate.saveState(bundle);
        this.plateThird.saveState(bundle);
        this.attachPlate.saveState(bundle);
        this.bottomAdPlate.saveState(bundle);
    }

    @Override
    public void onViewCreated(View view, Bundle bundle) {
        // The state object sees the new view before the superclass handles it.
        this.state.onViewCreated(this);
        super.onViewCreated(view, bundle);
    }

    // Looks the part id up in the attachments adapter; an unknown id only logs a warning, and a
    // match is opened with 0 as the second argument.
    @Override
    public void openAttachmentPart(String partId) {
        Attach attachByPartId = findAttachByPartId(partId);
        if (attachByPartId == null) {
            log.w("Attach is null!! Part ID = " + partId);
        } else {
            openAttachment(attachByPartId, 0);
        }
    }

    /**
     * Scrolls the message container so that the given view ends up in the middle third of the screen.
     */
    public void ensureViewVisible(View view) {
        // Does nothing for views outside the message container. Example: with heightPixels 1920
        // the band is 640..1280; a view at top 300 scrolls by -340 and one at top 1500 scrolls by
        // 220.
        if (isViewInside(view, getMessageContainer())) {
            int[] location = new int[2];
            view.getLocationOnScreen(location);
            int top = location[1];
            int upperBound = requireAppContext().getResources().getDisplayMetrics().heightPixels / 3;
            int lowerBound = upperBound * 2;
            if (top < upperBound) {
                getMessageContainer().scrollBy(0, top - upperBound);
            } else if (top > lowerBound) {
                getMessageContainer().scrollBy(0, top - lowerBound);
            }
        }
    }

    @Override
    public void onAttachChanged(String partId) {
    }

    @Override
    public void onAttachRemoved(String partId) {
    }

    // Adds the contact at once when READ_CONTACTS is granted, otherwise asks for the permission;
    // the analytics event is sent in both cases.
    public void onAddContactClick() {
        Permission permission = Permission.READ_CONTACTS;
        if (permission.isGranted(getActivity())) {
            addContactToBook();
        } else {
            this.newMailPresenter.requestPermission(permission);
        }
        MailAppDependencies.analytics(getContext()).addContactDialogueAction("AddClick");
    }

    @Override
    public ru.pelraro.ui.fragments.mailbox.plates.Plate getPlatesPrimary() {
        return this.cardPlate;
    }

    // Builds a new view model from the current header info on every call.
    public CategoryViewModel getCategoryViewModel() {
        return ru.pelraro.category.factory.CategoryViewModelFactory.create(getCurrentHeaderInfo(), requireAppContext());
    }

    @Override
    public void onLoaderReset(Loader<String> loader) {
    }

    @Override
    public boolean isMessageOpen() {
        return isContentVisible();
    }

    @Override
    public void showNotificationFilterPromo() {
        // The promo layout is inflated straight into promoContainer (attach flag true), so each
        // call adds another copy.
        View inflate = getActivity().getLayoutInflater().inflate(park.hotm.email.app.R.layout.notification_filter_promo, this.promoContainer, true);
        final View promoView = inflate.findViewById(park.hotm.email.app.R.id.notification_promo_view);
        // Closing hides the contact notification, sets the promo view to GONE (8) and reports the
        // close to the plates checker.
        promoView.findViewById(park.hotm.email.app.R.id.close_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MailViewFragment.this.hideContactNotification();
                promoView.setVisibility(8);
                MailViewFragment.this.plateChecker.onPromoClosed();
            }
        });
        // The checker is told the promo is shown before the contact notification appears.
        this.plateChecker.onPromoShown();
        showContactNotification();
    }

    @Override
    public String getThreadId() {
        // Returns an empty string until header info has loaded.
        return this.headerInfo == null ? "" : this.headerInfo.getThreadId();
    }

    @Override
    public ru.pelraro.ui.fragments.mailbox.plates.Plate getPlatesSecondary() {
        return this.attachPlate;
    }

    // Stores the header and refreshes every piece of UI that depends on it; the adapter state is
    // rebuilt last so it sees the updated header.
    @Override
    public void onHeaderInfoLoaded(HeaderInfo headerInfo) {
        this.headerInfo = headerInfo;
        updateFooter();
        // Flag and compare buttons are updated only when both views exist.
        if (!(this.actionButtonSecondary == null || this.flagView == null)) {
            updateCompareState(this.headerInfo.isComparableWithMailMessage());
            updateFlagState();
            // The favorite toggle follows the header's isNew value, the flag toggle its isFlagged
            // value.
            setFavoriteChecked(this.headerInfo.isNew());
            setFlagChecked(this.headerInfo.isFlagged());
        }
        if (isChangeCategoryDialogShown()) {
            updateCategoryPlate();
        }
        // A reminder time of -1 means there is nothing to show, as does a disabled common feature.
        if (isCommonFeatureEnabled() && headerInfo.getReminderTime() != -1L) {
            this.remindHelper.showReminder(headerInfo.getReminderTime());
        }
        // All five plates refresh against the new header before the adapter state is rebuilt.
        this.cardPlate.refresh();
        this.adPlate.refresh();
        this.plateThird.refresh();
        this.attachPlate.refresh();
        this.bottomAdPlate.refresh();
        this.adapterUpdater.updateState(buildMailViewState());
    }

    // Uses the header info held right now; needShowError is passed through to the event unchanged.
    protected void requestMessage(boolean needShowError) {
        getEventDispatcher().dispatch(new GetMessageEvent(this, this.headerInfo, needShowError));
    }

    @Override
    public void onAttachUri(Uri uri) {
        this.attachSource.deliverUri(uri);
    }

    // Stops the page-load, render and open traces only when a container exists; the view analytics
    // event is sent in every case.
    @Override
    public void onPageLoaded(int percentage) {
        if (this.messageContainer != null) {
            reportScrollPosition(this.messageContainer.getContentHeight());
            this.scrollRegistry.invalidate(this.messageContainer);
            MailViewTraces traces = MailViewTraces.from(requireAppContext());
            traces.getPageLoadTrace().stop();
            traces.getRenderTrace().stop();
            traces.getOpenTrace().stop();
            if (isSignatureReplaced()) {
                reportFinesUrlView();
            }
        }
        MailAppDependencies.analytics(requireAppContext()).messageViewEvent(hasHtmlThumbnail());
    }

    // Only the payment delegate's state is restored here.
    @Override
    public void onRestoreState(Bundle savedInstanceState) {
        this.googlePayDelegate.restoreState(savedInstanceState);
    }

    // Dispatches the mute change, then logs it with "menu" as the source.
    @Override
    public void onMuteContactChanged(String address, boolean isMuted) {
        getEventDispatcher().dispatch(new ContactMuteEvent(this, address, isMuted));
        MailAppDependencies.analytics(getContext()).contactNotificationAction("menu", isMuted);
    }

    public ru.pelraro.ui.fragments.mailbox.MailboxDataHolder getMailboxDataHolder() {
        return this.analyticsTracker;
    }

    // False when content has not loaded; true only for more than one recipient.
    public boolean hasMultipleRecipients() {
        return getMessageContent() != null && getMessageContent().getRecipientsCount() > 1;
    }

    // Hides only a visible header and shows only a hidden one, returning the helper's result; if
    // the header is already as requested it returns false. The web view is invalidated first in
    // every case.
    protected boolean toggleHeaderVisibility(boolean shouldBeVisible) {
        this.webView.invalidate();
        boolean visible = this.headerView.getVisibility() == 0;
        if (visible && !shouldBeVisible) {
            return this.viewHidingHelper.hide();
        }
        if (visible || !shouldBeVisible) {
            return false;
        }
        return this.viewHidingHelper.show();
    }

    @Override
    public void onWebViewReady() {
        // Posting through mainHandler runs showWebView on the main thread, after the current
        // message finishes, whatever thread called this.
        this.mainHandler.post(new Runnable() {
            @Override
            public void run() {
                MailViewFragment.this.showWebView();
            }
        });
    }

    // The folder filter and preselected folder both come from the current header's folder id;
    // commitAllowingStateLoss lets the dialog be added even after state was saved.
    public void showMoveToFolderDialog() {
        ru.pelraro.ui.dialogs.ResultDialogFragment dialog = ru.pelraro.ui.dialogs.FolderSelectionDialog.newInstance(
                park.hotm.email.app.R.string.action_move_to_folder, createEditorFactory(), createUndoListenerFabric(),
                new MailsUndoStringProvider(1), new WaitForActionDialogComplereFactory(),
                ru.pelraro.folder.filter.FolderFilter.forFolder(getCurrentHeaderInfo().getFolderId()),
                getCurrentHeaderInfo().getFolderId(), 500014L);
        dialog.setRequestCode(RequestCode.MOVE_DIALOG);
        getFragmentManager().beginTransaction().add(dialog, "FOLDER_SELECTION_DIALOG").commitAllowingStateLoss();
        MailAppDependencies.analytics(getContext()).messageAction("Move", isThreadEnabled(), getMailMessageId(), getAccount());
    }

    // Without the MARK_AS_IMPORTANT grant only the unavailable notice is shown; otherwise the flag
    // is inverted. headerInfo must already be set.
    public void toggleImportantFlag() {
        if (!hasGrant(GrantsEnum.MARK_AS_IMPORTANT)) {
            showActionUnavailable();
        } else if (this.headerInfo.isFlagged()) {
            markAsUnflagged();
        } else {
            markAsFlagged();
        }
    }

    @Override
    public boolean isSwipeEnabled() {
        return isTopFragment();
    }

    // Linear scan of the adapter items that returns the first Attach with an equal part id; items
    // of other types are skipped, and null means no items or no match.
    public Attach findAttachByPartId(String partId) {
        List attaches = this.attachesAdapter.getItems();
        if (attaches != null) {
            log.d("Receipt view attachments size: " + attaches.size());
            for (int i = 0; i < attaches.size(); i++) {
                ru.pelraro.ui.fragments.adapter.AttachmentItem item = (ru.pelraro.ui.fragments.adapter.AttachmentItem) attaches.get(i);
                if (item instanceof Attach) {
                    Attach attach = (Attach) item;
                    if (attach.getPartId().equals(partId)) {
                        return attach;
                    }
                }
            }
        }
        return null;
    }

    // The request code comes from the UNSUBSCRIBE action for the MAIL entity, so the dialog result
    // can be matched to this action.
    public void showUnsubscribeDialog() {
        ru.pelraro.ui.dialogs.ResultDialogFragment dialog = createOperationDialog(createEditorFactory());
        dialog.setRequestCode(EntityAction.UNSUBSCRIBE.getCode(EntityAction.Entity.MAIL));
        getFragmentManager().beginTransaction().add(dialog, "UnsubscribeCompleteDialog").commitAllowingStateLoss();
        MailAppDependencies.analytics(getContext()).messageAction("Unsubscribe", isThreadEnabled(), getMailMessageId(), getAccount());
    }

    // Inverts the read state based on the header's isNew; headerInfo must already be set.
    public void toggleReadState() {
        if (this.headerInfo.isNew()) {
            markAsRead();
        } else {
            markAsUnread();
        }
    }

    // No-op until the web view exists. The banner is set to GONE (8), the content view stays
    // VISIBLE (0) only while something is loading or pending, and the web view is shown.
    void showWebView() {
        if (this.webView != null) {
            this.bannerView.setVisibility(8);
            if (hasLoadingOrPending()) {
                this.contentView.setVisibility(0);
            } else {
                this.contentView.setVisibility(8);
            }
            this.webView.setVisibility(0);
        }
    }

    // Only a non-empty FROM list matters; the banner flag comes from the first contact.
    protected void onRecipientsLoaded(LetterViewType viewType, List<ru.pelraro.ui.fragments.view.ContactInfo> list) {
        boolean isBannerVisible = true;
        if (viewType == LetterViewType.FROM && !list.isEmpty()) {
            if (!list.get(0).isBannerVisible()) {
                isBannerVisible = false;
            }
            // A change in banner visibility rebuilds the full view state; otherwise the adapter is
            // refreshed with the stored attachDownloads state.
            if (this.isBannerShown != isBannerVisible) {
                this.isBannerShown = isBannerVisible;
                this.adapterUpdater.refreshState(buildMailViewState());
            } else {
                this.adapterUpdater.refreshState(this.attachDownloads);
            }
        }
    }

    private static boolean isTerminalState(int state) {
        return state == 5 || state == 8;
    }

    // Inclusive comparison: a state equal to the threshold counts as reached.
    private boolean isAtLeast(int state, int thresholdState) {
        return state >= thresholdState;
    }

    // Protected so a subclass can supply a different header layout; the two getters below work the
    // same way.
    protected int getHeaderLayoutRes() {
        return park.hotm.email.app.R.layout.mailview_header_from_to;
    }

    protected int getHiddenBlockLayoutRes() {
        return park.hotm.email.app.R.layout.hidden_block_from_to;
    }

    protected int getMessageContainerLayoutRes() {
        return park.hotm.email.app.R.layout.mailview_message_container;
    }
}
