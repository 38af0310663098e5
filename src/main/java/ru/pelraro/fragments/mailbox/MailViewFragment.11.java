package ru.pelraro.fragments.mailbox;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.ToggleButton;
import com.nobu_games.android.view.web.MailMessageContainer;
import com.nobu_games.android.view.web.MailWebView;
import com.nobu_games.android.view.web.ScrollRegistry;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.Date;
import park.hotm.email.app.R;
import ru.pelraro.fragments.AbstractWebViewHandlerFragment;
import ru.pelraro.fragments.adapter.AttachmentsAdapter;
import ru.pelraro.fragments.adapter.AdapterEventHelper;
import ru.pelraro.fragments.adapter.ContentAdapter;
import ru.pelraro.fragments.view.BubblePopupWindow;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandContext;
import ru.pelraro.mailbox.cmd.CommandExecutor;
import ru.pelraro.mailbox.cmd.RefreshAttachLinksCommand;
import ru.pelraro.mailbox.cmd.database.DatabaseStatus;
import ru.pelraro.mailbox.cmd.database.GetAdsParametersCommand;
import ru.pelraro.mailbox.content.AccessCallBackHolder;
import ru.pelraro.mailbox.content.AccessibilityException;
import ru.pelraro.mailbox.content.AdvertisingBanner;
import ru.pelraro.mailbox.content.AdvertisingParameters;
import ru.pelraro.mailbox.content.AsyncDbHandler;
import ru.pelraro.mailbox.content.Attach;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailItemTransactionCategory;
import ru.pelraro.mailbox.content.MailMessage;
import ru.pelraro.mailbox.content.MailMessageContent;
import ru.pelraro.mailbox.content.MailMessageId;
import ru.pelraro.ui.MailFileBrowserActivity;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.ui.UiController;
import ru.pelraro.ui.attachmentsgallery.AttachmentGalleryHandler;
import ru.pelraro.uikit.dialog.LoadingDialog;
import ru.pelraro.util.DateFormatter;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;

@LogConfig(logLevel = Level.D, logTag = "MailViewFragment")
@SuppressLint("ValidFragment")
public class MailViewFragment extends AbstractWebViewHandlerFragment
        implements LoaderManager.LoaderCallbacks, MailWebView.ActionModeListener,
        AdapterEventHelper.Listener, AttachmentsAdapter.OnItemActionListener,
        MailFooterState.Listener, MailFooterCallback, MailFooterSource.Listener, BannerPresenter.Listener,
        MailViewCallback, MessageActionsListener, MailContentCallback, BubblePopupWindow.Listener {

    private static final Log log = Log.getLog(MailViewFragment.class);
    private boolean flag;
    private ToggleButton toggleButton;
    private TextView textView;
    private UiController uiController;
    @Nullable
    private AnalyticsEventListener analyticsEventListener;
    private LoadingDialog loadingDialog;
    private View contentView;
    private ContentAdapter contentAdapter;
    private BannerPresenter<BannerPosition> bannerPresenter;
    private String textValue;
    /**
     * Every fragment starts in INITIALIZATION_STARTED.
     */
    private State state = State.INITIALIZATION_STARTED;
    private boolean extraFlag = false;
    private View.OnClickListener requestMessageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Calls requestMessage with true.
            requestMessage(true);
        }
    };

    /**
     * Adds the message render scripts to a mail body off the UI thread. The body is passed as the
     * command's parameter.
     */
    private static class AppendScriptsCommand extends Command {

        private final Context context;

        public AppendScriptsCommand(Context context, String aBody) {
            super(aBody);
            this.context = context;
        }


        @Override
        @NonNull
        protected CommandExecutor selectCodeExecutor(CommandContext executor) {
            // Runs on the single executor named "COMPUTATION", so these commands execute one at a
            // time on it.
            return executor.getSingleCommandExecutor("COMPUTATION");
        }

        @Override
        @Nullable
        protected Object onExecute(CommandContext executor) {
            return appendScripts(executor);
        }

        @Nullable
        protected String appendScripts(CommandContext executor) {
            // getParams() holds the body string given to the constructor.
            return MessageRenderJsBridge.appendScripts(context, (String) getParams());
        }
    }

    public static class PlainHeaderInfo extends HeaderInfo<Parcelable> {

        private static final long serialVersionUID = -171872570712224800L;

        private String mId;
        private String mSubject;
        private String mFrom;
        private String mTo;
        private String mCC;
        private Date mDate;
        private int mAttachCount;
        private boolean mIsFlagged;
        private boolean mIsNew;
        private long mFolderId;
        private String mAccountName;
        private long mSendDate;

        public PlainHeaderInfo() {
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them. Any field added, removed or
         * reordered must change both methods the same way, or every later field is read from the
         * wrong bytes.
         */
        public PlainHeaderInfo(Parcel aIn) {
            mId = aIn.readString();
            mSubject = aIn.readString();
            mFrom = aIn.readString();
            mTo = aIn.readString();
            mCC = aIn.readString();
            mDate = new Date(aIn.readLong());
            mAttachCount = aIn.readInt();
            // Booleans travel as one byte each: 1 reads back as true, and any other value reads
            // back as false.
            mIsFlagged = aIn.readByte() == 1;
            mIsNew = aIn.readByte() == 1;
            mFolderId = aIn.readLong();
            mAccountName = aIn.readString();
            mSendDate = aIn.readLong();
        }


        public static final Creator<PlainHeaderInfo> CREATOR = new Creator<PlainHeaderInfo>() {
            @Override
            public PlainHeaderInfo createFromParcel(Parcel in) {
                return parseParcel(in);
            }

            @Override
            public PlainHeaderInfo[] newArray(int size) {
                return createArray(size);
            }

            public PlainHeaderInfo parseParcel(Parcel in) {
                return new PlainHeaderInfo(in);
            }


            public PlainHeaderInfo[] createArray(int size) {
                return new PlainHeaderInfo[size];
            }
        };

        @Override
        public String getMailMessageId() {
            return mId;
        }

        @Override
        public String getSubject() {
            return mSubject;
        }

        @Override
        public String getFrom() {
            return mFrom;
        }

        @Override
        public String getTo() {
            return mTo;
        }

        @Override
        public String getCc() {
            return mCC;
        }

        @Override
        public String getDate(Context context) {
            return DateFormatter.getInstance().format(getDate().getTime(), context);
        }

        @Override
        public Date getDate() {
            // Returns a copy, so callers cannot change the stored date through the returned
            // object.
            return new Date(mDate.getTime());
        }

        @Override
        public boolean hasAttachments() {
            // Only a positive count means attachments. Zero or a negative count reports none.
            return getAttachCount() > 0;
        }

        public int getAttachCount() {
            return mAttachCount;
        }

        @Override
        public boolean isFlagged() {
            return mIsFlagged;
        }

        @Override
        public void setFlagged(boolean aFlagged) {
            mIsFlagged = aFlagged;
        }

        @Override
        public boolean isNew() {
            return mIsNew;
        }

        @Override
        public void setIsNew(boolean aIsNew) {
            mIsNew = aIsNew;
        }

        @Override
        public long getFolderId() {
            return mFolderId;
        }

        @Override
        public String getAccountName() {
            return mAccountName;
        }

        public void setmId(String mId) {
            this.mId = mId;
        }

        public void setmSubject(String aSubject) {
            this.mSubject = aSubject;
        }

        public void setmFrom(String aFrom) {
            this.mFrom = aFrom;
        }

        public void setmTo(String aTo) {
            this.mTo = aTo;
        }

        public void setmCC(String aCC) {
            this.mCC = aCC;
        }

        public void setmDate(Date aDate) {
            // Stores a copy of the caller's date. A null aDate throws here.
            this.mDate = new Date(aDate.getTime());
        }

        public void setmAttachCount(int aAttachCount) {
            this.mAttachCount = aAttachCount;
        }

        public void setmIsFlagged(boolean aIsFlagged) {
            this.mIsFlagged = aIsFlagged;
        }

        public void setmIsNew(boolean aIsNew) {
            this.mIsNew = aIsNew;
        }

        public void setmFolderId(long aFolderId) {
            this.mFolderId = aFolderId;
        }

        public void setmAccountName(String aAccountName) {
            this.mAccountName = aAccountName;
        }

        public void setSendDate(long aSendDate) {
            this.mSendDate = aSendDate;
        }

        @Override
        public long getSendDate() {
            return this.mSendDate;
        }

        /**
         * A plain header carries no category and no thread, so these return fixed values.
         */
        public MailItemTransactionCategory getMailCategory() {
            return MailItemTransactionCategory.NO_CATEGORIES;
        }

        public String getThreadId() {
            return null;
        }

        /**
         * Writes only this class's own fields and never calls super, so the base item is not
         * written. The parcel constructor must read this same sequence back.
         */
        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(mId);
            dest.writeString(mSubject);
            dest.writeString(mFrom);
            dest.writeString(mTo);
            dest.writeString(mCC);
            // mDate must be set before parcelling, since it is dereferenced here. getDate() and
            // getDate(Context) need it too.
            dest.writeLong(mDate.getTime());
            dest.writeInt(mAttachCount);
            dest.writeByte((byte) (mIsFlagged ? 1 : 0));
            // Writes 1 for a new message and 0 otherwise, the same encoding as the flag above.
            dest.writeByte((byte) (!mIsNew ? 0 : 1));
            dest.writeLong(mFolderId);
            dest.writeString(mAccountName);
            dest.writeLong(mSendDate);
        }
    }

    private static class ScrollListener implements ScrollRegistry.OnScrollListener {

        @NonNull
        private ContentAdapter.Listener listener;

        ScrollListener(@NonNull ContentAdapter.Listener listener) {
            this.listener = listener;
        }

        /**
         * The scroll offsets are ignored. Returning LISTENING keeps this listener registered for
         * later scroll events.
         */
        @Override
        public ScrollRegistry.ListenerState onScrolled(MailMessageContainer v, int l, int t) {
            listener.onContentScrolled();
            return ScrollRegistry.ListenerState.LISTENING;
        }
    }

    private static final class FragmentFactory {

        /**
         * Creates a non-primary fragment.
         */
        private static MailViewFragment newInstance(HeaderInfo<?> headerInfo) {
            return newInstance(headerInfo, false);
        }

        private static MailViewFragment newInstance(HeaderInfo<?> headerInfo, boolean isPrimary) {
            Bundle args = new Bundle();
            args.putParcelable("extra_mail_header_info", headerInfo);
            args.putBoolean("extra_is_primary_fragment", isPrimary);
            MailViewFragment mailViewFragment = instantiate(headerInfo);
            mailViewFragment.setArguments(args);
            return mailViewFragment;
        }

        // Mails of folder 500000 are shown by a dedicated fragment
        private static MailViewFragment instantiate(HeaderInfo<?> headerInfo) {
            // A null header also yields the plain fragment.
            if (headerInfo == null || headerInfo.getFolderId() != 500000L) {
                return new MailViewFragment();
            }
            return new VirtualFolderMailViewFragment();
        }
    }

    private static class AdsParametersEvent extends FragmentAccessEvent<MailViewFragment> {

        private final AdvertisingBanner mContent;

        AdsParametersEvent(MailViewFragment fragment, AdvertisingBanner content) {
            super(fragment);
            mContent = content;
        }

        @Override
        public void access(AccessCallBackHolder h) throws AccessibilityException {
            getDataManagerOrThrow().submitRequest(new GetAdsParametersCommand(getFragmentOrThrow().getActivity()), this);
        }

        @Override
        public void onComplete(@NonNull MailViewFragment fragment, Command cmd) {
            super.onComplete(fragment, cmd);
            // The command can finish after the fragment is detached, so the banner is shown only
            // while it is still added.
            if (fragment != null && fragment.isAdded()) {
                fragment.showDfpBanner(extractParameters(cmd.getResult()), mContent);
            }
        }


        /**
         * Assumes the result is a CommonResponse holding AdvertisingParameters. Any other result
         * throws ClassCastException.
         */
        private <T> AdvertisingParameters extractParameters(T result) {
            AsyncDbHandler.CommonResponse response = (AsyncDbHandler.CommonResponse) result;
            return (AdvertisingParameters) response.getItem();
        }
    }

    public static class MailMessageHeaderInfo extends HeaderInfo<MailMessage> {

        private static final long serialVersionUID = -6892550589712235810L;

        public MailMessageHeaderInfo(MailMessage aItem) {
            super(aItem);
        }

        @Override
        public String getSubject() {
            return getItem().getSubject();
        }

        @Override
        public String getFrom() {
            return getItem().getFrom();
        }

        /**
         * getTo returns an empty string while getCc returns null, so callers must handle both for
         * a missing recipient.
         */
        @Override
        public String getTo() {
            return "";
        }

        @Override
        public String getCc() {
            return null;
        }

        @Override
        public String getDate(Context context) {
            return DateFormatter.getInstance().format(getItem().getDate().getTime(), context);
        }

        @Override
        public MailItemTransactionCategory getMailCategory() {
            return getItem().getTransactionCategory();
        }

        @Override
        public Date getDate() {
            return getItem().getDate();
        }

        @Override
        public boolean hasAttachments() {
            return getItem().hasAttach();
        }

        @Override
        public boolean isFlagged() {
            return getItem().isFlagged();
        }

        @Override
        public String getMailMessageId() {
            return getItem().getId();
        }

        @Override
        public boolean isNew() {
            return getItem().isUnread();
        }

        @Override
        public long getFolderId() {
            return getItem().getFolderId();
        }

        @Override
        public void setFlagged(boolean aFlagged) {
            getItem().setFlagged(aFlagged);
        }

        @Override
        public String getAccountName() {
            return getItem().getAccountName();
        }

        public String getThreadId() {
            return getItem().getMailThreadId();
        }

        @Override
        public long getSendDate() {
            return getItem().getSendDate();
        }

        @Override
        public void setIsNew(boolean aIsNew) {
            getItem().setUnread(aIsNew);
        }

        /**
         * Reads the single item that HeaderInfo.writeToParcel wrote, using MailMessage's class
         * loader so the nested parcelable can be rebuilt.
         */
        private MailMessageHeaderInfo(Parcel in) {
            super(in.readParcelable(MailMessage.class.getClassLoader()));
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            super.writeToParcel(dest, flags);
        }

        public static final Creator<MailMessageHeaderInfo> CREATOR = new Creator<MailMessageHeaderInfo>() {
            @Override
            public MailMessageHeaderInfo createFromParcel(Parcel in) {
                return parseParcel(in);
            }

            @Override
            public MailMessageHeaderInfo[] newArray(int size) {
                return createArray(size);
            }

            public MailMessageHeaderInfo parseParcel(Parcel in) {
                return new MailMessageHeaderInfo(in);
            }

            public MailMessageHeaderInfo[] createArray(int size) {
                return new MailMessageHeaderInfo[size];
            }
        };
    }

    private static class MessageContentHeaderInfo extends HeaderInfo<MailMessageContent> {

        private static final long serialVersionUID = 9167858362537254539L;

        public static final Creator<MessageContentHeaderInfo> CREATOR = new Creator<MessageContentHeaderInfo>() {
            @Override
            public MessageContentHeaderInfo createFromParcel(Parcel in) {
                return parseParcel(in);
            }

            @Override
            public MessageContentHeaderInfo[] newArray(int size) {
                return createArray(size);
            }

            public MessageContentHeaderInfo parseParcel(Parcel in) {
                return new MessageContentHeaderInfo(in);
            }

            public MessageContentHeaderInfo[] createArray(int size) {
                return new MessageContentHeaderInfo[size];
            }
        };

        /**
         * Flag, unread state, folder, account, thread and category all come from this header
         * rather than the content, so it must be non-null.
         */
        private HeaderInfo<?> mMailHeader;

        MessageContentHeaderInfo(MailMessageContent aContent, HeaderInfo<?> aMailHeader) {
            super(aContent);
            mMailHeader = aMailHeader;
        }

        /**
         * Read order is the content item first, then the wrapped header. This mirrors
         * writeToParcel below.
         */
        private MessageContentHeaderInfo(Parcel in) {
            super(in.readParcelable(MailMessageContent.class.getClassLoader()));
            mMailHeader = (HeaderInfo<?>) in.readParcelable(HeaderInfo.class.getClassLoader());
        }

        @Override
        public String getMailMessageId() {
            return getItem().getId();
        }

        @Override
        public String getSubject() {
            return getItem().getSubject();
        }

        @Override
        public String getFrom() {
            return getItem().getFromFull();
        }

        @Override
        public String getTo() {
            return getItem().getTo();
        }

        @Override
        public String getCc() {
            return getItem().getCC();
        }

        @Override
        public String getDate(Context context) {
            return DateFormatter.getInstance().format(getItem().getMillis(), context);
        }

        @Override
        public MailItemTransactionCategory getMailCategory() {
            return mMailHeader.getMailCategory();
        }

        @Override
        public Date getDate() {
            return new Date(getItem().getMillis());
        }

        @Override
        public boolean hasAttachments() {
            // Any count other than zero counts as having attachments.
            return getItem().getAttachCount() != 0;
        }

        @Override
        public boolean isFlagged() {
            return mMailHeader.isFlagged();
        }

        @Override
        public boolean isNew() {
            return mMailHeader.isNew();
        }

        @Override
        public long getFolderId() {
            return mMailHeader.getFolderId();
        }

        @Override
        public void setFlagged(boolean aFlagged) {
            mMailHeader.setFlagged(aFlagged);
        }

        @Override
        public String getAccountName() {
            return mMailHeader.getAccountName();
        }

        @Override
        public String getThreadId() {
            return mMailHeader.getThreadId();
        }

        @Override
        public long getSendDate() {
            return getItem().getSendDate();
        }

        @Override
        public void setIsNew(boolean aIsNew) {
            mMailHeader.setIsNew(aIsNew);
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            // The base class writes the content item first and the header follows. The parcel
            // constructor depends on this order.
            super.writeToParcel(dest, flags);
            dest.writeParcelable(mMailHeader, flags);
        }
    }

    private final class NextClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Clicks that arrive while the fragment has no activity are ignored.
            if (getActivity() != null) {
                showNextMessage();
            }
        }
    }

    private final class PreviousClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            // Calls toggleFlag only while the fragment is attached to an activity.
            if (getActivity() != null) {
                toggleFlag();
            }
        }
    }

    private class AttachClickListener implements View.OnClickListener {

        private final Attach attach;

        AttachClickListener(Attach attach) {
            this.attach = attach;
        }

        @Override
        public void onClick(View v) {
            // Clicks are ignored when the listener was built without an attachment.
            if (attach != null) {
                saveAttachmentToCloud(attach);
            }
        }
    }

    private static class SaveAttachmentEvent extends PermissionCheckEvent<MailViewFragment> {
        private static final long serialVersionUID = -7373053558497504154L;

        SaveAttachmentEvent(MailViewFragment fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder h) throws AccessibilityException {
            // The permission check in super runs first. If it throws, the browser is never opened.
            super.access(h);
            MailViewFragment f = getFragmentOrThrow();
            Intent intent = new Intent(f.getActivity(), MailFileBrowserActivity.class);
            // The browser is limited to picking a folder. The choice comes back through
            // onActivityResult under RequestCode.SAVE_ATTACHMENT.
            intent.putExtra("extra_only_folder", true);
            f.startActivityForResult(intent, RequestCode.SAVE_ATTACHMENT);
            // Called right after starting the activity so this transition replaces the default
            // one.
            f.getActivity().overridePendingTransition(R.anim.open_up_activity, R.anim.close_up_activity);
            // Marks the event done once the browser has been launched.
            onEventComplete();
        }
    }

    /**
     * createPrintDocumentAdapter() without arguments needs API 19, hence the KitKat target.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private static class PrintWebViewClient extends WebViewClient {

        /**
         * A weak reference keeps the WebView client from holding the fragment alive. Once the
         * fragment is collected, callbacks do nothing.
         */
        private final WeakReference<MailViewFragment> fragmentRef;

        private PrintWebViewClient(MailViewFragment fragment) {
            this.fragmentRef = new WeakReference<MailViewFragment>(fragment);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView aView, String aUrl) {
            // Returning false lets the WebView load every URL itself.
            return false;
        }


        /**
         * Printing starts only after the page has finished loading, so the print adapter sees the
         * complete document.
         */
        @Override
        public void onPageFinished(WebView aView, String aUrl) {
            log.d("PdfPrintWebViewClient onPageFinished");
            MailViewFragment fragment = fragmentRef.get();
            if (fragment != null) {
                fragment.startPrinting(aView.createPrintDocumentAdapter());
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView aView, String aUrl) {
            WebResourceResponse response = null;
            // The print logo is served from the app's assets instead of the network.
            if (aUrl.endsWith("print_logo.png")) {
                InputStream resourceInputStream;
                try {
                    resourceInputStream = getHostContext().getAssets().open("print_logo.png");
                    return new WebResourceResponse("image/*", "UTF-8", resourceInputStream);
                } catch (IOException e) {
                    // If the asset cannot be opened, this returns null, and the WebView then loads
                    // the URL normally.
                    e.printStackTrace();
                }
            } else {
                response = super.shouldInterceptRequest(aView, aUrl);
            }
            return response;
        }

        private Context getHostContext() {
            MailViewFragment fragment = fragmentRef.get();
            return fragment == null ? null : fragment.getAppContext();
        }

        /**
         * Drops the fragment so later callbacks stop reaching it.
         */
        public void clearFragment() {
            fragmentRef.clear();
        }

    }

    private static class RefreshAttachLinksEvent extends FragmentAccessEvent<MailViewFragment> {

        protected RefreshAttachLinksEvent(MailViewFragment aFragment) {
            super(aFragment);
        }

        @Override
        public void access(AccessCallBackHolder aH) throws AccessibilityException {
            getDataManagerOrThrow().refreshAttachLinks(aH, getFragmentOrThrow().getMessageContent(), this);
        }

        @Override
        public void onComplete(@NonNull MailViewFragment aFragment, Command aCmd) {
            super.onComplete(aFragment, aCmd);
            Object result = aCmd.getResult();
            // The result is applied only for a RefreshAttachLinksCommand with an OK status.
            // Otherwise the attachment list is left unchanged.
            if (aCmd instanceof RefreshAttachLinksCommand && DatabaseStatus.statusOK(result)) {
                AsyncDbHandler.CommonResponse commandResponse = (AsyncDbHandler.CommonResponse) result;
                // The links are stored before the list is redrawn, so updateAttachList shows the
                // new ones.
                aFragment.setLinkAttaches((Collection) commandResponse.getList());
                aFragment.updateAttachList();
            }
        }
    }

    private enum AttachAction {

        /**
         * Produces no intent, so callers of perform must handle null.
         */
        NONE {
            @Override
            Intent perform(AttachmentGalleryHandler handler, File aFile) {
                return null;
            }
        },
        SHARE {
            @Override
            Intent perform(AttachmentGalleryHandler aHandler, File aFile) {
                return aHandler.createShareIntent(aFile);
            }
        },
        OPEN {
            @Override
            Intent perform(AttachmentGalleryHandler aHandler, File aFile) {
                return aHandler.createOpenIntent(aFile);
            }
        };


        abstract Intent perform(AttachmentGalleryHandler handler, File aFile);

    }

    public abstract static class HeaderInfo<T extends Parcelable> implements Parcelable, Serializable, Comparable<HeaderInfo<?>>, MailMessageId {

        private static final long serialVersionUID = 1271838909685467912L;
        private T item;

        public HeaderInfo() {
        }

        HeaderInfo(T item) {
            this.item = item;
        }

        public void setItem(T item) {
            this.item = item;
        }

        protected T getItem() {
            return item;
        }

        public abstract String getSubject();

        public abstract String getFrom();

        public abstract String getTo();

        public abstract String getCc();

        public abstract String getDate(Context context);

        public abstract Date getDate();

        public abstract boolean hasAttachments();

        public abstract boolean isFlagged();

        public abstract void setFlagged(boolean aFlagged);

        public abstract boolean isNew();

        public abstract void setIsNew(boolean aIsNew);

        public abstract long getFolderId();

        public abstract MailItemTransactionCategory getMailCategory();

        public abstract String getAccountName();

        public abstract String getThreadId();

        public abstract long getSendDate();

        @Override
        public String toString() {
            return "HeaderInfo [getTheme()=" + getSubject() + ", getFolderId()=" + getFolderId() + ", getAccountName()="
                    + getAccountName() + " getId()= " + getMailMessageId() + " getItem()= " + getItem() + " ]";
        }

        @Override
        public int compareTo(HeaderInfo<?> another) {
            // Compares the other id against this one, so sorting is descending by message id as a
            // string. For example, ids "2" and "10" sort as "2", "10", because the comparison is
            // lexicographic. A null id throws.
            return another.getMailMessageId().compareTo(getMailMessageId());
        }

        /**
         * Puts this header under the same "extra_mail_header_info" key that the fragment arguments
         * use.
         */
        public Intent getViewActivityIntent(Context context) {
            Intent intent = new Intent(context.getString(R.string.action_read_ordinal_message));
            intent.setFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            intent.putExtra("extra_mail_header_info", (Parcelable) this);
            return intent;
        }

        /**
         * Returns 0 because nothing parcelled here carries file descriptors.
         */
        @Override
        public int describeContents() {
            return 0;
        }


        /**
         * Subclasses that add state must call this first and then append their own fields. Their
         * parcel constructors must read in the same order.
         */
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeParcelable(item, flags);
        }

        public boolean supportMailViewTabletLandscape() {
            return true;
        }

        public boolean isComparableWithMailMessage() {
            return true;
        }

        @Nullable
        public ThreadInfo getAdditionalThreadInfo() {
            return null;
        }

        public interface ThreadInfo {
            boolean isThreadHasMultipleMessages();

        }
    }

    static class BannerSettings {
        private final boolean enabled;

        /**
         * A null argument throws on unboxing. Passing true disables the banner.
         */
        BannerSettings(Boolean aDisable) {
            this.enabled = !aDisable;
        }

        /**
         * The argument is ignored and the placement is always "banner".
         */
        public String getPlacement(String placement) {
            return "banner";
        }

        public boolean isEnabled() {
            return enabled;
        }
    }

}
