/*
 * Shows one mail message in a WebView and manages the pieces around it: the options menu, ad and
 * payment plates, attachment actions, image loading and banners. The five plates share one
 * PlateDelegate from the GooglePayDelegate. They are built in onAttach, restored in onCreate and
 * released in onDestroyView, so onAttach must run before onCreate for the restore to find them.
 * The lifecycle callbacks forward pause and resume to the current State object. A State held in
 * pendingState is applied on the next onResume, and a read mark still pending in contentState is
 * sent in onDestroy. Menu actions check permissions first, then start WriteActivity or other
 * handlers and report the action to analytics.
 */
package ru.pelraro.ui.fragments.mailbox;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import androidx.appcompat.app.ActionBar;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import com.nobu_games.android.view.web.MailMessageContainer;
import com.nobu_games.android.view.web.MailWebView;
import com.nobu_games.android.view.web.ScrollRegistry;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

import park.hotm.email.app.R;
import ru.pelraro.MailApplication;
import ru.pelraro.analytics.MailAppDependencies;
import ru.pelraro.config.Configuration;
import ru.pelraro.data.entities.Attach;
import ru.pelraro.data.entities.AttachMoney;
import ru.pelraro.data.entities.MailMessageContent;
import ru.pelraro.glasha.domain.enums.GrantsEnum;
import ru.pelraro.googlepay.ui.bottomsheet.paymentmethod.PaymentMethodListener;
import ru.pelraro.googlepay.ui.bottomsheet.totalprice.TotalPriceListener;
import ru.pelraro.logic.content.AccessCallBackHolder;
import ru.pelraro.logic.content.AttachInformation;
import ru.pelraro.logic.content.FolderItem;
import ru.pelraro.logic.content.FoldersManager;
import ru.pelraro.logic.content.HeaderStatus;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.logic.event.HeaderInfoLoader;
import ru.pelraro.logic.event.LoadHeaderInfoEvent;
import ru.pelraro.logic.header.HeaderInfo;
import ru.pelraro.logic.plates.PlateChecker;
import ru.pelraro.pay.google.PaymentsClientFactory;
import ru.pelraro.toolbar.scroll.sliding.BottomSheetComponent;
import ru.pelraro.toolbar.scroll.sliding.ScrollTracker;
import ru.pelraro.ui.attachmentsgallery.AttachIntentFactory;
import ru.pelraro.ui.attachmentsgallery.AttachmentsGalleryHost;
import ru.pelraro.ui.bridge.GalleryBridge;
import ru.pelraro.ui.datepicker.DateTimePickerFragment;
import ru.pelraro.ui.dialogs.WebViewMenu;
import ru.pelraro.ui.fragments.AbstractWebViewHandlerFragment;
import ru.pelraro.ui.fragments.adapter.BannersAdapter;
import ru.pelraro.ui.fragments.adapter.MailViewAdapterDelegate;
import ru.pelraro.ui.fragments.adapter.header.HeaderViewCallback;
import ru.pelraro.ui.fragments.mailbox.actions.ArchiveAction;
import ru.pelraro.ui.fragments.mailbox.actions.CategoryAction;
import ru.pelraro.ui.fragments.mailbox.actions.DeleteAction;
import ru.pelraro.ui.fragments.mailbox.actions.ForwardAction;
import ru.pelraro.ui.fragments.mailbox.actions.MoveAction;
import ru.pelraro.ui.fragments.mailbox.actions.RemindAction;
import ru.pelraro.ui.fragments.mailbox.actions.ReplyAction;
import ru.pelraro.ui.fragments.mailbox.actions.SpamAction;
import ru.pelraro.ui.fragments.mailbox.fastreply.FastReplyView;
import ru.pelraro.ui.fragments.mailbox.menu.MenuState;
import ru.pelraro.ui.fragments.mailbox.menu.MenuStateApplier;
import ru.pelraro.ui.fragments.mailbox.plates.GooglePayDelegate;
import ru.pelraro.ui.fragments.mailbox.plates.MailPlate;
import ru.pelraro.ui.fragments.mailbox.plates.PlateDelegate;
import ru.pelraro.ui.fragments.mailbox.plates.PlateFactory;
import ru.pelraro.ui.fragments.mailbox.plates.PlateFactoryImpl;
import ru.pelraro.ui.fragments.mailbox.plates.moneta.MonetaPlate;
import ru.pelraro.ui.fragments.mailbox.plates.receipt.ReceiptPlate;
import ru.pelraro.ui.fragments.mailbox.plates.state.PlateStateHolder;
import ru.pelraro.ui.fragments.mailbox.promodialog.PromoDialogManager;
import ru.pelraro.ui.fragments.utils.ViewHidingHelper;
import ru.pelraro.ui.fragments.view.HeaderView;
import ru.pelraro.ui.fragments.view.toolbar.theme.ToolbarThemeProvider;
import ru.pelraro.ui.readmail.ReadMailController;
import ru.pelraro.ui.remind.RemindHelper;
import ru.pelraro.ui.webview.WebEventsInterface;
import ru.pelraro.ui.writemail.WriteActivity;
import ru.pelraro.util.loader.CustomSubjectLoader;
import ru.pelraro.util.loader.LoaderConfig;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.reporter.AppReporter;
import ru.pelraro.utils.CastUtils;
import ru.pelraro.utils.Locator;

/**
 * Фрагмент для отображения выбранного сообщения
 */
@LogConfig(logLevel = Level.D, logTag = "MailViewFragment")
@SuppressLint("ValidFragment")
public class MailViewFragment extends AbstractWebViewHandlerFragment implements HeaderViewCallback,
		MailWebView.ActionModeListener, HeaderView.Listener, LoaderManager.LoaderCallbacks<String>,
		MessageContentListener, MailFooterState.Host, MailViewImageHost, MailViewContentHost,
		MailActionsDelegate.Host, FastReplyView.Listener, MailViewNavigationHost,
		LoadHeaderInfoEvent.Receiver, ReplyAction.Listener, ForwardAction.Listener, DeleteAction.Listener,
		ArchiveAction.Listener, MoveAction.Listener, SpamAction.Listener, RemindAction.Listener,
		CategoryAction.Listener, DateTimePickerFragment.OnDateSetListener, WebEventsInterface.Listener,
		AmpBridge.Listener, OptionsMenuTracker.Host, PromoDialogManager.Host, MailViewEventsHost,
		MailPlate.Host, MailPlate.Listener, ReceiptPlate.Listener, MonetaPlate.Listener,
		AttachmentsGalleryHost.Listener, PaymentMethodListener, TotalPriceListener {

	private static final Log log = Log.getLog(MailViewFragment.class);
	/**
	 * Set in onCreate; true only when the fragment was recreated from a saved Bundle.
	 */
	private boolean restoredFromBundle;
	/**
	 * Created lazily on the first getHeaderInfoView call and then reused; each call rebinds it to
	 * the new status and listener.
	 */
	private HeaderInfoView headerLoader;
	private AdViewHolder adContainer;
	private BannersAdapter bannersAdapter;
	/**
	 * Non-null only while registered on the action bar; onCreateOptionsMenu registers it at most
	 * once and onDestroyOptionsMenu removes it and resets it to null.
	 */
	private MenuVisibilityListener menuVisibilityListener;
	private RemindHelper remindHelper;
	private String accountName;
	private GalleryBridge galleryBridge;
	private PdfPrintWebViewClient contentHandler;
	/**
	 * Each plate field is built in onAttach, restored in onCreate and released in onDestroyView.
	 */
	private MailPlate cardHelper;
	private MailPlate adPlate;
	private MailPlate plateThird;
	private boolean loadFailed;
	private MailPlate attachPlate;
	private MailPlate bottomAdPlate;
	private PlateStateHolder plateStateHolder;
	private PlateChecker plateChecker;
	private View attachesBlock;
	/**
	 * Told about menu creation, menu visibility changes and every allowed item selection.
	 */
	private OptionsMenuTracker adapterUpdater;
	private PromoDialogManager promoDialog;
	private ToolbarThemeProvider actionBarHelper;
	private LinearLayout attachesLayout;
	private MailViewAdapterDelegate<MailViewFragment> adapterDelegate;
	private ViewGroup bannerContainer;
	private GooglePayDelegate<MailViewFragment> googlePayDelegate;
	private ReadMailController readMailController;
	private ViewGroup contentContainer;
	private MailViewImagePresenter imageLoader;
	private CommonDataManager dataManager;
	private MailApplication application;
	private HeaderInfo headerInfo;
	private ViewHidingHelper viewHidingHelper;
	/**
	 * Reset to null in onDestroyView after it is destroyed, so code that may run later, such as
	 * finishActionMode, checks for null.
	 */
	private MailWebView webView;
	private LoaderConfig loaderConfig;
	private MailMessageContent messageContent;
	private int contentOffset;
	/**
	 * Starts as an empty list, so readers can iterate it before any money attachments arrive.
	 */
	private Collection<AttachMoney> moneyAttaches = new ArrayList<>();
	private AttachInformation selectedAttach = null;
	/**
	 * Starts at INITIALIZATION_STARTED; onPause and onResume hand the fragment to whichever State
	 * is current.
	 */
	private State state = State.INITIALIZATION_STARTED;
	/**
	 * A state kept for later; onResume applies it once and then clears it.
	 */
	private State pendingState = null;
	/**
	 * Posts work to the UI thread; onDetach removes invalidateTask from it so the task does not
	 * run after detach.
	 */
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private MailContentState contentState = new MailContentState();
	private BannerBinder bannerBinder = new BannerBinder();
	private boolean expanded = false;
	/**
	 * Asks the WebView to redraw; it is meant to be posted through mainHandler.
	 */
	private Runnable invalidateTask = new Runnable() {
		@Override
		public void run() {
			getWebView().invalidate();
		}
	};
	/**
	 * Filled from an empty map; onCreateOptionsMenu passes it to the tracker and
	 * onPrepareOptionsMenu applies it to the menu items.
	 */
	private MenuState menuState = new MenuState(new HashMap<>());

	/**
	 * Starts a category change tagged as coming from a plate, while the menu item uses the DOTS
	 * tag.
	 */
	private class PlateClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			changeCategory(Configuration.CategoryChangeBehavior.ViewType.PLATE);
		}
	}

	/**
	 * Records a menu view only when the overflow menu opens, but forwards both opening and closing
	 * to the tracker.
	 */
	private class MenuVisibilityListener implements ActionBar.OnMenuVisibilityListener {
		@Override
		public void onMenuVisibilityChanged(final boolean visible) {
			if (visible) {
				trackOptionMenuView();
			}
			adapterUpdater.onMenuVisibilityChanged(visible);
		}
	}

	/**
	 * Maps an attachment action to the Intent that performs it; NONE yields null, so callers must
	 * handle a null Intent.
	 */
	private enum AttachAction {
		NONE {
			@Override
			Intent perform(AttachIntentFactory gallery, Uri uri) {
				return null;
			}
		},
		SHARE {
			@Override
			Intent perform(AttachIntentFactory gallery, Uri uri) {
				return gallery.createShareIntent(uri);
			}
		},
		OPEN {
			@Override
			Intent perform(AttachIntentFactory gallery, Uri uri) {
				return gallery.createOpenIntent(uri);
			}
		};

		abstract Intent perform(AttachIntentFactory gallery, Uri uri);
	}

	/**
	 * Holds one target at a time; the last setUrl or setAttach call replaces the previous target.
	 */
	private class AttachClickListener implements View.OnClickListener {

		private AttachTarget actionTarget;

		void setUrl(final String url) {
			actionTarget = AttachTarget.ofUrl(url);
		}

		void setAttach(final String messageUrl, final Attach attach) {
			actionTarget = AttachTarget.ofAttach(messageUrl, attach);
		}

		@Override
		public void onClick(View v) {
			// With no target set yet, a click does nothing.
			if (actionTarget != null) {
				final String url = actionTarget.getUrl();
				// если данные о вложении не сохранены, значит, нажата иконка сохранения ссылки,
				// в противном случае - иконка сохранение конкретного вложения
				final Attach attach = actionTarget.getAttach();
				// A target built from a URL alone carries no Attach, so this branch separates
				// saving one attachment from saving everything behind the link.
				if (attach != null) {
					showSaveToCloudDialog(url, attach);
				} else {
					showSaveAttachesToCloudDialog(url);
				}
			}
		}

		/**
		 * Returns this same instance, so every caller shares the current target.
		 */
		View.OnClickListener asClickListener() {
			return this;
		}
	}

	/**
	 * Passes each vertical scroll delta to a ScrollTracker that drives the bottom sheet.
	 */
	public static class MailScrollListener implements ScrollRegistry.OnScrollListener {

		private final ScrollTracker scrollTracker;

		public MailScrollListener(final Context context, final BottomSheetComponent bottomSheetComponent) {
			scrollTracker = new ScrollTracker(context, bottomSheetComponent);
		}

		@Override
		public ScrollRegistry.ListenerState onScrolled(MailMessageContainer container, int dx, int dy) {
			scrollTracker.track(dy);
			// Always returns LISTENING, so this listener stays registered for every later scroll.
			return ScrollRegistry.ListenerState.LISTENING;
		}
	}

	private final class BottomActionListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// A click can arrive after the fragment has left its activity; in that case the
			// read-state toggle is skipped.
			if (getActivity() != null) {
				toggleReadState();
			}
		}
	}

	protected View getAttachesBlock() {
		return attachesBlock;
	}

	@Override
	public HeaderInfoView getHeaderInfoView(HeaderStatus status, View.OnClickListener listener) {
		if (headerLoader == null) {
			headerLoader = new HeaderInfoView(getContext());
		}
		headerLoader.bind(status, listener);
		return headerLoader;
	}

	@Override
	public PromoteMenuHelper.Host getPromoteMenuHost() {
		// The host activity must implement PromoteMenuHelper.Host, or this cast throws
		// ClassCastException.
		return (PromoteMenuHelper.Host) getActivity();
	}

	protected WebView getWebView() {
		return webView;
	}

	@Override
	public void removeAttachmentView(View v) {
		attachesLayout.removeView(v);
	}

	@Override
	public MailPlate getAdPlate() {
		return adPlate;
	}

	@Override
	public void onLoadError(boolean show) {
		// The flag is stored before the state change so that LOAD_ERROR can read it while it is
		// applied.
		loadFailed = show;
		applyPendingState2(State.LOAD_ERROR);
	}

	public void loadHeaderInfo() {
		// Finds the header loader through the context's Locator and passes this fragment as the
		// receiver for the result.
		Locator.from(getContext()).locate(HeaderInfoLoader.class).load(this, headerInfo);
	}

	@Override
	public MailPlate getBottomAdPlate() {
		return bottomAdPlate;
	}

	public void finishActionMode() {
		if (webView != null) {
			webView.finishActionMode();
		}
	}

	public void forwardMessage() {
		// Without the FORWARD grant a snackbar is shown and no composer opens.
		if (!hasGrant(GrantsEnum.FORWARD)) {
			showActionUnavailable();
			return;
		}
		final Intent forward = WriteActivity.R3(getContext(), R.string.action_forward);
		forward.putExtra("extra_new_mail_params", (Parcelable) buildNewMailParameters());
		startActivity(forward);
		// Analytics is sent only after the composer activity has been started.
		MailAppDependencies.analytics(getContext()).messageAction("Forward", isThreadEnabled(), getMailMessageId2(), getAccount());
	}

	public void replyMessage() {
		// Replying needs the WRITE grant; without it the action ends with the same snackbar used
		// for forward.
		if (!hasGrant(GrantsEnum.WRITE)) {
			showActionUnavailable();
			return;
		}
		// When smart reply is enabled, a reply typed without it is tracked, along with whether
		// suggestions were shown.
		if (isSmartReplyEnabled2()) {
			trackReplyWithoutSmartReply(wasSmartReplyShown(), canToggleHidden());
		}
		final Intent reply = WriteActivity.R3(getContext(), R.string.action_reply);
		// reply_all false here is the only extra that separates a plain reply from
		// replyAllMessage, apart from previous_folder, which only the reply-all path sets.
		reply.putExtra("reply_all", false);
		reply.putExtra("extra_smart_reply_params", (Parcelable) buildSmartReplyParams(false));
		reply.putExtra("extra_new_mail_params", (Parcelable) buildNewMailParameters());
		startActivity(reply);
		MailAppDependencies.analytics(getContext()).messageAction("Reply", isThreadEnabled(), getMailMessageId2(), getAccount());
	}

	public void showActionUnavailable() {
		// Shows the standard "action disabled" message built through AppReporter on the app
		// context.
		AppReporter.from(getAppContext2()).getSnackbarBuilder().withMessage(R.string.disable_action_notification).build().show();
	}

	@Override
	public MailMessageContent getMessageContent() {
		return messageContent;
	}

	/**
	 * Finds the message's folder by header folder id to name it in the warning. If the folder is
	 * missing or has no name, the generic string is used; if the folder's name is found, it is put
	 * into the template string.
	 */
	protected String getProtectedFolderMessage() {
		final long mailboxId = getHeaderInfo2().getFolderId();
		final FoldersManager service = dataManager.getFoldersManager();
		String mailboxName = null;
		// Built from the access host with a null second argument and passed only to the folder
		// lookup below.
		final AccessCallBackHolder accountDoNothing = new AccessCallBackHolder(getAccessHost(), null);

		final FolderItem mailbox = service.getFolder(accountDoNothing, mailboxId);

		if (mailbox != null) {
			mailboxName = mailbox.getName(getActivity());
		}

		if (mailboxName == null) {
			return getString(R.string.message_in_protected_folder);
		}

		return getString(R.string.message_in_protected_folder_template, mailboxName);
	}

	void requestSenderInfo() {
		final MailMessageContent message = getMessageContent();
		// With no loaded message, the event is sent with an empty sender instead of null.
		final String from = message != null ? message.getFrom() : "";
		getEventDispatcher().dispatch(new ParticipantsAdsEvent(this, from));
	}

	public void replyAllMessage() {
		if (!hasGrant(GrantsEnum.WRITE)) {
			showActionUnavailable();
			return;
		}
		if (isSmartReplyEnabled2()) {
			trackReplyWithoutSmartReply(wasSmartReplyShown(), canToggleHidden());
		}
		final Intent replyAll = WriteActivity.R3(getContext(), R.string.action_reply);
		replyAll.putExtra("reply_all", true);
		// Reply-all also passes the header's folder id as previous_folder, which the plain reply
		// leaves out.
		replyAll.putExtra("previous_folder", getHeaderFolderId());
		replyAll.putExtra("extra_smart_reply_params", (Parcelable) buildSmartReplyParams(false));
		replyAll.putExtra("extra_new_mail_params", (Parcelable) buildNewMailParameters());
		startActivity(replyAll);
		MailAppDependencies.analytics(getContext()).messageAction("replyAll", isThreadEnabled(), getMailMessageId2(), getAccount());
	}

	@Override
	public void onActionModeFinished() {
		// Undoes the extra content padding added when the WebView's text-selection action mode
		// started.
		updateContentPadding(false);
	}

	@Override
	public void onActionModeStarted() {
		updateContentPadding(true);
	}

	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		// The host activity must implement ReadMailController; it is used later, for example to
		// update the toolbar.
		readMailController = CastUtils.cast(activity, ReadMailController.class);

		contentHandler = new PdfPrintWebViewClient(this);
		// Registered here and removed in onDetach, so the bottom sheet consults the toolbar scroll
		// checker only while the fragment is attached.
		getBottomSheetComponent(activity).addScrollChecker(getToolbarScrollChecker());

		final PlateFactory advertPlateFactory = new PlateFactoryImpl();
		googlePayDelegate = new GooglePayDelegate<>(this, requireActivity(), PaymentsClientFactory.create(this),
				getPaymentHost(activity));
		// A single PlateDelegate from the Google Pay delegate is shared by all five plates created
		// below.
		final PlateDelegate plateDelegate = googlePayDelegate.createPlateDelegate();
		cardHelper = advertPlateFactory.createCardPlate(this, this, requireActivity(), this, plateDelegate);

		adPlate = advertPlateFactory.createAdPlate(this, this, requireActivity(), plateDelegate);
		plateThird = advertPlateFactory.createExtraPlate(this, this, requireActivity(), plateDelegate);
		attachPlate = advertPlateFactory.createAttachPlate(this, this, requireActivity(), plateDelegate);
		bottomAdPlate = advertPlateFactory.createBottomAdPlate(this, this, requireActivity(), this, plateDelegate);
		plateStateHolder = advertPlateFactory.createPlateStateHolder(this);

		log.d("onAttach");
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Recorded before anything else so later steps can tell a fresh start from a recreation.
		restoredFromBundle = savedInstanceState != null;
		imageLoader = createImagePresenter(
				new ImageLoadingSettingsImpl(PreferenceManager.getDefaultSharedPreferences(getContext()), getContext()), this);

		// Plates are restored here, which depends on onAttach having already created them.
		if (savedInstanceState != null) {
			selectedAttach = (Attach) savedInstanceState.getSerializable("selected_attach");
			setMenuVisibility(savedInstanceState.getBoolean("menu_visibility"));
			// The image loader's state is restored only if one was saved; otherwise the presenter
			// keeps its fresh state.
			MailViewImagePresenterImpl.State state =
					(MailViewImagePresenterImpl.State) savedInstanceState.getParcelable("extra_image_loader_state");
			if (state != null) {
				imageLoader.restoreState(state);
			}

			cardHelper.onRestoreInstanceState(savedInstanceState);
			adPlate.onRestoreInstanceState(savedInstanceState);
			plateThird.onRestoreInstanceState(savedInstanceState);
			attachPlate.onRestoreInstanceState(savedInstanceState);
			bottomAdPlate.onRestoreInstanceState(savedInstanceState);
		}
		// Called whether or not a Bundle exists, so it must accept null.
		restoreDarkTheme(savedInstanceState);
		application = (MailApplication) getActivity().getApplicationContext();
		adapterUpdater = new OptionsMenuTracker(this);
		promoDialog = PromoDialogManager.Factory.create(getAppContext2());
		dataManager = CommonDataManager.Y3(getActivity());
		plateChecker = new PlateChecker(getAppContext2());
		// Arguments are read before the view state is built, because buildMailViewState and
		// resolveSenderRule run last.
		readArguments();
		setHasOptionsMenu(true);
		remindHelper = new RemindHelper(this);
		galleryBridge = new GalleryBridge(getActivity(), getConfiguration());

		buildMailViewState();
		resolveSenderRule();
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Only long presses on the message WebView get a menu; other views are ignored.
		if (v.getId() == webView.getId()) {
			WebViewMenu.Builder menuD = new WebViewMenu.Builder();
			final String url = getUrlAtHit();
			final int hitTestResult = getHitTestType();
			// The hit is tested against each kind in turn and the first match chooses the menu
			// items; if none matches, the method returns without showing a menu.
			if (isValidWebUrl(url, hitTestResult)) {
				addEmailMenuItems(menuD, url, hitTestResult);
			} else if (isWebUrlWithCode(url, hitTestResult)) {
				addLinkMenuItems(menuD, url, hitTestResult);
			} else {
				if (!isEmailAddress(url, hitTestResult)) {
					return;
				}
				// Both fill methods get the same url twice, as the link and as the display value.
				if (hasExtractedUrl(url)) {
					fillLinkContextMenu(menuD, url, url, hitTestResult);
				} else {
					fillImageContextMenu(menuD, url, url, hitTestResult);
				}
			}
			showContextMenu(menuD);
		}
	}

	@Override
	public Loader<String> onCreateLoader(int arg0, Bundle arg1) {
		// getMessageContent must already be non-null here; an empty or null subject is replaced by
		// the localized placeholder before the loader is built.
		String emptySubject = getMessageContent().getSubject();

		if (TextUtils.isEmpty(emptySubject)) {
			emptySubject = getString(R.string.mailbox_mailmessage_empty_subject);
		}
		return new CustomSubjectLoader(getAppContext2(), loaderConfig, emptySubject);
	}

	@Override
	public void onCreateOptionsMenu(final Menu menu, final MenuInflater menuInflater) {
		// Menus are built only while the fragment is visible, so a hidden fragment does not
		// overwrite the host's menu.
		if (isVisible()) {
			menu.clear();
			// The main menu resource comes from the current toolbar theme, and the additional
			// actions are added on top of it.
			menuInflater.inflate(actionBarHelper.getTheme().getMailViewMenuRes(), menu);
			menuInflater.inflate(R.menu.mailview_additional_actions, menu);
			super.onCreateOptionsMenu(menu, menuInflater);

			final ActionBar actionBar = findActionBar();
			// The null check keeps the visibility listener from being added twice when the menu is
			// rebuilt.
			if (actionBar != null && menuVisibilityListener == null) {
				menuVisibilityListener = new MenuVisibilityListener();
				actionBar.addOnMenuVisibilityListener(menuVisibilityListener);
			}
			// Every icon is tinted with the theme's toolbar icon color; items without an icon are
			// skipped.
			for (int i = 0; i < menu.size(); i++) {
				final MenuItem item = menu.getItem(i);
				final Drawable icon = item.getIcon();
				if (icon != null) {
					DrawableCompat.setTint(icon, actionBarHelper.getTheme().getToolbarIconColor(false));
				}
			}
			adapterUpdater.onMenuCreated(menuState);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		log.d("onDestroy");
		imageLoader.onDestroy();
		if (bannersAdapter != null) {
			bannersAdapter.release();
		}
		// A read mark that was still pending is sent on destroy so it is not lost when the screen
		// closes.
		if (contentState.isReadPending()) {
			markMessageRead(contentState.getPendingReadId());
		}
	}

	@Override
	public void onDestroyOptionsMenu() {
		// Removes the listener added in onCreateOptionsMenu, so a later menu creation registers it
		// again.
		if (menuVisibilityListener != null) {
			final ActionBar actionBar = findActionBar();
			if (actionBar != null) {
				actionBar.removeOnMenuVisibilityListener(menuVisibilityListener);
			}
			menuVisibilityListener = null;
		}
		super.onDestroyOptionsMenu();
	}

	@Override
	public void onDestroyView() {
		log.d("onDestroyView");
		dismissProgressDialog();
		// Stops money-attachment updates before the view and its WebView go away.
		dataManager.unregisterObserver(moneyAttachesObserver);
		if (webView != null) {
			// The WebView is detached from its parent and its children are removed before destroy;
			// the field is then set to null.
			if (webView.getParent() instanceof ViewGroup) {
				((ViewGroup) webView.getParent()).removeView(webView);
			}
			webView.removeAllViews();
			webView.destroy();
			webView = null;
		}
		viewHidingHelper = null;

		// Plates release their views here but stay as objects, so the fragment can build a new
		// view later.
		cardHelper.onDestroyView();
		adPlate.onDestroyView();
		plateThird.onDestroyView();
		attachPlate.onDestroyView();
		bottomAdPlate.onDestroyView();

		super.onDestroyView();
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Pending invalidations are dropped and the scroll checker added in onAttach is removed
		// before the content handler lets go of the fragment.
		mainHandler.removeCallbacks(invalidateTask);
		getBottomSheetComponent(getActivity()).removeScrollChecker(getToolbarScrollChecker());
		contentHandler.releaseFragment();
		log.d("onDetach");
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int i = item.getItemId();
		// Disallowed items still return true, so the selection counts as handled and only the
		// snackbar appears.
		if (!isActionAllowed(i)) {
			showActionUnavailable();
			return true;
		}
		// The tracker sees only allowed selections, before the action runs.
		adapterUpdater.onItemSelected(i);
		switch (i) {
			case android.R.id.home:
				getActivity().setResult(Activity.RESULT_CANCELED);
				getActivity().onBackPressed();
				return true;
			case R.id.toolbar_mailview_action_redirect:
				redirectMessage();
				return true;
			case R.id.toolbar_mailview_action_remind:
				remindHelper.showRemindDialog();
				return true;
			case R.id.toolbar_mailview_action_share_all_attachments:
				shareAllAttaches();
				return true;
			case R.id.toolbar_mailview_action_save_all_attachments:
				saveAllAttaches();
				return true;
			case R.id.toolbar_mailview_action_save_to_cloud:
				saveAttachesToCloud();
				return true;
			case R.id.toolbar_mailview_action_move:
				showMoveToFolderDialog();
				return true;
			case R.id.toolbar_mailview_action_spam:
				markAsSpam();
				return true;
			case R.id.toolbar_mailview_action_unspam:
				markAsNotSpam();
				return true;
			case R.id.toolbar_mailview_action_unsubscribe:
				showUnsubscribeDialog();
				return true;
			case R.id.toolbar_mailview_action_delete:
				log.d("mMailHeader.getMailMessageId() " + headerInfo.getMailMessageId());
				deleteMessage();
				return true;
			case R.id.toolbar_mailview_action_toggle_dark_mode:
				toggleDarkMode();
				return true;
			case R.id.toolbar_mailview_action_save_as_pdf:
				// On API 28 and above, save-as-PDF goes through printing; older versions use
				// saveAsPdf.
				if (Build.VERSION.SDK_INT >= 28) {
					printMessage();
				} else {
					saveAsPdf();
				}
				return true;
			case R.id.toolbar_mailview_action_print:
				printMessage();
				return true;
			case R.id.toolbar_mailview_action_change_cat:
				changeCategory(Configuration.CategoryChangeBehavior.ViewType.DOTS);
				return true;
			case R.id.toolbar_mailview_action_mute:
				openContactNotification(accountName, true);
				return true;
			case R.id.toolbar_mailview_action_unmute:
				openContactNotification(accountName, false);
				return true;
			case R.id.toolbar_mailview_action_archive:
				markAsArchive();
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onPause() {
		super.onPause();
		// The current State gets the pause first; the fade-out transition and ad pause follow.
		state.onPause(this);
		getActivity().overridePendingTransition(0, R.anim.fade_out);
		if (adContainer != null) {
			// Ads for the message are loaded before the ad view is paused, and only when an ad
			// container exists.
			loadAdsForMessage();
			adContainer.getAdView().pause();
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		if (isVisible()) {
			// The toolbar is refreshed and the menu state, additional actions and item preparation
			// are applied in that order, only while visible.
			readMailController.updateToolbar();
			log.d("onPrepareOptionsMenu, " + headerInfo.getSubject());
			new MenuStateApplier(getAppContext2()).apply(menu, menuState);
			new AdditionalActionsMenu(getAppContext2()).setup(menu);
			prepareMenuItems(menu);
		}
	}

	@Override
	public void onRequestPermissionsResult(final int requestCode,
										   final String[] permissions,
										   final int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Adding the contact is retried after every permission result, whatever the request code
		// or grant outcome.
		addContactToBook();
	}

	@SuppressLint("NewApi")
	@Override
	public void onResume() {
		// The current State is told about the resume before the superclass resumes; a pendingState
		// is then applied once and cleared.
		state.onResume(this);
		super.onResume();
		if (pendingState != null) {
			applyState(pendingState);
			pendingState = null;
		}
		imageLoader.onResume();
		if (adContainer != null) {
			adContainer.getAdView().resume();
		}
		// Images, the ad view and banners resume last, after any pending state has been applied.
		bannerBinder.bind();
	}
}
