/*
 * A fragment that shows one mail message in a web view, with its header, an attachment list,
 * plates and ad slots around it. The message content, once loaded, is shared by most actions here:
 * saving attachments, opening cloud-save dialogs, reloading and counting attachments all read it.
 * Attachments arrive as five separate collections that are merged into one adapter list.
 * Long-running work goes through the access processor as event objects, and their results come
 * back to the fragment through callbacks. Analytics calls follow most user actions.
 */
package ru.pelraro.ui.fragments.mailbox;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;
import androidx.appcompat.app.ActionBar;
import androidx.loader.app.LoaderManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.nobu_games.android.view.web.MailMessageContainer;
import com.nobu_games.android.view.web.MailWebView;
import com.nobu_games.android.view.web.ScrollRegistry;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ru.pelraro.MailApplication;
import ru.pelraro.ads.banner.BannerController;
import ru.pelraro.ads.render.AdRenderer;
import ru.pelraro.analytics.MailAppDependencies;
import ru.pelraro.config.Configuration;
import ru.pelraro.config.ConfigurationRepository;
import ru.pelraro.data.dao.ResourceObserver;
import ru.pelraro.data.entities.Attach;
import ru.pelraro.data.entities.AttachCloud;
import ru.pelraro.data.entities.AttachCloudStock;
import ru.pelraro.data.entities.AttachLink;
import ru.pelraro.data.entities.AttachMoney;
import ru.pelraro.data.entities.BannersContent;
import ru.pelraro.data.entities.MailMessageContent;
import ru.pelraro.googlepay.ui.bottomsheet.paymentmethod.PaymentMethodListener;
import ru.pelraro.googlepay.ui.bottomsheet.totalprice.TotalPriceListener;
import ru.pelraro.logic.content.AccessibilityException;
import ru.pelraro.logic.content.AdsManager;
import ru.pelraro.logic.content.AttachInformation;
import ru.pelraro.logic.content.DataAccessor;
import ru.pelraro.logic.content.FragmentAccessEvent;
import ru.pelraro.logic.content.MoneyAttachItem;
import ru.pelraro.logic.content.Permission;
import ru.pelraro.logic.content.SenderContact;
import ru.pelraro.logic.content.callbacks.AttachMoneyCallback;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.logic.content.impl.ReadTimeBucketer;
import ru.pelraro.logic.event.LoadHeaderInfoEvent;
import ru.pelraro.logic.header.HeaderInfo;
import ru.pelraro.logic.plates.PlatesChecker;
import ru.pelraro.network.HostProvider;
import ru.pelraro.ui.MailFragmentContainer;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.ui.attachmentsgallery.AttachIntentFactory;
import ru.pelraro.ui.attachmentsgallery.GalleryNavigator;
import ru.pelraro.ui.datepicker.DatePickerController;
import ru.pelraro.ui.dialogs.CloudDialogFactory;
import ru.pelraro.ui.dialogs.CloudTargetDialog;
import ru.pelraro.ui.dialogs.SaveToCloudDialog;
import ru.pelraro.ui.dialogs.WebViewMenu;
import ru.pelraro.ui.fragments.AbstractWebViewHandlerFragment;
import ru.pelraro.ui.fragments.adapter.AdsCache;
import ru.pelraro.ui.fragments.adapter.AttachmentsAdapter;
import ru.pelraro.ui.fragments.adapter.BannersAdapter;
import ru.pelraro.ui.fragments.adapter.MailFooterAdapter;
import ru.pelraro.ui.fragments.adapter.MoneyAttachHolder;
import ru.pelraro.ui.fragments.mailbox.category.CategoryViewModel;
import ru.pelraro.ui.fragments.mailbox.fastreply.FastReplyController;
import ru.pelraro.ui.fragments.mailbox.newmail.NewMailHandler;
import ru.pelraro.ui.fragments.mailbox.plates.PlateController;
import ru.pelraro.ui.fragments.mailbox.plates.PlateDelegate;
import ru.pelraro.ui.fragments.mailbox.plates.moneta.MonetaPlateController;
import ru.pelraro.ui.fragments.mailbox.plates.receipt.ReceiptPlateController;
import ru.pelraro.ui.fragments.mailbox.plates.state.PlateState;
import ru.pelraro.ui.fragments.mailbox.promodialog.PromoDialogController;
import ru.pelraro.ui.fragments.mailbox.viewstate.ViewStateCache;
import ru.pelraro.ui.fragments.mailbox.webevents.AttachEventHandler;
import ru.pelraro.ui.fragments.mailbox.webevents.ButtonEventHandler;
import ru.pelraro.ui.fragments.mailbox.webevents.ContactEventHandler;
import ru.pelraro.ui.fragments.mailbox.webevents.DateEventHandler;
import ru.pelraro.ui.fragments.mailbox.webevents.EmailEventHandler;
import ru.pelraro.ui.fragments.mailbox.webevents.FormEventHandler;
import ru.pelraro.ui.fragments.mailbox.webevents.ImageEventHandler;
import ru.pelraro.ui.fragments.mailbox.webevents.LinkEventHandler;
import ru.pelraro.ui.fragments.utils.ViewHidingHelper;
import ru.pelraro.ui.fragments.view.MailHeaderPanel;
import ru.pelraro.ui.fragments.view.toolbar.base.ToolbarManager;
import ru.pelraro.ui.gallery.GalleryBridge;
import ru.pelraro.ui.readmail.ReadMailController;
import ru.pelraro.ui.reminder.ReminderHelper;
import ru.pelraro.ui.webview.WebEventsInterface;
import ru.pelraro.uikit.view.CheckableImageView;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.props.PropertiesConfig;
import ru.pelraro.util.toast.ToastBuilder;
import ru.pelraro.utils.CastUtils;
import ru.pelraro.utils.Locator;
import ru.pelraro.view.letterview.LetterView;
import ru.pelraro.wallet.mapper.MoneyAttachMapper;

/**
 * The class implements many listener and callback interfaces, so a single fragment instance
 * receives events from web content, plates, dialogs, the toolbar, the loader and the payment
 * sheets.
 */
@LogConfig(logLevel = Level.D, logTag = "MailViewFragment")
@SuppressLint("ValidFragment")
public class MailViewFragment extends AbstractWebViewHandlerFragment implements AttachmentsAdapter.Listener,
		MailWebView.ActionModeListener, MailHeaderPanel.Listener,
		LoaderManager.LoaderCallbacks<String>, MessageContentListener, MailFooterState.Listener, MailContentView,
		ReadMessageView, ViewSlotController.Listener, FastReplyController.Callback, MessageActionsListener,
		LoadHeaderInfoEvent.Receiver, LinkEventHandler.Listener, ContactEventHandler.Listener,
		EmailEventHandler.Listener, AttachEventHandler.Listener, DateEventHandler.Listener, FormEventHandler.Listener,
		ImageEventHandler.Listener, ButtonEventHandler.Listener, DatePickerController.Listener,
		WebEventsInterface.Callback, AmpBridge.Callback, MailViewToolbarController.Host, PromoDialogController.Listener,
		MailViewCallback, PlateController.ActionListener, PlateController.CloseListener,
		ReceiptPlateController.Listener, MonetaPlateController.Listener, GalleryNavigator.Callback,
		PaymentMethodListener, TotalPriceListener {

	/**
	 * Sends a click on the category plate to the same category-change handler used elsewhere,
	 * tagged with the PLATE view type so the handler knows where the request came from.
	 */
	private class CategoryPlateClickListener implements View.OnClickListener {

		@Override
		public void onClick(View view) {
			onChangeCategoryClicked(Configuration.CategoryChangeBehavior.ViewType.PLATE);
		}
	}

	/**
	 * Carries a message id through the access processor. The data manager loads the money
	 * attachments for that id, and the results reach the fragment through the callback built in
	 * getCallHandler.
	 */
	private static class AttachMoneyLoadEvent extends FragmentAccessEvent<MailViewFragment, AttachMoneyCallback> {

		private static final long serialVersionUID = -6897607395798989237L;

		/**
		 * Holds the generated message id that the money attachment observer passes in, not the
		 * plain message id.
		 */
		private final Integer mId;

		protected AttachMoneyLoadEvent(MailViewFragment fragment, Integer mailMessageId) {
			super(fragment);
			mId = mailMessageId;
		}

		@Override
		public void access(DataAccessor accessor)
				throws AccessibilityException {
			// Passes the event itself as the callback target, so the manager reports back through
			// this event.
			getDataManagerOrThrow().loadAttachMoney(mId, this);
		}

		@Override
		protected AttachMoneyCallback getCallHandler(final MailViewFragment fragment) {
			return new AttachMoneyCallback() {
				@Override
				public void onSuccess(List<AttachMoney> attachMoneyList) {
					// A null or empty result is dropped, so a failed or empty reload never clears
					// money attachments the fragment already shows.
					if (attachMoneyList == null || attachMoneyList.isEmpty()) {
						return;
					}
					// All loaded money attachments are passed on to the fragment.
					fragment.applyMoneyAttachments(attachMoneyList);
				}

				@Override
				public void onError() {
				}
			};
		}

	}

	/**
	 * Ad slots managed by adSlotController. The no-argument constructor gives each slot a Standard
	 * delegate. Only BLANK_FRAME passes its own BlankFrame delegate.
	 */
	enum AdPlacement implements ViewSlotDelegate.Holder {
		SMART_REPLY,
		CARD,
		DFP_AD_BAR,
		BOTTOM_AD_BAR,
		BLANK_FRAME(new ViewSlotDelegate.BlankFrame());

		private final ViewSlotDelegate mDelegate;

		AdPlacement(ViewSlotDelegate delegate) {
			mDelegate = delegate;
		}

		AdPlacement() {
			this(new ViewSlotDelegate.Standard());
		}

		@Override
		public ViewSlotDelegate getDelegate() {
			return mDelegate;
		}
	}

	/**
	 * Wraps an ad view inside an inflated container so that callers add or remove the container as
	 * one view.
	 */
	private static class DfpBannerHolder {

		private final PublisherAdView adView;
		private final ViewGroup container;

		DfpBannerHolder(Context context, PublisherAdView adView) {
			this.adView = adView;
			// Inflating with a null parent leaves the container unattached, so the caller decides
			// where it goes. For the same reason the ad view's layout params are set by hand
			// below.
			container = (ViewGroup) LayoutInflater.from(context).inflate(
					park.hotm.email.app.R.layout.google_dfp_banner_container, null);
			addBannerToContainer();
		}

		private void addBannerToContainer() {
			// The ad fills the container's width, and its height follows the ad's own content.
			adView.setLayoutParams(
					new FrameLayout.LayoutParams(
							ViewGroup.LayoutParams.MATCH_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));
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
	 * Records an analytics view only when the options menu opens, but passes both opening and
	 * closing on to the toolbar controller.
	 */
	private class MenuVisibilityListener implements ActionBar.OnMenuVisibilityListener {

		@Override
		public void onMenuVisibilityChanged(boolean isVisible) {
			if (isVisible) {
				trackOptionMenuView();
			}
			adapterUpdater.onMenuVisibilityChanged(isVisible);
		}
	}

	/**
	 * Remembers what a picked Uri should be used for. Each setter replaces the previous target,
	 * and dispatchUri does nothing if no target has been set yet.
	 */
	private class ActionHolder {

		private AttachUriListener delegate;

		void setAttachInfo(AttachInformation info) {
			delegate = new AttachInformationTarget(info);
		}

		void setLink(String url) {
			delegate = new AttachNameTarget(url);
		}

		void dispatchUri(Uri result) {
			if (delegate != null) {
				delegate.onUriPicked(result);
			}
		}

	}

	/**
	 * Once a destination Uri has been picked, submits a save event with the attachment info, the
	 * current message id, the account and that Uri. messageContent must already be loaded when the
	 * pick completes.
	 */
	private class AttachInformationTarget implements AttachUriListener {

		private final AttachInformation information;

		AttachInformationTarget(AttachInformation information) {
			this.information = information;
		}

		@Override
		public void onUriPicked(final Uri result) {
			getAccessProcessor().process(
					new SaveAttachEvent(MailViewFragment.this, information, messageContent.getId(),
							accountName, result));
		}
	}

	/**
	 * Turns an attachment action into an Intent. NONE returns null, so callers must handle a
	 * missing intent.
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
	 * Remembers which cloud-save dialog was last requested so that a click can open it again. When
	 * an Attach is stored, the single-attachment dialog opens; otherwise the whole-message dialog
	 * opens for the stored url. Before any target is set, a click does nothing.
	 */
	private class AttachClickListener implements View.OnClickListener {

		private AttachTarget actionTarget;

		void setUrl(final String url) {
			actionTarget = AttachTarget.ofUrl(url);
		}

		void setAttach(final String url, final Attach attach) {
			actionTarget = AttachTarget.ofAttach(url, attach);
		}

		@Override
		public void onClick(View v) {
			if (actionTarget != null) {
				final String url = actionTarget.getUrl();
				final Attach attach = actionTarget.getAttach();
				if (attach != null) {
					showSaveToCloudDialog(url, attach);
				} else {
					showSaveAttachesToCloudDialog(url);
				}
			}
		}

		/**
		 * Returns this same instance, so the listener handed out shares the target stored by
		 * setUrl and setAttach.
		 */
		View.OnClickListener asClickListener() {
			return this;
		}

	}

	private static final Log log = Log.getLog(MailViewFragment.class);
	/**
	 * Links, cloud files and cloud-stock items are kept apart from regular attaches and are merged
	 * only in updateAttachesList.
	 */
	private Collection<AttachLink> attachLinks;
	private Collection<AttachCloud> attachClouds;
	private Collection<AttachCloudStock> attachCloudStocks;
	private SenderContact contactInfo;
	private View contentView;
	private RecyclerView recyclerView;
	private boolean isBannerShown;
	private AttachmentsAdapter attachesAdapter;
	private boolean isTopBannerShown;
	private ViewGroup contentContainer;
	private MailHeaderLoader headerLoader;
	private DfpBannerHolder adContainer;
	private CategoryViewModel mCategoryViewModel;
	private BannersAdapter bannersAdapter;
	private MenuVisibilityListener menuVisibilityListener;
	private ViewSlotController<AdPlacement> adSlotController;
	private ReminderHelper remindHelper;
	private String accountName;
	private GalleryBridge galleryBridge;
	private boolean attachesLoading;
	private boolean ampEnabled;
	private MailWebViewClient contentHandler;
	private PlateController adPlate;
	private CheckableImageView flagView;
	private PlateController cardPlate;
	private CheckableImageView actionButtonSecondary;
	private PlateController attachPlate;
	private boolean expanded;
	private PlateController bottomAdPlate;
	private PlateController plateThird;
	private LetterView letterView;
	private PlateState plateStateHolder;
	private LetterView letterViewSecondary;
	private LetterView letterViewTertiary;
	private View adBarView;
	private PlatesChecker plateChecker;
	private View bannerView;
	private MailViewToolbarController adapterUpdater;
	private View attachesBlock;
	private PromoDialogController promoDialog;
	private View dividerView;
	private ToolbarManager actionBarHelper;
	private View errorView;
	private View emptyView;
	private Configuration.BannersConfig bannerSettings;
	private View topBannerView;
	private View ccDividerView;
	private ToggleButton showMoreButton;
	private TextView attachCountText;
	private boolean bodyReady;
	private LinearLayout attachesLayout;
	private MailFooterAdapter<MailViewFragment> footerAdapter;
	private ViewGroup bannerContainer;
	private PlateDelegate<MailViewFragment> googlePayDelegate;
	private View foldersView;
	private ReadMailController readMailController;
	private View dfpAdContainer;
	private AnalyticsEventListener analyticsEventListener;
	private ViewGroup adViewContainer;
	private ImagesLoader imageLoader;
	private CommonDataManager dataManager;
	private MailApplication application;
	private HeaderInfo headerInfo;
	private TextView fromView;
	private ViewHidingHelper viewHidingHelper;
	private TextView dateView;
	private BannerController adsController;
	private MailMessageContainer messageContainer;
	private BannerController.State adsControllerState;
	private LinearLayout plateContainer;
	private MailWebView webView;
	private PropertiesConfig loaderConfig;
	private RelativeLayout promoContainer;
	private AdRenderer adRenderer;
	/**
	 * Stays null until the message has loaded. The observer and saveAllAttaches check for that
	 * before using it.
	 */
	private MailMessageContent messageContent;
	private BannersContent bannersContent;
	private BannersContent secondaryBannersContent;
	private int attachCount;
	private Collection<Attach> attaches;
	/**
	 * A single shared instance, so the dialog helpers and the click handler read the same stored
	 * target.
	 */
	private final AttachClickListener attachClickListener = new AttachClickListener();
	/**
	 * Starts empty rather than null, so updateAttachesList can map it before any money attachments
	 * have loaded.
	 */
	private Collection<AttachMoney> attachMoneyList = new ArrayList<>();
	private NewMailHandler newMailPresenter = new NewMailHandler(this);
	private AttachInformation selectedAttach = null;
	/**
	 * The fragment starts in the initialization state. pendingState stays null until a later state
	 * is queued.
	 */
	private State state = State.INITIALIZATION_STARTED;
	private State pendingState = null;
	/**
	 * Bound to the main looper, so tasks posted to it, such as invalidateTask, run on the UI
	 * thread.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private ScrollRegistry scrollRegistry = new ScrollRegistry();
	private ContentState contentState = new ContentState();
	private BannerBinder bannerBinder = new BannerBinder();
	private final AdsCache adsCache = new AdsCache();
	private boolean isAccessGranted = false;
	/**
	 * Redraws the web view when posted. It reads the view through getWebView at run time rather
	 * than capturing it.
	 */
	private Runnable invalidateTask = new Runnable() {

		@Override
		public void run() {
			getWebView().invalidate();
		}

	};
	private boolean darkThemeEnabled = false;
	private boolean wasCleanedUp = false;
	private ViewStateCache viewStateCache = new ViewStateCache(new HashMap<>());
	/**
	 * Starts as an empty map, so header lookups work before any extra headers are set.
	 */
	private Map<String, List<String>> extraHeaders = Collections.emptyMap();
	private ReadMailAnalytics analyticsTracker = new ReadMailAnalytics();
	/**
	 * Re-requests the message with false. The reload button below uses true, and that flag is the
	 * only difference between the two.
	 */
	private View.OnClickListener hideImagesClick = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			requestMessage(false);
		}
	};
	private View.OnClickListener reloadClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			requestMessage(true);
		}

	};
	/**
	 * Logs the button press together with the current settings preferences, then asks the image
	 * loader to fetch the images.
	 */
	private View.OnClickListener showImagesBtnListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			MailAppDependencies.analytics(getContext()).showImagesBtnPressed(getSettingsPrefs().toString());
			imageLoader.loadImages();
		}
	};
	/**
	 * Whenever the money-attachment data changes, reloads the money attachments for the current
	 * message by its generated id. Changes that arrive before a message is loaded are ignored.
	 */
	private final ResourceObserver moneyAttachesObserver = new ResourceObserver(
			"vnd.android.cursor.dir/vnd.park.hotmail.mailbox.content.mails_money_attachments") {

		@Override
		public void onChanged() {
			if (messageContent != null) {
				getAccessProcessor().process(
						new AttachMoneyLoadEvent(MailViewFragment.this, messageContent.getGeneratedId()));
			}
		}
	};
	/**
	 * Casts the adapter item at the clicked position to MoneyAttachItem before handing it on,
	 * because the adapter holds several item types.
	 */
	private MoneyAttachHolder.ClickListener moneyAttachClickListener = new MoneyAttachHolder.ClickListener() {
		@Override
		public void onClick(int position) {
			MoneyAttachItem item = CastUtils.safeCast(attachesAdapter.getItem(position), MoneyAttachItem.class);
			onMoneyAttachClicked(item);
		}
	};
	private ActionHolder actionHolder = new ActionHolder();

	/**
	 * Creation goes through FragmentFactory, which builds the fragment from the header info.
	 */
	public static MailViewFragment newInstance(HeaderInfo headerInfo) {
		return FragmentFactory.create(headerInfo);
	}

	/**
	 * Does nothing until a message is loaded and the fragment has a context. The destination Uri
	 * comes from AttachDownloadLocation, and every attachment info of the message is submitted in
	 * one event.
	 */
	private void saveAllAttaches() {
		if (messageContent != null) {
			Context context = getContext();
			if (context == null) {
				return;
			}
			Uri uri = AttachDownloadLocation.getUri(context);
			getAccessProcessor().process(new SaveAllAttachesEvent<>(this, getAttachInformations(),
					getMessageHeaderInfo().getMailMessageId(), accountName, uri));
		}
	}

	private void onReadEmailScreenShown() {
		dataManager.getAdsManager().onScreenShown(AdsManager.Screen.READ_EMAIL);
	}

	/**
	 * Applies the shared web view setup first, then this screen's own settings: the mixed-content
	 * mode, a user agent from HostProvider and a chrome client. The view is registered for context
	 * menus so that long presses on its content can open one. The fragment must be attached to an
	 * activity, because getActivity is used without a check.
	 */
	private void setupWebView() {
		configureWebView(webView);
		webView.getSettings().setMixedContentMode(getMixedContentMode());
		HostProvider hostProvider = new HostProvider(getActivity().getApplicationContext(), "new_mail_api",
				park.hotm.email.app.R.string.new_mail_api_default_scheme,
				park.hotm.email.app.R.string.new_mail_api_default_host);
		webView.getSettings().setUserAgentString(hostProvider.getUserAgent());
		// Page console output goes to the debug log. Returning the super result keeps the default
		// handling.
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onConsoleMessage(ConsoleMessage message) {
				log.d("Console message: " + message.message());
				return super.onConsoleMessage(message);
			}
		});
		registerForContextMenu(webView);
	}

	/**
	 * Same as newInstance, plus a flag telling the factory whether ads should be shown.
	 */
	public static MailViewFragment newInstanceWithFlag(HeaderInfo headerInfo, boolean needShowAd) {
		return FragmentFactory.createWithFlag(headerInfo, needShowAd);
	}

	/**
	 * Submits the save-to-directory event with the message and folder ids, then records the action
	 * as SaveAsPdf in analytics.
	 */
	private void saveAsPdf() {
		getAccessProcessor().process(new SaveToDirectoryEvent(this, getMailMessageId(),
				getMessageHeaderInfo().getFolderId()));
		MailAppDependencies.analytics(getContext())
				.messageAction("SaveAsPdf", isThreadEnabled(), getMailMessageId(), getAccount());
	}

	/**
	 * Rebuilds the whole adapter list on each call, in this order: regular attaches, links, cloud
	 * files, cloud-stock items and then mapped money attachments. The list is raw because these
	 * types differ. All five collections must be set before this runs.
	 */
	private void updateAttachesList() {
		List list = new ArrayList<>();
		list.addAll(attaches);
		list.addAll(attachLinks);
		list.addAll(attachClouds);
		list.addAll(attachCloudStocks);
		list.addAll(MoneyAttachMapper.map(attachMoneyList));
		attachesAdapter.setItems(list);
	}

	/**
	 * Looks the repository up through the Locator on each call, so the latest configuration is
	 * read every time.
	 */
	private Configuration getConfiguration() {
		return Locator.from(getContext()).locate(ConfigurationRepository.class).getConfiguration();
	}

	private void trackContactNotificationClose() {
		MailAppDependencies.analytics(getContext()).contactNotificationAction("close");
	}

	/**
	 * Returns the fragment that the hosting container treats as current, or null when this
	 * fragment isn't added. The host activity must implement MailFragmentContainer.
	 */
	private MailViewFragment getCurrentMailViewFragment() {
		return isAdded() ? ((MailFragmentContainer) getActivity()).getMailViewFragment() : null;
	}

	private void trackContactNotificationView() {
		MailAppDependencies.analytics(getContext()).contactNotificationView();
	}

	/**
	 * The tag lookup stops a second dialog from stacking on an open one. The target is stored
	 * first so the click listener can reopen this dialog. commitAllowingStateLoss lets the dialog
	 * be added even after state has been saved.
	 */
	private void showSaveToCloudDialog(String url, Attach attach) {
		if ((SaveToCloudDialog) getFragmentManager().findFragmentByTag("SAVE_ATTACH_TO_CLOUD") == null) {
			attachClickListener.setAttach(url, attach);
			CloudTargetDialog dialog = CloudDialogFactory.forAttach(getResources(), attach, url);
			dialog.setResultTarget(this, RequestCode.SAVE_TO_CLOUD);
			getFragmentManager().beginTransaction().add(dialog, "SAVE_ATTACH_TO_CLOUD").commitAllowingStateLoss();
		}
	}

	/**
	 * Runs only when a sender contact exists and contact permission is granted; otherwise nothing
	 * happens. Email is always sent, while name and phone are added only when non-empty. The last
	 * extra asks the contacts app to close once the contact is saved.
	 */
	private void addContactToBook() {
		SenderContact contact = getSenderContact();
		if (contact != null && Permission.READ_CONTACTS.isGranted(getActivity())) {
			Intent intent = new Intent("android.intent.action.INSERT_OR_EDIT");
			intent.setType("vnd.android.cursor.item/contact");
			intent.putExtra("email", contact.getEmail());
			if (!TextUtils.isEmpty(contact.getName())) {
				intent.putExtra("name", contact.getName());
			}
			if (!TextUtils.isEmpty(contact.getPhone())) {
				intent.putExtra("phone", contact.getPhone());
			}
			intent.putExtra("finishActivityOnSaveCompleted", true);
			startActivityForRequest(intent, RequestCode.ADD_CONTACT);
		}
	}

	/**
	 * If the message has no attachments with ATTACHMENT disposition, a warning toast is shown, and
	 * its plural form is chosen by the total attachment count. With a count of 3, for example, the
	 * plural text for three items is used. Otherwise the dialog opens unless one is already
	 * showing. Analytics is recorded in both cases.
	 */
	private void showSaveAttachesToCloudDialog(String url) {
		if (messageContent.getAttachList(Attach.Disposition.ATTACHMENT).isEmpty()) {
			String quantityString = getResources()
					.getQuantityString(park.hotm.email.app.R.plurals.save_to_cloud_unsupported_attachments,
							messageContent.getAttachCount());
			ToastBuilder.with(getActivity()).warning().text(quantityString).longDuration().show();
		} else if ((SaveToCloudDialog) getFragmentManager().findFragmentByTag("SAVE_ATTACH_TO_CLOUD") == null) {
			attachClickListener.setUrl(url);
			CloudTargetDialog dialog = CloudDialogFactory.forMessage(getResources(), messageContent, url);
			dialog.setResultTarget(this, RequestCode.SAVE_ATTACHMENTS_TO_CLOUD);
			getFragmentManager().beginTransaction().add(dialog, "SAVE_ATTACH_TO_CLOUD").commitAllowingStateLoss();
		}
		MailAppDependencies.analytics(getContext()).messageAttachAction("SaveToCloud");
	}

	/**
	 * Only the top padding changes, taken from the read-mail controller according to whether the
	 * header is visible. The other three sides keep their values. Nothing happens until both the
	 * container and the controller exist.
	 */
	private void updateContentPadding(boolean headerVisible) {
		if (contentContainer != null) {
			ReadMailController controller = readMailController;
			if (controller != null) {
				int topPadding = controller.getTopPadding(headerVisible);
				ViewGroup group = contentContainer;
				group.setPadding(group.getPaddingLeft(), topPadding, contentContainer.getPaddingRight(),
						contentContainer.getPaddingBottom());
				// The web view is asked to lay out again so its size follows the new padding.
				webView.requestLayout();
			}
		}
	}

	/**
	 * Adds the shared base items first, then the title and four image actions, each carrying the
	 * url and position the menu will report back.
	 */
	private void addImageMenuItems(WebViewMenu.Builder builder, String title, String url, int position) {
		addBaseMenuItems(builder, url, position);
		builder.setTitle(title);
		builder.addItem(park.hotm.email.app.R.id.action_image_save, park.hotm.email.app.R.string.action_image_save,
				url, position);
		builder.addItem(park.hotm.email.app.R.id.action_image_save_as,
				park.hotm.email.app.R.string.action_image_save_as, url, position);
		builder.addItem(park.hotm.email.app.R.id.action_image_share, park.hotm.email.app.R.string.action_image_share,
				url, position);
		builder.addItem(park.hotm.email.app.R.id.action_image_open, park.hotm.email.app.R.string.action_image_open,
				url, position);
	}

	// 1 = MIXED_CONTENT_NEVER_ALLOW, 0 = MIXED_CONTENT_ALWAYS_ALLOW
	private int getMixedContentMode() {
		// The configuration flag is inverted: allowed gives 0 and not allowed gives 1.
		return !getConfiguration().isMixedContentAllowed() ? 1 : 0;
	}

	/**
	 * Converts the read time into a bucket string and sends it only when the bucketer doesn't
	 * report abort.
	 */
	private void trackMessageRead(long time) {
		ReadTimeBucketer bucketer = new ReadTimeBucketer();
		String bucket = bucketer.getBucket(time);
		if (!bucketer.abort()) {
			MailAppDependencies.analytics(getAppContext()).messageViewRead(bucket);
		}
	}

	/**
	 * The button is re-enabled whichever checked state is set.
	 */
	private void setSecondaryButtonChecked(boolean checked) {
		actionButtonSecondary.setChecked(checked);
		actionButtonSecondary.setEnabled(true);
	}

	/**
	 * Unlike addImageMenuItems, this skips the base items and puts an open-link action before the
	 * four image actions.
	 */
	private void addLinkImageMenuItems(WebViewMenu.Builder builder, String title, String url, int position) {
		builder.setTitle(title);
		builder.addItem(park.hotm.email.app.R.id.action_link_open, park.hotm.email.app.R.string.action_link_open,
				url, position);
		builder.addItem(park.hotm.email.app.R.id.action_image_save, park.hotm.email.app.R.string.action_image_save,
				url, position);
		builder.addItem(park.hotm.email.app.R.id.action_image_save_as,
				park.hotm.email.app.R.string.action_image_save_as, url, position);
		builder.addItem(park.hotm.email.app.R.id.action_image_share, park.hotm.email.app.R.string.action_image_share,
				url, position);
		builder.addItem(park.hotm.email.app.R.id.action_image_open, park.hotm.email.app.R.string.action_image_open,
				url, position);
	}

	/**
	 * Starts loader 7 with no arguments and this fragment as its String callbacks. initLoader
	 * reuses a loader that already exists with that id instead of restarting it.
	 */
	private void initContentLoader() {
		getLoaderManager().initLoader(7, null, this);
	}
}
