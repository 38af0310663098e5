package ru.pelraro.fragments.mailbox;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.LoaderManager;
import android.support.v4.graphics.drawable.DrawableCompat;
import android.util.StateSet;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ConsoleMessage;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ToggleButton;
import com.nobu_games.android.view.web.MailMessageContainer;
import com.nobu_games.android.view.web.MailWebView;
import com.nobu_games.android.view.web.ScrollRegistry;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;

import ru.pelraro.MailApplication;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.analytics.EventLogger;
import ru.pelraro.analytics.NullAnalyticsContext;
import ru.pelraro.analytics.UseCaseAnalytics;
import ru.pelraro.fragments.AbstractWebViewHandlerFragment;
import ru.pelraro.fragments.adapter.AdapterEventHelper;
import ru.pelraro.fragments.adapter.AttachmentsAdapter;
import ru.pelraro.fragments.adapter.ContentAdapter;
import ru.pelraro.fragments.view.BubblePopupWindow;
import ru.pelraro.mailapp.analytics.MailViewUseCase;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.database.GetAdsParametersCommand;
import ru.pelraro.mailbox.cmd.server.ApiHostProvider;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.AdvertisingParameters;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailFeature;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.ui.MailFileBrowserActivity;
import ru.pelraro.ui.MessageStateManager;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.ui.ToolbarAnimatorProvider;
import ru.pelraro.ui.attachmentsgallery.AttachmentGalleryHandler;
import ru.pelraro.uikit.toolbar.animation.ScrollAnimation;
import ru.pelraro.uikit.toolbar.animation.ScrollStateChecker;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.push.ClearNotificationParams;
import ru.pelraro.util.push.NotificationHandler;

@LogConfig(logLevel = Level.D, logTag = "MailViewFragment")
@SuppressLint("ValidFragment")
public class MailViewFragment extends AbstractWebViewHandlerFragment implements LoaderManager.LoaderCallbacks,
		MailWebView.ActionModeListener, AdapterEventHelper.Callback, AttachmentsAdapter.OnItemActionListener,
		MailFooterState.Host, MailFooterCallback, BannerPresenter.Listener, ContentHeightObserver.Listener,
		ContentListenerHost, UpdateFlagHost, MailContentCallback, BubblePopupWindow.SubmitListener {

	private boolean pendingUpdate;
	private View bottomView;
	private ToggleButton toggleButton;
	private MessageStateManager messageStateManager;
	private ScrollStateChecker scrollStateChecker;
	@Nullable
	private AnalyticsEventListener analyticsListener;
	private MailWebView webView;
	private View attachContainer;
	private ViewGroup attachContainer2;
	private AdvertisingHolder adContainer;
	private ContentAdapter attachPresenter2;
	private State currentState = State.INITIALIZATION_STARTED;
	private State pendingState = null;
	private ScrollRegistry scrollRegistry = new ScrollRegistry();

	private static class ScrollListener implements ScrollRegistry.OnScrollListener {
		@NonNull
		private ContentAdapter.ScrollCallback listener;

		ScrollListener(@NonNull ContentAdapter.ScrollCallback contentListener) {
			this.listener = contentListener;
		}

		@Override
		public ScrollRegistry.ListenerState onScrolled(MailMessageContainer mailMessageContainer, int dx, int dy) {
			// Returning LISTENING keeps this listener registered after every scroll.
			listener.onScrolled();
			return ScrollRegistry.ListenerState.LISTENING;
		}
	}

	private static class AdsParametersEvent extends FragmentAccessEvent<MailViewFragment> {
		private final AdvertisingBanner mContent;

		AdsParametersEvent(MailViewFragment fragment, AdvertisingBanner content) {
			super(fragment);
			mContent = content;
		}

		@Override
		public void access(AccessCallBackHolder callBackHolder) throws AccessibilityException {
			getDataManagerOrThrow().submitRequest(new GetAdsParametersCommand(getFragmentOrThrow().getActivity()), this);
		}

		@Override
		public void onComplete(@NonNull MailViewFragment fragment, Command command) {
			super.onComplete(fragment, command);
			// The result arrives asynchronously, so the banner is shown only if the fragment is
			// still attached.
			if (fragment != null && fragment.isAdded()) {
				fragment.showDfpBanner(extractParameters(command.getResult()), mContent);
			}
		}

		private <T> AdvertisingParameters extractParameters(T result) {
			// Assumes the result is a CommonResponse holding AdvertisingParameters; any other type
			// throws ClassCastException.
			return (AdvertisingParameters) ((AsyncDbHandler.CommonResponse) result).getItem();
		}
	}

	private static class SaveAttachmentEvent extends PermissionCheckEvent<MailViewFragment> {
		private static final long serialVersionUID = -7373053558497504154L;

		SaveAttachmentEvent(MailViewFragment fragment) {
			super(fragment);
		}

		@Override
		public void access(AccessCallBackHolder callBackHolder) throws AccessibilityException {
			super.access(callBackHolder);
			MailViewFragment fragment = getFragmentOrThrow();
			Intent intent = new Intent(fragment.getActivity(), MailFileBrowserActivity.class);
			intent.putExtra("extra_only_folder", true);
			fragment.startForResult(intent, RequestCode.SAVE_ATTACHMENT);
			fragment.getActivity().overridePendingTransition(park.hotm.email.app.R.anim.open_up_activity,
					park.hotm.email.app.R.anim.close_up_activity);
			// Completes the event right after launching the browser, without waiting for its
			// result.
			onEventComplete();
		}
	}

	private class AttachDirectoryListener implements AttachNameCallback {
		private final String account;

		public AttachDirectoryListener(String account) {
			this.account = account;
		}

		@Override
		public void onResult(String fileName) {
			// The image path is the given directory name plus "/attach.png".
			runAccessEvent(new ImageOpenEvent(MailViewFragment.this, account, fileName + "/attach.png"));
		}
	}

	private enum AttachAction {
		/**
		 * NONE yields a null intent; callers must handle null.
		 */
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

	private static class MailActionEvent extends PermissionCheckEvent<MailViewFragment> {
		protected MailActionEvent(MailViewFragment fragment) {
			super(fragment);
		}

		@Override
		public void access(AccessCallBackHolder callBackHolder) throws AccessibilityException {
			super.access(callBackHolder);
			getFragmentOrThrow().prepareSaveDirectory();
			onEventComplete();
		}
	}

	/**
	 * setAttach replaces the listener; resetClickListener restores the same default
	 * ActionClickListener instance.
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

	private class AttachClickListener implements View.OnClickListener {
		private final Attach attach;

		AttachClickListener(Attach attach) {
			this.attach = attach;
		}

		@Override
		public void onClick(View view) {
			// A null attach makes the click a no-op.
			if (attach != null) {
				saveAttachmentToCloud(attach);
			}
		}
	}

	private class ScrollEdgeChecker implements ScrollStateChecker {

		// Swiping is allowed unless the active fragment is scrolled close to its top or bottom edge
		@Override
		public boolean canSwipe() {
			return !(isActiveFragment() && (isAtTop() || isAtBottom()));
		}

		public boolean isAtTop() {
			// At the top while the scroll is still less than the minimum toolbar height.
			return messageContainer.getScrollContainerY() < getToolbarMinHeight(messageContainer.getContext());
		}

		private int getToolbarMinHeight(Context context) {
			return context.getResources().getDimensionPixelSize(park.hotm.email.app.R.dimen.toolbar_min_height);
		}

		public boolean isAtBottom() {
			// At the bottom once the scroll is within one toolbar height of the maximum. For
			// example, with max 2000 and toolbar 56, this is true for scrollY above 1944.
			return (messageContainer.getMaxScrollContainerY() - getToolbarMinHeight(messageContainer.getContext())) < messageContainer
					.getScrollContainerY();
		}
	}

	public static Drawable createUnreadIconDrawable(Resources res) {
		StateListDrawable listDrawable = new StateListDrawable();
		Drawable checkedAndEnabled = VectorDrawableCompat.create(res, park.hotm.email.app.R.drawable.ic_unread_checked, null).mutate();
		DrawableCompat.setTint(checkedAndEnabled, res.getColor(park.hotm.email.app.R.color.contrast_primary));

		// StateListDrawable uses the first entry whose states match, so the order matters:
		// checked+enabled, then checked in any enabled state, then enabled (unchecked), and the
		// WILD_CARD entry last, which catches unchecked and disabled. Each drawable is mutate()d
		// so its tint does not spread to other drawables loaded from the same resource.
		listDrawable.addState(new int[]{android.R.attr.state_checked, android.R.attr.state_enabled}, checkedAndEnabled);
		Drawable checkedAndDisabled = VectorDrawableCompat.create(res, park.hotm.email.app.R.drawable.ic_unread_checked, null).mutate();
		DrawableCompat.setTint(checkedAndDisabled, res.getColor(park.hotm.email.app.R.color.contrast_primary_disabled));

		listDrawable.addState(new int[]{android.R.attr.state_checked}, checkedAndDisabled);

		Drawable notCheckedAndEnabled = VectorDrawableCompat.create(res, park.hotm.email.app.R.drawable.ic_unread_normal, null).mutate();
		DrawableCompat.setTint(notCheckedAndEnabled, res.getColor(park.hotm.email.app.R.color.gray_normal));

		listDrawable.addState(new int[]{android.R.attr.state_enabled}, notCheckedAndEnabled);

		Drawable notCheckedAndDisabled = VectorDrawableCompat.create(res, park.hotm.email.app.R.drawable.ic_unread_normal, null).mutate();
		DrawableCompat.setTint(notCheckedAndDisabled, res.getColor(park.hotm.email.app.R.color.gray_disabled));

		listDrawable.addState(StateSet.WILD_CARD, notCheckedAndDisabled);

		return listDrawable;
	}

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

	@Override
	protected void onInitializationError() {
		super.onInitializationError();
		// Drops any deferred state so that onResume cannot replace the error state with an older
		// one.
		pendingState = null;
		applyState(State.INITIALIZATION_ERROR);
	}

	public void updatePadding(boolean isScrollUp) {
		// Padding is updated only when both the container and the state manager exist; only the
		// top padding changes.
		if (attachContainer2 != null && messageStateManager != null) {
			int scrollRegionHeight = messageStateManager.getScrollRegionHeight(isScrollUp);

			attachContainer2.setPadding(
					attachContainer2.getPaddingLeft(),
					scrollRegionHeight,
					attachContainer2.getPaddingRight(),
					attachContainer2.getPaddingBottom()
			);
			webView.requestLayout();
		}
	}

	ScrollStateChecker getScrollListener() {
		// Created lazily on first request and then reused.
		if (scrollStateChecker == null) {
			scrollStateChecker = new ScrollEdgeChecker();
		}
		return scrollStateChecker;
	}

	protected int getLayoutResource() {
		return park.hotm.email.app.R.layout.mailview_header_from_to;
	}

	private void updateToggleWidth() {
		// Uses the wider of the two uppercase labels plus horizontal padding, so the width stays
		// the same when the toggle switches text.
		int maxWidth = (int) (toggleButton.getPaddingLeft() + toggleButton.getPaddingRight() + Math.max(toggleButton.getPaint()
				.measureText(getString(park.hotm.email.app.R.string.mailbox_hide).toUpperCase()), toggleButton.getPaint()
				.measureText(getString(park.hotm.email.app.R.string.mailbox_show).toUpperCase())));
		bottomView.setMinimumWidth(maxWidth);
	}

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

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// The state handler runs before super.onViewCreated.
		currentState.onViewCreated(this);
		super.onViewCreated(view, savedInstanceState);
	}

	public void finishWebActionMode() {
		if (webView != null) {
			webView.finishActionMode();
		}
	}

	protected void tryClearNotification() {
		String mailId = headerInfo == null ? null : headerInfo.getMailMessageId();
		// Requires a message id and a state manager, and the manager must agree to clear the
		// notification.
		if (mailId != null && messageStateManager != null && messageStateManager.shouldClearNotification(mailId)) {
			clearNotification2();
		}
	}

	public void clearNotification2() {
		String messageId = headerInfo == null ? null : headerInfo.getMailMessageId();
		if (messageId != null) {
			// Clears only this message's notification, for its own account.
			NotificationHandler.from(getActivity()).clearNotification(
					new ClearNotificationParams.Builder(headerInfo.getAccountName()).setMessageIds(
							new String[] { headerInfo.getMailMessageId() }).build());
		}
	}

	private void initFromArguments() {
		Bundle args = getArguments();
		if (args == null) {
			log.e("Mail view fragment invoked with null arguments");
		} else {
			readHeaderInfo(args);
			// Once true, hasTriggered is not reset from the arguments. A missing key reads as
			// false.
			if (!hasTriggered) {
				hasTriggered = getArguments().getBoolean("extra_is_primary_fragment");
			}
		}
	}

	private void readHeaderInfo(Bundle args) {
		HeaderInfo<?> headerInfo = (HeaderInfo<?>) args.getParcelable("extra_mail_header_info");
		log.d("Header argument is '" + headerInfo);
		// A missing header argument keeps the current headerInfo.
		if (headerInfo != null) {
			this.headerInfo = headerInfo;
		}
	}

	public void resetMessageState() {
		imageLoadingState.reset();
	}

	public void restoreMessageState() {
		if (imageLoadingState.hasSavedState()) {
			applyState(imageLoadingState.getSavedState());
		}
	}

	@Analytics
	private void sendViewTimeAnalytics(long viewTime) {
		// Without an attached activity, a NullAnalyticsContext is used and nothing is logged.
		ContextWrapper context = isAdded() ? getActivity() : new NullAnalyticsContext();
		Map<String, String> multiProviderParams = new LinkedHashMap<>();
		Map<String, String> amplitudeParams = new LinkedHashMap<>();

		// Both maps get Action; only the extended event carries the message id, account and view
		// time.
		String actionName = String.valueOf("leave");
		amplitudeParams.put("Action", actionName);
		multiProviderParams.put("Action", actionName);
		amplitudeParams.put("message_id", String.valueOf(getMailMessageId2()));
		amplitudeParams.put("account", String.valueOf(getAccount()));
		amplitudeParams.put("view_time", String.valueOf(viewTime));
		if (!(context instanceof NullAnalyticsContext)) {
			EventLogger tracker = AnalyticsTracker.from(context);
			tracker.logEvent("Message_Action", multiProviderParams);
			tracker.logExtendedEvent("Message_Action", amplitudeParams);
		}
	}

	@SuppressLint("NewApi")
	@Override
	public void onPause() {
		super.onPause();
		currentState.onPause(this);
		getActivity().overridePendingTransition(0, park.hotm.email.app.R.anim.fade_out);
		if (webView != null) {
			webView.removeContentListener(contentListener);
		}
		// An ads sync is requested before the ad view is paused.
		if (adContainer != null) {
			requestAdsSync();
			adContainer.getAdView().pause();
		}
	}

	private void requestAdsSync() {
		((MailApplication) getAppContext()).getDataManager().getAdsManager().tracker(Advertising.Location.MESSAGE).requestSync();
	}

	@SuppressLint("NewApi")
	@Override
	public void onResume() {
		// The state handler runs before super.onResume. A state deferred while paused is applied
		// once and then cleared.
		currentState.onResume(this);
		super.onResume();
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
		scrollRestorer.restore();
	}

	protected void loadMessageFolder() {
		runAccessEvent(new FolderAccessEvent2(this, headerInfo.getFolderId()));
	}

	public void initContainerListeners() {
		if (getActivity() != null && messageContainer != null) {
			// The activity must implement ToolbarAnimatorProvider, or this cast throws.
			actionBarController = ((ToolbarAnimatorProvider) getActivity()).getToolbarAnimator();
			ScrollAnimation scrollAnimation = getActionMode(getActivity());
			ToolbarScrollListener toolbarListener = new ToolbarScrollListener(getActivity(), scrollAnimation);
			scrollRegistry.register(ScrollRegistry.Position.TOOLBAR, toolbarListener);

			messageContainer.setClickListener(new MailMessageContainer.ClickListener() {
				@Override
				public void onClicked() {
					actionBarController.show(true, true);
				}
			});

			messageContainer.setToolbarAnimator(actionBarController);
		}
	}

	public void dismissDialog() {
		if (dialogManager != null) {
			dialogManager.dismiss();
			// Nulled after dismissal, so a second call does nothing.
			dialogManager = null;
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		log.d("onDestroy");

		imagePresenter.release();
		if (attachPresenter2 != null) {
			attachPresenter2.release();
		}
	}

	@Override
	public void onDestroyView() {
		log.d("onDestroyView");
		dismissDialog();
		dataManager.unregisterObserver(messageObserver);
		dataManager.unregisterObserver(moneyObserver);
		if (webView != null) {
			// Detaches the WebView from its parent before destroying it. Nulling the field turns
			// the later null-guarded calls into no-ops.
			if (webView.getParent() instanceof ViewGroup) {
				((ViewGroup) webView.getParent()).removeView(webView);
			}
			webView.removeAllViews();
			webView.destroy();
			webView = null;
		}

		fragmentUtils = null;

		// super.onDestroyView runs last, after the observers and the WebView are released.
		super.onDestroyView();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@UseCaseAnalytics
	private void onMessageContentLoaded() {
		// Header and body are bound only when content is loaded and the view exists. The use case
		// is logged even when they are not.
		if (messageContent != null && subjectView != null) {
			log.d("loaded messageContent = " + messageContent.getId());
			bindHeaderInfo(toHeaderInfo(messageContent), true);
			updateAttachments();
			loadBodyHtml();
			getActivity().invalidateOptionsMenu();
			notifyEmailBodyLoaded();
		}
		ContextWrapper context = isAdded() ? getActivity() : new NullAnalyticsContext();

		String messageId = String.valueOf(getMailMessageId2());
		if (!(context instanceof NullAnalyticsContext)) {
			AnalyticsTracker.from(context)
					.logUseCase(MailViewUseCase.MESSAGE_CONTENT_LOADED, messageId);
		}
	}

	public void notifyEmailBodyLoaded() {
		// Only the active fragment reports the loaded body.
		if (isActiveFragment() && messageContent != null) {
			dataManager.onEmailBodyLoaded(messageContent);
		}
	}

	@Analytics
	public void trackAdsReadView() {
		applyUnsubscribe();
		clearAttachSelection();
		ContextWrapper context = isAdded() ? getActivity() : new NullAnalyticsContext();
		Map<String, String> params = new LinkedHashMap<>();
		BannerSettings settings = new BannerSettings(isBannerVisible());
		params.put("type", String.valueOf(settings.getPlacement("banner")));
		// The event is logged only when isEnabled() returns false and the fragment is attached.
		final boolean skip = settings.isEnabled();
		if (!(context instanceof NullAnalyticsContext) && !skip) {
			AnalyticsTracker.from(context).logEvent("ads_readmsg_View", params);
		}
	}

	public void loadBodyHtml() {
		// Body HTML is requested only after the fragment has been triggered and content exists.
		if (hasTriggered) {
			if (messageContent != null) {
				runAccessEvent(new MailHtmlLoadEvent(this, messageContent.getFormattedBodyHtml()));
			}
		}
	}

	@SuppressLint("NewApi")
	private void loadHtmlContent(String content) {
		// The base host resource depends on the NULL_WEBVIEW_BASE_URL feature flag; the scheme is
		// always https.
		String base = "https://" + getString(CommonDataManager.from(getContext()).getMailboxContext()
				.isFeatureSupported(MailFeature.NULL_WEBVIEW_BASE_URL)
				? park.hotm.email.app.R.string.null_webview_base_host : park.hotm.email.app.R.string.webview_base_host);
		webView.loadDataWithBaseURL(base, content, "text/html", "utf-8", null);
		LoadingTimeTracker watcher = LoadingTimeTracker.from(getContext());
		// Ends HTML preparation timing and starts render timing; onContentHeightChanged stops the
		// render timer.
		watcher.htmlPreparationTimer().stop();
		watcher.htmlRenderingTimer().start();
	}

	@Override
	public void onContentHeightSet(int height) {
		if (messageContainer != null) {
			messageContainer.setContentHeight(height);
		}
		imageLoadingState.markHeightSet();
	}

	@Override
	public void onContentHeightChanged(int height) {
		if (messageContainer != null) {
			// Uses the height stored in the container, not the height parameter.
			scrollToContentHeight(messageContainer.getContentHeight());
			scrollRegistry.invalidate(messageContainer);
			// Stops the open, loading and rendering timers; the rendering timer was started in
			// loadHtmlContent.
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

	private void scrollToContentHeight(int contentHeight) {
		// Scroll events need a listener and a positive content height.
		if (analyticsListener == null || contentHeight <= 0) {
			log.d("mAnalyticsEventListener is null object or MessageContainer height less zero");
		} else {
			if (attachAdapter != null && attachAdapter.getItemCount() > 0 && attachContainer.getMeasuredHeight() == 0) {
				View parentView = (View) attachContainer.getParent();
				// Measures the attachment container by hand when it has items but has not been
				// laid out yet, so its height counts toward maxScroll. Integer.MAX_VALUE >> 1 is
				// 1073741823, the largest size a MeasureSpec can hold in its 30 size bits.
				attachContainer.measure(View.MeasureSpec.makeMeasureSpec(parentView.getWidth(), View.MeasureSpec.AT_MOST),
						View.MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 1, View.MeasureSpec.AT_MOST));
			}
			// Scrollable range is the total content below the toolbar minus the visible container,
			// never negative. For example, 3000 content + 100 + 200 attachments + 250 ad - 1800
			// container gives 1750.
			int maxScroll = Math.max(0,
					contentHeight + attachContainer2.getHeight() + attachContainer.getMeasuredHeight() + adSlot.getView()
							.getHeight() - messageContainer
							.getHeight()
			);

			sendScrollEvents(messageContainer.getScrollContainerY(), maxScroll);
		}
	}

	public void setAnalyticsEventListener(AnalyticsEventListener analyticsEventListener) {
		analyticsListener = analyticsEventListener;
	}

	private boolean isScrolledPast(int scrollY, int heightToScroll) {
		// Inclusive: reaching the height exactly counts as scrolled past.
		return scrollY >= heightToScroll;
	}

	private int getSmartReplyOffset() {
		// The offset points at the vertical middle of the smart reply slot.
		return adSlot.getOffset(AdSlot.SMART_REPLY) + adSlot.getHeight(AdSlot.SMART_REPLY) / 2;
	}

	private void sendScrollEvents(int scrollY, int scrollableContentHeight) {
		ScrollAnalyticsEvent.MESSAGE_VIEW_SCROLL.sendEventIfNeeded(scrollY, scrollableContentHeight, this);
		ScrollAnalyticsEvent.MESSAGE_VIEW_SMART_REPLY_SHOWN.sendEventIfNeeded(scrollY, scrollableContentHeight, this);
	}

	private void setupWebView() {
		configureWebView(webView);
		// setMixedContentMode exists only from API 21; older versions keep the WebView default.
		if (Build.VERSION.SDK_INT >= 21) {
			int mixedContentMode = getConfiguration().isWebViewMixedSourcesEnabled() ? WebSettings.MIXED_CONTENT_ALWAYS_ALLOW
					: WebSettings.MIXED_CONTENT_NEVER_ALLOW;
			webView.getSettings().setMixedContentMode(mixedContentMode);
		}
		ApiHostProvider newMailUrl = new ApiHostProvider(getActivity().getApplicationContext(), "new_mail_api",
				park.hotm.email.app.R.string.new_mail_api_defualt_scheme,
				park.hotm.email.app.R.string.new_mail_api_default_host);
		webView.getSettings().setUserAgentString(newMailUrl.getUserAgent());
		webView.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
				log.d("Console message: " + consoleMessage.message());
				// Delegates to the default handling after logging.
				return super.onConsoleMessage(consoleMessage);
			}
		});
		registerForContextMenu(webView);
	}

	private void showImagesIfNeeded() {
		if (messageContent != null && (messageContent.hasImages() || messageContent.hasInlineAttaches())) {
			imagePresenter.showImages();
		}
	}

	private HeaderInfo<MailMessageContent> toHeaderInfo(MailMessageContent content) {
		return new MessageContentHeaderInfo(content, headerInfo);
	}

	void setFlagCheckedState(boolean checked) {
		flaggedButton.setChecked(checked);
		// Setting the flag state also enables the button.
		flaggedButton.setEnabled(true);
	}

	private void bindHeaderInfo(HeaderInfo<?> header, boolean contentLoaded) {
		setSubject(header.getSubject());
		// Controls are enabled only when the header is comparable with a mail message.
		setControlsEnabled(header.isComparableWithMailMessage());
		setFlagCheckedState(header.isFlagged());
		setUnreadChecked(header.isNew());

		String date = header.getDate(getActivity().getApplicationContext());
		dateView.setText(date);
		dateView.setOnLongClickListener(new CopyLabelListener(park.hotm.email.app.R.string.clipboard_label_date, date));
		bindFromAddress(header, contentLoaded);

		setupDetailsToggle();

		if (bodyView2 != null) {
			updateAddressBlocks();
		}
	}

}
