/*
 * Drives a mail compose screen: four recipient fields, a subject, an emoji-capable body, a
 * horizontal gallery of file and money attachments, an account selector in the action bar and an
 * optional scheduled send time. Sending and draft saving follow the same chain. First an
 * attachment-size pass (CalcImageAttachSizes) runs and may open a compress dialog. Then an access
 * event checks permissions, validates input, fills SendMessagePersistParamsImpl and queues it
 * through CommonDataManager, and its completion starts SendMailService. Dialog and picker results
 * come back through onActivityResult keyed by RequestCode. The AttachmentsEditor is the shared
 * state behind the gallery, upload-type split, validation and saved instance state, and its change
 * listener drives refreshAttachments.
 */
package ru.pelraro.fragments.mailbox.newmail;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.Keep;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.graphics.drawable.VectorDrawableCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Layout;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.Spinner;
import android.widget.TextView;

import com.nobu_games.android.view.web.MailMessageContainer;

import github.ankushsachdeva.emojicon.EmojiEditText;
import github.ankushsachdeva.emojicon.TabType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.Predicate;

import park.hotm.email.app.R;
import ru.pelraro.ConfigurationLocator;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.analytics.NullAnalyticsContext;
import ru.pelraro.auth.BaseToolbarActivity;
import ru.pelraro.ctrl.dialogs.ChoiceDialog;
import ru.pelraro.ctrl.dialogs.CompressDialog;
import ru.pelraro.ctrl.dialogs.ProgressDialog;
import ru.pelraro.ctrl.dialogs.ScaleDialogFactory;
import ru.pelraro.ctrl.dialogs.ScaleProgressDialog;
import ru.pelraro.fragments.AbstractWebViewHandlerFragment;
import ru.pelraro.fragments.ContactsSource;
import ru.pelraro.fragments.ContactsSourceFactory;
import ru.pelraro.fragments.adapter.AccountsAdapter;
import ru.pelraro.fragments.adapter.AddressBookEntryFactory;
import ru.pelraro.fragments.adapter.AttachMoneyAdapter;
import ru.pelraro.fragments.adapter.AttachmentItem;
import ru.pelraro.fragments.adapter.AttachmentsEditor;
import ru.pelraro.fragments.adapter.AttachmentsItemDecoration;
import ru.pelraro.fragments.adapter.EditableAttachmentsAdapter;
import ru.pelraro.fragments.mailbox.AttachmentItemAnimator;
import ru.pelraro.fragments.mailbox.MailboxAccessRequest;
import ru.pelraro.fragments.mailbox.PermissionCheckEvent;
import ru.pelraro.fragments.mailbox.ProgressRunner;
import ru.pelraro.fragments.mailbox.SnackbarHost;
import ru.pelraro.fragments.mailbox.newmail.filepicker.AnimatedViewSwitcher;
import ru.pelraro.fragments.mailbox.newmail.filepicker.FilePickerFragment;
import ru.pelraro.fragments.settings.AccountAvatarAndNameFragment;
import ru.pelraro.ui.fragments.settings.BaseSettingsActivity;
import ru.pelraro.fragments.settings.GetPhotoFromCamera;
import ru.pelraro.fragments.settings.PhotoFileListener;
import ru.pelraro.mailapp.service.sendmessage.SendMailService;
import ru.pelraro.mailbox.addressbook.AddressBookEntry;
import ru.pelraro.arbiter.RequestArbiter;
import ru.pelraro.mailbox.cmd.CalcImageAttachSizes;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandCallback;
import ru.pelraro.mailbox.cmd.CommandCompleteListener;
import ru.pelraro.mailbox.cmd.ObservableFuture;
import ru.pelraro.mailbox.cmd.Schedulers;
import ru.pelraro.mailbox.cmd.ScaleRequest;
import ru.pelraro.mailbox.cmd.attachments.upload.UploadProgress;
import ru.pelraro.mailbox.cmd.database.DatabaseCommandStatus;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageReason;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageType;
import ru.pelraro.logic.content.AccessCallBack;
import ru.pelraro.logic.content.AccessProcessor;
import ru.pelraro.logic.content.AccessibilityException;
import ru.pelraro.data.cmd.database.DatabaseCommands;
import ru.pelraro.mailbox.content.AttachMoney;
import ru.pelraro.mailbox.content.AttachMoneyViewModel;
import ru.pelraro.mailbox.content.AttachmentHelper;
import ru.pelraro.mailbox.content.Configuration;
import ru.pelraro.mailbox.content.DetachableCompleteListener;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.mailbox.content.MailAttacheEntry;
import ru.pelraro.mailbox.content.MailAttacheEntryLocalFile;
import ru.pelraro.mailbox.content.MailAttacheMoney;
import ru.pelraro.logic.content.MailFeature;
import ru.pelraro.mailbox.content.MailItemTransactionCategory;
import ru.pelraro.data.entities.MailboxProfile;
import ru.pelraro.mailbox.content.MessageContentEntityImpl;
import ru.pelraro.mailbox.content.MoneyToViewModelConverter;
import ru.pelraro.logic.content.Permission;
import ru.pelraro.mailbox.content.ProgressDetachable;
import ru.pelraro.mailbox.content.SendMessageParams;
import ru.pelraro.mailbox.content.SendMessagePersistParamsImpl;
import ru.pelraro.mailbox.content.SimpleAccessor;
import ru.pelraro.mailbox.content.SnackbarUpdater;
import ru.pelraro.mailbox.content.UploadType;
import ru.pelraro.mailbox.content.impl.ActionBuilderImpl;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.registration.validator.UserDataValidator;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.share.attach.AttachmentsHelper;
import ru.pelraro.share.helpers.SharingHelperFactory;
import ru.pelraro.ui.AddressBookActivity;
import ru.pelraro.ui.BaseMailActivity;
import ru.pelraro.ui.CancelMoneyTransactionDialog;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.uikit.dialog.AlertDialogs;
import ru.pelraro.uikit.dialog.BuiltDialog;
import ru.pelraro.uikit.view.ErrorTextView;
import ru.pelraro.util.ErrorSnackbarBuilder;
import ru.pelraro.util.SnackbarBuilder;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.CastUtils;
import ru.pelraro.utils.Locator;
import ru.pelraro.utils.address.AddressItem;
import ru.pelraro.utils.address.AddressParser;
import ru.pelraro.view.letterview.EditableLetterView;

/**
 * <p>Used to create a new mail message and then send it to the specified address(es).
 *
 */
@LogConfig(logLevel = Level.D, logTag = "NewMailFragment")
public class NewMailFragment extends AbstractWebViewHandlerFragment implements SnackbarHost,
        CompoundLetterView.ScrollRequestListener, PhotoFileListener,
        AlertDialogs.ScheduleListener {

    /**
     * The four address fields. copyBlindCopyField is bound inactive with no focus anchor, and is
     * left out of validation, the send parameters and the emptiness check. It is still filled
     * alongside blindCopyField by addSelfToBlindCopy and is saved and restored with the others.
     */
    protected CompoundLetterView toField;
    protected CompoundLetterView copyField;
    protected CompoundLetterView blindCopyField;
    protected CompoundLetterView copyBlindCopyField;
    protected EditText subjectField;

    /**
     * The body starts out holding only the signature, so isDraftEmpty treats a body equal to
     * getDefaultSignature as empty.
     */
    protected EmojiEditText bodyField;

    protected CommonDataManager dataManager;
    /**
     * Holds the too-many-attachments dialog so that showing a new one first dismisses the old one;
     * onDestroyView dismisses whatever is still open.
     */
    protected BuiltDialog pendingDialog;
    /**
     * Set in onAttach from the host activity, which the cast there requires to be a
     * BaseMailActivity.
     */
    protected SimpleAccessor accessor;
    private ErrorTextView attachCountLabel;
    /**
     * Non-null while an attachment-size calculation is on screen; isScaleInProgress reads it to
     * refuse a second calculation, and onActivityCreated finds the dialog again by tag after
     * recreation so the guard survives it.
     */
    private ScaleProgressDialog scaleProgressDialog;

    private RecyclerView attachmentsGallery;
    /**
     * Kept in a field so onDestroyView can remove exactly the instance that was added to the body.
     */
    private TextWatcher bodyWatcher = new CursorScrollWatcher();
    private MailMessageContainer messageContainer;
    /**
     * The signature text expected at the very end of the body. refreshSignature swaps it when the
     * account changes and sets it to null once the body no longer ends with it, after which later
     * account switches leave the body alone.
     */
    private String signatureText;

    private View scheduleButton;
    private View rootView;
    private TextView scheduleTimeLabel;
    private LinearLayout scheduleLayout;
    /**
     * Scheduled send time, or null for an immediate send. It only counts while scheduleAvailable
     * is true (see isScheduled), is cleared whenever availability flips, and is saved as millis
     * under SEND_DATE_KEY.
     */
    @Nullable
    private Date sendDate;
    /**
     * Time preselected when the schedule picker was last opened: either the current schedule or
     * now plus the configured delay. onScheduleDateSelected passes it as the default for the
     * analytics delay label.
     */
    private long scheduledTimeMillis;
    /**
     * Cached result of isScheduleSendSupported, recomputed by updateScheduleState; it is false
     * whenever money is attached.
     */
    private boolean scheduleAvailable;

    private SnackbarUpdater snackbarUpdater;

    private ImageButton emojiToggleButton;
    private AnimatedViewSwitcher emojiSwitcher;
    private final github.ankushsachdeva.emojicon.e emojiManager = new github.ankushsachdeva.emojicon.e();

    private AttachMoneyAdapter attachmentsAdapter;
    private AttachmentsEditor attachmentsEditor;
    private String login;
    private String newPhotoFilePath;
    private AccountsAdapter accountsAdapter;
    private ContactsSource contactsSource;
    private boolean firstResume = true;
    private static final Log LOG = Log.getLog(NewMailFragment.class);

    /**
     * One autocomplete entry per recipient field, kept so a contact chosen in the address book can
     * be added to every field's suggestions. refreshAddressAdapter replaces a field's old entry
     * instead of appending, and onDestroyView clears the list.
     */
    private List<AddressBookEntry> addressBookEntries = new ArrayList<>();

    /**
     * Set as the last step of createContentView; onResume and onDestroyView skip their view work
     * until then.
     */
    private boolean viewCreated = false;
    /**
     * Set by SendMessageEvent once the message is queued and reset in its onComplete;
     * sendIfNotInProgress reads it to ignore repeated send taps meanwhile.
     */
    private boolean sendInProgress = false;

    /**
     * Moves focus to the view named by the current field's nextFocusDown id. The focus request is
     * posted so it runs after the current event has finished rather than inside it. Nothing
     * happens when no next id is set or the id is not found in this fragment's view.
     */
    private EditableLetterView.FocusNextListener focusNavigationListener = new EditableLetterView.FocusNextListener() {
        @Override
        public void onFocusNext(final View parentView) {
            int next = parentView.getNextFocusDownId();
            if (next != View.NO_ID) {
                final View nextView = getView().findViewById(next);
                if (nextView != null) {
                    nextView.post(new Runnable() {
                        @Override
                        public void run() {
                            nextView.requestFocus();
                        }
                    });
                }
            }
        }
    };

    /**
     * Each of the four pick callbacks opens the address book with its own RequestCode;
     * handleAddressSelected uses that code to choose the field that receives the picked contact.
     */
    CompoundLetterView.AddressPickListener toSelectCallback =
            new CompoundLetterView.AddressPickListener() {

                @Override
                public void onPickAddress() {
                    startAddressPicker(RequestCode.SELECT_ADDRESS_FOR_TO_FIELD);
                }
            };

    CompoundLetterView.AddressPickListener copySelectCallback =
            new CompoundLetterView.AddressPickListener() {

                @Override
                public void onPickAddress() {
                    startAddressPicker(RequestCode.SELECT_ADDRESS_FOR_CC_FIELD);
                }
            };

    CompoundLetterView.AddressPickListener blindCopySelectCallback =
            new CompoundLetterView.AddressPickListener() {

                @Override
                public void onPickAddress() {
                    startAddressPicker(RequestCode.SELECT_ADDRESS_FOR_BCC_FIELD);
                }
            };

    CompoundLetterView.AddressPickListener copyBlindCopySelectCallback =
            new CompoundLetterView.AddressPickListener() {

                @Override
                public void onPickAddress() {
                    startAddressPicker(RequestCode.SELECT_ADDRESS_FOR_CC_BCC_FIELD);
                }
            };

    /**
     * A file attachment is removed from the editor at once, which fires attachmentsListener and
     * refreshes the gallery. A money attachment goes through requestMoneyRemoval, which may ask
     * for confirmation first. The analytics event is sent in both cases.
     */
    AttachMoneyAdapter.AttachmentRemoveListener attachRemoveListener = new AttachMoneyAdapter.AttachmentRemoveListener() {
        @Analytics
        @Override
        public void onRemoveAttachment(int position) {
            AttachmentItem attachItem = attachmentsAdapter.getAttachment(position);
            if (attachItem instanceof MailAttacheEntry) {
                attachmentsEditor.removeAttachment((MailAttacheEntry) attachItem);
            } else if (attachItem instanceof MailAttacheMoney) {
                MailAttacheMoney money = (MailAttacheMoney) attachItem;
                NewMailFragment.this.requestMoneyRemoval(money);
            }
            // This analytics pattern repeats throughout. While the fragment is added, the activity
            // is the context and the event is tracked. Otherwise a NullAnalyticsContext is used,
            // and the instanceof check skips tracking.
            Context context = isAdded() ? getActivity() : new NullAnalyticsContext();
            Map<String, String> params = new LinkedHashMap<>();
            params.put("Action", "RemoveAttach");
            if (!(context instanceof NullAnalyticsContext)) {
                AnalyticsTracker.from(context).trackEvent("EditMessage_Action", params);
            }
        }
    };

    /**
     * Set on every AttachmentsEditor this fragment creates, including one rebuilt from saved
     * state, so any add or remove reruns refreshAttachments.
     */
    private final AttachmentsEditor.ChangeListener attachmentsListener = new AttachmentsEditor.ChangeListener() {
        @Override
        public void onAttachmentsChanged() {
            refreshAttachments();
        }
    };

    /**
     * The picked contact comes back in onActivityResult under the given request code.
     */
    private void startAddressPicker(RequestCode requestCode) {
        final Intent intent = new Intent(getActivity(), AddressBookActivity.class);
        startForResult(intent, requestCode);
    }

    /**
     * Money entries count as attachments here, so a message holding only money still shows the
     * gallery.
     */
    private boolean hasAnyAttachments() {
        return hasAttachments() || !getMoneyAttachments().isEmpty();
    }

    /**
     * Shows the gallery, its label and its divider only when at least one file or money attachment
     * exists. The count passed to the label adds both kinds: two files and one money entry give 3.
     * updateMoneyWarning runs last so it can override the divider visibility set here.
     */
    private void refreshAttachmentsView() {
        int visibility = hasAnyAttachments() ? View.VISIBLE : View.GONE;
        final List<MailAttacheEntry> attaches = new ArrayList<>(attachmentsEditor.getAttachments());
        if (hasAnyAttachments()) {
            attachCountLabel.setText(AttachmentHelper.getAttachmentsLabelText(getActivity(),
                    attaches.size() + getMoneyAttachments().size(), attaches));
        }
        attachmentsGallery.setVisibility(visibility);
        rootView.findViewById(R.id.attachments_label).setVisibility(visibility);
        rootView.findViewById(R.id.gray_line_divider3).setVisibility(visibility);
        updateMoneyWarning();
    }

    /**
     * With money attached, the warning block is shown and divider3 is made INVISIBLE rather than
     * GONE, so it keeps its space. The notice divider is hidden and the transaction notice text is
     * set. Without money only the warning itself is hidden; the dividers keep what
     * refreshAttachmentsView set.
     */
    private void updateMoneyWarning() {
        boolean showWarning = attachmentsEditor.hasMoney();
        int visibility = showWarning ? View.VISIBLE : View.GONE;
        rootView.findViewById(R.id.money_warning).setVisibility(visibility);

        if (showWarning) {
            rootView.findViewById(R.id.gray_line_divider3).setVisibility(View.INVISIBLE);
            rootView.findViewById(R.id.notice_warning_divider).setVisibility(View.GONE);
            ((TextView) rootView.findViewById(R.id.warning_message)).setText(R.string.transaction_notice_text);
        }
    }

    /**
     * Restores the active login from saved state if present, otherwise takes the profile's login.
     * The login must be set before isScheduleSendSupported runs, because that feature check is per
     * account. A contacts sync is requested early so autocomplete has data.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        dataManager = CommonDataManager.from(getActivity());
        if (savedInstanceState != null) {
            setLogin(savedInstanceState.getString("current_login"));
        } else {
            setLogin(getDefaultLogin());
        }
        setHasOptionsMenu(true);
        requestContactsSync();
        // At this point attachmentsEditor is still null, so getMoneyAttachments returns an empty
        // list and only the account feature decides.
        scheduleAvailable = isScheduleSendSupported();
    }

    /**
     * Scheduling is offered only when the account has SCHEDULE_SEND and no money is attached;
     * updateScheduleState re-evaluates this after attachment changes.
     */
    protected boolean isScheduleSendSupported() {
        return dataManager.isFeatureEnabledForAccount(login, MailFeature.SCHEDULE_SEND, getContext()) &&
                getMoneyAttachments().isEmpty();
    }

    /**
     * Per account. It decides whether updateUploadTypes splits files between DEFAULT and CLOUD,
     * whether the size check can fail, and what getDefaultUploadCount counts.
     */
    protected boolean isCloudUploadSupported() {
        return dataManager.isFeatureEnabledForAccount(login, MailFeature.CLOUD_UPLOAD, getContext());
    }

    /**
     * Null when the mailbox context has no profile; updateActionBar then leaves the action bar as
     * it is.
     */
    @Nullable
    protected String getDefaultLogin() {
        MailboxProfile profile = dataManager.getMailboxContext().getProfile();
        return profile == null ? null : profile.getLogin();
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Picks up a scale progress dialog that survived recreation, so isScaleInProgress keeps
        // blocking a second calculation.
        scaleProgressDialog = (ScaleProgressDialog) getActivity().getSupportFragmentManager().findFragmentByTag("scale_progress_dialog");
    }

    private void requestContactsSync() {
        dataManager.requestUrgentSync("park.hotmail.mailbox.contacts");
    }

    /**
     * The view-dependent refreshes run only after createContentView has finished. They re-check
     * the accounts, refresh the recents title, and rebuild every field's autocomplete with a fresh
     * contacts source. The auth check runs on every resume.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (viewCreated) {
            refreshAccountsIfChanged();
            updateTaskDescription(subjectField.getText());
            contactsSource = ContactsSourceFactory.create(getActivity());
            refreshAddressAdapters();
        }
        runAccessEvent(new CheckAuthEvent(this));
    }

    /**
     * Builds the screen in a fixed order: soft input mode, layout and header, action bar (which
     * creates accountsAdapter), recipient fields, attachments (which creates attachmentsEditor),
     * schedule views, subject and body, then restoreState. restoreState must come after the fields
     * and editor exist, because it fills them. viewCreated is set last so lifecycle callbacks only
     * touch a complete view.
     */
    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setSoftInputMode();
        View header = inflater.inflate(getLayoutResId(), container, false);

        rootView = inflater.inflate(R.layout.new_mail_fragment, container, false);

        messageContainer = (MailMessageContainer) rootView.findViewById(R.id.mailbox_mailmessage_content_view);
        messageContainer.setHeader(header);
        // The container's web view is not used on this screen; isWebViewEnabled also returns
        // false.
        messageContainer.getWebView().setVisibility(View.GONE);
        setupHeader();
        setupAccountsActionBar();

        ViewGroup snackbarContainer = (ViewGroup) rootView.findViewById(R.id.coordinator_layout);
        snackbarUpdater = new SnackbarUpdater(snackbarContainer, inflater, getContext());

        toField = (CompoundLetterView) rootView.findViewById(R.id.to);
        bindLetterField(toField, toSelectCallback, true);

        copyField = (CompoundLetterView) rootView.findViewById(R.id.copy);
        bindLetterField(copyField, copySelectCallback, true);

        blindCopyField = (CompoundLetterView) rootView.findViewById(R.id.blind_copy);
        bindLetterField(blindCopyField, blindCopySelectCallback, true);

        copyBlindCopyField = (CompoundLetterView) rootView.findViewById(R.id.copy_blind_copy);
        // The combined CC/BCC field is bound with isLetterField false, so it stays inactive and
        // gets no focus anchor.
        bindLetterField(copyBlindCopyField, copyBlindCopySelectCallback, false);

        setupAttachments();
        setupScheduleViews();

        subjectField = (EditText) rootView.findViewById(R.id.subject);
        // With several accounts the title is hidden in favour of the account spinner. The watcher
        // that mirrors the subject into the title is therefore attached only when there is a
        // single account.
        if (!hasMultipleAccounts()) {
            SubjectWatcher subjectWatcher = new SubjectWatcher();
            subjectField.addTextChangedListener(subjectWatcher);
            subjectField.setOnFocusChangeListener(subjectWatcher);
        }
        bodyField = (EmojiEditText) rootView.findViewById(R.id.mailbox_create_new_body);
        bodyField.a(new EmojiInputHelper(getContext()));
        bodyField.addTextChangedListener(bodyWatcher);
        // The filter never changes the input; it only reports emoji insertions to analytics.
        bodyField.setFilters(new InputFilter[] {new EmojiInputFilter()});

        // The initial signature is remembered so refreshSignature can later find and replace it at
        // the end of the body.
        signatureText = getDefaultSignature();
        bodyField.setText(signatureText);

        if (rootView.findViewById(R.id.scrollview) != null) {
            // Returning false leaves the touch to the scroll view's own handling.
            rootView.findViewById(R.id.scrollview).setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return false;
                }
            });
        }
        rootView.findViewById(R.id.add_attach_btn).setOnClickListener(new AttachClickListener());

        // Runs after restoreState, so money restored from saved state pins the account spinner to
        // the current login.
        restoreState(savedInstanceState);
        if (hasMoneyWarning()) {
            selectAccountInSpinner();
        }
        viewCreated = true;
        return rootView;
    }

    /**
     * Clears any adapter (the address-book adapter is set later by refreshAddressAdapter) and
     * wires the pick, focus-next and scroll callbacks. For the three ordinary fields,
     * setActive(true) is at once overridden by setupFieldFocus, which leaves them inactive until
     * they gain focus.
     */
    private void bindLetterField(@NonNull CompoundLetterView letterView, @NonNull CompoundLetterView.AddressPickListener selectListener, boolean isLetterField) {
        letterView.setAdapter((ListAdapter) null);
        letterView.setAddressPickListener(selectListener);
        letterView.setFocusNextListener(focusNavigationListener);
        letterView.setScrollRequestListener(this);
        letterView.setActive(isLetterField);
        if (isLetterField) {
            setupFieldFocus(letterView);
        }
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        // Emoji setup runs here, after createContentView, because it needs bodyField and the
        // inflated panel views.
        super.onViewCreated(view, savedInstanceState);
        setupEmojiViews(CastUtils.cast(view, ViewGroup.class));
    }

    @Override
    public void onMultiWindowModeChanged(boolean isInMultiWindowMode) {
        // Entering or leaving multi-window mode re-evaluates whether the emoji switcher is shown.
        updateEmojiPanelVisibility();
    }

    /**
     * The body focus listener is attached first, then the toggle icon and the switcher. The
     * switcher's starting child is 1 or 0 depending on emojiManager.d(), and animation is off. The
     * objects handed to emojiManager are inner classes of this fragment; onDestroyView passes null
     * for two of those listener types.
     */
    private void setupEmojiViews(ViewGroup view) {
        bodyField.setOnFocusChangeListener(new BodyFocusListener());
        emojiToggleButton = (ImageButton) view.findViewById(R.id.toggle_btn);
        emojiToggleButton.setImageDrawable(createEmojiToggleIcon());
        emojiToggleButton.setOnClickListener(new EmojiToggleClickListener());
        emojiSwitcher = (AnimatedViewSwitcher) view.findViewById(R.id.toggleEmoji);
        emojiSwitcher.displayChild(emojiManager.d() ? 1 : 0);
        emojiSwitcher.setAnimationEnabled(false);
        emojiManager.a(new StickerInsertListener());
        emojiManager.a(new KeyboardPaddingListener());
        emojiManager.a(new EmojiPanelListener());
        emojiManager.a(bodyField);
        emojiManager.a(new EmojiPanelTabs((ViewGroup) view.findViewById(R.id.emoji_panel)));
        emojiManager.a(new EmojiInputHelper(getContext()));
        emojiManager.a(new EmojiPanelHelper(getContext()));
        emojiManager.a(view);
        updateEmojiPanelVisibility();
    }

    /**
     * LayerDrawable draws its layers in array order, so the background vector sits under the smile
     * icon.
     */
    private Drawable createEmojiToggleIcon() {
        Drawable drawable = VectorDrawableCompat.create(getResources(), R.drawable.ic_keyboard_smile, null);
        Drawable background = VectorDrawableCompat.create(getResources(), R.drawable.ic_keyboard_smile_bg, null);
        return new LayerDrawable(new Drawable[]{background, drawable});
    }

    /**
     * Scrolls the message container so the field's top plus its internal scroll offset lands at
     * the top, then sizes the field's dropdown for the space left below it.
     */
    @Override
    public void onScrollRequested(@NonNull CompoundLetterView letterView) {
        messageContainer.scrollTo(0, (int) letterView.getY() + letterView.getScrollOffset());
        scrollFieldIntoView(letterView);
    }

    /**
     * Compares the space between the field's bottom edge and the bottom of the fragment view with
     * list_height. Example: view top 100 px, height 1200, field bottom 500, list_height 300. Space
     * is 1200 - (500 - 100) = 800, above 300, so the dropdown wraps its content. With the field
     * bottom at 1100 the space is 400, so the dropdown is capped at 300. Nothing happens without a
     * view.
     */
    private void scrollFieldIntoView(@NonNull CompoundLetterView letterView) {
        int[] globalPos = new int[2];
        if (getView() != null) {
            getView().getLocationOnScreen(globalPos);
            int parentY = globalPos[1];

            letterView.getLocationOnScreen(globalPos);
            int letterViewY = globalPos[1] + letterView.getHeight();

            int defaultListHeight = getResources().getDimensionPixelOffset(R.dimen.list_height);
            if (getView().getHeight() - (letterViewY - parentY) > defaultListHeight) {
                letterView.setDropDownHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
            } else {
                letterView.setDropDownHeight(defaultListHeight);
            }
        }
    }

    /**
     * The switcher, which holds the toggle and panel, is visible only while the body has focus;
     * losing focus hides it and also calls emojiManager.c().
     */
    private void updateEmojiPanelVisibility() {
        if (bodyField.hasFocus()) {
            emojiSwitcher.setVisibility(View.VISIBLE);
        } else {
            emojiSwitcher.setVisibility(View.GONE);
            emojiManager.c();
        }
    }

    /**
     * isInMultiWindowMode exists only from API 24 (N), and getActivity can be null once detached;
     * both are checked before the call.
     */
    private boolean isInMultiWindow() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && getActivity() != null && getActivity().isInMultiWindowMode();
    }

    private void hideKeyboard(View input) {
        final InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(input.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * Layout for the header placed above the message; subclasses may return another one.
     */
    protected int getLayoutResId() {
        return R.layout.mailedit;
    }

    /**
     * Each ordinary field is active only while it holds focus, through FocusAnchorListener.
     */
    public void setupFieldFocus(final CompoundLetterView field) {
        field.setActive(false);
        field.setOnFieldFocusChangeListener(new FocusAnchorListener(field));
    }

    /**
     * While the subject has focus the title shows the subject. On focus loss, updateActionBar
     * rebuilds the accounts adapter and restores either the login title or the spinner.
     */
    private void updateActionBarTitle(boolean hasFocus) {
        if (hasFocus) {
            ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
            ab.setTitle(subjectField.getText().toString());
        } else {
            updateActionBar();
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.newmail, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    /**
     * Home goes through handleBack, so a non-empty draft prompts for saving instead of closing.
     * Send is guarded against repeats by sendIfNotInProgress.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        switch (item.getItemId()) {
            case android.R.id.home:
                handleBack();
                break;
            case R.id.toolbar_action_send:
                sendIfNotInProgress();
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    /**
     * The send icon shows the send-later variant while a schedule is set; updateScheduleLabel
     * invalidates the menu so this runs again after each change.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);
        MenuItem sendItem = menu.findItem(R.id.toolbar_action_send);
        sendItem.setIcon(isScheduled() ? R.drawable.ic_action_send_later : R.drawable.ic_action_send);
    }

    protected void setupHeader() {
        NewMailHeaderView header = (NewMailHeaderView) rootView.findViewById(R.id.header);
        configureHeader(header);

    }
    /**
     * Tells the header view which child ids are the address fields and divider before apply();
     * subclasses can override this to change the mapping.
     */
    protected void configureHeader(NewMailHeaderView header) {
        header.setToFieldId(R.id.to);
        header.setCopyFieldId(R.id.copy);
        header.setBlindCopyFieldId(R.id.blind_copy);
        header.setCopyBlindCopyFieldId(R.id.copy_blind_copy);
        header.setDividerId(R.id.gray_line_divider_4);
        header.apply();
    }

    /**
     * When either test fails, the login falls back to the profile's login and the action bar is
     * rebuilt, which also creates a new accountsAdapter to compare against next time.
     */
    private void refreshAccountsIfChanged() {
        // check that current account still valid (not deleted) and accounts number not changed
        if (getLogin() == null || dataManager.getAccounts().size() != accountsAdapter.getCount()) {
            setLogin(getDefaultLogin());
            setupAccountsActionBar();
        }
    }

    private void setupAccountsActionBar() {
        updateActionBar();
    }

    /**
     * Does nothing when there is no login. Otherwise it creates a fresh AccountsAdapter on every
     * call. With more than one account the title is replaced by a spinner; with one account the
     * login is shown as the title.
     */
    private void updateActionBar() {
        String login = getLogin();
        if (login != null) {
            ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
            accountsAdapter = new AccountsAdapter(getActivity());
            if (hasMultipleAccounts()) {
                ab.setDisplayShowTitleEnabled(false);
                setupAccountsSpinner(ab);
            } else {
                ab.setDisplayShowTitleEnabled(true);
                ab.setTitle(login);
            }
        }
    }

    /**
     * The listener starts with the current login, so its first swap in the BCC field replaces the
     * right address. If the spinner reports the initial selection, the login is simply replaced by
     * itself.
     */
    @SuppressLint("NewApi")
    private void setupAccountsSpinner(ActionBar ab) {
        final View v = LayoutInflater.from(getActivity()).inflate(R.layout.toolbar_accounts_spinner_view, null);
        final Spinner accSpinner = (Spinner) v.findViewById(R.id.spinner);
        accSpinner.setAdapter(accountsAdapter);
        String login = getLogin();
        accSpinner.setSelection(accountsAdapter.getLoginPosition(login));
        accSpinner.setOnItemSelectedListener(new AccountSpinnerListener(login));
        ab.setCustomView(v, new ActionBar.LayoutParams(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT));
        ab.setDisplayOptions(ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM);
    }

    private boolean hasMultipleAccounts() {
        return dataManager.getAccounts().size() > 1;
    }

    /**
     * The schedule block starts hidden, and the icon shows only when scheduling is available. The
     * time label is not focusable in touch mode, so a single tap reaches its click listener
     * instead of first taking focus.
     */
    private void setupScheduleViews() {
        scheduleLayout = (LinearLayout) rootView.findViewById(R.id.schedule_layout);
        scheduleLayout.setVisibility(View.GONE);

        scheduleButton = rootView.findViewById(R.id.schedule_btn);
        scheduleButton.setVisibility(scheduleAvailable ? View.VISIBLE : View.GONE);
        scheduleButton.setOnClickListener(new ScheduleIconListener());

        scheduleTimeLabel = (TextView) scheduleLayout.findViewById(R.id.schedule_time_label);
        scheduleTimeLabel.setFocusableInTouchMode(false);
        scheduleTimeLabel.setOnClickListener(new ScheduleChangeListener());

        final ImageButton cancelButton = (ImageButton) scheduleLayout.findViewById(R.id.cancel_schedule_btn);
        cancelButton.setOnClickListener(new ScheduleDeleteListener());
    }

    /**
     * When scheduling is unavailable both schedule views are hidden. When scheduled, the label
     * shows the date with a year only if it differs from the current year ("dd MMM yyyy", else "dd
     * MMMM"), with periods removed, then the time in the device's 12/24-hour style. A schedule
     * shows the label block and hides the icon; no schedule does the reverse. The menu is always
     * invalidated.
     */
    private void updateScheduleLabel() {
        if (!scheduleAvailable) {
            scheduleLayout.setVisibility(View.GONE);
            scheduleButton.setVisibility(View.GONE);
        } else {
            final boolean isScheduled = isScheduled();
            if (isScheduled) {
                boolean needYear = sendDate.getYear() != new Date().getYear();
                boolean is24HourFormat = DateFormat.is24HourFormat(getContext());
                SimpleDateFormat sdfDate = new SimpleDateFormat(needYear ? "dd MMM yyyy" : "dd MMMM", Locale.getDefault());
                SimpleDateFormat sdfTime = new SimpleDateFormat(is24HourFormat ? "HH:mm" : "h:mm a", Locale.getDefault());
                String time = sdfDate.format(sendDate).replace(".", "") + " " + sdfTime.format(sendDate);
                scheduleTimeLabel.setText(time);
            }
            scheduleLayout.setVisibility(isScheduled ? View.VISIBLE : View.GONE);
            scheduleButton.setVisibility(isScheduled ? View.GONE : View.VISIBLE);
        }
        getActivity().invalidateOptionsMenu();
    }

    /**
     * The editor and adapter are created before the change listener is set and
     * refreshAttachmentsView runs, since both are read there; the gallery scrolls horizontally.
     */
    private void setupAttachments() {
        attachmentsGallery = (RecyclerView) rootView.findViewById(R.id.attachments_gallery);
        attachmentsEditor = new AttachmentsEditor();
        attachCountLabel = (ErrorTextView) rootView.findViewById(R.id.mailbox_attach_count_label);
        attachmentsAdapter = createAttachmentAdapter();
        attachmentsEditor.setChangeListener(attachmentsListener);
        refreshAttachmentsView();
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
        attachmentsGallery.setItemAnimator(new AttachmentItemAnimator());
        attachmentsGallery.addItemDecoration(new AttachmentsItemDecoration(getActivity()));
        attachmentsGallery.setLayoutManager(layoutManager);
        attachmentsGallery.setAdapter(this.attachmentsAdapter);
    }

    /**
     * The adapter starts empty and is filled by refreshAttachments; subclasses can supply another
     * adapter.
     */
    protected AttachMoneyAdapter createAttachmentAdapter() {
        return new EditableAttachmentsAdapter(getActivity(), new ArrayList<>(),
                getLogin(), attachRemoveListener);
    }

    /**
     * On a fresh start it adds the user to BCC and may open the camera. On recreation it restores
     * header visibility, recipients, the photo path, attachments and the schedule, in that order.
     */
    private void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            boolean ccBccFieldsVisible = savedInstanceState.getBoolean(CC_BCC_STATE_KEY);
            NewMailHeaderView header = (NewMailHeaderView) rootView.findViewById(R.id.header);
            header.setCcBccVisible(ccBccFieldsVisible);
            restoreRecipients(savedInstanceState, TO_KEY, toField);
            restoreRecipients(savedInstanceState, CC_KEY, copyField);
            restoreRecipients(savedInstanceState, BCC_KEY, blindCopyField);
            restoreRecipients(savedInstanceState, CC_BCC_KEY, copyBlindCopyField);
            restorePhotoPath(savedInstanceState);
            restoreAttachmentsState(savedInstanceState);
            restoreSendDate(savedInstanceState);
        } else {
            addSelfToBlindCopy();
            takePhotoIfRequested();
        }
    }

    /**
     * Each saved string, written with AddressItem.toString in onSaveInstanceState, is parsed back
     * with AddressParser. A missing key leaves the field untouched.
     */
    private void restoreRecipients(Bundle savedInstanceState, String key, CompoundLetterView field) {
        List<String> recipients = savedInstanceState.getStringArrayList(key);
        if (recipients != null) {
            for (String recipient : recipients) {
                addRecipients(AddressParser.parse(recipient), field);
            }
        }
    }

    private void restorePhotoPath(Bundle savedInstanceState) {
        newPhotoFilePath = savedInstanceState.getString(NEW_PHOTO_FILE_PATH_KEY);
    }

    /**
     * A missing state leaves the fresh, empty editor from setupAttachments in place.
     */
    private void restoreAttachmentsState(Bundle savedInstanceState) {
        AttachmentsEditor.State state = (AttachmentsEditor.State) savedInstanceState
                .getSerializable(ATTACHMENTS_EDITOR_STATE_KEY);
        if (state != null) {
            restoreAttachments(state);
        }
    }

    /**
     * Only on first creation: if the activity was started with the new-mail-photo action, the
     * camera flow starts at once.
     */
    private void takePhotoIfRequested() {
        Intent intent = getActivity().getIntent();
        String intentAction = intent.getAction();
        if (TextUtils.equals(intentAction, getString(R.string.action_new_mail_photo))) {
            takePhotoFromCamera();
        }
    }

    /**
     * The label is refreshed even when no date was saved, which sets the schedule views'
     * visibility for the restored state.
     */
    private void restoreSendDate(Bundle savedInstanceState) {
        if (savedInstanceState.containsKey(SEND_DATE_KEY)) {
            sendDate = new Date(savedInstanceState.getLong(SEND_DATE_KEY));
        }
        updateScheduleLabel();
    }

    /**
     * Replaces the editor with one built from the saved state. The change listener must be set
     * again, because the new editor has none. Upload types are recomputed, the adapter receives
     * files followed by money entries, and refreshAttachments then updates views and validation.
     * updateScheduleState turns scheduling off if restored money makes it unavailable.
     */
    protected void restoreAttachments(AttachmentsEditor.State state) {
        attachmentsEditor = new AttachmentsEditor(state);
        attachmentsEditor.setChangeListener(attachmentsListener);
        updateUploadTypes();
        List<MailAttacheEntry> normAttaches = attachmentsEditor.getFileAttachments();
        Collection<MailAttacheMoney> moneyAttaches = getMoneyAttachments();
        ArrayList<AttachmentItem> allAttaches = new ArrayList<>();
        allAttaches.addAll(normAttaches);
        allAttaches.addAll(moneyAttaches);
        attachmentsAdapter.setAttachments(allAttaches);
        refreshAttachments();
        updateScheduleState();
    }

    /**
     * Returns an empty list before setupAttachments has created the editor; onCreate reaches this
     * through isScheduleSendSupported.
     */
    protected Collection<MailAttacheMoney> getMoneyAttachments() {
        return attachmentsEditor != null ? MoneyToViewModelConverter.convert(attachmentsEditor.getMoney()) : Collections.<MailAttacheMoney>emptyList();
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Applies the screen's exit animation whenever the fragment pauses.
        getActivity().overridePendingTransition(R.anim.activity_open_out, R.anim.activity_exit_out);
    }

    @Override
    public boolean isWebViewEnabled() {
        return false;
    }

    /**
     * Does nothing while a calculation is already shown. Otherwise it registers a
     * ScaleCompleteListener through addCompleteListener and runs CalcImageAttachSizes over the
     * file attachments through the RequestArbiter. It shows the progress dialog bound to the
     * returned future and forwards completion on the main thread to the listener. SELECT_SCALE
     * leads on to a send, SELECT_DRAFT_SCALE to a draft save.
     */
    private void calcAndScale(@NonNull final RequestCode requestCode) {
        if (!isScaleInProgress()) {
            final ScaleCompleteListener listener = new ScaleCompleteListener(this, requestCode);
            addCompleteListener(listener);
            final CalcImageAttachSizes cmd = new CalcImageAttachSizes(getActivity(),
                    dataManager.getMailboxContext(), attachmentsEditor.getFileAttachments());
            final ObservableFuture<Object> observable = cmd.execute(Locator.from(getContext()).locate(RequestArbiter.class));
            showScaleProgress(observable);
            observable.observe(Schedulers.mainThread(), new CommandCallback<Object>() {
                @Override
                public void onComplete() {
                    listener.onCommandComplete(cmd);
                }
            });
        }
    }

    private boolean isScaleInProgress() {
        return scaleProgressDialog != null;
    }

    /**
     * The dialog targets this fragment with CANCEL_LOADING. It is added with
     * commitAllowingStateLoss so showing it after state was saved does not throw, and its tag is
     * the one onActivityCreated looks up.
     */
    private void showScaleProgress(ScaleRequest service) {
        scaleProgressDialog = ScaleProgressDialog.newInstance(getActivity());
        scaleProgressDialog.setRequest(service);
        scaleProgressDialog.setTargetFragment(this, RequestCode.CANCEL_LOADING.id());
        getFragmentManager().beginTransaction().add(scaleProgressDialog, "scale_progress_dialog").commitAllowingStateLoss();
    }

    /**
     * Clearing the field is what lets calcAndScale start another calculation.
     */
    private void dismissScaleProgress() {
        if (scaleProgressDialog != null) {
            scaleProgressDialog.dismissAllowingStateLoss();
            scaleProgressDialog = null;
        }
    }

    /**
     * When the builder cannot show a compress dialog, the user only sees the "attachments too big"
     * snackbar, and neither the send nor the draft save continues.
     */
    private void handleScaleResult(CalcImageAttachSizes.AttachScalesData data, RequestCode requestCode) {

        final ScaleDialogFactory.ScaleDialogBuilder builder = new ScaleDialogFactory.ScaleDialogBuilder(data, isCloudUploadSupported());
        if (builder.canShow()) {
            showCompressDialog(builder, requestCode);
        } else {
            SnackbarBuilder.from(getContext()).newSnackbar()
                    .host(NewMailFragment.this).textRes(R.string.attachments_too_big)
                    .build().show();
        }

    }

    /**
     * The dialog's result returns to onActivityResult with the same request code and the
     * scaled-attachments extra, which continues the send or draft.
     */
    private void showCompressDialog(ScaleDialogFactory.ScaleDialogBuilder builder, RequestCode requestCode) {
        final CompressDialog dialog = builder.create(R.string.scale_attach_dialog_title);
        dialog.setTargetFragment(this, requestCode);
        getFragmentManager().beginTransaction().add(dialog, "compress_dialog").commitAllowingStateLoss();
    }

    /**
     * An expired transfer is dropped at once. A live one needs confirmation from
     * CancelMoneyTransactionDialog, whose OK result (CANCEL_TRANSACTION) clears the money in
     * onActivityResult.
     */
    private void requestMoneyRemoval(MailAttacheMoney money) {
        if (money.isExpired()) {
            clearMoneyAttachments();
        } else {
            ChoiceDialog dlg = CancelMoneyTransactionDialog.create(money.getId(), getSendMessageType().toString());
            dlg.setTargetFragment(this, RequestCode.CANCEL_TRANSACTION);
            getFragmentManager().beginTransaction().add(dlg, "transaction_cancel_dlg").commitAllowingStateLoss();
        }
    }

    /**
     * Always reports the request as handled after passing it to the snackbar updater.
     */
    @Override
    public boolean showSnackbar(MailboxAccessRequest request) {
        snackbarUpdater.show(request);
        return true;
    }

    public MailMessageContainer getMessageContainer() {
        return messageContainer;
    }

    /**
     * Queues the persisted params; the listener is the send event, whose onComplete receives the
     * result. Subclasses may route this elsewhere.
     */
    protected void enqueueSend(SendMessagePersistParamsImpl params, CommandCompleteListener listener) {
        dataManager.addMessageToQueueForSending(params, listener);
    }

    /**
     * Runs the data manager's access check on each resume and completes at once when no
     * AccessibilityException is thrown.
     */
    private static final class CheckAuthEvent extends FragmentAccessEvent<NewMailFragment> {

        protected CheckAuthEvent(NewMailFragment fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessProcessor accessCallBackHolder) throws AccessibilityException {
            getDataManagerOrThrow().checkAccess();
            onEventComplete();
        }
    }

    /**
     * The step to resume after the user agrees to drop an expired money attachment.
     * SaveDraftAction re-enters onSaveDraftRequested and SendAction re-enters sendIfNotInProgress;
     * both then see no money.
     */
    interface MoneyDiscardAction {
        void perform();
    }

    private class SaveDraftAction implements MoneyDiscardAction {
        @Override
        public void perform() {
            onSaveDraftRequested();
        }
    }

    private class SendAction implements MoneyDiscardAction {
        @Override
        public void perform() {
            sendIfNotInProgress();
        }
    }

    /**
     * A host activity implementing this is told when a message has been sent, instead of being
     * finished by finishOrReturn.
     */
    public interface FinishListener {
        void onNewMailFinished();
    }

    /**
     * Its single callback tracks StickerInsert_Event while the fragment is added; nothing else is
     * done.
     */
    private class StickerInsertListener implements github.ankushsachdeva.emojicon.i {

        @Analytics
        @Override
        public void a() {
            Context context = isAdded() ? getActivity() : new NullAnalyticsContext();
            Map<String, String> params = new LinkedHashMap<>();
            if (!(context instanceof NullAnalyticsContext)) {
                AnalyticsTracker.from(context).trackEvent("StickerInsert_Event", params);
            }
        }
    }

    /**
     * Returning null from filter keeps the input unchanged, as InputFilter defines. The filter
     * only reports an analytics event when inserted text contains a character in the pattern's
     * ranges. Deletions, with zero inserted length, are skipped. One Matcher is reused and reset
     * to an empty string after each check, so it does not hold on to the inserted text.
     */
    private class EmojiInputFilter implements InputFilter {
        private final Pattern pattern = Pattern.compile("([\\u20a0-\\u32ff\\ud83c\\udc00-\\ud83d\\udeff\\udbb9\\udce5-\\udbb9\\udcee])");
        private final Matcher matcher = pattern.matcher("");

        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            int inputLength = end - start;
            if (inputLength > 0) {
                if (matcher.reset(source).find()) {
                    reportEmojiInsert();
                }
                matcher.reset("");
            }
            return null; // keep original
        }

        @Analytics
        private void reportEmojiInsert() {
            Context context = isAdded() ? getActivity() : new NullAnalyticsContext();
            Map<String, String> params = new LinkedHashMap<>();
            if (!(context instanceof NullAnalyticsContext)) {
                AnalyticsTracker.from(context).trackEvent("SmileInsert_Event", params);
            }
        }
    }

    /**
     * After each edit, keeps the cursor line, padded on both sides by
     * mail_view_header_cursor_additional_scroll, inside the visible part of the message container.
     * It scrolls up when the padded top is above the view, or down until the padded bottom touches
     * the bottom, never below 0. Example: scroll 400, height 800, padded bottom 1300. 1300 > 1200,
     * so it scrolls to 500.
     */
    private class CursorScrollWatcher implements TextWatcher {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // do nothing
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // do nothing
        }

        @Override
        public void afterTextChanged(Editable s) {
            final int cursorOffset = getResources().
                    getDimensionPixelSize(R.dimen.mail_view_header_cursor_additional_scroll);
            int cursorTop = getCursorTop(bodyField) - cursorOffset;
            int cursorBottom = getCursorBottom(bodyField) + cursorOffset;
            if (cursorTop < messageContainer.getScrollContainerY()) {
                messageContainer.scrollTo(messageContainer.getScrollX(), cursorTop);
            } else if (cursorBottom > messageContainer.getScrollContainerY()
                    + messageContainer.getHeight()) {
                messageContainer.scrollTo(
                        messageContainer.getScrollX(),
                        Math.max(0, cursorBottom - messageContainer.getHeight()));
            }
            bodyField.requestLayout();
        }

        /**
         * Layout ascent is negative, so baseline plus ascent is the top of the cursor's line;
         * adding the editor's top turns it into container coordinates. Returns 0 before the layout
         * exists.
         */
        private int getCursorTop(EditText editText) {
            final int selectionStart = editText.getSelectionStart();
            int result = 0;
            final Layout layout = editText.getLayout();
            if (layout != null) {
                final int currentLine = layout.getLineForOffset(selectionStart);
                final int baseline = layout.getLineBaseline(currentLine);
                final int ascent = layout.getLineAscent(currentLine);
                result = baseline + ascent + editText.getTop();
            }
            return result;
        }

        /**
         * Subtracting the ascent again leaves baseline plus editor top, and adding the line's
         * descent gives the bottom of the cursor line.
         */
        private int getCursorBottom(EditText editText) {
            int result = 0;
            final int selectionStart = editText.getSelectionStart();
            final Layout layout = editText.getLayout();
            if (layout != null) {
                int currentLine = layout.getLineForOffset(selectionStart);
                int cursorTop = getCursorTop(editText) - layout.getLineAscent(currentLine);
                result = cursorTop + layout.getLineDescent(currentLine);
            }
            return result;
        }
    }

    /**
     * Its callback sets the decor view's bottom padding to the given value and leaves the other
     * three sides unchanged.
     */
    private class KeyboardPaddingListener implements github.ankushsachdeva.emojicon.f.a {

        @Override
        public void a(int newPadding) {
            final View contentView = getActivity().getWindow().getDecorView();
            contentView.setPadding(contentView.getPaddingLeft(), contentView.getPaddingTop(),
                    contentView.getPaddingRight(), newPadding);
        }
    }

    /**
     * Its two callbacks switch the switcher to child 1 and child 0 respectively.
     */
    private class EmojiPanelListener implements github.ankushsachdeva.emojicon.e.g {

        @Override
        public void a() {
            emojiSwitcher.displayChild(1);
        }

        @Override
        public void b() {
            emojiSwitcher.displayChild(0);
        }
    }

    private class BodyFocusListener implements View.OnFocusChangeListener {

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            updateEmojiPanelVisibility();
        }
    }

    /**
     * In multi-window mode the keyboard is hidden explicitly before the switcher toggles.
     */
    private class EmojiToggleClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (isInMultiWindow()) {
                hideKeyboard(bodyField);
            }
            emojiSwitcher.toggle();
            emojiManager.e();
        }
    }

    /**
     * Static and holding only the field, so it keeps no reference to the fragment.
     */
    private static class FocusAnchorListener implements View.OnFocusChangeListener {
        private CompoundLetterView view;

        public FocusAnchorListener(CompoundLetterView view) {
            this.view = view;
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            view.setActive(hasFocus);
        }
    }

    /**
     * The title and recents entry follow the subject only while the subject has focus, so text set
     * programmatically without focus leaves them alone. Losing focus restores the account title or
     * spinner through updateActionBarTitle.
     */
    private class SubjectWatcher implements TextWatcher, View.OnFocusChangeListener {

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // do nothing
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            // do nothing
        }

        @Override
        public void afterTextChanged(Editable s) {
            if (subjectField.hasFocus()) {
                ActionBar ab = ((AppCompatActivity) getActivity()).getSupportActionBar();
                ab.setTitle(s.toString());
                updateTaskDescription(s);
            }
        }

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            updateActionBarTitle(hasFocus);
        }
    }

    /**
     * A detachable listener: at completion it works on whichever fragment instance is attached. It
     * always dismisses the progress and removes itself, and does nothing more when cancelled. If
     * no attachment needs scaling, it goes straight to sendMessage or saveDraft according to the
     * request code. Otherwise handleScaleResult opens the compress dialog and the flow continues
     * in onActivityResult.
     */
    private static class ScaleCompleteListener extends DetachableCompleteListener<NewMailFragment> {
        private static final long serialVersionUID = 1339993629672318346L;
        private final RequestCode requestCode;

        public ScaleCompleteListener(NewMailFragment fragment, RequestCode requestCode) {
            super(fragment);
            this.requestCode = requestCode;
        }

        @Override
        public void onComplete(@NonNull final NewMailFragment fragment, final Command command) {
            fragment.dismissScaleProgress();
            if (!command.isCancelled()) {
                final CalcImageAttachSizes.AttachScalesData result = (CalcImageAttachSizes.AttachScalesData) command.getResult();
                if (result.hasScaledAttachments()) {
                    fragment.handleScaleResult(result, requestCode);
                } else {
                    if (requestCode == RequestCode.SELECT_SCALE) {
                        fragment.sendMessage();
                    } else if (requestCode == RequestCode.SELECT_DRAFT_SCALE) {
                        fragment.saveDraft();
                    }
                }
            }
            fragment.removeCompleteListener(this);
        }
    }

    /**
     * Same as a normal send, but also validates the send date and marks the params with
     * SendMessageReason.SCHEDULE; sendMessage picks it whenever isScheduled is true.
     */
    private static class ScheduleSendEvent extends SendMessageEvent {
        private static final long serialVersionUID = 7181391030531402554L;

        protected ScheduleSendEvent(NewMailFragment fragment) {
            super(fragment);
        }

        /**
         * The date result is appended after the base results, so an address or attachment error is
         * still reported first. Analytics are sent only when the base checks passed: a success
         * event with the selected time, now and 0 as default, or an error event. With a default of
         * 0, the delay label is "default" only when the selected minute count is also 0, that is
         * when sendDate is null.
         */
        @Override
        protected List<UserDataValidator.Result> validateInput(NewMailFragment fragment) {
            List<UserDataValidator.Result> results = super.validateInput(fragment);
            boolean validationFailed = findFirstError(results) != null;

            UserDataValidator.Result dateResult = fragment.getSendDateValidationResult();
            results.add(dateResult);
            if (!validationFailed) {
                if (dateResult instanceof UserDataValidator.OkResult) {
                    Long[] buttons = new Long[3];
                    buttons[0] = (fragment.getSendDate() == null) ? 0L : fragment.getSendDate().getTime();
                    buttons[1] = new Date().getTime();
                    buttons[2] = 0L;
                    reportScheduleSuccess(buttons);
                } else {
                    reportScheduleError();
                }
            }
            return results;
        }

        @Analytics
        private void reportScheduleError() {
            Context context = getAppContext();
            Map<String, String> params = new LinkedHashMap<>();
            if (!(context instanceof NullAnalyticsContext)) {
                AnalyticsTracker.from(context).trackEvent("ScheduleSend_Error", params);
            }
        }

        @Analytics
        private void reportScheduleSuccess(Long[] buttons) {
            Context context = getAppContext();
            Map<String, String> params = new LinkedHashMap<>();
            params.put("Action", "Success");
            ScheduleDelayCalculator delayCalculator = new ScheduleDelayCalculator();
            params.put("delay", String.valueOf(delayCalculator.getDelayLabel(buttons)));
            boolean isEqual = delayCalculator.isTrackingDisabled();
            if (!(context instanceof NullAnalyticsContext) && !isEqual) {
                AnalyticsTracker.from(context).trackEvent("ScheduleSend_Action", params);
            }
        }

        @Override
        protected SendMessageReason getSendMessageReason() {
            return SendMessageReason.SCHEDULE;
        }
    }

    /**
     * Draft saving runs only the address-syntax and attachment-size checks, without
     * RecipientsValidator, so a draft may have no recipients. Errors appear as a snackbar, and the
     * params carry SendMessageReason.DRAFT.
     */
    private static class DraftSaveEvent extends SendMessageEvent {
        private static final long serialVersionUID = 289206609022394406L;

        protected DraftSaveEvent(NewMailFragment fragment) {
            super(fragment);
        }

        @Override
        protected List<UserDataValidator.Result> validateInput(NewMailFragment fragment) {
            return fragment.getDraftValidationResults();
        }

        @Override
        protected void onValidateInputFailed(NewMailFragment fragment, UserDataValidator.Result result) {
            fragment.showErrorSnackbar(result.getErrorMessage(fragment.getActivity()));
        }

        @Override
        protected SendMessageReason getSendMessageReason() {
            return SendMessageReason.DRAFT;
        }
    }

    /**
     * The access event that performs the send; subclasses change only the validation, the failure
     * report and the SendMessageReason. It is also the CommandCompleteListener handed to
     * enqueueSend, so its onComplete receives the queue result.
     */
    @LogConfig(logLevel = Level.D, logTag = "SendMessageEvent")
    static class SendMessageEvent extends FragmentAccessEvent<NewMailFragment> {
        private static final transient Log LOG = Log.getLog(SendMessageEvent.class);
        private static final long serialVersionUID = 3099879979562998522L;

        protected SendMessageEvent(NewMailFragment fragment) {
            super(fragment);
        }

        /**
         * First runs the access checks, adding WRITE_EXTERNAL_STORAGE when any local-file
         * attachment exists. With valid input it runs a second check without that permission,
         * fills the params from the fragment, sets the reason, queues them and marks the send as
         * in progress. On the first failing result it reports it, closes the progress dialog and
         * completes the event itself, because nothing was queued to call onComplete.
         */
        @Override
        public void access(AccessProcessor accessCallBackHolder) throws AccessibilityException {
            NewMailFragment fragment = getFragmentOrThrow();
            CommonDataManager dataManager = getDataManagerOrThrow();
            createActionBuilder(fragment, dataManager).performChecks();

            List<UserDataValidator.Result> results = validateInput(fragment);
            UserDataValidator.Result firstError = findFirstError(results);

            if (firstError == null) {
                new ActionBuilderImpl<>(fragment.getActivity(), dataManager).performChecks();
                SendMessagePersistParamsImpl sendParams = SendMessagePersistParamsImpl.createInstance();
                fragment.fillSendParams(sendParams);
                sendParams.setSendMessageReason(getSendMessageReason());
                fragment.enqueueSend(sendParams, this);
                fragment.setSendInProgress(true);

            } else {
                onValidateInputFailed(fragment, firstError);
                fragment.dismissProgressDialog();
                onEventComplete();
            }
        }

        /**
         * After the base handling, a snackbar with the storage permission's description, naming
         * the app, is shown only when that permission can no longer be requested from the user.
         */
        @Override
        public void onPermissionDenied(AccessCallBack accessCallBack, List<Permission> notGrantedPermissions) {
            super.onPermissionDenied(accessCallBack, notGrantedPermissions);
            Fragment fragment = getFragment();
            if (fragment != null && fragment.isAdded() && Permission.WRITE_EXTERNAL_STORAGE.cannotBeRequested(fragment.getActivity())) {
                String appLabel = fragment.getString(R.string.app_label_mail);
                String string = String.format(fragment.getString(Permission.WRITE_EXTERNAL_STORAGE.getDescription()), appLabel);
                SnackbarBuilder.from(fragment.getContext().getApplicationContext()).newSnackbar()
                        .text(string).build().show();
            }
        }

        private ActionBuilderImpl createActionBuilder(NewMailFragment fragment, CommonDataManager dataManager) throws AccessibilityException {
            ActionBuilderImpl actionBuilder = new ActionBuilderImpl<>(fragment.getActivity(), dataManager);
            if (hasLocalAttachments(fragment)) {
                actionBuilder.withPermissionCheck(Permission.WRITE_EXTERNAL_STORAGE);
            }
            return actionBuilder;
        }

        /**
         * Only MailAttacheEntryLocalFile entries need storage access; any one of them is enough to
         * require it.
         */
        private boolean hasLocalAttachments(NewMailFragment fragment) {
            for (MailAttacheEntry entry : fragment.attachmentsEditor.getAttachments()) {
                if (entry instanceof MailAttacheEntryLocalFile) {
                    return true;
                }
            }
            return false;
        }

        protected void onValidateInputFailed(NewMailFragment fragment, UserDataValidator.Result firstError) {
            fragment.showValidationError(firstError);
        }

        protected List<UserDataValidator.Result> validateInput(NewMailFragment fragment) {
            return fragment.getSendValidationResults();
        }

        /**
         * Clears the in-progress flag first, so another send is possible whatever the outcome. A
         * successful database result with at least one row carries back the persisted params:
         * onSent runs the hook and closes the screen, and SendMailService starts delivery. Any
         * other result is reported as "attachment not found".
         */
        @Override
        public void onComplete(@NonNull final NewMailFragment fragment, final Command command) {
            fragment.setSendInProgress(false);
            if (DatabaseCommandStatus.statusOK(command.getResult())
                    && ((DatabaseCommands.CommonResponse) command.getResult()).getCount() > 0) {
                SendMessagePersistParamsImpl sendMessageParams = (SendMessagePersistParamsImpl)
                        ((DatabaseCommands.CommonResponse) command.getResult()).getItem();
                fragment.onSent((SendMessageParams) sendMessageParams);
                SendMailService.startSending(fragment.getContext(), sendMessageParams);
            } else {
                fragment.showErrorSnackbar(fragment.getString(R.string.error_attach_not_found));
            }

        }

        @Override
        public boolean onCancelled() {
            return true;
        }

        @Override
        public void onAttach(NewMailFragment fragment) {
            super.onAttach(fragment);
        }

        @Override
        public void onDetach() {
            super.onDetach();
        }

        protected SendMessageReason getSendMessageReason() {
            return SendMessageReason.NEW_MAIL;
        }
    }

    /**
     * Four independent passes run. RESULT_OK (-1) is handled by request code. A -2 result for
     * ATTACH_MONEY shows a network-error snackbar hosted by the activity when it is a
     * SnackbarHost. Any non-OK SAVE_DRAFT result discards the message and closes. Any result
     * carrying scaled attachments from the compress dialog applies them and continues the send or
     * draft. One result can match more than one pass.
     */
    @Override
    public void onActivityResult(RequestCode requestCode, int resultCode, Intent data) {
        if (resultCode == -1) {
            switch (requestCode) {
                case SELECT_ADDRESS_FOR_TO_FIELD:
                case SELECT_ADDRESS_FOR_CC_FIELD:
                case SELECT_ADDRESS_FOR_BCC_FIELD:
                case SELECT_ADDRESS_FOR_CC_BCC_FIELD:
                    handleAddressSelected(requestCode, data);
                    break;
                case GET_ATTACH_FROM_FILE_BROWSER:
                    // The file browser returns paths as a string list, while the gallery picker
                    // returns a serialized HashSet under the same extra name.
                    addAttachments(AttachmentsHelper.fromFilePaths(data.getStringArrayListExtra("EXT_FILE_SET")));
                    scrollAttachmentsToEnd();
                    break;
                case GET_ATTACH_FROM_ANOTHER_APP:
                    handleAttachmentIntent(data);
                    break;
                case GET_ATTACH_FROM_GALLERY_BROWSER:
                    addAttachments(AttachmentsHelper.fromFileSet((HashSet) data.getSerializableExtra("EXT_FILE_SET")));
                    scrollAttachmentsToEnd();
                    break;
                case SAVE_DRAFT:
                    onSaveDraftRequested();
                    break;
                case TAKE_PHOTO:
                    // Adding the photo waits for PinCheckEvent's permission and PIN checks; the
                    // file path comes from newPhotoFilePath.
                    runAccessEvent(new PinCheckEvent(this));
                    break;
                case GET_ATTACH_FROM_CLOUD:
                    addAttachmentsFromCloud(data);
                    break;
                // Attaching money makes scheduling unavailable, so the schedule state is
                // re-evaluated, and the account spinner is pinned to the current login.
                case ATTACH_MONEY:
                    addMoneyAttachment((AttachMoney) data.getParcelableExtra("money_result"));
                    updateScheduleState();
                    selectAccountInSpinner();
                    break;
                case CANCEL_TRANSACTION:
                    clearMoneyAttachments();
                    break;
                default:
                    break;
            }
        }
        if (resultCode == -2 && requestCode == RequestCode.ATTACH_MONEY) {
            FragmentActivity activity = getActivity();
            SnackbarBuilder.from(getContext()).newSnackbar()
                    .host(activity instanceof SnackbarHost ? (SnackbarHost) activity : null)
                    .textRes(R.string.network_error).build().show();
        }
        if (resultCode != -1) {
            switch (requestCode) {
                case SAVE_DRAFT:
                    cancelAndExit();
                    break;
                default:
                    break;
            }
        }
        // The scaled list replaces the editor's attachments before the send or draft continues, so
        // the queued message uses the sizes chosen in the compress dialog.
        if (data != null && data.hasExtra("extra_scaled_attachments")) {
            switch (requestCode) {
                case SELECT_SCALE: {
                    List scaledAttachments = (List) data.getSerializableExtra("extra_scaled_attachments");
                    attachmentsEditor.applyScaledAttachments(scaledAttachments);
                    sendMessage();
                    break;
                }
                case SELECT_DRAFT_SCALE: {
                    List scaledAttachments = (List) data.getSerializableExtra("extra_scaled_attachments");
                    attachmentsEditor.applyScaledAttachments(scaledAttachments);
                    saveDraft();
                    break;
                }
                default:
                    break;
            }
        }
    }

    /**
     * Ignored without an email. The address is first added to every field's autocomplete entry. A
     * RecipientEntry, whose display name falls back to the email, then goes to the field chosen by
     * the request code, and that field takes focus. For the combined CC/BCC code the entry is
     * added to copyField while copyBlindCopyField takes focus.
     */
    private void handleAddressSelected(RequestCode requestCode, Intent data) {
        String email = data.getStringExtra("contact_email");
        String name = data.getStringExtra("contact_display_name");
        if (email != null && !TextUtils.isEmpty(email)) {
            for (AddressBookEntry recipientAdapter : getAddressBookEntries()) {
                recipientAdapter.addContact(email);
            }
            RecipientEntry recipient = new RecipientEntry(email, TextUtils.isEmpty(name) ? email : name);

            switch (requestCode) {
                case SELECT_ADDRESS_FOR_TO_FIELD: {
                    toField.addRecipient(recipient);
                    toField.requestFocus();
                    break;
                }

                case SELECT_ADDRESS_FOR_CC_FIELD: {
                    copyField.addRecipient(recipient);
                    copyField.requestFocus();
                    break;
                }

                case SELECT_ADDRESS_FOR_BCC_FIELD: {
                    blindCopyField.addRecipient(recipient);
                    blindCopyField.requestFocus();
                    break;
                }

                case SELECT_ADDRESS_FOR_CC_BCC_FIELD: {
                    copyBlindCopyField.requestFocus();
                    copyField.addRecipient(recipient);
                    break;
                }
                default:
                    break;
            }
        }

    }

    /**
     * Switching account sets the new login and swaps the previous login for the new one in BCC,
     * where addSelfToBlindCopy may have put it. It then marks the adapter's selected position and
     * refreshes the signature, and with it the attachment and schedule state. Signature, cloud
     * upload and scheduling all depend on the account.
     */
    class AccountSpinnerListener implements ActionBar.OnNavigationListener, AdapterView.OnItemSelectedListener {

        private String selectedLogin;

        public AccountSpinnerListener(String selectedLogin) {
            this.selectedLogin = selectedLogin;
        }

        @Override
        public boolean onNavigationItemSelected(int position, long itemId) {
            setLogin(((MailboxProfile) accountsAdapter.getItem(position)).getLogin());
            String newLogin = getLogin();
            blindCopyField.replaceRecipient(selectedLogin, newLogin);
            selectedLogin = newLogin;
            accountsAdapter.setSelectedPosition(position);
            refreshSignature();
            return true;
        }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            onNavigationItemSelected(position, id);
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
            // do nothing
        }
    }


    /**
     * Runs for any permission result. Once READ_CONTACTS no longer needs requesting, it syncs
     * contacts, rebuilds autocomplete, and opens the dropdown of a focused field that already
     * holds text.
     */
    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        final boolean mustRequestContactsPermission = Permission.READ_CONTACTS.shouldBeRequested(getActivity());
        if (!mustRequestContactsPermission) {
            requestContactsSync();
            refreshAddressAdapters();
            showRecipientDropdowns();
        }
    }

    /**
     * Saves CC/BCC visibility, each field's addresses as strings and the pending photo path, so a
     * camera result can still be attached after recreation. It also saves the editor state, the
     * login and, when set, the send time in millis. restoreState and onCreate read back the same
     * keys.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putBoolean(CC_BCC_STATE_KEY, ((NewMailHeaderView) rootView.findViewById(R.id.header)).isCcBccVisible());

        outState.putStringArrayList(TO_KEY, toStringList(toField.getAddressItems()));
        outState.putStringArrayList(CC_KEY, toStringList(copyField.getAddressItems()));
        outState.putStringArrayList(BCC_KEY, toStringList(blindCopyField.getAddressItems()));
        outState.putStringArrayList(CC_BCC_KEY, toStringList(copyBlindCopyField.getAddressItems()));

        outState.putString(NEW_PHOTO_FILE_PATH_KEY, newPhotoFilePath);
        outState.putSerializable(ATTACHMENTS_EDITOR_STATE_KEY, attachmentsEditor.getState());
        outState.putString("current_login", getLogin());

        if (sendDate != null) {
            outState.putLong(SEND_DATE_KEY, sendDate.getTime());
        }
        super.onSaveInstanceState(outState);
    }

    /**
     * Uses AddressItem.toString, which restoreRecipients parses back with AddressParser, so the
     * two formats must match.
     */
    private static ArrayList<String> toStringList(List<AddressItem> addresses) {
        ArrayList<String> result = new ArrayList<>();
        for (AddressItem address : addresses) {
            result.add(address.toString());
        }
        return result;
    }

    protected AttachmentsEditor getAttachmentsEditor() {
        return attachmentsEditor;
    }

    /**
     * Reports the choice with the selected time, now and the preselected default. It then stores a
     * copy of the selected time and refreshes the label and the menu.
     */
    @Override
    public void onScheduleDateSelected(Date currentDateTime, Date sendDateTime, String lastActiveTab) {
        Long[] buttons = new Long[3];
        buttons[0] = sendDateTime.getTime();
        buttons[1] = currentDateTime.getTime();
        buttons[2] = scheduledTimeMillis;
        trackScheduleOk(buttons, lastActiveTab);

        this.sendDate = new Date(sendDateTime.getTime());
        updateScheduleLabel();
    }

    /**
     * NEW_TASK opens the system date settings as a separate task.
     */
    protected void openDateSettings() {
        Intent intent = new Intent(android.provider.Settings.ACTION_DATE_SETTINGS);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        startActivity(intent);
    }

    /**
     * Reports the delay label and the tab that was active when the user confirmed; tracking is
     * skipped while detached or when the calculator disables it.
     */
    @Analytics
    private void trackScheduleOk(Long[] buttons, String lastActiveTab) {
        Context context = isAdded() ? getActivity() : new NullAnalyticsContext();
        boolean isEqual = false;
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", "Ok");
        ScheduleDelayCalculator delayCalculator = new ScheduleDelayCalculator();
        params.put("delay", String.valueOf(delayCalculator.getDelayLabel(buttons)));
        isEqual = delayCalculator.isTrackingDisabled();
        params.put("tab", String.valueOf(lastActiveTab));
        if (!(context instanceof NullAnalyticsContext) && !isEqual) {
            AnalyticsTracker.from(context).trackEvent("ScheduleSend_Action", params);
        }
    }

    @Override
    @Analytics
    public void onScheduleAction(String action) {
        Context context = isAdded() ? getActivity() : new NullAnalyticsContext();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", String.valueOf(action));
        if (!(context instanceof NullAnalyticsContext)) {
            AnalyticsTracker.from(context).trackEvent("ScheduleSend_Action", params);
        }
    }

    @Override
    @Analytics
    public void onScheduleCancelled(String activeTab) {
        Context context = isAdded() ? getActivity() : new NullAnalyticsContext();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", "Cancel");
        params.put("Tab", String.valueOf(activeTab));
        if (!(context instanceof NullAnalyticsContext)) {
            AnalyticsTracker.from(context).trackEvent("ScheduleSend_Action", params);
        }
    }

    /**
     * A null parse result is treated as no attachments. The gallery scrolls to the end only if it
     * was empty before this addition.
     */
    private void handleAttachmentIntent(Intent intent) {
        NewMailParameters params = SharingHelperFactory.createDefault(getActivity()).parseIntent(intent);

        final List<MailAttacheEntry> attachesFromUri;
        if (params == null) {
            attachesFromUri = new ArrayList<>();
        } else {
            attachesFromUri = params.getAttachments();
        }
        if (attachesFromUri.size() > 0) {
            boolean inEmptyState = attachmentsEditor.isEmpty();
            addAttachments(attachesFromUri);
            if (inEmptyState) {
                scrollAttachmentsToEnd();
            }
        }
    }

    private void scrollAttachmentsToEnd() {
        attachmentsGallery.scrollToPosition(attachmentsAdapter.getItemCount() - 1);
    }

    /**
     * Uses the path stored by onPhotoFileCreated, or restored from saved state if the fragment was
     * recreated while the camera was open.
     */
    private void addNewPhotoAttachment() {
        addAttachmentPaths(newPhotoFilePath);
    }

    /**
     * The editor's change listener refreshes the gallery; the Count parameter is the number added
     * in this call, not the new total.
     */
    @Analytics
    private void addAttachments(List<MailAttacheEntry> attaches) {
        attachmentsEditor.addAttachments(attaches);
        Context context = isAdded() ? getActivity() : new NullAnalyticsContext();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", "AddAttach");
        params.put("Count", String.valueOf(attaches.size()));
        if (!(context instanceof NullAnalyticsContext)) {
            AnalyticsTracker.from(context).trackEvent("EditMessage_Action", params);
        }
    }

    /**
     * The editor's current file attachments are passed to fromPaths together with the new paths.
     */
    private void addAttachmentPaths(String... paths) {
        ArrayList<MailAttacheEntry> addedAttaches = attachmentsEditor.getFileAttachments();
        List<MailAttacheEntry> attaches = AttachmentsHelper.fromPaths(Arrays.asList(paths), addedAttaches);
        addAttachments(attaches);
        scrollAttachmentsToEnd();
    }

    private void addAttachmentsFromCloud(Intent intent) {
        List<MailAttacheEntry> attaches = AttachmentsHelper.fromCloudIntent(getContext(), intent);
        addAttachments(attaches);
        scrollAttachmentsToEnd();
    }

    private void addMoneyAttachment(AttachMoney money) {
        attachmentsEditor.addMoney(money);
    }

    private void clearMoneyAttachments() {
        attachmentsEditor.removeMoney();
    }

    /**
     * A draft that is empty (only the default signature, no subject, recipients or attachments)
     * closes without asking; otherwise the save-draft choice is shown.
     */
    private void handleBack() {
        if (isDraftEmpty()) {
            cancelAndExit();
        } else {
            showSaveDraftDialog();
        }
    }

    public boolean isSendInProgress() {
        return sendInProgress;
    }

    public void setSendInProgress(boolean sendInProgress) {
        this.sendInProgress = sendInProgress;
    }

    /**
     * @return true iff send message was scheduled
     */
    public boolean isScheduled() {
        // A stored sendDate does not count while scheduling is unavailable, for example after
        // money has been attached.
        return scheduleAvailable && sendDate != null;
    }

    @Nullable
    protected Date getSendDate() {
        return sendDate;
    }

    /**
     * Refreshes the label and the menu icon together with the value.
     */
    protected void setSendDate(@Nullable Date sendDate) {
        this.sendDate = sendDate;
        updateScheduleLabel();
    }

    /**
     * Ignored while a previous send is still queued or the activity is finishing; otherwise it
     * always asks for the scale check.
     */
    protected void sendIfNotInProgress() {
        if (!isSendInProgress() && !getActivity().isFinishing()) {
            sendWithScaling(true);
        }
    }

    /**
     * The checks run in order. An expired money transfer opens a dialog that can drop it and retry
     * through SendAction. More than 100 default-upload attachments open the too-many dialog.
     * Otherwise the scale check runs, or a direct send when needChooseScale is false. The send
     * timer starts only on this last branch.
     */
    protected void sendWithScaling(boolean needChooseScale) {
        if (hasExpiredMoney()) {
            showInvalidTransactionDialog(new SendAction());
        } else if (getDefaultUploadCount() > 100) {
            showTooManyAttachmentsDialog();
        } else {
            if (needChooseScale) {
                calcAndScale(RequestCode.SELECT_SCALE);
            } else {
                sendMessage();
            }
            ProgressRunner.from(getContext()).sendTimer().start();
        }
    }

    /**
     * True when at least one money entry, converted to view models, reports itself expired.
     */
    private boolean hasExpiredMoney() {
        return !CollectionUtils.select(MoneyToViewModelConverter.convert(attachmentsEditor.getMoney()), new Predicate<AttachMoneyViewModel>() {
            @Override
            public boolean evaluate(AttachMoneyViewModel object) {
                return object.isExpired();
            }
        }).isEmpty();
    }

    /**
     * The positive button removes all money before running the action, so the retried send or save
     * no longer meets the expired transfer; the negative button only cancels the dialog.
     */
    private void showInvalidTransactionDialog(final MoneyDiscardAction action) {
        BuiltDialog.DialogBuilder dialogBuilder = new BuiltDialog.DialogBuilder(getActivity());
        dialogBuilder.setTitle(R.string.error)
                .setMessage(getString(R.string.send_mail_with_invalid_transaction))
                .setCancelable(true).setPositiveButton(R.string.send_mail_without_money, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        attachmentsEditor.removeMoney();
                        action.perform();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        BuiltDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * With cloud upload only DEFAULT-typed files count, as set by the last updateUploadTypes;
     * otherwise every attachment counts. Example without cloud: 101 attachments exceed the limit
     * of 100 in sendWithScaling.
     */
    protected int getDefaultUploadCount() {
        if (isCloudUploadSupported()) {
            return CollectionUtils.select(attachmentsEditor.getAttachments(), new Predicate<MailAttacheEntry>() {
                @Override
                public boolean evaluate(MailAttacheEntry mailAttach) {
                    return mailAttach.getUploadType() == UploadType.DEFAULT;
                }
            }).size();
        } else {
            return getAttachmentsCount();
        }
    }

    /**
     * Replaces any pending dialog. Confirming runs the scale check and the send without repeating
     * the count check. An open upload progress dialog is closed as well.
     */
    protected void showTooManyAttachmentsDialog() {
        dismissPendingDialog();
        pendingDialog = createTooManyAttachmentsDialog(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                calcAndScale(RequestCode.SELECT_SCALE);
            }
        });
        pendingDialog.show();
        dismissProgressDialog();
    }

    /**
     * The picker receives the login, whether money is attached, whether a send is scheduled and
     * the message type; its result comes back as GET_ATTACH_FROM_GALLERY_BROWSER.
     */
    @Analytics
    protected void openFilePicker() {
        BaseToolbarActivity.hideKeyboard(getActivity());
        final FilePickerFragment dlg = FilePickerFragment.newInstance(getLogin(), attachmentsEditor.hasMoney(), isScheduled(), getSendMessageType().toString());
        dlg.setTargetFragment(NewMailFragment.this, RequestCode.GET_ATTACH_FROM_GALLERY_BROWSER);
        dlg.show(getFragmentManager(), "PICKER_DIALOG");
        Context context = isAdded() ? getActivity() : new NullAnalyticsContext();
        Map<String, String> params = new LinkedHashMap<>();
        if (!(context instanceof NullAnalyticsContext)) {
            AnalyticsTracker.from(context).trackEvent("EditMessage_Attach_View", params);
        }
    }

    /**
     * The limit of 100 shown in the message matches the count checked in sendWithScaling.
     */
    private BuiltDialog createTooManyAttachmentsDialog(DialogInterface.OnClickListener okListener) {
        BuiltDialog.DialogBuilder dialogBuilder = new BuiltDialog.DialogBuilder(getActivity());
        dialogBuilder.setTitle(R.string.error)
                .setMessage(getString(R.string.new_letter_too_many_attachments, String.valueOf(100)))
                .setCancelable(true)
                .setPositiveButton(R.string.new_letter_send, okListener)
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        return dialogBuilder.create();
    }

    private void dismissPendingDialog() {
        if (pendingDialog != null) {
            pendingDialog.dismiss();
            pendingDialog = null;
        }
    }

    /**
     * With cloud upload this always passes, since updateUploadTypes moves what exceeds the budget
     * to CLOUD. Otherwise the sizes of file and money entries are added and checked by
     * AttachmentsSizeValidator.
     */
    private UserDataValidator.Result getAttachmentsValidationResult() {
        UserDataValidator.Result result;
        if (isCloudUploadSupported()) {
            result = new UserDataValidator.OkResult();
        } else {
            long attachSize = attachmentsEditor.calculateSize(attachmentsEditor.getFileAttachments());
            long moneyAttachSize = attachmentsEditor.calculateSize(attachmentsEditor.getMoneyEntries());
            result = new AttachmentsSizeValidator().getValidationResult(attachSize + moneyAttachSize);
        }
        return result;
    }

    /**
     * The order matters, because findFirstError reports the first failure: an attachment-size
     * error is shown before recipient or address errors.
     */
    protected List<UserDataValidator.Result> getSendValidationResults() {
        List<UserDataValidator.Result> results = new ArrayList<>();
        results.add(getAttachmentsValidationResult());
        results.add(getRecipientsValidationResult());
        results.add(getEmailAddressesValidationResult());
        return results;
    }

    /**
     * Address syntax is checked before attachment size here, and there is no recipient
     * requirement.
     */
    protected List<UserDataValidator.Result> getDraftValidationResults() {
        List<UserDataValidator.Result> results = new ArrayList<>();
        results.add(getEmailAddressesValidationResult());
        results.add(getAttachmentsValidationResult());
        return results;
    }

    private UserDataValidator.Result getEmailAddressesValidationResult() {
        return new EmailAddressesValidator().getValidationResult(collectRecipients());
    }

    /**
     * Only To, CC and BCC are collected; the combined field does not take part in validation.
     */
    private RecipientLists collectRecipients() {
        List<AddressItem> to = toField.getAddressItems();
        List<AddressItem> cc = copyField.getAddressItems();
        List<AddressItem> bcc = blindCopyField.getAddressItems();
        return new RecipientLists(to, cc, bcc);
    }

    protected UserDataValidator.Result getRecipientsValidationResult() {
        return new RecipientsValidator().getValidationResult(collectRecipients());
    }

    /**
     * An unscheduled send is validated with the value 0.
     */
    private UserDataValidator.Result getSendDateValidationResult() {
        return new SendDateValidator(getContext()).getValidationResult(sendDate == null ? 0L : sendDate.getTime());
    }

    /**
     * This fragment is passed for both arguments and, as a PhotoFileListener, receives the created
     * file path through onPhotoFileCreated.
     */
    @Analytics
    private void takePhotoFromCamera() {
        createPhotoGetter().getPhoto(NewMailFragment.this, this);
        Context context = isAdded() ? getActivity() : new NullAnalyticsContext();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", "Camera");
        if (!(context instanceof NullAnalyticsContext)) {
            AnalyticsTracker.from(context).trackEvent("EditMessage_Attach_Action", params);
        }
    }

    private GetPhotoFromCamera createPhotoGetter() {
        boolean hasCamera = AccountAvatarAndNameFragment.isCameraAvailable(getActivity());

        return new GetPhotoFromCamera(hasCamera);
    }

    /**
     * Stored before the camera returns; the TAKE_PHOTO result then attaches this path through
     * PinCheckEvent.
     */
    @Override
    public void onPhotoFileCreated(String photoFilePath) {
        newPhotoFilePath = photoFilePath;
    }

    @Override
    public void onPhotoSaveFailed(String message) {}

    @Override
    public void onPhotoSaved(String path, long size) {}

    /**
     * After the base permission check and the PIN check pass, it attaches the photo; if either
     * check throws, no attachment is added and the event does not complete here.
     */
    private static class PinCheckEvent extends PermissionCheckEvent<NewMailFragment> {
        private static final long serialVersionUID = 34645734698522L;

        protected PinCheckEvent(NewMailFragment fragment) {
            super(fragment);
        }

        @Override
        public void access(AccessProcessor accessCallBackHolder) throws AccessibilityException {
            super.access(accessCallBackHolder);
            getDataManagerOrThrow().checkPinAccess();
            getFragmentOrThrow().addNewPhotoAttachment();
            onEventComplete();
        }
    }

    /**
     * A detachable progress target that forwards upload progress to whichever fragment instance is
     * attached.
     */
    @LogConfig(logLevel = Level.D, logTag = "ProgressHandler")
    public static class ProgressHandler extends ProgressDetachable<NewMailFragment, UploadProgress> {
        private static final transient Log LOG = Log.getLog(ProgressHandler.class);
        private static final long serialVersionUID = 7454531431192648885L;

        public ProgressHandler(NewMailFragment target) {
            super(target);
        }

        @Override
        protected void onProgressUpdate(UploadProgress progress) {
            getProgressTarget().updateUploadProgress(progress);
        }
    }

    /**
     * Updates only a progress dialog that is showing. The file name is ellipsized at the end to
     * the label's current width and placed on a second line below the uploading text; without a
     * name the message is cleared. Progress and max are cast to int, and max is set only when the
     * progress reports one.
     */
    private void updateUploadProgress(UploadProgress progress) {
        final ProgressDialog progressDialog = getProgressDialog();
        if (progressDialog != null && progressDialog.isShowing()) {
            final TextView label = progressDialog.getMessageView();
            String title = progress.getFileName();
            if (title != null) {
                final CharSequence longTitle = getString(R.string.uploading_attachment) + "\n" + TextUtils.ellipsize(title, label.getPaint(),
                        label.getWidth(), TextUtils.TruncateAt.END);
                progressDialog.setMessage(longTitle);
            } else {
                progressDialog.setMessage("");
            }

            progressDialog.setProgress((int) progress.getProgress());

            if (progress.hasMax()) {
                progressDialog.setMax((int) progress.getMax());
            }
        }
    }

    /**
     * Null while the fragment is not added, so callers can skip dialog work safely after
     * detachment.
     */
    @Nullable
    private ProgressDialog getProgressDialog() {
        return isAdded() ? (ProgressDialog) getFragmentManager().findFragmentByTag(PROGRESS_DIALOG_FRAGMENT_TAG) : null;
    }

    private void dismissProgressDialog() {
        final ProgressDialog progressDialog = getProgressDialog();
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismissAllowingStateLoss();
        }
    }

    /**
     * The subclass hook runs before the screen closes.
     */
    protected void onSent(SendMessageParams params) {
        onMessageSent(params);
        finishOrReturn();
    }

    protected void onMessageSent(SendMessageParams params) {
    }

    /**
     * Lets a FinishListener host decide what happens after a send; any other host activity is
     * finished.
     */
    private void finishOrReturn() {
        Activity activity = getActivity();
        if (activity instanceof FinishListener) {
            FinishListener finishListener = (FinishListener) activity;
            finishListener.onNewMailFinished();
        } else {
            activity.finish();
        }
    }

    /**
     * Cancels a money transaction created in this session, finishes the activity directly rather
     * than through FinishListener, and reports Cancel.
     */
    @Analytics
    private void cancelAndExit() {
        finishOrReturnAndCancel();
        getActivity().finish();
        Context context = isAdded() ? getActivity() : new NullAnalyticsContext();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", "Cancel");
        if (!(context instanceof NullAnalyticsContext)) {
            AnalyticsTracker.from(context).trackEvent("EditMessage_Action", params);
        }
    }

    /**
     * Cancels the money transaction of this message if it was created here (marked as new).
     */
    private void finishOrReturnAndCancel() {
        // Only the first money entry is examined; it is cancelled only when it was created here
        // (isNew).
        Collection<MailAttacheMoney> moneyAttaches = getMoneyAttachments();
        if (!moneyAttaches.isEmpty()) {
            MailAttacheMoney money = moneyAttaches.iterator().next();
            if (money.isNew()) {
                CommonDataManager manager = CommonDataManager.from(getContext());
                manager.cancelMoneyTransaction(money.getId(), null);
            }
        }
    }

    private void refreshAddressAdapters() {
        refreshAddressAdapter(toField);
        refreshAddressAdapter(copyField);
        refreshAddressAdapter(blindCopyField);
        refreshAddressAdapter(copyBlindCopyField);
        if (firstResume) {
            firstResume = false;
        }
    }

    /**
     * The field's current adapter is removed from addressBookEntries before the new entry is
     * added, so the list keeps one entry per field across resumes. The new entry is seeded with
     * the text already typed.
     */
    private void refreshAddressAdapter(CompoundLetterView field) {
        if (field != null) {
            AutoCompleteTextView input = field.getInputView();
            if (input != null) {
                addressBookEntries.remove(input.getAdapter());
            }
            AddressBookEntry entry = createAddressBookEntry(field);
            addressBookEntries.add(entry);
            field.setAddressBookAdapter(entry);
            field.setDropDownListener(new RecipientDropDownListener(this));
        }
    }

    @NonNull
    private AddressBookEntry createAddressBookEntry(CompoundLetterView field) {
        AutoCompleteTextView input = field.getInputView();
        return AddressBookEntryFactory.create(getActivity(), contactsSource, input != null ? input.getText().toString() : "");
    }

    /**
     * Only To, CC and BCC are considered; a dropdown opens only for a focused field that already
     * holds text.
     */
    private void showRecipientDropdowns() {
        if (getActivity() != null && !isDetached()) {
            AutoCompleteTextView toInput = toField.getInputView();
            if (toInput.getText().toString().length() != 0 && toInput.isFocused()) {
                toInput.showDropDown();
            }
            AutoCompleteTextView copyInput = copyField.getInputView();
            if (copyInput.getText().toString().length() != 0 && copyInput.isFocused()) {
                copyInput.showDropDown();
            }
            AutoCompleteTextView blindCopyInput = blindCopyField.getInputView();
            if (blindCopyInput.getText().toString().length() != 0 && blindCopyInput.isFocused()) {
                blindCopyInput.showDropDown();
            }
        }
    }

    protected Iterable<AddressBookEntry> getAddressBookEntries() {
        return addressBookEntries;
    }

    /**
     * View-bound cleanup is skipped when the view was never fully built: the listeners set up in
     * createContentView and setupEmojiViews are detached and the pending dialog is dismissed.
     */
    @Override
    public void onDestroyView() {
        if (viewCreated) {
            addressBookEntries.clear();
            emojiManager.a((github.ankushsachdeva.emojicon.f.a) null);
            emojiManager.a((github.ankushsachdeva.emojicon.e.g) null);
            bodyField.setOnFocusChangeListener(null);
            emojiManager.a();
            emojiToggleButton = null;
            dismissPendingDialog();
            bodyField.removeTextChangedListener(bodyWatcher);
        }
        super.onDestroyView();
    }

    /**
     * Bundle keys shared by onSaveInstanceState and restoreState; PROGRESS_DIALOG_FRAGMENT_TAG is
     * the tag getProgressDialog looks up.
     */
    protected static final String ATTACHMENTS_EDITOR_STATE_KEY = "attachments_editor_state";
    protected static final String CC_BCC_STATE_KEY = "cc_bcc_visible";
    protected static final String TO_KEY = "to";
    protected static final String CC_KEY = "cc";
    protected static final String BCC_KEY = "bcc";
    protected static final String CC_BCC_KEY = "cc_bcc";
    protected static final String NEW_PHOTO_FILE_PATH_KEY = "new_photo_file_path";
    protected static final String SEND_DATE_KEY = "send_date";
    protected static final String PROGRESS_DIALOG_FRAGMENT_TAG = "progress_dialog";

    /**
     * Draft path: an expired transfer must first be dropped by the user, after which
     * SaveDraftAction re-enters here. Otherwise the scale check runs with SELECT_DRAFT_SCALE and
     * ends in saveDraft. Unlike sending, there is no attachment count limit.
     */
    public void onSaveDraftRequested() {
        if (hasExpiredMoney()) {
            showInvalidTransactionDialog(new SaveDraftAction());
        } else {
            calcAndScale(RequestCode.SELECT_DRAFT_SCALE);
        }
    }

    /**
     * The draft goes through DraftSaveEvent, which validates, queues the params with the DRAFT
     * reason and reuses SendMessageEvent's completion.
     */
    @Analytics
    private void saveDraft() {
        runAccessEvent(new DraftSaveEvent(this));
        Context context = isAdded() ? getActivity() : new NullAnalyticsContext();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", "SaveInDrafts");
        if (!(context instanceof NullAnalyticsContext)) {
            AnalyticsTracker.from(context).trackEvent("EditMessage_Action", params);
        }
    }

    /**
     * The answer comes back as SAVE_DRAFT: OK saves the draft, any other result discards the
     * message and closes.
     */
    public void showSaveDraftDialog() {
        final ChoiceDialog choiceDialog =
                ChoiceDialog.newInstance(R.string.mapp_save_draft_progress, R.string.mapp_save_draft, R.string.yes, R.string.no);
        choiceDialog.setTargetFragment(this, RequestCode.SAVE_DRAFT);
        getFragmentManager().beginTransaction().add(choiceDialog, "save_draft").commitAllowingStateLoss();
    }


    /**
     * Copies the editor into the persisted params. The HTML body is generated from the plain text
     * just stored. getAttachmentsState recomputes upload types before taking the editor state. The
     * send date is stored in whole seconds and is 0 when unscheduled; 90,500 ms becomes 90. The
     * combined CC/BCC field is not copied.
     */
    protected void fillSendParams(SendMessagePersistParamsImpl params) {
        params.setTo(toField.getAddresses());
        params.setSubject(subjectField.getText().toString());

        params.setMessageBodyPlain(getBodyText());
        String body = buildHtmlBody(HtmlBodyFactory.BodyPlain.create(params.getMessageBodyPlain()));
        params.setMessageBodyHtml(body);

        params.setCc(copyField.getAddresses());
        params.setBcc(blindCopyField.getAddresses());
        params.setLogin(getLogin());
        params.saveAttachmentsEditorState(getAttachmentsState());
        params.setSendMessageType(getSendMessageType());
        params.setSendingModeMessageId(getSendingModeMessageId());
        params.setSendDate(sendDate == null ? 0 : sendDate.getTime() / 1000L);
        params.setHtmlBodyFactory(getHtmlBodyFactory().name());
        params.setTransactionCategory(MailItemTransactionCategory.NO_CATEGORIES);
    }

    /**
     * Uses the factory from getHtmlBodyFactory, the current login and locale, an empty content
     * entity and empty attachment metadata.
     */
    public String buildHtmlBody(HtmlBodyFactory.BodyPlain bodyPlain) {
        String body = getHtmlBodyFactory().getBodyHtml(getContext(), bodyPlain, getLogin(), getLocale(),
                MessageContentEntityImpl.empty(), HtmlBodyFactory.emptyAttachMetadata(getContext()));
        return body;
    }

    /**
     * Upload types are recomputed first so the saved state reflects the current DEFAULT/CLOUD
     * split.
     */
    protected AttachmentsEditor.State getAttachmentsState() {
        updateUploadTypes();
        return getAttachmentsEditor().getState();
    }

    /**
     * Without cloud upload every file is DEFAULT. With it, the budget is 26214400 bytes minus the
     * money entries' size, and at most 100 DEFAULT files. Each larger file, in list order, adds to
     * a running size and count and stays DEFAULT only while both are within limits. The totals
     * also include files sent to CLOUD. Example with no money: 20,000,000 bytes then 10,000,000
     * give 20,000,000 (DEFAULT) then 30,000,000 (CLOUD).
     */
    private void updateUploadTypes() {
        List<MailAttacheEntry> mailAttaches = getAttachmentsEditor().getFileAttachments();

        if (isCloudUploadSupported()) {
            long moneyAttachSize = attachmentsEditor.calculateSize(attachmentsEditor.getMoneyEntries());
            long sizeLimit = 26214400L - moneyAttachSize;
            long totalDefaultSize = 0;
            long defaultCount = 0;

            // first add all small attachments (< 20 bytes) to the default upload group
            for (MailAttacheEntry mailAttache : mailAttaches) {
                long fileSize = mailAttache.getFileSizeInBytes();
                // These are DEFAULT whatever the limits, though their sizes and count reduce what
                // the larger files can use.
                if (fileSize < 20) {
                    defaultCount++;
                    totalDefaultSize += fileSize;
                    mailAttache.setUploadType(UploadType.DEFAULT);
                }
            }

            // Then check all bigger attachments
            for (MailAttacheEntry mailAttache : mailAttaches) {
                long fileSize = mailAttache.getFileSizeInBytes();
                if (fileSize >= 20) {
                    totalDefaultSize += fileSize;
                    defaultCount++;

                    // Because the totals only grow, once one file goes to CLOUD every later large
                    // file does too, even a smaller one.
                    boolean useDefault = totalDefaultSize <= sizeLimit && defaultCount <= 100;
                    mailAttache.setUploadType(useDefault ? UploadType.DEFAULT : UploadType.CLOUD);
                }
            }
        } else {
            for (MailAttacheEntry entry : mailAttaches) {
                entry.setUploadType(UploadType.DEFAULT);
            }
        }
    }

    public String getBodyText() {
        return bodyField.getText().toString();
    }

    /**
     * Subclasses override this and the following hooks to pick the HTML template, message type and
     * related message id; a new mail has no related message.
     */
    protected HtmlBodyFactory getHtmlBodyFactory() {
        return HtmlBodyFactory.NEW_MAIL_FRAGMENT;
    }

    public Locale getLocale() {
        return getResources().getConfiguration().locale;
    }

    protected SendMessageType getSendMessageType() {
        return SendMessageType.NEW_MAIL;
    }

    protected String getSendingModeMessageId() {
        return null;
    }

    public String getLogin() {
        return login;
    }

    public void setSubject(String subject) {
        subjectField.setText(subject);
    }

    public void setBody(String body) {
        bodyField.setText(body);
    }

    /**
     * The schedule picker's choice (a day, and a time of day in the time zone) as the send date.
     */
    public void setScheduledDate(Date date, Date time, String timeZoneId) {
        // Both calendars use the given zone, so the day fields of date and the hour and minute of
        // time are read in that zone, with seconds and millis set to zero. Example: time 14:37:52
        // gives that day at 14:37:00. No tab is passed, so the analytics tab value is the string
        // "null".
        Calendar day = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
        day.setTime(date);
        Calendar clock = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId));
        clock.setTime(time);
        day.set(Calendar.HOUR_OF_DAY, clock.get(Calendar.HOUR_OF_DAY));
        day.set(Calendar.MINUTE, clock.get(Calendar.MINUTE));
        day.set(Calendar.SECOND, 0);
        day.set(Calendar.MILLISECOND, 0);
        onScheduleDateSelected(new Date(), day.getTime(), null);
    }

    public void setLogin(String login) {
        this.login = login;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        accessor = CastUtils.cast(activity, BaseMailActivity.class).getAccessor();
    }

    /**
     * The body counts as empty when it equals the default signature; the combined CC/BCC field is
     * not checked.
     */
    public boolean isDraftEmpty() {
        return !attachmentsEditor.hasContent()
                && TextUtils.isEmpty(toField.getAddresses())
                && TextUtils.isEmpty(copyField.getAddresses())
                && TextUtils.isEmpty(blindCopyField.getAddresses())
                && bodyField.getText().toString().equals(getDefaultSignature())
                && subjectField.getText().length() == 0;
    }

    protected String getDefaultSignature() {
        String signature = buildSignature(getActivity(), getLogin());
        return signature;
    }

    /**
     * Without a login the app default signature is used, and a login with no stored signature
     * gives an empty result. A signature that is blank after trimming also gives an empty result.
     * Any other signature is returned after a blank line and a "--" separator line: "Bob" becomes
     * "\n\n--\nBob".
     */
    public static String buildSignature(Context context, String login) {
        String sig;
        if (TextUtils.isEmpty(login)) {
            sig = BaseSettingsActivity.getDefaultSignature(context);
        } else if (BaseSettingsActivity.getSignature(context, login) == null) {
            sig = "";
        } else {
            sig = BaseSettingsActivity.getSignature(context, login);
        }

        return TextUtils.isEmpty(sig.trim()) ? "" : "\n\n--\n" + sig;
    }

    /**
     * Only a body that still ends with the old signature gets the new one. Attachments are
     * refreshed in every case, because upload types and scheduling depend on the newly selected
     * account.
     */
    private void refreshSignature() {
        if (signatureText != null) {
            final String oldSignature = signatureText;
            final String newSignature = getDefaultSignature();
            String newBody = replaceSignature(getBodyText(), oldSignature, newSignature);
            if (newBody == null) {
                signatureText = null;
            } else {
                signatureText = newSignature;
                bodyField.setText(newBody);
            }
        }

        refreshAttachments();
    }

    /**
     * Only a change in availability drops the schedule and refreshes the label. Attaching money
     * turns scheduling off and clears the chosen time; removing the money turns it back on with no
     * time set.
     */
    private void updateScheduleState() {
        final boolean scheduleWasAvailable = scheduleAvailable;
        scheduleAvailable = isScheduleSendSupported();
        if (scheduleWasAvailable != scheduleAvailable) {
            sendDate = null;
            updateScheduleLabel();
        }
    }

    protected String replaceSignature(String body, String oldSignature, String newSignature) {
        NewMailFragment.LOG.d(oldSignature + " > " + newSignature);
        return replaceTrailingText(body, oldSignature, newSignature);
    }

    /**
     * Returns null unless the text ends with the given piece. Example: text "Hi\n\n--\nBob"
     * (length 11) and "\n\n--\nBob" (length 9) give pos 2, which equals 11 - 9, so the result is
     * "Hi" plus the new text. When the old piece is empty, lastIndexOf returns the text length, so
     * the new text is appended.
     */
    private static String replaceTrailingText(String text, String replaceable, String replace) {
        int pos = text.lastIndexOf(replaceable);
        if (pos <= -1 || pos != text.length() - replaceable.length()) {
            return null;
        }

        return text.substring(0, pos) + replace;
    }

    /**
     * Replaces the first occurrence only if it starts a line and is followed by a space, a newline
     * or the end of the text; otherwise returns null. Example: "Re\nHello Bob" with "Hello"
     * matches at 3, followed by a space, so it is replaced. With "Hell" the next character is 'o',
     * so the result is null.
     */
    protected static String replaceFirstLineMatch(String text, String replaceable, String replace) {
        int pos = text.indexOf(replaceable);
        if (pos == -1 || pos > 0 && text.charAt(pos - 1) != '\n') {
            return null;
        }
        int endPos = pos + replaceable.length() - 1;
        if (endPos == text.length() - 1 ||
                (endPos < text.length()
                        && (text.charAt(endPos + 1) == ' ' || text.charAt(endPos + 1) == '\n'))) {
            return text.replaceFirst(Pattern.quote(replaceable), replace);
        }
        return null;
    }

    /**
     * A null array adds nothing; items without an email are skipped, and emails are trimmed before
     * being added with their names.
     */
    protected void addRecipients(AddressItem[] recipients, CompoundLetterView field) {
        if (recipients != null) {
            for (AddressItem recipient : recipients) {
                if (recipient.getEmail() != null) {
                    field.addRecipient(new RecipientEntry(recipient.getEmail().trim(), recipient.getName()));
                }
            }
        }
    }

    /**
     * Adds the profile's login to both BCC fields when the copy-to-self setting is on;
     * AccountSpinnerListener later swaps this address when the account changes.
     */
    private void addSelfToBlindCopy() {
        MailboxProfile profile = dataManager.getMailboxContext().getProfile();
        if (profile != null && BaseSettingsActivity.isCopyToSelfEnabled(getActivity())) {
            blindCopyField.addRecipient(new RecipientEntry(profile.getLogin()));
            copyBlindCopyField.addRecipient(new RecipientEntry(profile.getLogin()));
        }
    }

    /**
     * The central refresh after any attachment change. It recomputes upload types and rebuilds the
     * adapter list (files, then money), then updates gallery visibility and the money warning. It
     * marks the count label as an error when size validation fails, and re-evaluates scheduling,
     * since money affects it.
     */
    protected void refreshAttachments() {
        updateUploadTypes();
        List<AttachmentItem> allAttaches = new ArrayList<>();
        allAttaches.addAll(attachmentsEditor.getAttachments());
        allAttaches.addAll(getMoneyAttachments());
        attachmentsAdapter.setAttachments(allAttaches);
        refreshAttachmentsView();
        final boolean hasActiveWarning = getAttachmentsValidationResult().isError();
        attachCountLabel.setErrorState(hasActiveWarning);
        updateScheduleState();
    }

    private boolean hasAttachments() {
        return getAttachmentsCount() > 0;
    }

    @Keep
    private int getAttachmentsCount() {
        return attachmentsEditor.getAttachments().size();
    }

    @Keep
    private int getMoneyCount() {
        return attachmentsEditor.getMoney().size();
    }

    @Keep
    private int getStickersCount() {
        // Counts pattern matches in the body for analytics, capped at 99; 120 matches report 99.
        Matcher matcher = github.ankushsachdeva.emojicon.x.a().matcher(bodyField.getText());
        int count = 0;
        while (matcher.find()) {
            count++;
        }
        return Math.min(count, 99);
    }

    /**
     * A set schedule sends through ScheduleSendEvent, otherwise through SendMessageEvent. The Send
     * analytics event is recorded right after the event is started, whatever its outcome.
     */
    @Analytics
    protected void sendMessage() {
        if (isScheduled()) {
            runAccessEvent(new ScheduleSendEvent(this));
        } else {
            runAccessEvent(new SendMessageEvent(this));
        }
        Context context = isAdded() ? getActivity() : new NullAnalyticsContext();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Action", "Send");
        params.put("AttachCount", String.valueOf(getAttachmentsCount()));
        params.put("StickersCount", String.valueOf(getStickersCount()));
        params.put("MoneyCount", String.valueOf(getMoneyCount()));
        params.put("Mail", String.valueOf(getSendMessageType()));
        if (!(context instanceof NullAnalyticsContext)) {
            AnalyticsTracker.from(context).trackEvent("EditMessage_Action", params);
        }
    }

    protected void showValidationError(UserDataValidator.Result result) {
        showErrorSnackbar(result.getErrorMessage(getActivity()));
    }

    /**
     * Besides showing the snackbar, the error text itself is tracked as the Error parameter.
     */
    @Analytics
    private void showErrorSnackbar(final String errorText) {
        ErrorSnackbarBuilder.from(getContext()).newSnackbar()
                .host(NewMailFragment.this)
                .text(errorText).build()
                .show();
        Context context = isAdded() ? getActivity() : new NullAnalyticsContext();
        Map<String, String> params = new LinkedHashMap<>();
        params.put("Error", String.valueOf(errorText));
        if (!(context instanceof NullAnalyticsContext)) {
            AnalyticsTracker.from(context).trackEvent("EditMessage_Error", params);
        }
    }

    @Nullable
    protected static UserDataValidator.Result findFirstError(List<UserDataValidator.Result> results) {
        for (UserDataValidator.Result result : results) {
            if (result.isError()) {
                return result;
            }
        }
        return null;
    }

    /**
     * Null-safe, because it can be called before setupAttachments has created the editor.
     */
    protected boolean hasMoneyWarning() {
        return attachmentsEditor != null &&
                attachmentsEditor.hasMoney();
    }

    /**
     * Pins the accounts adapter to the current login's position; clearAccountSelection sets the
     * fixed position back to -1.
     */
    protected void selectAccountInSpinner() {
        int position = accountsAdapter.getLoginPosition(getLogin());
        accountsAdapter.setFixedPosition(position);
    }

    protected void clearAccountSelection() {
        accountsAdapter.setFixedPosition(-1);
    }

    /**
     * The picker opens only while the fragment is added; the Icon action is tracked under the same
     * condition.
     */
    private class ScheduleIconListener implements View.OnClickListener {
        @Override
        @Analytics
        public void onClick(View view) {
            if (isAdded()) {
                showScheduleDatePicker();
            }
            Context context = isAdded() ? getActivity() : new NullAnalyticsContext();
            Map<String, String> params = new LinkedHashMap<>();
            params.put("Action", "Icon");
            if (!(context instanceof NullAnalyticsContext)) {
                AnalyticsTracker.from(context).trackEvent("ScheduleSend_Action", params);
            }
        }
    }

    private class ScheduleChangeListener implements View.OnClickListener {
        @Override
        @Analytics
        public void onClick(View view) {
            if (isAdded()) {
                showScheduleDatePicker();
            }
            Context context = isAdded() ? getActivity() : new NullAnalyticsContext();
            Map<String, String> params = new LinkedHashMap<>();
            params.put("Action", "Change");
            if (!(context instanceof NullAnalyticsContext)) {
                AnalyticsTracker.from(context).trackEvent("ScheduleSend_Action", params);
            }
        }

    }

    /**
     * Clearing sendDate and refreshing the label hides the schedule block, shows the icon again
     * and resets the send icon.
     */
    private class ScheduleDeleteListener implements View.OnClickListener {
        @Override
        @Analytics
        public void onClick(View view) {
            if (isAdded()) {
                sendDate = null;
                updateScheduleLabel();
            }
            Context context = isAdded() ? getActivity() : new NullAnalyticsContext();
            Map<String, String> params = new LinkedHashMap<>();
            params.put("Action", "Delete");
            if (!(context instanceof NullAnalyticsContext)) {
                AnalyticsTracker.from(context).trackEvent("ScheduleSend_Action", params);
            }
        }
    }

    /**
     * The minimum date is now. The preselected time is the current schedule, or now plus
     * getDelay() times 60,000 ms: a delay of 60 gives now + 3,600,000 ms. It is kept in
     * scheduledTimeMillis for analytics. The week start follows the default calendar. The dialog
     * is shown only if none with its tag exists, which keeps quick repeated taps from stacking
     * pickers.
     */
    protected void showScheduleDatePicker() {
        final AlertDialogs picker = new AlertDialogs();
        final Date currentDate = new Date();
        picker.setMinDate(currentDate);
        Configuration.Schedule schedule = Locator.from(getContext()).locate(ConfigurationLocator.class)
                .getConfiguration().getSchedule();

        scheduledTimeMillis = isScheduled() ? sendDate.getTime() :
                        new Date().getTime() + schedule.getDelay() * TimeUnit.SECONDS.toMillis(60);

        Bundle args = new Bundle();
        args.putInt("startDayOfWeek", Calendar.getInstance().getFirstDayOfWeek());
        args.putInt("themeResource", R.style.CaldroidMailApp);
        args.putBoolean("squareTextViewCell", false);
        args.putString("default_tab_name", schedule.getDefaultTab());
        args.putLong("selected_time", scheduledTimeMillis);
        picker.setArguments(args);
        if (getFragmentManager().findFragmentByTag("DATE_TIME_PICKER_DIALOG") == null) {
            picker.show(getFragmentManager(), "DATE_TIME_PICKER_DIALOG");
        }
    }

    /**
     * On API 21 and above the recents entry shows the subject, or the compose string when the
     * subject is empty, on the action bar colour.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @SuppressLint("NewApi")
    private void updateTaskDescription(Editable editable) {
        if (Build.VERSION_CODES.LOLLIPOP <= Build.VERSION.SDK_INT) {
            Resources resources = getActivity().getResources();
            String title;
            if (TextUtils.isEmpty(editable)) {
                title = resources.getString(R.string.compose);
            } else {
                title = editable.toString();
            }
            final int color = resources.getColor(R.color.action_bar_bg);
            final ActivityManager.TaskDescription taskDescription = new ActivityManager.TaskDescription(title, null, color);
            getActivity().setTaskDescription(taskDescription);
        }
    }

    /**
     * isTrackingDisabled always returns false, so callers never suppress schedule analytics
     * through it.
     */
    public static class ScheduleDelayCalculator {
        public boolean isTrackingDisabled() {
            return false;
        }

        /**
         *
         * @param buttons times in millis: 0 - selected, 1 - now, 2 - default.
         * @return Value for analytics.
         */
        public String getDelayLabel(Long[] buttons) {
            // All three times are cut to whole minutes, so a selection in the same minute as the
            // default is "default". Otherwise the whole hours between selection and now are
            // bucketed: negative → "error"; 0–23 as they are; 24–29 → "24"; 30–99 rounded down to
            // tens, so 57 → "50"; 100 and above → "100". Example: 150 minutes ahead gives "2".
            long selected = buttons[0] / 60000L;
            long now = buttons[1] / 60000L;
            String result;
            if (selected == buttons[2] / 60000L) {
                result = "default";
            } else {
                long diff = (selected - now) / 60L;
                if (diff < 0) {
                    result = "error";
                } else if (diff < 24) {
                    result = Long.toString(diff);
                } else if (diff < 30) {
                    result = "24";
                } else if (diff < 100) {
                    result = Long.toString(diff / 10 * 10);
                } else {
                    result = "100";
                }
            }
            return result;
        }
    }

    /**
     * Opens the picker only while added, so a late click after detachment does nothing.
     */
    private class AttachClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (isAdded()) {
                openFilePicker();
            }
        }
    }

    private void setSoftInputMode() {
        // ADJUST_RESIZE makes the window shrink above the soft keyboard, which the cursor
        // scrolling in CursorScrollWatcher relies on to keep the body visible.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    /**
     * Index 0 is smiles and 1 is stickers. Its a(TabType) marks only the matching button activated
     * and tracks the tab, and throws for any other TabType. The close button runs the same two
     * calls as the emoji toggle button.
     */
    private class EmojiPanelTabs implements github.ankushsachdeva.emojicon.d {
        private final View[] tabButtons = new View[2];
        private final ImageButton smilesButton;
        private final ImageButton stickersButton;
        private final ImageButton closeButton;

        private EmojiPanelTabs(ViewGroup panel) {
            smilesButton = (ImageButton) panel.findViewById(R.id.panel_btn_smiles);
            smilesButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    emojiManager.a(TabType.SMILES);
                }
            });
            tabButtons[0] = smilesButton;
            stickersButton = (ImageButton) panel.findViewById(R.id.panel_btn_stickers);
            stickersButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    emojiManager.a(TabType.STICKERS);
                }
            });
            tabButtons[1] = stickersButton;
            closeButton = (ImageButton) panel.findViewById(R.id.panel_btn_close);
            closeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    emojiSwitcher.toggle();
                    emojiManager.e();
                }
            });
        }

        @Override
        @Analytics
        public void a(TabType type) {
            switch (type) {
                case STICKERS:
                    activateTab(1);
                    break;
                case SMILES:
                    activateTab(0);
                    break;
                default:
                    throw new IllegalArgumentException("wrong tab");
            }
            Context context = isAdded() ? getActivity() : new NullAnalyticsContext();
            Map<String, String> params = new LinkedHashMap<>();
            params.put("type", String.valueOf(type));
            if (!(context instanceof NullAnalyticsContext)) {
                AnalyticsTracker.from(context).trackEvent("EmojiTabSelected_Event", params);
            }
        }

        private void activateTab(int index) {
            for (int i = 0; i < tabButtons.length; i++) {
                tabButtons[i].setActivated(i == index);
            }
        }
    }

}
