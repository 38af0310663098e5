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

import ru.pelraro.MailApplication;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.analytics.NullAnalyticsContext;
import ru.pelraro.analytics.UseCaseAnalytics;
import ru.pelraro.ctrl.dialogs.ChoiceDialog;
import ru.pelraro.fragments.AbstractWebViewHandlerFragment;
import ru.pelraro.fragments.adapter.AdapterEventHelper;
import ru.pelraro.fragments.adapter.AttachMoneyAdapter;
import ru.pelraro.fragments.adapter.AttachmentsAdapter;
import ru.pelraro.fragments.adapter.ContentAdapter;
import ru.pelraro.fragments.adapter.HeaderAdapter;
import ru.pelraro.fragments.mailbox.newmail.PermissionRequester;
import ru.pelraro.fragments.utils.HiddenBlockToggler;
import ru.pelraro.fragments.view.BubblePopupWindow;
import ru.pelraro.mailapp.analytics.MailViewUseCase;
import ru.pelraro.mailapp.chrometabs.ChromeTab;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandCompleteListener;
import ru.pelraro.mailbox.cmd.database.GetAdsParametersCommand;
import ru.pelraro.mailbox.cmd.database.ResultStatus;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityErrorDelegate;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.AdvertisingParameters;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.AttachCloud;
import ru.pelraro.mailbox.content.AttachCloudStock;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.AttachLink;
import ru.pelraro.mailbox.content.AttachMoney;
import ru.pelraro.mailbox.content.AttachMoneyViewModel;
import ru.pelraro.mailbox.content.BannersContent;
import ru.pelraro.mailbox.content.DataManagerAccess;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailAttacheMoney;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MetaContact;
import ru.pelraro.mailbox.content.impl.ActionBuilderImpl;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.mailbox.content.impl.ResourceObserver;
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

@SuppressLint("ValidFragment")
@LogConfig(logLevel = Level.D, logTag = "MailViewFragment")
public class MailViewFragment extends AbstractWebViewHandlerFragment implements LoaderManager.LoaderCallbacks, MailWebView.ActionModeListener,
        AdapterEventHelper.Listener, AttachmentsAdapter.OnItemActionListener, MailFooterState.Listener,
        MailFooterCallback, HeaderViewController.Listener, BannerPresenter.Listener, MailViewController, MailViewContextProvider,
        MailContentCallback, BubblePopupWindow.Listener {

    private static class BannerContainer {
        @NonNull
        private final PublisherAdView adView;
        @NonNull
        private final ViewGroup container;

        BannerContainer(@NonNull Context context, @NonNull PublisherAdView adView) {
            this.adView = adView;
            // Inflated with no parent, so the root gets no layout params from a parent; the ad
            // view's own params are set explicitly before it is added.
            this.container = (ViewGroup) LayoutInflater.from(context)
                    .inflate(park.hotm.email.app.R.layout.google_dfp_banner_container, null);
            layoutAdView();
        }

        private void layoutAdView() {
            adView.setLayoutParams(new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
            // The ad view must not already have a parent, or addView throws; each ad view gets at
            // most one BannerContainer.
            container.addView(adView);
        }

        ViewGroup getContainer(){
            return container;
        }

        PublisherAdView getAdView(){
            return adView;
        }
    }

    private static class ScrollListener implements ScrollRegistry.OnScrollListener {
        @NonNull
        private ContentAdapter.ScrollObserver listener;

        ScrollListener(@NonNull ContentAdapter.ScrollObserver listener){
            this.listener = listener;
        }

        /**
         * Always returns LISTENING, so the listener stays registered and the observer hears every
         * scroll.
         */
        @Override
        public ScrollRegistry.ListenerState onScrolled(MailMessageContainer viewRoot, int selectedPair, int numberOfPairs) {
            listener.onContentScrolled();
            return ScrollRegistry.ListenerState.LISTENING;
        }
    }

    private static class AdsParametersEvent extends FragmentAccessEvent<MailViewFragment> {

        private final AdvertisingBanner mContent;

        AdsParametersEvent(MailViewFragment fragment, AdvertisingBanner content) {
            super(fragment);
            this.mContent = content;
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            getDataManagerOrThrow().submitRequest(new GetAdsParametersCommand(getFragmentOrThrow().getActivity()), this);
        }

        @Override
        public void onComplete(@NonNull MailViewFragment fragment, Command command) {
            super.onComplete(fragment, command);

            // The command finishes asynchronously, so the fragment may have been detached
            // meanwhile; the banner is shown only while it is still added.
            if (fragment != null && fragment.isAdded()) {
                fragment.showDfpBanner(extractParameters(command.getResult()), mContent);
            }
        }

        /**
         * Unchecked casts: the result must be an AsyncDbHandler.CommonResponse whose item is
         * AdvertisingParameters, otherwise this throws ClassCastException.
         */
        private <T> AdvertisingParameters extractParameters(T result) {
            return (AdvertisingParameters) ((AsyncDbHandler.CommonResponse) result).getItem();
        }
    }

    private static class SaveAttachmentEvent extends PermissionCheckEvent<MailViewFragment> {

        private static final long serialVersionUID = -7373053558497504154L;

        SaveAttachmentEvent(MailViewFragment fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            // If the inherited check throws, the file browser is never started and the event is
            // not completed.
            super.access(holder);
            final MailViewFragment mailViewFragment = getFragmentOrThrow();
            Intent intent = new Intent(mailViewFragment.getActivity(), MailFileBrowserActivity.class);
            intent.putExtra("extra_only_folder", true);
            // The chosen location comes back through onActivityResult with
            // RequestCode.SAVE_ATTACHMENT.
            mailViewFragment.startActivityForResult(intent, RequestCode.SAVE_ATTACHMENT);
            // overridePendingTransition takes effect only when called right after starting the
            // activity.
            mailViewFragment.getActivity().overridePendingTransition(park.hotm.email.app.R.anim.open_up_activity,
                    park.hotm.email.app.R.anim.close_up_activity);
            onEventComplete();
        }

    }

    /**
     * NONE yields a null intent, so callers must handle null before starting anything.
     */
    private enum AttachFileAction {
        NONE {
            @Override
            Intent perform(AttachmentGalleryHandler handler, File file) {
                return null;
            }
        },
        SHARE {
            @Override
            Intent perform(AttachmentGalleryHandler handler, File file) {
                return handler.createShareIntent(file);
            }
        },
        OPEN {
            @Override
            Intent perform(AttachmentGalleryHandler handler, File file) {
                return handler.createOpenIntent(file);
            }
        };

        abstract Intent perform(AttachmentGalleryHandler handler, File file);
    }

    private static class FolderAccessEvent extends FragmentAccessEvent<MailViewFragment> {

        private final long mFolderId;

        protected FolderAccessEvent(MailViewFragment fragment, long folderId) {
            super(fragment);
            mFolderId = folderId;
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            try {
                // Only the folder access check runs here; the PIN and authorization checks are
                // skipped on purpose through the builder.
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

    private class AttachClickListener implements View.OnClickListener{

        private final Attach attach;

        AttachClickListener(Attach attach){
            this.attach = attach;
        }

        @Override
        public void onClick(View v) {
            // A listener built with a null attach ignores clicks.
            if (attach != null){
                saveAttachmentToCloud(attach);
            }
        }
    }

    private static final Log log = Log.getLog(MailViewFragment.class);

    private PrintWebViewClient webViewClient;
    private CheckableImageView flaggedButton;
    private CheckableImageView readButton;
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
    @Nullable
    private MailMessageContent messageContent;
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
    private ViewGroup adContainer;
    private AttachPresenter attachPresenter;
    private BannerContainer bannerContainer;
    private ContentAdapter adapterView;
    private BannerPresenter<BannerPosition> bannerPresenter;
    private String accountName;
    private ClickListenerHolder clickListenerHolder = new ClickListenerHolder();
    private Collection<AttachMoney> moneyAttaches = new ArrayList<AttachMoney>();
    private PermissionRequester permissionRequester = new PermissionRequester(this);
    private AttachInformation selectedAttachInfo = null;
    /**
     * Starts in INITIALIZATION_STARTED; pendingState stays null until a state such as
     * ACCESS_DENIED is requested through applyPendingState.
     */
    private State state = State.INITIALIZATION_STARTED;
    private State pendingState = null;
    /**
     * Bound to the main looper, so posted runnables such as invalidateRunnable run on the UI
     * thread.
     */
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private ScrollRegistry scrollRegistry = new ScrollRegistry();
    private ImageLoadingState imageLoadingState = new ImageLoadingState();
    private ScrollRestorer scrollRestorer = new ScrollRestorer();
    private final HeaderAdapter headerAdapter = new HeaderAdapter();

    private Runnable invalidateRunnable = new Runnable() {
        @Override
        public void run() {
            getWebView().invalidate();
        }
    };

    private boolean hasStarted = false;
    /**
     * Guards onContentFirstShown so it runs once per fragment instance.
     */
    private boolean hasTriggered = false;

    private View.OnClickListener hideImagesListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            requestMessage(false);
        }
    };

    private View.OnClickListener showImagesListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            requestMessage(true);
        }
    };

    private View.OnClickListener showImagesButtonListener = new View.OnClickListener() {

        @Analytics
        @Override
        public void onClick(View v) {
            imagePresenter.showImages();

            // Outside an attached state the context falls back to NullAnalyticsContext and
            // tracking is skipped. The parameter map is still built either way.
            final Context context = isAdded() ? getActivity() : new NullAnalyticsContext();
            Map<String, String> parameters = new LinkedHashMap<>();
            parameters.put("preference_state", String.valueOf(getAdsSettings()));
            if (!(context instanceof NullAnalyticsContext)) {
                AnalyticsTracker.from(context).trackEvent("Show_Images_Btn_Pressed_Event", parameters);
            }
        }
    };

    /**
     * Any change to stored messages re-requests the attachments; invalidation is only logged.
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

    private final ResourceObserver moneyObserver = new ResourceObserver("vnd.android.cursor.dir/vnd.park.hotmail.mailbox.content.mails_money_attachments") {
        @Override
        public void onChanged() {
            // Changes are ignored until the message content has been loaded, since the event needs
            // its generated id.
            if (messageContent != null) {
                performAccess(new AttachMoneyLoadEvent(MailViewFragment.this, messageContent.getGeneratedId()));
            }
        }
    };

    private final ClickableSpan dkimLinkSpan = new ClickableSpan() {
        @Override
        public void onClick(View widget) {
            log.d("There was a click on the link to learn more about dkim");
            ChromeTab.forUrl(getConfiguration().getDkimMoreUrl()).open(getActivity());
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // The DKIM link is clickable but drawn without an underline.
            ds.setUnderlineText(false);
        }
    };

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

    private CommandCompleteListener statusCallback = new CommandCompleteListener() {

        @Override
        public void onCommandComplete(Command command) {
            // The result is cast only after a successful status; a failed command does nothing and
            // gives no feedback.
            if (ResultStatus.statusOK(command.getResult())) {
                AsyncDbHandler.CommonResponse result = (AsyncDbHandler.CommonResponse) command.getResult();
                MailExporter loader = new MailExporter(application, (MailMessageContent) result.getItem());
                loader.export(getActivity());
            }
        }
    };

    private CommandCompleteListener printCallback = new CommandCompleteListener() {

        @Override
        public void onCommandComplete(Command command) {
            // Same handling as the export callback, but the loaded message goes to the printer
            // with this fragment's web view client.
            if (ResultStatus.statusOK(command.getResult())) {
                AsyncDbHandler.CommonResponse result = (AsyncDbHandler.CommonResponse) command.getResult();
                MailPrinter loader = new MailPrinter(application, (MailMessageContent) result.getItem());
                loader.print(webViewClient);
            }
        }

    };

    private AttachMoneyAdapter.AttachmentRemoveListener moneyClickListener = new AttachMoneyAdapter.AttachmentRemoveListener() {
        @Override
        public void onRemove(int position) {
            MailAttacheMoney attacheMoney = AttachMoneyUtils.cast(attachAdapter.getItem(position), MailAttacheMoney.class);
            showCancelMoneyDialog(attacheMoney);
        }
    };

    private ContentLoaderCallbacks contentLoaderCallbacks = new ContentLoaderCallbacks();

    @Override
    public void onLoadFinished(Loader loader, Object data) {
        onSubjectLoaded(loader, (String) data);
    }

    private void showCancelMoneyDialog(AttachMoneyViewModel money) {
        final ChoiceDialog dialog = CancelMoneyTransactionDialog.newInstance(money.getId(), "SENT");
        dialog.setTarget(this, RequestCode.CANCEL_TRANSACTION);
        // commitAllowingStateLoss lets the dialog be added even after the state has been saved,
        // without an IllegalStateException, at the cost of the dialog possibly not surviving a
        // restore.
        getFragmentManager().beginTransaction().add(dialog, "cancel_money").commitAllowingStateLoss();
    }

    private void setStatusButtonsEnabled(boolean enabled) {
        readButton.setEnabled(enabled);
        flaggedButton.setEnabled(enabled);
    }

    public State getState() {
        return state;
    }

    /**
     * needSetup only decides whether the sticky button is shown; the web view is always hidden
     * here, and headerInfo must already be set.
     */
    private void showMessageView(boolean needSetup) {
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
     * Hides header, footer, addressees, attachments and web view, disables the status buttons and
     * clears the subject, so a message in a protected folder shows nothing but the notice.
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
     * Falls back to the generic text when the folder is not found or has no name.
     */
    protected String getProtectedFolderMessage() {
        long folderId = getHeaderInfo().getFolderId();
        MailBoxFolder folder = dataManager.getFolder(new AccessCallBackHolder((AccessibilityErrorDelegate) getActivity(), null),
                folderId);
        String folderName = folder == null ? null : folder.getName(getActivity());
        if (folderName == null) {
            return getString(park.hotm.email.app.R.string.message_in_protected_folder);
        }
        return getString(park.hotm.email.app.R.string.message_in_protected_folder_template, folderName);
    }

    public static MailViewFragment newInstance(HeaderInfo<?> headerInfo) {
        return FragmentFactory.newInstance(headerInfo);
    }

    public static MailViewFragment newInstanceWithPrimary(HeaderInfo<?> headerInfo, boolean isPrimaryFragment) {
        return FragmentFactory.newInstanceWithPrimary(headerInfo, isPrimaryFragment);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The host activity is expected to act as the MessageStateManager.
        messageStateManager = AttachMoneyUtils.cast(activity, MessageStateManager.class);
        // Created here and released in onDetach; the two must stay paired.
        webViewClient = new PrintWebViewClient(this);
        getDispatcherHost(activity).addListener(getDispatcherListener());
        log.d("onAttach");
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops a pending invalidate so the runnable cannot reach the web view after the fragment
        // has left its activity.
        uiHandler.removeCallbacks(invalidateRunnable);
        // Removal only works if getDispatcherListener returns the same listener instance that
        // onAttach added.
        getDispatcherHost(getActivity()).removeListener(getDispatcherListener());
        webViewClient.release();
        log.d("onDetach");
    }

    @Override
    @UseCaseAnalytics
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // True whenever a saved bundle is passed in, even an empty one.
        restoredFromState = savedInstanceState != null;
        // The presenter must exist before the saved state is read, because restoreState is called
        // on it just below.
        imagePresenter = createImagePresenter(new ImageLoadingPreferences(PreferenceManager.getDefaultSharedPreferences(getContext()),
                getContext()), this);
        if (savedInstanceState != null) {
            // The saved value is cast to Attach, so whatever is stored under "selected_attach"
            // must be an Attach or null.
            selectedAttachInfo = (Attach) savedInstanceState.getSerializable("selected_attach");
            setMenuVisibility(savedInstanceState.getBoolean("menu_visibility"));
            MailViewImagePresenterImpl.State imageLoaderState =
                    (MailViewImagePresenterImpl.State) savedInstanceState.getParcelable("extra_image_loader_state");
            if (imageLoaderState != null) {
                imagePresenter.restoreState(imageLoaderState);
            }
        }
        // getActivity is non-null here since onAttach always runs before onCreate.
        application = (MailApplication) getActivity().getApplicationContext();
        dataManager = CommonDataManager.from(getActivity());
        // Observers are registered only after dataManager is assigned.
        registerObservers();
        setHasOptionsMenu(true);
        final Context context = isAdded() ? getActivity() : new NullAnalyticsContext();
        String id = String.valueOf(getMailMessageId());
        if (!(context instanceof NullAnalyticsContext)) {
            AnalyticsTracker.from(context).trackUseCase(MailViewUseCase.MAILVIEWFRAGMENT_CREATE, id);
        }
    }

    public void onPageLoaded() {
        // onContentFirstShown fires only for the first loaded page of this instance; the content
        // height is reported on every load.
        if (!hasTriggered) {
            hasTriggered = true;
            onContentFirstShown();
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

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Only the visible fragment rebuilds the menu. menu.clear removes items others put there,
        // then the two menus are inflated in this order, so additional actions come after the main
        // ones.
        if (isVisible()) {
            menu.clear();
            inflater.inflate(park.hotm.email.app.R.menu.mailview_actions, menu);
            inflater.inflate(park.hotm.email.app.R.menu.mailview_additional_actions, menu);
            super.onCreateOptionsMenu(menu, inflater);
        }
    }
}
