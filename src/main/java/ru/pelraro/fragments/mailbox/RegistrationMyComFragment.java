/*
 * Drives the last step of a phone-based registration screen. It sends the entered account data
 * together with the phone token from the host activity's intent, and it lets the user pick, crop
 * and resize an avatar. An avatar goes from the choose-photo dialog result to the crop activity
 * and then to a resize command, and the crop output path is kept in compressedPath. When the host
 * reports the account added, onAccountAdded either finishes registration or uploads that file. The
 * upload reports progress through ProgressHandler and completion through AddAvatarCallback.
 * Success finishes registration, while failure switches the form into a retry mode where Next
 * re-sends the same file.
 */
package ru.pelraro.fragments.mailbox;

import android.accounts.Account;
import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.my.tracker.MyTracker;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import park.hotm.email.app.R;

import ru.pelraro.imageloader.ImageLoaderRepository;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.analytics.NullAnalyticsContext;
import ru.pelraro.auth.AccountManagerWrapper;
import ru.pelraro.auth.Authenticator;
import ru.pelraro.auth.request.AuthorizeRequestCommand;
import ru.pelraro.fragments.settings.AccountAvatarAndNameFragment;
import ru.pelraro.fragments.settings.ChoosePhotoActions;
import ru.pelraro.fragments.settings.ChoosePhotoDialog;
import ru.pelraro.fragments.settings.PhotoSelectionListener;
import ru.pelraro.mailapp.RegistrationPhoneActivity;
import ru.pelraro.arbiter.RequestArbiter;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CommandCallback;
import ru.pelraro.mailbox.cmd.CommandCompleteListener;
import ru.pelraro.mailbox.cmd.Schedulers;
import ru.pelraro.mailbox.cmd.ScaleRequest;
import ru.pelraro.mailbox.cmd.resize.FileInputStreamWrapper;
import ru.pelraro.mailbox.cmd.resize.InputStreamWrapper;
import ru.pelraro.mailbox.cmd.resize.UriInputStreamWrapper;
import ru.pelraro.mailbox.cmd.server.ChangeAvatarCommand;
import ru.pelraro.mailbox.cmd.CommandStatus;
import ru.pelraro.mailbox.cmd.server.ServerCommandBase;
import ru.pelraro.logic.content.Permission;
import ru.pelraro.logic.content.PermissionAccess;
import ru.pelraro.mailbox.content.ProgressDetachable;
import ru.pelraro.logic.content.impl.MailboxContextHolder;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.utils.Locator;
import ru.pelraro.registration.request.CheckEmailCmd;
import ru.pelraro.registration.request.GetAltEmailByNameCmd;
import ru.pelraro.registration.request.RegistrationByPhoneCmd;
import ru.pelraro.registration.ui.AbstractRegistrationFragment;
import ru.pelraro.registration.ui.AccountData;
import ru.pelraro.registration.ui.BaseRegistrationConfirmActivity;
import ru.pelraro.registration.ui.ErrorValue;
import ru.pelraro.ui.CropAvatarActivity;
import ru.pelraro.ui.RequestCode;
import ru.pelraro.uikit.dialog.LoadingDialog;
import ru.pelraro.util.ErrorSnackbarBuilder;
import ru.pelraro.util.bitmapfun.upgrade.ImageViewBitmapTarget;
import ru.pelraro.util.log.Level;
import ru.pelraro.util.log.Log;
import ru.pelraro.util.log.LogConfig;
import ru.pelraro.utils.NetworkUtils;

@LogConfig(logLevel = Level.V, logTag = "RegistrationMyComFragment")
public class RegistrationMyComFragment extends AbstractRegistrationFragment implements PhotoSelectionListener {
    private static final Log LOG = Log.getLog(RegistrationMyComFragment.class);

    /**
     * Path the camera action writes the photo to. onPhotoPathCreated sets it before the camera
     * starts and the TAKE_PHOTO result reads it back, so it is saved across recreation.
     */
    private String selectedPath;
    /**
     * Edge length in pixels, read from a dimension resource in onCreate. It is used both as the
     * resize target and as the square size when reloading the avatar image.
     */
    private int avatarSize;
    /**
     * Path of the cropped avatar file, set only after its resize finishes. Null or empty means
     * there is no avatar, so onAccountAdded completes registration without uploading. The
     * confirmation intent also carries it.
     */
    private String compressedPath;
    /**
     * Set to true once onAccountAdded runs. After recreation, onViewStateRestored uses it to put
     * the form back into retry mode.
     */
    private boolean avatarAdded = false;
    /**
     * Source action the user picked in the dialog. It is kept so takePhoto can run it again after
     * the storage permission is granted.
     */
    private ChoosePhotoActions choosePhotoActions;
    private ImageView avatarView;
    /**
     * Host activity, cast in onAttach and cleared in onDetach. AddAvatarCallback checks it for
     * null before using it.
     */
    private RegistrationPhoneActivity phoneActivity;
    /**
     * Progress handler of the latest upload. Each uploadAvatar call replaces it, and onDetach
     * detaches it.
     */
    protected ProgressHandler progressHandler;

    /**
     * Treats the keyboard's Next, Done and plain Enter (IME_NULL) actions on the email field like
     * a tap on Next. Any other action returns false, which leaves it to the default handling.
     */
    private TextView.OnEditorActionListener editorActionListener = new TextView.OnEditorActionListener() {
        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            boolean handled = false;
            switch (actionId) {
                case EditorInfo.IME_NULL:
                case EditorInfo.IME_ACTION_NEXT:
                case EditorInfo.IME_ACTION_DONE: {
                    handled = true;
                    onNextButtonClicked();
                    break;
                }
            }
            return handled;
        }
    };

    /**
     * showAvatarRetry installs this on the Next button. After a failed upload, Next then re-sends
     * the last cropped file instead of registering again.
     */
    private View.OnClickListener retryClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            RegistrationMyComFragment.this.uploadAvatar(compressedPath);
        }
    };
    /**
     * Loading dialog shown while a crop result is being resized; the resize callback dismisses it.
     */
    private LoadingDialog progressDialog;
    private View.OnClickListener addAvatarClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            showAvatarSourceDialog();
        }
    };

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast ties this fragment to RegistrationPhoneActivity; attaching it to any other
        // activity throws ClassCastException here.
        phoneActivity = (RegistrationPhoneActivity) activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Detaches the upload progress handler before the host reference is dropped.
        if (progressHandler != null) {
            progressHandler.onDetach();
        }
        phoneActivity = null;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        avatarSize = getResources().getDimensionPixelSize(R.dimen.registration_add_account_size);
        // Restores the three avatar values that onSaveInstanceState wrote under the same keys.
        if (savedInstanceState != null) {
            selectedPath = savedInstanceState.getString("selected_path");
            compressedPath = savedInstanceState.getString("compressed_path");
            avatarAdded = savedInstanceState.getBoolean("added");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.onCreateView(inflater, container, savedInstanceState);
        view.findViewById(R.id.add_account_avatar).setOnClickListener(addAvatarClickListener);

        avatarView = (ImageView) view.findViewById(R.id.account_avatar);

        EditText emailEditText = (EditText) view.findViewById(R.id.email);
        emailEditText.setOnEditorActionListener(editorActionListener);

        return view;
    }

    @Override
    public void onViewStateRestored(@Nullable Bundle savedInstanceState) {
        super.onViewStateRestored(savedInstanceState);
        // If the account was already added before recreation, the saved cropped file is shown
        // again when it exists, and the form returns to retry mode.
        if (avatarAdded) {
            if (compressedPath != null) {
                // Loads the file at compressedPath into the avatar view at avatarSize by
                // avatarSize.
                ImageLoaderRepository.from(getContext()).getImageLoader().loadImage(compressedPath, new ImageViewBitmapTarget(avatarView), avatarSize, avatarSize, getActivity());
                showEditAvatarButton();
            }
            showAvatarRetry();
        }
    }

    @Override
    protected void setEmailSuggestions(List<String> emails) {
        // Removes every occurrence of "@" plus the main domain. For example, "alex@" followed by
        // that domain becomes "alex", so suggestions show only the local part. Addresses on other
        // domains pass through unchanged.
        List<String> suggestion = new ArrayList<String>();
        for (String email : emails) {
            suggestion.add(email.replace(("@" + getString(R.string.main_domain)), ""));
        }
        super.setEmailSuggestions(suggestion);
    }

    @Override
    protected String getDomain() {
        return getString(R.string.main_domain);
    }

    private void showAvatarProgress() {
        // Shows the loading dialog with an empty title and the avatar-preparing message.
        progressDialog = LoadingDialog.showLoading(getActivity(), "", getString(R.string.registration_avatar_prepare));
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed result is ignored for every request code.
        if (resultCode == Activity.RESULT_OK) {
            // The camera writes to the path reported earlier through onPhotoPathCreated, so the
            // saved selectedPath is used and the intent data is not read.
            if (requestCode == RequestCode.TAKE_PHOTO.id()) {
                onFileSelected(selectedPath);
            } else if (requestCode == RequestCode.FILE_FROM_ANOTHER_APP.id()) {
                // The result from another app goes to the shared helper, with this fragment passed
                // in as the PhotoSelectionListener.
                AccountAvatarAndNameFragment.processSelectedFile(data, getActivity(), this);
            } else if (requestCode == RequestCode.FILE_FROM_GALLERY_BROWSER.id()) {
                // Only the first file of the returned set is used; a missing or empty set is
                // ignored.
                HashSet<String> selectedFilesSet = (HashSet<String>) data.getSerializableExtra("EXT_FILE_SET");
                if (selectedFilesSet != null && selectedFilesSet.size() > 0) {
                    onFileSelected(selectedFilesSet.iterator().next());
                }
            } else if (requestCode == RequestCode.SELECT_AVATAR_SOURCE.id()) {
                // Stores the chosen source so takePhoto can run it now and again after a
                // permission grant.
                choosePhotoActions = (ChoosePhotoActions) data.getSerializableExtra("extra_item_click_action");
                takePhoto();
            } else if (requestCode == RequestCode.CROP_AVATAR.id()) {
                // The crop activity returns the path of the cropped file, which then goes to
                // resizing.
                cropAvatar(data.getStringExtra("extra_file_path"));
            }
        }
    }


    /**
     * Runs the chosen source action and does nothing if none was chosen. If the action throws a
     * PermissionException, this requests WRITE_EXTERNAL_STORAGE, and onRequestPermissionsResult
     * calls takePhoto again once it is granted.
     */
    private void takePhoto() {
        try {
            if (choosePhotoActions != null) {
                choosePhotoActions.takePhoto(this, this);
            }
        } catch (PermissionAccess.PermissionException e) {
            List<Permission> permissions = new ArrayList<Permission>();
            permissions.add(Permission.WRITE_EXTERNAL_STORAGE);
            String[] permissionsArray = Permission.permissionsToNames(getActivity(), permissions);
            requestPermissions(permissionsArray, RequestCode.GET_EXTERNAL_STORAGE_PERMISSION.id());
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only a request for the single storage permission is handled. A grant repeats takePhoto,
        // and a denial does nothing. Any other permission set throws IllegalStateException listing
        // the names it received.
        if (permissions.length == 1 && Permission.WRITE_EXTERNAL_STORAGE.getName().equals(permissions[0])) {
            if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                takePhoto();
            }
        } else {
            throw new IllegalStateException("Expected: Permission.WRITE_EXTERNAL_STORAGE, but was: " + TextUtils.join(",", permissions));
        }
    }

    @Override
    protected void processNextButtonClicked() {
        // Shows the host's progress dialog. The callback stops it for every outcome except OK, so
        // this method leaves it running on success.
        startProgress();
        // Registers with the entered account data and the phone token from the host intent.
        final RegistrationByPhoneCmd cmd = new RegistrationByPhoneCmd(getActivity(), getAccountData(), getPhoneToken());
        cmd.execute(Locator.locate(getContext().getApplicationContext(), RequestArbiter.class)).observe(Schedulers.mainThread(), new CommandCallback<Object>() {
            @Override
            public void onComplete() {
                // A result that arrives after the fragment is detached is dropped, with no UI or
                // progress changes.
                if (isAdded()) {
                    CommandStatus status = (CommandStatus) cmd.getResult();
                    if (status instanceof CommandStatus.OK) {
                        onPhoneRegistrationSuccess(cmd);
                    } else {
                        stopProgress();
                        if (status instanceof CommandStatus.ERROR) {
                            // An ERROR status carries a list of error values, which is shown as
                            // is. A null or empty list, or any status other than OK or ERROR,
                            // shows the generic unknown-error message instead.
                            List errorValues = (List) status.getData();
                            if (errorValues != null && !errorValues.isEmpty()) {
                                showResErrors(errorValues);
                            } else {
                                showUnknownError();
                            }
                        } else {
                            showUnknownError();
                        }
                    }
                }
            }
        });
    }

    @Analytics
    private void onPhoneRegistrationSuccess(RegistrationByPhoneCmd cmd) {
        // The OK status data is the login result. Its password is copied into the account data
        // along with the SMS phone, and the host receives both with the SMS authenticator type.
        CommandStatus status = (CommandStatus) cmd.getResult();
        AuthorizeRequestCommand.Result loginResult = (AuthorizeRequestCommand.Result) status.getData();
        AccountData accountData = getAccountData();
        accountData.setPassword(loginResult.getPassword());
        // The phone comes from the host intent extras and may be null if the fragment is detached.
        accountData.setPhone(getSmsPhone());
        phoneActivity.onAccountRegistered(loginResult.getPassword(), accountData, Authenticator.Type.SMS.toString());
        // Without an attached activity the event goes to a placeholder context and is not sent
        ContextWrapper context = isAdded() ? getActivity() : new NullAnalyticsContext();
        Map<String, String> map = new LinkedHashMap<String, String>();
        map.put("Result", "Success");
        if (!(context instanceof NullAnalyticsContext)) {
            AnalyticsTracker.from(context).trackEvent("RegistrationMycom_Result", map);
        }
    }

    @Override
    protected CheckEmailCmd<CheckEmailCmd.Params> getCheckEmailCmd() {
        // The email availability check also carries the phone token.
        CheckEmailCmd.Params params = new CheckEmailCmd.Params(getAccountData(), getPhoneToken());
        return new CheckEmailCmd<CheckEmailCmd.Params>(getActivity(), params);
    }

    @Analytics
    @Override
    protected void processError(ErrorValue error) {
        super.processError(error);
        ContextWrapper context = isAdded() ? getActivity() : new NullAnalyticsContext();
        Map<String, String> map = new LinkedHashMap<String, String>();
        // The error is recorded in the analytics event by its string form.
        map.put("Error", String.valueOf(error));
        if (!(context instanceof NullAnalyticsContext)) {
            AnalyticsTracker.from(context).trackEvent("RegistrationMycom_Error", map);
        }
    }

    @Override
    protected GetAltEmailByNameCmd<GetAltEmailByNameCmd.Params> getGetAltEmailByNameCmd() {
        GetAltEmailByNameCmd.Params params = new GetAltEmailByNameCmd.Params(
                getAccountData(),
                getPhoneToken()
        );
        return new GetAltEmailByNameCmd<GetAltEmailByNameCmd.Params>(getActivity(), params);
    }

    @Analytics
    private void showUnknownError() {
        // Shows a generic error snackbar. When the fragment is attached, it also logs an "Unknown"
        // error event.
        ErrorSnackbarBuilder.from(getContext())
                .newMessage()
                .setText(R.string.unknown_error)
                .show();
        ContextWrapper context = isAdded() ? getActivity() : new NullAnalyticsContext();
        Map<String, String> map = new LinkedHashMap<String, String>();
        map.put("Error", "Unknown");
        if (!(context instanceof NullAnalyticsContext)) {
            AnalyticsTracker.from(context).trackEvent("RegistrationMycom_Error", map);
        }
    }

    @Override
    public void onFileSelected(String path) {
        // Both local file paths and content URIs go to the crop activity. Each is wrapped so the
        // crop activity can open the stream itself.
        startAvatarCrop(new FileInputStreamWrapper(path));
    }

    @Override
    public void onUriSelected(String path, long avatarTimestamp) {
        startAvatarCrop(new UriInputStreamWrapper(path, avatarTimestamp));
    }

    private void startAvatarCrop(InputStreamWrapper streamWrapper) {
        Intent intent = new Intent(getActivity(), CropAvatarActivity.class);
        intent.putExtra("extra_input_stream_wrapper", streamWrapper);
        startActivityForResult(intent, RequestCode.CROP_AVATAR.id());
    }

    /**
     * Resizes the cropped file to avatarSize through the request arbiter. On the main thread, it
     * then shows the bitmap and records the path. It does nothing when the fragment is not
     * attached.
     */
    private void cropAvatar(final String avatarPath) {
        if (isAdded()) {
            showAvatarProgress();
            Context context = getActivity().getApplicationContext();
            RequestArbiter arbiter = Locator.locate(context, RequestArbiter.class);

            final ResizeAvatarCommand avatarCommand = new ResizeAvatarCommand(context,
                    new ResizeAvatarCommand.Params(avatarSize, avatarPath));
            avatarCommand.execute(arbiter).observe(Schedulers.mainThread(), new CommandCallback<ResizeAvatarCommand.Result>() {
                @Override
                public void onComplete() {
                    // The dialog is dismissed before the attachment check, so it closes even when
                    // the view is already gone.
                    progressDialog.dismiss();
                    if (!isAdded() || getView() == null) {
                        return;
                    }
                    // Stores the crop output path, not the resized bitmap; the upload later sends
                    // this file.
                    RegistrationMyComFragment.this.compressedPath = avatarPath;
                    avatarView.setImageBitmap(((ResizeAvatarCommand.Result) avatarCommand.getResult()).getBitmap());
                    showEditAvatarButton();
                }
            });
        }
    }

    private void showEditAvatarButton() {
        // Only the button label changes to the edit text; clicks still go to the add-avatar view.
        final Button textButton = (Button) getView().findViewById(R.id.account_avatar_text_button);
        textButton.setText(R.string.edit_avatar);
    }

    @Analytics
    private void showAvatarSourceDialog() {
        // Offers camera and gallery options based on which are available on this device. The
        // choice comes back to onActivityResult under SELECT_AVATAR_SOURCE.
        ChoosePhotoDialog dialog = ChoosePhotoDialog.newInstance(R.string.mapp_choose_photo, null,
                ChoosePhotoActions.getActions(AccountAvatarAndNameFragment.isCameraAvailable(getActivity()), AccountAvatarAndNameFragment.isGalleryAvailable(getActivity())));
        dialog.setTarget(this, RequestCode.SELECT_AVATAR_SOURCE);
        // commitAllowingStateLoss lets the dialog be added even after state is saved, but then it
        // is not restored if the activity is recreated.
        getFragmentManager()
                .beginTransaction()
                .add(dialog, "TAG_SELECT_AVATAR_SOURCE")
                .commitAllowingStateLoss();
        // The action event is logged only while attached.
        ContextWrapper context = isAdded() ? getActivity() : new NullAnalyticsContext();
        Map<String, String> map = new LinkedHashMap<String, String>();
        map.put("Action", "AddAvatar");
        if (!(context instanceof NullAnalyticsContext)) {
            AnalyticsTracker.from(context).trackEvent("RegistrationMycom_Action", map);
        }
    }

    @Override
    public void onPhotoPathCreated(String path) {
        // The camera action calls this before the camera starts, and the path is read back when
        // TAKE_PHOTO returns.
        selectedPath = path;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("selected_path", selectedPath);
        outState.putString("compressed_path", compressedPath);
        outState.putBoolean("added", avatarAdded);
    }

    @Override
    protected void putExtrasInConfirmationIntent(Intent intent) {
        super.putExtrasInConfirmationIntent(intent);
        // Passes the cropped avatar path to the confirmation screen; the path may be null.
        intent.putExtra("avatar_path", compressedPath);
    }

    // Holds the fragment weakly so a finished avatar upload does not keep it alive
    private static class AddAvatarCallback implements CommandCompleteListener {
        private final WeakReference<RegistrationMyComFragment> fragmentRef;

        public AddAvatarCallback(RegistrationMyComFragment fragment) {
            this.fragmentRef = new WeakReference<>(fragment);
        }

        @Override
        public void onCommandComplete(Command command) {
            RegistrationMyComFragment fragment = fragmentRef.get();
            // Does nothing if the fragment was garbage-collected or its host activity reference
            // was cleared.
            if (fragment != null && fragment.phoneActivity != null) {
                ServerCommandBase s = (ServerCommandBase) command;
                fragment.phoneActivity.dismissProgress();
                // Success finishes registration. Failure leaves the dismissed progress and
                // switches the form into retry mode.
                if (s.statusOK()) {
                    fragment.phoneActivity.completeRegistration();
                } else {
                    fragment.showAvatarRetry();
                }
            }
        }
    }

    @Nullable
    private String getSmsPhone() {
        Activity activity = getActivity();
        // Phone number from the host intent extras; null when the fragment is detached.
        return activity == null ? null : activity.getIntent().getExtras().getString("sms_phone");
    }

    /**
     * Called once the account exists. It marks the avatar step as reached and stores the SMS phone
     * in the account's user data. Registration then completes at once if there is no cropped
     * avatar, no cached auth token or no network connection, with a snackbar in the last two
     * cases. Otherwise the upload starts, and completion is left to AddAvatarCallback or the
     * cancel button.
     */
    public void onAccountAdded() {
        avatarAdded = true;
        MyTracker.trackRegistrationEvent();
        final String smsPhone = getSmsPhone();

        Account account = new Account(getAccountData().getEmail(), "park.hotm.email.app");
        AccountManagerWrapper authenticator = Authenticator.getAccountManager(getActivity().getApplicationContext());
        authenticator.setUserData(account, "phone_number", smsPhone);
        // Only reads a cached token; this code does not request one.
        final String token = authenticator.peekAuthToken(account, "ru.pelraro");

        if (TextUtils.isEmpty(compressedPath)) {
            phoneActivity.completeRegistration();
        } else if (TextUtils.isEmpty(token)) {
            ErrorSnackbarBuilder.from(getContext())
                    .newMessage()
                    .setText(R.string.registration_error_avatar)
                    .show();
            phoneActivity.completeRegistration();
        } else if (NetworkUtils.hasInternetConnection(phoneActivity)) {
            uploadAvatar(compressedPath);
        } else {
            ErrorSnackbarBuilder.from(getContext())
                    .newMessage()
                    .setText(R.string.registration_error_avatar_no_connection)
                    .show();
            phoneActivity.completeRegistration();
        }
    }

    private void showAvatarSavingProgress(final ScaleRequest request) {
        // The cancel button cancels the upload request and finishes registration anyway.
        phoneActivity.showProgress(
                getString(R.string.registration_title),
                getString(R.string.mailbox_sending_avatar),
                getString(R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        request.cancel();
                        phoneActivity.completeRegistration();
                    }
                }
        );
    }

    /**
     * Needs a created view. It disables the form fields and the error area, and it turns Next into
     * a Retry that re-uploads compressedPath. The avatar hint becomes the only shown error.
     */
    private void showAvatarRetry() {
        View view = getView();
        view.findViewById(R.id.username).setEnabled(false);
        view.findViewById(R.id.last_name).setEnabled(false);
        view.findViewById(R.id.email).setEnabled(false);
        view.findViewById(R.id.email_layout).setEnabled(false);

        View errors = view.findViewById(R.id.reg_erros);
        errors.setEnabled(false);
        errors.findViewById(R.id.linear_container).setBackgroundResource(R.drawable.login_error_bg);

        Button next = (Button) view.findViewById(R.id.next);
        next.setOnClickListener(retryClickListener);
        next.setText(R.string.retry);

        // Clears any earlier errors so the avatar hint appears alone.
        hideErrorContainer();
        hideErrorViews();
        addError(getString(R.string.registration_error_avatar_hint));
        showErrors();
    }

    @Override
    protected void hideErrorContainer() {
        super.hideErrorContainer();
        // The divider is visible while the error container is hidden, and showErrors hides it
        // again, so the two never show together.
        getView().findViewById(R.id.up_divider1).setVisibility(View.VISIBLE);
    }

    @Override
    protected void showErrors() {
        super.showErrors();
        getView().findViewById(R.id.up_divider1).setVisibility(View.GONE);
    }

    /**
     * Uploads the file for the account that matches the entered email. Each call creates a new
     * ProgressHandler, so a retry reports into a fresh one. The returned request is what the
     * saving dialog's cancel button cancels.
     */
    private void uploadAvatar(String resizedPath) {
        CommonDataManager manager = CommonDataManager.from(getActivity());
        MailboxContextHolder mailboxContext = new MailboxContextHolder(manager.getAccount(getAccountData().getEmail()));

        progressHandler = new ProgressHandler(this);
        // AddAvatarCallback holds the fragment only weakly while the upload runs.
        ScaleRequest request = manager.addAvatar(mailboxContext, resizedPath, progressHandler, new AddAvatarCallback(this));

        showAvatarSavingProgress(request);
    }

    @Override
    protected void startProgress() {
        phoneActivity.showProgress(getString(R.string.reg_dialog_text));
    }

    @Override
    protected void stopProgress() {
        phoneActivity.dismissProgress();
    }

    private String getPhoneToken() {
        // Phone token from the host intent; it is sent with the registration, email-check and
        // alternative-email requests.
        return getActivity().getIntent().getStringExtra("phone_token");
    }

    public boolean isAvatarAdded() {
        return avatarAdded;
    }

    /**
     * Passes upload progress as done/total to the host activity's progress display. The host must
     * be a BaseRegistrationConfirmActivity, or the cast fails.
     */
    protected static class ProgressHandler extends ProgressDetachable<RegistrationMyComFragment, ChangeAvatarCommand.Progress> {
        private static final long serialVersionUID = 5978458733746673937L;

        public ProgressHandler(RegistrationMyComFragment fragment) {
            super(fragment);
        }

        @Override
        protected void onProgressUpdate(ChangeAvatarCommand.Progress progress) {
            LOG.d("progress =" + progress.getProgress() + ", total = " + progress.getTotal());
            ((BaseRegistrationConfirmActivity) getProgressTarget().getActivity()).updateProgress(progress.getProgress(), progress.getTotal());
        }
    }
}
