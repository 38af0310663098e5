package ru.pelraro.fragments.mailbox;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v7.widget.RecyclerView;
import android.util.Patterns;
import android.view.View;
import android.webkit.WebView;
import com.nobu_games.android.view.web.MailMessageContainer;
import com.nobu_games.android.view.web.MailWebView;
import com.nobu_games.android.view.web.ScrollRegistry;

import java.io.File;
import java.util.LinkedHashMap;
import java.util.Map;
import ru.pelraro.StorageProvider;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsSession;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.analytics.NullAnalyticsContext;
import ru.pelraro.ctrl.dialogs.CheckSenderInAddressBookCompleteDialog;
import ru.pelraro.ctrl.dialogs.CompressDialog;
import ru.pelraro.ctrl.dialogs.MoveToFolderDialog;
import ru.pelraro.ctrl.dialogs.WaitForActionDialogComplereFactory;
import ru.pelraro.ctrl.dialogs.WebViewMenu;
import ru.pelraro.fragments.AbstractWebViewHandlerFragment;
import ru.pelraro.fragments.adapter.AdapterEventHelper;
import ru.pelraro.fragments.adapter.AttachmentsAdapter;
import ru.pelraro.fragments.adapter.ContentAdapter;
import ru.pelraro.fragments.view.BubblePopupWindow;
import ru.pelraro.mailapp.chrometabs.ChromeTabsHelper;
import ru.pelraro.mailbox.MailboxSearch;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.database.GetAdsParametersCommand;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.AdvertisingParameters;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.BannersContent;
import ru.pelraro.mailbox.content.EditorFactory;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.impl.MarkNoSpamOperation;
import ru.pelraro.mailbox.content.impl.MoveTrashOperation;
import ru.pelraro.mailbox.content.impl.RemoveFromTrashOperation;
import ru.pelraro.ui.MailFileBrowserActivity;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.ui.SearchActivity;
import ru.pelraro.ui.attachmentsgallery.AttachmentGalleryHandler;
import ru.pelraro.ui.writemail.SharingActivity;
import ru.pelraro.ui.writemail.WriteActivity;
import ru.pelraro.uikit.actionbar.ActionBarController;
import ru.pelraro.uikit.dialog.LoadingDialog;
import ru.pelraro.util.ErrorSnackbarBuilder;
import ru.pelraro.utils.address.AddressItem;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;

/**
 * Screen that shows one mail message in a web view, with attachments, banners and a footer. It
 * also handles message actions (move, delete, spam) and the long-press menu for links, images and
 * addresses.
 */
@LogConfig(logLevel = Level.D, logTag = "MailViewFragment")
@SuppressLint("ValidFragment")
public class MailViewFragment extends AbstractWebViewHandlerFragment implements LoaderManager.LoaderCallbacks, MailWebView.ActionModeListener, AdapterEventHelper.Listener, AttachmentsAdapter.OnItemActionListener, MailFooterState.Listener, MailFooterCallback, MailFooterSource.Listener, BannerPresenter.Listener, ContentListener, ContentHeightListener, MailContentCallback, BubblePopupWindow.Listener {

	/**
	 * Every scroll, whatever its offsets, requests the item action. It always answers LISTENING.
	 */
	private static class ScrollListener implements ScrollRegistry.OnScrollListener {
		@NonNull
		private ContentAdapter.ItemActionListener listener;

		ScrollListener(@NonNull ContentAdapter.ItemActionListener listener) {
			this.listener = listener;
		}

		@Override
		public ScrollRegistry.ListenerState onScrolled(MailMessageContainer container, int i, int i2) {
			listener.onActionRequested();
			return ScrollRegistry.ListenerState.LISTENING;
		}
	}

	@Analytics
	public void moveToFolder() {
		final MoveToFolderDialog dialogBuilder = MoveToFolderDialog
				.newInstance(
						park.hotm.email.app.R.string.action_move_to_folder,
						new EditorFactory.MailsEditorFactory(headerInfo.getMailMessageId()),
						createUndoFabric(),
						new MailsUndoStringProvider(1),
						new WaitForActionDialogComplereFactory(), headerInfo.getFolderId(), 500014L);
		// The request code lets the dialog result come back to the right handler. The tag is the
		// one removeDialogs looks for.
		dialogBuilder.setRequestCode(RequestCode.MOVE_DIALOG);
		getFragmentManager().beginTransaction()
				.add(dialogBuilder, "FOLDER_SELECTION_DIALOG")
				.commitAllowingStateLoss();
		final ContextWrapper context = isAdded() ? getActivity() : new NullAnalyticsContext();
		Map<String, String> logParams = new LinkedHashMap<>();
		Map<String, String> eventParams = new LinkedHashMap<>();
		String action = String.valueOf("Move");
		logParams.put("Action", action);
		eventParams.put("Action", action);
		String thread = String.valueOf(isThreadEnabled());
		logParams.put("Thread", thread);
		eventParams.put("Thread", thread);
		String messageId = String.valueOf(getMailMessageId2());
		logParams.put("message_id", messageId);
		String account = String.valueOf(getAccount());
		logParams.put("account", account);
		if (!(context instanceof NullAnalyticsContext)) {
			final AnalyticsSession session = AnalyticsTracker.get(context);
			session.sendEvent("Message_Action", eventParams);
			session.sendParams("Message_Action", logParams);
		}
	}

	/**
	 * Each tag must match the one used when the dialog was added, such as
	 * "FOLDER_SELECTION_DIALOG" in moveToFolder or "MarkSpam" in markAsSpam. A renamed tag leaves
	 * that dialog on screen.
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
	 * Nothing is looked up or removed when the fragment is not added. executePendingTransactions
	 * runs the removal at once, so the next tag in removeDialogs sees the updated fragment
	 * manager. commitAllowingStateLoss avoids an exception after state is saved, but the removal
	 * may not survive a state restore.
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
	 * A message already in folder 500002L goes through RemoveFromTrashOperation. A message in any
	 * other folder goes through MoveTrashOperation.
	 */
	private void deleteMessage() {
		if (headerInfo.getFolderId() != 500002L) {
			moveToTrash();
		} else {
			removeFromTrash();
		}
	}

	@Analytics
	private void removeFromTrash() {
		final EditorFactory.MailsEditorFactory factory = new EditorFactory.MailsEditorFactory(getMailMessageId2());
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
		String action = String.valueOf("Delete");
		logParams.put("Action", action);
		eventParams.put("Action", action);
		String thread = String.valueOf(isThreadEnabled());
		logParams.put("Thread", thread);
		eventParams.put("Thread", thread);
		String messageId = String.valueOf(getMailMessageId2());
		logParams.put("message_id", messageId);
		String account = String.valueOf(getAccount());
		logParams.put("account", account);
		if (!(context instanceof NullAnalyticsContext)) {
			final AnalyticsSession session = AnalyticsTracker.get(context);
			session.sendEvent("Message_Action", eventParams);
			session.sendParams("Message_Action", logParams);
		}
	}

	@Analytics
	private void moveToTrash() {
		final MailsUndoStringProvider provider = new MailsUndoStringProvider(1);
		final EditorFactory.MailsEditorFactory editorFactory = new EditorFactory.MailsEditorFactory(getMailMessageId2());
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
		String action = String.valueOf("MoveToBin");
		logParams.put("Action", action);
		eventParams.put("Action", action);
		String thread = String.valueOf(isThreadEnabled());
		logParams.put("Thread", thread);
		eventParams.put("Thread", thread);
		String messageId = String.valueOf(getMailMessageId2());
		logParams.put("message_id", messageId);
		String account = String.valueOf(getAccount());
		logParams.put("account", account);
		if (!(context instanceof NullAnalyticsContext)) {
			final AnalyticsSession session = AnalyticsTracker.get(context);
			session.sendEvent("Message_Action", eventParams);
			session.sendParams("Message_Action", logParams);
		}
	}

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
		String action = String.valueOf("MarkSpam");
		logParams.put("Action", action);
		eventParams.put("Action", action);
		String thread = String.valueOf(isThreadEnabled());
		logParams.put("Thread", thread);
		eventParams.put("Thread", thread);
		String messageId = String.valueOf(getMailMessageId2());
		logParams.put("message_id", messageId);
		String account = String.valueOf(getAccount());
		logParams.put("account", account);
		if (!(context instanceof NullAnalyticsContext)) {
			final AnalyticsSession session = AnalyticsTracker.get(context);
			session.sendEvent("Message_Action", eventParams);
			session.sendParams("Message_Action", logParams);
		}
	}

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
		String action = String.valueOf("MarkNotSpam");
		logParams.put("Action", action);
		eventParams.put("Action", action);
		String thread = String.valueOf(isThreadEnabled());
		logParams.put("Thread", thread);
		eventParams.put("Thread", thread);
		String messageId = String.valueOf(getMailMessageId2());
		logParams.put("message_id", messageId);
		String account = String.valueOf(getAccount());
		logParams.put("account", account);
		if (!(context instanceof NullAnalyticsContext)) {
			final AnalyticsSession session = AnalyticsTracker.get(context);
			session.sendEvent("Message_Action", eventParams);
			session.sendParams("Message_Action", logParams);
		}
	}

	static class BannerSettings {
		private final boolean enabled;

		/**
		 * Unboxing a null Boolean throws. Banners are enabled only when the app is not purchased.
		 */
		BannerSettings(Boolean appPurchased) {
			enabled = !appPurchased;
		}

		/**
		 * The argument is ignored; the placement is always "banner".
		 */
		public String getPlacement(String returnEmail) {
			return "banner";
		}

		public boolean isEnabled() {
			return enabled;
		}
	}

	private class AttachClickListener implements View.OnClickListener {
		private final Attach attach;

		AttachClickListener(Attach attach) {
			this.attach = attach;
		}

		@Override
		public void onClick(View view) {
			// A listener built with a null attach does nothing on click.
			if (attach != null) {
				saveAttachmentToCloud(attach);
			}
		}
	}

	@Nullable
	private int getHitTestType() {
		final WebView.HitTestResult result = webView.getHitTestResult();
		return result != null ? result.getType() : WebView.HitTestResult.UNKNOWN_TYPE;
	}

	private void showWebViewMenu(WebViewMenu.Builder builder) {
		final CompressDialog compressDialog = builder.build();
		compressDialog.setTarget(this, RequestCode.CONTEXT_MENU);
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
	 * Link items come first, then the image title, then the image items. This order is the order
	 * of the menu.
	 */
	private void addImageMenuItems(final WebViewMenu.Builder builder, final String imageTitle, final String extra, final int type) {
		addLinkMenuItems(builder, extra, type);
		builder.addTitle(imageTitle);
		builder.addItem(park.hotm.email.app.R.id.action_image_save, park.hotm.email.app.R.string.action_image_save, extra, type);
		builder.addItem(park.hotm.email.app.R.id.action_image_save_as, park.hotm.email.app.R.string.action_image_save_as, extra, type);
		builder.addItem(park.hotm.email.app.R.id.action_image_share, park.hotm.email.app.R.string.action_image_share, extra, type);
		builder.addItem(park.hotm.email.app.R.id.action_image_open, park.hotm.email.app.R.string.action_image_open, extra, type);
	}

	private static boolean isEmailUrl(final String extra, final int type) {
		return extractEmail(extra, type) != null;
	}

	/**
	 * Needs SRC_ANCHOR_TYPE and a full match of Patterns.WEB_URL. A partial match is not enough.
	 */
	private static boolean isWebLink(final String extra, final int type) {
		return extra != null && type == WebView.HitTestResult.SRC_ANCHOR_TYPE && Patterns.WEB_URL.matcher(extra).matches();
	}

	/**
	 * Accepts IMAGE_TYPE or SRC_IMAGE_ANCHOR_TYPE, and the URL must fully match Patterns.WEB_URL.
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
	 * The email actions run extractEmail again on the stored extra and type, so they can receive
	 * null. Returns true only for ids handled here.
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
			case park.hotm.email.app.R.id.action_image_save: {
				// Unlike openImage and shareImage, no AttachAction is set on this event.
				final File file = new File(StorageProvider.from(getAppContext()).getDownloadDir(), "attach.png");
				postEvent(new ImageOpenEvent(this, item.getExtra(), file.getAbsolutePath()));
				return true;
			}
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
	 * The URL must be stored before the permission event is posted, so it is known when the folder
	 * chosen in the file browser comes back.
	 */
	private void saveImageWithPermission(String imageUrl) {
		attachStateListener.setUrlTarget(imageUrl);
		requestStoragePermission();
	}

	private void requestStoragePermission() {
		postEvent(new SaveAttachmentEvent(this));
	}

	/**
	 * A null intent is ignored. If no activity can handle the intent, or starting it is refused,
	 * an error snackbar is shown instead of throwing.
	 */
	private void startExternalActivity(Intent intent) {
		if (intent != null) {
			try {
				startActivity(intent);
			} catch (ActivityNotFoundException | SecurityException e) {
				ErrorSnackbarBuilder.create(getContext()).withDefaults()
						.setMessage(park.hotm.email.app.R.string.application_unavailable_to_open_this_file).show();
			}
		}
	}

	private void openImage(String imageUrl) {
		// The image, share and save targets all use the same attach.png path in the download
		// directory, so each new image reuses that file name.
		final File file = new File(StorageProvider.from(getAppContext()).getDownloadDir(), "attach.png");
		final ImageOpenEvent event = new ImageOpenEvent(this, imageUrl, file.getAbsolutePath());
		event.setAction(AttachAction.OPEN);
		postEvent(event);
	}

	private void shareImage(String imageUrl) {
		final File file = new File(StorageProvider.from(getAppContext()).getDownloadDir(), "attach.png");
		final ImageOpenEvent event = new ImageOpenEvent(this, imageUrl, file.getAbsolutePath());
		event.setAction(AttachAction.SHARE);
		postEvent(event);
	}

	private void copyLink(String extra) {
		new CopyLabelListener(park.hotm.email.app.R.string.clipboard_label_url,
				extra, park.hotm.email.app.R.string.copied_to_clipboard_toast_url).copy(getActivity());
	}

	private void openLink(String linkUrl) {
		ChromeTabsHelper.create(linkUrl).open(getActivity());
	}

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
	 * The explicit class plus setPackage keep this intent inside the app. EXTRA_EMAIL takes a
	 * String array, so the single address is wrapped in one.
	 */
	public void shareEmailAddress(String email) {
		startActivity(WriteActivity.createIntentForAction(android.content.Intent.ACTION_SEND)
				.setClass(getActivity(), SharingActivity.class)
				.addCategory(android.content.Intent.CATEGORY_DEFAULT)
				.setType("text/plain")
				.setPackage(getActivity().getPackageName())
				.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{email}));
	}

	@Override
	public void searchMailsFrom(String extra) {
		// The cast to Parcelable selects the Parcelable overload of putExtra for the search
		// object.
		startActivity(new Intent(getActivity(), SearchActivity.class)
				.putExtra("extra_search_query", (Parcelable) MailboxSearch.createSearchForFrom(extra))
				.putExtra("extra_search_type", SearchMailsFragment.SearchType.FROM.toString())
				.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION));
	}

	private static class SaveAttachmentEvent extends PermissionCheckEvent<MailViewFragment> {

		private static final long serialVersionUID = -7373053558497504154L;

		SaveAttachmentEvent(MailViewFragment fragment) {
			super(fragment);
		}

		/**
		 * super.access runs before the file browser is launched. overridePendingTransition only
		 * takes effect when called right after the activity start. onEventComplete is called only
		 * after both steps.
		 */
		@Override
		public void access(AccessCallBackHolder holder) throws AccessibilityException {
			super.access(holder);
			final MailViewFragment fragment = getFragmentOrThrow();
			final Intent intent = new Intent(fragment.getActivity(), MailFileBrowserActivity.class);
			intent.putExtra("extra_only_folder", true);
			fragment.startActivityForResult(intent, RequestCode.SAVE_ATTACHMENT);
			fragment.getActivity().overridePendingTransition(park.hotm.email.app.R.anim.open_up_activity,
					park.hotm.email.app.R.anim.close_up_activity);
			onEventComplete();
		}
	}

	private static class AdsParametersEvent extends FragmentAccessEvent<MailViewFragment> {

		private final AdvertisingBanner mContent;

		AdsParametersEvent(MailViewFragment fragment, AdvertisingBanner content) {
			super(fragment);
			mContent = content;
		}

		@Override
		public void access(AccessCallBackHolder holder) throws AccessibilityException {
			getDataManagerOrThrow().submitRequest(new GetAdsParametersCommand(getFragmentOrThrow().getActivity()), this);
		}

		/**
		 * The command finishes asynchronously, so the banner is shown only while the fragment is
		 * still added.
		 */
		@Override
		public void onComplete(@NonNull MailViewFragment fragment, Command command) {
			super.onComplete(fragment, command);
			if (fragment != null && fragment.isAdded()) {
				fragment.showDfpBanner(extractParameters(command.getResult()), mContent);
			}
		}

		/**
		 * Unchecked casts: the result must be an AsyncDbHandler.CommonResponse whose item is
		 * AdvertisingParameters, or a ClassCastException is thrown.
		 */
		private <T> AdvertisingParameters extractParameters(T result) {
			return (AdvertisingParameters) ((AsyncDbHandler.CommonResponse) result).getItem();
		}
	}

	private class AttachNameListener implements AttachNameCallback {

		private final AttachInformation attachInfo;

		AttachNameListener(AttachInformation info) {
			this.attachInfo = info;
		}

		/**
		 * Posts the save with the chosen file name, the current message id and the account name.
		 */
		@Override
		public void onResult(String name) {
			postEvent(new AttachSaveEvent(MailViewFragment.this, attachInfo, messageContent.getId(), accountName, name));
		}
	}

	private class AttachDirectoryListener implements AttachNameCallback {

		private final String imageUrl;

		public AttachDirectoryListener(String imageUrl) {
			this.imageUrl = imageUrl;
		}

		/**
		 * The chosen directory gets the fixed file name appended. For example, "dir" becomes
		 * "dir/attach.png".
		 */
		@Override
		public void onResult(String path) {
			ImageOpenEvent event = new ImageOpenEvent(MailViewFragment.this, imageUrl, path + "/attach.png");
			postEvent(event);
		}
	}

	/**
	 * NONE returns null, meaning there is no intent to start. SHARE and OPEN delegate to the
	 * gallery handler.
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
				return handler.share(file);
			}
		},

		OPEN {
			@Override
			Intent perform(AttachmentGalleryHandler handler, File file) {
				return handler.open(file);
			}
		};

		abstract Intent perform(AttachmentGalleryHandler handler, File file);
	}

	/**
	 * The content string passed to the constructor is stored as the command params. The command
	 * runs on the single "COMPUTATION" executor.
	 */
	private static class AppendScriptsCommand extends Command {

		private final Context context;

		@Nullable
		@Override
		protected Object onExecute(CommandContext context) {
			return appendScripts(context);
		}

		public AppendScriptsCommand(Context context, String content) {
			super(content);
			this.context = context;
		}

		@NonNull
		@Override
		protected CommandExecutor selectCodeExecutor(CommandContext context) {
			return context.getSingleCommandExecutor("COMPUTATION");
		}

		/**
		 * The parameter named context shadows the field, so this.context is needed to reach the
		 * Android Context.
		 */
		@Nullable
		protected String appendScripts(CommandContext context) {
			return MessageRenderJsBridge.appendScripts(this.context, (String) getParams());
		}
	}

	private LoadingDialog dialogManager;

	private ActionBarController actionBarController;

	private MailWebView webView;

	private MailMessageContainer messageContainer;

	private ContentAdapter attachPresenter2;

	private RecyclerView recyclerView;

	@Nullable
	private MailMessageContent messageContent;

	@Nullable
	private BannersContent bannersContent;

	private boolean isLoading;

	/**
	 * Every new instance starts in INITIALIZATION_STARTED.
	 */
	private State state = State.INITIALIZATION_STARTED;

	@Nullable
	private AnalyticsEventListener analyticsListener;

	/**
	 * Holds the image URL between the save-as menu choice and the folder result.
	 */
	private SaveTargetHolder attachStateListener = new SaveTargetHolder();
}
