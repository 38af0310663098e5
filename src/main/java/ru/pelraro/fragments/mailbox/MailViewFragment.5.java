package ru.pelraro.fragments.mailbox;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;
import com.nobu_games.android.view.web.MailMessageContainer;
import com.nobu_games.android.view.web.MailWebView;
import com.nobu_games.android.view.web.ScrollRegistry;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import park.hotm.email.app.R;
import ru.pelraro.AvatarLoader;
import ru.pelraro.MailApplication;
import ru.pelraro.StorageDirectories;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.analytics.EventLogger;
import ru.pelraro.analytics.NullAnalyticsContext;
import ru.pelraro.ctrl.dialogs.WebViewMenu;
import ru.pelraro.fragments.AbstractWebViewHandlerFragment;
import ru.pelraro.fragments.adapter.AdItemHolder;
import ru.pelraro.fragments.adapter.AdapterEventHelper;
import ru.pelraro.fragments.adapter.AttachmentsAdapter;
import ru.pelraro.fragments.adapter.ContentAdapter;
import ru.pelraro.fragments.mailbox.newmail.BubbleView;
import ru.pelraro.fragments.settings.SettingsActivity;
import ru.pelraro.fragments.view.BubblePopupWindow;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.MarkOperation;
import ru.pelraro.mailbox.cmd.database.GetAdsParametersCommand;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.AdvertisingParameters;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.AttachCloud;
import ru.pelraro.mailbox.content.AttachCloudStock;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.AttachLink;
import ru.pelraro.mailbox.content.AttachMoney;
import ru.pelraro.mailbox.content.DataManagerAccess;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailBoxFolder;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MoneyToViewModelConverter;
import ru.pelraro.mailbox.content.impl.ActionBuilderImpl;
import ru.pelraro.mailbox.content.impl.CommonDataManager;
import ru.pelraro.ui.MailFileBrowserActivity;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.ui.attachmentsgallery.AttachPagerAdapter;
import ru.pelraro.ui.attachmentsgallery.AttachmentGalleryActivity;
import ru.pelraro.ui.attachmentsgallery.AttachmentGalleryHandler;
import ru.pelraro.uikit.dialog.LoadingDialog;
import ru.pelraro.uikit.dialog.MailDialog;
import ru.pelraro.util.SnackbarBuilder;
import ru.pelraro.util.print.PrintLoader;
import ru.pelraro.utils.DiskSpace;
import ru.pelraro.utils.address.AddressItem;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.view.letterview.LetterView;

@LogConfig(logLevel = Level.D, logTag = "MailViewFragment")
@SuppressLint("ValidFragment")
public class MailViewFragment extends AbstractWebViewHandlerFragment implements
        LoaderManager.LoaderCallbacks,
        MailWebView.ActionModeListener,
        AdapterEventHelper.Listener,
        AttachmentsAdapter.OnItemActionListener,
        MailFooterState.Listener,
        MailFooterCallback,
        MailFooterSource.Listener,
        BannerPresenter.Listener,
        MessageViewCallback,
        MessageViewHost,
        MailContentCallback,
        BubblePopupWindow.Listener {
    private View progressView;
    private View bodyView;
    private View accessDeniedBlock;
    private View footerBlock;
    private View retryView;
    private View bottomView;
    private ToggleButton toggleButton;
    private TextView textView;
    private MailApplication application;
    @Nullable
    private AnalyticsEventListener analyticsEventListener;
    private HeaderInfo<?> headerInfo;
    private MailWebView webView;
    @Nullable
    private MailMessageContent messageContent;
    private Collection<Attach> attachments;
    private Collection<AttachLink> attachLinks;
    private State state = State.INITIALIZATION_STARTED;

    /**
     * Starts as an empty list rather than null, so updateAttachList can run before money attaches
     * are set.
     */
    private Collection<AttachMoney> moneyAttaches = new ArrayList<>();
    private LoadingDialog dialogManager;

    /**
     * Loads the ads parameters from the database, then hands them with the banner content to
     * showDfpBanner.
     */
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

        @Override
        public void onComplete(@NonNull MailViewFragment fragment, Command command) {
            super.onComplete(fragment, command);
            // The ads parameters query finishes asynchronously. The banner is only shown if the
            // fragment is still added when the result arrives.
            if (fragment != null && fragment.isAdded()) {
                fragment.showDfpBanner(extractParameters(command.getResult()), mContent);
            }
        }

        private <T> AdvertisingParameters extractParameters(T result) {
            // The command result must be an AsyncDbHandler.CommonResponse whose item is an
            // AdvertisingParameters. Any other shape throws ClassCastException here.
            return (AdvertisingParameters) ((AsyncDbHandler.CommonResponse) result).getItem();
        }
    }

    private CommonDataManager dataManager;

    private static class SaveAttachmentEvent extends PermissionCheckEvent<MailViewFragment> {

        private static final long serialVersionUID = -7373053558497504154L;

        SaveAttachmentEvent(MailViewFragment fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            // The base access runs before the folder browser is started. onEventComplete is only
            // reached after the browser has been launched.
            super.access(holder);
            MailViewFragment f = getFragmentOrThrow();
            Intent intent = new Intent(f.getActivity(), MailFileBrowserActivity.class);
            // The browser is asked for folders only, since the attachment is saved into a chosen
            // folder.
            intent.putExtra("extra_only_folder", true);
            f.startForResult(intent, RequestCode.SAVE_ATTACHMENT);
            f.getActivity().overridePendingTransition(R.anim.open_up_activity, R.anim.close_up_activity);
            onEventComplete();
        }
    }

    private boolean isLoading;

    private String accountName;

    private Collection<AttachCloudStock> cloudStockAttaches;
    private Collection<AttachCloud> cloudAttaches;
    private View attachContainer;

    private RecyclerView recyclerView;

    private AttachmentsAdapter attachAdapter;

    private class AttachDirectoryListener implements AttachNameCallback {

        private final String account;

        public AttachDirectoryListener(String account) {
            this.account = account;
        }

        @Override
        public void onResult(String attach) {
            // Builds the target path by appending "/attach.png" to the name the callback returns.
            submitAccessEvent(new AttachPathEvent(MailViewFragment.this, account, attach + "/" + "attach.png"));
        }
    }

    // True when the account's attachment folder exists (or was created) and has room for the file
    private static boolean hasEnoughSpace(String account, AttachInformation information, Context context) {
        File sdCard = StorageDirectories.from(context).getAccountDirectory(account);
        // A missing account directory is created here. A null directory, or one that cannot be
        // created, counts as no space.
        if (sdCard != null && (sdCard.exists() || sdCard.mkdirs())) {
            long freeSpace = DiskSpace.getAvailableBytes(sdCard);

            // The comparison is strict: with 100 bytes free, a 100-byte file is refused and only a
            // 99-byte one passes.
            if (information.getFileSizeInBytes() < freeSpace) {
                return true;
            }
        }
        return false;
    }

    @Analytics
    private void trackAdsRead(AdItemHolder.BannerViewHolder holder) {
        requestAdsTracking(holder, Advertising.Location.MSG_BODY);
        // When the fragment is detached, a NullAnalyticsContext stands in so the event is skipped.
        // The ads tracking request above is still sent either way.
        final ContextWrapper ctx = isAdded() ? getActivity() : new NullAnalyticsContext();
        LinkedHashMap<String, String> data = new LinkedHashMap<String, String>();
        if (!(ctx instanceof NullAnalyticsContext)) {
            AnalyticsTracker.getLogger(ctx).sendEvent("ads_readmsg_Action", data);
        }
    }

    private void requestAdsTracking(AdItemHolder.BannerViewHolder holder, Advertising.Location location) {
        dataManager.getAdsManager().tracker(location)
                .trackAdsProviders(holder.getBanner().getCurrentProvider())
                .open()
                .requestSync();
    }

    @Override
    public boolean isActive() {
        return isActiveFragment();
    }

    @Override
    public void onAttachClick(int pos) {
        if (isAdded()) {
            final AttachInformation attachInfo = (AttachInformation) attachAdapter.getItem(pos);
            // Space is checked against the account's directory before the gallery opens. Otherwise
            // only the SD card dialog is shown.
            if (hasEnoughSpace(headerInfo.getAccountName(), attachInfo, getActivity())) {
                openGallery(attachInfo, pos);
            } else {
                showSdCardNotReadyDialog();
            }
        }
    }

    @Override
    public void onAttachActionsClick(int pos) {
        if (isAdded()) {
            final AttachInformation attachInfo = (AttachInformation) attachAdapter.getItem(pos);
            submitAccessEvent(new AttachActionsEvent(this, attachInfo));
        }
    }

    private class AttachClickListener implements View.OnClickListener {

        private final Attach attach;

        AttachClickListener(Attach attach) {
            this.attach = attach;
        }

        @Override
        public void onClick(View v) {
            // A listener built with a null attach does nothing on click.
            if (attach != null) {
                saveAttachmentToCloud(attach);
            }
        }
    }

    private void openGallery(AttachInformation attachInfo, int position) {
        // Both casts assume the attachment list uses a LinearLayoutManager. The visible range is
        // passed to the gallery with the clicked position.
        final int firstVisible = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        final int lastVisible = ((LinearLayoutManager) recyclerView.getLayoutManager()).findLastVisibleItemPosition();

        final Intent i = new Intent(getActivity(), AttachmentGalleryActivity.class);
        i.putExtra("visible_attachments", buildAttachHolder(position, attachInfo));
        i.putExtra("current_visible_attach_position", position);
        i.putExtra("mail_id", headerInfo.getMailMessageId());
        i.putExtra("mail_account", headerInfo.getAccountName());
        i.putExtra("folder_id", headerInfo.getFolderId());
        i.putExtra("from", accountName);
        i.putExtra("start_position", position);
        i.putExtra("attachments_count", messageContent.getAttachCount());
        i.putExtra("first_visible_position", firstVisible);
        i.putExtra("last_visible_position", lastVisible);
        // CLEAR_TOP reuses an existing gallery instance. NO_ANIMATION and the zero transition
        // below suppress the window animation.
        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        getActivity().overridePendingTransition(0, 0);
        startForResult(i, RequestCode.ATTACHMENTS_ACTIVITY);
    }

    private AttachPagerAdapter.AttachHolder buildAttachHolder(int position, AttachInformation you) {
        return new AttachPagerAdapter.AttachHolder(you,
                buildPreviewInfo(you, position), true);
    }

    private AttachmentGalleryActivity.PreviewInfo buildPreviewInfo(AttachInformation toAttach, int position) {
        final AttachmentGalleryActivity.PreviewInfo previewInfo;
        // The holder is null when the item is not laid out, for example when scrolled off screen.
        // The preview is then null.
        final RecyclerView.ViewHolder foundHolder = recyclerView.findViewHolderForPosition(position);
        final View lookFor = foundHolder == null ? null : foundHolder.itemView;
        // Guards against a recycled view that currently shows a different attach than the one
        // clicked.
        if (lookFor != null && ru.pelraro.fragments.adapter.AttachViewHelper.isAttachView(lookFor, toAttach)) {
            previewInfo = measurePreview(lookFor);
        } else {
            previewInfo = null;
        }
        return previewInfo;
    }

    /**
     * Records the thumbnail's on-screen position and size so the gallery can start its preview
     * from it.
     */
    private AttachmentGalleryActivity.PreviewInfo measurePreview(View hostView) {
        AttachmentGalleryActivity.PreviewInfo result = new AttachmentGalleryActivity.PreviewInfo();

        final ImageView iconView = (ImageView) hostView.findViewById(R.id.attachment_thumbnail);

        // startX and startY are window coordinates of the thumbnail. The rectangle below is its
        // visible part in its own coordinates. For a thumbnail half scrolled off the top, top is
        // greater than 0.
        final int[] ij = new int[2];
        iconView.getLocationInWindow(ij);
        result.startX = ij[0];
        result.startY = ij[1];
        result.width = iconView.getWidth();
        result.height = iconView.getHeight();

        final Rect outRect = new Rect();
        iconView.getLocalVisibleRect(outRect);
        result.left = outRect.left;
        result.top = outRect.top;
        result.right = outRect.right;
        result.bottom = outRect.bottom;
        return result;
    }

    private void showSdCardNotReadyDialog() {
        final MailDialog.DialogBuilder builder = new MailDialog.DialogBuilder(getActivity());
        builder.setMessage(getString(R.string.mailbox_mailcontent_attach_sd_card_is_not_ready));
        builder.setTitle(R.string.app_name);
        // The listener adds nothing of its own. The button only closes the dialog.
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        builder.create().show();
    }

    private void requestAttaches() {
        submitAccessEvent(new UpdateHeaderEvent(this, headerInfo));
    }

    private ContentAdapter contentAdapter;

    private static class ScrollListener implements ScrollRegistry.OnScrollListener {

        @NonNull
        private ContentAdapter.ScrollHandler listener;

        ScrollListener(@NonNull ContentAdapter.ScrollHandler listener) {
            this.listener = listener;
        }

        @Override
        public ScrollRegistry.ListenerState onScrolled(MailMessageContainer view, int l, int t) {
            listener.onScroll();
            // Returning LISTENING keeps this listener registered, so every scroll is forwarded to
            // the content adapter.
            return ScrollRegistry.ListenerState.LISTENING;
        }
    }

    private void setHeaderInfo(HeaderInfo<?> headerInfo) {
        this.headerInfo = headerInfo;
        // The buttons are null until the views exist. In that case only the header is stored and
        // the options menu is still invalidated.
        if (readButton != null && flaggedButton != null) {
            setControlsEnabled(this.headerInfo.isComparableWithMailMessage());
            setReadChecked(this.headerInfo.isNew());
            setFlagCheckedState(this.headerInfo.isFlagged());
        }
        getActivity().invalidateOptionsMenu();
    }

    public void markAsSeen() {
        // Only new messages are marked. The read button is unchecked at once, without waiting for
        // the mark request.
        if (headerInfo.isNew()) {
            setReadChecked(false);
            // A thread holding exactly one message is marked as a thread, and only when thread
            // mode is on for both the app and the folder. Otherwise the single message is marked.
            if (isFolderThreadEnabled(headerInfo.getFolderId()) && isSingleMessageThread()) {
                submitAccessEvent(new MarkThreadEvent(this, MarkOperation.UNREAD_UNSET, headerInfo.getThreadId(), headerInfo.getFolderId()));
            } else {
                submitAccessEvent(new MarkMessageEvent(this, MarkOperation.UNREAD_UNSET, headerInfo.getMailMessageId()));
            }
        }
    }

    private boolean isFolderThreadEnabled(long folderId) {
        // Both the app setting and the folder must allow threads.
        return SettingsActivity.isThreadModeEnabled(getActivity())
                && MailBoxFolder.isThreadEnabled(folderId);
    }

    private boolean isSingleMessageThread() {
        // Always false for headers that are not ThreadHeaderInfo.
        return headerInfo instanceof ThreadHeaderInfo && ((ThreadHeaderInfo) headerInfo).hasOnlyOneMessage();
    }

    private void setAttachLinks(Collection<AttachLink> attachLinks) {
        this.attachLinks = attachLinks;
    }

    private void setMoneyAttaches(Collection<AttachMoney> moneyAttaches) {
        this.moneyAttaches = moneyAttaches;
    }

    /**
     * The adapter lists items in this order: attachments, links, cloud, cloud stock, then money.
     * Positions passed to onAttachClick index into this list. Every collection must be non-null,
     * since addAll throws NullPointerException on null.
     */
    private void updateAttachList() {
        List list = new ArrayList<>();
        list.addAll(attachments);
        list.addAll(attachLinks);
        list.addAll(cloudAttaches);
        list.addAll(cloudStockAttaches);
        list.addAll(MoneyToViewModelConverter.convert(moneyAttaches));
        attachAdapter.setItems(list);
    }

    /**
     * Leaves only the progress view visible. Every other block is hidden until a later state
     * change.
     */
    private void showProgress() {
        attachContainer.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
        bodyView.setVisibility(View.GONE);
        retryView.setVisibility(View.GONE);
        accessDeniedBlock.setVisibility(View.GONE);
        footerBlock.setVisibility(View.GONE);
    }

    /**
     * Does nothing without a web view. Retry, access-denied and footer blocks are left as they
     * are.
     */
    void showWebView() {
        if (webView != null) {
            progressView.setVisibility(View.GONE);
            if (hasAttachments()) {
                attachContainer.setVisibility(View.VISIBLE);
            } else {
                attachContainer.setVisibility(View.GONE);
            }
            webView.setVisibility(View.VISIBLE);
        }
    }

    protected void loadMessage(boolean forceLoad) {
        submitAccessEvent(new GetMessageEvent(this, headerInfo, forceLoad));
    }

    private void notifyContentScrolled() {
        if (contentAdapter != null) {
            contentAdapter.getScrollHandler().onScroll();
        }
    }

    /**
     * Acts on the current state: a flagged message is unflagged and an unflagged one flagged.
     */
    public void toggleFlag() {
        if (headerInfo.isFlagged()) {
            trackMarkUnflag();
        } else {
            trackMarkFlag();
        }
    }

    /**
     * A new message is marked read. A read one is marked unread.
     */
    public void toggleRead() {
        if (headerInfo.isNew()) {
            trackMarkRead();
        } else {
            trackMarkUnread();
        }
    }

    @Analytics
    private void trackMarkUnread() {
        // The mark request is submitted even when detached. Only the analytics below depend on
        // being added.
        submitAccessEvent(new MarkMessageEvent(this, MarkOperation.UNREAD_SET, headerInfo.getMailMessageId()));
        final ContextWrapper activity = isAdded() ? getActivity() : new NullAnalyticsContext();
        // The plain event carries Action and Thread. The detailed event also adds message_id and
        // account, and String.valueOf turns a null into the text "null".
        Map<String, String> flurryData = new LinkedHashMap<String, String>();
        Map<String, String> gaData = new LinkedHashMap<String, String>();
        String action = String.valueOf("MarkUnread");
        gaData.put("Action", action);
        flurryData.put("Action", action);
        String inThread = String.valueOf(isThreadEnabled());
        gaData.put("Thread", inThread);
        flurryData.put("Thread", inThread);
        gaData.put("message_id", String.valueOf(getMessageId()));
        gaData.put("account", String.valueOf(getAccount()));
        if (!(activity instanceof NullAnalyticsContext)) {
            EventLogger tracker = AnalyticsTracker.getLogger(activity);
            tracker.sendEvent("Message_Action", flurryData);
            tracker.sendDetailedEvent("Message_Action", gaData);
        }
    }

    @Analytics
    private void trackMarkRead() {
        // Same shape as trackMarkUnread, with the UNREAD_UNSET operation and action "MarkRead".
        submitAccessEvent(new MarkMessageEvent(this, MarkOperation.UNREAD_UNSET, headerInfo.getMailMessageId()));
        final ContextWrapper activity = isAdded() ? getActivity() : new NullAnalyticsContext();
        Map<String, String> flurryData = new LinkedHashMap<String, String>();
        Map<String, String> gaData = new LinkedHashMap<String, String>();
        String action = String.valueOf("MarkRead");
        gaData.put("Action", action);
        flurryData.put("Action", action);
        String inThread = String.valueOf(isThreadEnabled());
        gaData.put("Thread", inThread);
        flurryData.put("Thread", inThread);
        gaData.put("message_id", String.valueOf(getMessageId()));
        gaData.put("account", String.valueOf(getAccount()));
        if (!(activity instanceof NullAnalyticsContext)) {
            EventLogger tracker = AnalyticsTracker.getLogger(activity);
            tracker.sendEvent("Message_Action", flurryData);
            tracker.sendDetailedEvent("Message_Action", gaData);
        }
    }

    @Analytics
    private void trackMarkUnflag() {
        // Same shape as trackMarkUnread, with the FLAG_UNSET operation and action "MarkUnflag".
        submitAccessEvent(new MarkMessageEvent(this, MarkOperation.FLAG_UNSET, headerInfo.getMailMessageId()));
        final ContextWrapper activity = isAdded() ? getActivity() : new NullAnalyticsContext();
        Map<String, String> flurryData = new LinkedHashMap<String, String>();
        Map<String, String> gaData = new LinkedHashMap<String, String>();
        String action = String.valueOf("MarkUnflag");
        gaData.put("Action", action);
        flurryData.put("Action", action);
        String inThread = String.valueOf(isThreadEnabled());
        gaData.put("Thread", inThread);
        flurryData.put("Thread", inThread);
        gaData.put("message_id", String.valueOf(getMessageId()));
        gaData.put("account", String.valueOf(getAccount()));
        if (!(activity instanceof NullAnalyticsContext)) {
            EventLogger tracker = AnalyticsTracker.getLogger(activity);
            tracker.sendEvent("Message_Action", flurryData);
            tracker.sendDetailedEvent("Message_Action", gaData);
        }
    }

    @Analytics
    private void trackMarkFlag() {
        // Same shape as trackMarkUnread, with the FLAG_SET operation and action "MarkFlag".
        submitAccessEvent(new MarkMessageEvent(this, MarkOperation.FLAG_SET, headerInfo.getMailMessageId()));
        final ContextWrapper activity = isAdded() ? getActivity() : new NullAnalyticsContext();
        Map<String, String> flurryData = new LinkedHashMap<String, String>();
        Map<String, String> gaData = new LinkedHashMap<String, String>();
        String action = String.valueOf("MarkFlag");
        gaData.put("Action", action);
        flurryData.put("Action", action);
        String inThread = String.valueOf(isThreadEnabled());
        gaData.put("Thread", inThread);
        flurryData.put("Thread", inThread);
        gaData.put("message_id", String.valueOf(getMessageId()));
        gaData.put("account", String.valueOf(getAccount()));
        if (!(activity instanceof NullAnalyticsContext)) {
            EventLogger tracker = AnalyticsTracker.getLogger(activity);
            tracker.sendEvent("Message_Action", flurryData);
            tracker.sendDetailedEvent("Message_Action", gaData);
        }
    }

    private View createBubbleView(AddressItem item) {
        BubbleView bubbleView = (BubbleView) getActivity().getLayoutInflater().inflate(R.layout.bubble_item, null);
        bubbleView.setMode(0);
        bubbleView.setOnClickListener(new BubbleClickListener(item));
        bubbleView.setOnLongClickListener(new BubbleLongClickListener(item));
        final TextView v = (TextView) bubbleView.findViewById(android.support.v4.R.id.text);
        v.setText(item.getDisplayText());

        final ImageView icon = (ImageView) bubbleView.findViewById(R.id.left_icon);
        AvatarLoader.from(application).forAddress(item.getEmail()).load(icon, item.getName(), getActivity());

        return bubbleView;
    }

    private void addContact(AddressItem item) {
        ContactInfoFragment.ContactInfo info = new ContactInfoFragment.ContactInfo(item.getName(), item.getEmail(), item.toString());
        // The contact's name, email and full address text are handed to the contact info screen.
        messageStateManager.openContactInfo(info);
    }

    private void showBubblePopup(View hostView, AddressItem item) {
        // The popup is anchored directly below the bubble with no offset.
        new BubblePopupWindow(getActivity(), item, this).showAsDropDown(hostView, 0, 0);
    }

    private void setReadChecked(boolean isChecked) {
        readButton.setChecked(isChecked);
        // Setting the checked state always re-enables the button as well.
        readButton.setEnabled(true);
    }

    @Override
    public void onActionModeStarted() {
        updatePadding(true);
    }

    @Override
    public void onActionModeFinished() {
        updatePadding(false);
    }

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
        };

        abstract Intent perform(AttachmentGalleryHandler handler, File file);
    }

    @Override
    public Loader<String> onCreateLoader(int i, Bundle bundle) {
        String subject = getMessageContent().getSubject();
        // TextUtils.isEmpty covers both null and "", so either gets the empty-subject text.
        subject = TextUtils.isEmpty(subject) ? getString(R.string.mailbox_mailmessage_empty_subject) : subject;
        return new PrintLoader(getAppContext(), printHelper, subject);
    }

    public void onSubjectLoaded(Loader<String> loader, String path) {
        // The loader is destroyed once its result arrives, so a later print starts a fresh load.
        // The resulting path is shown in a long snackbar.
        getLoaderManager().destroyLoader(loader.getId());
        SnackbarBuilder.from(getContext())
                .defaultStyle()
                .text(path)
                .longDuration()
                .show();
    }

    @Override
    public void onLoaderReset(Loader loader) {
        //do nothing
    }

    private static class FolderAccessEvent extends FragmentAccessEvent<MailViewFragment> {

        private final long mFolderId;

        protected FolderAccessEvent(MailViewFragment fragment, long folderId) {
            super(fragment);
            mFolderId = folderId;
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            // Only the folder access check runs. The PIN and authorization checks are skipped for
            // this event.
            try {
                new ActionBuilderImpl<>(getFragmentOrThrow().getActivity(), getDataManagerOrThrow())
                        .withoutPinAccessCheck()
                        .withoutAuthorizedAccessCheck()
                        .withFolderAccessCheck(mFolderId)
                        .performChecks();
                onEventComplete();
            } catch (DataManagerAccess.DataManagerNotReadyException e) {
                throw e; // nothing to do here at the moment;
            } catch (AccessibilityException e) {
                // Any other access failure switches the screen to ACCESS_DENIED and still
                // completes the event.
                getFragmentOrThrow().applyState(State.ACCESS_DENIED);
                onEventComplete();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Scroll position is saved before the superclass saves its own state.
        scrollRestorer.save();
        super.onSaveInstanceState(outState);
        outState.putSerializable("selected_attach", selectedAttachInfo);
        outState.putBoolean("menu_visibility", isMenuVisible());
        outState.putParcelable("extra_image_loader_state", imagePresenter.getState());
    }

    public HeaderInfo<?> getHeaderInfo() {
        return headerInfo;
    }

    @Nullable
    public MailMessageContent getMessageContent() {
        return messageContent;
    }

    protected View getBottomView() {
        return bottomView;
    }

    protected LetterView getSecondaryLetterView() {
        return secondaryLetterView;
    }

    protected LetterView getFromBlock() {
        return fromBlock;
    }

    protected LetterView getCcBlock() {
        return ccBlock;
    }

    protected WebView getWebView() {
        return webView;
    }

    protected View getInfoView() {
        return infoView;
    }

    protected View getFooterView() {
        return footerView;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Only the web view gets this menu. Other views fall through with no items.
        if (v.getId() == getWebView().getId()) {
            WebViewMenu.Builder builder = new WebViewMenu.Builder();
            String path = getHitTestExtra();
            final int hitTestType = getHitTestType();

            // Checks run in order: email, then web link, then image link. Any other hit type shows
            // no menu.
            if (isEmailUrl(path, hitTestType)) {
                addEmailMenuItems(builder, path, hitTestType);
            } else if (isWebLink(path, hitTestType)) {
                addLinkMenuItems(builder, path, hitTestType);
            } else if (isWebImageLink(path, hitTestType)) {
                // The same path is passed both as the link and as the image source.
                addImageMenuItems(builder, path, path, hitTestType);
            } else {
                return;
            }

            showWebViewMenu(builder);
        }
    }

    @Nullable
    private String getHitTestExtra() {
        String path;
        WebView.HitTestResult webViewResult = webView.getHitTestResult();
        // A null hit test result gives a null path, which the checks above must accept.
        path = webViewResult != null ? webViewResult.getExtra() : null;
        return path;
    }
}
