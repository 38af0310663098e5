package ru.pelraro.fragments.mailbox;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.RectF;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;
import com.nobu_games.android.view.web.MailMessageContainer;
import com.nobu_games.android.view.web.MailWebView;
import com.nobu_games.android.view.web.ScrollRegistry;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import park.hotm.email.app.R;
import ru.pelraro.AppStorage;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.analytics.NullAnalyticsContext;
import ru.pelraro.ctrl.dialogs.SaveToCloudDialog;
import ru.pelraro.ctrl.dialogs.SaveToCloudDialogFactory;
import ru.pelraro.fragments.AbstractWebViewHandlerFragment;
import ru.pelraro.fragments.adapter.AdPlacementCallback;
import ru.pelraro.fragments.adapter.AdapterEventHelper;
import ru.pelraro.fragments.adapter.AdsAdapter;
import ru.pelraro.fragments.adapter.AttachmentsAdapter;
import ru.pelraro.fragments.adapter.ContentAdapter;
import ru.pelraro.fragments.view.BubblePopupWindow;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.database.GetAdsParametersCommand;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.AdvertisingParameters;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailFeature;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.ui.MailFileBrowserActivity;
import ru.pelraro.ui.MessageStateManager;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.ui.ToolbarHost;
import ru.pelraro.ui.attachmentsgallery.AttachmentGalleryHandler;
import ru.pelraro.uikit.toolbar.ToolbarController;
import ru.pelraro.uikit.view.CheckableImageView;
import ru.pelraro.util.SnackbarBuilder;
import ru.pelraro.util.print.PrintHelper;
import ru.pelraro.util.print.PrintSupport;
import ru.pelraro.utils.AttachMoneyUtils;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "MailViewFragment")
@SuppressLint("ValidFragment")
public class MailViewFragment extends AbstractWebViewHandlerFragment implements LoaderManager.LoaderCallbacks, MailWebView.ActionModeListener,
		AdapterEventHelper.Listener, AttachmentsAdapter.OnItemActionListener, MailFooterState.Callback, MailFooterCallback, MailFooterSource.Listener,
		BannerPresenter.Listener, MailViewHost, MessageContentHost, MailContentCallback, BubblePopupWindow.Callback {

	private static final Log log = Log.getLog(MailViewFragment.class);

	private boolean isLoading;
	private View bodyView, bodyView2;
	private MessageStateManager messageStateManager;
	private CommonDataManager dataManager;
	private ToolbarController actionBarController;
	private ToolbarController.Listener actionModeListener;
	private PrintHelper printHelper;
	@Nullable
	private AnalyticsEventListener analyticsListener;
	private HeaderInfo<?> headerInfo;
	@Nullable
	private MailMessageContent messageContent;
	private Collection<Attach> attachments;
	private ContentAdapter attachPresenter2;
	private String accountName;
	private SaveToCloudController saveToCloudController = new SaveToCloudController();
	private State state = State.INITIALIZATION_STARTED;
	private boolean hasStarted = false;
	private boolean hasTriggered = false;

	/**
	 * Each slot type carries its own delegate: BLANK_FRAME gets a Blank delegate, and every other
	 * constant falls back to a Default one through the no-argument constructor.
	 */
	enum SlotType implements SlotDelegate.Provider {
		SMART_REPLY,
		CARD,
		DFP_AD_BAR,
		BOTTOM_AD_BAR,
		BLANK_FRAME(new SlotDelegate.Blank());

		@NonNull
		private final SlotDelegate mDelegate;

		SlotType(@NonNull SlotDelegate delegate) {
			mDelegate = delegate;
		}

		SlotType() {
			this(new SlotDelegate.Default());
		}

		@NonNull
		@Override
		public SlotDelegate getDelegate() {
			return mDelegate;
		}
	}

	private class ReadMessageAdController extends AdBlockController {
		ReadMessageAdController(Context context, Advertising.Location location, AdPlacementCallback callback) {
			super(context, location, callback);
		}

		/**
		 * Moves the ad slot host's anchor onto the bound item view and its rectangle, so the slot
		 * follows wherever the ad was laid out.
		 */
		@Override
		void onAdBound(AdsAdapter.AdItemHolder holder, RectF rect) {
			MailViewFragment.this.adSlotHost.updateAnchor(holder.itemView, rect);
		}
	}

	private static class ScrollListener implements ScrollRegistry.OnScrollListener {
		@NonNull
		private ContentAdapter.ScrollObserver listener;

		ScrollListener(@NonNull ContentAdapter.ScrollObserver listener) {
			this.listener = listener;
		}

		/**
		 * Always answers LISTENING, so the listener stays registered and the observer hears every
		 * scroll, not just the first.
		 */
		@Override
		public ScrollRegistry.ListenerState onScrolled(MailMessageContainer v, int verticalOffset, int horizontalOffset) {
			listener.onContentScrolled();
			return ScrollRegistry.ListenerState.LISTENING;
		}

	}

	private static class AdsParametersEvent extends FragmentAccessEvent<MailViewFragment> {
		private final AdvertisingBanner mContent;

		AdsParametersEvent(MailViewFragment fragment, AdvertisingBanner content) {
			super(fragment);
			mContent = content;
		}

		/**
		 * Asks the data manager for ad parameters with this event as the callback; the banner
		 * itself is only shown in onComplete.
		 */
		@Override
		public void access(AccessCallBackHolder holder) throws AccessibilityException {
			getDataManagerOrThrow().submitRequest(new GetAdsParametersCommand(getFragmentOrThrow().getActivity()), this);
		}

		@Override
		public void onComplete(@NonNull MailViewFragment fragment, Command result) {
			super.onComplete(fragment, result);
			// The reply can arrive after the fragment was detached; the banner is shown only while
			// it is still added.
			if (fragment != null && fragment.isAdded()) {
				fragment.showDfpBanner(extractParameters(result.getResult()), mContent);
			}
		}

		/**
		 * Assumes the command result is an AsyncDbHandler.CommonResponse whose item is
		 * AdvertisingParameters; any other shape throws ClassCastException.
		 */
		private <T> AdvertisingParameters extractParameters(T response) {
			return (AdvertisingParameters) ((AsyncDbHandler.CommonResponse) response).getItem();
		}
	}

	private static class SaveAttachmentEvent extends PermissionCheckEvent<MailViewFragment> {
		private static final long serialVersionUID = -7373053558497504154L;

		SaveAttachmentEvent(MailViewFragment fragment) {
			super(fragment);
		}

		/**
		 * The base access runs first, and only then is the folder browser launched. The event is
		 * completed as soon as the activity starts, not when the chosen path comes back under
		 * SAVE_ATTACHMENT.
		 */
		@Override
		public void access(AccessCallBackHolder holder) throws AccessibilityException {
			super.access(holder);
			MailViewFragment fragment = getFragmentOrThrow();
			Intent intent = new Intent(fragment.getActivity(), MailFileBrowserActivity.class);
			intent.putExtra("extra_only_folder", true);
			fragment.startActivityForRequest(intent, RequestCode.SAVE_ATTACHMENT);
			fragment.getActivity().overridePendingTransition(R.anim.open_up_activity, R.anim.close_up_activity);
			onEventComplete();
		}
	}

	private interface SaveTarget {
		void onResult(String path);
	}

	/**
	 * NONE yields a null intent, so callers of perform must handle null.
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
				return handler.createShareIntent(file);
			}
		},
		OPEN {
			@Override
			Intent perform(AttachmentGalleryHandler handler, File file) {
				return handler.createOpenIntent(file);
			}
		},
		;

		abstract Intent perform(AttachmentGalleryHandler handler, File file);
	}

	static class BannerSettings {
		private final boolean enabled;

		/**
		 * hide is unboxed, so a null value throws NullPointerException; enabled is simply its
		 * inverse.
		 */
		BannerSettings(Boolean hide) {
			enabled = !hide;
		}

		public String getPlacement(String defaultPlacement) {
			return "banner";
		}

		public boolean isEnabled() {
			return enabled;
		}

	}

	private class SaveToCloudClickListener implements View.OnClickListener {
		private final Attach attach;

		SaveToCloudClickListener(Attach attach) {
			this.attach = attach;
		}

		@Override
		public void onClick(View view) {
			// A listener built with a null attach ignores clicks.
			if (attach != null) {
				MailViewFragment.this.saveAttachmentToCloud(attach);
			}
		}
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		int archiveActionId = R.id.toolbar_mailview_action_archive;
		// For a fragment that is not visible, nothing below runs and the menu keeps every inflated
		// item.
		if (!isVisible()) {
			return;
		}
		// The message state is refreshed before the header is read to decide which actions to
		// keep.
		messageStateManager.updateState();
		log.d("onPrepareOptionsMenu, " + headerInfo.getSubject());
		long currentFolderId = headerInfo.getFolderId();
		boolean isOutbox = MailBoxFolder.isOutbox(headerInfo.getFolderId());
		// neither spam action is offered in these folders; folder 950 only offers "not spam"
		if (currentFolderId != 500000L && currentFolderId != 500001L && !isOutbox) {
			if (currentFolderId == 950L) {
				menu.removeItem(R.id.toolbar_mailview_action_spam);
			} else {
				menu.removeItem(R.id.toolbar_mailview_action_unspam);
			}
		} else {
			menu.removeItem(R.id.toolbar_mailview_action_spam);
			menu.removeItem(R.id.toolbar_mailview_action_unspam);
		}
		// When archive is offered, one action is pushed into the overflow: archive by default, or
		// delete when the current folder shows archive.
		if (!dataManager.needArchiveAction() || isOutbox) {
			menu.removeItem(R.id.toolbar_mailview_action_archive);
		} else {
			final boolean showArchiveActionInCurrentFolder = dataManager.showArchiveActionInCurrentFolder();
			if (showArchiveActionInCurrentFolder) {
				archiveActionId = R.id.toolbar_mailview_action_delete;
			}
			menu.findItem(archiveActionId).setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
		}
		if (!PrintSupport.isAvailable()) {
			menu.removeItem(R.id.toolbar_mailview_action_print);
			menu.removeItem(R.id.toolbar_mailview_action_save_as_pdf);
		}
		if (!isUnsubscribeAvailable()) {
			menu.removeItem(R.id.toolbar_mailview_action_unsubscribe);
		}
		// Bulk save and share need at least two attachments; with no content yet, or with 0 or 1
		// attachment, both are removed.
		if (hasFewAttachments()) {
			menu.removeItem(R.id.toolbar_mailview_action_save_all_attachments);
			menu.removeItem(R.id.toolbar_mailview_action_share_all_attachments);
		}
		if (!dataManager.isFeatureSupported(MailFeature.REDIRECT_MAIL) || isOutbox) {
			menu.removeItem(R.id.toolbar_mailview_action_redirect);
		}
		if (!dataManager.isFeatureSupported(MailFeature.SAVE_TO_CLOUD)) {
			menu.removeItem(R.id.toolbar_mailview_action_save_to_cloud);
		}
		// The item may already be gone because of the feature check above. With content loaded and
		// 0 attachments it is removed; with 3 attachments the title takes the plural form for 3.
		// Without content the title is left unchanged.
		MenuItem saveToCloudMenuItem = menu.findItem(R.id.toolbar_mailview_action_save_to_cloud);
		if (saveToCloudMenuItem != null) {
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
		// Runs last, so it only touches items that survived the removals above.
		updateMenuItems(menu);
	}

	@NonNull
	public String getMailMessageId() {
		// Returns an empty string rather than null before headerInfo is set, to honour @NonNull.
		return headerInfo == null ? "" : headerInfo.getMailMessageId();
	}

	@Keep
	@NonNull
	public String getAccount() {
		return headerInfo == null ? "" : headerInfo.getAccountName();
	}

	private ToolbarController.Source getActionMode(Activity activity) {
		return AttachMoneyUtils.getAs(activity, ToolbarHost.class).getToolbarSource();
	}

	/**
	 * Until content is loaded the remaining actions stay visible but disabled; ids already removed
	 * from the menu are skipped by setMenuItemEnabled.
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

	private void setMenuItemEnabled(Menu menu, int itemId, boolean enabled) {
		MenuItem item = menu.findItem(itemId);
		if (item != null) {
			item.setEnabled(enabled);
		}
	}

	private boolean hasFewAttachments() {
		return messageContent == null || messageContent.getAttachCount() < 2;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case android.R.id.home:
				// The result is set to canceled before going back, so the caller sees a canceled
				// result from this exit.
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
				submitEvent(new MailActionEvent(this));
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

	private void shareAllAttachments() {
		if (messageContent != null) {
			submitEvent(new ShareAllAttachesEvent(this, collectAttachments(), getHeaderInfo().getMailMessageId(), accountName));
		}
	}

	private void saveAllAttachments() {
		if (messageContent != null) {
			String folder = AppStorage.from(getContext()).getAttachmentsDir().getAbsolutePath();
			submitEvent(new SaveAllAttachesEvent(this, collectAttachments(), getHeaderInfo().getMailMessageId(), accountName, folder));
		}
	}

	/**
	 * The order is fixed: regular attachments, then links, then cloud, then cloud stock
	 * attachments.
	 */
	private Collection<AttachInformation> collectAttachments() {
		Collection<AttachInformation> attaches = new ArrayList<>();
		attaches.addAll(attachments);
		attaches.addAll(attachLinks);
		attaches.addAll(cloudAttaches);
		attaches.addAll(cloudStockAttaches);
		return attaches;
	}

	@Analytics
	private void saveAttachmentsToCloud() {
		// When no attachment has ATTACHMENT disposition, only an info snackbar is shown, worded by
		// the total attach count.
		if (messageContent.getAttachList(Attach.Disposition.ATTACHMENT).isEmpty()) {
			String message = getResources().getQuantityString(R.plurals.save_to_cloud_unsupported_attachments, messageContent.getAttachCount());
			SnackbarBuilder.from(getActivity()).asInfo().text(message).durationLong().show();
		} else {
			// The tag lookup keeps repeated taps from stacking a second cloud dialog.
			SaveToCloudDialog saveAttachToCloudDialog = (SaveToCloudDialog) getFragmentManager().findFragmentByTag("SAVE_ATTACH_TO_CLOUD");
			if (saveAttachToCloudDialog == null) {
				// The controller is told about the selection before the dialog exists, so the
				// SAVE_ATTACHMENTS_TO_CLOUD result can be matched to all attachments.
				saveToCloudController.setAllAttaches();
				saveAttachToCloudDialog = SaveToCloudDialogFactory.create(getResources(), messageContent);
				saveAttachToCloudDialog.setTarget(this, RequestCode.SAVE_ATTACHMENTS_TO_CLOUD);
				// Allowing state loss lets the dialog be added even after state was saved; in that
				// case it may not survive a restore.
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
		eventData.put("Action", String.valueOf("SaveToCloud"));
		// The analytics event is sent only while the fragment is attached to an activity.
		if (!(analyticsContext instanceof NullAnalyticsContext)) {
			AnalyticsTracker.from(analyticsContext).sendEvent("Message_Attach_Action", eventData);
		}
	}

	/**
	 * This shares the dialog tag with the bulk variant, so only one cloud dialog of either kind
	 * can be open. The SAVE_TO_CLOUD request code tells its result apart from the bulk one.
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

	@Override
	public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The start and finish timestamps bracket view creation in the debug log.
		log.d(System.currentTimeMillis() + " onCreateView start");
		View v = inflater.inflate(getLayoutResId(), container, false);
		// The view is tagged with the message id's hash widened to Long, so two ids with equal
		// hashes get the same tag.
		v.setTag(R.id.tag_item_id, Long.valueOf(headerInfo.getMailMessageId().hashCode()));

		// Header views are inflated without a parent; they are attached through setHeader further
		// down.
		attachContainer2 = (ViewGroup) inflater.inflate(R.layout.mailview_header, null);
		bottomView = inflater.inflate(R.layout.mailview_toggle_view, null);

		messageContainer = (MailMessageContainer) v.findViewById(R.id.mailbox_mailmessage_content_view);
		messageContainer.setScrollListener(scrollRegistry);
		messageContainer.setNeedDrawBody(true);
		anchorView = attachContainer2.findViewById(R.id.show_images_layout);
		anchorView.setVisibility(View.GONE);
		anchorView.setOnClickListener(showImagesButtonListener);

		webView = messageContainer.getWebView();
		webView.addJavascriptInterface(new MessageRenderJsBridge(this), "MessageRenderJsBridge");
		webView.addJavascriptInterface(new SubmitHandlerJsBridge(this, getAppContext()), "SubmitHandlerJsBridge");
		// The fragment registers as an action mode listener first, and the activity is added after
		// it only if it implements the interface.
		webView.addActionModeListener(this);
		MailWebView.ActionModeListener listener = getActivity() instanceof MailWebView.ActionModeListener ? (MailWebView.ActionModeListener) getActivity() : null;
		if (listener != null) {
			webView.addActionModeListener(listener);
		}
		webView.setVisibility(View.INVISIBLE);
		setupWebView();

		messageContainer.setHeader(attachContainer2);
		updatePadding(false);

		bottomDivider = attachContainer2.findViewById(R.id.progress_bar);
		bodyView = attachContainer2.findViewById(R.id.retry_block);
		retryView = attachContainer2.findViewById(R.id.retry);
		retryView.setOnClickListener(hideImagesListener);

		accessDeniedBlock = attachContainer2.findViewById(R.id.access_denied_block);
		accessDeniedBlock.findViewById(R.id.enter_password).setOnClickListener(showImagesListener);
		footerView2 = attachContainer2.findViewById(R.id.unable_to_load_message);
		attachCountLabel = (TextView) attachContainer2.findViewById(R.id.mailbox_attach_count_label);
		attachContainer = attachContainer2.findViewById(R.id.mailbox_mailcontent_attachcounter_view);
		subjectView = (TextView) attachContainer2.findViewById(R.id.mailbox_mailmessage_content_theme);
		dateView = (TextView) attachContainer2.findViewById(R.id.mailbox_mailmessage_content_date);
		flaggedButton = (CheckableImageView) attachContainer2.findViewById(R.id.mailbox_mailmessage_content_flagged);
		flaggedButton.setImageDrawable(createFlagIconDrawable(getResources()));
		flaggedButton.setOnClickListener(new PreviousClickListener());
		readButton = (CheckableImageView) attachContainer2.findViewById(R.id.mailbox_mailmessage_content_readed);
		readButton.setImageDrawable(createUnreadIconDrawable(getResources()));
		readButton.setOnClickListener(new NextClickListener());
		toggleButton = (ToggleButton) bottomView.findViewById(R.id.toggle_btn);
		toggleButton.setEnabled(false);
		updateToggleWidth();
		fromToLayout = (LinearLayout) attachContainer2.findViewById(R.id.from_to_layout);
		inflater.inflate(getLayoutResource(), fromToLayout, true);

		adBlock = (ViewGroup) attachContainer2.findViewById(R.id.read_msg_ad_block);

		// This is called only after every header view above has been looked up.
		bindHeaderInfo(headerInfo, false);

		recyclerView = (RecyclerView) attachContainer2.findViewById(R.id.attachments_gallery);
		LinearLayoutManager manager = new LinearLayoutManager(getActivity());
		manager.setOrientation(LinearLayoutManager.HORIZONTAL);
		recyclerView.setLayoutManager(manager);

		if (isLoaderActive()) {
			startLoader();
		}

		log.d(System.currentTimeMillis() + " onCreateView finish");

		// The state moves forward only from INITIALIZATION_STARTED, so recreating the view does
		// not apply INITIALIZATION_FINISHED again.
		if (state == State.INITIALIZATION_STARTED) {
			applyState(State.INITIALIZATION_FINISHED);
		}
		adSlotHost = new BannerPresenter<>(getActivity(), this);
		scrollRegistry.register(ScrollRegistry.Position.MESSAGE_SHOWED, new ScrollUpdateListener());
		initDfpContainer();

		return v;
	}
}
