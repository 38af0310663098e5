/*
 * Shows one mail message in a web view, with ad banners placed around it and actions for saving
 * and opening attachments. The nested helpers work on the fragment's shared fields, mainly
 * `webView`, `messageContainer`, `messageContent`, `adSlotController`, `adContainer2` and
 * `scrollRegistry`. Background work is wrapped in access events passed to `getAccessProcessor()`;
 * each event runs a data-manager call and then calls back into the fragment. AMP content is
 * handled by a two-step chain: `AmpCompletionEvent` prepares resources and then posts
 * `AmpScriptsLoadEvent`, which loads `iframe.html`, installs the JavaScript bridges and renders
 * the page. Banner hosts, visibility trackers and scroll listeners connect ad views to the message
 * scroll.
 */
package ru.pelraro.ui.fragments.mailbox;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.RectF;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.widget.FrameLayout;
import android.widget.TextView;
import androidx.appcompat.app.ActionBar;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.loader.app.LoaderManager;

import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.nobu_games.android.view.web.MailMessageContainer;
import com.nobu_games.android.view.web.MailWebView;
import com.nobu_games.android.view.web.ScrollRegistry;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import park.hotm.email.app.R;
import ru.pelraro.analytics.LogEvaluator;
import ru.pelraro.analytics.MailAppDependencies;
import ru.pelraro.config.Configuration;
import ru.pelraro.data.cmd.database.BannersAdvertisingContentInfo;
import ru.pelraro.data.entities.AdLocation;
import ru.pelraro.data.entities.AdvertisingBanner;
import ru.pelraro.data.entities.AdvertisingParameters;
import ru.pelraro.data.entities.Attach;
import ru.pelraro.data.entities.AttachMoney;
import ru.pelraro.data.entities.BannersContent;
import ru.pelraro.data.entities.MailMessageContent;
import ru.pelraro.googlepay.ui.bottomsheet.paymentmethod.PaymentMethodListener;
import ru.pelraro.googlepay.ui.bottomsheet.totalprice.TotalPriceListener;
import ru.pelraro.logic.content.AccessVisitor;
import ru.pelraro.logic.content.AccessibilityException;
import ru.pelraro.logic.content.AdsManager;
import ru.pelraro.logic.content.AdvertisingContent;
import ru.pelraro.logic.content.AttachInformation;
import ru.pelraro.logic.content.BannerItem;
import ru.pelraro.logic.content.EmptyCallHandler;
import ru.pelraro.logic.content.FragmentAccessEvent;
import ru.pelraro.logic.content.callbacks.AdvertisingParametersCallback;
import ru.pelraro.logic.content.callbacks.CompletionCallback;
import ru.pelraro.logic.content.callbacks.FilesLoadedCallback;
import ru.pelraro.logic.content.callbacks.HtmlCallback;
import ru.pelraro.logic.event.LoadHeaderInfoEvent;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.ui.attachmentsgallery.AttachIntentFactory;
import ru.pelraro.ui.attachmentsgallery.AttachIntents;
import ru.pelraro.ui.datepicker.DatePickerFragment;
import ru.pelraro.ui.fragments.AbstractWebViewHandlerFragment;
import ru.pelraro.ui.fragments.adapter.AdsBlockAdapter;
import ru.pelraro.ui.fragments.adapter.BannerHolderAction;
import ru.pelraro.ui.fragments.adapter.BannerShowListener;
import ru.pelraro.ui.fragments.adapter.BannersAdapter;
import ru.pelraro.ui.fragments.adapter.MessageHeaderAdapter;
import ru.pelraro.ui.fragments.adapter.ReadEmailAdAdapter;
import ru.pelraro.ui.fragments.mailbox.fastreply.FastReplyController;
import ru.pelraro.ui.fragments.mailbox.plates.MailPlate;
import ru.pelraro.ui.fragments.mailbox.plates.moneta.MonetaPlate;
import ru.pelraro.ui.fragments.mailbox.plates.receipt.ReceiptPlate;
import ru.pelraro.ui.fragments.mailbox.promodialog.PromoDialog;
import ru.pelraro.ui.fragments.mailbox.webactions.ActionHandler;
import ru.pelraro.ui.fragments.mailbox.webactions.BannerHandler;
import ru.pelraro.ui.fragments.mailbox.webactions.ClickHandler;
import ru.pelraro.ui.fragments.mailbox.webactions.ContentHandler;
import ru.pelraro.ui.fragments.mailbox.webactions.DateHandler;
import ru.pelraro.ui.fragments.mailbox.webactions.FormHandler;
import ru.pelraro.ui.fragments.mailbox.webactions.ImageHandler;
import ru.pelraro.ui.fragments.mailbox.webactions.ScrollHandler;
import ru.pelraro.ui.fragments.view.AbstractMailsItemView;
import ru.pelraro.ui.fragments.view.FooterItem;
import ru.pelraro.ui.fragments.view.MailsBannerView;
import ru.pelraro.ui.fragments.view.MessageHeaderView;
import ru.pelraro.ui.fragments.view.toolbar.behavior.ToolbarScrollBehavior;
import ru.pelraro.ui.readmail.ReadMailController;
import ru.pelraro.ui.webview.WebEventsInterface;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "MailViewFragment")
@SuppressLint("ValidFragment")
public class MailViewFragment extends AbstractWebViewHandlerFragment implements MessageHeaderAdapter.Listener, MailWebView.ActionModeListener,
		MessageHeaderView.OnHeaderActionListener, LoaderManager.LoaderCallbacks<String>, MessageContentListener, MailFooterState.Listener,
		MessageViewCallbacks, MessageActionsListener, SlotsController.Listener, FastReplyController.Listener, ReadMessageHost,
		LoadHeaderInfoEvent.Callback, ScrollHandler.Listener, ClickHandler.Listener, ContentHandler.Listener, ActionHandler.Listener,
		DateHandler.Listener, FormHandler.Listener, ImageHandler.Listener, BannerHandler.Listener, DatePickerFragment.OnDateSelectedListener,
		WebEventsInterface.Listener, AmpBridge.Listener, AdapterUpdater.Listener, PromoDialog.Listener, ContentLoadListener,
		MailPlate.PlateListener, MailPlate.PlateActionListener, ReceiptPlate.Listener, MonetaPlate.Listener, AttachIntents.Listener,
		PaymentMethodListener, TotalPriceListener {

	/**
	 * Container whose left, right and bottom edges define the top banner's rectangle in
	 * `TopBannerPositioner`.
	 */
	private ViewGroup contentContainer;
	private AdsBlockAdapter adsBlockAdapter;
	/**
	 * Ad slots keyed by `AdPlacement`; the bottom banner is shown in and hidden from
	 * `BOTTOM_AD_BAR` through this controller.
	 */
	private SlotsController<AdPlacement> adSlotController;
	/**
	 * Used as the sender passed to `AmpBridge` when no message content is loaded, and passed along
	 * when saving an attachment.
	 */
	private String accountName;
	private boolean contentLoaded;
	private boolean imagesShown;
	private MailPlate attachPlate;
	private AdapterUpdater adapterUpdater;
	private ToolbarScrollBehavior toolbarScrollBehavior;
	private ViewGroup headerContainer;
	private View progressView;
	private ReadMailController readMailController;
	private View errorView;
	/**
	 * While this is null, `MessageScrollListener` sends no scroll analytics.
	 */
	private AnalyticsEventListener analyticsListener;
	/**
	 * Top banner host; `TopBannerCallback.showBanner` clears it before adding, so it holds at most
	 * one banner view.
	 */
	private ViewGroup adContainer2;
	private MailImageLoader imageLoader;
	private TextView titleView;
	private MailMessageContainer messageContainer;
	private MailWebView webView;
	/**
	 * May be null; the AMP and palette callbacks check for that before reading from it.
	 */
	private MailMessageContent messageContent;
	private int scrollOffset;
	/**
	 * One shared listener whose target is replaced by each call to `setUrl` or `setAttach`.
	 */
	private final AttachClickListener attachClickListener = new AttachClickListener();
	private Collection<AttachMoney> moneyAttaches = new ArrayList<>();
	/**
	 * Shared registry where the top and bottom banner trackers are registered under their own
	 * positions.
	 */
	private ScrollRegistry scrollRegistry = new ScrollRegistry();
	private boolean adsShown = false;
	private boolean ampShown = false;

	private class PlateClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			showCategoryChange(Configuration.CategoryChangeBehavior.ViewType.PLATE);
		}
	}

	/**
	 * Receives the destination URI chosen for one attachment and posts a save event. That event
	 * reads `messageContent.getId()`, so message content must be set when the URI arrives.
	 */
	private class AttachInformationTarget implements AttachUriListener {

		private final AttachInformation information;

		AttachInformationTarget(AttachInformation information) {
			this.information = information;
		}

		@Override
		public void onUriPicked(Uri uri) {
			getAccessProcessor().process(new SaveAttachEvent(MailViewFragment.this, information,
					messageContent.getId(), accountName, uri));
		}
	}

	/**
	 * Maps an attachment action to an intent built by the factory; `NONE` yields null instead of
	 * an intent.
	 */
	private enum AttachAction {
		NONE {
			@Override
			Intent perform(AttachIntentFactory intentFactory, Uri uri) {
				return null;
			}
		},
		SHARE {
			@Override
			Intent perform(AttachIntentFactory intentFactory, Uri uri) {
				return intentFactory.createShareIntent(uri);
			}
		},
		OPEN {
			@Override
			Intent perform(AttachIntentFactory intentFactory, Uri uri) {
				return intentFactory.createOpenIntent(uri);
			}
		};

		abstract Intent perform(AttachIntentFactory intentFactory, Uri uri);
	}

	/**
	 * Log evaluator whose result is fixed by the pair: `evaluate` ignores its argument and returns
	 * `second`. When `first` is true, the first `evaluate` call sets a flag that never resets, so
	 * `abort` reports true from then on. Example: with `Pair(true, "x")`, `evaluate("anything")`
	 * returns `"x"` and `abort()` becomes true.
	 */
	static class AbortableLogEvaluator implements LogEvaluator<String> {

		private boolean aborted;
		private Pair<Boolean, String> conditionPair;

		public AbortableLogEvaluator(Pair<Boolean, String> conditionPair) {
			this.conditionPair = conditionPair;
		}

		@Override
		public String evaluate(String param) {
			if (conditionPair.first) {
				aborted = true;
			}
			return conditionPair.second;
		}

		@Override
		public boolean abort() {
			return aborted;
		}
	}

	/**
	 * Does nothing on click until a target has been set. A target that carries an attach opens the
	 * single-attachment save dialog; a URL-only target opens the dialog for saving all
	 * attachments.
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
			if (actionTarget != null) {
				String url = actionTarget.getUrl();
				Attach attach = actionTarget.getAttach();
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
	 * Records the contact tap before opening the footer item, so the tap is counted even if
	 * opening fails later.
	 */
	private class ContactClickListener implements View.OnClickListener {
		private final FooterItem footerItem;

		@Override
		public void onClick(View view) {
			trackContactTap();
			openFooterItem(footerItem);
		}

		private ContactClickListener(FooterItem footerItem) {
			this.footerItem = footerItem;
		}
	}

	/**
	 * Slot identifiers for `adSlotController`; `BLANK_FRAME` uses a `Blank` delegate, and the
	 * other four constants get a `Regular` delegate through the no-argument constructor.
	 */
	enum AdPlacement implements SlotDelegate.Provider {
		SMART_REPLY, CARD, DFP_AD_BAR, BOTTOM_AD_BAR, BLANK_FRAME(new SlotDelegate.Blank());

		private final SlotDelegate mDelegate;

		AdPlacement(SlotDelegate delegate) {
			mDelegate = delegate;
		}

		AdPlacement() {
			this(new SlotDelegate.Regular());
		}

		@Override
		public SlotDelegate getDelegate() {
			return mDelegate;
		}

	}

	/**
	 * Wraps a publisher ad view in a container inflated from its own layout; the ad is already
	 * inside that container by the time the constructor returns.
	 */
	private static class DfpBannerHolder {
		private final PublisherAdView adView;
		private final ViewGroup container;

		DfpBannerHolder(Context context, PublisherAdView adView) {
			this.adView = adView;
			// Inflating with a null parent drops any layout params on the layout's root; the
			// caller is responsible for giving the container its place.
			container = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.google_dfp_banner_container, null);
			addBannerToContainer();
		}

		private void addBannerToContainer() {
			// Full width, height wrapped to the ad's content.
			adView.setLayoutParams(new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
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
	 * Bottom banner host that uses the `BOTTOM_AD_BAR` slot rather than a fixed container. The
	 * constructor reads a resource through the fragment, so the fragment must be attached when
	 * this is created.
	 */
	private class BottomBannerCallback implements ReadEmailAdAdapter.BannerHost {
		private final int verticalPadding;

		BottomBannerCallback() {
			verticalPadding = getResources().getDimensionPixelSize(R.dimen.bottom_banner_vertical_padding);
		}

		@Override
		public void removeBanner() {
			adSlotController.hideSlot(AdPlacement.BOTTOM_AD_BAR);
		}

		@Override
		public boolean isAttached() {
			return isAdded();
		}

		@Override
		public void showBanner(BannersAdapter.ContentBannerHolder holder) {
			adSlotController.showInSlot(holder.contentView, AdPlacement.BOTTOM_AD_BAR);
			// Set after the banner is placed so the slot sits above the reply bar, using its
			// current computed height.
			adSlotController.setBottomOffset(computeReplyBarHeight());
		}

		@Override
		public void registerScrollListener(BannerShowListener listener) {
			// Tracks when the bottom banner becomes visible, using the slot controller's rectangle
			// for the `MESSAGEBELOW` location.
			scrollRegistry.register(ScrollRegistry.Position.BOTTOM_AD_BLOCK,
					new BannerPositionAdapter(getContext(), AdLocation.Type.MESSAGEBELOW, listener));
		}

		@Override
		public BannerHolderAction<BannersAdapter.BannerHolder, BannerItem> createClickAction() {
			return new BannerHolderAction<BannersAdapter.BannerHolder, BannerItem>() {

				@Override
				public void onAction(BannersAdapter.BannerHolder holder, BannerItem item) {
					openAdLocation((BannersAdapter.ContentBannerHolder) holder, AdLocation.Type.MESSAGEBELOW);
				}
			};
		}

		@Override
		public void decorateBanner(ReadEmailAdAdapter.BannerType bannerType, BannersAdapter.ContentBannerHolder holder) {
			// Default banners get their divider at the top; the big network banner types get a
			// transparent background; any other type is left unchanged.
			if (bannerType == ReadEmailAdAdapter.BannerType.DEFAULT_BANNER) {
				((MailsBannerView) holder.contentView.findViewById(R.id.item_view_base_internal))
						.setDividerAlignment(AbstractMailsItemView.DividerAlignment.TOP);
			} else if (bannerType == ReadEmailAdAdapter.BannerType.BIG_GOOGLE_BANNER
					|| bannerType == ReadEmailAdAdapter.BannerType.BIG_FACEBOOK_BANNER
					|| bannerType == ReadEmailAdAdapter.BannerType.BIG_RB_BANNER
					|| bannerType == ReadEmailAdAdapter.BannerType.BIG_MY_TARGET_BANNER) {
				holder.contentView.setBackgroundColor(
						ContextCompat.getColor(getContext(), android.R.color.transparent));
			}
		}
	}


	/**
	 * Top banner host that puts the banner directly into `adContainer2`. It applies no decoration,
	 * and its click action goes to `onBannerClicked` instead of opening an ad location.
	 */
	private class TopBannerCallback implements ReadEmailAdAdapter.BannerHost {

		@Override
		public void removeBanner() {
			adContainer2.removeAllViews();
		}

		@Override
		public boolean isAttached() {
			return MailViewFragment.this.isAdded();
		}

		@Override
		public void showBanner(BannersAdapter.ContentBannerHolder holder) {
			// Clearing first keeps a repeated show from stacking banners.
			adContainer2.removeAllViews();
			holder.contentView.setLayoutParams(createLayoutParams());
			adContainer2.addView(holder.contentView);
			adContainer2.setVisibility(View.VISIBLE);
		}

		@Override
		public void registerScrollListener(BannerShowListener listener) {
			scrollRegistry.register(ScrollRegistry.Position.TOP_AD_BLOCK,
					new TopBannerPositioner(getContext(), AdLocation.Type.MSG_BODY, listener));
		}

		private ViewGroup.LayoutParams createLayoutParams() {
			return new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		}

		@Override
		public void decorateBanner(ReadEmailAdAdapter.BannerType bannerType, BannersAdapter.ContentBannerHolder holder) {
		}

		@Override
		public BannerHolderAction<BannersAdapter.BannerHolder, BannerItem> createClickAction() {
			return new BannerHolderAction<BannersAdapter.BannerHolder, BannerItem>() {

				@Override
				public void onAction(BannersAdapter.BannerHolder holder, BannerItem item) {
					onBannerClicked((BannersAdapter.ContentBannerHolder) holder);
				}
			};
		}
	}

	/**
	 * Computes the new vertical scroll as the container's current scroll plus this step's delta,
	 * and reports it against the maximum. Example: scroll 400 with deltaY 50 sends 450. It returns
	 * `LISTENING` on every call.
	 */
	private class MessageScrollListener implements ScrollRegistry.OnScrollListener {

		@Override
		public ScrollRegistry.ListenerState onScrolled(MailMessageContainer container, int deltaX, int deltaY) {
			if (analyticsListener != null) {
				// Reads `messageContainer` instead of the `container` parameter for the current
				// position, while the maximum comes from the parameter.
				int totalScrollY = messageContainer.getScrollContainerY() + deltaY;
				int maxScrollY = container.getMaxScrollContainerY();
				sendScrollEvents(totalScrollY, maxScrollY);
			}
			return ScrollRegistry.ListenerState.LISTENING;
		}
	}

	private class MenuVisibilityListener implements ActionBar.OnMenuVisibilityListener {
		@Override
		public void onMenuVisibilityChanged(boolean isVisible) {
			// Only the menu opening is tracked, but both states are passed to the adapter updater.
			if (isVisible) {
				trackOptionMenuView();
			}
			adapterUpdater.setMenuVisible(isVisible);
		}
	}

	/**
	 * Second step of the AMP chain. `access` asks the data manager for the single file
	 * `iframe.html`. On completion, a null or empty result renders nothing; otherwise the callback
	 * installs the web-events and AMP bridges on the web view and renders `result.get(0)`, the
	 * entry for that one requested path.
	 */
	private static class AmpScriptsLoadEvent extends FragmentAccessEvent<MailViewFragment, FilesLoadedCallback> {

		private static final long serialVersionUID = 6166348488755681452L;

		private final String mAmpBody;

		AmpScriptsLoadEvent(MailViewFragment fragment, String body) {
			super(fragment);
			mAmpBody = body;
		}

		@Override
		protected FilesLoadedCallback getCallHandler(MailViewFragment tag) {
			return new FilesLoadedCallback() {

				@Override
				public void onCompleted(List<String> result) {
					if (result == null || result.isEmpty()) {
						return;
					}
					// The web-events flag comes from configuration; the bridge is exposed to page
					// scripts under the given name.
					tag.webView.addJavascriptInterface(new WebEventsInterface(AmpScriptsLoadEvent.this.getAppContext(),
							tag.getConfiguration().getWebEventsConfig().isEnabled(), tag), "MailRuWebviewInterface");
					MailMessageContent messageContent = tag.getMailMessageContent();

					// Without message content, the sender falls back to `accountName` and the
					// recipient to an empty string.
					AmpBridge ampBridge = new AmpBridge(tag.getConfiguration().getAmpBridgeConfig(), mAmpBody,
							messageContent != null ? messageContent.getFrom() : tag.accountName,
							messageContent != null ? messageContent.getTo() : "", tag);

					tag.webView.addJavascriptInterface(ampBridge, "AmpBridge");
					// Stops the web view from loading insecure subresources into a secure page, as
					// the standard `WebSettings` mode defines.
					tag.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
					tag.renderMessageContent(result.get(0));
				}
			};
		}

		@Override
		public void access(AccessVisitor accessVisitor) throws AccessibilityException {
			List<String> paths = new ArrayList<>();
			paths.add("iframe.html");
			getDataManagerOrThrow().loadAmpFiles(paths, this);
		}
	}

	/**
	 * First step of the AMP chain: once the data manager has prepared AMP resources, it posts
	 * `AmpScriptsLoadEvent` with the same body.
	 */
	private static class AmpCompletionEvent extends FragmentAccessEvent<MailViewFragment, CompletionCallback> {
		private static final long serialVersionUID = 3718046069649231590L;

		private final String mAmpBody;

		AmpCompletionEvent(MailViewFragment fragment, String ampBody) {
			super(fragment);
			mAmpBody = ampBody;
		}

		@Override
		public void access(AccessVisitor accessVisitor) throws AccessibilityException {
			getDataManagerOrThrow().prepareAmpResources(this);
		}

		@Override
		protected CompletionCallback getCallHandler(MailViewFragment tag) {
			return new CompletionCallback() {

				@Override
				public void onCompleted() {
					tag.getAccessProcessor().process(new AmpScriptsLoadEvent(tag, mAmpBody));
				}
			};
		}
	}

	/**
	 * Has the data manager apply the palette to the HTML, then renders the result. If message
	 * content is null at that point, an analytics event is logged, but rendering still goes ahead.
	 */
	private static class MailPaletteHtmlEvent extends FragmentAccessEvent<MailViewFragment, HtmlCallback> {

		private static final long serialVersionUID = 7599802600838621304L;

		@Override
		public void access(AccessVisitor accessVisitor) throws AccessibilityException {
			getDataManagerOrThrow().applyPalette(mMailPalette, mHtml, this);
		}

		@Override
		protected HtmlCallback getCallHandler(MailViewFragment fragment) {
			return new HtmlCallback() {

				@Override
				public void onHtmlReady(String result) {
					if (fragment.messageContent == null) {
						MailAppDependencies.analytics(MailPaletteHtmlEvent.this.getAppContext())
								.onMailViewAppendScriptsFinishedWithContentNull();
					}
					fragment.renderMessageContent(result);
				}
			};
		}

		private final String mHtml;
		private final MailPalette mMailPalette;

		/**
		 * Needs an attached fragment for `getContext()`. The background and link colours are
		 * resolved once, here, so a later theme change does not affect this event.
		 */
		private MailPaletteHtmlEvent(MailViewFragment fragment, boolean isDark, String html) {
			super(fragment);
			mHtml = html;
			mMailPalette = new MailPalette(isDark, ContextCompat.getColor(fragment.getContext(), R.color.bg),
					ContextCompat.getColor(fragment.getContext(), R.color.link));
		}
	}

	/**
	 * Fills `rect` with a strip at the bottom of `contentContainer`, as tall as the banner, with
	 * both vertical edges clamped to [0, container height]. Example: height 1000, content bottom
	 * 1200, banner 300 gives top min(900, 1000) = 900 and bottom min(1200, 1000) = 1000. With
	 * content bottom 200, top clamps from -100 to 0.
	 */
	private class TopBannerPositioner extends BannerVisibilityTracker {
		TopBannerPositioner(Context context, AdLocation.Type adLocationType, BannerShowListener bannerLoadedListener) {
			super(context, adLocationType, bannerLoadedListener);
		}

		@Override
		void fillBannerRect(BannersAdapter.BannerHolder holder, RectF rect) {
			int containerHeight = messageContainer.getHeight();
			rect.set(contentContainer.getLeft(),
					Math.max(0, Math.min(contentContainer.getBottom() - holder.itemView.getHeight(), containerHeight)),
					contentContainer.getRight(),
					Math.max(0, Math.min(contentContainer.getBottom(), containerHeight)));
		}
	}

	/**
	 * Takes the banner's rectangle from the slot controller, because the bottom banner lives in a
	 * slot rather than in the content layout.
	 */
	private class BannerPositionAdapter extends BannerVisibilityTracker {
		BannerPositionAdapter(Context context, AdLocation.Type adLocationType, BannerShowListener bannerLoadedListener) {
			super(context, adLocationType, bannerLoadedListener);
		}

		@Override
		void fillBannerRect(BannersAdapter.BannerHolder holder, RectF rect) {
			adSlotController.getViewRect(holder.itemView, rect);
		}
	}

	/**
	 * Forwards every scroll to the adapter's listener without the deltas, and never stops
	 * listening.
	 */
	private static class BannerScrollListener implements ScrollRegistry.OnScrollListener {

		private AdsBlockAdapter.ScrollListener listener;

		BannerScrollListener(AdsBlockAdapter.ScrollListener listener) {
			this.listener = listener;
		}

		@Override
		public ScrollRegistry.ListenerState onScrolled(MailMessageContainer container, int deltaX, int deltaY) {
			listener.onScroll();
			return ScrollRegistry.ListenerState.LISTENING;
		}
	}

	/**
	 * Loads advertising parameters and then shows the publisher banner. If the fragment is no
	 * longer added when the parameters arrive, they are dropped.
	 */
	private static class AdvertisingBannerEvent extends FragmentAccessEvent<MailViewFragment, AdvertisingParametersCallback> {

		private final AdvertisingBanner mContent;

		AdvertisingBannerEvent(MailViewFragment mailView, AdvertisingBanner content) {
			super(mailView);
			mContent = content;
		}

		@Override
		public void access(AccessVisitor accessVisitor) throws AccessibilityException {
			getDataManagerOrThrow().loadAdvertisingParameters(this);
		}

		@Override
		protected AdvertisingParametersCallback getCallHandler(MailViewFragment fragment) {
			return new AdvertisingParametersCallback() {

				@Override
				public void onParametersLoaded(AdvertisingParameters parameters) {
					if (fragment.isAdded()) {
						fragment.showDfpBanner(parameters, mContent);
					}
				}
			};
		}
	}

	/**
	 * Requests banners for the `MESSAGE` location, filtered by the message participants, skipping
	 * the pin, data-manager, authorization and all-folders checks. Results come back through
	 * `onSuccess`, and only reach the owner while it is still added; errors are ignored.
	 */
	static class ParticipantsAdsEvent extends FragmentAccessEvent<MailViewFragment, EmptyCallHandler> implements
			AdsManager.Listener {

		private static final long serialVersionUID = -3633705376646411478L;

		private final String mParticipants;

		ParticipantsAdsEvent(MailViewFragment mailView, String participants) {
			super(mailView);
			mParticipants = participants;
		}

		@Override
		public void access(AccessVisitor accessVisitor) throws AccessibilityException {
			BannersAdvertisingContentInfo contentInfo = new BannersAdvertisingContentInfo(AdLocation.withType(AdLocation.Type.MESSAGE)).
					withParticipants(mParticipants);
			getDataManagerOrThrow().
					getAdsManager().forContent(contentInfo).withListener(this).withoutPinAccessCheck().withoutDataManagerCheck().
					withoutAuthorizedAccessCheck().withoutAllFoldersAccessCheck().load();
			// Marks the event finished right after `load()` returns, so its completion does not
			// wait for the listener callbacks.
			onEventComplete();
		}

		@Override
		public void onSuccess(AdvertisingContent<?> content) {
			MailViewFragment mailView = getOwner();
			if (mailView != null && mailView.isAdded()) {
				mailView.showMessageBanner((BannersContent) content);
			}
		}

		@Override
		public void onError() {
		}

		@Override
		protected EmptyCallHandler getCallHandler(MailViewFragment fragment) {
			return new EmptyCallHandler();
		}
	}

	/**
	 * Checks write permission through the superclass, then starts the system save flow for one
	 * attachment. The outcome comes back under `RequestCode.SAVE_ATTACHMENT`.
	 */
	private static class SaveAttachmentEvent extends
			WriteExternalStoragePermissionCheckEvent<MailViewFragment, EmptyCallHandler> {

		private static final long serialVersionUID = -7373053558497504154L;

		private final String mFullname;

		private final String mMimeType;

		SaveAttachmentEvent(MailViewFragment fragment, String fullname, String mimeType) {
			super(fragment);
			mFullname = fullname;
			mMimeType = mimeType;
		}

		@Override
		public void access(AccessVisitor accessVisitor) throws AccessibilityException {
			super.access(accessVisitor); // Check for a write permission
			MailViewFragment fragment = getOwnerOrThrow();
			Context context = fragment.getContext();
			// Without a context no intent can be built, so the event just completes.
			if (context == null) {
				onEventComplete();
				return;
			}
			final Intent intent = new AttachIntents.SaveIntentBuilder().build(context, mMimeType, mFullname);
			fragment.launchForResult(intent, RequestCode.SAVE_ATTACHMENT);
			// Applies the open and close animations to the launched save screen.
			fragment.getActivity().overridePendingTransition(R.anim.open_up_activity, R.anim.close_up_activity);
			onEventComplete();
		}

		@Override
		protected EmptyCallHandler getCallHandler(MailViewFragment fragment) {
			return new EmptyCallHandler();
		}
	}
}
