package ru.pelraro.fragments.mailbox;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.RectF;
import android.provider.ContactsContract;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;
import com.nobu_games.android.view.web.MailMessageContainer;
import com.nobu_games.android.view.web.MailWebView;
import com.nobu_games.android.view.web.ScrollRegistry;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import park.hotm.email.app.R;
import ru.pelraro.ConfigurationLocator;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.analytics.NullAnalyticsContext;
import ru.pelraro.fragments.AbstractWebViewHandlerFragment;
import ru.pelraro.fragments.adapter.AdPlacementCallback;
import ru.pelraro.fragments.adapter.AdapterEventHelper;
import ru.pelraro.fragments.adapter.AttachItemDecoration;
import ru.pelraro.fragments.adapter.AttachmentsAdapter;
import ru.pelraro.fragments.adapter.BannersAdapter;
import ru.pelraro.fragments.adapter.ContentAdapter;
import ru.pelraro.fragments.mailbox.newmail.PermissionRequester;
import ru.pelraro.fragments.settings.BaseSettingsActivity;
import ru.pelraro.fragments.utils.HiddenBlockToggler;
import ru.pelraro.fragments.view.BubblePopupWindow;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.database.GetAdsParametersCommand;
import ru.pelraro.mailbox.cmd.ContactsCommand;
import ru.pelraro.mailbox.cmd.server.CommandStatus;
import ru.pelraro.mailbox.cmd.server.MailCommandStatus;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.Advertising;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.AdvertisingParameters;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.AttachInformation;
import ru.pelraro.mailbox.content.AttachLink;
import ru.pelraro.mailbox.content.AttachmentHelper;
import ru.pelraro.mailbox.content.BannersContent;
import ru.pelraro.mailbox.content.Configuration;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailAttacheMoney;
import ru.pelraro.mailbox.content.MailFeature;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MetaContact;
import ru.pelraro.mailbox.content.MoneyToViewModelConverter;
import ru.pelraro.mailbox.content.Permission;
import ru.pelraro.ui.MailFileBrowserActivity;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.ui.attachmentsgallery.AttachIntentBuilder;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.Locator;
import ru.pelraro.utils.safeutils.SafeResolver;
import ru.pelraro.view.letterview.LetterView;

@LogConfig(logLevel = Level.D, logTag = "MailViewFragment")
@SuppressLint("ValidFragment")
public class MailViewFragment extends AbstractWebViewHandlerFragment
        implements LoaderManager.LoaderCallbacks, MailWebView.ActionModeListener,
        AdapterEventHelper.Listener, AttachmentsAdapter.OnItemActionListener, MailFooterState.Listener,
        MailFooterCallback, MailFooterSource.Listener, BannerPresenter.Listener, ImagesLoadingListener,
        MessageBodyListener, MailContentCallback, BubblePopupWindow.Listener {

    private View mBodyView2;
    private MailWebView mWebView;

    @Nullable
    private MailMessageContent mMsgContent;

    private TextView mSubjectView;
    private ViewGroup mAttachContainer2;
    private ContentAdapter mAttachPresenter2;
    private HiddenBlockToggler mFragmentUtils;
    private LinearLayout mFromToLayout;
    private ToggleButton mToggleButton;
    private View mBottomDivider;
    private LetterView mFromBlock;
    private LetterView mToBlock;
    private LetterView mCcBlock;
    private View mCcTopDivider;
    private View mToTopDivider;
    private View mBottomView;
    private View attachContainer;
    private TextView attachToggleHeader;
    private MailMessageContainer mMessageContainer;
    @Nullable
    private AnalyticsEventListener mAnalyticsListener;

    private PermissionRequester mNewMailHandler = new PermissionRequester(this);
    private boolean mIsLoading;
    private State mState = State.INITIALIZATION_STARTED;

    /**
     * The adapter item at the given position must be a money attachment for the cast.
     */
    private ru.pelraro.fragments.adapter.AttachMoneyAdapter.AttachmentRemoveListener mMoneyClickListener = new ru.pelraro.fragments.adapter.AttachMoneyAdapter.AttachmentRemoveListener() {
        @Override
        public void onRemoveClick(int position) {
            MailAttacheMoney model = ru.pelraro.utils.AttachMoneyUtils.cast(mAttachAdapter.getItem(position), MailAttacheMoney.class);
            showCancelMoneyDialog(model);
        }
    };

    private SaveTargetHolder attachStateListener = new SaveTargetHolder();
    /**
     * Banner visibility is reported with the visible rectangle so the ad slot host can track
     * views.
     */
    private class AdBannerHolder extends BannerAdapterBase {

        AdBannerHolder(Context context, Advertising.Location location, AdPlacementCallback callback) {
            super(context, location, callback);
        }

        @Override
        void onBannerVisible(BannersAdapter.BannerViewHolder holder, RectF rect) {
            adSlotHost.trackBannerView(holder.itemView, rect);
        }
    }

    /**
     * This always returns LISTENING, so the callback stays registered for every scroll.
     */
    private static class ScrollListener implements ScrollRegistry.OnScrollListener {
        @NonNull
        private ContentAdapter.ScrollCallback listener;

        ScrollListener(@NonNull ContentAdapter.ScrollCallback listener) {
            this.listener = listener;
        }

        @Override
        public ScrollRegistry.ListenerState onScrolled(MailMessageContainer view, int scrollX, int scrollY) {
            listener.onScroll();
            return ScrollRegistry.ListenerState.LISTENING;
        }
    }

    /**
     * This fetches ad parameters, then shows the DFP banner only if the fragment is still added
     * when the command completes. The command result is expected to be a CommonResponse whose item
     * is AdvertisingParameters, or the cast throws.
     */
    private static class AdsParametersEvent extends FragmentAccessEvent<MailViewFragment> {

        private final AdvertisingBanner mContent;
        AdsParametersEvent(MailViewFragment fragment, AdvertisingBanner content) {
            super(fragment);
            mContent = content;
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            getDataManagerOrThrow()
                    .submitRequest(new GetAdsParametersCommand(getFragmentOrThrow().getActivity()), this);
        }

        @Override
        public void onComplete(@NonNull MailViewFragment refObject, Command command) {
            super.onComplete(refObject, command);
            if (refObject != null && refObject.isAdded()) {
                refObject.showDfpBanner(extractParameters(command.getResult()), mContent);
            }
        }

        private <T> AdvertisingParameters extractParameters(T commonResponse) {
            return (AdvertisingParameters) ((AsyncDbHandler.CommonResponse) commonResponse).getItem();
        }
    }

    /**
     * mMsgContent is read when the name arrives, not when the listener is built, so it must still
     * be loaded at that point.
     */
    private class AttachNameListener implements AttachNameCallback {

        private final AttachInformation attachInfo;

        AttachNameListener(AttachInformation attachInfo) {
            this.attachInfo = attachInfo;
        }

        @Override
        public void onResult(String name) {
            // The message id is taken from the currently loaded content.
            performAccessEvent(new AttachSaveEvent(MailViewFragment.this, attachInfo, mMsgContent.getId(), mFrom, name));
        }
    }

    /**
     * NONE produces no intent, so callers must handle null.
     */
    private enum AttachAction {
        NONE {
            @Override
            Intent perform(AttachIntentBuilder builder, File file) {
                return null;
            }
        },
        SHARE {
            @Override
            Intent perform(AttachIntentBuilder builder, File file) {
                return builder.createShareIntent(file);
            }
        },
        OPEN {
            @Override
            Intent perform(AttachIntentBuilder builder, File file) {
                return builder.createOpenIntent(file);
            }
        };

        abstract Intent perform(AttachIntentBuilder builder, File file);
    }

    /**
     * The argument means disabled and is inverted. A null Boolean throws on unboxing.
     */
    static class BannerSettings {
        private final boolean enabled;

        BannerSettings(Boolean disabled) {
            this.enabled = !disabled;
        }

        public String getPlacement(String placement) {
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
        public void onClick(View v) {
            // A listener built with a null attach ignores clicks.
            if (attach != null) {
                saveAttachmentToCloud(attach);
            }
        }
    }
    /**
     * super.access checks the permission first. Then a folder-only browser is opened, and the
     * chosen folder comes back under SAVE_ATTACHMENT. The event completes as soon as the browser
     * is launched, not when a folder is chosen.
     */
    private static class SaveAttachmentEvent extends PermissionCheckEvent<MailViewFragment> {
        private static final long serialVersionUID = -7373053558497504154L;

        SaveAttachmentEvent(MailViewFragment fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder holder) throws AccessibilityException {
            super.access(holder);
            final MailViewFragment fragment = getFragmentOrThrow();
            Intent intent = new Intent(fragment.getActivity(), MailFileBrowserActivity.class);
            intent.putExtra("extra_only_folder", true);
            fragment.startActivityForResult(intent, RequestCode.SAVE_ATTACHMENT);
            fragment.getActivity().overridePendingTransition(R.anim.open_up_activity, R.anim.close_up_activity);
            onEventComplete();
        }
    }

    /**
     * An empty subject is replaced by a placeholder. Long-press copies whichever text is shown.
     */
    private void setSubject(String subject) {
        if (TextUtils.isEmpty(subject)) {
            subject = getString(R.string.mailbox_mailmessage_empty_subject);
        }
        mSubjectView.setText(subject);
        mSubjectView.setOnLongClickListener(new CopyLabelListener(R.string.clipboard_label_subject, subject));
    }

    protected void bindFromAddress(HeaderInfo<?> headerInfo, boolean hasFrom) {
        findFromBlock();
        fillAddressBlock(mFromBlock, headerInfo.getFrom(), R.string.mailbox_from, mBottomView, null);
    }

    protected void findFromBlock() {
        mFromBlock = (LetterView)mAttachContainer2.findViewById(R.id.from_addr_block);
    }

    protected void findToBlock() {
        mToBlock = (LetterView)mAttachContainer2.findViewById(R.id.to_addr_block);
    }

    protected void findCcBlock() {
        mCcBlock = (LetterView)mAttachContainer2.findViewById(R.id.cc_addr_block);
    }

    protected void findCcTopDivider() {
        mCcTopDivider = mAttachContainer2.findViewById(R.id.cc_addr_block_top_divider);
    }

    protected void findToTopDivider() {
        mToTopDivider = mAttachContainer2.findViewById(R.id.to_addr_block_top_divider);
    }

    protected void fillAddressBlock(LetterView letterView, String addressString, int addrNameResource) {
        fillAddressBlock(letterView, addressString, addrNameResource, null, null);
    }

    /**
     * The block is cleared first, so calling this again replaces its contents instead of
     * appending. A non-empty string yields one bubble per parsed address that has an email.
     * Entries without one are dropped, and the labelled block stays visible even if none remain.
     * An empty string shows emptyView if one is given, otherwise the whole block is hidden.
     */
    protected void fillAddressBlock(LetterView letterView, String addressString,
                                    int addrNameResource, View emptyAnchor, View emptyView) {
        letterView.clearAddresses();
        View v = LayoutInflater.from(getActivity()).inflate(R.layout.mailview_header_to_label, null);
        TextView labelView = (TextView)v.findViewById(R.id.label);
        labelView.setText(addrNameResource);
        // Without an anchor, a new detached View is passed in its place.
        letterView.setLabelViews(v, emptyAnchor == null ? new View(getActivity()) : emptyAnchor);
        letterView.setVisibility(View.VISIBLE);
        if (!TextUtils.isEmpty(addressString)) {
            List<ru.pelraro.utils.address.AddressItem> items = ru.pelraro.utils.address.AddressParser.parse(addressString);
            for(ru.pelraro.utils.address.AddressItem addrItem : items) {
                if (addrItem.getEmail() != null) {
                    letterView.addView(createBubbleView(addrItem), wrapContentParams());
                }
            }
        } else if (emptyView != null) {
            letterView.addView(emptyView, wrapContentParams());
        } else {
            letterView.setVisibility(View.GONE);
        }
    }

    private static LinearLayout.LayoutParams wrapContentParams() {
        return new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    /**
     * The toggle is wired only when the header has a bottom view.
     */
    private void setupDetailsToggle() {
        if(mBottomView != null) {
            final ToggleButton button = mToggleButton;
            button.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // the hidden block is inflated lazily on the first toggle
                    if (mBodyView2 == null) {
                        LayoutInflater.from(getContext()).inflate(getHiddenBlockLayout(), mFromToLayout, true);
                        mBodyView2 = mFromToLayout.findViewById(R.id.hidden_block);
                        updateAddressBlocks();
                        mFragmentUtils = new HiddenBlockToggler(mBodyView2);
                    }
                    if (updateHiddenBlock(isChecked)) {
                        final ViewGroup.LayoutParams lp = buttonView.getLayoutParams();
                        final int horizontalPadding = mToggleButton.getPaddingLeft() + mToggleButton.getPaddingRight();
                        final String label = isChecked
                                ? mToggleButton.getTextOn().toString()
                                : mToggleButton.getTextOff().toString();
                        // The width is re-measured on every successful toggle because the on and
                        // off labels differ in length. It uses the upper-cased label plus left and
                        // right padding. For example, a label measuring 80 px with 12 px padding
                        // on each side gives a width of 104 px.
                        lp.width = (int) (mToggleButton.getPaint().measureText(label.toUpperCase()) + horizontalPadding);
                        buttonView.setLayoutParams(lp);
                    } else {
                        // When the block did not change, the button is set back so its checked
                        // state keeps matching the block's visibility.
                        buttonView.setChecked(!isChecked);
                    }
                }
            });
        }
    }

    protected int getHiddenBlockLayout() {
        return R.layout.hidden_block_from_to;
    }

    /**
     * This does nothing until content is loaded. To and Cc pass no emptyView, so an empty field
     * hides its block, and its divider is hidden with it.
     */
    protected void updateAddressBlocks() {
        if (mMsgContent != null) {
            findToBlock();
            fillAddressBlock(mToBlock, mMsgContent.getTo(), R.string.mailbox_to);
            findCcBlock();
            fillAddressBlock(mCcBlock, mMsgContent.getCC(), R.string.mailbox_cc);
            findCcTopDivider();
            mCcTopDivider.setVisibility(TextUtils.isEmpty(mMsgContent.getCC()) ? View.GONE : View.VISIBLE);
            findToTopDivider();
            mToTopDivider.setVisibility(!TextUtils.isEmpty(mMsgContent.getTo()) ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Only a real change is applied: hide when visible and unchecked, show when hidden and
     * checked. Any other combination returns false. mBodyView2 and mFragmentUtils must already
     * exist, so this may only run after the first toggle has inflated the hidden block.
     */
    protected boolean updateHiddenBlock(boolean isChecked) {
        boolean result = false;
        mWebView.invalidate();
        boolean isVisible = mBodyView2.getVisibility() == View.VISIBLE;
        if (isVisible && !isChecked) {
            result = mFragmentUtils.hide();
        } else if (!isVisible && isChecked) {
            result = mFragmentUtils.show();
        }

        return result;
    }

    private void showUnverifiedWarning() {
        final ViewGroup dkimWarningLayout = (ViewGroup) LayoutInflater.from(getContext())
                .inflate(R.layout.notice_header, mAttachContainer2, false);
        final TextView warningMessage = (TextView) dkimWarningLayout.findViewById(R.id.warning_message);
        warningMessage.setMovementMethod(LinkMovementMethod.getInstance());
        warningMessage.setText(getUnverifiedWarningText(), TextView.BufferType.SPANNABLE);
        // Index 0 puts the warning above everything else already in the header container.
        mAttachContainer2.addView(dkimWarningLayout, 0);
    }

    /**
     * The "read more" link is appended only when a URL is configured. The colour span and the link
     * span both cover the whole "read more" text, separated from the warning by two spaces.
     */
    private CharSequence getUnverifiedWarningText() {
        CharSequence result = getString(R.string.unverified_sender_warning);
        if (!TextUtils.isEmpty(getConfiguration().getDkimMoreUrl())) {
            final String readMore = getString(R.string.read_more);
            Spannable text = new SpannableString(readMore);
            text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getContext(), R.color.dkim_hyperlink)), 0, readMore.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            text.setSpan(dkimLinkSpan, 0, readMore.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            result = TextUtils.concat(result, "  ", text);
        }
        return result;
    }

    /**
     * mMsgContent must be non-null here. The list order is regular attachments, then links, cloud
     * items and cloud stock, with money models always last.
     */
    private void updateAttachments() {
        mAttachCount = mMsgContent.getAttachCount();
        mAttachments = mMsgContent.getAttachList(Attach.Disposition.ATTACHMENT);
        mAttachLink = mMsgContent.getAttachLinksList();
        mAttachsCloud = mMsgContent.getAttachmentsCloud();
        mAttachCloudStock = mMsgContent.getAttachmentsCloudStock();
        mMoneyAttaches = mMsgContent.getAttachMoney();
        mFrom = mMsgContent.getFrom();
        logAttachmentsState();
        // With no attachments of either kind, the list is simply hidden.
        if (hasAttachments2()) {
            listAttaches.setVisibility(View.VISIBLE);
            listAttaches.setItemAnimator(new AttachmentItemAnimator());
            listAttaches.addItemDecoration(new AttachItemDecoration(getActivity()));

            List attachs = new ArrayList<>();
            attachs.addAll(mAttachments);
            if (!mAttachLink.isEmpty()) {
                attachs.addAll(mAttachLink);
                // The link group refresh is skipped when the first link already refers to a file.
                if (!hasLinkWithFile()) {
                    addAttachmentLinkGroup();
                }
            }
            // Money attachments are requested at most once while an update is pending.
            if (needsMoneyLoad()) {
                requestMoneyAttachments();
            }

            attachs.addAll(mAttachsCloud);
            attachs.addAll(mAttachCloudStock);
            List attachViewModels = new ArrayList<>();
            attachViewModels.addAll(attachs);
            attachViewModels.addAll(MoneyToViewModelConverter.convert(mMoneyAttaches));
            mAttachAdapter = new AttachmentsAdapter(getActivity(),
                    attachViewModels, getHeaderInfo2().getAccountName(),
                    this, mMoneyClickListener);
            listAttaches.setAdapter(mAttachAdapter);
            attachContainer.setVisibility(View.VISIBLE);
            // The count covers the non-money items plus the money items. For example, 2
            // attachments, 1 link and 1 money item give a label count of 4.
            attachToggleHeader.setText(AttachmentHelper.getAttachmentsLabelText(getContext(), attachs.size() + mMoneyAttaches.size(), attachs));
        } else {
            listAttaches.setVisibility(View.GONE);
        }
    }

    private boolean needsMoneyLoad() {
        return !mMoneyAttaches.isEmpty() && !hasPendingUpdate;
    }

    /**
     * The flag is set before submitting, so needsMoneyLoad stays false and no second request goes
     * out until hasPendingUpdate is cleared.
     */
    private void requestMoneyAttachments() {
        hasPendingUpdate = true;
        dataManager.submitRequest(new ContactsCommand(getAppContext(), dataManager.getMailboxContext(),
                mMsgContent.getId(), mMsgContent.getFrom()));
    }

    /**
     * Money items count on their own, so the list is shown even when mAttachCount is 0.
     */
    private boolean hasAttachments2() {
        return mAttachCount > 0 || !mMoneyAttaches.isEmpty();
    }

    private void logAttachmentsState() {
        StringBuilder message = new StringBuilder()
                .append("setAttachments: ");
        message.append("mAttachCount = ").append(mAttachCount);
        if (mAttachments != null) {
            message.append("mAttachments.size() = ").append(mAttachments.size());
        } else {
            message.append("mAttachments = null");
        }
        message.append("; ");
        if (mAttachLink != null) {
            message.append("mAttachLink.size() = ").append(mAttachLink.size());
        } else {
            message.append("mAttachLink = null");
        }
        message.append("; ");
        if (mAttachsCloud != null) {
            message.append("mAttachsCloud.size() = ").append(mAttachsCloud.size());
        } else {
            message.append("mAttachsCloud = null");
        }
        if (mAttachCloudStock != null) {
            message.append("mAttachCloudStock.size() = ").append(mAttachCloudStock.size());
        } else {
            message.append("mAttachCloudStock = null");
        }
        message.append("; ");
        message.append("mFrom = ").append(mFrom).append(";");
        log.d(message.toString());
    }

    /**
     * Only the first link is inspected. An empty list gives false.
     */
    private boolean hasLinkWithFile() {
        Iterator<AttachLink> linksIt = mAttachLink.iterator();
        return linksIt.hasNext() && linksIt.next().getFileId() != null;
    }

    /**
     * A refresh is started only when the message has a link group id.
     */
    private void addAttachmentLinkGroup() {
        if (mMsgContent.getAttachLinkGroupId() != null) {
            performAccessEvent(new RefreshAttachLinksEvent(this));
        }
    }

    @Override
    public void onContentLoading() {
        applyPendingState2(State.LOADING_CONTENT);
    }

    @Override
    public void onContentLoaded(Command<?, ?> command, @Nullable BannersContent topBanner, @Nullable BannersContent bottomBanner) {
        // Content and both banners are stored before the state change, so the handler for the new
        // state can see them.
        if (command.getResult() instanceof CommandStatus.OK) {
            mMsgContent = (MailMessageContent) ((CommandStatus.OK) command.getResult()).getData();
            this.topBanner = topBanner;
            mBannersContent = bottomBanner;
            applyPendingState2(State.LOADED_CONTENT_OK);
        } else {
            // NO_MSG clears mIsLoading. Every other failed result leaves it set.
            mIsLoading = !(command.getResult() instanceof MailCommandStatus.NO_MSG);
            applyPendingState2(State.LOAD_ERROR);
        }
    }

    @Override
    public void onAccessDenied() {
        applyPendingState2(State.ACCESS_DENIED);
    }

    @Override
    public void onLoadError() {
        applyPendingState2(State.LOAD_ERROR);
    }

    @Analytics
    @Override
    public void onShowImagesAvailable() {
        if (anchorView != null) {
            anchorView.setVisibility(View.VISIBLE);
        }
        if (mWebView != null) {
            mWebView.getSettings().setLoadsImagesAutomatically(false);
            mWebView.getSettings().setBlockNetworkImage(true);
        }
        // events are only sent while the fragment is attached
        final ContextWrapper context = isAdded() ? getActivity() : new NullAnalyticsContext();
        final String eventName = "Show_Images_Btn_Visible_Event";
        Map<String, String> eventParams = new LinkedHashMap<>();
        final SettingsMarkedTextHolder textHolder = new SettingsMarkedTextHolder(getSettingsPair());
        eventParams.put("preference_state",
                String.valueOf(textHolder.consumeText("")));
        boolean manualState = textHolder.isMarked();
        // The event is sent only while attached and only when the settings holder is not marked.
        if(!(context instanceof NullAnalyticsContext) && !manualState) {
            AnalyticsTracker.from(context).trackEvent(eventName, eventParams);
        }
    }

    @Override
    public void onImagesEnabled() {
        if (anchorView != null) {
            anchorView.setVisibility(View.GONE);
        }
        if (mWebView != null) {
            mWebView.getSettings().setLoadsImagesAutomatically(true);
            mWebView.getSettings().setBlockNetworkImage(false);
        }
    }

    /**
     * The body is rendered only after a successful load or re-render. In any other state this is a
     * no-op, so mMsgContent is non-null whenever it is used here.
     */
    @Override
    public void renderBody() {
        if (mState == State.LOADED_CONTENT_OK || mState == State.RENDERED) {
            loadHtmlContent(MessageRenderJsBridge.appendScripts(getAppContext(), mMsgContent.getFormattedBodyHtml()));
        }
    }

    /**
     * All of these must hold: the feature is supported, content is loaded, the message allows
     * unsubscribing, and it is in a regular folder.
     */
    public boolean isUnsubscribeAvailable() {
        return dataManager.isFeatureSupported(MailFeature.UNSUBSCRIBE_MAIL, getContext()) && getMessageContent() != null &&
                getMessageContent().getCanUnsubscribe() && isInRegularFolder();
    }

    /**
     * FAIL_ONLY warns only on an explicit FAIL. NOT_PASS warns on any known result other than
     * PASS. A null DKIM result, missing content or any other configuration value never shows the
     * warning.
     */
    private boolean isDkimWarningVisible() {
        boolean result = false;
        if (mMsgContent != null) {
            final Configuration.DKIMWarning dkimWarning = getConfiguration().getDkimWarning();
            final boolean failVisible = dkimWarning == Configuration.DKIMWarning.FAIL_ONLY
                    && mMsgContent.getDkim() == MailMessageContent.Dkim.FAIL;
            final boolean notPassVisible = dkimWarning == Configuration.DKIMWarning.NOT_PASS
                    && mMsgContent.getDkim() != null
                    && mMsgContent.getDkim() != MailMessageContent.Dkim.PASS;
            result = failVisible || notPassVisible;
        }
        return result;
    }

    /**
     * All four conditions must hold: the footer is forced or enabled, mHasStarted is set, the
     * message carries contact metadata, and some app can insert or edit contacts.
     */
    public boolean canAddContact() {
        return isAddContactFooterShown() && mHasStarted && getMetaContact() != null && hasContactsApp();
    }

    private boolean isAddContactFooterShown() {
        return BaseSettingsActivity.isAddContactFooterForced(getActivity()) || getConfiguration().isAddContactFooterEnabled();
    }

    private Configuration getConfiguration() {
        return Locator.from(getContext()).locate(ConfigurationLocator.class).getConfiguration();
    }

    /**
     * A null result, including the resolver's default, means no app handles inserting or editing a
     * contact.
     */
    private boolean hasContactsApp() {
        Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
        intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
        ResolveInfo resolveInfo = (ResolveInfo) SafeResolver.from(getActivity())
                .resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY).withDefault(null).get();
        return resolveInfo != null;
    }

    /**
     * This runs startAddContact for any request code. That method rechecks the permission, so a
     * denied request does nothing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        startAddContact();
    }

    @Analytics
    public void onAddContactClick() {
        // Without the contacts permission, the permission is requested first, and the result
        // callback starts the flow.
        if (Permission.READ_CONTACTS.isGranted(getActivity())) {
            startAddContact();
        } else {
            mNewMailHandler.requestPermission(Permission.READ_CONTACTS);
        }
        ContextWrapper context = isAdded() ? getActivity() : new NullAnalyticsContext();
        final String eventName = "AddContact_Dialogue_Action";
        Map<String, String> eventParams = new LinkedHashMap<>();

        eventParams.put("Action", String.valueOf("AddClick"));
        if (!(context instanceof NullAnalyticsContext)) {
            AnalyticsTracker.from(context).trackEvent(eventName, eventParams);
        }
    }

    /**
     * Clearing mHasStarted makes canAddContact return false afterwards.
     */
    @Analytics
    private void onContactAdded() {
        mHasStarted = false;
        applyUnsubscribe();
        ContextWrapper context = isAdded() ? getActivity() : new NullAnalyticsContext();
        final String eventName = "AddContact_Dialogue_Action";
        Map<String, String> eventParams = new LinkedHashMap<>();

        eventParams.put("Action", String.valueOf("AddSuccess"));
        if (!(context instanceof NullAnalyticsContext)) {
            AnalyticsTracker.from(context).trackEvent(eventName, eventParams);
        }
    }

    /**
     * The email is always passed. Name and phone are added only when non-empty. Nothing happens
     * without a meta contact or without the contacts permission.
     */
    private void startAddContact() {
        MetaContact contact = getMetaContact();
        if (contact != null && Permission.READ_CONTACTS.isGranted(getActivity())) {
            Intent intent = new Intent(Intent.ACTION_INSERT_OR_EDIT);
            intent.setType(ContactsContract.Contacts.CONTENT_ITEM_TYPE);
            intent.putExtra(ContactsContract.Intents.Insert.EMAIL, contact.getEmail());
            if (!TextUtils.isEmpty(contact.getName())) {
                intent.putExtra(ContactsContract.Intents.Insert.NAME, contact.getName());
            }
            if (!TextUtils.isEmpty(contact.getPhone())) {
                intent.putExtra(ContactsContract.Intents.Insert.PHONE, contact.getPhone());
            }
            // This asks the contacts editor to finish after saving, so the result comes back under
            // ADD_CONTACT.
            intent.putExtra("finishActivityOnSaveCompleted", true);
            startActivityForResult(intent, RequestCode.ADD_CONTACT);
        }
    }

    /**
     * The contact is parsed once and cached. While the content is missing or its meta string is
     * empty, this returns null and tries again on the next call.
     */
    @Nullable
    private MetaContact getMetaContact() {
        MailMessageContent content = getMessageContent();
        if (metaContact == null  && content != null) {
            String meta = content.getMeta();
            if (!TextUtils.isEmpty(meta)) {
                metaContact = MetaContact.parse(meta);
            }
        }
        return metaContact;
    }

}
