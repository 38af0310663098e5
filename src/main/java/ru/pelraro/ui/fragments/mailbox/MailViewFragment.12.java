/*
 * Shows a single mail message. The fragment keeps the loaded content, the banners, the attachment
 * data and a sender-access flag, and it hands screen changes to the State enum, whose apply,
 * onViewCreated, onResume and onPause hooks act on its views. Background work is wrapped in
 * FragmentAccessEvent subclasses given to the events accessor. Each event reaches the DataManager
 * in access() and reacts through the call handler that getCallHandler builds for the fragment.
 * Attachment choices start in the options dialog that ShowAttachDialogEvent builds. They become
 * save, share or open events, and a successful event maps its AttachAction to an intent. A
 * location picked in a save-to picker goes to whatever target attachSource last recorded.
 */
package ru.pelraro.ui.fragments.mailbox;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.RectF;
import android.net.Uri;
import android.view.View;
import android.widget.TextView;
import androidx.core.util.Pair;
import androidx.loader.app.LoaderManager;
import com.nobu_games.android.view.web.MailWebView;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import ru.pelraro.analytics.LogEvaluator;
import ru.pelraro.analytics.MailAppDependencies;
import ru.pelraro.config.Configuration;
import ru.pelraro.data.entities.AdLocation;
import ru.pelraro.data.entities.AdvertisingBanner;
import ru.pelraro.data.entities.AdvertisingParameters;
import ru.pelraro.data.entities.Attach;
import ru.pelraro.data.entities.AttachCloudStock;
import ru.pelraro.data.entities.AttachMoney;
import ru.pelraro.data.entities.BannersContent;
import ru.pelraro.data.entities.MailMessageContent;
import ru.pelraro.googlepay.ui.bottomsheet.paymentmethod.PaymentMethodListener;
import ru.pelraro.googlepay.ui.bottomsheet.totalprice.TotalPriceListener;
import ru.pelraro.logic.content.AccessCallBackHolder;
import ru.pelraro.logic.content.AccessibilityException;
import ru.pelraro.logic.content.AttachInformation;
import ru.pelraro.logic.content.DataManager;
import ru.pelraro.logic.content.DataManagerAccess;
import ru.pelraro.logic.content.FragmentAccessEvent;
import ru.pelraro.logic.content.MailFeature;
import ru.pelraro.logic.content.NoOpCallHandler;
import ru.pelraro.logic.content.impl.AccessChecker;
import ru.pelraro.logic.event.LoadHeaderInfoEvent;
import ru.pelraro.logic.share.MailFileProvider;
import ru.pelraro.ui.attachmentsgallery.AttachIntentBuilder;
import ru.pelraro.ui.attachmentsgallery.AttachmentsGalleryFragment;
import ru.pelraro.ui.datepicker.DatePickerFragment;
import ru.pelraro.ui.fragments.AbstractWebViewHandlerFragment;
import ru.pelraro.ui.fragments.adapter.BannerHolderFactory;
import ru.pelraro.ui.fragments.adapter.BannersAdapter;
import ru.pelraro.ui.fragments.adapter.BannersLoader;
import ru.pelraro.ui.fragments.mailbox.attachinfo.AttachInfoStore;
import ru.pelraro.ui.fragments.mailbox.fastreply.FastReplyController;
import ru.pelraro.ui.fragments.mailbox.plates.PlateHolder;
import ru.pelraro.ui.fragments.mailbox.plates.moneta.MonetaPlate;
import ru.pelraro.ui.fragments.mailbox.plates.receipt.ReceiptPlate;
import ru.pelraro.ui.fragments.mailbox.plugins.AttachesPlugin;
import ru.pelraro.ui.fragments.mailbox.plugins.BannersPlugin;
import ru.pelraro.ui.fragments.mailbox.plugins.ContactsPlugin;
import ru.pelraro.ui.fragments.mailbox.plugins.DatesPlugin;
import ru.pelraro.ui.fragments.mailbox.plugins.EventsPlugin;
import ru.pelraro.ui.fragments.mailbox.plugins.FooterPlugin;
import ru.pelraro.ui.fragments.mailbox.plugins.ImagesPlugin;
import ru.pelraro.ui.fragments.mailbox.plugins.LinksPlugin;
import ru.pelraro.ui.fragments.mailbox.plugins.MailViewPlugins;
import ru.pelraro.ui.fragments.mailbox.promodialog.PromoDialog;
import ru.pelraro.ui.fragments.view.MailHeaderView;
import ru.pelraro.ui.readmail.ReadMailController;
import ru.pelraro.ui.webview.WebEventsInterface;
import ru.pelraro.uikit.ads.AdsController;
import ru.pelraro.uikit.dialog.OptionsDialog;
import ru.pelraro.util.CloudUtils;
import ru.pelraro.util.StorageDirectories;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.util.print.MessagePrinter;
import ru.pelraro.util.toast.AppToast;

/**
 * The fragment implements the plugin, plate, dialog, loader and payment listener interfaces
 * itself, so each of those collaborators calls back into this one object and its shared fields.
 */
@LogConfig(logLevel = Level.D, logTag = "MailViewFragment")
@SuppressLint("ValidFragment")
public class MailViewFragment extends AbstractWebViewHandlerFragment implements BannersLoader.Listener,
        MailWebView.ActionModeListener,
        MailHeaderView.Listener,
        LoaderManager.LoaderCallbacks<String>,
        MessageContentListener, MailFooterState.ActionHandler,
        BackPressIsHandledHolder, MailViewHost, BannerVisibilityTracker.Listener,
        FastReplyController.MailViewItemsStateChecker, HeaderInfoProvider, LoadHeaderInfoEvent.Receiver,
        LinksPlugin.Host, ContactsPlugin.Host, EventsPlugin.Host, AttachesPlugin.Host,
        DatesPlugin.Host, FooterPlugin.Host, ImagesPlugin.Host, BannersPlugin.Host,
        DatePickerFragment.DateSelectedListener,
        WebEventsInterface.Listener, AmpBridge.Listener, MailViewActionsHandler.Listener, PromoDialog.Listener,
        MailContentHolder, PlateHolder.ActionListener,
        PlateHolder.StateListener, ReceiptPlate.Listener, MonetaPlate.Listener,
        AttachmentsGalleryFragment.Listener, PaymentMethodListener, TotalPriceListener {

    /**
     * One shared instance is kept for the whole fragment. Each call to setUrl or setAttach
     * replaces its target, so a click always acts on the most recently set one.
     */
    private final AttachClickListener attachClickListener = new AttachClickListener();
    /**
     * Starts as an empty list rather than null, so code reading it before any money attachments
     * arrive sees no entries.
     */
    private Collection<AttachMoney> attachMoneyList = new ArrayList<>();
    private View contentView3;
    private MailMessageContent messageContent;
    private BannersContent bannersContent;
    /**
     * The first state is INITIALIZATION_STARTED, and its apply changes nothing on screen.
     */
    private State state = State.INITIALIZATION_STARTED;
    private TextView dateView;
    private String accountName;
    private Collection<AttachCloudStock> attachCloudStocks;

    private PdfPrintWebViewClient contentHandler;
    private boolean retryAllowed;
    private boolean expanded = false;
    /**
     * Holds the last result of the sender contact check in ContactAddEvent. The footer is redrawn
     * only when this value actually flips.
     */
    private boolean isAccessGranted = false;
    private AttachInfoStore attachInfoStore = new AttachInfoStore(new HashMap<>());
    private ReadMailController readMailController;
    /**
     * Remembers which target should receive the location chosen in a save-to picker. The dialog
     * sets it just before startSaveAttach, and dispatchUri reads it when the location comes back.
     */
    private ActionHolder attachSource = new ActionHolder();
    private AdsController adsController;
    private AdsController.Config adsConfig;

    /**
     * Any click on a plate switches the category display to the PLATE view type.
     */
    private class PlateClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
            changeCategoryViewType(Configuration.CategoryChangeBehavior.ViewType.PLATE);
        }
    }

    /**
     * Banner binder that passes each visible banner's item view and visible rectangle to
     * adSlotController for tracking.
     */
    private class BannerPositionAdapter extends AdBannersBinder {
        BannerPositionAdapter(Context context, AdLocation.Type type, BannerHolderFactory factory) {
            super(context, type, factory);
        }

        @Override
        void onBannerVisible(BannersAdapter.BannerHolder holder, RectF rect) {
            adSlotController.track(holder.itemView, rect);
        }
    }

    /**
     * Loads the advertising parameters and then shows the given banner through the fragment's DFP
     * path.
     */
    private static class AdvertisingBannerEvent
            extends FragmentAccessEvent<MailViewFragment, DataManager.AdvertisingParametersCallback> {
        private final AdvertisingBanner content;

        AdvertisingBannerEvent(MailViewFragment fragment, AdvertisingBanner content) {
            super(fragment);
            this.content = content;
        }

        @Override
        public void access(AccessCallBackHolder accessor) throws AccessibilityException {
            getDataManagerOrThrow().getAdvertisingParameters(this);
        }

        @Override
        protected DataManager.AdvertisingParametersCallback getCallHandler(final MailViewFragment fragment) {
            return new DataManager.AdvertisingParametersCallback() {
                @Override
                public void onAdvertisingParametersLoaded(AdvertisingParameters params) {
                    // The parameters can arrive after the fragment has left its activity, so the
                    // banner is shown only while isAdded() is true.
                    if (fragment.isAdded()){
                        fragment.showDfpBanner(params, content);
                    }
                }
            };
        }
    }

    /**
     * Click handler for cloud-save buttons. An Attach target opens the single-attachment cloud
     * dialog, and a URL-only target opens the dialog for all attachments.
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
        public void onClick(View view) {
            // The target is read once into a local variable. A null target means neither setter
            // has run yet, so the click is ignored.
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

    /**
     * Toggles the important flag only while the fragment is attached to an activity, because
     * toggleImportantFlag is skipped when getActivity() is null.
     */
    private final class ToggleImportantListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (getActivity() != null) {
                toggleImportantFlag();
            }
        }
    }

    private interface AttachUriListener {
        void onUriPicked(Uri uri);
    }

    /**
     * Keeps only one pending target: setAttachInfo and setLink overwrite each other. If
     * dispatchUri runs before either setter, the picked URI is dropped.
     */
    private class ActionHolder {
        private MailViewFragment.AttachUriListener delegate;

        void setAttachInfo(AttachInformation info) {
            delegate = new AttachInformationTarget(info);
        }

        void setLink(String part) {
            delegate = new AttachNameTarget(part);
        }

        void dispatchUri(Uri uri) {
            AttachUriListener listener = delegate;
            if (listener != null) {
                listener.onUriPicked(uri);
            }
        }
    }

    /**
     * Saves the recorded attachment to the picked URI. The message id and accountName are read
     * when the URI arrives, not when the target is created.
     */
    private class AttachInformationTarget implements AttachUriListener {
        private final AttachInformation information;

        AttachInformationTarget(AttachInformation info) {
            information = info;
        }

        @Override
        public void onUriPicked(Uri uri) {
            getEventsAccessor().process(new SaveAttachEvent(MailViewFragment.this, information, messageContent.getId(), accountName, uri));
        }
    }

    /**
     * Saves the message part with this id to the picked URI under the fixed file name
     * "attach.png".
     */
    private class AttachNameTarget implements AttachUriListener {
        private final String partId;

        public AttachNameTarget(String partId) {
            this.partId = partId;
        }

        @Override
        public void onUriPicked(Uri uri) {
            getEventsAccessor().process(new AttachActionEvent(MailViewFragment.this, partId, uri, "attach.png"));
        }
    }

    /**
     * Saves a single attachment by wrapping it in a one-element list for the save-all base event.
     * The content type is captured at construction so the success step can build a matching
     * intent.
     */
    private static class SaveAttachEvent extends SaveAllAttachesEvent<MailViewFragment> {
        private static final long serialVersionUID = -1956297044501022950L;

        private AttachAction mAction = AttachAction.NONE;
        private String mMimeType;

        public SaveAttachEvent(MailViewFragment fragment, AttachInformation info, String id, String account, Uri destUri) {
            super(fragment, Collections.singletonList(info), id, account, destUri);
            mMimeType = info.getContentType();
        }

        /**
         * Takes the first value from the map. An empty map would make iterator().next() throw
         * NoSuchElementException.
         */
        private File firstFile(Map<String, File> filesMap) {
            return filesMap.values().iterator().next();
        }

        public void setAction(AttachAction mAction) {
            this.mAction = mAction;
        }

        /**
         * The saved file is exposed through MailFileProvider, and the action decides the intent.
         * With the default NONE, perform returns null and startActionIntent receives null. With
         * SHARE, it receives a share intent for the file's provider URI.
         */
        @Override
        public void onSuccessComplete(MailViewFragment fragment, Uri destinationUri, Map<String, File> filesMap) {
            File file = firstFile(filesMap);
            AttachIntentBuilder helper = new AttachIntentBuilder(fragment.getActivity(), mMimeType);
            fragment.startActionIntent(mAction.perform(helper, MailFileProvider.getUri(getAppContext(), file)));
        }
    }

    /**
     * Each constant turns an attachment URI into an intent through AttachIntentBuilder. NONE
     * yields no intent.
     */
    private enum AttachAction {
        NONE {
            @Override
            Intent perform(AttachIntentBuilder helper, Uri uri) {
                return null;
            }
        },

        SHARE {
            @Override
            Intent perform(AttachIntentBuilder helper, Uri uri) {
                return helper.createShareIntent(uri);
            }
        },

        OPEN {
            @Override
            Intent perform(AttachIntentBuilder helper, Uri uri) {
                return helper.createOpenIntent(uri);
            }
        };

        abstract Intent perform(AttachIntentBuilder helper, Uri uri);
    }

    private static class AttachActionEvent extends SaveImageEvent<MailViewFragment> {
        private static final long serialVersionUID = 858991321681457914L;

        private AttachAction mAction = AttachAction.NONE;

        AttachActionEvent(MailViewFragment fragment, String partId, Uri destUri, String fileName) {
            super(fragment, fragment.getHeaderInfo2().getAccountName(), partId, destUri, fileName);
        }

        void setAction(AttachAction action) {
            mAction = action;
        }

        @Override
        void onSuccess(MailViewFragment fragment, String id, Uri uri) {
            AttachIntentBuilder helper = new AttachIntentBuilder(fragment.getActivity(), "image/*");
            fragment.startActionIntent(mAction.perform(helper, uri));
        }
    }

    /**
     * Shows an options dialog for one attachment. Item positions match runnable positions, so item
     * i runs actions[i].
     */
    private static class ShowAttachDialogEvent extends FragmentAccessEvent<MailViewFragment, NoOpCallHandler> {
        private static final long serialVersionUID = -3284947406300668210L;

        private final AttachInformation mAttachInformation;

        ShowAttachDialogEvent(MailViewFragment fragment, AttachInformation attachInformation) {
            super(fragment);
            mAttachInformation = attachInformation;

        }

        @Override
        public void access(AccessCallBackHolder accessor) throws AccessibilityException {
            final MailViewFragment fragment = getOwnerOrThrow();
            final DataManager dataManager = getDataManagerOrThrow();

            // buildItems returns four or five labels, while buildRunnables always returns five
            // actions. The dialog's which index only covers the listed items, so the fifth action
            // can run only when the cloud entry is listed.
            String[] items = buildItems(fragment, dataManager);
            Runnable[] actions = buildRunnables(fragment);
            OptionsDialog.Builder builder = new OptionsDialog.Builder(fragment.getActivity());
            builder.setTitle(mAttachInformation.getFullName());
            builder.setItems(items, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    actions[which].run();
                }
            });

            builder.show();

            // The event completes as soon as the dialog is shown, not when an item is chosen. Each
            // chosen action then starts its own new event.
            onEventComplete();
        }

        // Actions in the same order as the items built by buildItems
        private Runnable[] buildRunnables(final MailViewFragment fragment){
            return new Runnable[]{new Runnable() {
                @Override
                public void run() {
                    // When the fragment is detached, getContext() returns null and the default
                    // save is skipped.
                    Context context = fragment.getContext();
                    if (context == null){
                        return;
                    }
                    final Uri uri = AttachSaveLocation.getDefaultUri(context);
                    fragment.getEventsAccessor().process(new SaveAttachEvent(fragment, mAttachInformation, fragment.messageContent.getId(), fragment.accountName, uri));
                }
            }, new Runnable() {
                @Override
                public void run() {
                    // The target is recorded before the picker starts, so the URI that comes back
                    // is saved as this attachment.
                    fragment.attachSource.setAttachInfo(mAttachInformation);
                    fragment.startSaveAttach(mAttachInformation.getFullName(), mAttachInformation.getContentType());
                }
            }, new Runnable() {
                @Override
                public void run() {
                    // Share and open pass a null destination URI and depend on the action set on
                    // the event. Its success step builds the share or open intent from the saved
                    // file.
                    SaveAttachEvent shareEvent = new SaveAttachEvent(fragment, mAttachInformation, fragment.messageContent.getId(), fragment.accountName, null);
                    shareEvent.setAction(AttachAction.SHARE);
                    fragment.getEventsAccessor().process(shareEvent);
                }
            }, new Runnable() {
                @Override
                public void run() {
                    SaveAttachEvent intent = new SaveAttachEvent(fragment, mAttachInformation, fragment.messageContent.getId(), fragment.accountName, null);
                    intent.setAction(AttachAction.OPEN);
                    fragment.getEventsAccessor().process(intent);
                }
            },
                    new Runnable() {
                        @Override
                        public void run() {
                            // The cast holds because this action is reachable only through the
                            // cloud item, and buildItems adds that item only when
                            // mAttachInformation is an Attach.
                            fragment.saveAttachToCloud((Attach) mAttachInformation);
                        }
                    }
            };
        }

        private String[] buildItems(MailViewFragment fragment, DataManager dataManager) {
            List<String> list = new ArrayList<>(Arrays.asList(
                    fragment.getString(park.hotm.email.app.R.string.save),
                    fragment.getString(park.hotm.email.app.R.string.save_to),
                    fragment.getString(park.hotm.email.app.R.string.share_title),
                    fragment.getString(park.hotm.email.app.R.string.open_in_title)));

            // The cloud item needs three things: cloud support on, the CLOUD feature enabled for
            // the account (checked with an empty Context varargs array), and an Attach rather than
            // plain attachment information.
            if (CloudUtils.isCloudEnabled() && dataManager.isFeatureEnabled(MailFeature.CLOUD, new Context[0])
                    && mAttachInformation instanceof Attach) {
                list.add(fragment.getResources()
                        .getQuantityString(park.hotm.email.app.R.plurals.save_attachments_to_cloud, 1));
            }

            return list.toArray(new String[list.size()]);
        }

        @Override
        protected NoOpCallHandler getCallHandler(MailViewFragment fragment) {
            return new NoOpCallHandler();
        }
    }

    // Returns the paired text and stops further evaluation once the flag is set
    static class ResultLogEvaluator implements LogEvaluator<String> {
        /**
         * The input value is ignored, and each evaluate returns the pair's text. For Pair(true,
         * "x"), evaluate returns "x" and abort() is true from then on. For Pair(false, "x"),
         * abort() stays false.
         */
        private boolean aborted;
        private Pair<Boolean, String> result;

        public ResultLogEvaluator(Pair<Boolean, String> result) {
            this.result = result;
        }

        @Override
        public String evaluate(String value) {
            if (result.first.booleanValue()) {
                aborted = true;
            }
            return result.second;
        }

        @Override
        public boolean abort() {
            return aborted;
        }
    }

    /**
     * Checks whether the sender of the current message is a known contact. The fragment's access
     * flag and footer follow the result.
     */
    private static class ContactAddEvent extends FragmentAccessEvent<MailViewFragment, DataManager.ContactCheckCallback> {
        private static final long serialVersionUID = 7225124376663981031L;

        protected ContactAddEvent(MailViewFragment fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessCallBackHolder accessor) throws AccessibilityException {
            MailViewFragment fragment = getOwnerOrThrow();
            // With no message content there is no sender to check, so the event completes at once
            // without calling the DataManager.
            if (fragment.getMailMessageContent() != null) {
                getDataManagerOrThrow().checkContact(fragment.getMailMessageContent().getFrom(), this);
            } else {
                onEventComplete();
            }
        }

        @Override
        protected DataManager.ContactCheckCallback getCallHandler(final MailViewFragment fragment) {
            return new DataManager.ContactCheckCallback() {

                @Override
                public void onContactChecked(boolean result) {
                    // The footer is updated only when the result differs from the stored flag, so
                    // repeated identical results cause no redraw.
                    if (fragment.isAccessGranted != result) {
                        fragment.isAccessGranted = result;
                        fragment.updateFooter();
                    }
                }
            };
        }
    }

    /**
     * Loads the message again and prints it through the fragment's PdfPrintWebViewClient into the
     * app's save directory.
     */
    private static class SaveToDirectoryEvent
            extends WriteExternalStoragePermissionCheckEvent<MailViewFragment, DataManager.MessageContentCallback> {
        private static final long serialVersionUID = -1655525513876400454L;
        private final String mMessageId;
        private final long mFolderId;

        protected SaveToDirectoryEvent(MailViewFragment fragment, String messageId, long folderId) {
            super(fragment);
            mMessageId = messageId;
            mFolderId = folderId;
        }

        private boolean isReadyDirectory(File dir) {
            return dir.exists() && dir.isDirectory();
        }

        @Override
        public void access(AccessCallBackHolder accessor) throws AccessibilityException {
            // The base class check runs first, before any directory is touched.
            super.access(accessor);
            File directory = StorageDirectories.from(getAppContextOrThrow()).getSaveDirectory();
            // mkdir is tried only when the directory is not ready. It creates just one level, so
            // it fails when a parent is missing. A failure is only logged here, and the re-check
            // below decides what happens next.
            if (!isReadyDirectory(directory) && !directory.mkdir()) {
                log.w("Cant create directory " + directory);
            }
            // When the directory is still unusable after the attempt, an error toast names the
            // path and the event completes without loading or printing.
            if (isReadyDirectory(directory)) {
                getDataManagerOrThrow().loadMessageContent(accessor, mMessageId, mFolderId, this);
            } else {
                String errorMessage = directory.getAbsolutePath() + " - directory not exist";
                log.e(errorMessage);
                String message = getAppContextOrThrow().getString(park.hotm.email.app.R.string.directory_not_exist,
                        directory.getAbsolutePath());
                AppToast.from(getAppContextOrThrow()).error().text(message).longDuration().show();
                onEventComplete();
            }
        }

        @Override
        protected DataManager.MessageContentCallback getCallHandler(final MailViewFragment fragment) {
            return new DataManager.MessageContentCallback() {
                @Override
                public void onMessageContentLoaded(MailMessageContent messageContent) {
                    // The printer gets the freshly loaded content, not the fragment's
                    // messageContent field, and writes through fragment.contentHandler.
                    MessagePrinter handler = new MessagePrinter(getAppContext(), messageContent);
                    handler.print(fragment.contentHandler);
                }
            };
        }

    }

    /**
     * Runs only the folder access check for mFolderId, with the PIN and authorization checks
     * turned off. The event completes whether access is granted or denied.
     */
    private static class FolderAccessCheckEvent extends FragmentAccessEvent<MailViewFragment, NoOpCallHandler> {
        private final long mFolderId;

        protected FolderAccessCheckEvent(MailViewFragment fragment, long folderId) {
            super(fragment);
            mFolderId = folderId;
        }

        @Override
        public void access(AccessCallBackHolder accessor) throws AccessibilityException {
            try {
                new AccessChecker<>(getOwnerOrThrow().getActivity(), getDataManagerOrThrow())
                        .withoutPinAccessCheck()
                        .withoutAuthorizedAccessCheck()
                        .withFolderAccessCheck(mFolderId)
                        .performChecks();
                onEventComplete();
            } catch (DataManagerAccess.DataManagerNotReadyException e) {
                throw e;
            } catch (AccessibilityException e) {
                getOwnerOrThrow().applyPendingState2(State.ACCESS_DENIED);
                onEventComplete();
            }
        }

        @Override
        protected NoOpCallHandler getCallHandler(MailViewFragment fragment) {
            return new NoOpCallHandler();
        }

    }

    // Screen states; each one applies its own changes to the fragment's views
    public enum State {
        /**
         * The starting state has no visual effect.
         */
        INITIALIZATION_STARTED {
            @Override
            void apply(MailViewFragment fragment) {

            }
        },

        INITIALIZATION_FINISHED {
            @Override
            void apply(MailViewFragment fragment) {
                fragment.hideAdBar();
            }

            // The base registration runs first. A message is requested only when no state is
            // pending and no content is held yet, so a pending result or existing content is not
            // loaded twice.
            @Override
            public void onViewCreated(MailViewFragment fragment) {
                super.onViewCreated(fragment);
                if (fragment.pendingState == null && fragment.messageContent == null) {
                    fragment.requestMessage(false);
                    fragment.setComparableWithMessage(fragment.headerInfo.isComparableWithMailMessage());
                }
            }
        },

        /**
         * Every hook is overridden to log only. In this state, events are not registered, the web
         * view is never paused or resumed, and a requested pending state is ignored, so the screen
         * stays in the error state.
         */
        INITIALIZATION_ERROR {

            @Override
            void apply(MailViewFragment fragment) {

            }

            @Override
            public void onViewCreated(MailViewFragment fragment) {
                log.d("INITIALIZATION_ERROR, onViewCreated");
            }

            @Override
            public void onResume(MailViewFragment fragment) {
                log.d("INITIALIZATION_ERROR, onResume");
            }

            @Override
            public void onPause(MailViewFragment fragment) {
                log.d("INITIALIZATION_ERROR, onPause");
            }

            @Override
            public void applyPendingState(MailViewFragment fragment, State state) {
                log.d("INITIALIZATION_ERROR, applyPendingState");
            }
        },

        /**
         * Hides the ad bar and refreshes progress while the message body is being fetched.
         */
        LOADING_CONTENT {
            @Override
            void apply(MailViewFragment fragment) {
                fragment.hideAdBar();
                fragment.updateProgress();
            }
        },

        LOADED_CONTENT_OK {
            @Override
            void apply(MailViewFragment fragment) {
                fragment.updateProgress();
                // Content belonging to a different message than the header's current message id is
                // discarded and reported to analytics. The steps below then run with null content.
                if (fragment.messageContent != null && !fragment.messageContent.getId().equals(fragment.headerInfo.getMailMessageId())) {
                    MailAppDependencies.analytics(fragment.getContext()).onMailViewSettingContentNull();
                    fragment.messageContent = null;
                }
                fragment.attachesContainer.setVisibility(View.VISIBLE);
                fragment.updateAttachesView();
                fragment.hideAdBar();
                fragment.showMessageContent();
                fragment.updateFooter();
                fragment.getEventsAccessor().enqueue(new ContactAddEvent(fragment));
                fragment.readMailController.onMessageOpened(fragment.headerInfo.getMailMessageId());
                fragment.hideToggle.setEnabled(true);
                fragment.updateActionBar();
                // Plugins are initialized only after the content, attachments, footer and action
                // bar are set up. Right after that the state moves straight on to RENDERED.
                MailViewPlugins.initAll(fragment.createMailViewPlugins());

                fragment.applyState(State.RENDERED);
            }
        },

        RENDERED {
            @Override
            void apply(MailViewFragment fragment) {

            }
        },

        LOAD_ERROR {
            @Override
            void apply(MailViewFragment fragment) {
                // The error view offers retry according to retryAllowed as it stands at this
                // moment.
                fragment.showLoadError(fragment.retryAllowed);
            }
        },

        /**
         * Shown when the folder access check fails.
         */
        ACCESS_DENIED {
            @Override
            void apply(MailViewFragment fragment) {
                fragment.showProtectedFolderMessage();
            }
        };

        abstract void apply(MailViewFragment fragment);

        /**
         * A state requested while the fragment is not resumed is stored in the single pendingState
         * field. A later request made before resume replaces an earlier one.
         */
        public void applyPendingState(MailViewFragment fragment, State expected) {
            if (fragment.isResumed()) {
                fragment.applyState(expected);
            } else {
                fragment.pendingState = expected;
            }
        }

        /**
         * Pauses the web view on every pause, except in INITIALIZATION_ERROR, which overrides this
         * hook.
         */
        public void onPause(MailViewFragment fragment) {
            fragment.webView.onPause();
        }

        public void onResume(MailViewFragment fragment) {
            fragment.loadFolderMessages();
            fragment.initToolbarScroll();
            // The web view is resumed only when there is message content. The folder reload,
            // toolbar scroll setup and read-mail controller resume happen either way.
            if (fragment.messageContent != null) {
                fragment.webView.onResume();
            }
            fragment.readMailController.onResume();
        }

        /**
         * Registers events and the money attachment observer each time the view is created. If
         * content is already held, the screen is sent to LOADED_CONTENT_OK through
         * applyPendingState2 before any stale notification is cleared.
         */
        public void onViewCreated(MailViewFragment fragment) {
            fragment.registerEvents();
            fragment.dataManager.registerObserver(fragment.moneyAttachesObserver);
            if (fragment.messageContent != null) {
                fragment.applyPendingState2(LOADED_CONTENT_OK);
            }
            fragment.clearNotificationIfRead();
        }

    }
}
