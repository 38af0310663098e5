/*
 * Shows one mail message and acts as the single host for the many views, presenters, plates,
 * dialogs and payment sheets that make up the message screen. Header info, message content,
 * contact-check status and a lifecycle `state` are kept in fields that the header, footer,
 * category plate and menu handlers read. Results from started activities come back through
 * `handleActivityResult`, which branches first on the result code and then on the request code.
 * Scrolling of the message container is routed through a `ScrollRegistry` to drive the toolbar
 * animation. Body-related actions such as showing images or configuring the web view work directly
 * on the `MailWebView`.
 */
package ru.pelraro.ui.fragments.mailbox;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.FragmentManager;
import androidx.loader.app.LoaderManager;
import androidx.loader.content.Loader;
import com.nobu_games.android.view.web.MailMessageContainer;
import com.nobu_games.android.view.web.MailWebView;
import com.nobu_games.android.view.web.ScrollRegistry;
import java.util.ArrayList;
import java.util.Collection;
import ru.pelraro.config.ConfigProvider;
import ru.pelraro.config.Configuration;
import ru.pelraro.data.entities.Attach;
import ru.pelraro.data.entities.AttachMoney;
import ru.pelraro.data.entities.BannersContent;
import ru.pelraro.data.entities.MailMessageContent;
import ru.pelraro.data.entities.MailboxSearch;
import ru.pelraro.googlepay.ui.bottomsheet.paymentmethod.PaymentMethod;
import ru.pelraro.googlepay.ui.bottomsheet.paymentmethod.PaymentMethodListener;
import ru.pelraro.logic.content.AccessibilityException;
import ru.pelraro.logic.content.AttachInformation;
import ru.pelraro.logic.content.FragmentAccessEvent;
import ru.pelraro.logic.content.MailPaymentsMeta;
import ru.pelraro.logic.event.LoadHeaderInfoEvent;
import ru.pelraro.logic.header.HeaderInfo;
import ru.pelraro.toolbar.animation.ToolbarAnimator;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.ui.SearchActivity;
import ru.pelraro.ui.dialogs.WebViewMenu;
import ru.pelraro.ui.fragments.AbstractWebViewHandlerFragment;
import ru.pelraro.ui.fragments.mailbox.category.CategoryViewModel;
import ru.pelraro.ui.fragments.mailbox.presenters.ContactsPresenter;
import ru.pelraro.ui.fragments.mailbox.presenters.FooterPresenter;
import ru.pelraro.ui.fragments.mailbox.presenters.ImagesPresenter;
import ru.pelraro.ui.fragments.mailbox.presenters.SenderPresenter;
import ru.pelraro.ui.fragments.mailbox.promodialog.PromoDialog;
import ru.pelraro.ui.fragments.view.ActionsView;
import ru.pelraro.ui.webview.WebEventsInterface;
import ru.pelraro.uikit.view.CheckableImageView;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.push.ClearNotificationParams;
import ru.pelraro.util.push.NotificationHandler;
import ru.pelraro.view.letterview.LetterView;

/**
 * Implementing all these listener and host interfaces lets callbacks from presenters, plates,
 * dialogs and the Google Pay bottom sheets all land on this one object.
 */
@LogConfig(logTag = "MailViewFragment", logLevel = Level.D)
@SuppressLint("ValidFragment")
public class MailViewFragment extends AbstractWebViewHandlerFragment implements ru.pelraro.ui.fragments.adapter.AttachesAdapter.Listener,
		MailWebView.ActionModeListener, ActionsView.Listener, LoaderManager.LoaderCallbacks<String>, MailViewListener,
		MailFooterState.Host, SenderActionsListener, HeaderActionsListener, MessageMenu.Listener,
		ru.pelraro.ui.fragments.mailbox.fastreply.FastReplyView.Listener, ReadMailHost, LoadHeaderInfoEvent.Receiver,
		ru.pelraro.ui.fragments.mailbox.presenters.UnsubscribePresenter.Host, SenderPresenter.Host, ContactsPresenter.Host,
		ru.pelraro.ui.fragments.mailbox.presenters.AmpPresenter.Host,
		ru.pelraro.ui.fragments.mailbox.presenters.CalendarPresenter.Host, FooterPresenter.Host, ImagesPresenter.Host,
		ru.pelraro.ui.fragments.mailbox.presenters.BannersPresenter.Host,
		ru.pelraro.ui.datepicker.DatePickerDialog.Listener, WebEventsInterface.Listener, AmpBridge.Listener,
		SubmitFormView.Listener, PromoDialog.Listener, AccountProvider,
		ru.pelraro.ui.fragments.mailbox.plates.PlateCallbacks.ActionListener,
		ru.pelraro.ui.fragments.mailbox.plates.PlateCallbacks.DataProvider,
		ru.pelraro.ui.fragments.mailbox.plates.receipt.ReceiptPlate.Listener,
		ru.pelraro.ui.fragments.mailbox.plates.moneta.MonetaPlate.Listener,
		ru.pelraro.ui.attachmentsgallery.saving.SaveAttachListener, PaymentMethodListener,
		ru.pelraro.googlepay.ui.bottomsheet.totalprice.TotalPriceListener {

	private final static Log log = Log.getLog(MailViewFragment.class);

	private ru.pelraro.ui.fragments.adapter.AttachesAdapter attachesAdapter;
	private ViewGroup contentContainer;
	private MailViewRenderer renderer;
	private LetterViewHolder viewHolder;
	private ru.pelraro.ui.reminder.ReminderHelper remindHelper;
	private String mailId;
	private ru.pelraro.ui.gallery.GalleryBridge galleryBridge;
	private boolean contentShown;
	private CheckableImageView checkableImageView;
	private boolean dataRequested;
	private LetterView letterView;
	private LetterView letterViewSecondary;
	private View attachesBlock;
	private View errorView;
	private ru.pelraro.ui.fragments.mailbox.plates.GooglePayDelegate<MailViewFragment> googlePayDelegate;
	private ru.pelraro.ui.readmail.ReadMailController readMailController;
	private View showImagesView;
	private AnalyticsEventListener analyticsListener;
	private HeaderInfo headerInfo;
	private ToolbarAnimator toolbarAnimator;
	private MailMessageContainer messageContainer;
	private MailWebView webView;
	private MailMessageContent messageContent;
	private BannersContent bannersContent;
	private Collection<AttachMoney> attachMoneyList = new ArrayList<>();
	// Lifecycle state starts at `INITIALIZATION_STARTED` and changes through `applyState`.
	// `hasMailContent` treats `INITIALIZATION_ERROR` as having no content even when
	// `messageContent` is set.
	private State state = State.INITIALIZATION_STARTED;
	// The handler is bound to the main looper, so work posted here, such as the toolbar refresh
	// from `onWebContentChanged`, runs on the UI thread whichever thread made the call.
	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	// Holds the scroll listeners for the message container. `initToolbarScroll` registers the
	// toolbar listener under `Position.TOOLBAR`.
	private ScrollRegistry scrollRegistry = new ScrollRegistry();
	// Keeps a saved scroll offset. `restoreScrollPosition` applies it and `clearSavedScroll` drops
	// it.
	private ContentStateHolder contentState = new ContentStateHolder();
	// `handleActivityResult` uses this to cancel a transaction in the attaches adapter when a
	// `CANCEL_TRANSACTION` result arrives.
	private final ru.pelraro.ui.fragments.adapter.AdsCache adsCache = new ru.pelraro.ui.fragments.adapter.AdsCache();
	private boolean viewCreated = false;
	// Set from the contact-existence check in `ContactAddEvent`, and one of the four conditions
	// `isReadyForInsert` requires.
	private boolean isAccessGranted = false;
	private AnalyticsEventDispatcher analyticsTracker = new AnalyticsEventDispatcher();

	// Clicking the category plate switches the category change UI to its `PLATE` view type.
	private class PlateClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			changeCategoryView(Configuration.CategoryChangeBehavior.ViewType.PLATE);
		}
	}

	// Remembers the most recent URI target. Each setter replaces the previous one, so only the
	// last attach info or link receives a picked URI.
	private class ActionHolder {
		private AttachUriTarget delegate;

		void setAttachInfo(AttachInformation attachInfo){
			delegate = new AttachInformationTarget(attachInfo);
		}

		void setLink(String link) {
			delegate = new AttachNameTarget(link);
		}

		void dispatchUri(Uri selectedImage) {
			// The delegate is read into a local once, so the null check and the call use the same
			// target. A URI picked before any setter was called is silently dropped.
			AttachUriTarget target = delegate;
			if (target != null) {
				target.onUriPicked(selectedImage);
			}
		}
	}

	// Turns an attach action into an intent built by the factory. `NONE` yields `null`, so a null
	// intent means there is nothing to start.
	private enum AttachAction {
		NONE {
			@Override
			Intent perform(ru.pelraro.ui.attachmentsgallery.AttachIntentFactory galleryBridge, Uri path) {
				return null;
			}
		},
		SHARE {
			@Override
			Intent perform(ru.pelraro.ui.attachmentsgallery.AttachIntentFactory galleryBridge, Uri path) {
				return galleryBridge.createShareIntent(path);
			}
		},
		OPEN {
			@Override
			Intent perform(ru.pelraro.ui.attachmentsgallery.AttachIntentFactory galleryBridge, Uri path) {
				return galleryBridge.createOpenIntent(path);
			}
		};

		abstract Intent perform(ru.pelraro.ui.attachmentsgallery.AttachIntentFactory galleryBridge, Uri path);
	}

	// Access event that checks whether the current message's sender is already a contact. It is
	// queued when the add-contact screen returns `RESULT_CANCELED`.
	private static class ContactAddEvent extends FragmentAccessEvent<MailViewFragment, ru.pelraro.logic.content.handlers.ContactCheckHandler> {
		private static final long serialVersionUID = 7225124376663981031L;

		protected ContactAddEvent(MailViewFragment owner) {
			super(owner);
		}

		@Override
		public void access(ru.pelraro.logic.content.AccessProcessor accessor) throws AccessibilityException {
			// The owner lookup may throw `AccessibilityException`, which `access` declares rather
			// than handles.
			MailViewFragment fragment = getOwnerOrThrow();
			if (fragment.getMailContent() != null) {
				getDataManagerOrThrow().checkContactExists(fragment.getMailContent().getFrom(), this);
			}
			else {
				onEventComplete();
			}
		}

		@Override
		protected ru.pelraro.logic.content.handlers.ContactCheckHandler getCallHandler(final MailViewFragment fragment) {
			return new ru.pelraro.logic.content.handlers.ContactCheckHandler() {
				@Override
				public void onContactChecked(boolean b) {
					// The footer is redrawn only when the answer actually changes. For example,
					// `true` arriving while already `true` does nothing.
					if (fragment.isAccessGranted != b) {
						fragment.isAccessGranted = b;
						fragment.updateFooter();
					}
				}
			};
		}
	}

	// Click target for cloud saving. With an attach set, the click opens the single-attach dialog.
	// With only a URL, it opens the save-all dialog for that URL. The last setter wins.
	private class AttachClickListener implements View.OnClickListener {
		private AttachTarget actionTarget;

		void setUrl(String url){
			actionTarget = AttachTarget.ofUrl(url);
		}

		void setAttach(String url, Attach attach) {
			actionTarget = AttachTarget.ofAttach(url, attach);
		}

		@Override
		public void onClick(View view) {
			AttachTarget target = actionTarget;
			if (target != null) {
				String url = target.getUrl();
				Attach attach = target.getAttach();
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

	// Feeds only the vertical offset of the message container to the toolbar scroll tracker,
	// ignoring `left`. It always reports `LISTENING`.
	public static class MailScrollListener implements ScrollRegistry.OnScrollListener {
		private final ToolbarAnimator.ScrollTracker scrollTracker;

		public MailScrollListener(Context context, ToolbarAnimator.Params params) {
			scrollTracker = new ToolbarAnimator.ScrollTracker(context, params);
		}

		@Override
		public ScrollRegistry.ListenerState onScrolled(MailMessageContainer scroll, int left, int top) {
			scrollTracker.onScrolled(top);
			return ScrollRegistry.ListenerState.LISTENING;
		}
	}

	private class ViewActionClickListener implements View.OnClickListener {
		private final ru.pelraro.ui.fragments.view.ViewAction action;

		@Override
		public void onClick(View view) {
			// `onViewActionClick` runs before the action itself, so anything it records sees the
			// state before the action changes it.
			onViewActionClick();
			performViewAction(action);
		}

		private ViewActionClickListener(ru.pelraro.ui.fragments.view.ViewAction action) {
			this.action = action;
		}
	}

	protected View getErrorView() {
		return errorView;
	}

	public void restoreScrollPosition() {
		// Nothing happens unless an offset was saved and the container exists. The restore sets
		// only the vertical position and resets horizontal scroll to 0.
		if (contentState.hasSavedState()) {
			if (messageContainer != null) {
				messageContainer.scrollTo(0, contentState.getSavedValue());
			}
		}
	}

	public void clearSavedScroll() {
		contentState.clear();
	}

	public void initToolbarScroll() {
		// Needs both an attached activity and the message container. The activity is cast to
		// `ToolbarAnimatorHolder`, so hosting this fragment in any other activity fails with a
		// `ClassCastException` here.
		if (getActivity() != null && messageContainer != null) {
			toolbarAnimator = ((ru.pelraro.ui.ToolbarAnimatorHolder) getActivity()).getToolbarAnimator();
			ToolbarAnimator.Params toolbarAnimationParams = getBottomSheetComponent(getActivity());
			scrollRegistry.register(ScrollRegistry.Position.TOOLBAR, new MailScrollListener(getActivity(), toolbarAnimationParams));
			messageContainer.setClickListener(this::onToolbarClick);
			messageContainer.setToolbarAnimator(toolbarAnimator);
		}
	}

	@Override
	public FragmentManager getHostFragmentManager() {
		// Returns `null` while the fragment is not added, so callers must handle a missing
		// manager.
		if (isAdded()) {
			return getChildFragmentManager();
		} else {
			return null;
		}
	}

	@Override
    public String getCurrentAccount() {
        return getAccount();
    }

    @Override
    public void searchLettersFrom(String from) {
        // Opens search with a query built for the sender address and the `FROM` search type.
        // `setFlags` replaces any existing flags with no-animation.
        startActivity(new Intent(getActivity(), SearchActivity.class).
                putExtra("extra_search_query", (Parcelable) MailboxSearch.createSearchForFrom(from)).
                putExtra("extra_search_type", SearchMailsFragment.SearchType.FROM.toString()).
                setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
    }

    @Override
    public void copyEmailToClipboard(String email) {
        // Copies the address with a clipboard label and shows the matching "copied" toast, both
        // given as string resources.
        new ClipboardHelper(park.hotm.email.app.R.string.clipboard_label_email, email,
                park.hotm.email.app.R.string.copied_to_clipboard_toast_email)
                .copy(getActivity());
    }

	@Override
	public void handleActivityResult(RequestCode requestCode, int resultCode, Intent data) {
		// A Google Pay result goes only to the payment delegate and returns early. It skips the
		// branches below as well as `super.handleActivityResult` and `onResultData`.
		if (requestCode == RequestCode.GOOGLE_PAY) {
			googlePayDelegate.onActivityResult(resultCode, data);
			return;
		}
        // The same request code can be handled differently by outcome. For example, `ADD_CONTACT`
        // re-runs the contact check when cancelled but calls `onAddContactSuccess` on OK.
        // `CHANGE_CATEGORY_WITH_FILTER` passes `false` or `true` to `applyCategoryChange`.
        if (resultCode == Activity.RESULT_CANCELED) {
            switch (requestCode) {
                case SAVE_ATTACHMENTS_TO_CLOUD:
                case SAVE_TO_CLOUD:
                    // A cancelled cloud save offers a retry only when the returned intent carries
                    // `retry = true`. A null intent means no retry.
                    if (data != null && data.getBooleanExtra("retry", false)) {
						showSaveToCloudRetry();
					}
                    break;
				case ATTACHMENTS_ACTIVITY:
					// When the attachments screen reports the mail was deleted, a toast is shown
					// and the fragment leaves via the activity's back handling.
					if (data != null && data.getBooleanExtra("mail_deleted", false)) {
						ru.pelraro.util.toast.ToastHelper.from(getContext()).builder()
								.text(park.hotm.email.app.R.string.unable_to_load_message).build().show();
						getActivity().onBackPressed();
					}
					break;
				case ADD_CONTACT:
					getAccessEventHandler().handle(new MailViewFragment.ContactAddEvent(this));
					break;
				case CHANGE_CATEGORY_WITH_FILTER:
					applyCategoryChange(data, false);
					break;
				case CONTACT_INFO:
					updateHeader();
					break;
				default:
					break;
            }
        }
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {

				case UNSUBSCRIBE_MAIL:
					updateFooter();
					break;
				case CONTEXT_MENU:
					onMenuItemSelected(WebViewMenu.getSelectedItem(data));
					break;
				case CANCEL_TRANSACTION:
					// The transaction to cancel is identified by the `extra_tr_id` string in the
					// result intent.
					adsCache.cancelTransaction(attachesAdapter, data.getStringExtra("extra_tr_id"));
					break;
				case SAVE_ATTACHMENT:
					new ru.pelraro.ui.attachmentsgallery.saving.SaveAttachResultHandler().handle(data, this);
					break;
				case ADD_CONTACT:
					onAddContactSuccess();
					break;
				case LETTER_REMINDER:
					remindHelper.onReminderResult(data);
					break;
				case CHANGE_CATEGORY_WITH_FILTER:
					applyCategoryChange(data, true);
					break;
				case GET_CLOUD_PATH_FOR_ATTACHES:
					// If no `CloudPathProvider` is registered in the locator, the default cloud
					// folder string is used as the destination.
					ru.pelraro.portal.features.CloudPathProvider portal = ru.pelraro.di.locator.Locator.locate(ru.pelraro.portal.features.CloudPathProvider.class);
					showSaveAttachesToCloudDialog(portal != null ? portal.getPath(data) : getString(park.hotm.email.app.R.string.cloud_folder_to_save));
					break;
				case GET_CLOUD_PATH_FOR_ONE_ATTACH:
					ru.pelraro.portal.features.CloudPathProvider at = ru.pelraro.di.locator.Locator.locate(ru.pelraro.portal.features.CloudPathProvider.class);
					// The single attach to save travels back inside the result intent as a
					// serializable extra, next to the chosen path.
					showSaveToCloudDialog(at != null ? at.getPath(data) : getString(park.hotm.email.app.R.string.cloud_folder_to_save), (Attach) data.getSerializableExtra("EXTRA.HIDDEN.ATTACH"));
					break;
				default:
					break;
			}
		}
		// Every request code except `GOOGLE_PAY` also reaches the superclass handler and
		// `onResultData`, even after being handled above.
		super.handleActivityResult(requestCode, resultCode, data);
		onResultData(data);
	}

	public long[] getFolderIds() {
		// Without header info this returns an empty array. Otherwise it returns a one-element
		// array holding the header's folder id.
		return headerInfo == null ? new long[]{} : new long[]{headerInfo.getFolderId()};
	}

	protected void initTopDivider() {
		attachesBlock = contentContainer.findViewById(park.hotm.email.app.R.id.to_addr_block_top_divider);
	}

	@Override
	public String getMailTimestamp() {
		// Header time is divided by 1000 and returned as text, for example 90500 becomes "90". It
		// is `null` before header info exists.
		return headerInfo != null ? String.valueOf(headerInfo.getTime() / 1000L) : null;
	}

	public void addHeaderView(View headerView) {
		// The new header goes at index 1 when the gallery bridge reports a header already in the
		// container, otherwise at index 0.
		contentContainer.addView(headerView, galleryBridge.hasHeader(contentContainer) ? 1 : 0);
	}

	protected void initToAddrBlock() {
		letterViewSecondary = (LetterView) contentContainer.findViewById(park.hotm.email.app.R.id.to_addr_block);
	}

	@Override
	public void onAddContactAction() {
		onAddContactClick();
	}

	protected void applyState(State state) {
		log.d("Apply state " + state + " this = " + this);
		// The state is stored before `apply` runs, so code reached from `state.apply(this)`
		// already sees the new state.
		this.state = state;
		state.apply(this);
	}

	protected LetterView getLetterView() {
		return letterView;
	}

	public boolean isContentShown() {
		return contentShown;
	}

	protected void showAddresses(LetterViewType type, String addresses, int labelRes) {
		showAddressesWithViews(type, addresses, labelRes, null, null);
	}

	@Override
	public void startGooglePay(Bundle bundle) {
		googlePayDelegate.startPayment(bundle);
	}

	// Fills the address block chosen by `type`. A label is inflated with `labelRes`, and a blank
	// `View` stands in for a null header view. Empty addresses clear the block and either show
	// `emptyView` or hide the block. Non-empty addresses are loaded through a `LoadAddressesEvent`
	// on the access handler rather than inline.
	protected void showAddressesWithViews(LetterViewType type, String addresses, int labelRes, View headerView, View emptyView) {
		LetterView targetView = type.getView(this);
		View label = LayoutInflater.from(getActivity())
				.inflate(park.hotm.email.app.R.layout.mailview_header_to_label, null);
		((TextView) label.findViewById(park.hotm.email.app.R.id.label)).setText(labelRes);
		targetView.setHeaderViews(label, headerView == null ? new View(getActivity()) : headerView);
		targetView.setVisibility(View.VISIBLE);
		if (TextUtils.isEmpty(addresses)) {
			targetView.clearAddresses();
			if (emptyView != null) {
				targetView.addView(emptyView, createLetterViewLayoutParams());
			} else {
				targetView.setVisibility(View.GONE);
			}
		} else {
			getAccessEventHandler().handle(new LoadAddressesEvent(this, type, addresses));
		}
	}

	@Override
	public void onShowImagesClick() {
		// Hides the show-images prompt, then lets the web view load images automatically and stops
		// blocking network images, so remote pictures in the body can appear.
		View imagesView = showImagesView;
		if (imagesView != null) {
			imagesView.setVisibility(View.GONE);
		}
		WebView view = this.webView;
		if (view != null) {
			view.getSettings().setLoadsImagesAutomatically(true);
			this.webView.getSettings().setBlockNetworkImage(false);
		}
	}

	@Override
	public void onWebContentChanged() {
		// The toolbar refresh is posted to the main looper instead of being called directly.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				refreshToolbar();
			}
		});
	}

	protected void showFromBlock(HeaderInfo info, boolean updated) {
		// `prepareHeader` runs before the `FROM` block is filled, and the error view is passed as
		// that block's header view.
		prepareHeader();
		showAddressesWithViews(LetterViewType.FROM, info.getFrom(), park.hotm.email.app.R.string.mailbox_from, errorView, null);
	}

	public boolean isReadyForInsert() {
		// Inserting a contact needs all four conditions: category change available, sender check
		// positive, contact info present, and insertion allowed.
		return isChangeCategoryAvailable() && isAccessGranted && getContactInfo() != null && canInsertContact();
	}

	public HeaderInfo getHeaderInfo() {
		return headerInfo;
	}

	public void setAnalyticsListener(AnalyticsEventListener analyticsListener) {
		this.analyticsListener = analyticsListener;
		// The listener is kept in a field and also forwarded to the dispatcher, which delivers
		// tracked events to it.
		analyticsTracker.setListener(analyticsListener);
	}

	@Override
	public void onPaymentMethodSelected(PaymentMethod method, Bundle addData) {
		googlePayDelegate.onPaymentMethodSelected(method, addData);
	}

	@Override
	public DialogFactory createDialogFactory() {
		return new DialogFactory.Default<>(getContext());
	}

	ReadingSettings.Mode getSettingsPrefs() {
		// The reading mode is read fresh from default shared preferences on every call.
		return ReadingSettings.Mode.from(PreferenceManager.getDefaultSharedPreferences(getAppContext()));
	}

	// Returns `true` when the menu item was handled. It returns `false` for unknown ids, and for
	// "save image" when the fragment has no context.
	public boolean onMenuItemSelected(WebViewMenu.Item item) {
		switch (item.getId()) {
			case park.hotm.email.app.R.id.action_link_open:
				openAttachmentUrl(item.getExtra(), getLinkOpenType());
				return true;
			case park.hotm.email.app.R.id.action_link_copy:
				copyUrl(item.getExtra());
				return true;
			case park.hotm.email.app.R.id.action_link_share:
				sendText(item.getExtra());
				return true;
			case park.hotm.email.app.R.id.action_image_share:
				shareAttach(item.getExtra());
				return true;
			case park.hotm.email.app.R.id.action_image_open:
				openAttachmentFile(item.getExtra());
				return true;
			case park.hotm.email.app.R.id.action_image_save_as:
				saveImage(item.getExtra());
				return true;
			case park.hotm.email.app.R.id.action_image_save:
				Context context = getContext();
				if (context == null) {
					return false;
				}
				// "Save image" creates a target URI and queues an `AttachActionEvent` for the
				// selected image, with `attach.png` as the file name.
				Uri file = ImageUriFactory.createUri(context);
				getAccessEventHandler().handle(new MailViewFragment.AttachActionEvent(this, item.getExtra(), file, "attach.png"));
				return true;
			case park.hotm.email.app.R.id.action_email_find:
				// The three email actions first pull the address out of the item's extra according
				// to the item's type, then search, copy or compose with it.
				searchLettersFrom(extractMailtoAddress(item.getExtra(), item.getType()));
				return true;
			case park.hotm.email.app.R.id.action_email_copy:
				copyEmailToClipboard(extractMailtoAddress(item.getExtra(), item.getType()));
				return true;
			case park.hotm.email.app.R.id.action_email_send:
				composeEmailTo(extractMailtoAddress(item.getExtra(), item.getType()));
				return true;
			default:
				return false;
		}
	}

	@Override
	public String getCurrentMailId() {
		return getMailMessageId();
	}

	public boolean hasMailContent() {
		return messageContent != null && state != State.INITIALIZATION_ERROR;
	}

	@Override
	public String getPaymentTransactionId() {
		MailPaymentsMeta mailPaymentsMeta = getMailPaymentsMeta();
		if (mailPaymentsMeta != null) {
			return mailPaymentsMeta.getPaymentId();
		}
		return null;
	}

	public void clearNotification() {
		// Clears the push notification for this message using the account name and message id from
		// the header. Nothing is cleared before header info with a message id exists.
		String messageId = headerInfo == null ? null : headerInfo.getMailMessageId();
		if (messageId != null) {
			ClearNotificationParams params = new ClearNotificationParams.Builder(headerInfo.getAccountName())
					.setMessageIds(headerInfo.getMailMessageId()).build();
			NotificationHandler.from(requireActivity()).clearNotification(params);
		}
	}

	@Override
	public ru.pelraro.ui.fragments.mailbox.plates.payment.PaymentPlates getPaymentPlates() {
		return paymentPlates;
	}

	protected void clearNotificationIfRead() {
		String messageId = headerInfo == null ? null : headerInfo.getMailMessageId();
		if (messageId != null) {
			ru.pelraro.ui.readmail.ReadMailController controller = readMailController;
			// Only clears the notification when the read controller exists and already reports
			// this message as read.
			if (controller != null && controller.isRead(messageId)) {
				clearNotification();
			}
		}
	}

	Pair<Boolean, String> getDisplaySettings() {
		// Pairs the reading-mode flag with the text form of the reading settings mode from
		// preferences.
		return new Pair<>(isReadingModeEnabled, getSettingsPrefs().toString());
	}

	@Override
	public void onLoadFinished(Loader<String> loader, String message) {
		// The loader is destroyed once its message arrives, so the same message is not delivered
		// again later. The message is then shown as a toast.
		getLoaderManager().destroyLoader(loader.getId());
		ru.pelraro.util.toast.ToastHelper.from(getContext()).builder().text(message).build().show();
	}

	@Override
	public void updateCategoryPlate() {
		Configuration.CategoryChangeBehavior behavior = ConfigProvider.from(getAppContext()).getConfiguration()
				.getCategoryChangeBehavior();
		// Nothing happens until category change is ready to show. `METATHREAD` and `TRANSACTION`
		// use the category view types, `NO_CATEGORY` uses the no-category view types. If `PLATE`
		// is absent from the relevant set, the attaches layout is cleared instead. Any other
		// category type throws.
		if (categoryChangeFunctionalityReadyToShow()) {
			CategoryViewModel viewModel = getCurrentCategory();
			boolean plateShown = false;
			switch (viewModel.getType()) {
				case METATHREAD:
				case TRANSACTION:
					if (behavior.getCategoryViewTypes().contains(Configuration.CategoryChangeBehavior.ViewType.PLATE)) {
						bindCategoryView(getCategoryNoticeView(), viewModel.getIcon(), viewModel.getIconTintColor(), viewModel.getName(),
								false, false, ContextCompat.getColor(requireContext(), park.hotm.email.app.R.color.text),
								park.hotm.email.app.R.drawable.ic_arrow_down,
								getResources().getColor(park.hotm.email.app.R.color.icon_secondary));
						plateShown = true;
						break;
					}
					attachesLayout.removeAllViews();
					break;
				case NO_CATEGORY:
					if (behavior.getNoCategoryViewTypes().contains(Configuration.CategoryChangeBehavior.ViewType.PLATE)) {
						bindCategoryView(getCategoryNoticeView(), park.hotm.email.app.R.drawable.ic_all_apps,
								getResources().getColor(park.hotm.email.app.R.color.icon_secondary),
								park.hotm.email.app.R.string.add_mail_category, true, true,
								getResources().getColor(park.hotm.email.app.R.color.contrast_primary), -1, -1);
						plateShown = true;
						break;
					}
					attachesLayout.removeAllViews();
					break;
				default:
					throw new IllegalArgumentException("wrong cat");
			}
			// `onCategoryPlateShown` fires only when a plate was bound and the model differs from
			// the previous one. Two calls with the same model trigger it once. The model is stored
			// in both cases.
			if (plateShown && !viewModel.equals(categoryViewModel)) {
				onCategoryPlateShown();
			}
			categoryViewModel = viewModel;
		}
	}

	@Override
	public void onSubmitClick() {
		// Logged before the form is submitted, so the click is recorded even if submitting fails.
		log.d("onSubmitClick");
		submitForm();
	}

	@SuppressLint({"NewApi", "SetJavaScriptEnabled"})
	public void configureWebView(WebView view) {
		view.setVerticalScrollBarEnabled(true);
		view.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
		view.setOverScrollMode(View.OVER_SCROLL_NEVER);
		view.setLongClickable(true);
		view.setInitialScale(1);
		WebSettings settings = view.getSettings();
		settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
		settings.setSupportZoom(true);
		settings.setBuiltInZoomControls(true);
		settings.setUseWideViewPort(true);
		settings.setLoadWithOverviewMode(true);
		settings.setDisplayZoomControls(false);
		settings.setJavaScriptEnabled(true);
		settings.setLoadWithOverviewMode(true);
	}
}
