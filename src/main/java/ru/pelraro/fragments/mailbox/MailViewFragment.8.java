package ru.pelraro.fragments.mailbox;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.RectF;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.nobu_games.android.view.web.MailMessageContainer;
import com.nobu_games.android.view.web.MailWebView;
import com.nobu_games.android.view.web.ScrollRegistry;
import com.xiaofeng.flowlayoutmanager.FlowLayoutManager;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import park.hotm.email.app.R;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.analytics.NullAnalyticsContext;
import ru.pelraro.fragments.AbstractWebViewHandlerFragment;
import ru.pelraro.fragments.adapter.AdItemHolder;
import ru.pelraro.fragments.adapter.AdPlacementCallback;
import ru.pelraro.fragments.adapter.AdViewHolderCallback;
import ru.pelraro.fragments.adapter.AdapterEventHelper;
import ru.pelraro.fragments.adapter.AttachmentsAdapter;
import ru.pelraro.fragments.adapter.ContentAdapter;
import ru.pelraro.fragments.adapter.ReadEmailAdAdapter;
import ru.pelraro.fragments.adapter.SmartReplySpacingDecoration;
import ru.pelraro.fragments.view.AbstractMailsItemView;
import ru.pelraro.fragments.view.BubblePopupWindow;
import ru.pelraro.fragments.view.MailsBannerView;
import ru.pelraro.fragments.view.SmartReplyView;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.database.CommandStatus;
import ru.pelraro.mailbox.cmd.database.GetAdsParametersCommand;
import ru.pelraro.mailbox.cmd.database.SelectAttachMoneyByMessageContent;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.AdsManager;
import ru.pelraro.mailbox.content.AdsProvider;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.AdvertisingParameters;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.AttachMoney;
import ru.pelraro.mailbox.content.BannersContent;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.ui.MailFileBrowserActivity;
import ru.pelraro.ui.MailViewHost;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.ui.attachmentsgallery.AttachmentGalleryHandler;
import ru.pelraro.ui.writemail.WriteActivity;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.print.PrintHelper;
import ru.pelraro.utils.address.AddressItem;

@SuppressLint("ValidFragment")
@LogConfig(logLevel = Level.D, logTag = "MailViewFragment")
public class MailViewFragment extends AbstractWebViewHandlerFragment
		implements LoaderManager.LoaderCallbacks, MailWebView.ActionModeListener, AdapterEventHelper.Listener,
		AttachmentsAdapter.OnItemActionListener, MailFooterState.Listener, MailFooterCallback,
		MailFooterSource.Listener, BannerPresenter.Callbacks, MailViewActions, MailViewCallbacks, MailContentCallback,
		BubblePopupWindow.Listener {

	private View bodyView;
	private boolean mVisibleToast;

	private TextView subjectView;

	@Nullable
	private MailMessageContent messageContent;

	private PrintHelper printHelper;
	@Nullable
	private AnalyticsEventListener analyticsListener;

	private State state = State.INITIALIZATION_STARTED;

	@Nullable
	private BannersContent bannersContent;

	private BannerContainer adContainer;

	private ContentAdapter attachPresenter2;

	private BannerPresenter<AdSlot> adSlotHost;

	private View footerView;

	private View headerView;

	private View toolbarView;

	private ScrollRegistry scrollRegistry = new ScrollRegistry();

	/**
	 * Submits AppendScriptsCommand for the message HTML, then fills the WebView with the result
	 * together with the message content, images, unsubscribe state and ads.
	 */
	private static class MailHtmlLoadEvent extends FragmentAccessEvent<MailViewFragment> {

		private final String mHtml;

		protected MailHtmlLoadEvent(@NonNull MailViewFragment object, @NonNull String html) {
			super(object);
			mHtml = html;
		}

		@Override
		public void access(AccessCallBackHolder holder) throws AccessibilityException {
			AppendScriptsCommand cmd = new AppendScriptsCommand(getFragmentOrThrow().getAppContext(), mHtml);
			getDataManagerOrThrow().submitRequest(cmd, this);
		}

		@Override
		public void onComplete(@NonNull MailViewFragment object, Command cmd) {
			super.onComplete(object, cmd);
			// The command completes asynchronously, so by now the fragment may be detached or the
			// WebView gone. Nothing is touched in that case.
			if (object.isWebViewUnavailable()) {
				return;
			}
			log.d("Setting message content to the WebView");
			// Cache and back/forward history are cleared before the new content is loaded. The tag
			// records which message the WebView now holds.
			object.webView.clearCache(true);
			object.webView.clearHistory();
			object.webView.setTag(object.headerInfo.getMailMessageId());
			object.loadMessageContent(object.webView, object.messageContent,
					new MessageContentLoadedCallback(object.messageContent));
			object.showImagesIfNeeded();
			if (object.shouldShowSmartReply()) {
				object.logSmartReplyOpened();
			}
			// The HTML returned by AppendScriptsCommand is loaded after the message content and
			// image handling.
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
			// Banners are requested only once the message is shown. The sender is empty when there
			// is no message content.
			object.submitAccessEvent(new BannersLoadEvent(object, from));
		}
	}

	private static class SaveAttachmentEvent extends PermissionCheckEvent<MailViewFragment> {

		private static final long serialVersionUID = -7373053558497504154L;

		SaveAttachmentEvent(final MailViewFragment object) {
			super(object);
		}

		@Override
		public void access(final AccessCallBackHolder holder) throws AccessibilityException {
			super.access(holder);
			final MailViewFragment fragment = getFragmentOrThrow();
			final Intent intent = new Intent(fragment.getActivity(), MailFileBrowserActivity.class);
			intent.putExtra("extra_only_folder", true);
			// The result returns under RequestCode.SAVE_ATTACHMENT. The event completes as soon as
			// the browser is started, not when a result arrives.
			fragment.startActivityForRequest(intent, RequestCode.SAVE_ATTACHMENT);
			fragment.getActivity().overridePendingTransition(R.anim.open_up_activity, R.anim.close_up_activity);
			onEventComplete();
		}
	}

	protected void applyState(State newState) {
		log.d("Apply state " + newState + " this = " + MailViewFragment.this);
		// The field is set before apply runs, so the new state is already current inside apply.
		state = newState;
		newState.apply(this);
	}

	/**
	 * NONE yields a null Intent, so callers must handle null.
	 */
	private enum AttachAction {
		NONE {
			@Override
			Intent perform(final AttachmentGalleryHandler handler, final File file) {
				return null;
			}
		},
		SHARE {
			@Override
			Intent perform(final AttachmentGalleryHandler handler, final File file) {
				return handler.shareFile(file);
			}
		},
		OPEN {
			@Override
			Intent perform(final AttachmentGalleryHandler handler, final File file) {
				return handler.openFile(file);
			}
		};

		abstract Intent perform(final AttachmentGalleryHandler handler, final File file);
	}

	public long getFolderId() {
		return getHeaderInfo2().getFolderId();
	}

	private Map<String, String> buildAnalyticsParams() {
		Map<String, String> result = new HashMap<String, String>();
		result.put("message_id", headerInfo.getMailMessageId());
		return result;
	}

	private void applyPendingState2(State pendingState) {
		// The current state decides how the pending state is handled.
		state.applyPendingState(this, pendingState);
	}

	@Analytics
	private void reportBannerView() {
		// Without a top banner, or when the ads manager rejects it for the read screen, the ad
		// block is hidden. isBannerVisible below reads the ad block visibility after this step.
		if (topBanner != null && shouldShowAds2(topBanner)) {
			loadBanner(topBanner, new TopAdCallbacks());
		} else {
			adBlock.setVisibility(View.GONE);
		}
		// When the fragment is not added, a NullAnalyticsContext is used and the instanceof check
		// below skips tracking.
		ContextWrapper context = isAdded() ? getActivity() : new NullAnalyticsContext();
		Map<String, String> params = new LinkedHashMap<String, String>();
		BannerSettings bannerSettings = new BannerSettings(isBannerVisible());
		params.put("type", String.valueOf(bannerSettings.getPlacement("banner")));
		boolean succeeded = bannerSettings.isEnabled();
		if (!(context instanceof NullAnalyticsContext)) {
			// The view event is tracked only when the banner settings report not enabled.
			if (!succeeded) {
				AnalyticsTracker.get(context).track("ads_readmsg_View", params);
			}
		}
	}

	private void showBottomAd() {
		if (bannersContent != null && shouldShowAds2(bannersContent)) {
			loadBanner(bannersContent, new BottomAdCallbacks());
		}
	}

	// Reserved space below the ads: the reply button and its margins plus the bottom padding.
	private int getAdsHeight() {
		// For example, 56 + 2 × 16 + 8 = 96 pixels. The margin is counted twice.
		return getResources().getDimensionPixelSize(R.dimen.fab_size_normal)
				+ getResources().getDimensionPixelSize(R.dimen.reply_menu_margin) * 2
				+ getResources().getDimensionPixelSize(R.dimen.ads_in_letter_bottom_padding);
	}

	private void visitAdsScreen() {
		dataManager.getAdsManager().visitScreen(AdsManager.Screen.READ_EMAIL);
	}

	private boolean shouldShowAds2(BannersContent content) {
		return dataManager.getAdsManager().shouldShowAds(AdsManager.Screen.READ_EMAIL, content);
	}

	// Only the first banner of the content is loaded.
	private void loadBanner(BannersContent bannersContent, ReadEmailAdAdapter.Callbacks callbacks) {
		// An empty banner list starts nothing.
		for (AdvertisingBanner content : bannersContent.getBanners()) {
			TopAdPlacement.createScrollRestoreRunner(getActivity(), content, callbacks, bannersContent.getLocation()).start();
			break;
		}
	}

	private void onAttachMoneyLoaded(Collection<AttachMoney> moneyAttaches) {
		setMoneyAttaches(moneyAttaches);
		updateAttachList();
	}

	/**
	 * Loads money attachments for the given id and shows at most one of them.
	 */
	private static class AttachMoneyLoadEvent extends FragmentAccessEvent<MailViewFragment> {

		private static final long serialVersionUID = -6897607395798989237L;

		private final Integer mId;

		protected AttachMoneyLoadEvent(MailViewFragment object, Integer id) {
			super(object);
			mId = id;
		}

		@Override
		public void access(AccessCallBackHolder holder) throws AccessibilityException {
			SelectAttachMoneyByMessageContent cmd = new SelectAttachMoneyByMessageContent(getAppContextOrThrow(), mId);
			getDataManagerOrThrow().submitRequest(cmd, this);
		}

		@Override
		public void onComplete(@NonNull MailViewFragment object, Command cmd) {
			if (CommandStatus.statusOK(cmd.getResult())) {
				List<AttachMoney> attaches = ((AsyncDbHandler.CommonResponse) cmd.getResult()).getList();
				if (attaches != null && !attaches.isEmpty()) {
					// Only the first money attach is used. A failed status, a null list or an
					// empty list leaves the attach list unchanged.
					object.onAttachMoneyLoaded(Collections.singletonList(attaches.get(0)));
				}
			}
		}
	}

	private Boolean isBannerVisible() {
		// False when the fragment is detached, since getActiveFragment then returns null.
		return isActiveFragment() && adBlock.getVisibility() == View.VISIBLE;
	}

	Pair<Boolean, String> getSettingsPair() {
		// Pairs restoredFromState with the string form of the current ads settings.
		return new Pair<Boolean, String>(restoredFromState, getAdsSettings().toString());
	}

	ReadMailSettings.AdsSettings getAdsSettings() {
		return ReadMailSettings.AdsSettings.from(PreferenceManager.getDefaultSharedPreferences(getAppContext()));
	}

	enum AdSlot implements AdDelegate.Slot {
		SMART_REPLY,
		CARD,
		DFP_AD_BAR,
		BOTTOM_AD_BAR,
		/**
		 * BLANK_FRAME uses an empty delegate. Every other slot uses AdDelegate.Default.
		 */
		BLANK_FRAME(new AdDelegate.Empty()),
		;

		@NonNull
		private final AdDelegate mDelegate;

		AdSlot(@NonNull AdDelegate delegate) {
			mDelegate = delegate;
		}

		AdSlot() {
			this(new AdDelegate.Default());
		}

		@NonNull
		@Override
		public AdDelegate getDelegate() {
			return mDelegate;
		}
	}

	/**
	 * Requests advertising parameters, then shows the DFP banner with them.
	 */
	private static class AdsParametersEvent extends FragmentAccessEvent<MailViewFragment> {

		private final AdvertisingBanner mContent;

		AdsParametersEvent(MailViewFragment object, AdvertisingBanner bannerContent) {
			super(object);
			mContent = bannerContent;
		}

		@Override
		public void access(AccessCallBackHolder holder) throws AccessibilityException {
			getDataManagerOrThrow().submitRequest(new GetAdsParametersCommand(getFragmentOrThrow().getActivity()), this);
		}

		@Override
		public void onComplete(@NonNull MailViewFragment fragment, Command cmd) {
			super.onComplete(fragment, cmd);
			// The parameters arrive asynchronously, so the banner is shown only while the fragment
			// is still added.
			if (fragment != null && fragment.isAdded()) {
				Object response = cmd.getResult();
				AdvertisingParameters result = extractParameters(response);
				fragment.showDfpBanner(result, mContent);
			}
		}

		private <T> AdvertisingParameters extractParameters(T response) {
			// The response must be a CommonResponse whose item is AdvertisingParameters, or these
			// casts throw ClassCastException.
			return (AdvertisingParameters) ((AsyncDbHandler.CommonResponse) response).getItem();
		}
	}

	/**
	 * Holds a PublisherAdView placed inside a container inflated from google_dfp_banner_container.
	 */
	private static class BannerContainer {
		@NonNull
		private final PublisherAdView publisherAdView;

		@NonNull
		private final ViewGroup container;

		BannerContainer(@NonNull Context context, @NonNull PublisherAdView adView) {
			publisherAdView = adView;
			container = (ViewGroup) LayoutInflater.from(context)
					.inflate(R.layout.google_dfp_banner_container, null);
			layoutAdView();
		}

		private void layoutAdView() {
			FrameLayout.LayoutParams adsParams =
					new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
			publisherAdView.setLayoutParams(adsParams);
			container.addView(publisherAdView);
		}

		ViewGroup getContainer() {
			return container;
		}

		PublisherAdView getAdView() {
			return publisherAdView;
		}
	}

	private class AttachClickListener implements View.OnClickListener {

		private final Attach attach;

		AttachClickListener(Attach attach) {
			this.attach = attach;
		}

		@Override
		public void onClick(View v) {
			// A click with no attachment does nothing.
			if (attach != null) {
				saveAttachmentToCloud(attach);
			}
		}
	}

	private class AttachLongClickListener implements View.OnLongClickListener {

		private final AddressItem item;

		private AttachLongClickListener(AddressItem item) {
			this.item = item;
		}

		@Override
		public boolean onLongClick(View v) {
			showBubblePopup(v, item);
			// Returning true consumes the long press, so no click is delivered for it.
			return true;
		}
	}

	private class AttachClickListener2 implements View.OnClickListener {

		private final AddressItem item;

		private AttachClickListener2(AddressItem item) {
			this.item = item;
		}

		@Override
		public void onClick(View v) {
			addContact(item);
		}
	}

	private View createSmartReplyView(List<String> suggestions) {
		View smartReplyContainer = getLayoutInflater(null).inflate(R.layout.smart_reply_view, null);
		SmartReplyView smartReplyView = (SmartReplyView) smartReplyContainer.findViewById(R.id.smart_reply_recycler_view);
		FlowLayoutManager layoutManager = new FlowLayoutManager();
		// Auto-measure lets the RecyclerView measure itself to wrap its suggestions.
		layoutManager.setAutoMeasureEnabled(true);
		smartReplyView.setLayoutManager(layoutManager);
		smartReplyView.setAdapter(new AdapterEventHelper(suggestions, this));
		int horizontalSpacing = getResources().getDimensionPixelOffset(R.dimen.smart_reply_items_horizontal_offset);
		int verticalSpacing = getResources().getDimensionPixelOffset(R.dimen.smart_reply_items_vertical_offset);
		smartReplyView.addItemDecoration(new SmartReplySpacingDecoration(horizontalSpacing, verticalSpacing));
		return smartReplyContainer;
	}

	@Override
	@Analytics
	public void onSmartReplyClick(String suggestionText) {
		SmartReplyFragmentParams params = buildSmartReplyParams(true);
		NewMailParameters newMailParams = new NewMailParameters.Builder()
				.setHeaderInfo(getHeaderInfo2())
				.setText(suggestionText)
				.build();
		Intent replyIntent = WriteActivity.createIntentForAction(getString(R.string.action_reply));
		// Smart replies open as reply-all, with the suggestion as the text.
		replyIntent.putExtra("reply_all", true);
		replyIntent.putExtra("extra_smart_reply_params", (Parcelable) params);
		replyIntent.putExtra("extra_new_mail_params", (Parcelable) newMailParams);
		startActivity(replyIntent);
		// Tracking happens after the writer is started, and only while the fragment is added.
		ContextWrapper context = isAdded() ? getActivity() : new NullAnalyticsContext();
		Map<String, String> params2 = new LinkedHashMap<String, String>();
		if (!(context instanceof NullAnalyticsContext)) {
			AnalyticsTracker.get(context).track("MessageView_SmartReplyClicked_Action", params2);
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

	private static class ScrollListener implements ScrollRegistry.OnScrollListener {

		@NonNull
		private ContentAdapter.Listener listener;

		ScrollListener(@NonNull ContentAdapter.Listener listener) {
			this.listener = listener;
		}

		@Override
		public ScrollRegistry.ListenerState onScrolled(MailMessageContainer view, int x, int y) {
			listener.onContentScrolled();
			// Returning LISTENING keeps this listener registered for further scrolls.
			return ScrollRegistry.ListenerState.LISTENING;
		}
	}

	private class ScrollUpdateListener implements ScrollRegistry.OnScrollListener {

		@Override
		public ScrollRegistry.ListenerState onScrolled(MailMessageContainer view, int lastX, int lastY) {
			if (analyticsListener != null) {
				// The absolute position adds the container's scroll offset to the reported y. For
				// example, an offset of 1200 and a y of 300 give 1500, which is reported against
				// the view's maximum scroll.
				int posY = messageContainer.getScrollContainerY() + lastY;
				int maxScroll = view.getMaxScrollContainerY();
				sendScrollEvents(posY, maxScroll);
			}
			return ScrollRegistry.ListenerState.LISTENING;
		}
	}

	private void initDfpContainer() {
		adContainer = new BannerContainer(getActivity(), new PublisherAdView(getActivity()));
	}

	private void showMessageBanner(BannersContent bannersContent) {
		AdvertisingBanner banner = findDfpBanner(bannersContent);
		if (banner != null) {
			submitAccessEvent(new AdsParametersEvent(this, banner));
		}
	}

	private AdvertisingBanner findDfpBanner(BannersContent bannersContent) {
		// Only banners for the MESSAGE location are searched. Any other location yields null, and
		// no parameters request is made.
		if (bannersContent.getLocation() != Advertising.Location.MESSAGE) {
			return null;
		}
		for (AdvertisingBanner content : bannersContent.getBanners()) {
			// moveToNext advances the banner's provider position, so a returned banner is left on
			// its DFP provider. showDfpBanner reads that provider through getCurrentProvider.
			while (content.moveToNext()) {
				if (content.getCurrentProvider().getType() == AdsProvider.Type.GOOGLE_DFP) {
					return content;
				}
			}
		}
		return null;
	}

	private void showDfpBanner(AdvertisingParameters parameters, AdvertisingBanner banner) {
		// The binder is created only once. While attachPresenter2 is set, later calls keep the
		// first banner and ignore the new parameters.
		if (!hasBannerBinder()) {
			adSlotHost.bind(adContainer.getContainer(), AdSlot.DFP_AD_BAR);
			attachPresenter2 = banner.getCurrentProvider().getType().getBinderFactory()
					.createReadEmailBannerBinder(getContext(), banner);
			attachPresenter2.setParameters(parameters);
			attachPresenter2.setBinding(ContentAdapter.Builder.create(adContainer.getAdView()).withSlot(adSlotHost));
			// Scrolls at the ITALIA_AD position are forwarded to the binder's scroll listener.
			scrollRegistry.register(ScrollRegistry.Position.ITALIA_AD, new ScrollListener(attachPresenter2.getScrollListener()));
			adSlotHost.setHeight(getAdsHeight());
		}
	}

	private boolean hasBannerBinder() {
		return attachPresenter2 != null;
	}

	private MailFooterState resolveFooterState() {
		// Unsubscribe takes precedence over adding a contact. DISABLED applies only when neither
		// is available.
		return isUnsubscribeAvailable() ? MailFooterState.UNSUBSCRIBE : canAddContact() ? MailFooterState.ADD_CONTACT :
				MailFooterState.DISABLED;
	}

	private boolean isWebViewUnavailable() {
		return !isAdded() || webView == null;
	}

	private boolean isActiveFragment() {
		return getActiveFragment() == this;
	}

	private MailViewFragment getActiveFragment() {
		// The host activity must implement MailViewHost, or this cast throws.
		return isAdded() ? ((MailViewHost) getActivity()).getActiveMailViewFragment() : null;
	}

	private class AdBannerHolder extends BannerAdapterBase {

		AdBannerHolder(Context context, Advertising.Location location, AdPlacementCallback callback) {
			super(context, location, callback);
		}

		@Override
		void updateItemRect(AdItemHolder.BannerViewHolder holder, RectF rect) {
			adSlotHost.updateItemRect(holder.itemView, rect);
		}
	}

	private class TopAdCallbacks implements ReadEmailAdAdapter.Callbacks {

		@Override
		public AdViewHolderCallback<AdItemHolder.BannerViewHolder> getHolderCallback() {
			return new AdViewHolderCallback<AdItemHolder.BannerViewHolder>() {
				@Override
				public void onBind(AdItemHolder.BannerViewHolder holder) {
					bindTopAdHolder(holder);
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
			// Clearing first keeps a single banner in the ad block. It is made visible again
			// because reportBannerView may have hidden it.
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
					bindBottomAdHolder(holder, Advertising.Location.MESSAGEBELOW);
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
			// Default banners get their divider on top, and the three big banner types get a
			// transparent background. Other types are left as they are.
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
			// The bottom banner view is bound to the BOTTOM_AD_BAR slot, then the slot height is
			// set to the reserved space.
			adSlotHost.bind(holder.view, AdSlot.BOTTOM_AD_BAR);
			adSlotHost.setHeight(getAdsHeight());
		}

		@Override
		public void onBannerRemoved() {
			adSlotHost.release(AdSlot.BOTTOM_AD_BAR);
		}
	}

	/**
	 * Places the top ad so its bottom edge follows the bottom of attachContainer2.
	 */
	private class TopAdPlacement extends BannerAdapterBase {

		TopAdPlacement(Context context, Advertising.Location location, AdPlacementCallback callback) {
			super(context, location, callback);
		}

		@Override
		void updateItemRect(final AdItemHolder.BannerViewHolder holder, RectF rect) {
			final int contentHeight = messageContainer.getHeight();
			// The rect is as tall as the holder's item view and ends at the bottom of
			// attachContainer2, with both edges clamped to 0..contentHeight. For example, a bottom
			// of 900, an item height of 250 and a content height of 800 give a top of 650 and a
			// bottom of 800. With a bottom of 100, the top clamps to 0.
			rect.set(attachContainer2.getLeft(),
					Math.max(0, Math.min(attachContainer2.getBottom() - holder.itemView.getHeight(), contentHeight)),
					attachContainer2.getRight(),
					Math.max(0, Math.min(attachContainer2.getBottom(), contentHeight)));
		}
	}

}
