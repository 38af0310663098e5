/*
 * Part of the fragment that shows one mail message in a web view, together with its header,
 * attachments, banners, plates and toolbar actions. The members here are helpers: they enable or
 * grey out toolbar items, run message operations (delete, move to bin, archive) through operation
 * fabrics and then log analytics, load the HTML body with a chosen base host, fetch attachment
 * links through an access event, and build contact bubbles and banner containers. They share the
 * fragment's fields: the loaded message, its header info, the bound views and the attachment
 * collections. Views must be bound before the visibility helpers run, and messageContent must be
 * set before attachment loading starts.
 */
package ru.pelraro.ui.fragments.mailbox;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Keep;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentActivity;
import androidx.loader.app.LoaderManager;

import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.nobu_games.android.view.web.MailMessageContainer;
import com.nobu_games.android.view.web.MailWebView;
import com.nobu_games.android.view.web.ScrollRegistry;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import park.hotm.email.app.R;
import ru.pelraro.MailApplication;
import ru.pelraro.analytics.MailAppDependencies;
import ru.pelraro.auth.AuthSettings;
import ru.pelraro.components.ads.AdsController;
import ru.pelraro.components.dialogs.MailAlertDialog;
import ru.pelraro.config.Configuration;
import ru.pelraro.data.entities.Attach;
import ru.pelraro.data.entities.AttachCloud;
import ru.pelraro.data.entities.AttachCloudStock;
import ru.pelraro.data.entities.AttachLink;
import ru.pelraro.data.entities.AttachMoney;
import ru.pelraro.data.entities.BannersContent;
import ru.pelraro.data.entities.MailMessageContent;
import ru.pelraro.googlepay.ui.bottomsheet.paymentmethod.PaymentMethodListener;
import ru.pelraro.googlepay.ui.bottomsheet.totalprice.TotalPriceListener;
import ru.pelraro.imageloader.ImageLoaderRepository;
import ru.pelraro.logic.content.AccessContext;
import ru.pelraro.logic.content.AccessibilityException;
import ru.pelraro.logic.content.AttachInformation;
import ru.pelraro.logic.content.FragmentAccessEvent;
import ru.pelraro.logic.content.MailFeature;
import ru.pelraro.logic.content.MailItemTransactionCategory;
import ru.pelraro.logic.content.handlers.AttachLinksHandler;
import ru.pelraro.logic.content.impl.AnalyticsCategoryEvaluator;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.logic.content.impl.MailsArchiveOperation;
import ru.pelraro.logic.content.impl.MailsMoveToBinOperation;
import ru.pelraro.logic.content.impl.MailsRemoveFromTrashOperation;
import ru.pelraro.logic.event.LoadHeaderInfoEvent;
import ru.pelraro.logic.header.HeaderInfo;
import ru.pelraro.tools.folder.FolderUtils;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.ui.addressbook.card.ContactActivity;
import ru.pelraro.ui.addressbook.model.ContactInfo;
import ru.pelraro.ui.attachmentsgallery.AttachIntentFactory;
import ru.pelraro.ui.attachmentsgallery.AttachmentsGallery;
import ru.pelraro.ui.datepicker.DatePickerFragment;
import ru.pelraro.ui.dialogs.ContextMenuDialog;
import ru.pelraro.ui.dialogs.UndoListenerFabric;
import ru.pelraro.ui.dialogs.UndoListenerMailViewFabric;
import ru.pelraro.ui.dialogs.WaitForActionDialogComplereFactory;
import ru.pelraro.ui.dialogs.WebViewMenu;
import ru.pelraro.ui.dkim.DkimViewController;
import ru.pelraro.ui.fragments.AbstractWebViewHandlerFragment;
import ru.pelraro.ui.fragments.adapter.BannersAdapter;
import ru.pelraro.ui.fragments.adapter.ContentAdapter;
import ru.pelraro.ui.fragments.mailbox.category.CategoryTypeEvaluator;
import ru.pelraro.ui.fragments.mailbox.category.ChangeCategoryDialog;
import ru.pelraro.ui.fragments.mailbox.delegates.AttachDelegate;
import ru.pelraro.ui.fragments.mailbox.delegates.BannerDelegate;
import ru.pelraro.ui.fragments.mailbox.delegates.ContactDelegate;
import ru.pelraro.ui.fragments.mailbox.delegates.DownloadDelegate;
import ru.pelraro.ui.fragments.mailbox.delegates.EventDelegate;
import ru.pelraro.ui.fragments.mailbox.delegates.FolderDelegate;
import ru.pelraro.ui.fragments.mailbox.delegates.ImageDelegate;
import ru.pelraro.ui.fragments.mailbox.delegates.LinkDelegate;
import ru.pelraro.ui.fragments.mailbox.fastreply.FastReplyRequest;
import ru.pelraro.ui.fragments.mailbox.fastreply.FastReplyView;
import ru.pelraro.ui.fragments.mailbox.newmail.BubbleView;
import ru.pelraro.ui.fragments.mailbox.plates.PlatesView;
import ru.pelraro.ui.fragments.mailbox.plates.moneta.MonetaPlate;
import ru.pelraro.ui.fragments.mailbox.plates.receipt.ReceiptPlate;
import ru.pelraro.ui.fragments.mailbox.promodialog.PromoDialog;
import ru.pelraro.ui.fragments.settings.BaseSettingsActivity;
import ru.pelraro.ui.fragments.view.RecipientInfo;
import ru.pelraro.ui.fragments.view.RecipientsView;
import ru.pelraro.ui.readmail.ReadMailController;
import ru.pelraro.ui.webview.WebEventsInterface;
import ru.pelraro.uikit.view.CheckableImageView;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.toast.AppToast;
import ru.pelraro.utils.Locator;

/**
 * Implements many listener interfaces so that delegates, dialogs, the loader, plates, payment
 * sheets and web bridges all call back into this one fragment; the LogConfig tag and level go with
 * the static log below.
 */
@LogConfig(logTag = "MailViewFragment", logLevel = Level.D)
@SuppressLint("ValidFragment")
public class MailViewFragment extends AbstractWebViewHandlerFragment implements ContentAdapter.Listener,
		MailWebView.ActionModeListener, RecipientsView.Listener, LoaderManager.LoaderCallbacks<String>,
		MessageContentListener, MailFooterState.Listener, MailViewActions, MailViewHost, HeaderViewBinder.Listener,
		FastReplyView.Listener, ReadMailHost, LoadHeaderInfoEvent.Callback, LinkDelegate.Listener,
		ContactDelegate.Listener, EventDelegate.Listener, AttachDelegate.Listener, DownloadDelegate.Listener,
		FolderDelegate.Listener, ImageDelegate.Listener, BannerDelegate.Listener, DatePickerFragment.Listener,
		WebEventsInterface.Listener, AmpBridge.Listener, ToolbarActionsController.Listener, PromoDialog.Listener,
		MessageActionsHost, PlatesView.OnPlateClickListener, PlatesView.OnPlateShownListener,
		ReceiptPlate.Listener, MonetaPlate.Listener, AttachmentsGallery.Listener, PaymentMethodListener,
		TotalPriceListener {
	/**
	 * Debug output from logAttachState goes through this logger.
	 */
	private static final Log log = Log.getLog(MailViewFragment.class);

	private MailApplication application;
	private CommonDataManager dataManager;

	/**
	 * Null until a message is loaded; updateToolbarMenu and updateDkimView check for null, but
	 * startAttachesLoading and loadAttachLinks dereference it directly, so they need it set.
	 */
	private MailMessageContent messageContent;
	private String accountName;
	private MailWebView webView;
	private MailMessageContainer messageContainer;
	/**
	 * Unlike attachMoneys, which starts as an empty list, this stays null until assigned, and
	 * logAttachState prints that case separately.
	 */
	private Collection<Attach> attaches;
	private Collection<AttachMoney> attachMoneys = new ArrayList<>();
	/**
	 * Starts at INITIALIZATION_STARTED; when it is ACCESS_DENIED, updateToolbarMenu treats the
	 * message as having no content.
	 */
	private State state = State.INITIALIZATION_STARTED;
	private boolean contentReady = false;
	private View contentView;
	/**
	 * Made visible only on request in showNoMessageState and hidden by showPlaceholderView.
	 */
	private View contentView2;
	private View emptyView;
	private View adBarView;
	private View foldersView;
	private View bannerView;
	private CheckableImageView actionButtonSecondary;
	private CheckableImageView flagView;
	private ReadMailController readMailController;
	private ViewGroup contentContainer;
	private int attachCount;
	private TextView attachCountText;
	/**
	 * Null means the links are not known yet; LoadAttachLinksEvent fills this through
	 * setAttachLinks.
	 */
	private Collection<AttachLink> attachLinks;
	private Collection<AttachCloud> attachClouds;
	private Collection<AttachCloudStock> attachCloudStocks;
	/**
	 * When true, loadHtmlContent always uses the regular web view base host, whatever the feature
	 * flags say.
	 */
	private boolean ampEnabled;
	private AdsController adsController;
	private BannersAdapter bannersAdapter;
	/**
	 * Set to true by startAttachesLoading before the request is sent; nothing in this part resets
	 * it.
	 */
	private boolean attachesLoading;
	/**
	 * Decides from the message's DKIM data whether updateDkimView inserts a warning into
	 * contentContainer.
	 */
	private DkimViewController galleryBridge;
	/**
	 * Dereferenced without a null check by showFastReplyIfAvailable and showNoMessageState.
	 */
	private HeaderInfo headerInfo;

	/**
	 * Opens the change-category dialog tagged with the PLATE view type, so the analytics event
	 * records that the plate started it.
	 */
	private class PlateClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			showChangeCategoryDialog(Configuration.CategoryChangeBehavior.ViewType.PLATE);
		}
	}

	/**
	 * Access event bound to the owning fragment. access() asks the data manager to load links for
	 * the owner's current message, passing this event as the callback source, and getCallHandler
	 * supplies the handler that receives the result. Note that the access() parameter named
	 * dataManager is the AccessContext; the manager itself comes from getDataManagerOrThrow.
	 */
	private static class LoadAttachLinksEvent extends FragmentAccessEvent<MailViewFragment, AttachLinksHandler> {
		protected LoadAttachLinksEvent(MailViewFragment owner) {
			super(owner);
		}

		@Override
		public void access(AccessContext dataManager) throws AccessibilityException {
			getDataManagerOrThrow().loadAttachLinks(dataManager, getOwnerOrThrow().getMessageContent(), this);
		}

		@Override
		protected AttachLinksHandler getCallHandler(MailViewFragment owner) {
			final MailViewFragment fragment = owner;
			// On success the links are stored and then the attachment list is rebuilt, in that
			// order, so the rebuild sees the new links. Errors are swallowed and keep whatever
			// links were there before.
			return new AttachLinksHandler() {
				@Override
				public void onSuccess(List<AttachLink> Links) {
					fragment.setAttachLinks(Links);
					fragment.updateAttachesList();
				}

				@Override
				public void onError() {
				}
			};
		}
	}

	/**
	 * The dialog is targeted at this fragment with CHANGE_CATEGORY, so its result comes back
	 * through the fragment's result handling. After showing it, the method works out the analytics
	 * category and the mail item type and sends the click event only when the evaluator's abort()
	 * returns false.
	 */
	private void showChangeCategoryDialog(Configuration.CategoryChangeBehavior.ViewType type) {
		ChangeCategoryDialog dialog = ChangeCategoryDialog.newInstance(getHeaderInfo2(), getAppContext2(), type);
		dialog.setTargetForResult(this, RequestCode.CHANGE_CATEGORY);
		dialog.show(getFragmentManager(), "CHANGE_CATEGORY_DLG");
		AnalyticsCategoryEvaluator category = new AnalyticsCategoryEvaluator(getContext());
		String analyticsCategory = category.evaluate(null);
		String mailItemType = new CategoryTypeEvaluator(getCategoryViewModel())
				.evaluate(null);
		if (!category.abort()) {
			MailAppDependencies.analytics(getContext())
					.addCategoryAlertActionClick(type.toString(), analyticsCategory, mailItemType);
		}
	}

	/**
	 * Keep stops code shrinkers from removing this method. It reads the thread-mode setting from
	 * the activity, and every messageAction analytics call here passes that value.
	 */
	@Keep
	private boolean isThreadEnabled() {
		return BaseSettingsActivity.isThreadModeEnabled(getActivity());
	}

	/**
	 * Both views must already be bound; this toggles the secondary action button and the flag
	 * together.
	 */
	private void setActionButtonsEnabled(boolean enabled) {
		actionButtonSecondary.setEnabled(enabled);
		flagView.setEnabled(enabled);
	}

	private UndoListenerFabric createUndoListener() {
		return new UndoListenerMailViewFabric();
	}

	/**
	 * Walks up the parent chain starting at the view's direct parent, stopping at the root where
	 * getParent() returns null. Example: a view inside a LinearLayout that sits in parent checks
	 * the LinearLayout first (no match) and then parent (match), so it returns true. Passing the
	 * parent itself as view returns false.
	 */
	private boolean isDescendantOf(View view, ViewGroup parent) {
		for (ViewParent p = view.getParent(); p != null; p = p.getParent()) {
			if (p == parent) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Marks loading as started before asking the data manager for the attachments of this message
	 * id and sender.
	 */
	private void startAttachesLoading() {
		attachesLoading = true;
		dataManager.loadAttaches(messageContent.getId(), messageContent.getFrom());
	}

	/**
	 * Copies name, email and the full and muted flags into a ContactInfo, tags the source as
	 * "MailView", and starts the card so its result arrives under CONTACT_INFO.
	 */
	private void openContactCard(RecipientInfo contact) {
		ContactInfo contactInfo = new ContactInfo(contact.getName(), contact.getEmail());
		contactInfo.setFull(contact.isFull());
		contactInfo.setMuted(contact.isMuted());
		Intent intent = new Intent(getActivity(), ContactActivity.class);
		intent.putExtra("contactInfo", contactInfo);
		intent.putExtra("from", "MailView");
		startForResult(intent, RequestCode.CONTACT_INFO);
	}

	/**
	 * Ids that are missing from this menu are skipped. The enabled flag is always applied. Only in
	 * a restricted folder, and only for an action that is not allowed there, is the item also
	 * restyled.
	 */
	private void setMenuItemEnabled(Menu menu, int id, boolean enabled) {
		MenuItem item = menu.findItem(id);
		if (item == null) {
			return;
		}

		item.setEnabled(enabled);
		// In restricted folders, actions that are not allowed are shown greyed out
		if (!FolderUtils.isRestricted(getHeaderInfo2().getFolderId()) || isActionAllowed(id)) {
			return;
		}
		Drawable icon = item.getIcon();

		// A gray ForegroundColorSpan covers the whole title, from 0 to its length; the inclusive
		// flags stretch the span over text inserted at either end.
		String title = item.getTitle().toString();
		SpannableString spanableTitle = new SpannableString(title);
		spanableTitle.setSpan(
				new ForegroundColorSpan(Color.GRAY), 0, spanableTitle.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);
		item.setTitle(spanableTitle);

		if (icon != null) {
			// Drawable alpha runs from 0 to 255, so 123 draws the icon at a little under half
			// opacity.
			icon.setAlpha(123);
		}
	}

	/**
	 * Runs only when smart reply is on and a fast reply is not already available. It builds the
	 * request from the header's message id and its To and Cc recipients, then has a freshly
	 * created presenter load it.
	 */
	private void showFastReplyIfAvailable() {
		if (isSmartReplyEnabled() && !isFastReplyAvailable()) {
			FastReplyRequest footer = new FastReplyRequest(headerInfo.getMailMessageId(), headerInfo.getTo(),
					headerInfo.getCc());
			getPresenterFactory().createFastReplyPresenter(this)
					.load(footer, null);
		}
	}

	/**
	 * Uses commitAllowingStateLoss so that adding the dialog after the activity has saved its
	 * state does not throw IllegalStateException; the cost is that the dialog may be lost on
	 * restore.
	 */
	private void showContextMenu(WebViewMenu.ContextMenu menu) {
		ContextMenuDialog dialog = menu.createDialog();
		dialog.setTargetForResult(this, RequestCode.CONTEXT_MENU);
		getFragmentManager().beginTransaction()
				.add(dialog, "CONTEXT_MENU_FRAGMENT")
				.commitAllowingStateLoss();
	}

	/**
	 * An action counts as available only when a message is loaded and access was not denied.
	 * Save-all and share-all also need hasEmptyAttach() to be false. The local variable shadows
	 * the field and is read through getMessageContent().
	 */
	private void updateToolbarMenu(Menu menu) {
		MailMessageContent messageContent = getMessageContent();
		boolean hasContent = messageContent != null && state != State.ACCESS_DENIED;

		setMenuItemEnabled(menu, R.id.toolbar_mailview_action_move, hasContent);
		setMenuItemEnabled(menu, R.id.toolbar_mailview_action_spam, hasContent);
		setMenuItemEnabled(menu, R.id.toolbar_mailview_action_unspam, hasContent);
		setMenuItemEnabled(menu, R.id.toolbar_mailview_action_archive, hasContent);
		setMenuItemEnabled(menu, R.id.toolbar_mailview_action_delete, hasContent);
		setMenuItemEnabled(menu, R.id.toolbar_mailview_action_print, hasContent);
		setMenuItemEnabled(menu, R.id.toolbar_mailview_action_change_cat, hasContent);
		setMenuItemEnabled(menu, R.id.toolbar_mailview_action_save_to_cloud, hasContent);
		setMenuItemEnabled(menu, R.id.toolbar_mailview_action_save_as_pdf, hasContent);
		setMenuItemEnabled(menu, R.id.toolbar_mailview_action_unsubscribe, hasContent);
		setMenuItemEnabled(menu, R.id.toolbar_mailview_action_save_all_attachments, hasContent && !hasEmptyAttach());
		setMenuItemEnabled(menu, R.id.toolbar_mailview_action_share_all_attachments, hasContent && !hasEmptyAttach());
		setMenuItemEnabled(menu, R.id.toolbar_mailview_action_redirect, hasContent);
		setMenuItemEnabled(menu, R.id.toolbar_mailview_action_mute, hasContent);
		setMenuItemEnabled(menu, R.id.toolbar_mailview_action_unmute, hasContent);
		setMenuItemEnabled(menu, R.id.toolbar_mailview_action_remind, hasContent);
		setMenuItemEnabled(menu, R.id.toolbar_mailview_action_toggle_dark_mode, hasContent);
	}

	/**
	 * getHitTestResult may return null, and this method returns null in that case instead of
	 * failing.
	 */
	@Nullable
	private String getHitTestExtra() {
		WebView.HitTestResult result = webView.getHitTestResult();
		return (result != null) ? result.getExtra() : null;
	}

	private void refreshAds() {
		adsController.refresh(true, true);
	}

	/**
	 * Builds a remove-from-trash operation for a single message (undo text for a count of 1) with
	 * an undo listener for folder id -1, a wait dialog and REMOVE_FROM_TRASH_DIALOG as its request
	 * code. It runs the operation at once and then logs a "Delete" action.
	 */
	private void deleteMessage() {
		MailsUndoStringProvider messagesUndoStringProvider = new MailsUndoStringProvider(1);

		WaitForActionDialogComplereFactory waitActionDialogCompleteFactory =
				new WaitForActionDialogComplereFactory();

		MailsRemoveFromTrashOperation.Fabric fabric = new MailsRemoveFromTrashOperation.Fabric();
		fabric.setEditorFactory(createEditorFactory())
				.setUndoStringProvider(messagesUndoStringProvider)
				.setUndoListener(createUndoListener().getForFolder(-1L))
				.setRequestCode(RequestCode.REMOVE_FROM_TRASH_DIALOG)
				.setWaitDialogFactory(waitActionDialogCompleteFactory)
				.setOperationHost(getOperationHost())
				.setFragmentManager(getActivity().getSupportFragmentManager())
				.build()
				.execute();

		MailAppDependencies.analytics(getContext()).messageAction("Delete", isThreadEnabled(),
				getMailMessageId2(), getAccount());
	}

	/**
	 * Falls back to UNKNOWN_TYPE when there is no hit test result, so callers always get a valid
	 * type constant.
	 */
	private int getHitTestType() {
		WebView.HitTestResult result = webView.getHitTestResult();
		return (result != null) ? result.getType() : WebView.HitTestResult.UNKNOWN_TYPE;
	}

	/**
	 * The alternate host is chosen only when AMP is off and either the NULL_WEBVIEW_HOST feature
	 * or AuthSettings is enabled; for example, with ampEnabled true the regular host is used every
	 * time. The body is loaded with an https base URL so that relative links resolve against that
	 * host. Then the load timer stops and the render timer starts, marking the switch from loading
	 * to rendering.
	 */
	@SuppressLint("NewApi")
	private void loadHtmlContent(String bodyContent) {
		boolean switchEnabled = !ampEnabled && (CommonDataManager.from(getContext())
				.getFeatureChecker().isEnabled(MailFeature.NULL_WEBVIEW_HOST, new Void[0])
				|| AuthSettings.getInstance().isEnabled());

		int baseUrlResId = switchEnabled
				? R.string.null_webview_base_host : R.string.webview_base_host;
		String baseHost = "https://" + getString(baseUrlResId);
		webView.loadDataWithBaseURL(baseHost, bodyContent, "text/html", "utf-8", null);

		MailRenderingTimings ampManager = MailRenderingTimings.from(getContext());
		ampManager.getLoadTimer().stop();
		ampManager.getRenderTimer().start();
	}

	/**
	 * Shows an alert with the SD-card-not-ready text; the positive button's listener takes no
	 * action of its own.
	 */
	private void showSdCardNotReadyDialog() {
		MailAlertDialog.Builder builder = new MailAlertDialog.Builder(getActivity());
		builder.setMessage(getString(R.string.mailbox_mailcontent_attach_sd_card_is_not_ready));
		builder.setTitle(com.vk.search.R.string.app_name);
		builder.setPositiveButton(com.vk.search.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {

			}
		});
		builder.create().show();
	}

	/**
	 * A null intent, such as the one AttachAction.NONE returns, is ignored. If no app can handle
	 * the intent, or starting it is not permitted, the user sees an error toast and nothing is
	 * thrown.
	 */
	private void openAttachIntent(@Nullable Intent intent) {
		if (intent != null) {
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException | SecurityException e) {
				AppToast.from(requireContext()).error()
						.text(R.string.application_unavailable_to_open_this_file)
						.show();
			}
		}
	}

	/**
	 * Does nothing unless the message has an attachment link group id; otherwise it queues a
	 * LoadAttachLinksEvent on the access processor.
	 */
	private void loadAttachLinks() {
		if (messageContent.getAttachLinkGroupId() != null) {
			getAccessProcessor().execute(new LoadAttachLinksEvent(this));
		}
	}

	/**
	 * Reads the serializable "transaction_cat" extra. If it is missing, the category is reset; if
	 * present, it is set. In both cases the call applies to the current message id and passes the
	 * lock flag through.
	 */
	private void applyTransactionCategory(Intent intent, boolean isLock) {
		MailItemTransactionCategory transactionCategory =
				(MailItemTransactionCategory) intent.getSerializableExtra("transaction_cat");
		if (transactionCategory == null) {
			CommonDataManager.from(getContext()).resetTransactionCategory(getHeaderInfo2().getMailMessageId(), isLock);
		} else {
			CommonDataManager.from(getContext()).setTransactionCategory(transactionCategory,
					getHeaderInfo2().getMailMessageId(), isLock);
		}
	}

	/**
	 * Shows the DKIM warning only when a message is loaded and the controller says its DKIM result
	 * needs one.
	 */
	private void updateDkimView() {
		if (messageContent != null && galleryBridge.isWarningNeeded(messageContent.getDkim())) {
			galleryBridge.showWarning(LayoutInflater.from(getContext()), contentContainer);
		}
	}

	/**
	 * Returns null when the fragment is not attached; otherwise it assumes the host is an
	 * AppCompatActivity.
	 */
	@Nullable
	private ActionBar getSupportActionBarOrNull() {
		FragmentActivity activity = getActivity();
		return (activity != null) ? ((AppCompatActivity) activity).getSupportActionBar() : null;
	}

	/**
	 * Clears the content and shows the empty and folders views, plus contentView2 when asked. It
	 * reports the missing message to the read controller. The web view is hidden last, so it ends
	 * up GONE whatever the earlier calls set.
	 */
	private void showNoMessageState(boolean isVisibleContentView) {
		updateContent(null);
		showWebView();
		dismissProgressDialog();
		foldersView.setVisibility(View.VISIBLE);
		emptyView.setVisibility(View.VISIBLE);
		if (isVisibleContentView) {
			contentView2.setVisibility(View.VISIBLE);
		}
		readMailController.onMailNotFound(headerInfo.getMailMessageId());
		webView.setVisibility(View.GONE);
	}

	/**
	 * Same pattern as deleteMessage, but it runs a move-to-bin operation with undo listener folder
	 * id 500002 and REMOVE_DIALOG as the request code, and logs "MoveToBin".
	 */
	private void deleteToBin() {
		MailsUndoStringProvider messagesUndoStringProvider = new MailsUndoStringProvider(1);
		WaitForActionDialogComplereFactory waitActionDialogCompleteFactory =
				new WaitForActionDialogComplereFactory();

		MailsMoveToBinOperation.Fabric fabric = new MailsMoveToBinOperation.Fabric();
		fabric.setUndoStringProvider(messagesUndoStringProvider)
				.setUndoListener(createUndoListener().getForFolder(500002L))
				.setEditorFactory(createEditorFactory())
				.setOperationHost(getOperationHost())
				.setFragmentManager(getActivity().getSupportFragmentManager())
				.setRequestCode(RequestCode.REMOVE_DIALOG)
				.setWaitDialogFactory(waitActionDialogCompleteFactory)
				.build()
				.execute();

		MailAppDependencies.analytics(getContext()).messageAction("MoveToBin", isThreadEnabled(),
				getMailMessageId2(), getAccount());
	}

	/**
	 * The adapter may not exist yet, in which case there is nothing to clear.
	 */
	private void clearBannersAdapter() {
		if (bannersAdapter != null) {
			bannersAdapter.getBannerHolder().clear();
		}
	}

	/**
	 * Feeds each vertical scroll offset t into the ad scroll tracker and ignores the horizontal
	 * offset. It always returns LISTENING, so it stays registered for every later scroll.
	 */
	public static class MailScrollListener implements ScrollRegistry.OnScrollListener {
		private final AdsController.ScrollTracker scrollTracker;

		public MailScrollListener(Context context, AdsController.TrackingContent trackingViewContent) {
			scrollTracker = new AdsController.ScrollTracker(context, trackingViewContent);
		}

		@Override
		public ScrollRegistry.ListenerState onScrolled(MailMessageContainer view, int l, int t) {
			scrollTracker.trackScroll(t);
			return ScrollRegistry.ListenerState.LISTENING;
		}
	}

	/**
	 * A content listener whose four callbacks all do nothing.
	 */
	private static class NoOpContentListener implements MessageContentListener {
		@Override
		public void onLoadingChanged(boolean isLoading) {
		}

		@Override
		public void onStarted() {
		}

		@Override
		public void onBannersLoaded(MailMessageContent mailMessageContent,
									BannersContent headerBanners,
									BannersContent footerBanners) {
		}

		@Override
		public void onDone() {
		}
	}

	/**
	 * Holds at most one pending URI handler, and the latest setter replaces the previous one.
	 * dispatchUri does nothing before any setter has run; the handler is not cleared afterwards,
	 * so a second URI goes to the same target.
	 */
	private class ActionHolder {

		private PickedUriHandler delegate;

		void setAttachInfo(AttachInformation info) {
			delegate = new AttachInformationTarget(info);
		}

		void setLink(String url) {
			delegate = new AttachNameTarget(url);
		}

		void dispatchUri(Uri uri) {
			if (delegate != null) {
				delegate.onUriPicked(uri);
			}
		}
	}

	/**
	 * Builds a single debug line with the attachment count, the size of each attachment collection
	 * (or "= null" if it is unset) and the account name.
	 */
	private void logAttachState() {
		StringBuilder sb = new StringBuilder();
		sb.append("setAttachments: ");
		sb.append("mAttachCount = ");
		sb.append(attachCount);
		if (attaches != null) {
			sb.append("mAttachments.size() = ");
			sb.append(attaches.size());
		} else {
			sb.append("mAttachments = null");
		}
		sb.append("; ");
		if (attachLinks != null) {
			sb.append("mAttachLink.size() = ");
			sb.append(attachLinks.size());
		} else {
			sb.append("mAttachLink = null");
		}
		sb.append("; ");
		if (attachClouds != null) {
			sb.append("mAttachsCloud.size() = ");
			sb.append(attachClouds.size());
		} else {
			sb.append("mAttachsCloud = null");
		}

		if (attachCloudStocks != null) {
			sb.append("mAttachCloudStock.size() = ");
			sb.append(attachCloudStocks.size());
		} else {
			sb.append("mAttachCloudStock = null");
		}
		sb.append("; ");
		sb.append("mFrom = ");
		sb.append(accountName);
		sb.append(";");
		log.d(sb.toString());
	}

	/**
	 * Archives one message with undo listener folder id 500010 and ARCHIVE_MAIL as the request
	 * code. Unlike delete and move-to-bin, it sets no wait dialog factory. Afterwards it logs
	 * "Archive".
	 */
	private void archiveMessage() {
		MailsUndoStringProvider messagesUndoStringProvider = new MailsUndoStringProvider(1);
		MailsArchiveOperation.Fabric fabric = new MailsArchiveOperation.Fabric();
		fabric.setOperationHost(getOperationHost())
				.setUndoStringProvider(messagesUndoStringProvider)
				.setUndoListener(createUndoListener().getForFolder(500010L))
				.setEditorFactory(createEditorFactory())
				.setFragmentManager(getActivity().getSupportFragmentManager())
				.setRequestCode(RequestCode.ARCHIVE_MAIL)
				.build()
				.execute();

		MailAppDependencies.analytics(getContext()).messageAction("Archive", isThreadEnabled(),
				getMailMessageId2(), getAccount());
	}

	/**
	 * Hides every content area except bannerView.
	 */
	private void showPlaceholderView() {
		contentView.setVisibility(View.GONE);
		bannerView.setVisibility(View.VISIBLE);
		foldersView.setVisibility(View.GONE);
		contentView2.setVisibility(View.GONE);
		adBarView.setVisibility(View.GONE);
		emptyView.setVisibility(View.GONE);
	}

	/**
	 * Inflates with a null root, so the bubble gets no layout params from a parent until it is
	 * added to one. Click and long-click listeners both carry the contact. The mute icon follows
	 * contact.isMuted(), and the avatar is loaded by the image loader keyed on the contact's
	 * email.
	 */
	private View createBubbleView(RecipientInfo contact) {
		BubbleView view = (BubbleView) getActivity().getLayoutInflater()
				.inflate(R.layout.bubble_item, null);
		view.setStyle(0);
		view.setOnClickListener(new BubbleClickListener(contact));
		view.setOnLongClickListener(new BubbleLongClickListener(contact));
		((TextView) view.findViewById(com.vk.qr.R.id.text)).setText(contact.getDisplayName());
		view.findViewById(R.id.mute_icon).setVisibility(contact.isMuted() ? View.VISIBLE : View.GONE);
		ImageView avatarView = (ImageView) view.findViewById(R.id.left_icon);
		Locator.from(application).locate(ImageLoaderRepository.class)
				.getImageLoader(contact.getEmail())
				.loadAvatar(avatarView, contact.getName(), getActivity(), null);
		return view;
	}

	/**
	 * Wraps an ad view in an inflated container and adds it there from the constructor, at full
	 * width and wrap-content height. The ad view must not already have a parent, or addView throws
	 * IllegalStateException.
	 */
	private static class DfpBannerHolder {

		private final PublisherAdView adView;
		private final ViewGroup container;

		DfpBannerHolder(Context context, PublisherAdView adView) {
			this.adView = adView;
			this.container = (ViewGroup) LayoutInflater.from(context)
					.inflate(R.layout.google_dfp_banner_container, null);
			addBannerToContainer();
		}

		private void addBannerToContainer() {
			ViewGroup.LayoutParams params = new FrameLayout.LayoutParams(
					FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			adView.setLayoutParams(params);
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
	 * Each constant maps an attachment URI to an intent; NONE returns null, which openAttachIntent
	 * treats as nothing to launch.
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
	 * Holds a target built by setUrl or setAttach, and the last call wins. A click with an
	 * attachment opens the single-attachment save-to-cloud dialog; a URL-only target opens the
	 * dialog for all attachments. Before any setter has run, clicks do nothing.
	 */
	private class AttachClickListener implements View.OnClickListener {

		private AttachTarget actionTarget;

		void setUrl(String action) {
			actionTarget = AttachTarget.ofUrl(action);
		}

		void setAttach(String action, Attach attach) {
			actionTarget = AttachTarget.ofAttach(action, attach);
		}

		@Override
		public void onClick(View v) {
			if (actionTarget != null) {
				String action = actionTarget.getUrl();
				Attach attach = actionTarget.getAttach();

				if (attach != null) {
					showSaveToCloudDialog(action, attach);
				} else {
					showSaveAttachesToCloudDialog(action);
				}
			}
		}

		View.OnClickListener asClickListener() {
			return this;
		}
	}
}
