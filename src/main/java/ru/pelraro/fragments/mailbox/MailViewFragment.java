/*
 * Shows one mail message in a WebView, together with its header (subject, date, sender bubbles and
 * a to/cc block that opens on demand), a strip of attachments, ads, a smart-reply footer and the
 * toolbar actions for the message. Control runs through the nested State enum. Lifecycle hooks and
 * the GetMessageEvent results call applyPendingState, which applies a state at once while the
 * fragment is resumed and otherwise keeps it in pendingState until onResume. LOADED_CONTENT_OK
 * binds the loaded content, and MailHtmlLoadEvent appends the bridge scripts on a computation
 * executor before it loads the HTML. Data work goes through FragmentAccessEvent subclasses started
 * by runAccessEvent, which call the CommonDataManager and report back to the fragment in
 * onComplete. messageContent, headerInfo and the attachment collections are shared state that most
 * methods read once content has loaded; the nested HeaderInfo types give header fields from a list
 * message, a push, plain fields or loaded content.
 */
package ru.pelraro.fragments.mailbox;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.nobu_games.android.view.web.MailMessageContainer;
import com.nobu_games.android.view.web.MailWebView;
import com.nobu_games.android.view.web.ScrollRegistry;
import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import ru.pelraro.AttachSaver;
import ru.pelraro.MailApplication;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.NullAnalyticsContext;
import ru.pelraro.analytics.UseCaseAnalytics;
import ru.pelraro.ctrl.dialogs.ChoiceDialog;
import ru.pelraro.fragments.AbstractWebViewHandlerFragment;
import ru.pelraro.fragments.adapter.AdapterEventHelper;
import ru.pelraro.fragments.adapter.AttachMoneyAdapter;
import ru.pelraro.fragments.adapter.AttachmentsAdapter;
import ru.pelraro.fragments.adapter.ContentAdapter;
import ru.pelraro.fragments.adapter.HeaderAdapter;
import ru.pelraro.fragments.utils.HiddenBlockToggler;
import ru.pelraro.fragments.view.BubblePopupWindow;
import ru.pelraro.mailapp.analytics.MailViewUseCase;
import ru.pelraro.mailapp.chrometabs.ChromeTab;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandCompleteListener;
import ru.pelraro.data.cmd.server.LoadAdsParametersCommand;
import ru.pelraro.logic.content.AccessProcessor;
import ru.pelraro.logic.content.AccessibilityException;
import ru.pelraro.data.entities.AdvertisingBanner;
import ru.pelraro.data.entities.AdvertisingParameters;
import ru.pelraro.data.cmd.database.DatabaseCommands;
import ru.pelraro.data.entities.Attach;
import ru.pelraro.data.entities.AttachCloud;
import ru.pelraro.mailbox.content.AttachCloudStock;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.data.entities.AttachLink;
import ru.pelraro.mailbox.content.AttachMoney;
import ru.pelraro.mailbox.content.AttachMoneyViewModel;
import ru.pelraro.data.entities.BannersContent;
import ru.pelraro.mailbox.content.DataManagerAccess;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailAttacheMoney;
import ru.pelraro.data.entities.MailBoxFolder;
import ru.pelraro.data.entities.MailMessageContent;
import ru.pelraro.mailbox.content.MetaContact;
import ru.pelraro.mailbox.content.impl.ActionBuilderImpl;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.data.dao.ResourceObserver;
import ru.pelraro.ui.CancelMoneyTransactionDialog;
import ru.pelraro.ui.MailFileBrowserActivity;
import ru.pelraro.ui.MessageStateManager;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.ui.attachmentsgallery.AttachmentGalleryHandler;
import ru.pelraro.uikit.dialog.LoadingDialog;
import ru.pelraro.uikit.dispatch.Dispatcher;
import ru.pelraro.uikit.view.CheckableImageView;
import ru.pelraro.util.print.MailExporter;
import ru.pelraro.util.print.MailPrinter;
import ru.pelraro.util.print.PrintHelper;
import ru.pelraro.utils.AttachMoneyUtils;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.view.letterview.LetterView;
import android.content.ContextWrapper;
import android.graphics.RectF;
import android.support.annotation.Keep;
import android.support.v7.widget.LinearLayoutManager;
import android.view.MenuItem;
import park.hotm.email.app.R;
import ru.pelraro.ctrl.dialogs.SaveToCloudDialog;
import ru.pelraro.ctrl.dialogs.SaveToCloudDialogFactory;
import ru.pelraro.fragments.adapter.AdPlacementCallback;
import ru.pelraro.logic.content.Advertising;
import ru.pelraro.logic.content.MailFeature;
import ru.pelraro.util.SnackbarBuilder;
import ru.pelraro.util.print.PrintSupport;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.StateSet;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.network.HostProvider;
import ru.pelraro.ui.ActionBarHost;
import ru.pelraro.uikit.actionbar.ActionBarAnimator;
import ru.pelraro.uikit.toolbar.animation.ScrollStateChecker;
import ru.pelraro.util.push.ClearNotificationParams;
import ru.pelraro.util.push.NotificationHandler;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.ContactsContract;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.widget.CompoundButton;
import java.util.Iterator;
import java.util.List;
import ru.pelraro.ConfigurationLocator;
import ru.pelraro.fragments.adapter.AttachItemDecoration;
import ru.pelraro.ui.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailbox.cmd.ContactsCommand;
import ru.pelraro.mailbox.cmd.CommandStatus;
import ru.pelraro.mailbox.cmd.server.MailCommandStatus;
import ru.pelraro.mailbox.content.AttachmentHelper;
import ru.pelraro.mailbox.content.Configuration;
import ru.pelraro.mailbox.content.MoneyToViewModelConverter;
import ru.pelraro.logic.content.Permission;
import ru.pelraro.utils.Locator;
import ru.pelraro.utils.safeutils.SafePackageManager;
import android.content.DialogInterface;
import android.graphics.Rect;
import android.view.ContextMenu;
import android.widget.ImageView;
import ru.pelraro.AvatarLoader;
import ru.pelraro.StorageDirectories;
import ru.pelraro.ctrl.dialogs.WebViewMenu;
import ru.pelraro.fragments.adapter.AdItemHolder;
import ru.pelraro.fragments.mailbox.newmail.BubbleView;
import ru.pelraro.fragments.settings.SettingsActivity;
import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.ui.attachmentsgallery.AttachPagerAdapter;
import ru.pelraro.ui.attachmentsgallery.AttachmentGalleryActivity;
import ru.pelraro.uikit.dialog.MailDialog;
import ru.pelraro.util.print.PrintLoader;
import ru.pelraro.utils.DiskSpace;
import ru.pelraro.utils.address.AddressItem;
import android.content.ActivityNotFoundException;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.util.Patterns;
import ru.pelraro.ctrl.dialogs.CheckSenderInAddressBookCompleteDialog;
import ru.pelraro.ctrl.dialogs.CompressDialog;
import ru.pelraro.ctrl.dialogs.MoveToFolderDialog;
import ru.pelraro.ctrl.dialogs.WaitForActionDialogComplereFactory;
import ru.pelraro.data.entities.MailboxSearch;
import ru.pelraro.mailbox.cmd.ExecutorSelector;
import ru.pelraro.mailbox.cmd.CodeExecutor;
import ru.pelraro.mailbox.content.EditorFactory;
import ru.pelraro.mailbox.content.impl.MarkNoSpamOperation;
import ru.pelraro.mailbox.content.impl.MoveTrashOperation;
import ru.pelraro.mailbox.content.impl.RemoveFromTrashOperation;
import ru.pelraro.ui.SearchActivity;
import ru.pelraro.ui.writemail.SharingActivity;
import ru.pelraro.ui.writemail.WriteActivity;
import ru.pelraro.util.ErrorSnackbarBuilder;
import android.print.PrintDocumentAdapter;
import ru.pelraro.ctrl.dialogs.EntityAction;
import ru.pelraro.ctrl.dialogs.EntityActionDialog;
import ru.pelraro.ctrl.dialogs.MoveCompleteDialogs;
import ru.pelraro.ctrl.dialogs.UndoListenerFabric;
import ru.pelraro.ctrl.dialogs.UndoListenerMailViewFabric;
import ru.pelraro.ctrl.dialogs.UnsubscribeCompleteDialogs;
import ru.pelraro.mailbox.cmd.database.SelectMailContent;
import ru.pelraro.mailbox.content.MailInfo;
import ru.pelraro.share.NewMailParameters;
import android.support.v4.util.Pair;
import com.xiaofeng.flowlayoutmanager.FlowLayoutManager;
import java.util.Collections;
import java.util.HashMap;
import ru.pelraro.fragments.adapter.AdViewHolderCallback;
import ru.pelraro.fragments.adapter.ReadEmailAdAdapter;
import ru.pelraro.fragments.adapter.SmartReplySpacingDecoration;
import ru.pelraro.fragments.view.AbstractMailsItemView;
import ru.pelraro.fragments.view.MailsBannerView;
import ru.pelraro.fragments.view.SmartReplyView;
import ru.pelraro.mailbox.cmd.database.SelectAttachMoneyByMessageContent;
import ru.pelraro.logic.content.AdsManager;
import ru.pelraro.mailbox.content.AdsProvider;
import ru.pelraro.ui.TwoPanelActivity;
import java.util.Arrays;
import ru.pelraro.mailbox.cmd.CheckEmailInAddressBookCommand;
import ru.pelraro.data.cmd.database.BannersAdvertisingContentInfo;
import ru.pelraro.logic.content.DataManager;
import ru.pelraro.mailbox.content.SingleDetach;
import android.os.Parcel;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.Date;
import ru.pelraro.mailbox.cmd.server.RequestInitiator;
import ru.pelraro.logic.content.AccessCallBack;
import ru.pelraro.mailbox.content.Editor;
import ru.pelraro.mailbox.content.EntityManager;
import ru.pelraro.mailbox.content.MailItemTransactionCategory;
import ru.pelraro.data.entities.MailMessage;
import ru.pelraro.mailbox.content.TransitionAccessEvent;
import ru.pelraro.uikit.toolbar.ToolbarBehavior;
import ru.pelraro.util.MailDateFormatter;
import ru.pelraro.util.push.NewMailPush;
import android.annotation.TargetApi;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import ru.pelraro.mailbox.cmd.RefreshAttachLinksCommand;
import ru.pelraro.mailbox.content.MailMessageId;
import ru.pelraro.ui.UiController;
import ru.pelraro.util.DateFormatter;


@SuppressLint("ValidFragment")
@LogConfig(logLevel = Level.D, logTag = "MailViewFragment")
public class MailViewFragment extends AbstractWebViewHandlerFragment implements LoaderManager.LoaderCallbacks, MailWebView.ActionModeListener,
        AdapterEventHelper.Listener, AttachmentsAdapter.OnItemActionListener, MailFooterState.Listener,
        MailFooterCallback, HeaderViewController.Listener, BannerPresenter.Listener, MailViewController, MailViewContextProvider,
        MailContentCallback, BubblePopupWindow.Listener {

    /**
     * Pairs a PublisherAdView with the frame inflated from google_dfp_banner_container. The ad
     * view is added during construction, so getContainer already holds the ad when showDfpBanner
     * binds it into the DFP_AD_BAR slot.
     */
    private static class BannerContainer {
        @NonNull
        private final PublisherAdView adView;
        @NonNull
        private final ViewGroup container;

        BannerContainer(@NonNull Context context, @NonNull PublisherAdView adView) {
            this.adView = adView;
            // The frame is inflated with a null parent, so the layout params of its root are not
            // applied here; they are set by whatever view group later takes the container.
            this.container = (ViewGroup) LayoutInflater.from(context)
                    .inflate(park.hotm.email.app.R.layout.google_dfp_banner_container, null);
            layoutAdView();
        }

        private void layoutAdView() {
            // Full width and wrap-content height: the ad fills the width of the container and
            // takes the height it reports.
            adView.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            container.addView(adView);
        }

        ViewGroup getContainer(){
            return container;
        }

        PublisherAdView getAdView(){
            return adView;
        }
    }

    /**
     * Adapts ScrollRegistry callbacks to a ContentAdapter.ScrollObserver. Every scroll of the
     * message container is forwarded as onContentScrolled, with the pair arguments ignored.
     */
    private static class ScrollListener implements ScrollRegistry.OnScrollListener {
        @NonNull
        private ContentAdapter.ScrollObserver listener;

        ScrollListener(@NonNull ContentAdapter.ScrollObserver listener){
            this.listener = listener;
        }

        @Override
        public ScrollRegistry.ListenerState onScrolled(MailMessageContainer viewRoot, int selectedPair, int numberOfPairs) {
            listener.onContentScrolled();
            // LISTENING keeps this listener registered for later scrolls.
            return ScrollRegistry.ListenerState.LISTENING;
        }
    }

    /**
     * Loads the ad parameters for the active login. When the command finishes, it passes them,
     * together with the banner chosen by findDfpBanner, to showDfpBanner. The event is started by
     * showMessageBanner.
     */
    private static class AdsParametersEvent extends FragmentAccessEvent<MailViewFragment> {

        private final AdvertisingBanner mContent;

        AdsParametersEvent(MailViewFragment fragment, AdvertisingBanner content) {
            super(fragment);
            this.mContent = content;
        }

        @Override
        public void access(AccessProcessor holder) throws AccessibilityException {
            // The event is passed as the command listener, so the result comes back to onComplete
            // below.
            getDataManagerOrThrow().executeCommand(new LoadAdsParametersCommand(getFragmentOrThrow().getActivity(), getDataManagerOrThrow().getActiveLogin()), this);
        }

        @Override
        public void onComplete(@NonNull MailViewFragment fragment, Command command) {
            super.onComplete(fragment, command);

            // The fragment may have been detached while the command ran, so the banner is shown
            // only while it is still added. A result that is not OK still reaches showDfpBanner,
            // with null parameters.
            if (fragment != null && fragment.isAdded()) {
                fragment.showDfpBanner(extractParameters(command.getResult()), mContent);
            }
        }

        /**
         * The AdvertisingParameters an OK status of LoadAdsParametersCommand carries; null when
         * the command did not get them.
         */
        private <T> AdvertisingParameters extractParameters(T result) {
            return result instanceof CommandStatus.OK ? (AdvertisingParameters) ((CommandStatus<?>) result).getData() : null;
        }
    }

    /**
     * Runs the inherited permission check and then opens MailFileBrowserActivity in folder-only
     * mode, so the user picks a target folder. The chosen path comes back to onActivityResult
     * under SAVE_ATTACHMENT and is passed to attachStateListener.dispatchSave.
     */
    private static class SaveAttachmentEvent extends PermissionCheckEvent<MailViewFragment> {

        private static final long serialVersionUID = -7373053558497504154L;

        SaveAttachmentEvent(MailViewFragment fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessProcessor holder) throws AccessibilityException {
            // The inherited check runs before the browser is started.
            super.access(holder);
            final MailViewFragment mailViewFragment = getFragmentOrThrow();
            Intent intent = new Intent(mailViewFragment.getActivity(), MailFileBrowserActivity.class);
            intent.putExtra("extra_only_folder", true);
            mailViewFragment.startForResult(intent, RequestCode.SAVE_ATTACHMENT);
            // Called right after the start, so the browser uses the open-up and close-up
            // animations instead of the default transition.
            mailViewFragment.getActivity().overridePendingTransition(park.hotm.email.app.R.anim.open_up_activity,
                    park.hotm.email.app.R.anim.close_up_activity);
            onEventComplete();
        }

    }

    /**
     * Chooses what happens to a file once it has been fetched. NONE returns no intent, so
     * startExternalActivity does nothing; SHARE and OPEN ask AttachmentGalleryHandler for a share
     * intent or a view intent for the file.
     */
    private enum AttachAction {
        NONE {
            @Override
            Intent perform(AttachmentGalleryHandler handler, File file) {
                return null;
            }
        },
        SHARE {
            @Override
            Intent perform(AttachmentGalleryHandler handler, File file) {
                return handler.buildShareIntent(file);
            }
        },
        OPEN {
            @Override
            Intent perform(AttachmentGalleryHandler handler, File file) {
                return handler.buildViewIntent(file);
            }
        };

        abstract Intent perform(AttachmentGalleryHandler handler, File file);
    }

    /**
     * Checks access to one folder only, with the pin and authorization checks turned off.
     * loadMessageFolder starts it on every resume through State.onResume.
     */
    private static class FolderAccessEvent extends FragmentAccessEvent<MailViewFragment> {

        private final long mFolderId;

        protected FolderAccessEvent(MailViewFragment fragment, long folderId) {
            super(fragment);
            mFolderId = folderId;
        }

        @Override
        public void access(AccessProcessor holder) throws AccessibilityException {
            // If performChecks returns without throwing, the folder is open and the event simply
            // completes.
            try {
                new ActionBuilderImpl<>(getFragmentOrThrow().getActivity(), getDataManagerOrThrow()).withoutPinAccessCheck()
                        .withoutAuthorizedAccessCheck().withFolderAccessCheck(mFolderId).performChecks();
                onEventComplete();
            } catch (DataManagerAccess.DataManagerNotReadyException exc) {
                throw exc;
            } catch (AccessibilityException e) {
                getFragmentOrThrow().applyPendingState(State.ACCESS_DENIED);
                onEventComplete();
            }
        }

    }

    /**
     * Click handler bound to one attachment and created by ClickListenerHolder.setAttach. With a
     * null attachment the click does nothing; otherwise it opens the save-to-cloud dialog for that
     * attachment.
     */
    private class AttachClickListener implements View.OnClickListener{

        private final Attach attach;

        AttachClickListener(Attach attach){
            this.attach = attach;
        }

        @Override
        public void onClick(View v) {
            if (attach != null){
                saveAttachmentToCloud(attach);
            }
        }
    }

    private static final Log log = Log.getLog(MailViewFragment.class);

    private PrintWebViewClient webViewClient;
    private CheckableImageView flaggedButton;
    private CheckableImageView readButton;
    /**
     * Set by onContentLoaded when a load fails: false for NO_MSG and true for every other failure.
     * LOAD_ERROR passes it to showMessageView as needSetup, so the retry button is shown only for
     * failures other than NO_MSG.
     */
    private boolean isLoading;
    private LetterView fromBlock;
    private LetterView secondaryLetterView;
    private LetterView ccBlock;
    private View attachmentView;
    private View bottomSeparator;
    private View extendButton;
    private View headerView;
    private View accessDeniedBlock;
    private View footerView;
    private View stickyButton;
    private View retryLoadingButton;
    private ToggleButton stickyButtonIcon;
    private TextView headerTextView;
    private View unblockResourceView;
    private MessageStateManager messageStateManager;
    private View hideImagesView;
    private ViewGroup unblockView;
    private ImagePresenter imagePresenter;
    private CommonDataManager dataManager;
    private MailApplication application;
    private LinearLayout fromToLayout;
    private HiddenBlockToggler hiddenBlockToggler;
    private Dispatcher dispatcher;
    private Dispatcher.Listener dispatcherListener;
    private PrintHelper printHelper;
    private MetaContact metaContact;
    /**
     * True when onCreate received a saved bundle. getSettingsPair passes it to MarkedTextHolder,
     * so the show-images-visible event is not logged again after a restore.
     */
    private boolean restoredFromState;
    private boolean messageLoaded;
    @Nullable
    private AnalyticsEventListener analyticsListener;
    private HeaderInfo<?> headerInfo;
    private TextView subjectView;
    private TextView dateView;
    private MailMessageContainer messageContainer;
    private MailWebView webView;
    private LoadingDialog loadingDialog;
    /**
     * The loaded message. It is null until onContentLoaded succeeds, and LOADED_CONTENT_OK clears
     * it again when its id differs from the id in headerInfo.
     */
    @Nullable
    private MailMessageContent messageContent;
    /**
     * Bottom banner content that arrived with the message; showBottomAd loads it.
     */
    @Nullable
    private BannersContent bannersContent;
    @Nullable
    private BannersContent pendingBannersContent;
    private int requestCode;
    private Collection<Attach> attachments;
    private Collection<AttachLink> attachLinks;
    private Collection<AttachCloud> cloudAttaches;
    private Collection<AttachCloudStock> cloudStockAttaches;
    private View attachContainer;
    private RecyclerView attachRecyclerView;
    private AttachmentsAdapter attachAdapter;
    private BannerContainer adContainer;
    private MailInfoBar attachPresenter;
    private BannerContainer bannerContainer;
    private ContentAdapter adapterView;
    private BannerPresenter<AdSlot> bannerPresenter;
    private String accountName;
    private ClickListenerHolder clickListenerHolder = new ClickListenerHolder();
    /**
     * Starts empty, so hasAttachments and needsMoneyLoad can run before any content has loaded.
     * updateAttachments replaces it from the content, and onAttachMoneyLoaded replaces it from the
     * database.
     */
    private Collection<AttachMoney> moneyAttaches = new ArrayList<AttachMoney>();
    /**
     * Saved in onSaveInstanceState and read back in onCreate, where the restored value is cast to
     * Attach.
     */
    private AttachInformation selectedAttachInfo = null;
    /**
     * Current State. It starts at INITIALIZATION_STARTED, and the first createContentView moves it
     * to INITIALIZATION_FINISHED.
     */
    private State state = State.INITIALIZATION_STARTED;
    /**
     * A state that arrived while the fragment was not resumed. onResume applies it and clears it,
     * and onInitializationError throws it away so it cannot replace the error state.
     */
    private State pendingState = null;
    /**
     * Bound to the main looper, so posted work runs on the UI thread. onDetach removes
     * invalidateRunnable from it.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Shared by the message container and every scroll listener registered under a position
     * (message, toolbar, ad blocks). onContentHeightChanged invalidates it after the height
     * changes.
     */
    private ScrollRegistry scrollRegistry = new ScrollRegistry();
    /**
     * Reset and restored through resetMessageState and restoreMessageState; onContentHeightSet
     * marks the height as set on it.
     */
    private ImageLoadingState imageLoadingState = new ImageLoadingState();
    /**
     * Saves the scroll position in onSaveInstanceState and restores it at the end of onResume.
     */
    private ScrollRestorer scrollRestorer = new ScrollRestorer();
    private final HeaderAdapter headerAdapter = new HeaderAdapter();

    /**
     * Redraws the web view. onDetach removes it from uiHandler, so it cannot run on a detached
     * fragment.
     */
    private Runnable invalidateRunnable = new Runnable() {
        @Override
        public void run() {
            getWebView().invalidate();
        }
    };

    /**
     * Set by AddressBookCheckEvent from the address book lookup and cleared by onContactAdded. It
     * is one of the four conditions that canAddContact requires.
     */
    private boolean senderNotInAddressBook = false;
    /**
     * Guards loadBodyHtml so it runs once per fragment instance.
     */
    private boolean hasTriggered = false;

    /**
     * Bound to the retry view. It reloads with forceLoad false, so GetMessageEvent meets a folder
     * access denial by showing the access-denied state instead of handing off to the inherited
     * handling.
     */
    private View.OnClickListener hideImagesListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            loadMessage(false);
        }
    };

    /**
     * Bound to the enter-password button of the access-denied block. With forceLoad true,
     * GetMessageEvent passes a folder access denial to the inherited handler.
     */
    private View.OnClickListener showImagesListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            loadMessage(true);
        }
    };

    /**
     * Bound to the show-images row in the header. It shows the images first and then logs the
     * press together with the current ads preference.
     */
    private View.OnClickListener showImagesButtonListener = new View.OnClickListener() {

        @Analytics
        @Override
        public void onClick(View v) {
            imagePresenter.showImages();

            // When the fragment is not added, a NullAnalyticsContext is chosen and the instanceof
            // check below skips logging. The analytics blocks in this class follow the same
            // pattern.
            final Context context = isAdded() ? getActivity() : new NullAnalyticsContext();
            Map<String, String> parameters = new LinkedHashMap<>();
            parameters.put("preference_state", String.valueOf(getAdsSettings()));
            if (!(context instanceof NullAnalyticsContext)) {
                AnalyticsTracker.from(context).logEvent("Show_Images_Btn_Pressed_Event", parameters);
            }
        }
    };

    /**
     * Watches the mail message resource, and any change re-reads the header from the folder cache
     * through requestAttaches. It is registered in State.onViewCreated and unregistered in
     * onDestroyView.
     */
    private final ResourceObserver messageObserver = new ResourceObserver("vnd.android.cursor.dir/vnd.park.hotmail.mailbox.content.mail_message") {
        @Override
        public void onChanged() {
            log.d("onChanged");
            requestAttaches();
        }

        @Override
        public void onInvalidated() {
            log.d("onInvalidated");
        }
    };

    /**
     * When the money-attachment resource changes, it reloads the money attachments for the
     * generated id of the current content. Changes are ignored while no content is loaded.
     */
    private final ResourceObserver moneyObserver = new ResourceObserver("vnd.android.cursor.dir/vnd.park.hotmail.mailbox.content.mails_money_attachments") {
        @Override
        public void onChanged() {
            if (messageContent != null) {
                runAccessEvent(new AttachMoneyLoadEvent(MailViewFragment.this, messageContent.getGeneratedId()));
            }
        }
    };

    /**
     * The clickable "read more" span of the unverified-sender warning. It opens the configured
     * DKIM URL in a browser tab and draws without an underline.
     */
    private final ClickableSpan dkimLinkSpan = new ClickableSpan() {
        @Override
        public void onClick(View widget) {
            log.d("There was a click on the link to learn more about dkim");
            ChromeTab.forUrl(getConfiguration().getDkimMoreUrl()).open(getActivity());
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            ds.setUnderlineText(false);
        }
    };

    /**
     * Added to the web view in onResume and removed in onPause, so content-loaded analytics are
     * tracked only while the fragment is in the foreground.
     */
    private MailWebView.ContentListener contentListener = new MailWebView.ContentListener() {
        @Override
        @UseCaseAnalytics
        public void onLoaded() {
            final Context mContext = isAdded() ? getActivity() : new NullAnalyticsContext();
            String id = String.valueOf(getMailMessageId());
            if (!(mContext instanceof NullAnalyticsContext)) {
                AnalyticsTracker.from(mContext).trackUseCase(MailViewUseCase.CONTENT_IS_APPEARED, id);
            }
        }
    };

    /**
     * Completion for the SelectMailContent command that printMessage starts. On an OK status it
     * exports the loaded content with MailExporter; any other result is ignored.
     */
    private CommandCompleteListener statusCallback = new CommandCompleteListener() {

        @Override
        public void onCommandComplete(Command command) {
            if (DatabaseCommands.statusOK(command.getResult())) {
                DatabaseCommands.CommonResponse result = (DatabaseCommands.CommonResponse) command.getResult();
                MailExporter loader = new MailExporter(application, (MailMessageContent) result.getItem());
                loader.export(getActivity());
            }
        }
    };

    /**
     * Completion for the SelectMailContent command that prepareSaveDirectory starts. On OK it
     * hands the content to MailPrinter with webViewClient, whose onPageFinished then starts
     * printing through startPrinting.
     */
    private CommandCompleteListener printCallback = new CommandCompleteListener() {

        @Override
        public void onCommandComplete(Command command) {
            if (DatabaseCommands.statusOK(command.getResult())) {
                DatabaseCommands.CommonResponse result = (DatabaseCommands.CommonResponse) command.getResult();
                MailPrinter loader = new MailPrinter(application, (MailMessageContent) result.getItem());
                loader.print(webViewClient);
            }
        }

    };

    /**
     * The remove action of a money item. It casts the adapter item to MailAttacheMoney and asks
     * whether to cancel the transaction; the answer returns to onActivityResult as
     * CANCEL_TRANSACTION.
     */
    private AttachMoneyAdapter.AttachmentRemoveListener moneyClickListener = new AttachMoneyAdapter.AttachmentRemoveListener() {
        @Override
        public void onRemoveAttachment(int position) {
            MailAttacheMoney attacheMoney = AttachMoneyUtils.cast(attachAdapter.getAttachment(position), MailAttacheMoney.class);
            showCancelMoneyDialog(attacheMoney);
        }
    };

    private ContentLoaderCallbacks contentLoaderCallbacks = new ContentLoaderCallbacks();

    /**
     * The only loader created here is the print loader from onCreateLoader, so the data is taken
     * as the String it produces.
     */
    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onSubjectLoaded(loader, (String) data);
    }

    /**
     * The dialog targets this fragment, so a confirmed cancel returns the transaction id to
     * onActivityResult. commitAllowingStateLoss lets the dialog be added even after state has been
     * saved.
     */
    private void showCancelMoneyDialog(AttachMoneyViewModel money) {
        final ChoiceDialog dialog = CancelMoneyTransactionDialog.create(money.getId(), "SENT");
        dialog.setTargetFragment(this, RequestCode.CANCEL_TRANSACTION);
        getFragmentManager().beginTransaction().add(dialog, "cancel_money").commitAllowingStateLoss();
    }

    /**
     * Both status buttons change together; bindHeaderInfo and setHeaderInfo call this with
     * isComparableWithMailMessage.
     */
    private void setStatusButtonsEnabled(boolean enabled) {
        readButton.setEnabled(enabled);
        flaggedButton.setEnabled(enabled);
    }

    public State getState() {
        return state;
    }

    /**
     * Layout for LOAD_ERROR. It dismisses any popup and the loading dialog, clears the address
     * blocks, shows the retry header and the unable-to-load footer, and hides the web view.
     * needSetup comes from isLoading, so the retry button appears only for failures other than
     * NO_MSG.
     */
    private void showMessageView(boolean needSetup) {
        // Passing null dismisses the popup that is showing and forgets it.
        setPopup((PopupContent) null);
        clearViews();
        dismissDialog();
        headerView.setVisibility(View.VISIBLE);
        footerView.setVisibility(View.VISIBLE);
        if (needSetup) {
            stickyButton.setVisibility(View.VISIBLE);
        }

        messageStateManager.showMessage(headerInfo.getMailMessageId());

        webView.setVisibility(View.GONE);
    }

    private void hideProtectedFolder() {
        accessDeniedBlock.setVisibility(View.GONE);
    }

    /**
     * Layout for ACCESS_DENIED. It hides the header, footer, web view, address rows and
     * attachments, disables both status buttons, shows the access-denied block with
     * folder-specific text, and setSubject(null) puts the empty-subject placeholder in the
     * subject.
     */
    private void showProtectedFolder() {
        clearViews();
        dismissDialog();
        headerView.setVisibility(View.GONE);
        footerView.setVisibility(View.GONE);
        accessDeniedBlock.setVisibility(View.VISIBLE);
        webView.setVisibility(View.GONE);
        ((TextView) accessDeniedBlock.findViewById(park.hotm.email.app.R.id.message_in_protected_folder)).setText(getProtectedFolderMessage());
        fromToLayout.setVisibility(View.GONE);
        readButton.setEnabled(false);
        flaggedButton.setEnabled(false);
        messageStateManager.showAccessDenied(headerInfo.getMailMessageId());
        attachContainer.setVisibility(View.GONE);
        setSubject(null);
    }

    /**
     * Looks the folder up in the data cache. A missing folder or a null name gives the generic
     * message; otherwise the folder name fills the template.
     */
    protected String getProtectedFolderMessage() {
        long folderId = getHeaderInfo().getFolderId();
        MailBoxFolder folder = dataManager.getDataCache().getFoldersCache().getFolder(folderId);
        String folderName = folder == null ? null : folder.getName(getActivity());
        if (folderName == null) {
            return getString(park.hotm.email.app.R.string.message_in_protected_folder);
        }
        return getString(park.hotm.email.app.R.string.message_in_protected_folder_template, folderName);
    }

    /**
     * Delegates to FragmentFactory, which marks the fragment as not primary.
     */
    public static MailViewFragment newInstance(HeaderInfo<?> headerInfo) {
        return FragmentFactory.newInstance(headerInfo);
    }

    /**
     * A primary fragment starts with hasTriggered true (see initFromArguments), so its body HTML
     * loads as soon as its content binds.
     */
    public static MailViewFragment newInstanceWithPrimary(HeaderInfo<?> headerInfo, boolean isPrimaryFragment) {
        return FragmentFactory.newInstance(headerInfo, isPrimaryFragment);
    }

    /**
     * The host activity is cast to MessageStateManager here, and the print client and the
     * dispatcher listener are set up. onDetach undoes the last two.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        messageStateManager = AttachMoneyUtils.cast(activity, MessageStateManager.class);
        webViewClient = new PrintWebViewClient(this);
        // The dispatcher listener ends web text-selection mode whenever the dispatcher fires.
        getDispatcherHost(activity).addListener(getDispatcherListener());
        log.d("onAttach");
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    /**
     * Removes the pending redraw, unregisters the same dispatcher listener instance and clears the
     * print client's weak reference, so a late page callback finds no fragment.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        uiHandler.removeCallbacks(invalidateRunnable);
        getDispatcherHost(getActivity()).removeListener(getDispatcherListener());
        webViewClient.clearFragment();
        log.d("onDetach");
    }

    /**
     * Reads the header and the primary flag from the arguments and builds the image presenter from
     * the default shared preferences. A saved bundle restores the selected attachment, menu
     * visibility and image loader state. The application and the data manager are cached for the
     * later callbacks.
     */
    @Override
    @UseCaseAnalytics
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        restoredFromState = savedInstanceState != null;
        initFromArguments();
        imagePresenter = createImagePresenter(new ImageLoadingPreferences(PreferenceManager.getDefaultSharedPreferences(getContext()),
                getContext()), this);
        // The image loader state is restored only when one was saved; otherwise the presenter
        // keeps its fresh state.
        if (savedInstanceState != null) {
            selectedAttachInfo = (Attach) savedInstanceState.getSerializable("selected_attach");
            setMenuVisibility(savedInstanceState.getBoolean("menu_visibility"));
            MailViewImagePresenterImpl.State imageLoaderState =
                    (MailViewImagePresenterImpl.State) savedInstanceState.getParcelable("extra_image_loader_state");
            if (imageLoaderState != null) {
                imagePresenter.restoreState(imageLoaderState);
            }
        }
        // Later callbacks such as printCallback and createBubbleView use application, so it must
        // be set before any of them can run.
        application = (MailApplication) getActivity().getApplicationContext();
        dataManager = CommonDataManager.from(getActivity());
        setHasOptionsMenu(true);
        final Context context = isAdded() ? getActivity() : new NullAnalyticsContext();
        String id = String.valueOf(getMailMessageId());
        if (!(context instanceof NullAnalyticsContext)) {
            AnalyticsTracker.from(context).trackUseCase(MailViewUseCase.MAILVIEWFRAGMENT_CREATE, id);
        }
    }

    /**
     * Reached from the ContentWebViewClient that MailHtmlLoadEvent installs, and only while the
     * fragment is added and the finished page belongs to this message.
     */
    public void onPageLoaded() {
        // loadBodyHtml fires only for the first loaded page of this instance; the content
        // height is reported on every load.
        if (!hasTriggered) {
            hasTriggered = true;
            loadBodyHtml();
        }
        onContentHeightChanged(messageContainer.getContentHeight());
    }

    private ImagePresenter createImagePresenter(ImageLoadingSettings settings, MailContentCallback callback) {
        return new MailViewImagePresenterImpl(settings, callback);
    }

    @Override
    @NonNull
    public MailViewContext createViewContext() {
        return new MailViewContext.Default<>(getContext());
    }

    /**
     * Only a visible fragment adds its menus. menu.clear removes the items already present, so the
     * two action menus are not added twice.
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (isVisible()) {
            menu.clear();
            inflater.inflate(park.hotm.email.app.R.menu.mailview_actions, menu);
            inflater.inflate(park.hotm.email.app.R.menu.mailview_additional_actions, menu);
            super.onCreateOptionsMenu(menu, inflater);
        }
    }
	private View retryBlock, hiddenBlock;
	private ActionBarAnimator actionBarController;
	private ActionBarAnimator.Callback actionModeListener;
	private SaveToCloudController saveToCloudController = new SaveToCloudController();

	/**
	 * Slot kinds with a SlotDelegate each: BLANK_FRAME uses BlankFrameDelegate, and the others get
	 * a DefaultDelegate through the no-argument constructor.
	 */
	enum SlotType implements SlotDelegate.Provider {
		SMART_REPLY,
		CARD,
		DFP_AD_BAR,
		BOTTOM_AD_BAR,
		BLANK_FRAME(new SlotDelegate.BlankFrameDelegate());

		@NonNull
		private final SlotDelegate mDelegate;

		SlotType(@NonNull SlotDelegate delegate) {
			mDelegate = delegate;
		}

		SlotType() {
			this(new SlotDelegate.DefaultDelegate());
		}

		@NonNull
		@Override
		public SlotDelegate getDelegate() {
			return mDelegate;
		}
	}

	/**
	 * Banner adapter whose item rectangles are reported to bannerPresenter.updateAnchor.
	 */
	private class ReadMessageAdController extends BannerAdapterBase {
		ReadMessageAdController(Context context, Advertising.Location location, AdPlacementCallback callback) {
			super(context, location, callback);
		}

		@Override
		void updateItemRect(AdItemHolder.BannerViewHolder holder, RectF rect) {
			MailViewFragment.this.bannerPresenter.updateAnchor(holder.itemView, rect);
		}
	}

	/**
	 * Receives the folder path picked in the file browser. AttachDirectoryListener and
	 * AttachNameListener implement it, and SaveTargetHolder keeps the current one.
	 */
	private interface SaveTarget {
		void onResult(String path);
	}

	/**
	 * enabled is the negation of the flag passed in. Callers pass isBannerVisible(), so isEnabled
	 * is true when the top banner is not visible.
	 */
	static class BannerSettings {
		private final boolean enabled;

		BannerSettings(Boolean hide) {
			enabled = !hide;
		}

		/**
		 * Returns "banner" whatever default is passed.
		 */
		public String getPlacement(String defaultPlacement) {
			return "banner";
		}

		public boolean isEnabled() {
			return enabled;
		}

	}

	/**
	 * Click handler for one attachment. A null attachment makes the click do nothing; otherwise it
	 * opens the save-to-cloud dialog for it.
	 */
	private class SaveToCloudClickListener implements View.OnClickListener {
		private final Attach attach;

		SaveToCloudClickListener(Attach attach) {
			this.attach = attach;
		}

		@Override
		public void onClick(View view) {
			if (attach != null) {
				MailViewFragment.this.saveAttachmentToCloud(attach);
			}
		}
	}

	/**
	 * Trims the menu for the current folder and message, but only for the visible fragment. It
	 * handles the spam items by folder, archive by feature and outbox, print and PDF by print
	 * support, unsubscribe, the bulk attachment items, redirect and save-to-cloud by feature
	 * flags, and move in the outbox. updateMenuItems then enables everything only once content is
	 * loaded.
	 */
	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		int archiveActionId = R.id.toolbar_mailview_action_archive;
		if (!isVisible()) {
			return;
		}
		messageStateManager.updateState();
		log.d("onPrepareOptionsMenu, " + headerInfo.getSubject());
		long currentFolderId = headerInfo.getFolderId();
		// The outbox check is reused below for archive, redirect and move.
		boolean isOutbox = MailBoxFolder.isOutbox(headerInfo.getFolderId());
		// neither spam action is offered in these folders; folder 950 only offers "not spam"
		if (currentFolderId != 500000L && currentFolderId != 500001L && !isOutbox) {
			if (currentFolderId == 950L) {
				menu.removeItem(R.id.toolbar_mailview_action_spam);
			} else {
				// Every other folder keeps only the spam item.
				menu.removeItem(R.id.toolbar_mailview_action_unspam);
			}
		} else {
			// Neither spam item is offered here.
			menu.removeItem(R.id.toolbar_mailview_action_spam);
			menu.removeItem(R.id.toolbar_mailview_action_unspam);
		}
		// Archive is removed when the feature is off or the message is in the outbox.
		if (!dataManager.isArchiveActionEnabled() || isOutbox) {
			menu.removeItem(R.id.toolbar_mailview_action_archive);
		} else {
			// When archive is available for the current folder, the delete item goes to the
			// overflow; otherwise the archive item does. setShowAsAction with NEVER moves an item
			// out of the toolbar.
			final boolean showArchiveActionInCurrentFolder = dataManager.isArchiveAvailable(null);
			if (showArchiveActionInCurrentFolder) {
				archiveActionId = R.id.toolbar_mailview_action_delete;
			}
			menu.findItem(archiveActionId).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		}
		// Print and save-as-PDF both depend on PrintSupport.
		if (!PrintSupport.isAvailable()) {
			menu.removeItem(R.id.toolbar_mailview_action_print);
			menu.removeItem(R.id.toolbar_mailview_action_save_as_pdf);
		}
		if (!isUnsubscribeAvailable()) {
			menu.removeItem(R.id.toolbar_mailview_action_unsubscribe);
		}
		// Save-all and share-all need at least two attachments; see hasFewAttachments.
		if (hasFewAttachments()) {
			menu.removeItem(R.id.toolbar_mailview_action_save_all_attachments);
			menu.removeItem(R.id.toolbar_mailview_action_share_all_attachments);
		}
		if (!dataManager.isFeatureEnabled(MailFeature.REDIRECT_MAIL) || isOutbox) {
			menu.removeItem(R.id.toolbar_mailview_action_redirect);
		}
		if (!dataManager.isFeatureEnabled(MailFeature.SAVE_TO_CLOUD)) {
			menu.removeItem(R.id.toolbar_mailview_action_save_to_cloud);
		}
		// Looked up again because the feature check above may already have removed it.
		MenuItem saveToCloudMenuItem = menu.findItem(R.id.toolbar_mailview_action_save_to_cloud);
		if (saveToCloudMenuItem != null) {
			// With loaded content, zero attachments removes the item, and any other count sets a
			// title in the plural form for that count. Without content the item keeps its default
			// title.
			if (messageContent != null && messageContent.getAttachCount() == 0) {
				menu.removeItem(R.id.toolbar_mailview_action_save_to_cloud);
			} else if (messageContent != null) {
				saveToCloudMenuItem.setTitle(getResources().getQuantityString(R.plurals.save_attachments_to_cloud,
						messageContent.getAttachCount()));
			}
		}
		if (isOutbox) {
			menu.removeItem(R.id.toolbar_mailview_action_move);
		}
		updateMenuItems(menu);
	}

	/**
	 * Returns an empty string instead of failing when there is no header, so analytics and intents
	 * can always call it.
	 */
	@NonNull
	public String getMailMessageId() {
		return headerInfo == null ? "" : headerInfo.getMailMessageId();
	}

	@Keep
	@NonNull
	public String getAccount() {
		return headerInfo == null ? "" : headerInfo.getAccountName();
	}

	/**
	 * The activity is cast to ActionBarHost to reach its action bar animator.
	 */
	private ActionBarAnimator getActionMode(Activity activity) {
		return AttachMoneyUtils.cast(activity, ActionBarHost.class).getActionBarAnimator();
	}

	/**
	 * Every listed action needs the loaded message, so all of them stay disabled until
	 * messageContent arrives. setMenuItemEnabled skips items that onPrepareOptionsMenu has already
	 * removed.
	 */
	private void updateMenuItems(Menu menu) {
		boolean enabled = getMessageContent() != null;
		setMenuItemEnabled(menu, R.id.toolbar_mailview_action_move, enabled);
		setMenuItemEnabled(menu, R.id.toolbar_mailview_action_spam, enabled);
		setMenuItemEnabled(menu, R.id.toolbar_mailview_action_unspam, enabled);
		setMenuItemEnabled(menu, R.id.toolbar_mailview_action_archive, enabled);
		setMenuItemEnabled(menu, R.id.toolbar_mailview_action_delete, enabled);
		setMenuItemEnabled(menu, R.id.toolbar_mailview_action_print, enabled);
		setMenuItemEnabled(menu, R.id.toolbar_mailview_action_redirect, enabled);
		setMenuItemEnabled(menu, R.id.toolbar_mailview_action_save_to_cloud, enabled);
		setMenuItemEnabled(menu, R.id.toolbar_mailview_action_save_as_pdf, enabled);
		setMenuItemEnabled(menu, R.id.toolbar_mailview_action_unsubscribe, enabled);
		setMenuItemEnabled(menu, R.id.toolbar_mailview_action_save_all_attachments, enabled);
		setMenuItemEnabled(menu, R.id.toolbar_mailview_action_share_all_attachments, enabled);
		setMenuItemEnabled(menu, R.id.toolbar_mailview_action_redirect, enabled);
	}

	/**
	 * Removed items return null from findItem, so this is a no-op for them.
	 */
	private void setMenuItemEnabled(Menu menu, int itemId, boolean enabled) {
		MenuItem item = menu.findItem(itemId);
		if (item != null) {
			item.setEnabled(enabled);
		}
	}

	/**
	 * True with no content or fewer than two attachments. For example, one attachment hides
	 * save-all and share-all, while two keep them.
	 */
	private boolean hasFewAttachments() {
		return messageContent == null || messageContent.getAttachCount() < 2;
	}

	/**
	 * Each toolbar item is routed to its action; ids that are not handled go to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// The result is set to RESULT_CANCELED before going back, so the caller sees a cancel.
			case android.R.id.home:
				getActivity().setResult(Activity.RESULT_CANCELED);
				getActivity().onBackPressed();
				return true;
			case R.id.toolbar_mailview_action_spam:
				markAsSpam();
				return true;
			case R.id.toolbar_mailview_action_unspam:
				markAsNotSpam();
				return true;
			case R.id.toolbar_mailview_action_delete:
				log.d("mMailHeader.getMailMessageId() " + headerInfo.getMailMessageId());
				deleteMessage();
				return true;
			case R.id.toolbar_mailview_action_archive:
				archiveMessage();
				return true;
			case R.id.toolbar_mailview_action_move:
				moveToFolder();
				return true;
			case R.id.toolbar_mailview_action_print:
				printMessage();
				return true;
			case R.id.toolbar_mailview_action_save_as_pdf:
				// Save-as-PDF first passes the MailActionEvent permission check and then continues
				// in prepareSaveDirectory.
				runAccessEvent(new MailActionEvent(this));
				return true;
			case R.id.toolbar_mailview_action_redirect:
				redirect();
				return true;
			case R.id.toolbar_mailview_action_unsubscribe:
				unsubscribe();
				return true;
			case R.id.toolbar_mailview_action_save_to_cloud:
				saveAttachmentsToCloud();
				return true;
			case R.id.toolbar_mailview_action_share_all_attachments:
				shareAllAttachments();
				return true;
			case R.id.toolbar_mailview_action_save_all_attachments:
				saveAllAttachments();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Requires loaded content. The collections gathered by collectAttachments are filled by
	 * updateAttachments when the content binds.
	 */
	private void shareAllAttachments() {
		if (messageContent != null) {
			runAccessEvent(new ShareAllAttachesEvent(this, collectAttachments(), getHeaderInfo().getMailMessageId(), accountName));
		}
	}

	/**
	 * Saves every attachment into the AttachSaver download directory.
	 */
	private void saveAllAttachments() {
		if (messageContent != null) {
			String folder = AttachSaver.from(getContext()).getDownloadDirectory().getAbsolutePath();
			runAccessEvent(new SaveAllAttachesEvent(this, collectAttachments(), getHeaderInfo().getMailMessageId(), accountName, folder));
		}
	}

	/**
	 * Order: regular attachments, links, cloud items, cloud stock; money items are not included.
	 * All four collections are set by updateAttachments; before that addAll would receive null and
	 * throw.
	 */
	private Collection<AttachInformation> collectAttachments() {
		Collection<AttachInformation> attaches = new ArrayList<>();
		attaches.addAll(attachments);
		attaches.addAll(attachLinks);
		attaches.addAll(cloudAttaches);
		attaches.addAll(cloudStockAttaches);
		return attaches;
	}

	/**
	 * messageContent must be loaded here. Without ATTACHMENT-disposition files a snackbar explains
	 * the limit; otherwise the save-to-cloud dialog for the whole message opens. The press is
	 * logged in both cases.
	 */
	@Analytics
	private void saveAttachmentsToCloud() {
		if (messageContent.getAttachList(Attach.Disposition.ATTACHMENT).isEmpty()) {
			String message = getResources().getQuantityString(R.plurals.save_to_cloud_unsupported_attachments, messageContent.getAttachCount());
			SnackbarBuilder.from(getActivity()).newMessage().setText(message).show();
		} else {
			// The tag lookup prevents a second save-to-cloud dialog while one is showing; the
			// single-attachment path uses the same tag.
			SaveToCloudDialog saveAttachToCloudDialog = (SaveToCloudDialog) getFragmentManager().findFragmentByTag("SAVE_ATTACH_TO_CLOUD");
			if (saveAttachToCloudDialog == null) {
				// Records that all attachments are being saved, so a later retry from
				// showCloudUploadRetry repeats the same choice.
				saveToCloudController.setAllAttaches();
				saveAttachToCloudDialog = SaveToCloudDialogFactory.create(getResources(), messageContent);
				saveAttachToCloudDialog.setTarget(this, RequestCode.SAVE_ATTACHMENTS_TO_CLOUD);
				getFragmentManager().beginTransaction().add(saveAttachToCloudDialog, "SAVE_ATTACH_TO_CLOUD").commitAllowingStateLoss();
			}
		}
		ContextWrapper analyticsContext;
		if (isAdded()) {
			analyticsContext = getActivity();
		} else {
			analyticsContext = new NullAnalyticsContext();
		}
		Map<String, String> eventData = new LinkedHashMap<>();
		eventData.put("Action", "SaveToCloud");
		if (!(analyticsContext instanceof NullAnalyticsContext)) {
			AnalyticsTracker.from(analyticsContext).logEvent("Message_Attach_Action", eventData);
		}
	}

	/**
	 * Saves one attachment. The result returns as SAVE_TO_CLOUD, and setAttach records the
	 * attachment so that a retry uses it.
	 */
	private void saveAttachmentToCloud(Attach attach) {
		SaveToCloudDialog saveAttachToCloudDialog = (SaveToCloudDialog) getFragmentManager().findFragmentByTag("SAVE_ATTACH_TO_CLOUD");
		if (saveAttachToCloudDialog == null) {
			saveToCloudController.setAttach(attach);
			saveAttachToCloudDialog = SaveToCloudDialogFactory.create(getResources(), attach);
			saveAttachToCloudDialog.setTarget(this, RequestCode.SAVE_TO_CLOUD);
			getFragmentManager().beginTransaction().add(saveAttachToCloudDialog, "SAVE_ATTACH_TO_CLOUD").commitAllowingStateLoss();
		}
	}

	protected int getLayoutResId() {
		return R.layout.mailview_message_container;
	}

	/**
	 * Builds the view tree. The MailMessageContainer holds the web view, and headerContainer
	 * becomes its header. The web view is configured before the header is attached, every header
	 * view is found before bindHeaderInfo uses them, the state moves to INITIALIZATION_FINISHED
	 * only on the first creation, and the banner presenter and DFP container are created last.
	 */
	@Override
	public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		log.d(System.currentTimeMillis() + " onCreateView start");
		View v = inflater.inflate(getLayoutResId(), container, false);
		// The tag is the hash of the message id boxed as a Long; for example, an id whose hashCode
		// is 42 gives the tag 42L.
		v.setTag(R.id.tag_item_id, Long.valueOf(headerInfo.getMailMessageId().hashCode()));

		// Inflated without a parent; headerContainer becomes the container header and bottomView
		// the toggle that sits after the from label.
		headerContainer = (ViewGroup) inflater.inflate(R.layout.mailview_header, null);
		bottomView = inflater.inflate(R.layout.mailview_toggle_view, null);

		// The container drives scrolling through scrollRegistry and draws the message body.
		messageContainer = (MailMessageContainer) v.findViewById(R.id.mailbox_mailmessage_content_view);
		messageContainer.setScrollListener(scrollRegistry);
		messageContainer.setNeedDrawBody(true);
		// The show-images row stays hidden until onShowImagesAvailable reveals it.
		anchorView = headerContainer.findViewById(R.id.show_images_layout);
		anchorView.setVisibility(View.GONE);
		anchorView.setOnClickListener(showImagesButtonListener);

		webView = messageContainer.getWebView();
		// Both bridges are handed this fragment, so scripts in the page can call back into it
		// under the given names.
		webView.addJavascriptInterface(new MessageRenderJsBridge(this), "MessageRenderJsBridge");
		webView.addJavascriptInterface(new SubmitHandlerJsBridge(this, getAppContext()), "SubmitHandlerJsBridge");
		webView.addActionModeListener(this);
		// The host activity is also told about web text-selection mode when it implements the
		// listener.
		MailWebView.ActionModeListener listener = getActivity() instanceof MailWebView.ActionModeListener ? (MailWebView.ActionModeListener) getActivity() : null;
		if (listener != null) {
			webView.addActionModeListener(listener);
		}
		// INVISIBLE keeps the web view in the layout while it is hidden; MailHtmlLoadEvent makes
		// it visible once the HTML is set.
		webView.setVisibility(View.INVISIBLE);
		setupWebView();

		messageContainer.setHeader(headerContainer);
		// Sets the header's top padding for the state where the toolbar has not scrolled up.
		updatePadding(false);

		progressView = headerContainer.findViewById(R.id.progress_bar);
		retryBlock = headerContainer.findViewById(R.id.retry_block);
		retryView = headerContainer.findViewById(R.id.retry);
		retryView.setOnClickListener(hideImagesListener);
		// headerView and stickyButton are other names for the retry block and the retry view, and
		// footerView for the unable-to-load block; showMessageView shows them on a load error.
		headerView = retryBlock;
		stickyButton = retryView;

		accessDeniedBlock = headerContainer.findViewById(R.id.access_denied_block);
		accessDeniedBlock.findViewById(R.id.enter_password).setOnClickListener(showImagesListener);
		footerBlock = headerContainer.findViewById(R.id.unable_to_load_message);
		footerView = footerBlock;
		attachToggleHeader = (TextView) headerContainer.findViewById(R.id.mailbox_attach_count_label);
		attachContainer = headerContainer.findViewById(R.id.mailbox_mailcontent_attachcounter_view);
		subjectView = (TextView) headerContainer.findViewById(R.id.mailbox_mailmessage_content_theme);
		dateView = (TextView) headerContainer.findViewById(R.id.mailbox_mailmessage_content_date);
		flaggedButton = (CheckableImageView) headerContainer.findViewById(R.id.mailbox_mailmessage_content_flagged);
		// PreviousClickListener toggles the flag and NextClickListener the read state; both icons
		// are state-list drawables that follow checked and enabled.
		flaggedButton.setImageDrawable(createFlagIconDrawable(getResources()));
		flaggedButton.setOnClickListener(new PreviousClickListener());
		readButton = (CheckableImageView) headerContainer.findViewById(R.id.mailbox_mailmessage_content_readed);
		readButton.setImageDrawable(createUnreadIconDrawable(getResources()));
		readButton.setOnClickListener(new NextClickListener());
		toggleButton = (ToggleButton) bottomView.findViewById(R.id.toggle_btn);
		// The details toggle stays disabled until LOADED_CONTENT_OK enables it, so the to/cc block
		// can only be opened once content exists.
		toggleButton.setEnabled(false);
		updateToggleWidth();
		fromToLayout = (LinearLayout) headerContainer.findViewById(R.id.from_to_layout);
		// Adds the from/to header layout; the to/cc block is inflated into the same layout on the
		// first toggle.
		inflater.inflate(getLayoutResource(), fromToLayout, true);

		adBlock = (ViewGroup) headerContainer.findViewById(R.id.read_msg_ad_block);

		// Binds the header that came in the arguments; onMessageContentLoaded binds again from the
		// loaded content.
		bindHeaderInfo(headerInfo, false);

		// The attachment strip scrolls horizontally; its adapter is set by updateAttachments.
		attachRecyclerView = (RecyclerView) headerContainer.findViewById(R.id.attachments_gallery);
		LinearLayoutManager manager = new LinearLayoutManager(getActivity());
		manager.setOrientation(LinearLayoutManager.HORIZONTAL);
		attachRecyclerView.setLayoutManager(manager);

		// Reconnects to a print loader that survived a configuration change, so its result is
		// still delivered.
		if (isLoaderActive()) {
			startLoader();
		}

		log.d(System.currentTimeMillis() + " onCreateView finish");

		// Only on the first creation; a re-created view keeps the state reached earlier.
		if (state == State.INITIALIZATION_STARTED) {
			applyState(State.INITIALIZATION_FINISHED);
		}
		// The banner presenter is created after the header, because scroll analytics and
		// applyUnsubscribe read its views.
		bannerPresenter = new BannerPresenter<>(getActivity(), this);
		// The MESSAGE_SHOWED listener feeds the scroll analytics in sendScrollEvents.
		scrollRegistry.register(ScrollRegistry.Position.MESSAGE_SHOWED, new ScrollUpdateListener());
		initDfpContainer();

		return v;
	}

	private boolean pendingUpdate;
	private View bottomView;
	private ToggleButton toggleButton;
	private ScrollStateChecker scrollStateChecker;
	private ViewGroup headerContainer;

	/**
	 * Save target for an image URL: setUrlTarget stores the URL in account. On a result, an
	 * ImageOpenEvent is built with that URL and with the chosen folder followed by /attach.png as
	 * its path argument.
	 */
	private class AttachDirectoryListener implements SaveTarget {
		private final String account;

		public AttachDirectoryListener(String account) {
			this.account = account;
		}

		@Override
		public void onResult(String fileName) {
			runAccessEvent(new ImageOpenEvent(MailViewFragment.this, account, fileName + "/attach.png"));
		}
	}

	/**
	 * Entry point for save-as-PDF: after the inherited check it calls prepareSaveDirectory and
	 * completes.
	 */
	private static class MailActionEvent extends PermissionCheckEvent<MailViewFragment> {
		protected MailActionEvent(MailViewFragment fragment) {
			super(fragment);
		}

		@Override
		public void access(AccessProcessor callBackHolder) throws AccessibilityException {
			super.access(callBackHolder);
			getFragmentOrThrow().prepareSaveDirectory();
			onEventComplete();
		}
	}

	/**
	 * Holds the click listener used for attachment actions. It defaults to ActionClickListener,
	 * which saves all attachments to the cloud; setAttach switches to one attachment, and
	 * trackAdsReadView switches back.
	 */
	private class ClickListenerHolder {
		private final View.OnClickListener defaultClickListener;
		private View.OnClickListener clickListener;

		{
			defaultClickListener = new ActionClickListener();
			clickListener = defaultClickListener;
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

	/**
	 * Decides whether the pager may swipe away from the message. An inactive fragment always
	 * allows it; the active one blocks the swipe near either scroll edge.
	 */
	private class ScrollEdgeChecker implements ScrollStateChecker {

		// Swiping is allowed unless the active fragment is scrolled close to its top or bottom edge
		@Override
		public boolean canSwipe() {
			return !(isActiveFragment() && (isAtTop() || isAtBottom()));
		}

		/**
		 * At the top while the scroll is below the toolbar's minimum height; for example, with a
		 * 56 px minimum a scroll of 30 counts as the top.
		 */
		public boolean isAtTop() {
			return messageContainer.getScrollContainerY() < getToolbarMinHeight(messageContainer.getContext());
		}

		private int getToolbarMinHeight(Context context) {
			return context.getResources().getDimensionPixelSize(park.hotm.email.app.R.dimen.toolbar_min_height);
		}

		/**
		 * At the bottom within the toolbar's minimum height of the maximum scroll; for example,
		 * with a maximum of 1000 and 56 px, a scroll above 944 counts as the bottom.
		 */
		public boolean isAtBottom() {
			return (messageContainer.getMaxScrollContainerY() - getToolbarMinHeight(messageContainer.getContext())) < messageContainer
					.getScrollContainerY();
		}
	}

	/**
	 * Builds a four-state icon. StateListDrawable uses the first state that matches, so
	 * checked-and-enabled must come before checked alone, and WILD_CARD must come last. Each
	 * drawable is mutated so its tint does not change other users of the same resource.
	 */
	public static Drawable createUnreadIconDrawable(Resources res) {
		StateListDrawable listDrawable = new StateListDrawable();
		Drawable checkedAndEnabled = VectorDrawableCompat.create(res, park.hotm.email.app.R.drawable.ic_unread_checked, null).mutate();
		DrawableCompat.setTint(checkedAndEnabled, res.getColor(park.hotm.email.app.R.color.contrast_primary));

		listDrawable.addState(new int[]{android.R.attr.state_checked, android.R.attr.state_enabled}, checkedAndEnabled);
		Drawable checkedAndDisabled = VectorDrawableCompat.create(res, park.hotm.email.app.R.drawable.ic_unread_checked, null).mutate();
		DrawableCompat.setTint(checkedAndDisabled, res.getColor(park.hotm.email.app.R.color.contrast_primary_disabled));

		// Matches any checked state that is not enabled, because the enabled case was added first.
		listDrawable.addState(new int[]{android.R.attr.state_checked}, checkedAndDisabled);

		Drawable notCheckedAndEnabled = VectorDrawableCompat.create(res, park.hotm.email.app.R.drawable.ic_unread_normal, null).mutate();
		DrawableCompat.setTint(notCheckedAndEnabled, res.getColor(park.hotm.email.app.R.color.gray_normal));

		listDrawable.addState(new int[]{android.R.attr.state_enabled}, notCheckedAndEnabled);

		Drawable notCheckedAndDisabled = VectorDrawableCompat.create(res, park.hotm.email.app.R.drawable.ic_unread_normal, null).mutate();
		DrawableCompat.setTint(notCheckedAndDisabled, res.getColor(park.hotm.email.app.R.color.gray_disabled));

		// The catch-all: neither checked nor enabled.
		listDrawable.addState(StateSet.WILD_CARD, notCheckedAndDisabled);

		return listDrawable;
	}

	/**
	 * Same four-state scheme as the unread icon, with the flag drawables and flag colors.
	 */
	public static Drawable createFlagIconDrawable(Resources res) {
		StateListDrawable listDrawable = new StateListDrawable();
		Drawable checkedAndEnabled = VectorDrawableCompat.create(res, park.hotm.email.app.R.drawable.ic_flag_checked, null).mutate();
		DrawableCompat.setTint(checkedAndEnabled, res.getColor(park.hotm.email.app.R.color.ic_flag_checked));
		listDrawable.addState(new int[]{android.R.attr.state_checked, android.R.attr.state_enabled}, checkedAndEnabled);
		Drawable checkedAndDisabled = VectorDrawableCompat.create(res, park.hotm.email.app.R.drawable.ic_flag_checked, null).mutate();
		DrawableCompat.setTint(checkedAndDisabled, res.getColor(park.hotm.email.app.R.color.ic_flag_checked_disabled));
		listDrawable.addState(new int[]{android.R.attr.state_checked}, checkedAndDisabled);

		Drawable notCheckedAndEnabled = VectorDrawableCompat.create(res, park.hotm.email.app.R.drawable.ic_flag_normal, null).mutate();
		DrawableCompat.setTint(notCheckedAndEnabled, res.getColor(park.hotm.email.app.R.color.gray_normal));
		listDrawable.addState(new int[]{android.R.attr.state_enabled}, notCheckedAndEnabled);

		Drawable notCheckedAndDisabled = VectorDrawableCompat.create(res, park.hotm.email.app.R.drawable.ic_flag_normal, null).mutate();
		DrawableCompat.setTint(notCheckedAndDisabled, res.getColor(park.hotm.email.app.R.color.gray_disabled));

		listDrawable.addState(StateSet.WILD_CARD, notCheckedAndDisabled);

		return listDrawable;
	}

	/**
	 * The pending state is dropped so onResume cannot replace the error. INITIALIZATION_ERROR then
	 * ignores later pending states and lifecycle hooks.
	 */
	@Override
	protected void onInitializationError() {
		super.onInitializationError();
		pendingState = null;
		applyState(State.INITIALIZATION_ERROR);
	}

	/**
	 * Sets the header's top padding to the scroll region height from messageStateManager. Action
	 * mode passes true and its end passes false. It may be called before the view exists, hence
	 * the null checks.
	 */
	public void updatePadding(boolean isScrollUp) {
		if (headerContainer != null && messageStateManager != null) {
			int scrollRegionHeight = messageStateManager.getScrollRegionHeight(isScrollUp);

			headerContainer.setPadding(
					headerContainer.getPaddingLeft(),
					scrollRegionHeight,
					headerContainer.getPaddingRight(),
					headerContainer.getPaddingBottom()
			);
			// A relayout makes the container pick up the new header height.
			webView.requestLayout();
		}
	}

	/**
	 * Created lazily and reused, so every caller gets the same checker.
	 */
	ScrollStateChecker getScrollListener() {
		if (scrollStateChecker == null) {
			scrollStateChecker = new ScrollEdgeChecker();
		}
		return scrollStateChecker;
	}

	protected int getLayoutResource() {
		return park.hotm.email.app.R.layout.mailview_header_from_to;
	}

	/**
	 * Gives the toggle a minimum width equal to its horizontal padding plus the wider of the
	 * upper-case hide and show labels, so it keeps its size when the label flips. For example, 16
	 * + 16 padding with labels of 40 and 52 px gives 84.
	 */
	private void updateToggleWidth() {
		int maxWidth = (int) (toggleButton.getPaddingLeft() + toggleButton.getPaddingRight() + Math.max(toggleButton.getPaint()
				.measureText(getString(park.hotm.email.app.R.string.mailbox_hide).toUpperCase()), toggleButton.getPaint()
				.measureText(getString(park.hotm.email.app.R.string.mailbox_show).toUpperCase())));
		bottomView.setMinimumWidth(maxWidth);
	}

	/**
	 * Fits mail HTML to the screen. An initial scale of 1 percent, together with the wide viewport
	 * and overview mode, opens the page fitted to the width. Zoom works by pinch with no on-screen
	 * controls, nothing is cached, and JavaScript is on for the bridges.
	 */
	@SuppressLint({"NewApi", "SetJavaScriptEnabled"})
	public void configureWebView(WebView webView) {
		webView.setVerticalScrollBarEnabled(true);
		webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
		webView.setLongClickable(true);
		webView.setInitialScale(1);
		WebSettings settings = webView.getSettings();
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		settings.setDisplayZoomControls(false);
		settings.setJavaScriptEnabled(true);
		settings.setLoadWithOverviewMode(true);
	}

	/**
	 * The state hook runs before super. It registers the observers, refreshes the header,
	 * re-applies LOADED_CONTENT_OK when content survived, and clears the notification;
	 * INITIALIZATION_FINISHED also starts the load.
	 */
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		state.onViewCreated(this);
		super.onViewCreated(view, savedInstanceState);
	}

	public void finishWebActionMode() {
		if (webView != null) {
			webView.finishActionMode();
		}
	}

	/**
	 * The notification is cleared only when the state manager asks for it for this id.
	 */
	protected void tryClearNotification() {
		String mailId = headerInfo == null ? null : headerInfo.getMailMessageId();
		if (mailId != null && messageStateManager != null && messageStateManager.shouldClearNotification(mailId)) {
			clearNotification();
		}
	}

	/**
	 * Clears the notification of this message for the header's account.
	 */
	public void clearNotification() {
		String messageId = headerInfo == null ? null : headerInfo.getMailMessageId();
		if (messageId != null) {
			NotificationHandler.from(getActivity()).clearNotification(
					new ClearNotificationParams.Builder(headerInfo.getAccountName()).setMessageIds(
							new String[] { headerInfo.getMailMessageId() }).build());
		}
	}

	/**
	 * Takes the header from the arguments. A primary fragment starts with hasTriggered set, which
	 * lets loadBodyHtml run as soon as content arrives.
	 */
	private void initFromArguments() {
		Bundle args = getArguments();
		if (args == null) {
			log.e("Mail view fragment invoked with null arguments");
		} else {
			readHeaderInfo(args);
			// hasTriggered is only ever raised here, never lowered.
			if (!hasTriggered) {
				hasTriggered = getArguments().getBoolean("extra_is_primary_fragment");
			}
		}
	}

	/**
	 * A null header in the arguments leaves headerInfo and accountName unchanged.
	 */
	private void readHeaderInfo(Bundle args) {
		HeaderInfo<?> headerInfo = (HeaderInfo<?>) args.getParcelable("extra_mail_header_info");
		log.d("Header argument is '" + headerInfo);
		if (headerInfo != null) {
			this.headerInfo = headerInfo;
			accountName = headerInfo.getAccountName();
		}
	}

	/**
	 * Forgets the saved image loading state; restoreMessageState then has nothing to apply.
	 */
	public void resetMessageState() {
		imageLoadingState.reset();
	}

	/**
	 * Re-applies the state saved in imageLoadingState, if there is one.
	 */
	public void restoreMessageState() {
		if (imageLoadingState.hasSavedState()) {
			applyState(imageLoadingState.getSavedState());
		}
	}

	/**
	 * Logs a leave event twice under Message_Action: once with only the action, and once with
	 * message id, account and view time.
	 */
	@Analytics
	private void sendViewTimeAnalytics(long viewTime) {
		ContextWrapper context = isAdded() ? getActivity() : new NullAnalyticsContext();
		Map<String, String> multiProviderParams = new LinkedHashMap<>();
		Map<String, String> amplitudeParams = new LinkedHashMap<>();

		String actionName = "leave";
		amplitudeParams.put("Action", actionName);
		multiProviderParams.put("Action", actionName);
		amplitudeParams.put("message_id", String.valueOf(getMailMessageId()));
		amplitudeParams.put("account", String.valueOf(getAccount()));
		amplitudeParams.put("view_time", String.valueOf(viewTime));
		if (!(context instanceof NullAnalyticsContext)) {
			AnalyticsTracker tracker = AnalyticsTracker.from(context);
			tracker.logEvent("Message_Action", multiProviderParams);
			tracker.logEvent("Message_Action", amplitudeParams);
		}
	}

	/**
	 * The state hook pauses the web view (INITIALIZATION_ERROR only logs). The content listener is
	 * removed, and the ad view is paused after the MESSAGE ad location is tracked.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onPause() {
		super.onPause();
		// Runs after super.onPause, so the state sees a paused fragment.
		state.onPause(this);
		getActivity().overridePendingTransition(0, park.hotm.email.app.R.anim.fade_out);
		if (webView != null) {
			webView.removeContentListener(contentListener);
		}
		if (adContainer != null) {
			requestAdsSync();
			adContainer.getAdView().pause();
		}
	}

	/**
	 * Tracks the MESSAGE ad location through the ads manager.
	 */
	private void requestAdsSync() {
		dataManager.getAdsManager().forLocation(Advertising.Location.MESSAGE).track();
	}

	/**
	 * The state hook runs before super. It checks folder access, sets up the container listeners,
	 * resumes the web view when there is content, and refreshes the state manager. A state that
	 * arrived while paused is then applied.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onResume() {
		state.onResume(this);
		super.onResume();
		// Applied here because applyPendingState stores states that arrive while the fragment is
		// not resumed.
		if (pendingState != null) {
			applyState(pendingState);
			pendingState = null;
		}
		if (webView != null) {
			webView.addContentListener(contentListener);
		}
		imagePresenter.resume();
		if (adContainer != null) {
			adContainer.getAdView().resume();
		}
		// Runs last, after the pending state has rebuilt the views.
		scrollRestorer.restore();
	}

	/**
	 * The folder access check runs on every resume, so a folder locked in the meantime switches to
	 * ACCESS_DENIED.
	 */
	protected void loadMessageFolder() {
		runAccessEvent(new FolderAccessEvent(this, headerInfo.getFolderId()));
	}

	/**
	 * Needs an activity that implements ActionBarHost. The toolbar follows the container scroll
	 * through ToolbarScrollListener, and a tap on the content shows the action bar again.
	 */
	public void initContainerListeners() {
		if (getActivity() != null && messageContainer != null) {
			actionBarController = ((ActionBarHost) getActivity()).getActionBarAnimator();
			ActionBarAnimator scrollAnimation = getActionMode(getActivity());
			ToolbarScrollListener toolbarListener = new ToolbarScrollListener(getActivity(), scrollAnimation);
			scrollRegistry.register(ScrollRegistry.Position.TOOLBAR, toolbarListener);

			messageContainer.setClickListener(new MailMessageContainer.ClickListener() {
				@Override
				public void onClicked() {
					actionBarController.setVisible(true, true);
				}
			});

			// The container also drives the animator directly.
			messageContainer.setToolbarAnimator(actionBarController);
		}
	}

	/**
	 * Safe to call repeatedly: the dialog is dismissed once and the field cleared.
	 */
	public void dismissDialog() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}

	/**
	 * Releases the image presenter and the DFP banner binder, if one was created.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		log.d("onDestroy");

		imagePresenter.release();
		if (adapterView != null) {
			adapterView.release();
		}
	}

	/**
	 * Unregisters both observers and removes the web view from its parent before destroying it.
	 * webView is set to null, so later callbacks see it gone; the DFP ad view is destroyed as
	 * well.
	 */
	@Override
	public void onDestroyView() {
		log.d("onDestroyView");
		dismissDialog();
		dataManager.unregisterObserver(messageObserver);
		dataManager.unregisterObserver(moneyObserver);
		// The web view is detached before destroy so its parent no longer holds it.
		if (webView != null) {
			if (webView.getParent() instanceof ViewGroup) {
				((ViewGroup) webView.getParent()).removeView(webView);
			}
			webView.removeAllViews();
			webView.destroy();
			webView = null;
		}

		hiddenBlockToggler = null;
		if (adContainer != null) {
			adContainer.getAdView().destroy();
		}

		super.onDestroyView();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * A non-null subjectView means the view exists. It binds the header from the content, builds
	 * the attachments, loads the body, refreshes the menu and tells the data manager, then logs
	 * the use case even when nothing was bound.
	 */
	@UseCaseAnalytics
	private void onMessageContentLoaded() {
		if (messageContent != null && subjectView != null) {
			log.d("loaded messageContent = " + messageContent.getId());
			bindHeaderInfo(toHeaderInfo(messageContent), true);
			updateAttachments();
			loadBodyHtml();
			getActivity().invalidateOptionsMenu();
			notifyEmailBodyLoaded();
		}
		ContextWrapper context = isAdded() ? getActivity() : new NullAnalyticsContext();

		String messageId = String.valueOf(getMailMessageId());
		if (!(context instanceof NullAnalyticsContext)) {
			AnalyticsTracker.from(context)
					.trackUseCase(MailViewUseCase.MESSAGE_CONTENT_LOADED, messageId);
		}
	}

	/**
	 * Only the active fragment of a TwoPanelActivity reports a loaded body to the data manager.
	 */
	public void notifyEmailBodyLoaded() {
		if (isActiveFragment() && messageContent != null) {
			dataManager.onMailContentLoaded(messageContent);
		}
	}

	/**
	 * Refreshes the footer, resets the attachment click listener, and logs ads_readmsg_View. skip
	 * is the negation of isBannerVisible, so the event is sent only while the top banner is
	 * visible.
	 */
	@Analytics
	public void trackAdsReadView() {
		applyUnsubscribe();
		clickListenerHolder.resetClickListener();
		ContextWrapper context = isAdded() ? getActivity() : new NullAnalyticsContext();
		Map<String, String> params = new LinkedHashMap<>();
		BannerSettings settings = new BannerSettings(isBannerVisible());
		params.put("type", String.valueOf(settings.getPlacement("banner")));
		final boolean skip = settings.isEnabled();
		if (!(context instanceof NullAnalyticsContext) && !skip) {
			AnalyticsTracker.from(context).logEvent("ads_readmsg_View", params);
		}
	}

	/**
	 * Starts MailHtmlLoadEvent for the formatted body. It needs hasTriggered, which comes from the
	 * primary flag or from onPageLoaded, and loaded content.
	 */
	public void loadBodyHtml() {
		if (hasTriggered) {
			if (messageContent != null) {
				runAccessEvent(new MailHtmlLoadEvent(this, messageContent.getFormattedBodyHtml()));
			}
		}
	}

	/**
	 * Loads the HTML with an https base URL whose host is chosen by the NULL_WEBVIEW_BASE_URL
	 * feature, so relative URLs in the mail resolve against that host.
	 */
	@SuppressLint("NewApi")
	private void loadHtmlContent(String content) {
		String base = "https://" + getString(CommonDataManager.from(getContext()).getMailboxContext()
				.isFeatureEnabled(MailFeature.NULL_WEBVIEW_BASE_URL)
				? park.hotm.email.app.R.string.null_webview_base_host : park.hotm.email.app.R.string.webview_base_host);
		webView.loadDataWithBaseURL(base, content, "text/html", "utf-8", null);
		// The preparation timer stops and the rendering timer starts here; onContentHeightChanged
		// stops the rendering timer.
		LoadingTimeTracker watcher = LoadingTimeTracker.from(getContext());
		watcher.htmlPreparationTimer().stop();
		watcher.htmlRenderingTimer().start();
	}

	/**
	 * Passes the height reported by the page to the container and records it in imageLoadingState.
	 */
	@Override
	public void onContentHeightSet(int height) {
		if (messageContainer != null) {
			messageContainer.setContentHeight(height);
		}
		imageLoadingState.markHeightSet();
	}

	/**
	 * Runs the scroll analytics from the container's content height, invalidates the scroll
	 * registry and stops the open, content-loading and rendering timers.
	 */
	@Override
	public void onContentHeightChanged(int height) {
		if (messageContainer != null) {
			scrollToContentHeight(messageContainer.getContentHeight());
			scrollRegistry.invalidate(messageContainer);
			LoadingTimeTracker param = LoadingTimeTracker.from(getAppContext());
			param.messageOpenTimer().stop();
			param.contentLoadingTimer().stop();
			param.htmlRenderingTimer().stop();
		}
	}

	@Override
	public void onSubmitClick() {
		log.d("onSubmitClick");
		handleSubmit();
	}

	/**
	 * Needs an analytics listener and a positive height. It computes the largest scroll over
	 * header, attachments, content and banner area, and sends the scroll events for the current
	 * position.
	 */
	private void scrollToContentHeight(int contentHeight) {
		if (analyticsListener == null || contentHeight <= 0) {
			log.d("mAnalyticsEventListener is null object or MessageContainer height less zero");
		} else {
			// If attachments exist but their container has not been measured yet, it is measured
			// now so its height counts.
			if (attachAdapter != null && attachAdapter.getItemCount() > 0 && attachContainer.getMeasuredHeight() == 0) {
				View parentView = (View) attachContainer.getParent();
				// The height bound is the largest size a MeasureSpec can hold in its 30 size bits,
				// so the height is in effect unbounded.
				attachContainer.measure(View.MeasureSpec.makeMeasureSpec(parentView.getWidth(), View.MeasureSpec.AT_MOST),
						View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 1, View.MeasureSpec.AT_MOST));
			}
			// Example: content 2000 + header 300 + attachments 120 + banner 200 minus a container
			// of 1000 gives a maximum scroll of 1620. A result below 0 is raised to 0.
			int maxScroll = Math.max(0,
					contentHeight + headerContainer.getHeight() + attachContainer.getMeasuredHeight() + bannerPresenter.getView()
							.getHeight() - messageContainer
							.getHeight()
			);

			sendScrollEvents(messageContainer.getScrollContainerY(), maxScroll);
		}
	}

	/**
	 * Scroll analytics stay off until a listener is set.
	 */
	public void setAnalyticsEventListener(AnalyticsEventListener analyticsListener) {
		this.analyticsListener = analyticsListener;
	}

	/**
	 * True once the scroll reaches the threshold; for example, 1470 against 1470 counts.
	 */
	private boolean isScrolledPast(int scrollY, int heightToScroll) {
		return scrollY >= heightToScroll;
	}

	/**
	 * The middle of the smart-reply slot; for example, an offset of 400 and a height of 100 give
	 * 450.
	 */
	private int getSmartReplyOffset() {
		return bannerPresenter.getOffset(AdSlot.SMART_REPLY) + bannerPresenter.getHeight(AdSlot.SMART_REPLY) / 2;
	}

	/**
	 * Each event checks its own threshold against the same scroll values.
	 */
	private void sendScrollEvents(int scrollY, int scrollableContentHeight) {
		ScrollAnalyticsEvent.MESSAGE_VIEW_SCROLL.sendEventIfNeeded(scrollY, scrollableContentHeight, this);
		ScrollAnalyticsEvent.MESSAGE_VIEW_SMART_REPLY_SHOWN.sendEventIfNeeded(scrollY, scrollableContentHeight, this);
	}

	/**
	 * Applies configureWebView and then the mixed-content mode, the user agent, console logging
	 * and the context menu.
	 */
	private void setupWebView() {
		configureWebView(webView);
		// Mixed-content modes exist only from API 21; the configuration chooses between always
		// allowing and never allowing.
		if (Build.VERSION.SDK_INT >= 21) {
			int mixedContentMode = getConfiguration().isWebViewMixedSourcesEnabled() ? WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
					: WebSettings.MIXED_CONTENT_NEVER_ALLOW;
			webView.getSettings().setMixedContentMode(mixedContentMode);
		}
		HostProvider newMailUrl = new HostProvider(getActivity().getApplicationContext(), "new_mail_api",
				park.hotm.email.app.R.string.new_mail_api_defualt_scheme,
				park.hotm.email.app.R.string.new_mail_api_default_host);
		// The user agent comes from the HostProvider for new_mail_api.
		webView.getSettings().setUserAgentString(newMailUrl.getUserAgent());
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				log.d("Console message: " + consoleMessage.message());
				return super.onConsoleMessage(consoleMessage);
			}
		});
		// Long presses on the web view now reach onCreateContextMenu.
		registerForContextMenu(webView);
	}

	/**
	 * Images are shown right away only for mails that report images or inline attachments.
	 */
	private void showImagesIfNeeded() {
		if (messageContent != null && (messageContent.hasImages() || messageContent.hasInlineAttaches())) {
			imagePresenter.showImages();
		}
	}

	/**
	 * Subject, sender, recipients, date and attachments come from the content; flags, folder,
	 * account and thread come from the current header.
	 */
	private HeaderInfo<MailMessageContent> toHeaderInfo(MailMessageContent content) {
		return new MessageContentHeaderInfo(content, headerInfo);
	}

	/**
	 * Enables the button as well as checking it.
	 */
	void setFlagCheckedState(boolean checked) {
		flaggedButton.setChecked(checked);
		flaggedButton.setEnabled(true);
	}

	/**
	 * Order matters: subject, then the status buttons, then the checked states, which enable the
	 * buttons again. Then the date, the sender and the details toggle; the to/cc blocks are
	 * refreshed only once they have been inflated.
	 */
	private void bindHeaderInfo(HeaderInfo<?> header, boolean contentLoaded) {
		setSubject(header.getSubject());
		setStatusButtonsEnabled(header.isComparableWithMailMessage());
		setFlagCheckedState(header.isFlagged());
		setReadChecked(header.isNew());

		String date = header.getDate(getActivity().getApplicationContext());
		dateView.setText(date);
		// A long press on the date copies it.
		dateView.setOnLongClickListener(new CopyLabelListener(park.hotm.email.app.R.string.clipboard_label_date, date));
		bindFromAddress(header, contentLoaded);

		setupDetailsToggle();

		if (hiddenBlock != null) {
			updateAddressBlocks();
		}
	}
    private View mCcTopDivider;
    private View mToTopDivider;
    private TextView attachToggleHeader;
    /**
     * Set from the content in updateAttachments; hasAttachments reads it.
     */
    private int mAttachCount;
    private View infoView;
    private String mFrom;
    @Nullable
    private BannersContent topBanner;
    private ViewGroup adBlock;
    private View anchorView;

    private SaveTargetHolder attachStateListener = new SaveTargetHolder();
    /**
     * Banner adapter for the bottom ad; item rectangles go to bannerPresenter.trackBannerView.
     */
    private class AdBannerHolder extends BannerAdapterBase {

        AdBannerHolder(Context context, Advertising.Location location, AdPlacementCallback callback) {
            super(context, location, callback);
        }

        @Override
        void updateItemRect(AdItemHolder.BannerViewHolder holder, RectF rect) {
            bannerPresenter.trackBannerView(holder.itemView, rect);
        }
    }

    /**
     * messageContent is read when the name arrives, not when the listener is built, so it must still
     * be loaded at that point.
     */
    private class AttachNameListener implements SaveTarget {

        private final AttachInformation attachInfo;

        AttachNameListener(AttachInformation attachInfo) {
            this.attachInfo = attachInfo;
        }

        @Override
        public void onResult(String name) {
            // The folder chosen in the browser becomes the folderPath of the save.
            runAccessEvent(new AttachSaveEvent(MailViewFragment.this, attachInfo, messageContent.getId(), accountName, name));
        }
    }

    /**
     * An empty or null subject shows the placeholder, and a long press copies whatever is shown.
     */
    private void setSubject(String subject) {
        if (TextUtils.isEmpty(subject)) {
            subject = getString(R.string.mailbox_mailmessage_empty_subject);
        }
        subjectView.setText(subject);
        subjectView.setOnLongClickListener(new CopyLabelListener(R.string.clipboard_label_subject, subject));
    }

    /**
     * Fills the from block; bottomView (the details toggle) is its empty anchor, so the toggle
     * sits after the from label.
     */
    protected void bindFromAddress(HeaderInfo<?> headerInfo, boolean hasFrom) {
        findFromBlock();
        fillAddressBlock(fromBlock, headerInfo.getFrom(), R.string.mailbox_from, bottomView, null);
    }

    protected void findFromBlock() {
        fromBlock = (LetterView)headerContainer.findViewById(R.id.from_addr_block);
    }

    protected void findToBlock() {
        secondaryLetterView = (LetterView)headerContainer.findViewById(R.id.to_addr_block);
    }

    protected void findCcBlock() {
        ccBlock = (LetterView)headerContainer.findViewById(R.id.cc_addr_block);
    }

    protected void findCcTopDivider() {
        mCcTopDivider = headerContainer.findViewById(R.id.cc_addr_block_top_divider);
    }

    protected void findToTopDivider() {
        mToTopDivider = headerContainer.findViewById(R.id.to_addr_block_top_divider);
    }

    /**
     * Gives no anchor and no empty view, so a block without addresses is hidden.
     */
    protected void fillAddressBlock(LetterView letterView, String addressString, int addrNameResource) {
        fillAddressBlock(letterView, addressString, addrNameResource, null, null);
    }

    /**
     * Rebuilds one address row. It clears it, sets the label from the resource, and adds a bubble
     * for each parsed address that has an email. An empty string shows emptyView when given and
     * otherwise hides the row.
     */
    protected void fillAddressBlock(LetterView letterView, String addressString,
                                    int addrNameResource, View emptyAnchor, View emptyView) {
        letterView.clearAddresses();
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.mailview_header_to_label, null);
        TextView labelView = (TextView)v.findViewById(R.id.label);
        labelView.setText(addrNameResource);
        // Without an anchor a plain empty View is used.
        letterView.setLabelViews(v, emptyAnchor == null ? new View(getActivity()) : emptyAnchor);
        letterView.setVisibility(View.VISIBLE);
        // Items without an email make no bubble, so a list of such items leaves the row with only
        // its label.
        if (!TextUtils.isEmpty(addressString)) {
            ru.pelraro.utils.address.AddressItem[] items = ru.pelraro.utils.address.AddressParser.parse(addressString);
            for(ru.pelraro.utils.address.AddressItem addrItem : items) {
                if (addrItem.getEmail() != null) {
                    letterView.addView(createBubbleView(addrItem), wrapContentParams());
                }
            }
        } else if (emptyView != null) {
            letterView.addView(emptyView, wrapContentParams());
        } else {
            letterView.setVisibility(View.GONE);
        }
    }

    private static LinearLayout.LayoutParams wrapContentParams() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * On the first toggle the to/cc block is inflated into fromToLayout, filled, and given a
     * HiddenBlockToggler. After that each toggle shows or hides it. When the toggler makes no
     * change, the checked state is set back.
     */
    private void setupDetailsToggle() {
        if(bottomView != null) {
            final ToggleButton button = toggleButton;
            button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // the hidden block is inflated lazily on the first toggle
                    if (hiddenBlock == null) {
                        LayoutInflater.from(getContext()).inflate(getHiddenBlockLayout(), fromToLayout, true);
                        hiddenBlock = fromToLayout.findViewById(R.id.hidden_block);
                        updateAddressBlocks();
                        hiddenBlockToggler = new HiddenBlockToggler(hiddenBlock);
                    }
                    // On a change, the button width is fitted to the new label.
                    if (updateHiddenBlock(isChecked)) {
                        final ViewGroup.LayoutParams lp = buttonView.getLayoutParams();
                        final int horizontalPadding = toggleButton.getPaddingLeft() + toggleButton.getPaddingRight();
                        final String label = isChecked
                                ? toggleButton.getTextOn().toString()
                                : toggleButton.getTextOff().toString();
                        // Example: a label measuring 48 px plus 12 + 12 padding gives a width of
                        // 72.
                        lp.width = (int) (toggleButton.getPaint().measureText(label.toUpperCase()) + horizontalPadding);
                        buttonView.setLayoutParams(lp);
                    } else {
                        // Restores the checked state that matches the block.
                        buttonView.setChecked(!isChecked);
                    }
                }
            });
        }
    }

    protected int getHiddenBlockLayout() {
        return R.layout.hidden_block_from_to;
    }

    /**
     * Fills the to and cc rows from the content. Each divider is shown only when its row has
     * addresses.
     */
    protected void updateAddressBlocks() {
        if (messageContent != null) {
            findToBlock();
            fillAddressBlock(secondaryLetterView, messageContent.getTo(), R.string.mailbox_to);
            findCcBlock();
            fillAddressBlock(ccBlock, messageContent.getCC(), R.string.mailbox_cc);
            findCcTopDivider();
            mCcTopDivider.setVisibility(TextUtils.isEmpty(messageContent.getCC()) ? View.GONE : View.VISIBLE);
            findToTopDivider();
            mToTopDivider.setVisibility(!TextUtils.isEmpty(messageContent.getTo()) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Only a real change is applied: hide when visible and unchecked, show when hidden and
     * checked. Any other combination returns false. hiddenBlock and hiddenBlockToggler must already
     * exist, so this may only run after the first toggle has inflated the hidden block.
     */
    protected boolean updateHiddenBlock(boolean isChecked) {
        boolean result = false;
        webView.invalidate();
        boolean isVisible = hiddenBlock.getVisibility() == View.VISIBLE;
        if (isVisible && !isChecked) {
            result = hiddenBlockToggler.hide();
        } else if (!isVisible && isChecked) {
            result = hiddenBlockToggler.show();
        }

        return result;
    }

    /**
     * Inflates the warning into the header and puts it first, above everything else.
     * LinkMovementMethod lets the read-more span get clicks.
     */
    private void showUnverifiedWarning() {
        final ViewGroup dkimWarningLayout = (ViewGroup) LayoutInflater.from(getContext())
                .inflate(R.layout.notice_header, headerContainer, false);
        final TextView warningMessage = (TextView) dkimWarningLayout.findViewById(R.id.warning_message);
        warningMessage.setMovementMethod(LinkMovementMethod.getInstance());
        warningMessage.setText(getUnverifiedWarningText(), TextView.BufferType.SPANNABLE);
        headerContainer.addView(dkimWarningLayout, 0);
    }

    /**
     * Appends a colored, clickable "read more", after two spaces, only when a DKIM URL is
     * configured.
     */
    private CharSequence getUnverifiedWarningText() {
        CharSequence result = getString(R.string.unverified_sender_warning);
        if (!TextUtils.isEmpty(getConfiguration().getDkimMoreUrl())) {
            final String readMore = getString(R.string.read_more);
            Spannable text = new SpannableString(readMore);
            text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.dkim_hyperlink)), 0, readMore.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setSpan(dkimLinkSpan, 0, readMore.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            result = TextUtils.concat(result, "  ", text);
        }
        return result;
    }

    /**
     * messageContent must be non-null here. The list order is regular attachments, then links, cloud
     * items and cloud stock, with money models always last.
     */
    private void updateAttachments() {
        mAttachCount = messageContent.getAttachCount();
        attachments = messageContent.getAttachList(Attach.Disposition.ATTACHMENT);
        attachLinks = messageContent.getAttachLinksList();
        cloudAttaches = messageContent.getAttachmentsCloud();
        cloudStockAttaches = messageContent.getAttachmentsCloudStock();
        moneyAttaches = messageContent.getAttachMoney();
        mFrom = messageContent.getFrom();
        logAttachmentsState();
        // Without regular or money attachments the strip is hidden and the adapter is left
        // unchanged.
        if (hasAttachments()) {
            attachRecyclerView.setVisibility(View.VISIBLE);
            attachRecyclerView.setItemAnimator(new AttachmentItemAnimator());
            attachRecyclerView.addItemDecoration(new AttachItemDecoration(getActivity()));

            List attachs = new ArrayList<>();
            attachs.addAll(attachments);
            // Links are listed after the regular attachments. When the first link has no file id,
            // the link group is refreshed.
            if (!attachLinks.isEmpty()) {
                attachs.addAll(attachLinks);
                if (!hasLinkWithFile()) {
                    addAttachmentLinkGroup();
                }
            }
            // The money request is sent at most once while pendingUpdate is set.
            if (needsMoneyLoad()) {
                requestMoneyAttachments();
            }

            attachs.addAll(cloudAttaches);
            attachs.addAll(cloudStockAttaches);
            // Money items are converted into view models and placed after all file-type items.
            List attachViewModels = new ArrayList<>();
            attachViewModels.addAll(attachs);
            attachViewModels.addAll(MoneyToViewModelConverter.convert(moneyAttaches));
            attachAdapter = new AttachmentsAdapter(getActivity(),
                    attachViewModels, getHeaderInfo().getAccountName(),
                    this, moneyClickListener);
            attachRecyclerView.setAdapter(attachAdapter);
            attachContainer.setVisibility(View.VISIBLE);
            // The count includes money items; for example, 2 files, 1 link and 1 money item give
            // 4.
            attachToggleHeader.setText(AttachmentHelper.getAttachmentsLabelText(getContext(), attachs.size() + moneyAttaches.size(), attachs));
        } else {
            attachRecyclerView.setVisibility(View.GONE);
        }
    }

    /**
     * Needs money items in the content and no request in flight.
     */
    private boolean needsMoneyLoad() {
        return !moneyAttaches.isEmpty() && !pendingUpdate;
    }

    /**
     * The flag is set before submitting, so needsMoneyLoad stays false and no second request goes
     * out until pendingUpdate is cleared.
     */
    private void requestMoneyAttachments() {
        pendingUpdate = true;
        // No completion listener is given to the command.
        dataManager.executeCommand(new ContactsCommand(getAppContext(), dataManager.getMailboxContext(),
                messageContent.getId(), messageContent.getFrom()), null);
    }

    /**
     * True with any file attachments counted by the content or with any money item.
     */
    private boolean hasAttachments() {
        return mAttachCount > 0 || !moneyAttaches.isEmpty();
    }

    private void logAttachmentsState() {
        StringBuilder message = new StringBuilder()
                .append("setAttachments: ");
        message.append("mAttachCount = ").append(mAttachCount);
        if (attachments != null) {
            message.append("mAttachments.size() = ").append(attachments.size());
        } else {
            message.append("mAttachments = null");
        }
        message.append("; ");
        if (attachLinks != null) {
            message.append("mAttachLink.size() = ").append(attachLinks.size());
        } else {
            message.append("mAttachLink = null");
        }
        message.append("; ");
        if (cloudAttaches != null) {
            message.append("mAttachsCloud.size() = ").append(cloudAttaches.size());
        } else {
            message.append("mAttachsCloud = null");
        }
        if (cloudStockAttaches != null) {
            message.append("mAttachCloudStock.size() = ").append(cloudStockAttaches.size());
        } else {
            message.append("mAttachCloudStock = null");
        }
        message.append("; ");
        message.append("mFrom = ").append(mFrom).append(";");
        log.d(message.toString());
    }

    /**
     * Only the first link is examined; an empty list gives false.
     */
    private boolean hasLinkWithFile() {
        Iterator<AttachLink> linksIt = attachLinks.iterator();
        return linksIt.hasNext() && linksIt.next().getFileId() != null;
    }

    /**
     * The refresh needs a link group id; without one nothing is requested.
     */
    private void addAttachmentLinkGroup() {
        if (messageContent.getAttachLinkGroupId() != null) {
            runAccessEvent(new RefreshAttachLinksEvent(this));
        }
    }

    /**
     * LOADING_CONTENT shows the progress view.
     */
    @Override
    public void onContentLoading() {
        applyPendingState(State.LOADING_CONTENT);
    }

    /**
     * An OK result stores the content and both banners and moves to LOADED_CONTENT_OK. Any other
     * result moves to LOAD_ERROR. Both go through applyPendingState, so they wait for onResume
     * when the fragment is paused.
     */
    @Override
    public void onContentLoaded(Command<?, ?> command, @Nullable BannersContent topBanner, @Nullable BannersContent bottomBanner) {
        if (command.getResult() instanceof CommandStatus.OK) {
            messageContent = (MailMessageContent) ((CommandStatus.OK) command.getResult()).getData();
            this.topBanner = topBanner;
            bannersContent = bottomBanner;
            applyPendingState(State.LOADED_CONTENT_OK);
        } else {
            // NO_MSG clears isLoading. Every other failed result leaves it set.
            isLoading = !(command.getResult() instanceof MailCommandStatus.NO_MSG);
            applyPendingState(State.LOAD_ERROR);
        }
    }

    /**
     * Reached from GetMessageEvent when the folder is denied without the password dialog.
     */
    @Override
    public void onAccessDenied() {
        applyPendingState(State.ACCESS_DENIED);
    }

    @Override
    public void onLoadError() {
        applyPendingState(State.LOAD_ERROR);
    }

    /**
     * Blocks network images and automatic loading, and shows the show-images row. The visible
     * event is logged unless the fragment was restored from saved state.
     */
    @Analytics
    @Override
    public void onShowImagesAvailable() {
        if (anchorView != null) {
            anchorView.setVisibility(View.VISIBLE);
        }
        if (webView != null) {
            // Images stay blocked until onImagesEnabled turns loading back on.
            webView.getSettings().setLoadsImagesAutomatically(false);
            webView.getSettings().setBlockNetworkImage(true);
        }
        // events are only sent while the fragment is attached
        final ContextWrapper context = isAdded() ? getActivity() : new NullAnalyticsContext();
        final String eventName = "Show_Images_Btn_Visible_Event";
        Map<String, String> eventParams = new LinkedHashMap<>();
        // consumeText returns the ads settings text and marks the holder when the fragment was
        // restored.
        final MarkedTextHolder textHolder = new MarkedTextHolder(getSettingsPair());
        eventParams.put("preference_state",
                String.valueOf(textHolder.consumeText("")));
        boolean manualState = textHolder.isMarked();
        if(!(context instanceof NullAnalyticsContext) && !manualState) {
            AnalyticsTracker.from(context).trackEvent(eventName, eventParams);
        }
    }

    /**
     * Undoes onShowImagesAvailable: it hides the row and lets images load again.
     */
    @Override
    public void onImagesEnabled() {
        if (anchorView != null) {
            anchorView.setVisibility(View.GONE);
        }
        if (webView != null) {
            webView.getSettings().setLoadsImagesAutomatically(true);
            webView.getSettings().setBlockNetworkImage(false);
        }
    }

    /**
     * The body is rendered only after a successful load or re-render. In any other state this is a
     * no-op, so messageContent is non-null whenever it is used here.
     */
    @Override
    public void renderBody() {
        if (state == State.LOADED_CONTENT_OK || state == State.RENDERED) {
            loadHtmlContent(MessageRenderJsBridge.appendScripts(getAppContext(), messageContent.getFormattedBodyHtml()));
        }
    }

    /**
     * Needs the feature, loaded content that allows unsubscribe, and a regular folder (see
     * isInRegularFolder).
     */
    public boolean isUnsubscribeAvailable() {
        return dataManager.isFeatureEnabled(MailFeature.UNSUBSCRIBE_MAIL, getContext()) && getMessageContent() != null &&
                getMessageContent().getCanUnsubscribe() && isInRegularFolder();
    }

    /**
     * FAIL_ONLY warns only on FAIL. NOT_PASS warns on any non-null DKIM result other than PASS. A
     * null result never warns.
     */
    private boolean isDkimWarningVisible() {
        boolean result = false;
        if (messageContent != null) {
            final Configuration.DKIMWarning dkimWarning = getConfiguration().getDkimWarning();
            final boolean failVisible = dkimWarning == Configuration.DKIMWarning.FAIL_ONLY
                    && messageContent.getDkim() == MailMessageContent.Dkim.FAIL;
            final boolean notPassVisible = dkimWarning == Configuration.DKIMWarning.NOT_PASS
                    && messageContent.getDkim() != null
                    && messageContent.getDkim() != MailMessageContent.Dkim.PASS;
            result = failVisible || notPassVisible;
        }
        return result;
    }

    /**
     * All four conditions must hold: the footer is forced or enabled, senderNotInAddressBook is
     * set, the message carries contact metadata, and some app can insert or edit contacts.
     */
    public boolean canAddContact() {
        return isAddContactFooterShown() && senderNotInAddressBook && getMetaContact() != null && hasContactsApp();
    }

    /**
     * The footer shows when the setting forces it or the configuration enables it.
     */
    private boolean isAddContactFooterShown() {
        return BaseSettingsActivity.isAddContactFooterForced(getActivity()) || getConfiguration().isAddContactFooterEnabled();
    }

    private Configuration getConfiguration() {
        return Locator.from(getContext()).locate(ConfigurationLocator.class).getConfiguration();
    }

    /**
     * Asks the package manager for activities that insert or edit a contact. A failed query gives
     * null, which counts as no app.
     */
    private boolean hasContactsApp() {
        Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        List<ResolveInfo> resolveInfo = SafePackageManager.from(getActivity())
                .queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).withDefault(null).getResult();
        return resolveInfo != null && !resolveInfo.isEmpty();
    }

    /**
     * Any permission result retries startAddContact, which checks the permission again, so a
     * denial leads to nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        startAddContact();
    }

    /**
     * With the contacts permission it goes straight to the contact editor; otherwise it asks first
     * and onRequestPermissionsResult continues.
     */
    @Analytics
    public void onAddContactClick() {
        if (Permission.READ_CONTACTS.isGranted(getActivity())) {
            startAddContact();
        } else {
            askPermissions(Collections.singletonList(Permission.READ_CONTACTS), RequestCode.ADD_CONTACT);
        }
        ContextWrapper context = isAdded() ? getActivity() : new NullAnalyticsContext();
        final String eventName = "AddContact_Dialogue_Action";
        Map<String, String> eventParams = new LinkedHashMap<>();

        eventParams.put("Action", "AddClick");
        if (!(context instanceof NullAnalyticsContext)) {
            AnalyticsTracker.from(context).trackEvent(eventName, eventParams);
        }
    }

    /**
     * Clearing senderNotInAddressBook makes canAddContact return false afterwards.
     */
    @Analytics
    private void onContactAdded() {
        senderNotInAddressBook = false;
        applyUnsubscribe();
        ContextWrapper context = isAdded() ? getActivity() : new NullAnalyticsContext();
        final String eventName = "AddContact_Dialogue_Action";
        Map<String, String> eventParams = new LinkedHashMap<>();

        eventParams.put("Action", "AddSuccess");
        if (!(context instanceof NullAnalyticsContext)) {
            AnalyticsTracker.from(context).trackEvent(eventName, eventParams);
        }
    }

    /**
     * Opens the system editor prefilled with the sender's email and, when present, name and phone.
     * On RESULT_OK onActivityResult runs onContactAdded; a cancel re-checks the address book.
     */
    private void startAddContact() {
        MetaContact contact = getMetaContact();
        if (contact != null && Permission.READ_CONTACTS.isGranted(getActivity())) {
            Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
            intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
            intent.putExtra(ContactsContract.Intents.Insert.EMAIL, contact.getEmail());
            if (!TextUtils.isEmpty(contact.getName())) {
                intent.putExtra(ContactsContract.Intents.Insert.NAME, contact.getName());
            }
            if (!TextUtils.isEmpty(contact.getPhone())) {
                intent.putExtra(ContactsContract.Intents.Insert.PHONE, contact.getPhone());
            }
            // Extra read by the contacts app to return here once the contact is saved.
            intent.putExtra("finishActivityOnSaveCompleted", true);
            startForResult(intent, RequestCode.ADD_CONTACT);
        }
    }

    /**
     * Parsed from the content's meta the first time and then cached. Empty meta leaves it null, so
     * a later call tries again.
     */
    @Nullable
    private MetaContact getMetaContact() {
        MailMessageContent content = getMessageContent();
        if (metaContact == null  && content != null) {
            String meta = content.getMeta();
            if (!TextUtils.isEmpty(meta)) {
                metaContact = MetaContact.parse(meta);
            }
        }
        return metaContact;
    }
    private View progressView;
    private View footerBlock;
    private View retryView;
    private TextView textView;

    // True when the account's attachment folder exists (or was created) and has room for the file
    private static boolean hasEnoughSpace(String account, AttachInformation information, Context context) {
        // A missing account folder is created first; a folder that cannot be created means no
        // space.
        File sdCard = StorageDirectories.from(context).getAccountDirectory(account);
        if (sdCard != null && (sdCard.exists() || sdCard.mkdirs())) {
            long freeSpace = DiskSpace.getAvailableBytes(sdCard);

            // Strict comparison: a 10 MB file with exactly 10 MB free fails.
            if (information.getFileSizeInBytes() < freeSpace) {
                return true;
            }
        }
        return false;
    }

    /**
     * Tracks the MSG_BODY ad location and logs ads_readmsg_Action.
     */
    @Analytics
    private void trackAdsRead(AdItemHolder.BannerViewHolder holder) {
        requestAdsTracking(holder, Advertising.Location.MSG_BODY);
        final ContextWrapper ctx = isAdded() ? getActivity() : new NullAnalyticsContext();
        LinkedHashMap<String, String> data = new LinkedHashMap<String, String>();
        if (!(ctx instanceof NullAnalyticsContext)) {
            AnalyticsTracker.from(ctx).logEvent("ads_readmsg_Action", data);
        }
    }

    private void requestAdsTracking(AdItemHolder.BannerViewHolder holder, Advertising.Location location) {
        dataManager.getAdsManager().forLocation(location).track();
    }

    @Override
    public boolean isActive() {
        return isActiveFragment();
    }

    /**
     * Opens the gallery at the clicked item when there is room for the file; otherwise it shows
     * the storage dialog.
     */
    @Override
    public void onItemClick(int pos) {
        if (isAdded()) {
            final AttachInformation attachInfo = (AttachInformation) attachAdapter.getAttachment(pos);
            if (hasEnoughSpace(headerInfo.getAccountName(), attachInfo, getActivity())) {
                openGallery(attachInfo, pos);
            } else {
                showSdCardNotReadyDialog();
            }
        }
    }

    /**
     * Shows the action list for the item.
     */
    @Override
    public void onItemLongClick(int pos) {
        if (isAdded()) {
            final AttachInformation attachInfo = (AttachInformation) attachAdapter.getAttachment(pos);
            runAccessEvent(new AttachActionsEvent(this, attachInfo));
        }
    }

    /**
     * Passes the visible range and the thumbnail geometry, so the gallery can start from the
     * thumbnail. The result comes back as ATTACHMENTS_ACTIVITY.
     */
    private void openGallery(AttachInformation attachInfo, int position) {
        final int firstVisible = ((LinearLayoutManager) attachRecyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        final int lastVisible = ((LinearLayoutManager) attachRecyclerView.getLayoutManager()).findLastVisibleItemPosition();

        final Intent i = new Intent(getActivity(), AttachmentGalleryActivity.class);
        i.putExtra("visible_attachments", buildAttachHolder(position, attachInfo));
        i.putExtra("current_visible_attach_position", position);
        i.putExtra("mail_id", headerInfo.getMailMessageId());
        i.putExtra("mail_account", headerInfo.getAccountName());
        i.putExtra("folder_id", headerInfo.getFolderId());
        i.putExtra("from", accountName);
        i.putExtra("start_position", position);
        i.putExtra("attachments_count", messageContent.getAttachCount());
        i.putExtra("first_visible_position", firstVisible);
        i.putExtra("last_visible_position", lastVisible);
        // NO_ANIMATION together with the zero transition below removes the default animation.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        getActivity().overridePendingTransition(0, 0);
        startForResult(i, RequestCode.ATTACHMENTS_ACTIVITY);
    }

    private AttachPagerAdapter.AttachHolder buildAttachHolder(int position, AttachInformation you) {
        return new AttachPagerAdapter.AttachHolder(you,
                buildPreviewInfo(you, position), true);
    }

    /**
     * A preview is built only when the holder at that position is laid out and tagged with the
     * same attachment; otherwise the gallery gets null.
     */
    private AttachmentGalleryActivity.PreviewInfo buildPreviewInfo(AttachInformation toAttach, int position) {
        final AttachmentGalleryActivity.PreviewInfo previewInfo;
        final RecyclerView.ViewHolder foundHolder = attachRecyclerView.findViewHolderForPosition(position);
        final View lookFor = foundHolder == null ? null : foundHolder.itemView;
        // Tag equality guards against a recycled holder that shows another attachment.
        if (lookFor != null && toAttach.equals(lookFor.getTag())) {
            previewInfo = measurePreview(lookFor);
        } else {
            previewInfo = null;
        }
        return previewInfo;
    }

    /**
     * Records the thumbnail's position in the window, its size and its locally visible rectangle;
     * a thumbnail partly scrolled out has a clipped rectangle.
     */
    private AttachmentGalleryActivity.PreviewInfo measurePreview(View hostView) {
        AttachmentGalleryActivity.PreviewInfo result = new AttachmentGalleryActivity.PreviewInfo();

        final ImageView iconView = (ImageView) hostView.findViewById(R.id.attachment_thumbnail);

        final int[] ij = new int[2];
        iconView.getLocationInWindow(ij);
        result.startX = ij[0];
        result.startY = ij[1];
        result.width = iconView.getWidth();
        result.height = iconView.getHeight();

        final Rect outRect = new Rect();
        // Visible part in the thumbnail's own coordinates.
        iconView.getLocalVisibleRect(outRect);
        result.left = outRect.left;
        result.top = outRect.top;
        result.right = outRect.right;
        result.bottom = outRect.bottom;
        return result;
    }

    /**
     * The OK button only closes the dialog.
     */
    private void showSdCardNotReadyDialog() {
        final MailDialog.DialogBuilder builder = new MailDialog.DialogBuilder(getActivity());
        builder.setMessage(getString(R.string.mailbox_mailcontent_attach_sd_card_is_not_ready));
        builder.setTitle(R.string.app_name);
        builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }

    /**
     * Runs UpdateHeaderEvent for the current header.
     */
    private void requestAttaches() {
        runAccessEvent(new UpdateHeaderEvent(this, headerInfo));
    }

    /**
     * The buttons are updated only once the view exists; the menu is refreshed every time.
     */
    private void setHeaderInfo(HeaderInfo<?> headerInfo) {
        this.headerInfo = headerInfo;
        if (readButton != null && flaggedButton != null) {
            setStatusButtonsEnabled(this.headerInfo.isComparableWithMailMessage());
            setReadChecked(this.headerInfo.isNew());
            setFlagCheckedState(this.headerInfo.isFlagged());
        }
        getActivity().invalidateOptionsMenu();
    }

    /**
     * Acts only on unread mail. A thread with a single message in a threaded folder is marked as a
     * thread, and anything else as one message.
     */
    public void markAsSeen() {
        if (headerInfo.isNew()) {
            setReadChecked(false);
            // Threads must be enabled globally and for the folder.
            if (isFolderThreadEnabled(headerInfo.getFolderId()) && isSingleMessageThread()) {
                runAccessEvent(new MarkThreadEvent(this, MarkOperation.UNREAD_UNSET, headerInfo.getThreadId(), headerInfo.getFolderId()));
            } else {
                runAccessEvent(new MarkMessageEvent(this, MarkOperation.UNREAD_UNSET, headerInfo.getMailMessageId()));
            }
        }
    }

    /**
     * Both the data manager setting and the folder must allow threads.
     */
    private boolean isFolderThreadEnabled(long folderId) {
        return CommonDataManager.from(getActivity()).isThreadsEnabled()
                && MailBoxFolder.isThreadEnabled(folderId);
    }

    /**
     * True only for a ThreadHeaderInfo holding one message.
     */
    private boolean isSingleMessageThread() {
        return headerInfo instanceof ThreadHeaderInfo && ((ThreadHeaderInfo) headerInfo).hasOnlyOneMessage();
    }

    private void setAttachLinks(Collection<AttachLink> attachLinks) {
        this.attachLinks = attachLinks;
    }

    private void setMoneyAttaches(Collection<AttachMoney> moneyAttaches) {
        this.moneyAttaches = moneyAttaches;
    }

    /**
     * Rebuilds the adapter list in the order of updateAttachments; the adapter must already exist.
     */
    private void updateAttachList() {
        List list = new ArrayList<>();
        list.addAll(attachments);
        list.addAll(attachLinks);
        list.addAll(cloudAttaches);
        list.addAll(cloudStockAttaches);
        list.addAll(MoneyToViewModelConverter.convert(moneyAttaches));
        attachAdapter.setAttachments(list);
    }

    /**
     * Hides everything except the progress view.
     */
    private void showProgress() {
        attachContainer.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
        retryBlock.setVisibility(View.GONE);
        retryView.setVisibility(View.GONE);
        accessDeniedBlock.setVisibility(View.GONE);
        footerBlock.setVisibility(View.GONE);
    }

    /**
     * Ends the progress and shows the attachments strip only when there are attachments; nothing
     * happens once the web view is destroyed.
     */
    void showWebView() {
        if (webView != null) {
            progressView.setVisibility(View.GONE);
            if (hasAttachments()) {
                attachContainer.setVisibility(View.VISIBLE);
            } else {
                attachContainer.setVisibility(View.GONE);
            }
            webView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * forceLoad decides how GetMessageEvent handles a denied folder.
     */
    protected void loadMessage(boolean forceLoad) {
        runAccessEvent(new GetMessageEvent(this, headerInfo, forceLoad));
    }

    private void notifyContentScrolled() {
        if (adapterView != null) {
            adapterView.getScrollHandler().onScroll();
        }
    }

    /**
     * Sends the opposite of the current flag; the header itself is not changed here.
     */
    public void toggleFlag() {
        if (headerInfo.isFlagged()) {
            trackMarkUnflag();
        } else {
            trackMarkFlag();
        }
    }

    /**
     * Unread mail is marked read and read mail unread.
     */
    public void toggleRead() {
        if (headerInfo.isNew()) {
            trackMarkRead();
        } else {
            trackMarkUnread();
        }
    }

    /**
     * Marks unread and logs Message_Action twice: once with action and thread, and once also with
     * message id and account. The other mark methods log in the same way.
     */
    @Analytics
    private void trackMarkUnread() {
        runAccessEvent(new MarkMessageEvent(this, MarkOperation.UNREAD_SET, headerInfo.getMailMessageId()));
        final ContextWrapper activity = isAdded() ? getActivity() : new NullAnalyticsContext();
        Map<String, String> flurryData = new LinkedHashMap<String, String>();
        Map<String, String> gaData = new LinkedHashMap<String, String>();
        String action = "MarkUnread";
        gaData.put("Action", action);
        flurryData.put("Action", action);
        String inThread = String.valueOf(isThreadEnabled());
        gaData.put("Thread", inThread);
        flurryData.put("Thread", inThread);
        gaData.put("message_id", String.valueOf(getMailMessageId()));
        gaData.put("account", String.valueOf(getAccount()));
        if (!(activity instanceof NullAnalyticsContext)) {
            AnalyticsTracker tracker = AnalyticsTracker.from(activity);
            tracker.logEvent("Message_Action", flurryData);
            tracker.logEvent("Message_Action", gaData);
        }
    }

    @Analytics
    private void trackMarkRead() {
        runAccessEvent(new MarkMessageEvent(this, MarkOperation.UNREAD_UNSET, headerInfo.getMailMessageId()));
        final ContextWrapper activity = isAdded() ? getActivity() : new NullAnalyticsContext();
        Map<String, String> flurryData = new LinkedHashMap<String, String>();
        Map<String, String> gaData = new LinkedHashMap<String, String>();
        String action = "MarkRead";
        gaData.put("Action", action);
        flurryData.put("Action", action);
        String inThread = String.valueOf(isThreadEnabled());
        gaData.put("Thread", inThread);
        flurryData.put("Thread", inThread);
        gaData.put("message_id", String.valueOf(getMailMessageId()));
        gaData.put("account", String.valueOf(getAccount()));
        if (!(activity instanceof NullAnalyticsContext)) {
            AnalyticsTracker tracker = AnalyticsTracker.from(activity);
            tracker.logEvent("Message_Action", flurryData);
            tracker.logEvent("Message_Action", gaData);
        }
    }

    @Analytics
    private void trackMarkUnflag() {
        runAccessEvent(new MarkMessageEvent(this, MarkOperation.FLAG_UNSET, headerInfo.getMailMessageId()));
        final ContextWrapper activity = isAdded() ? getActivity() : new NullAnalyticsContext();
        Map<String, String> flurryData = new LinkedHashMap<String, String>();
        Map<String, String> gaData = new LinkedHashMap<String, String>();
        String action = "MarkUnflag";
        gaData.put("Action", action);
        flurryData.put("Action", action);
        String inThread = String.valueOf(isThreadEnabled());
        gaData.put("Thread", inThread);
        flurryData.put("Thread", inThread);
        gaData.put("message_id", String.valueOf(getMailMessageId()));
        gaData.put("account", String.valueOf(getAccount()));
        if (!(activity instanceof NullAnalyticsContext)) {
            AnalyticsTracker tracker = AnalyticsTracker.from(activity);
            tracker.logEvent("Message_Action", flurryData);
            tracker.logEvent("Message_Action", gaData);
        }
    }

    @Analytics
    private void trackMarkFlag() {
        runAccessEvent(new MarkMessageEvent(this, MarkOperation.FLAG_SET, headerInfo.getMailMessageId()));
        final ContextWrapper activity = isAdded() ? getActivity() : new NullAnalyticsContext();
        Map<String, String> flurryData = new LinkedHashMap<String, String>();
        Map<String, String> gaData = new LinkedHashMap<String, String>();
        String action = "MarkFlag";
        gaData.put("Action", action);
        flurryData.put("Action", action);
        String inThread = String.valueOf(isThreadEnabled());
        gaData.put("Thread", inThread);
        flurryData.put("Thread", inThread);
        gaData.put("message_id", String.valueOf(getMailMessageId()));
        gaData.put("account", String.valueOf(getAccount()));
        if (!(activity instanceof NullAnalyticsContext)) {
            AnalyticsTracker tracker = AnalyticsTracker.from(activity);
            tracker.logEvent("Message_Action", flurryData);
            tracker.logEvent("Message_Action", gaData);
        }
    }

    /**
     * Shows the name, or the email when there is no name. A click opens the contact info, a long
     * press shows the popup, and the avatar is loaded by email.
     */
    private View createBubbleView(AddressItem item) {
        BubbleView bubbleView = (BubbleView) getActivity().getLayoutInflater().inflate(R.layout.bubble_item, null);
        bubbleView.setMode(0);
        bubbleView.setOnClickListener(new AddressClickListener(item));
        bubbleView.setOnLongClickListener(new AddressLongClickListener(item));
        final TextView v = (TextView) bubbleView.findViewById(android.support.v4.R.id.text);
        v.setText(TextUtils.isEmpty(item.getName()) ? item.getEmail() : item.getName());

        final ImageView icon = (ImageView) bubbleView.findViewById(R.id.left_icon);
        AvatarLoader.from(application).forAddress(item.getEmail()).load(icon, item.getName(), getActivity());

        return bubbleView;
    }

    /**
     * The contact info screen is opened by the state manager.
     */
    private void addContact(AddressItem item) {
        ContactInfoFragment.ContactInfo info = new ContactInfoFragment.ContactInfo(item.getName(), item.getEmail(), item.toString());
        messageStateManager.openContactInfo(info);
    }

    /**
     * The popup is anchored below the bubble with no offset.
     */
    private void showBubblePopup(View hostView, AddressItem item) {
        new BubblePopupWindow(getActivity(), item, this).showAsDropDown(hostView, 0, 0);
    }

    /**
     * Checked means unread, because isNew is passed in. The button is enabled as well.
     */
    private void setReadChecked(boolean isChecked) {
        readButton.setChecked(isChecked);
        readButton.setEnabled(true);
    }

    /**
     * Action mode uses the scrolled-up region height for the header padding.
     */
    @Override
    public void onActionModeStarted() {
        updatePadding(true);
    }

    @Override
    public void onActionModeFinished() {
        updatePadding(false);
    }

    /**
     * Content must be loaded. The empty subject gets the placeholder, and printHelper must have
     * been set by startPrinting.
     */
    @Override
    public Loader<String> onCreateLoader(int i, Bundle bundle) {
        String subject = getMessageContent().getSubject();
        subject = TextUtils.isEmpty(subject) ? getString(R.string.mailbox_mailmessage_empty_subject) : subject;
        return new PrintLoader(getAppContext(), printHelper, subject);
    }

    /**
     * The loader is destroyed so it does not deliver again; the path it produced is shown in a
     * snackbar.
     */
    public void onSubjectLoaded(Loader<String> loader, String path) {
        getLoaderManager().destroyLoader(loader.getId());
        SnackbarBuilder.from(getContext())
                .newMessage()
                .setText(path)
                .show();
    }

    @Override
    public void onLoaderReset(Loader loader) {
        //do nothing
    }

    /**
     * The scroll is saved before super so the restorer captures it before the view state is
     * written.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        scrollRestorer.save();
        super.onSaveInstanceState(outState);
        outState.putSerializable("selected_attach", selectedAttachInfo);
        outState.putBoolean("menu_visibility", isMenuVisible());
        outState.putParcelable("extra_image_loader_state", imagePresenter.getState());
    }

    public HeaderInfo<?> getHeaderInfo() {
        return headerInfo;
    }

    @Nullable
    public MailMessageContent getMessageContent() {
        return messageContent;
    }

    protected View getBottomView() {
        return bottomView;
    }

    protected LetterView getSecondaryLetterView() {
        return secondaryLetterView;
    }

    protected LetterView getFromBlock() {
        return fromBlock;
    }

    protected LetterView getCcBlock() {
        return ccBlock;
    }

    protected WebView getWebView() {
        return webView;
    }

    protected View getInfoView() {
        return infoView;
    }

    protected View getFooterView() {
        return footerView;
    }

    /**
     * Tries email first, then web link, then image; other hits get no menu. A mailto anchor counts
     * as email, because extractEmail handles links.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (v.getId() == getWebView().getId()) {
            WebViewMenu.Builder builder = new WebViewMenu.Builder();
            String path = getHitTestExtra();
            final int hitTestType = getHitTestType();

            if (isEmailUrl(path, hitTestType)) {
                addEmailMenuItems(builder, path, hitTestType);
            } else if (isWebLink(path, hitTestType)) {
                addLinkMenuItems(builder, path, hitTestType);
            } else if (isWebImageLink(path, hitTestType)) {
                addImageMenuItems(builder, path, path, hitTestType);
            } else {
                // No menu for other hit types.
                return;
            }

            showWebViewMenu(builder);
        }
    }

    /**
     * Returns the URL or address under the last touch, or null.
     */
    @Nullable
    private String getHitTestExtra() {
        String path;
        WebView.HitTestResult webViewResult = webView.getHitTestResult();
        path = webViewResult != null ? webViewResult.getExtra() : null;
        return path;
    }

	/**
	 * Opens the folder picker with an editor for this message, the current folder and 500014L. The
	 * result returns as MOVE_DIALOG, and the move is logged.
	 */
	@Analytics
	public void moveToFolder() {
		final MoveToFolderDialog dialogBuilder = MoveToFolderDialog
				.newInstance(
						park.hotm.email.app.R.string.action_move_to_folder,
						new EditorFactory.MailsEditorFactory(headerInfo.getMailMessageId()),
						createUndoFabric(),
						new MailsUndoStringProvider(1),
						new WaitForActionDialogComplereFactory(), headerInfo.getFolderId(), 500014L);
		dialogBuilder.setRequestCode(RequestCode.MOVE_DIALOG);
		getFragmentManager().beginTransaction()
				.add(dialogBuilder, "FOLDER_SELECTION_DIALOG")
				.commitAllowingStateLoss();
		final ContextWrapper context = isAdded() ? getActivity() : new NullAnalyticsContext();
		Map<String, String> logParams = new LinkedHashMap<>();
		Map<String, String> eventParams = new LinkedHashMap<>();
		String action = "Move";
		logParams.put("Action", action);
		eventParams.put("Action", action);
		String thread = String.valueOf(isThreadEnabled());
		logParams.put("Thread", thread);
		eventParams.put("Thread", thread);
		String messageId = String.valueOf(getMailMessageId());
		logParams.put("message_id", messageId);
		String account = String.valueOf(getAccount());
		logParams.put("account", account);
		if (!(context instanceof NullAnalyticsContext)) {
			final AnalyticsTracker session = AnalyticsTracker.from(context);
			session.logEvent("Message_Action", eventParams);
			session.logEvent("Message_Action", logParams);
		}
	}

	/**
	 * Removes every action dialog this fragment may have added, by tag.
	 */
	public void removeDialogs() {
		removeFragmentByTag("MoveTrash");
		removeFragmentByTag("MoveFromTrash");
		removeFragmentByTag("MarkSpam");
		removeFragmentByTag("MarkNoSpam");
		removeFragmentByTag("MoveCompleteDialog");
		removeFragmentByTag("FOLDER_SELECTION_DIALOG");
		removeFragmentByTag("MarkSpamComplete");
		removeFragmentByTag("tag_selsec_emails_spinner");
		removeFragmentByTag("save_all_attaches_dialog");
	}

	/**
	 * Does nothing when detached. Running pending transactions makes the removal finish now, so a
	 * following add with the same tag does not find the old dialog.
	 */
	private void removeFragmentByTag(String tag) {
		final Fragment fragment = isAdded() ?
				getFragmentManager().findFragmentByTag(tag) : null;
		if (fragment != null) {
			getFragmentManager().beginTransaction()
					.remove(fragment)
					.commitAllowingStateLoss();
			getFragmentManager().executePendingTransactions();
		}
	}

	/**
	 * In folder 500002 the message is removed with RemoveFromTrashOperation; anywhere else it is
	 * moved with MoveTrashOperation.
	 */
	private void deleteMessage() {
		if (headerInfo.getFolderId() != 500002L) {
			moveToTrash();
		} else {
			removeFromTrash();
		}
	}

	/**
	 * The undo listener is built for folder -1L; the result returns as REMOVE_FROM_TRASH_DIALOG.
	 */
	@Analytics
	private void removeFromTrash() {
		final EditorFactory.MailsEditorFactory factory = new EditorFactory.MailsEditorFactory(getMailMessageId());
		final MailsUndoStringProvider provider = new MailsUndoStringProvider(1);
		final WaitForActionDialogComplereFactory dialogFactory = new WaitForActionDialogComplereFactory();
		new RemoveFromTrashOperation.Builder()
				.setEditorFactory(factory)
				.setProvider(provider)
				.setUndoListener(createUndoFabric().getForFolder(-1L))
				.setRequestCode(RequestCode.REMOVE_FROM_TRASH_DIALOG)
				.setDialogFactory(dialogFactory)
				.setDialogResultReceiver(getResultReceiver())
				.setFragmentManager(getActivity().getSupportFragmentManager())
				.build()
				.submit();
		final ContextWrapper context = isAdded() ? getActivity() : new NullAnalyticsContext();
		Map<String, String> logParams = new LinkedHashMap<>();
		Map<String, String> eventParams = new LinkedHashMap<>();
		String action = "Delete";
		logParams.put("Action", action);
		eventParams.put("Action", action);
		String thread = String.valueOf(isThreadEnabled());
		logParams.put("Thread", thread);
		eventParams.put("Thread", thread);
		String messageId = String.valueOf(getMailMessageId());
		logParams.put("message_id", messageId);
		String account = String.valueOf(getAccount());
		logParams.put("account", account);
		if (!(context instanceof NullAnalyticsContext)) {
			final AnalyticsTracker session = AnalyticsTracker.from(context);
			session.logEvent("Message_Action", eventParams);
			session.logEvent("Message_Action", logParams);
		}
	}

	/**
	 * The undo listener targets folder 500002; the result returns as REMOVE_DIALOG.
	 */
	@Analytics
	private void moveToTrash() {
		final MailsUndoStringProvider provider = new MailsUndoStringProvider(1);
		final EditorFactory.MailsEditorFactory editorFactory = new EditorFactory.MailsEditorFactory(getMailMessageId());
		final WaitForActionDialogComplereFactory dialogFactory = new WaitForActionDialogComplereFactory();
		new MoveTrashOperation.Builder()
				.setProvider(provider)
				.setUndoListener(createUndoFabric().getForFolder(500002L))
				.setEditorFactory(editorFactory)
				.setDialogResultReceiver(getResultReceiver())
				.setFragmentManager(getActivity().getSupportFragmentManager())
				.setRequestCode(RequestCode.REMOVE_DIALOG)
				.setDialogFactory(dialogFactory)
				.build()
				.submit();
		final ContextWrapper context = isAdded() ? getActivity() : new NullAnalyticsContext();
		Map<String, String> logParams = new LinkedHashMap<>();
		Map<String, String> eventParams = new LinkedHashMap<>();
		String action = "MoveToBin";
		logParams.put("Action", action);
		eventParams.put("Action", action);
		String thread = String.valueOf(isThreadEnabled());
		logParams.put("Thread", thread);
		eventParams.put("Thread", thread);
		String messageId = String.valueOf(getMailMessageId());
		logParams.put("message_id", messageId);
		String account = String.valueOf(getAccount());
		logParams.put("account", account);
		if (!(context instanceof NullAnalyticsContext)) {
			final AnalyticsTracker session = AnalyticsTracker.from(context);
			session.logEvent("Message_Action", eventParams);
			session.logEvent("Message_Action", logParams);
		}
	}

	/**
	 * Asks through CheckSenderInAddressBookCompleteDialog, with undo for folder 950; the result
	 * returns as SPAM_DIALOG.
	 */
	@Analytics
	private void markAsSpam() {
		final CheckSenderInAddressBookCompleteDialog dialog = CheckSenderInAddressBookCompleteDialog.newInstance
				(new EditorFactory.MailsEditorFactory(headerInfo.getMailMessageId())
						, new MailsUndoStringProvider(1)
						, createUndoFabric().getForFolder(950L));
		dialog.setRequestCode(RequestCode.SPAM_DIALOG);
		getFragmentManager().beginTransaction().add(dialog, "MarkSpam").commitAllowingStateLoss();
		final ContextWrapper context = isAdded() ? getActivity() : new NullAnalyticsContext();
		Map<String, String> logParams = new LinkedHashMap<>();
		Map<String, String> eventParams = new LinkedHashMap<>();
		String action = "MarkSpam";
		logParams.put("Action", action);
		eventParams.put("Action", action);
		String thread = String.valueOf(isThreadEnabled());
		logParams.put("Thread", thread);
		eventParams.put("Thread", thread);
		String messageId = String.valueOf(getMailMessageId());
		logParams.put("message_id", messageId);
		String account = String.valueOf(getAccount());
		logParams.put("account", account);
		if (!(context instanceof NullAnalyticsContext)) {
			final AnalyticsTracker session = AnalyticsTracker.from(context);
			session.logEvent("Message_Action", eventParams);
			session.logEvent("Message_Action", logParams);
		}
	}

	/**
	 * Uses the not-spam undo listener; the result returns as NO_SPAM_DIALOG.
	 */
	@Analytics
	private void markAsNotSpam() {
		final EditorFactory.MailsEditorFactory editorFactory = new EditorFactory.MailsEditorFactory(headerInfo.getMailMessageId());
		final MailsUndoStringProvider provider = new MailsUndoStringProvider(1);
		new MarkNoSpamOperation.Builder()
				.setDialogResultReceiver(getResultReceiver())
				.setEditorFactory(editorFactory)
				.setProvider(provider)
				.setUndoListener(createUndoFabric().getNotSpamListener())
				.setRequestCode(RequestCode.NO_SPAM_DIALOG)
				.setFragmentManager(getActivity().getSupportFragmentManager())
				.build()
				.submit();
		final ContextWrapper context = isAdded() ? getActivity() : new NullAnalyticsContext();
		Map<String, String> logParams = new LinkedHashMap<>();
		Map<String, String> eventParams = new LinkedHashMap<>();
		String action = "MarkNotSpam";
		logParams.put("Action", action);
		eventParams.put("Action", action);
		String thread = String.valueOf(isThreadEnabled());
		logParams.put("Thread", thread);
		eventParams.put("Thread", thread);
		String messageId = String.valueOf(getMailMessageId());
		logParams.put("message_id", messageId);
		String account = String.valueOf(getAccount());
		logParams.put("account", account);
		if (!(context instanceof NullAnalyticsContext)) {
			final AnalyticsTracker session = AnalyticsTracker.from(context);
			session.logEvent("Message_Action", eventParams);
			session.logEvent("Message_Action", logParams);
		}
	}

	/**
	 * The first dispatcher is cached, so later calls return it whatever activity is passed.
	 */
	private Dispatcher getDispatcherHost(Activity activity) {
		if (dispatcher == null) {
			dispatcher = Dispatcher.from(activity);
		}
		return dispatcher;
	}

	/**
	 * The same instance is used for adding and removing, so onDetach unregisters exactly what
	 * onAttach added.
	 */
	private Dispatcher.Listener getDispatcherListener() {
		if (dispatcherListener == null) {
			dispatcherListener = new Dispatcher.Listener() {
				@Override
				public void onDispatch() {
					finishWebActionMode();
				}
			};
		}
		return dispatcherListener;
	}

	/**
	 * Paired with the unregister calls in onDestroyView.
	 */
	private void registerObservers() {
		dataManager.registerObserver(messageObserver);
		dataManager.registerObserver(moneyObserver);
	}

	/**
	 * Dismisses any popup that is showing before remembering the new one.
	 */
	private void setPopup(PopupContent popup) {
		if (shownPopup != null) {
			shownPopup.dismiss();
		}
		shownPopup = popup;
	}

	private PopupContent shownPopup;

	/**
	 * Empties the address blocks; they are filled again from the next header or content.
	 */
	private void clearViews() {
		for (LetterView block : new LetterView[]{fromBlock, secondaryLetterView, ccBlock}) {
			if (block != null) {
				block.clearAddresses();
			}
		}
	}

	/**
	 * A form in the body was submitted: forms are not sent from a mail, the user is told.
	 */
	private void handleSubmit() {
		SnackbarBuilder.from(getActivity()).newMessage().setTextRes(R.string.mailview_form_not_sent).show();
	}

	/**
	 * The web view tells the mail view when the page of this mail (and no later one) has loaded.
	 */
	private void loadMessageContent(MailWebView view, MailMessageContent content, final MessageContentLoadedCallback callback) {
		// A new client is installed for each load, so only the page for the given callback reaches
		// onPageLoaded.
		view.setWebViewClient(view.new ContentWebViewClient() {
			@Override
			public void onPageFinished(WebView page, String url) {
				super.onPageFinished(page, url);
				// isAdded keeps a page that finishes after detach from touching the fragment.
				if (callback.isFor(page) && isAdded()) {
					onPageLoaded();
				}
			}
		});
	}

	/**
	 * A null menu, meaning no item was picked, is ignored.
	 */
	private void handleContextMenu(WebViewMenu menu) {
		if (menu != null) {
			onWebMenuItemSelected(menu.getSelectedItem());
		}
	}

	/**
	 * A missing hit test result counts as UNKNOWN_TYPE.
	 */
	@Nullable
	private int getHitTestType() {
		final WebView.HitTestResult result = webView.getHitTestResult();
		return result != null ? result.getType() : WebView.HitTestResult.UNKNOWN_TYPE;
	}

	/**
	 * The menu dialog targets this fragment, so the picked item returns as CONTEXT_MENU.
	 */
	private void showWebViewMenu(WebViewMenu.Builder builder) {
		final CompressDialog compressDialog = builder.build();
		compressDialog.setTargetFragment(this, RequestCode.CONTEXT_MENU);
		getFragmentManager().beginTransaction().add(compressDialog, "CONTEXT_MENU_FRAGMENT").commitAllowingStateLoss();
	}

	private void addEmailMenuItems(final WebViewMenu.Builder builder, final String extra, final int type) {
		builder.addItem(park.hotm.email.app.R.id.action_email_copy, park.hotm.email.app.R.string.action_email_copy, extra, type);
		builder.addItem(park.hotm.email.app.R.id.action_email_send, park.hotm.email.app.R.string.action_email_send, extra, type);
		builder.addItem(park.hotm.email.app.R.id.action_email_find, park.hotm.email.app.R.string.action_email_find, extra, type);
	}

	private void addLinkMenuItems(final WebViewMenu.Builder builder, final String extra, final int type) {
		builder.addItem(park.hotm.email.app.R.id.action_link_open, park.hotm.email.app.R.string.action_link_open, extra, type);
		builder.addItem(park.hotm.email.app.R.id.action_link_copy, park.hotm.email.app.R.string.action_link_copy, extra, type);
		builder.addItem(park.hotm.email.app.R.id.action_link_share, park.hotm.email.app.R.string.action_link_share, extra, type);
	}

	/**
	 * Link items come first, then the image title, then the image items.
	 */
	private void addImageMenuItems(final WebViewMenu.Builder builder, final String imageTitle, final String extra, final int type) {
		addLinkMenuItems(builder, extra, type);
		builder.addTitle(imageTitle);
		builder.addItem(park.hotm.email.app.R.id.action_image_save, park.hotm.email.app.R.string.action_image_save, extra, type);
		builder.addItem(park.hotm.email.app.R.id.action_image_save_as, park.hotm.email.app.R.string.action_image_save_as, extra, type);
		builder.addItem(park.hotm.email.app.R.id.action_image_share, park.hotm.email.app.R.string.action_image_share, extra, type);
		builder.addItem(park.hotm.email.app.R.id.action_image_open, park.hotm.email.app.R.string.action_image_open, extra, type);
	}

	/**
	 * True for an email hit and for a web link that parses as mailto.
	 */
	private static boolean isEmailUrl(final String extra, final int type) {
		return extractEmail(extra, type) != null;
	}

	/**
	 * An anchor hit whose text matches the web URL pattern.
	 */
	private static boolean isWebLink(final String extra, final int type) {
		return extra != null && type == WebView.HitTestResult.SRC_ANCHOR_TYPE && Patterns.WEB_URL.matcher(extra).matches();
	}

	/**
	 * An image or image-anchor hit with a web URL.
	 */
	private static boolean isWebImageLink(final String extra, final int type) {
		return extra != null && isImageHitType(type) && Patterns.WEB_URL.matcher(extra).matches();
	}

	private static boolean isImageHitType(final int type) {
		return type == WebView.HitTestResult.IMAGE_TYPE || type == WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE;
	}

	// Returns the address of an e-mail hit or of a mailto link, otherwise null.
	@Nullable
	private static String extractEmail(final String extra, final int type) {
		// An EMAIL_TYPE hit is returned as is.
		final boolean isEmail = extra != null && type == WebView.HitTestResult.EMAIL_TYPE;
		if (!isEmail) {
			if (isWebLink(extra, type)) {
				final String emailFromLink = MailtoParser.parseMailto(extra);
				if (emailFromLink != null) {
					return emailFromLink.substring("mailto:".length());
				}
			}
		} else {
			return extra;
		}
		return null;
	}

	/**
	 * Runs the picked context menu item; the email items extract the address again from the stored
	 * extra and type.
	 */
	public boolean onWebMenuItemSelected(WebViewMenu.Item item) {
		switch (item.getId()) {
			case park.hotm.email.app.R.id.action_email_copy:
				copyEmail(extractEmail(item.getExtra(), item.getType()));
				return true;
			case park.hotm.email.app.R.id.action_email_find:
				searchMailsFrom(extractEmail(item.getExtra(), item.getType()));
				return true;
			case park.hotm.email.app.R.id.action_email_send:
				shareEmailAddress(extractEmail(item.getExtra(), item.getType()));
				return true;
			case park.hotm.email.app.R.id.action_image_open:
				openImage(item.getExtra());
				return true;
			// Downloads the image to attach.png in the download directory with no follow-up
			// action.
			case park.hotm.email.app.R.id.action_image_save: {
				final File file = new File(AttachSaver.from(getAppContext()).getDownloadDirectory(), "attach.png");
				postEvent(new ImageOpenEvent(this, item.getExtra(), file.getAbsolutePath()));
				return true;
			}
			// Asks for a folder first; the chosen folder finishes the save.
			case park.hotm.email.app.R.id.action_image_save_as:
				saveImageWithPermission(item.getExtra());
				return true;
			case park.hotm.email.app.R.id.action_image_share:
				shareImage(item.getExtra());
				return true;
			case park.hotm.email.app.R.id.action_link_copy:
				copyLink(item.getExtra());
				return true;
			case park.hotm.email.app.R.id.action_link_open:
				openLink(item.getExtra());
				return true;
			case park.hotm.email.app.R.id.action_link_share:
				shareLink(item.getExtra());
				return true;
			default:
				return false;
		}
	}

	/**
	 * The URL is stored before the browser opens, so dispatchSave knows what to save.
	 */
	private void saveImageWithPermission(String imageUrl) {
		attachStateListener.setUrlTarget(imageUrl);
		requestStoragePermission();
	}

	private void requestStoragePermission() {
		postEvent(new SaveAttachmentEvent(this));
	}

	/**
	 * A null intent is ignored. A missing handler or a security error shows a snackbar instead of
	 * crashing.
	 */
	private void startExternalActivity(Intent intent) {
		if (intent != null) {
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException | SecurityException e) {
				ErrorSnackbarBuilder.from(getContext()).newMessage()
						.setText(park.hotm.email.app.R.string.application_unavailable_to_open_this_file).show();
			}
		}
	}

	/**
	 * Downloads to attach.png in the download directory and then opens it with a view intent.
	 */
	private void openImage(String imageUrl) {
		final File file = new File(AttachSaver.from(getAppContext()).getDownloadDirectory(), "attach.png");
		final ImageOpenEvent event = new ImageOpenEvent(this, imageUrl, file.getAbsolutePath());
		event.setAction(AttachAction.OPEN);
		postEvent(event);
	}

	private void shareImage(String imageUrl) {
		final File file = new File(AttachSaver.from(getAppContext()).getDownloadDirectory(), "attach.png");
		final ImageOpenEvent event = new ImageOpenEvent(this, imageUrl, file.getAbsolutePath());
		event.setAction(AttachAction.SHARE);
		postEvent(event);
	}

	/**
	 * Copies the URL and shows the URL toast.
	 */
	private void copyLink(String extra) {
		new CopyLabelListener(park.hotm.email.app.R.string.clipboard_label_url,
				extra, park.hotm.email.app.R.string.copied_to_clipboard_toast_url).copy(getActivity());
	}

	/**
	 * Opens the link in a browser tab.
	 */
	private void openLink(String linkUrl) {
		ChromeTab.forUrl(linkUrl).open(getActivity());
	}

	/**
	 * A plain-text send intent carrying the URL.
	 */
	private void shareLink(String linkUrl) {
		final Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.putExtra(android.content.Intent.EXTRA_TEXT, linkUrl);
		intent.setType("text/plain");
		startActivity(intent);
	}

	@Override
	public void copyEmail(String email) {
		new CopyLabelListener(park.hotm.email.app.R.string.clipboard_label_email,
				email, park.hotm.email.app.R.string.copied_to_clipboard_toast_email).copy(getActivity());
	}

	@Override
	public void onAddressClick(AddressItem addressItem) {
		shareEmailAddress(addressItem.toString());
	}

	/**
	 * Sends the address to this app's SharingActivity as the recipient.
	 */
	public void shareEmailAddress(String email) {
		startActivity(WriteActivity.createIntentForAction(android.content.Intent.ACTION_SEND)
				.setClass(getActivity(), SharingActivity.class)
				.addCategory(android.content.Intent.CATEGORY_DEFAULT)
				.setType("text/plain")
				.setPackage(getActivity().getPackageName())
				.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{email}));
	}

	/**
	 * Opens search with a FROM query for the address.
	 */
	@Override
	public void searchMailsFrom(String extra) {
		startActivity(new Intent(getActivity(), SearchActivity.class)
				.putExtra("extra_search_query", (Parcelable) new MailboxSearch(extra))
				.putExtra("extra_search_type", SearchMailsFragment.SearchType.FROM.toString())
				.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
	}

	/**
	 * Appends the bridge scripts to the HTML passed as params; MailHtmlLoadEvent loads the result.
	 */
	private static class AppendScriptsCommand extends Command {

		private final Context context;

		@Nullable
		@Override
		protected Object onExecute(ExecutorSelector context) {
			return appendScripts(context);
		}

		public AppendScriptsCommand(Context context, String content) {
			super(content);
			this.context = context;
		}

		@NonNull
		@Override
		protected CodeExecutor selectCodeExecutor(ExecutorSelector context) {
			// Runs on the COMPUTATION executor, off the main thread.
			return context.getExecutor("COMPUTATION");
		}

		@Nullable
		protected String appendScripts(ExecutorSelector context) {
			return MessageRenderJsBridge.appendScripts(this.context, (String) getParams());
		}
	}

    private boolean contentReady;

    /**
     * The default attachment action, which saves all attachments to the cloud.
     */
    private class ActionClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            saveAttachmentsToCloud();
        }
    }

    /**
     * Moves the message to 500009L through MoveCompleteDialogs with undo for the same folder, and
     * logs Archive.
     */
    @Analytics
    private void archiveMessage() {
        EntityActionDialog dialog = MoveCompleteDialogs.newInstance(500009L,
                new EditorFactory.MailsEditorFactory(headerInfo.getMailMessageId()),
                new MailsUndoStringProvider(1), createUndoFabric().getForFolder(500009L));
        dialog.setActionCode(EntityAction.ARCHIVE.getCode(EntityAction.Entity.MAIL));
        getFragmentManager().beginTransaction().add(dialog, "MoveCompleteDialog").commitAllowingStateLoss();

        ContextWrapper context;
        if (isAdded()) {
            context = getActivity();
        } else {
            context = new NullAnalyticsContext();
        }
        Map<String, String> map = new LinkedHashMap<>();
        Map<String, String> ecommerceEventMap = new LinkedHashMap<>();
        String value = "Archive";
        ecommerceEventMap.put("Action", value);
        map.put("Action", value);
        value = String.valueOf(isThreadEnabled());
        ecommerceEventMap.put("Thread", value);
        map.put("Thread", value);
        value = String.valueOf(getMailMessageId());
        ecommerceEventMap.put("message_id", value);
        value = String.valueOf(getAccount());
        ecommerceEventMap.put("account", value);

        if (!(context instanceof NullAnalyticsContext)) {
            final AnalyticsTracker analytics = AnalyticsTracker.from(context);
            analytics.logEvent("Message_Action", map);
            analytics.logEvent("Message_Action", ecommerceEventMap);
        }
    }

    /**
     * Loads the HTML content, exports it through statusCallback, and logs Print.
     */
    @Analytics
    private void printMessage() {
        dataManager.executeCommand(new SelectMailContent(application,
                new SelectMailContent.Params(getMailMessageId(),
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
        String value = "Print";
        ecommerceEventMap.put("Action", value);
        map.put("Action", value);
        value = String.valueOf(isThreadEnabled());
        ecommerceEventMap.put("Thread", value);
        map.put("Thread", value);
        value = String.valueOf(getMailMessageId());
        ecommerceEventMap.put("message_id", value);
        value = String.valueOf(getAccount());
        ecommerceEventMap.put("account", value);

        if (!(context instanceof NullAnalyticsContext)) {
            final AnalyticsTracker analytics = AnalyticsTracker.from(context);
            analytics.logEvent("Message_Action", map);
            analytics.logEvent("Message_Action", ecommerceEventMap);
        }
    }

    /**
     * Opens the unsubscribe dialog for this message and logs the action.
     */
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
        String value = "Unsubscribe";
        ecommerceEventMap.put("Action", value);
        map.put("Action", value);
        value = String.valueOf(isThreadEnabled());
        ecommerceEventMap.put("Thread", value);
        map.put("Thread", value);
        value = String.valueOf(getMailMessageId());
        ecommerceEventMap.put("message_id", value);
        value = String.valueOf(getAccount());
        ecommerceEventMap.put("account", value);

        if (!(context instanceof NullAnalyticsContext)) {
            final AnalyticsTracker analytics = AnalyticsTracker.from(context);
            analytics.logEvent("Message_Action", map);
            analytics.logEvent("Message_Action", ecommerceEventMap);
        }
    }

    /**
     * True only for a path that exists and is a directory.
     */
    private boolean isExistingDirectory(File dir) {
        return dir.exists() && dir.isDirectory();
    }

    /**
     * Makes sure the download directory exists, creating one level with mkdir, and then loads the
     * HTML content for printCallback. If the directory still does not exist, a snackbar shows the
     * path.
     */
    private void prepareSaveDirectory() {
        File path = AttachSaver.from(getAppContext()).getDownloadDirectory();
        // A failed mkdir is logged, and the check below decides.
        if (!isExistingDirectory(path) && !path.mkdir()) {
            log.w("Cant create directory " + path);
        }
        if (isExistingDirectory(path)) {
            dataManager.executeCommand(new SelectMailContent(application,
                    new SelectMailContent.Params(getMailMessageId(),
                            dataManager.getMailboxContext().getProfile().getLogin(),
                            SelectMailContent.ContentType.HTML)),
                    printCallback);
        } else {
            final String failPath = path.getAbsolutePath();
            log.e(failPath + " - directory not exist");
            final String message = getAppContext().getString(R.string.directory_not_exist, failPath);
            SnackbarBuilder.from(getContext()).newMessage().setText(message).show();
        }
    }

    /**
     * A new factory on each call.
     */
    private UndoListenerFabric createUndoFabric() {
        return new UndoListenerMailViewFabric();
    }

    /**
     * Loader 7 is the print loader.
     */
    private void startLoader() {
        getLoaderManager().initLoader(7, null, this);
    }

    /**
     * Restarting makes the loader run again with the new printHelper.
     */
    private void restartLoader() {
        getLoaderManager().restartLoader(7, null, this);
    }

    /**
     * True when loader 7 exists, for example after a configuration change.
     */
    private boolean isLoaderActive() {
        return ((Loader) getLoaderManager().getLoader(7)) != null;
    }

    /**
     * Called from PrintWebViewClient when its page has finished.
     */
    public void startPrinting(PrintDocumentAdapter documentAdapter) {
        printHelper = new PrintHelper(getActivity(), documentAdapter);
        restartLoader();
    }

    /**
     * More than one recipient in loaded content.
     */
    public boolean hasMultipleRecipients() {
        return getMessageContent() != null && getMessageContent().getRecipientsCount() > 1;
    }

    /**
     * Excludes folders 950, 500002, 500001, -1 and the outbox; for example, folder 950 gives
     * false.
     */
    private boolean isInRegularFolder() {
        final long folderId = headerInfo.getFolderId();
        return folderId != 950L && folderId != 500002L && folderId != 500001L && folderId != -1L
                && !MailBoxFolder.isOutbox(folderId);
    }

    @Keep
    private boolean isThreadEnabled() {
        return CommonDataManager.from(getActivity()).isThreadsEnabled();
    }

    /**
     * True when the banner presenter has a smart-reply slot.
     */
    private boolean isSmartReplyAvailable() {
        return bannerPresenter.hasSlot(AdSlot.SMART_REPLY);
    }

    /**
     * True only when the analytics listener recorded the smart-reply-shown event for this message
     * id.
     */
    private boolean isSmartReplyShown() {
        if (isSmartReplyAvailable() && analyticsListener != null) {
            final Map<String, String> events = analyticsListener.getHandledAnalyticsEvents();
            final String name = AnalyticEvent.MESSAGE_VIEW_SMART_REPLY_SHOWN.getName();
            // The event map stores the message id for which the event was sent.
            return events.containsKey(name) && events.get(name).equals(headerInfo.getMailMessageId());
        }
        return false;
    }

    /**
     * Logs whether smart reply was seen, opens a reply with reply_all false, and logs Reply.
     */
    @Analytics
    public void reply() {
        logReplyWithoutSmartReply(isSmartReplyShown());
        Intent intent = WriteActivity.createIntentForAction(getString(R.string.action_reply));
        intent.putExtra("reply_all", false);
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
        String value = "Reply";
        ecommerceEventMap.put("Action", value);
        map.put("Action", value);
        value = String.valueOf(isThreadEnabled());
        ecommerceEventMap.put("Thread", value);
        map.put("Thread", value);
        value = String.valueOf(getMailMessageId());
        ecommerceEventMap.put("message_id", value);
        value = String.valueOf(getAccount());
        ecommerceEventMap.put("account", value);

        if (!(context instanceof NullAnalyticsContext)) {
            final AnalyticsTracker analytics = AnalyticsTracker.from(context);
            analytics.logEvent("Message_Action", map);
            analytics.logEvent("Message_Action", ecommerceEventMap);
        }
    }

    /**
     * Like reply, but with reply_all true and the previous folder.
     */
    @Analytics
    public void replyAll() {
        logReplyWithoutSmartReply(isSmartReplyShown());
        Intent intent = WriteActivity.createIntentForAction(getString(R.string.action_reply));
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
        String value = "replyAll";
        ecommerceEventMap.put("Action", value);
        map.put("Action", value);
        value = String.valueOf(isThreadEnabled());
        ecommerceEventMap.put("Thread", value);
        map.put("Thread", value);
        value = String.valueOf(getMailMessageId());
        ecommerceEventMap.put("message_id", value);
        value = String.valueOf(getAccount());
        ecommerceEventMap.put("account", value);

        if (!(context instanceof NullAnalyticsContext)) {
            final AnalyticsTracker analytics = AnalyticsTracker.from(context);
            analytics.logEvent("Message_Action", map);
            analytics.logEvent("Message_Action", ecommerceEventMap);
        }
    }

    /**
     * Logs whether the smart replies had been seen before replying without them.
     */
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
            final AnalyticsTracker analytics = AnalyticsTracker.from(context);
            analytics.logEvent("ReplyWithoutSmartReply_Action", map);
        }
    }

    /**
     * Opens a forward with this message's parameters and logs Forward.
     */
    @Analytics
    public void forward() {
        Intent intent = WriteActivity.createIntentForAction(getString(R.string.action_forward));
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
        String value = "Forward";
        ecommerceEventMap.put("Action", value);
        map.put("Action", value);
        value = String.valueOf(isThreadEnabled());
        ecommerceEventMap.put("Thread", value);
        map.put("Thread", value);
        value = String.valueOf(getMailMessageId());
        ecommerceEventMap.put("message_id", value);
        value = String.valueOf(getAccount());
        ecommerceEventMap.put("account", value);

        if (!(context instanceof NullAnalyticsContext)) {
            final AnalyticsTracker analytics = AnalyticsTracker.from(context);
            analytics.logEvent("Message_Action", map);
            analytics.logEvent("Message_Action", ecommerceEventMap);
        }
    }

    /**
     * Opens a redirect with this message's parameters and logs Redirect.
     */
    @Analytics
    public void redirect() {
        Intent intent = WriteActivity.createIntentForAction(getString(R.string.action_redirect));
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
        String value = "Redirect";
        ecommerceEventMap.put("Action", value);
        map.put("Action", value);
        value = String.valueOf(isThreadEnabled());
        ecommerceEventMap.put("Thread", value);
        map.put("Thread", value);
        value = String.valueOf(getMailMessageId());
        ecommerceEventMap.put("message_id", value);
        value = String.valueOf(getAccount());
        ecommerceEventMap.put("account", value);

        if (!(context instanceof NullAnalyticsContext)) {
            final AnalyticsTracker analytics = AnalyticsTracker.from(context);
            analytics.logEvent("Message_Action", map);
            analytics.logEvent("Message_Action", ecommerceEventMap);
        }
    }

    /**
     * Identifies the message and its account for the compose screen.
     */
    private NewMailParameters buildNewMailParams() {
        return new NewMailParameters.Builder().setMailMessageId(getMailMessageId(), getAccount()).build();
    }

    /**
     * onView is true only for replies started from a suggestion.
     */
    private SmartReplyFragmentParams buildSmartReplyParams(boolean onView) {
        return new SmartReplyFragmentParams.Builder()
                .setSmartReplyAvailable(isSmartReplyAvailable())
                .setSmartReplyShown(isSmartReplyShown())
                .setOnView(onView)
                .build();
    }

    /**
     * Cancel results and OK results are handled separately. super and processResultIntent then
     * always run.
     */
    @Override
    public void onActivityResult(RequestCode requestCode, int resultCode, Intent data) {
        if (resultCode == Activity.RESULT_CANCELED) {
            switch (requestCode) {
                case ATTACHMENTS_ACTIVITY:
                    // If the gallery reports the mail deleted, a message is shown and the screen
                    // goes back.
                    boolean shouldFinishActivity = data != null && data.getBooleanExtra("mail_deleted", false);
                    if (shouldFinishActivity) {
                        SnackbarBuilder.from(getContext()).newMessage().setTextRes(R.string.unable_to_load_message)
                                .show();
                        getActivity().onBackPressed();
                    }
                    break;
                case SAVE_ATTACHMENTS_TO_CLOUD:
                case SAVE_TO_CLOUD:
                    // A save-to-cloud dialog that asks for a retry triggers the retry snackbar.
                    boolean shouldRetry = data != null && data.getBooleanExtra("retry", false);
                    if (shouldRetry) {
                        showCloudUploadRetry();
                    }
                    break;
                // A cancelled contact edit re-checks the address book, because the contact may
                // have been saved anyway.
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
                    // Passes the chosen folder to the current SaveTarget: AttachNameListener saves
                    // an attachment, and AttachDirectoryListener downloads an image.
                    String savedTo = data.getStringExtra("EXT_FOLDER_FOR_SAVE");
                    attachStateListener.dispatchSave(savedTo);
                    break;
                case UNSUBSCRIBE_MAIL:
                    applyUnsubscribe();
                    break;
                case CONTEXT_MENU:
                    final WebViewMenu webViewMenu = WebViewMenu.fromIntent(data);
                    handleContextMenu(webViewMenu);
                    break;
                case ADD_CONTACT:
                    // Hides the add-contact footer and logs the success.
                    onContactAdded();
                    break;
                case CANCEL_TRANSACTION:
                    String transactionId = data.getStringExtra("extra_tr_id");
                    // Cancels the transaction with that id in the attachment list.
                    headerAdapter.cancelTransaction(attachAdapter, transactionId);
                    break;
                default:
                    break;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
        processResultIntent(data);
    }

    /**
     * Shows a retry snackbar for 1500 ms whose action repeats the last save-to-cloud. An activity
     * that is a PermissionRequester shows it; otherwise MailboxAccessDispatcher does.
     */
    private void showCloudUploadRetry() {
        final String msg = getResources().getQuantityString(
                R.plurals.save_to_cloud_unable_to_upload,
                getMessageContent().getAttachCount());
        final MailboxAccessRequest retryRequest =
                new MailboxAccessRequest()
                        .setMessage(msg)
                        .setAction(getString(R.string.retry), saveToCloudController.getRetryListener())
                        .setDuration(1500);
        if (getActivity() instanceof ru.pelraro.fragments.mailbox.PermissionRequester) {
            ((ru.pelraro.fragments.mailbox.PermissionRequester) getActivity()).showSnackbar(retryRequest);
        } else {
            MailboxAccessDispatcher.from(this).showSnackbar(retryRequest);
        }
    }

    /**
     * Only the active fragment with content gets a footer state. The ads height and footer are
     * reset every time, so this needs the banner presenter and the container from
     * createContentView.
     */
    private void applyUnsubscribe() {
        if (isActiveFragment() && getMessageContent() != null) {
            resolveFooterState()
                    .apply(getContext(), headerInfo.getFrom(), getMetaContact(), this, bannerPresenter);
        }
        bannerPresenter.setAdsHeight(getAdsHeight());
        messageContainer.setFooter(bannerPresenter.getFooterView());
    }

    /**
     * One bar is created and then rebound on each call.
     */
    @Override
    public MailInfoBar getMailInfoBar(MailInfo info, View.OnClickListener listener) {
        if (attachPresenter == null) {
            attachPresenter = new MailInfoBar(getContext());
        }
        attachPresenter.bind(info, listener);
        return attachPresenter;
    }

    /**
     * Requested only when smart reply is enabled for the content.
     */
    private void loadSmartReplies() {
        MailMessageContent content = getMessageContent();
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

    /**
     * Needs content, the feature, and a message marked for smart reply.
     */
    private boolean isSmartReplyEnabled() {
        return messageContent != null
                && dataManager.isFeatureEnabled(MailFeature.SMART_REPLY, getAppContext())
                && messageContent.isSmartReply();
    }

    /**
     * Places the replies in the smart-reply slot and resets the footer so the container shows
     * them.
     */
    @Override
    public void onSmartRepliesLoaded(List<String> replies) {
        View view = createSmartReplyView(replies);
        bannerPresenter.setSlotView(view, AdSlot.SMART_REPLY);
        bannerPresenter.setAdsHeight(getAdsHeight());
        messageContainer.setFooter(bannerPresenter.getFooterView());
    }

    /**
     * Slot kinds for the banner presenter, each with a SlotDelegate: BLANK_FRAME uses
     * BlankFrameDelegate, and the others the default one.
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
	private boolean mVisibleToast;

	private View toolbarView;

	/**
	 * Two steps: access appends the scripts on the computation executor, and onComplete loads the
	 * result and shows the message, ads and banners.
	 */
	private static class MailHtmlLoadEvent extends FragmentAccessEvent<MailViewFragment> {

		private final String mHtml;

		protected MailHtmlLoadEvent(@NonNull MailViewFragment object, @NonNull String html) {
			super(object);
			mHtml = html;
		}

		@Override
		public void access(AccessProcessor holder) throws AccessibilityException {
			// The command runs off the main thread; onComplete receives the finished HTML.
			AppendScriptsCommand cmd = new AppendScriptsCommand(getFragmentOrThrow().getAppContext(), mHtml);
			getDataManagerOrThrow().executeCommand(cmd, this);
		}

		@Override
		public void onComplete(@NonNull MailViewFragment object, Command cmd) {
			super.onComplete(object, cmd);
			// Stops when the fragment is detached or its web view destroyed.
			if (object.isWebViewUnavailable()) {
				return;
			}
			log.d("Setting message content to the WebView");
			// Cache and history are cleared so nothing of a previous page remains.
			object.webView.clearCache(true);
			object.webView.clearHistory();
			// The web view is tagged with the message id.
			object.webView.setTag(object.headerInfo.getMailMessageId());
			// The page-finished client is installed before the HTML is loaded, so the finish of
			// this load is seen.
			object.loadMessageContent(object.webView, object.messageContent,
					new MessageContentLoadedCallback(object.messageContent));
			object.showImagesIfNeeded();
			if (object.isSmartReplyEnabled()) {
				object.logSmartReplyMessageOpened();
			}
			// The command result is the HTML with scripts appended.
			object.loadHtmlContent((String) cmd.getResult());
			object.webView.refreshDrawableState();
			object.showWebView();
			object.webView.setVisibility(View.VISIBLE);
			object.applyUnsubscribe();
			MailMessageContent mailMessageContent = object.getMessageContent();
			String from = mailMessageContent != null ? mailMessageContent.getFrom() : "";
			object.visitAdsScreen();
			object.reportBannerView();
			object.showBottomAd();
			// Banners are requested with the sender as participant, or an empty string when the
			// content is gone.
			object.runAccessEvent(new BannersLoadEvent(object, from));
		}
	}

	/**
	 * state is assigned before apply runs, so a nested applyState inside apply (LOADED_CONTENT_OK
	 * to RENDERED) leaves RENDERED as the final state.
	 */
	protected void applyState(State newState) {
		log.d("Apply state " + newState + " this = " + MailViewFragment.this);
		state = newState;
		newState.apply(this);
	}

	public long getFolderId() {
		return getHeaderInfo().getFolderId();
	}

	/**
	 * Analytics parameters hold only the message id.
	 */
	private Map<String, String> buildAnalyticsParams() {
		Map<String, String> result = new HashMap<String, String>();
		result.put("message_id", headerInfo.getMailMessageId());
		return result;
	}

	/**
	 * Delegated to the current state, so INITIALIZATION_ERROR can ignore it.
	 */
	private void applyPendingState(State pendingState) {
		state.applyPendingState(this, pendingState);
	}

	/**
	 * Loads the top banner when allowed and otherwise hides its block, then logs the view.
	 */
	@Analytics
	private void reportBannerView() {
		if (topBanner != null && shouldShowAds(topBanner)) {
			loadBanner(topBanner, new TopAdCallbacks());
		} else {
			adBlock.setVisibility(View.GONE);
		}
		ContextWrapper context = isAdded() ? getActivity() : new NullAnalyticsContext();
		Map<String, String> params = new LinkedHashMap<String, String>();
		BannerSettings bannerSettings = new BannerSettings(isBannerVisible());
		params.put("type", String.valueOf(bannerSettings.getPlacement("banner")));
		boolean succeeded = bannerSettings.isEnabled();
		if (!(context instanceof NullAnalyticsContext)) {
			// isEnabled is the negation of isBannerVisible, so the event is sent only while the
			// top banner is visible.
			if (!succeeded) {
				AnalyticsTracker.from(context).logEvent("ads_readmsg_View", params);
			}
		}
	}

	/**
	 * The bottom banner loads only when it arrived with the message and the ads manager allows it.
	 */
	private void showBottomAd() {
		if (bannersContent != null && shouldShowAds(bannersContent)) {
			loadBanner(bannersContent, new BottomAdCallbacks());
		}
	}

	// Reserved space below the ads: the reply button and its margins plus the bottom padding.
	private int getAdsHeight() {
		// Example: a 56 px button, two 16 px margins and 8 px padding give 96.
		return getResources().getDimensionPixelSize(R.dimen.fab_size_normal)
				+ getResources().getDimensionPixelSize(R.dimen.reply_menu_margin) * 2
				+ getResources().getDimensionPixelSize(R.dimen.ads_in_letter_bottom_padding);
	}

	/**
	 * Tells the ads manager the read-email screen was shown.
	 */
	private void visitAdsScreen() {
		dataManager.getAdsManager().onScreenShown(AdsManager.Screen.READ_EMAIL);
	}

	/**
	 * The ads manager decides per screen and content.
	 */
	private boolean shouldShowAds(BannersContent content) {
		return dataManager.getAdsManager().canShow(AdsManager.Screen.READ_EMAIL, content);
	}

	// Only the first banner of the content is loaded.
	private void loadBanner(BannersContent bannersContent, ReadEmailAdAdapter.Callbacks callbacks) {
		for (AdvertisingBanner content : bannersContent.getBanners()) {
			TopAdPlacement.createScrollRestoreRunner(getActivity(), content, callbacks, bannersContent.getLocation()).run();
			break;
		}
	}

	/**
	 * Replaces the money items and rebuilds the adapter list.
	 */
	private void onAttachMoneyLoaded(Collection<AttachMoney> moneyAttaches) {
		setMoneyAttaches(moneyAttaches);
		updateAttachList();
	}

	/**
	 * Loads the money attachments stored for the content's generated id. Only the first one is
	 * kept, and an empty result leaves the list unchanged.
	 */
	private static class AttachMoneyLoadEvent extends FragmentAccessEvent<MailViewFragment> {

		private static final long serialVersionUID = -6897607395798989237L;

		private final Integer mId;

		protected AttachMoneyLoadEvent(MailViewFragment object, Integer id) {
			super(object);
			mId = id;
		}

		@Override
		public void access(AccessProcessor holder) throws AccessibilityException {
			SelectAttachMoneyByMessageContent cmd = new SelectAttachMoneyByMessageContent(getAppContextOrThrow(), mId);
			getDataManagerOrThrow().executeCommand(cmd, this);
		}

		@Override
		public void onComplete(@NonNull MailViewFragment object, Command cmd) {
			if (DatabaseCommands.statusOK(cmd.getResult())) {
				List<AttachMoney> attaches = ((DatabaseCommands.CommonResponse) cmd.getResult()).getItems();
				// A null or empty list leaves the current money items.
				if (attaches != null && !attaches.isEmpty()) {
					object.onAttachMoneyLoaded(Collections.singletonList(attaches.get(0)));
				}
			}
		}
	}

	/**
	 * The active fragment with its top ad block visible.
	 */
	private Boolean isBannerVisible() {
		return isActiveFragment() && adBlock.getVisibility() == View.VISIBLE;
	}

	/**
	 * Restore flag first, ads settings text second; MarkedTextHolder reads both.
	 */
	Pair<Boolean, String> getSettingsPair() {
		return new Pair<Boolean, String>(restoredFromState, getAdsSettings().toString());
	}

	ReadMailSettings.AdsSettings getAdsSettings() {
		return ReadMailSettings.AdsSettings.from(PreferenceManager.getDefaultSharedPreferences(getAppContext()));
	}

	private class AddressLongClickListener implements View.OnLongClickListener {

		private final AddressItem item;

		private AddressLongClickListener(AddressItem item) {
			this.item = item;
		}

		@Override
		public boolean onLongClick(View v) {
			showBubblePopup(v, item);
			return true;
		}
	}

	private class AddContactClickListener implements View.OnClickListener {

		private final AddressItem item;

		private AddContactClickListener(AddressItem item) {
			this.item = item;
		}

		@Override
		public void onClick(View v) {
			addContact(item);
		}
	}

	/**
	 * A flow layout wraps the suggestion chips, with spacing from the smart-reply dimensions.
	 */
	private View createSmartReplyView(List<String> suggestions) {
		View smartReplyContainer = getLayoutInflater(null).inflate(R.layout.smart_reply_view, null);
		SmartReplyView smartReplyView = (SmartReplyView) smartReplyContainer.findViewById(R.id.smart_reply_recycler_view);
		FlowLayoutManager layoutManager = new FlowLayoutManager();
		layoutManager.setAutoMeasureEnabled(true);
		smartReplyView.setLayoutManager(layoutManager);
		smartReplyView.setAdapter(new AdapterEventHelper(suggestions, this));
		int horizontalSpacing = getResources().getDimensionPixelOffset(R.dimen.smart_reply_items_horizontal_offset);
		int verticalSpacing = getResources().getDimensionPixelOffset(R.dimen.smart_reply_items_vertical_offset);
		smartReplyView.addItemDecoration(new SmartReplySpacingDecoration(horizontalSpacing, verticalSpacing));
		return smartReplyContainer;
	}

	/**
	 * Opens a reply-all prefilled with the suggestion and logs the click.
	 */
	@Override
	@Analytics
	public void onSmartReplyClick(String suggestionText) {
		SmartReplyFragmentParams params = buildSmartReplyParams(true);
		NewMailParameters newMailParams = new NewMailParameters.Builder()
				.setMailMessageId(getMailMessageId(), getAccount())
				.setText(suggestionText)
				.build();
		Intent replyIntent = WriteActivity.createIntentForAction(getString(R.string.action_reply));
		replyIntent.putExtra("reply_all", true);
		replyIntent.putExtra("extra_smart_reply_params", (Parcelable) params);
		replyIntent.putExtra("extra_new_mail_params", (Parcelable) newMailParams);
		startActivity(replyIntent);
		ContextWrapper context = isAdded() ? getActivity() : new NullAnalyticsContext();
		Map<String, String> eventParams = new LinkedHashMap<String, String>();
		if (!(context instanceof NullAnalyticsContext)) {
			AnalyticsTracker.from(context).logEvent("MessageView_SmartReplyClicked_Action", eventParams);
		}
	}

	@Override
	public void onUnsubscribeRequested() {
		unsubscribe();
	}

	@Override
	public void onAddContactRequested() {
		onAddContactClick();
	}

	/**
	 * Sends scroll analytics while a listener is set, and stays registered.
	 */
	private class ScrollUpdateListener implements ScrollRegistry.OnScrollListener {

		@Override
		public ScrollRegistry.ListenerState onScrolled(MailMessageContainer view, int lastX, int lastY) {
			if (analyticsListener != null) {
				// Current scroll plus the reported offset; for example, 500 + 20 gives 520.
				int posY = messageContainer.getScrollContainerY() + lastY;
				int maxScroll = view.getMaxScrollContainerY();
				sendScrollEvents(posY, maxScroll);
			}
			return ScrollRegistry.ListenerState.LISTENING;
		}
	}

	/**
	 * Built during view creation; showDfpBanner later binds its frame.
	 */
	private void initDfpContainer() {
		adContainer = new BannerContainer(getActivity(), new PublisherAdView(getActivity()));
	}

	/**
	 * Only a DFP banner starts the parameters request.
	 */
	private void showMessageBanner(BannersContent bannersContent) {
		AdvertisingBanner banner = findDfpBanner(bannersContent);
		if (banner != null) {
			runAccessEvent(new AdsParametersEvent(this, banner));
		}
	}

	/**
	 * Only MESSAGE-location content is searched. Each banner's provider cursor moves forward until
	 * a DFP provider is current.
	 */
	private AdvertisingBanner findDfpBanner(BannersContent bannersContent) {
		if (bannersContent.getLocation() != Advertising.Location.MESSAGE) {
			return null;
		}
		for (AdvertisingBanner content : bannersContent.getBanners()) {
			// The cursor stays on the DFP provider, so getCurrentProvider in showDfpBanner reads
			// it.
			while (content.moveToNext()) {
				if (content.getCurrentProvider().getType() == AdsProvider.Type.GOOGLE_DFP) {
					return content;
				}
			}
		}
		return null;
	}

	private void showDfpBanner(AdvertisingParameters parameters, AdvertisingBanner banner) {
		// The binder is created only once. While adapterView is set, later calls keep the
		// first banner and ignore the new parameters.
		if (!hasBannerBinder()) {
			bannerPresenter.bind(adContainer.getContainer(), AdSlot.DFP_AD_BAR);
			// The binder comes from the factory of the provider type.
			adapterView = banner.getCurrentProvider().getType().getBinderFactory()
					.createReadEmailBannerBinder(getContext(), banner);
			adapterView.setParameters(parameters);
			adapterView.setBinding(ContentAdapter.Builder.create(adContainer.getAdView()).withSlot(bannerPresenter));
			// The binder's scroll listener is registered under ITALIA_AD.
			scrollRegistry.register(ScrollRegistry.Position.ITALIA_AD, new ScrollListener(adapterView.getScrollListener()));
			bannerPresenter.setHeight(getAdsHeight());
		}
	}

	private boolean hasBannerBinder() {
		return adapterView != null;
	}

	/**
	 * Unsubscribe wins over add-contact; with neither, the footer is disabled.
	 */
	private MailFooterState resolveFooterState() {
		return isUnsubscribeAvailable() ? MailFooterState.UNSUBSCRIBE : canAddContact() ? MailFooterState.ADD_CONTACT :
				MailFooterState.DISABLED;
	}

	/**
	 * True when detached or the web view is destroyed.
	 */
	private boolean isWebViewUnavailable() {
		return !isAdded() || webView == null;
	}

	private boolean isActiveFragment() {
		return getActiveFragment() == this;
	}

	/**
	 * Only a TwoPanelActivity has an active fragment; other hosts give null, so isActiveFragment
	 * is false there.
	 */
	private MailViewFragment getActiveFragment() {
		return isAdded() && getActivity() instanceof TwoPanelActivity ? ((TwoPanelActivity) getActivity()).getMailViewFragment() : null;
	}

	/**
	 * Top ad callbacks. Binding tracks the MSG_BODY location, and the loaded view replaces the
	 * contents of the top ad block.
	 */
	private class TopAdCallbacks implements ReadEmailAdAdapter.Callbacks {

		@Override
		public AdViewHolderCallback<AdItemHolder.BannerViewHolder> getHolderCallback() {
			return new AdViewHolderCallback<AdItemHolder.BannerViewHolder>() {
				@Override
				public void onBind(AdItemHolder.BannerViewHolder holder) {
					trackAdsRead(holder);
				}
			};
		}

		@Override
		public boolean isActive() {
			return isAdded();
		}

		@Override
		public void registerPlacement(AdPlacementCallback callback) {
			scrollRegistry.register(ScrollRegistry.Position.TOP_AD_BLOCK,
					new TopAdPlacement(getContext(), Advertising.Location.MSG_BODY, callback));
		}

		@Override
		public void onBannerTypeResolved(ReadEmailAdAdapter.BannerType bannerType, AdItemHolder.BannerViewHolder holder) {

		}

		@Override
		public void onBannerLoaded(AdItemHolder.BannerViewHolder holder) {
			// Old views are cleared so only one banner shows.
			adBlock.removeAllViews();
			ViewGroup.LayoutParams layoutParams = createLayoutParams();
			holder.view.setLayoutParams(layoutParams);
			adBlock.addView(holder.view);
			adBlock.setVisibility(View.VISIBLE);
		}

		@Override
		public void onBannerRemoved() {
			adBlock.removeAllViews();
		}

		private ViewGroup.LayoutParams createLayoutParams() {
			return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}
	}

	/**
	 * Bottom ad callbacks. The loaded banner is bound into the BOTTOM_AD_BAR slot, a default
	 * banner gets a top divider, and big banners get a transparent background.
	 */
	private class BottomAdCallbacks implements ReadEmailAdAdapter.Callbacks {

		private final int verticalPadding;

		BottomAdCallbacks() {
			verticalPadding = getResources().getDimensionPixelSize(R.dimen.bottom_banner_vertical_padding);
		}

		@Override
		public AdViewHolderCallback<AdItemHolder.BannerViewHolder> getHolderCallback() {
			return new AdViewHolderCallback<AdItemHolder.BannerViewHolder>() {
				@Override
				public void onBind(AdItemHolder.BannerViewHolder holder) {
					requestAdsTracking(holder, Advertising.Location.MESSAGEBELOW);
				}
			};
		}

		@Override
		public boolean isActive() {
			return isAdded();
		}

		@Override
		public void registerPlacement(AdPlacementCallback callback) {
			scrollRegistry.register(ScrollRegistry.Position.BOTTOM_AD_BLOCK,
					new AdBannerHolder(getContext(), Advertising.Location.MESSAGEBELOW, callback));
		}

		@Override
		public void onBannerTypeResolved(ReadEmailAdAdapter.BannerType bannerType, AdItemHolder.BannerViewHolder holder) {
			// Banner type decides the styling.
			if (bannerType == ReadEmailAdAdapter.BannerType.DEFAULT_BANNER) {
				MailsBannerView banner = (MailsBannerView) holder.view.findViewById(R.id.item_view_base_internal);
				banner.setDividerAlignment(AbstractMailsItemView.DividerAlignment.TOP);
			} else if (bannerType == ReadEmailAdAdapter.BannerType.BIG_GOOGLE_BANNER
					|| bannerType == ReadEmailAdAdapter.BannerType.BIG_FACEBOOK_BANNER
					|| bannerType == ReadEmailAdAdapter.BannerType.BIG_RB_BANNER) {
				int color = getContext().getResources().getColor(android.R.color.transparent);
				holder.view.setBackgroundColor(color);
			}
		}

		@Override
		public void onBannerLoaded(AdItemHolder.BannerViewHolder holder) {
			// The slot height matches getAdsHeight.
			bannerPresenter.bind(holder.view, AdSlot.BOTTOM_AD_BAR);
			bannerPresenter.setHeight(getAdsHeight());
		}

		@Override
		public void onBannerRemoved() {
			bannerPresenter.release(AdSlot.BOTTOM_AD_BAR);
		}
	}

	/**
	 * Places the top ad so its bottom edge follows the bottom of headerContainer.
	 */
	private class TopAdPlacement extends BannerAdapterBase {

		TopAdPlacement(Context context, Advertising.Location location, AdPlacementCallback callback) {
			super(context, location, callback);
		}

		@Override
		void updateItemRect(final AdItemHolder.BannerViewHolder holder, RectF rect) {
			final int contentHeight = messageContainer.getHeight();
			// The rect is as tall as the holder's item view and ends at the bottom of
			// headerContainer, with both edges clamped to 0..contentHeight. For example, a bottom
			// of 900, an item height of 250 and a content height of 800 give a top of 650 and a
			// bottom of 800. With a bottom of 100, the top clamps to 0.
			rect.set(headerContainer.getLeft(),
					Math.max(0, Math.min(headerContainer.getBottom() - holder.itemView.getHeight(), contentHeight)),
					headerContainer.getRight(),
					Math.max(0, Math.min(headerContainer.getBottom(), contentHeight)));
		}
	}
    private TextView titleView;
    private View contentView;

    /**
     * Load states. applyState runs apply for the chosen constant; the hooks below give shared
     * lifecycle behavior that some constants override.
     */
    public enum State {

        INITIALIZATION_STARTED {
            @Override
            void apply(MailViewFragment fragment) {

            }
        },

        /**
         * The state right after view creation, which starts loading once the view exists.
         */
        INITIALIZATION_FINISHED {
            @Override
            void apply(MailViewFragment fragment) {
                fragment.hideProtectedFolder();
            }

            @Override
            public void onViewCreated(MailViewFragment fragment) {
                super.onViewCreated(fragment);
                // Loads only when no pending state waits and no content is held.
                if (fragment.pendingState == null && fragment.messageContent == null) {
                    fragment.loadMessage(false);
                    fragment.setStatusButtonsEnabled(fragment.headerInfo.isComparableWithMailMessage());
                }
            }
        },

        /**
         * After an initialization error every hook only logs, so later states are ignored and the
         * web view is neither paused nor resumed.
         */
        INITIALIZATION_ERROR {
            @Override
            void apply(MailViewFragment fragment) {

            }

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

            // Pending states are dropped while in this state.
            @Override
            public void applyPendingState(MailViewFragment fragment, State state) {
                log.d("INITIALIZATION_ERROR, applyPendingState");
            }
        },

        /**
         * Shows the progress view.
         */
        LOADING_CONTENT {
            @Override
            void apply(MailViewFragment fragment) {
                fragment.hideProtectedFolder();
                fragment.showProgress();
            }
        },

        /**
         * Binds the loaded message, then moves straight to RENDERED.
         */
        LOADED_CONTENT_OK {
            @Override
            void apply(MailViewFragment fragment) {
                fragment.showProgress();
                // Content for another message id is dropped, so nothing from it is bound.
                if (fragment.messageContent != null) {
                    if (!fragment.messageContent.getId().equals(fragment.headerInfo.getMailMessageId())) {
                        fragment.messageContent = null;
                    }
                }
                // The DKIM warning is added before the header is bound.
                if (fragment.isDkimWarningVisible()) {
                    fragment.showUnverifiedWarning();
                }
                fragment.hideProtectedFolder();
                fragment.onMessageContentLoaded();
                fragment.applyUnsubscribe();
                // The address book check can outlive the view.
                fragment.submitDetachableEvent(new AddressBookCheckEvent(fragment), new SingleDetach.True());
                fragment.messageStateManager.onMessageLoaded(fragment.headerInfo.getMailMessageId());
                // The details toggle becomes usable now that content exists.
                fragment.toggleButton.setEnabled(true);
                fragment.loadSmartReplies();
                // renderBody accepts this state as well as LOADED_CONTENT_OK.
                fragment.applyState(RENDERED);
            }
        },

        /**
         * Final state after a successful bind; it changes no views.
         */
        RENDERED {
            @Override
            void apply(MailViewFragment fragment) {
            }
        },

        /**
         * Shows the error layout.
         */
        LOAD_ERROR {
            @Override
            void apply(MailViewFragment fragment) {
                fragment.showMessageView(fragment.isLoading);
            }
        },

        /**
         * Shows the protected folder layout.
         */
        ACCESS_DENIED {
            @Override
            void apply(MailViewFragment fragment) {
                fragment.showProtectedFolder();
            }
        };

        abstract void apply(MailViewFragment fragment);


        /**
         * Registers the observers and refreshes the header. Content that survived is bound again,
         * and the notification is cleared.
         */
        public void onViewCreated(MailViewFragment fragment) {
            fragment.registerObservers();
            fragment.requestAttaches();
            if (fragment.messageContent != null) {
                fragment.applyState(LOADED_CONTENT_OK);
            }
            fragment.tryClearNotification();
        }

        /**
         * The web view must exist here.
         */
        public void onPause(MailViewFragment fragment) {
            fragment.webView.onPause();
        }

        /**
         * Checks folder access and sets up the listeners; the web view resumes only when content
         * exists.
         */
        public void onResume(MailViewFragment fragment) {
            fragment.loadMessageFolder();
            fragment.initContainerListeners();
            if (fragment.messageContent != null) {
                fragment.webView.onResume();
            }
            fragment.messageStateManager.updateState();
        }

        /**
         * Applies now when resumed and otherwise stores the state for onResume.
         */
        public void applyPendingState(MailViewFragment fragment, State state) {
            if (fragment.isResumed()) {
                fragment.applyState(state);
            } else {
                fragment.pendingState = state;
            }
        }
    }

    /**
     * Scroll analytics events. The first argument is the current scroll and the second the
     * scrollable height, as sendScrollEvents passes them.
     */
    enum ScrollAnalyticsEvent {
        MESSAGE_VIEW_SCROLL {
            @Override
            public void sendEventIfNeeded(int scrollX, int scrollY, MailViewFragment fragment) {
                if (fragment.analyticsListener != null && fragment.isScrolledPast(scrollX, scrollY)) {
                    fragment.analyticsListener.onAnalyticsEvent(AnalyticEvent.MESSAGE_VIEW_SCROLL, fragment.buildAnalyticsParams());
                }
            }
        },
        /**
         * The threshold subtracts the part of the banner area below the middle of the smart-reply
         * slot. For example, a maximum of 1620 with a 600 px view and a midpoint of 450 gives
         * 1470.
         */
        MESSAGE_VIEW_SMART_REPLY_SHOWN {
            @Override
            public void sendEventIfNeeded(int scrollX, int scrollY, MailViewFragment fragment) {
                // the smart reply block sits at the bottom, so its own height is taken off the scroll
                if (fragment.analyticsListener != null && fragment.isSmartReplyAvailable()
                        && fragment.isScrolledPast(scrollX, scrollY - (fragment.bannerPresenter.getView().getHeight() - fragment.getSmartReplyOffset()))) {
                    fragment.analyticsListener.onAnalyticsEvent(AnalyticEvent.MESSAGE_VIEW_SMART_REPLY_SHOWN, fragment.buildAnalyticsParams());
                }
            }
        };

        public abstract void sendEventIfNeeded(int scrollX, int scrollY, MailViewFragment fragment);
    }

    /**
     * Checks whether the sender is in the system address book, and updates senderNotInAddressBook
     * and the footer.
     */
    private static class AddressBookCheckEvent extends FragmentAccessEvent<MailViewFragment> {

        private static final long serialVersionUID = 7225124376663981031L;

        protected AddressBookCheckEvent(MailViewFragment reference) {
            super(reference);
        }

        @Override
        public void access(AccessProcessor fragmentCallback) throws AccessibilityException {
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
            // Found or invalid both count as in the book.
            boolean contactInSystemAB = (checkEmailResponse.isFound() || !checkEmailResponse.isValid());
            // Updates only on a change. For example, a false flag with a valid sender that is not
            // found sets the flag to true and refreshes the footer.
            if (delegate.senderNotInAddressBook == contactInSystemAB) {
                delegate.senderNotInAddressBook = !contactInSystemAB;
                delegate.applyUnsubscribe();
            }
        }
    }

    /**
     * Toggles the read state while attached.
     */
    private final class NextClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            if (getActivity() != null) {
                toggleRead();
            }
        }
    }

    /**
     * Fetches MESSAGE banners with the sender as participant and shows a DFP banner from them.
     */
    private static class BannersLoadEvent extends FragmentAccessEvent<MailViewFragment> {
        private final String mParticipants;
        private static final long serialVersionUID = -3633705376646411478L;

        BannersLoadEvent(MailViewFragment reference, String participants) {
            super(reference);
            mParticipants = participants;
        }

        @Override
        public void access(AccessProcessor fragmentCallback) throws AccessibilityException {
            final BannersAdvertisingContentInfo contentInfo = new BannersAdvertisingContentInfo(Advertising.Location.MESSAGE)
                    .withParticipants(mParticipants);
            // The result arrives in the listener; errors are ignored.
            getDataManagerOrThrow().getAdsManager()
                    .forContent(contentInfo)
                    .withListener(new AdsManager.Listener() {
                        @Override
                        public void onSuccess(ru.pelraro.logic.content.AdvertisingContent<?> content) {
                            MailViewFragment fragment = getFragment();
                            if (fragment != null && fragment.isAdded() && content instanceof BannersContent) {
                                fragment.showMessageBanner((BannersContent) content);
                            }
                        }

                        @Override
                        public void onError() {
                        }
                    })
                    .fetch();
            // Completes without waiting for the fetch.
            onEventComplete();
        }

        /**
         * Database results are also shown when the fragment is still added.
         */
        @Override
        public void onComplete(MailViewFragment fragment, Command command) {
            super.onComplete(fragment, command);
            final Object result = command.getResult();
            if (fragment.isAdded() && result instanceof DatabaseCommands.CommonResponse) {
                final BannersContent bannersContent = extractBanners(result);
                fragment.showMessageBanner(bannersContent);
            }
        }

        private <T> BannersContent extractBanners(T result) {
            return (BannersContent) ((DatabaseCommands.CommonResponse) result).getItem();
        }
    }

    /**
     * Opens the folder browser in folder-only mode after the inherited check.
     */
    private static class SaveFolderEvent extends PermissionCheckEvent<MailViewFragment> {

        private static final long serialVersionUID = -7373053558497504154L;

        SaveFolderEvent(MailViewFragment fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessProcessor fragmentCallback) throws AccessibilityException {
            super.access(fragmentCallback);
            final MailViewFragment fragment = getFragmentOrThrow();
            Intent intent = new Intent(fragment.getActivity(), MailFileBrowserActivity.class);
            intent.putExtra("extra_only_folder", true);
            fragment.startForResult(intent, RequestCode.SAVE_ATTACHMENT);
            fragment.getActivity().overridePendingTransition(R.anim.open_up_activity, R.anim.close_up_activity);
            onEventComplete();
        }
    }

    /**
     * Saves one attachment through the save-all machinery. On success it builds the share or view
     * intent for the file with the attachment's type; NONE only saves.
     */
    private static class AttachSaveEvent extends SaveAllAttachesEvent<MailViewFragment> {

        private static final long serialVersionUID = -1956297044501022950L;
        private AttachAction mAction = AttachAction.NONE;
        private String mMimeType;


        public AttachSaveEvent(MailViewFragment reference, AttachInformation attachInfo, String messageId, String account, String folderPath) {
            super(reference, Collections.singletonList(attachInfo), messageId, account, folderPath);
            mMimeType = attachInfo.getContentType();
        }

        public void setAction(AttachAction action) {
            mAction = action;
        }

        @Override
        public void onSuccessComplete(@NonNull MailViewFragment fragment, Command command, String folderPath) {

            final CommandStatus<?> commandStatus = (CommandStatus<?>) command.getResult();
            // The first value of the result map is taken as the file.
            File attachFile = extractFile(commandStatus);
            final AttachmentGalleryHandler galleryHandler = new AttachmentGalleryHandler(fragment.getActivity(), mMimeType);
            Intent intent = mAction.perform(galleryHandler, attachFile);
            fragment.startExternalActivity(intent);
        }

        private File extractFile(CommandStatus<?> commandStatus) {
            final HashMap info = (HashMap)commandStatus.getData();
            // The map must hold at least one entry.
            return (File) (info.values().iterator().next());
        }
    }

    private static class ImageOpenEvent extends FileLoadEvent<MailViewFragment> {

        private static final long serialVersionUID = 858991321681457914L;
        private AttachAction mAction = AttachAction.NONE;

        /**
         * The third argument becomes the target path.
         */
        ImageOpenEvent(MailViewFragment fragment, String url, String accountName) {
            super(fragment, fragment.getHeaderInfo().getAccountName(), url, accountName);
        }

        void setAction(AttachAction action) {
            mAction = action;
        }

        @Override
        void onSuccess(MailViewFragment delegate, String cachePath, File localFile) {
            AttachmentGalleryHandler attachmentGalleryHandler = new AttachmentGalleryHandler(delegate.getActivity(), "image/*");
            delegate.startExternalActivity(mAction.perform(attachmentGalleryHandler, localFile));
        }

    }

    /**
     * Keeps only the most recent target; a dispatch with none set is ignored.
     */
    private class SaveTargetHolder {

        private SaveTarget target;

        void setUrlTarget(String account) {
            target = new AttachDirectoryListener(account);
        }

        void setAttachmentTarget(AttachInformation attachment) {
            target = new AttachNameListener(attachment);
        }

        /**
         * Called with the folder chosen in the browser.
         */
        void dispatchSave(String urlPath) {
            if (target != null) {
                target.onResult(urlPath);
            }
        }
    }

    /**
     * Shows the actions for one attachment. The picked index runs the runnable at the same
     * position; the fifth one is reached only when the fifth name was added.
     */
    private static class AttachActionsEvent extends FragmentAccessEvent<MailViewFragment> {

        private static final long serialVersionUID = -3284947406300668210L;
        private final AttachInformation mAttachInformation;

        @Override
        public void access(AccessProcessor fragmentCallback) throws AccessibilityException {
            String[] actionNames = buildActionNames(getFragmentOrThrow(), getDataManagerOrThrow());
            Runnable[] actions = buildActions(getFragmentOrThrow());

            MailDialog.DialogBuilder dialog = new MailDialog.DialogBuilder(getFragmentOrThrow().getActivity());
            dialog.setTitle(mAttachInformation.getFullName());
            dialog.setItems(actionNames, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Index order matches buildActionNames: save, save to, share, open, cloud.
                    actions[which].run();
                }
            });
            dialog.show();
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
            // The cloud item is added only when all three conditions hold.
            if (isCloudEnabled() && dataManager.isFeatureEnabled(MailFeature.SAVE_TO_CLOUD) && mAttachInformation instanceof Attach) {
                actions.add(fragment.getResources().getQuantityString(R.plurals.save_attachments_to_cloud, 1));
            }
            return actions.toArray(new String[actions.size()]);
        }

        /**
         * Save and the others read messageContent when they run, so content must still be loaded
         * then.
         */
        private Runnable[] buildActions(final MailViewFragment fragment) {
            return new Runnable[]{
                    new Runnable() {
                        @Override
                        public void run() {
                            String absolutePath = AttachSaver.from(fragment.getContext()).getDownloadDirectory().getAbsolutePath();
                            fragment.runAccessEvent(new AttachSaveEvent(fragment, mAttachInformation, fragment.messageContent.getId(), fragment.accountName, absolutePath));
                        }
                    },
                    new Runnable() {
                        @Override
                        public void run() {
                            fragment.attachStateListener.setAttachmentTarget(mAttachInformation);
                            fragment.requestStoragePermission();
                        }
                    },
                    new Runnable() {
                        @Override
                        public void run() {
                            final AttachSaveEvent event = new AttachSaveEvent(fragment, mAttachInformation, fragment.messageContent.getId(), fragment.accountName, null);
                            event.setAction(AttachAction.SHARE);
                            fragment.runAccessEvent(event);
                        }
                    },
                    new Runnable() {
                        @Override
                        public void run() {
                            final AttachSaveEvent event = new AttachSaveEvent(fragment, mAttachInformation, fragment.messageContent.getId(), fragment.accountName, null);
                            event.setAction(AttachAction.OPEN);
                            fragment.runAccessEvent(event);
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

    /**
     * Returns the stored text and remembers whether the pair's flag was set.
     */
    static class MarkedTextHolder {

        private Pair<Boolean, String> textPair;
        private boolean marked;

        public MarkedTextHolder(Pair<Boolean, String> textPair) {
            this.textPair = textPair;
        }

        /**
         * Marks when the first element is true and returns the second element.
         */
        public String consumeText(String newText) {
            if (textPair.first) {
                marked = true;
            }
            return textPair.second;
        }

        public boolean isMarked() {
            return marked;
        }
    }

    /**
     * Passes each vertical scroll to the toolbar tracker and stays registered.
     */
    public static class ToolbarScrollListener implements ScrollRegistry.OnScrollListener {
        private final ToolbarBehavior.ScrollTracker scrollHelper;

        public ToolbarScrollListener(Context ctx, ActionBarAnimator host) {
            scrollHelper = new ToolbarBehavior.ScrollTracker(ctx, host);
        }

        @Override
        public ScrollRegistry.ListenerState onScrolled(MailMessageContainer messageContainer, int scrX, int scrY) {
            scrollHelper.onScrollY(scrY);
            return ScrollRegistry.ListenerState.LISTENING;
        }
    }

    /**
     * Opens contact info for the address.
     */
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

    /**
     * Loads the folder's cached messages and replaces the header with the matching message.
     * Without a match the header is left as it is.
     */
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
        public void access(AccessProcessor holder) throws AccessibilityException {
            // The folder cache is loaded with the event as access callback.
            EntityManager.EntityLoader entityLoader = (EntityManager.EntityLoader) getDataManagerOrThrow().getMessagesLoader()
                    .getFromCache(mMailHeader.getFolderId()).withAccessCallBack(holder);
            List<MailMessage> messages = (List<MailMessage>) entityLoader.load();
            MailViewFragment fragment = getFragmentOrThrow();
            for (MailMessage message : messages) {
                // Ids are matched exactly.
                if (message.getId().equals(mMailHeader.getMailMessageId())) {
                    fragment.setHeaderInfo(new MailMessageHeaderInfo(message));
                    break;
                }
            }
            onEventComplete();
        }

        /**
         * A denied folder applies ACCESS_DENIED directly, not through the pending path.
         */
        @Override
        public void onFolderAccessDenied(AccessCallBack accessCallBack, MailBoxFolder folder) {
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

    /**
     * Marks a whole thread in one folder; onCancelled returns false.
     */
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
        public void access(AccessProcessor holder) throws AccessibilityException {
            // The editor gets this event as completion listener.
            CommonDataManager dataManagerOrThrow = getDataManagerOrThrow();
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

    /**
     * Marks one message by id; onCancelled returns false.
     */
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
        public void access(AccessProcessor holder) throws AccessibilityException {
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

    /**
     * Requests formatted HTML for the header and reports loading. Results reach the fragment
     * through serializable runnables passed to handleAction.
     */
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
        public void access(AccessProcessor holder) throws AccessibilityException {
            CommonDataManager dataManagerOrThrow = getDataManagerOrThrow();
            // The request uses the MANUAL initiator.
            dataManagerOrThrow.getMailMessage(holder, mHeaderInfo, this, RequestInitiator.MANUAL,
                    new SelectMailContent.ContentType[]{SelectMailContent.ContentType.FORMATTED_HTML});
            // Queued after the request is started.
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

        /**
         * Shows the password dialog only when asked; otherwise it reports access denied.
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
            // Forwards the result only once the event is logically complete.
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

        /**
         * Delivers the loaded result.
         */
        private class OnGetMessageCompletePending implements SerializableRunnable {

            private static final long serialVersionUID = -4970961458129144187L;

            /**
             * Transient, so the command is not serialized.
             */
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
                // A null command means a restore, which reports a load error.
                if (command != null) {
                    CommonDataManager manager = getDataManager();
                    ConfigurationLocator configurationLocator = Locator.from(getAppContext()).locate(ConfigurationLocator.class);
                    // The top banner needs a data manager, the body ad block setting and
                    // advertising enabled; the bottom banner needs advertising enabled.
                    getFragmentAsInterface(getFragment()).onContentLoaded(command,
                            manager != null && configurationLocator.getConfiguration().isMsgBodyAdBlockEnabled()
                                    && ru.pelraro.ui.fragments.settings.BaseSettingsActivity.isAdvertisingEnabled(getAppContext()) ? mTopBannersContent : null,
                            ru.pelraro.ui.fragments.settings.BaseSettingsActivity.isAdvertisingEnabled(getAppContext()) ? mBottomBannersContent : null);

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

    /**
     * Header built from a push. It is unflagged and new by default, and parcelled as item, flag
     * byte, new byte.
     */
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

        private boolean mFlagged = false;

        private boolean mIsNew = true;

        public PushMessageHeaderInfo() {
        }

        /**
         * The read order must match writeToParcel.
         */
        private PushMessageHeaderInfo(Parcel source) {
            super(source.readParcelable(NewMailPush.class.getClassLoader()));
            mFlagged = source.readByte() == 1;
            mIsNew = source.readByte() == 1;
        }

        public PushMessageHeaderInfo(NewMailPush item) {
            super(item);
        }

        @Override
        public String getMailMessageId() {
            return getItem().getMailMessageId();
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
            return 0;
        }

        @Override
        public void setIsNew(boolean isNew) {
            mIsNew = isNew;
        }

        @Nullable
        @Override
        public ThreadInfo getAdditionalThreadInfo() {
            // Thread info only when there is a thread id.
            return getThreadId() == null ? null : this;
        }

        @Override
        public boolean isThreadHasMultipleMessages() {
            return getItem().isThreadHasMultipleMessages();
        }

        /**
         * Two bytes after the item, in the order the constructor reads them.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeByte((byte) (mFlagged ? 1 : 0));
            dest.writeByte((byte) (mIsNew ? 1 : 0));
        }
    }
    private boolean flag;
    private UiController uiController;
    private String textValue;
    private boolean extraFlag = false;
    private View.OnClickListener requestMessageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Calls loadMessage with true.
            loadMessage(true);
        }
    };

    /**
     * Header from plain fields, parcelled field by field in a fixed order.
     */
    public static class PlainHeaderInfo extends HeaderInfo<Parcelable> {

        private static final long serialVersionUID = -171872570712224800L;

        private String mId;
        private String mSubject;
        private String mFrom;
        private String mTo;
        private String mCC;
        private Date mDate;
        private int mAttachCount;
        private boolean mIsFlagged;
        private boolean mIsNew;
        private long mFolderId;
        private String mAccountName;
        private long mSendDate;

        public PlainHeaderInfo() {
        }

        /**
         * The order must match writeToParcel.
         */
        public PlainHeaderInfo(Parcel aIn) {
            mId = aIn.readString();
            mSubject = aIn.readString();
            mFrom = aIn.readString();
            mTo = aIn.readString();
            mCC = aIn.readString();
            mDate = new Date(aIn.readLong());
            mAttachCount = aIn.readInt();
            mIsFlagged = aIn.readByte() == 1;
            mIsNew = aIn.readByte() == 1;
            mFolderId = aIn.readLong();
            mAccountName = aIn.readString();
            mSendDate = aIn.readLong();
        }


        public static final Creator<PlainHeaderInfo> CREATOR = new Creator<PlainHeaderInfo>() {
            @Override
            public PlainHeaderInfo createFromParcel(Parcel in) {
                return parseParcel(in);
            }

            @Override
            public PlainHeaderInfo[] newArray(int size) {
                return createArray(size);
            }

            public PlainHeaderInfo parseParcel(Parcel in) {
                return new PlainHeaderInfo(in);
            }


            public PlainHeaderInfo[] createArray(int size) {
                return new PlainHeaderInfo[size];
            }
        };

        @Override
        public String getMailMessageId() {
            return mId;
        }

        @Override
        public String getSubject() {
            return mSubject;
        }

        @Override
        public String getFrom() {
            return mFrom;
        }

        @Override
        public String getTo() {
            return mTo;
        }

        @Override
        public String getCc() {
            return mCC;
        }

        @Override
        public String getDate(Context context) {
            return DateFormatter.getInstance().format(getDate().getTime(), context);
        }

        /**
         * A copy is returned, so callers cannot change the stored date.
         */
        @Override
        public Date getDate() {
            return new Date(mDate.getTime());
        }

        @Override
        public boolean hasAttachments() {
            return getAttachCount() > 0;
        }

        public int getAttachCount() {
            return mAttachCount;
        }

        @Override
        public boolean isFlagged() {
            return mIsFlagged;
        }

        @Override
        public void setFlagged(boolean aFlagged) {
            mIsFlagged = aFlagged;
        }

        @Override
        public boolean isNew() {
            return mIsNew;
        }

        @Override
        public void setIsNew(boolean aIsNew) {
            mIsNew = aIsNew;
        }

        @Override
        public long getFolderId() {
            return mFolderId;
        }

        @Override
        public String getAccountName() {
            return mAccountName;
        }

        public void setmId(String mId) {
            this.mId = mId;
        }

        public void setmSubject(String aSubject) {
            this.mSubject = aSubject;
        }

        public void setmFrom(String aFrom) {
            this.mFrom = aFrom;
        }

        public void setmTo(String aTo) {
            this.mTo = aTo;
        }

        public void setmCC(String aCC) {
            this.mCC = aCC;
        }

        /**
         * The date is copied when stored.
         */
        public void setmDate(Date aDate) {
            this.mDate = new Date(aDate.getTime());
        }

        public void setmAttachCount(int aAttachCount) {
            this.mAttachCount = aAttachCount;
        }

        public void setmIsFlagged(boolean aIsFlagged) {
            this.mIsFlagged = aIsFlagged;
        }

        public void setmIsNew(boolean aIsNew) {
            this.mIsNew = aIsNew;
        }

        public void setmFolderId(long aFolderId) {
            this.mFolderId = aFolderId;
        }

        public void setmAccountName(String aAccountName) {
            this.mAccountName = aAccountName;
        }

        public void setSendDate(long aSendDate) {
            this.mSendDate = aSendDate;
        }

        @Override
        public long getSendDate() {
            return this.mSendDate;
        }

        public MailItemTransactionCategory getMailCategory() {
            return MailItemTransactionCategory.NO_CATEGORIES;
        }

        public String getThreadId() {
            return null;
        }

        /**
         * mDate must be set before parcelling.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mId);
            dest.writeString(mSubject);
            dest.writeString(mFrom);
            dest.writeString(mTo);
            dest.writeString(mCC);
            dest.writeLong(mDate.getTime());
            dest.writeInt(mAttachCount);
            dest.writeByte((byte) (mIsFlagged ? 1 : 0));
            // Byte 1 means new.
            dest.writeByte((byte) (!mIsNew ? 0 : 1));
            dest.writeLong(mFolderId);
            dest.writeString(mAccountName);
            dest.writeLong(mSendDate);
        }
    }

    /**
     * Builds the fragment with the header and primary flag in its arguments.
     */
    private static final class FragmentFactory {

        private static MailViewFragment newInstance(HeaderInfo<?> headerInfo) {
            return newInstance(headerInfo, false);
        }

        private static MailViewFragment newInstance(HeaderInfo<?> headerInfo, boolean isPrimary) {
            Bundle args = new Bundle();
            args.putParcelable("extra_mail_header_info", headerInfo);
            args.putBoolean("extra_is_primary_fragment", isPrimary);
            MailViewFragment mailViewFragment = instantiate(headerInfo);
            mailViewFragment.setArguments(args);
            return mailViewFragment;
        }

        // Mails of folder 500000 are shown by a dedicated fragment
        private static MailViewFragment instantiate(HeaderInfo<?> headerInfo) {
            if (headerInfo == null || headerInfo.getFolderId() != 500000L) {
                return new MailViewFragment();
            }
            return new VirtualFolderMailViewFragment();
        }
    }

    /**
     * Header that delegates to a list message; the to field is empty and cc is null.
     */
    public static class MailMessageHeaderInfo extends HeaderInfo<MailMessage> {

        private static final long serialVersionUID = -6892550589712235810L;

        public MailMessageHeaderInfo(MailMessage aItem) {
            super(aItem);
        }

        @Override
        public String getSubject() {
            return getItem().getSubject();
        }

        @Override
        public String getFrom() {
            return getItem().getFrom();
        }

        /**
         * Always empty.
         */
        @Override
        public String getTo() {
            return "";
        }

        @Override
        public String getCc() {
            return null;
        }

        @Override
        public String getDate(Context context) {
            return DateFormatter.getInstance().format(getItem().getDate().getTime(), context);
        }

        @Override
        public MailItemTransactionCategory getMailCategory() {
            return getItem().getTransactionCategory();
        }

        @Override
        public Date getDate() {
            return getItem().getDate();
        }

        @Override
        public boolean hasAttachments() {
            return getItem().hasAttach();
        }

        @Override
        public boolean isFlagged() {
            return getItem().isFlagged();
        }

        @Override
        public String getMailMessageId() {
            return getItem().getId();
        }

        @Override
        public boolean isNew() {
            return getItem().isUnread();
        }

        @Override
        public long getFolderId() {
            return getItem().getFolderId();
        }

        @Override
        public void setFlagged(boolean aFlagged) {
            getItem().setFlagged(aFlagged);
        }

        @Override
        public String getAccountName() {
            return getItem().getAccountName();
        }

        public String getThreadId() {
            return getItem().getThreadId();
        }

        @Override
        public long getSendDate() {
            return getItem().getSendDate();
        }

        @Override
        public void setIsNew(boolean aIsNew) {
            getItem().setUnread(aIsNew);
        }

        private MailMessageHeaderInfo(Parcel in) {
            super(in.readParcelable(MailMessage.class.getClassLoader()));
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
        }

        public static final Creator<MailMessageHeaderInfo> CREATOR = new Creator<MailMessageHeaderInfo>() {
            @Override
            public MailMessageHeaderInfo createFromParcel(Parcel in) {
                return parseParcel(in);
            }

            @Override
            public MailMessageHeaderInfo[] newArray(int size) {
                return createArray(size);
            }

            public MailMessageHeaderInfo parseParcel(Parcel in) {
                return new MailMessageHeaderInfo(in);
            }

            public MailMessageHeaderInfo[] createArray(int size) {
                return new MailMessageHeaderInfo[size];
            }
        };
    }

    /**
     * Header from loaded content, with the flags, folder, account and thread taken from the
     * wrapped header.
     */
    private static class MessageContentHeaderInfo extends HeaderInfo<MailMessageContent> {

        private static final long serialVersionUID = 9167858362537254539L;

        public static final Creator<MessageContentHeaderInfo> CREATOR = new Creator<MessageContentHeaderInfo>() {
            @Override
            public MessageContentHeaderInfo createFromParcel(Parcel in) {
                return parseParcel(in);
            }

            @Override
            public MessageContentHeaderInfo[] newArray(int size) {
                return createArray(size);
            }

            public MessageContentHeaderInfo parseParcel(Parcel in) {
                return new MessageContentHeaderInfo(in);
            }

            public MessageContentHeaderInfo[] createArray(int size) {
                return new MessageContentHeaderInfo[size];
            }
        };

        private HeaderInfo<?> mMailHeader;

        MessageContentHeaderInfo(MailMessageContent aContent, HeaderInfo<?> aMailHeader) {
            super(aContent);
            mMailHeader = aMailHeader;
        }

        /**
         * The content is read first and then the wrapped header.
         */
        private MessageContentHeaderInfo(Parcel in) {
            super(in.readParcelable(MailMessageContent.class.getClassLoader()));
            mMailHeader = (HeaderInfo<?>) in.readParcelable(HeaderInfo.class.getClassLoader());
        }

        @Override
        public String getMailMessageId() {
            return getItem().getId();
        }

        @Override
        public String getSubject() {
            return getItem().getSubject();
        }

        @Override
        public String getFrom() {
            return getItem().getFromFull();
        }

        @Override
        public String getTo() {
            return getItem().getTo();
        }

        @Override
        public String getCc() {
            return getItem().getCC();
        }

        @Override
        public String getDate(Context context) {
            return DateFormatter.getInstance().format(getItem().getMillis(), context);
        }

        /**
         * Category comes from the wrapped header.
         */
        @Override
        public MailItemTransactionCategory getMailCategory() {
            return mMailHeader.getMailCategory();
        }

        @Override
        public Date getDate() {
            return new Date(getItem().getMillis());
        }

        @Override
        public boolean hasAttachments() {
            return getItem().getAttachCount() != 0;
        }

        @Override
        public boolean isFlagged() {
            return mMailHeader.isFlagged();
        }

        @Override
        public boolean isNew() {
            return mMailHeader.isNew();
        }

        @Override
        public long getFolderId() {
            return mMailHeader.getFolderId();
        }

        @Override
        public void setFlagged(boolean aFlagged) {
            mMailHeader.setFlagged(aFlagged);
        }

        @Override
        public String getAccountName() {
            return mMailHeader.getAccountName();
        }

        @Override
        public String getThreadId() {
            return mMailHeader.getThreadId();
        }

        @Override
        public long getSendDate() {
            return getItem().getSendDate();
        }

        @Override
        public void setIsNew(boolean aIsNew) {
            mMailHeader.setIsNew(aIsNew);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
            dest.writeParcelable(mMailHeader, flags);
        }
    }

    /**
     * Toggles the flag while attached.
     */
    private final class PreviousClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (getActivity() != null) {
                toggleFlag();
            }
        }
    }

    /**
     * Web client for printing. It holds the fragment weakly, starts printing when a page finishes,
     * and serves print_logo.png from the assets.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static class PrintWebViewClient extends WebViewClient {

        /**
         * A weak reference, so the client does not keep a destroyed fragment alive.
         */
        private final WeakReference<MailViewFragment> fragmentRef;

        private PrintWebViewClient(MailViewFragment fragment) {
            this.fragmentRef = new WeakReference<MailViewFragment>(fragment);
        }

        /**
         * Returning false keeps navigation inside the web view.
         */
        @Override
        public boolean shouldOverrideUrlLoading(WebView aView, String aUrl) {
            return false;
        }


        /**
         * Starts printing with the page's print adapter.
         */
        @Override
        public void onPageFinished(WebView aView, String aUrl) {
            log.d("PdfPrintWebViewClient onPageFinished");
            MailViewFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.startPrinting(aView.createPrintDocumentAdapter());
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView aView, String aUrl) {
            WebResourceResponse response = null;
            // Any URL ending in print_logo.png is served from the assets.
            if (aUrl.endsWith("print_logo.png")) {
                InputStream resourceInputStream;
                Context context = getHostContext();
                try {
                    // Without a context or on a read error, null is returned and the web view
                    // loads the URL itself.
                    if (context != null) {
                        resourceInputStream = context.getAssets().open("print_logo.png");
                        return new WebResourceResponse("image/*", "UTF-8", resourceInputStream);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                response = super.shouldInterceptRequest(aView, aUrl);
            }
            return response;
        }

        private Context getHostContext() {
            MailViewFragment fragment = fragmentRef.get();
            return fragment == null ? null : fragment.getAppContext();
        }

        /**
         * Called in onDetach.
         */
        public void clearFragment() {
            fragmentRef.clear();
        }

    }

    /**
     * Refreshes the attachment links and rebuilds the list on success.
     */
    private static class RefreshAttachLinksEvent extends FragmentAccessEvent<MailViewFragment> {

        protected RefreshAttachLinksEvent(MailViewFragment aFragment) {
            super(aFragment);
        }

        @Override
        public void access(AccessProcessor aH) throws AccessibilityException {
            getDataManagerOrThrow().refreshAttachLinks(aH, getFragmentOrThrow().getMessageContent(), this);
        }

        @Override
        public void onComplete(@NonNull MailViewFragment aFragment, Command aCmd) {
            super.onComplete(aFragment, aCmd);
            Object result = aCmd.getResult();
            // Only a refresh command with an OK status updates the links.
            if (aCmd instanceof RefreshAttachLinksCommand && DatabaseCommands.statusOK(result)) {
                DatabaseCommands.CommonResponse commandResponse = (DatabaseCommands.CommonResponse) result;
                aFragment.setAttachLinks((Collection) commandResponse.getItems());
                aFragment.updateAttachList();
            }
        }
    }

    /**
     * Base header: wraps a parcelable item and declares the fields the view binds.
     */
    public abstract static class HeaderInfo<T extends Parcelable> implements Parcelable, Serializable, Comparable<HeaderInfo<?>>, MailMessageId {

        private static final long serialVersionUID = 1271838909685467912L;
        private T item;

        public HeaderInfo() {
        }

        HeaderInfo(T item) {
            this.item = item;
        }

        public void setItem(T item) {
            this.item = item;
        }

        protected T getItem() {
            return item;
        }

        public abstract String getSubject();

        public abstract String getFrom();

        public abstract String getTo();

        public abstract String getCc();

        public abstract String getDate(Context context);

        public abstract Date getDate();

        public abstract boolean hasAttachments();

        public abstract boolean isFlagged();

        public abstract void setFlagged(boolean aFlagged);

        public abstract boolean isNew();

        public abstract void setIsNew(boolean aIsNew);

        public abstract long getFolderId();

        public abstract MailItemTransactionCategory getMailCategory();

        public abstract String getAccountName();

        public abstract String getThreadId();

        public abstract long getSendDate();

        @Override
        public String toString() {
            return "HeaderInfo [getTheme()=" + getSubject() + ", getFolderId()=" + getFolderId() + ", getAccountName()="
                    + getAccountName() + " getId()= " + getMailMessageId() + " getItem()= " + getItem() + " ]";
        }

        /**
         * Descending by id; for example, "2" sorts before "1".
         */
        @Override
        public int compareTo(HeaderInfo<?> another) {
            return another.getMailMessageId().compareTo(getMailMessageId());
        }

        /**
         * An intent for the read action carrying this header.
         */
        public Intent getViewActivityIntent(Context context) {
            Intent intent = new Intent(context.getString(R.string.action_read_ordinal_message));
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra("extra_mail_header_info", (Parcelable) this);
            return intent;
        }

        @Override
        public int describeContents() {
            return 0;
        }


        /**
         * Writes only the item; subclasses append their fields after it.
         */
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(item, flags);
        }

        public boolean supportMailViewTabletLandscape() {
            return true;
        }

        /**
         * Lets the status buttons be enabled; setStatusButtonsEnabled reads it.
         */
        public boolean isComparableWithMailMessage() {
            return true;
        }

        @Nullable
        public ThreadInfo getAdditionalThreadInfo() {
            return null;
        }

        public interface ThreadInfo {
            boolean isThreadHasMultipleMessages();

        }
    }
}
