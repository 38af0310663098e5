/*
 * Turns the new-mail composer into a feedback form. It hides the recipient and subject rows,
 * prefills the body with a diagnostics block and requires the user to change that text. It sends
 * to a fixed or preference-overridden address, with a subject built from device and app details.
 * When the debug-info checkbox is ticked, sending is deferred: CollectDebugInfoEvent runs a
 * collection command while a progress dialog is shown, and on success it sends with the collected
 * file attached. initialBody is set when the view is built and read by the validator.
 * debugInfoFile is set just before each send and read by getAttachmentsEditor and onSent.
 */
package ru.pelraro.fragments.mailbox.newmail;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.android.gms.common.GoogleApiAvailability;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.TimeZone;

import park.hotm.email.app.R;

import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.analytics.NullAnalyticsContext;
import ru.pelraro.ctrl.dialogs.CollectDebugInfoDialog;
import ru.pelraro.ctrl.dialogs.FeedbackClosingDialog;
import ru.pelraro.fragments.adapter.AttachmentsEditor;
import ru.pelraro.fragments.utils.ActivityRunner;
import ru.pelraro.mailbox.cmd.AddAttachmentsCommand;
import ru.pelraro.mailbox.cmd.Command;
import ru.pelraro.mailbox.cmd.CollectDebugInfoCommand;
import ru.pelraro.mailbox.cmd.ObservableFuture;
import ru.pelraro.mailbox.cmd.ScaleRequest;
import ru.pelraro.mailbox.cmd.CommandStatus;
import ru.pelraro.logic.content.AccessProcessor;
import ru.pelraro.logic.content.AccessibilityException;
import ru.pelraro.mailbox.content.FragmentAccessEvent;
import ru.pelraro.data.entities.MailboxProfile;
import ru.pelraro.mailbox.content.SendMessageParams;
import ru.pelraro.mailbox.content.SendMessagePersistParamsImpl;
import ru.pelraro.registration.validator.UserDataValidator;
import ru.pelraro.ui.RequestCode;

public class FeedbackFragment extends NewMailFragment {
	
	/**
	 * The diagnostics text placed in the body, kept so validation can reject a body the user left
	 * unchanged.
	 */
	private String initialBody;
    /**
     * Collected debug file for the current send, or null when none was collected or the checkbox
     * was off.
     */
    private File debugInfoFile;
	private CheckBox debugInfoCheckBox;

	public static FeedbackFragment newInstance() {
		return new FeedbackFragment();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Resize mode makes the window shrink around the keyboard, which keeps the long prefilled
		// body scrollable.
		getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
	}

    @Override
    public View createContentView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = super.createContentView(inflater, container, savedInstanceState);
		view.findViewById(R.id.to).setVisibility(View.GONE);
		view.findViewById(R.id.copy).setVisibility(View.GONE);
		view.findViewById(R.id.blind_copy).setVisibility(View.GONE);
		view.findViewById(R.id.copy_blind_copy).setVisibility(View.GONE);
		view.findViewById(R.id.gray_line_divider_1).setVisibility(View.GONE);
		view.findViewById(R.id.gray_line_divider3).setVisibility(View.GONE);
		view.findViewById(R.id.gray_line_divider_4).setVisibility(View.GONE);
		view.findViewById(R.id.gray_line_divider_5).setVisibility(View.GONE);
		view.findViewById(R.id.theme_layout).setVisibility(View.GONE);
		view.findViewById(R.id.subject).setVisibility(View.GONE);
		view.findViewById(R.id.subject_label).setVisibility(View.GONE);
        debugInfoCheckBox = (CheckBox) view.findViewById(R.id.checkbox_attach_debug_information);
        debugInfoCheckBox.setVisibility(View.VISIBLE);

		EditText editText = (EditText) view.findViewById(R.id.mailbox_create_new_body);
		// Stored before it is shown so the validator later compares the edited text with exactly
		// this string.
		initialBody = buildInitialBody();
		editText.setText(initialBody);
        return view;
    }

	private UserDataValidator.Result validateBody() {
		FeedbackBodyValidator validator = new FeedbackBodyValidator(initialBody);
		return validator.getValidationResult(bodyField.getText().toString());
	}

	@Override
	protected List<UserDataValidator.Result> getSendValidationResults() {
		List<UserDataValidator.Result> results = new ArrayList<>();
		results.add(validateBody());
		return results;
	}

	@Override
	protected void fillSendParams(SendMessagePersistParamsImpl builder) {
		// Cc and Bcc are forced to empty strings and the recipient comes from getFeedbackAddress,
		// whatever the hidden fields hold.
		builder.setTo(getFeedbackAddress());
		builder.setSubject(getSubject());
		builder.setMessageBodyPlain(getBodyText());
		builder.setCc("");
		builder.setBcc("");
		builder.setLogin(getLogin());
		builder.saveAttachmentsEditorState(getAttachmentsEditor().getState());
        builder.setSendMessageType(getSendMessageType());
	}

    @Override
    protected AttachmentsEditor getAttachmentsEditor() {
        // While a debug file is set, each call builds a new editor from the base one and adds the
        // file to that new instance.
        AttachmentsEditor attachmentsEditor = super.getAttachmentsEditor();
        if (debugInfoFile != null) {
            attachmentsEditor = new AttachmentsEditor(attachmentsEditor);
            attachmentsEditor.addAttachment(debugInfoFile);
        }
        return attachmentsEditor;
    }

    private String getFeedbackAddress() {
		Context context = getActivity();
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// A non-empty preference value overrides the built-in feedback address; a missing or empty
		// value falls back to the resource string.
		String address = preferences.getString("preference_feedback_account_override", "");
		return TextUtils.isEmpty(address) ? getString(R.string.feedback_email) : address;
	}
	
	private String getSubject() {
		// Produces a pipe-separated line: "App|Android <release>|<model>|<app name> <version>,
		// hotmail|" followed by the subject field text, which is empty while that field stays
		// hidden.
		return "App" + "|Android " + Build.VERSION.RELEASE + "|" + Build.MODEL + "|"
				+ getActivity().getResources().getString(R.string.about_dialog_app_name)
				+ " " + getActivity().getResources().getString(R.string.app_version)
				+ ", hotmail" + "|" + subjectField.getText().toString();
	}
	
	/**
	 * Builds the prefilled body: three blank lines for the user's text, then a header and one line
	 * each for OS, Play services version code, device, app version, logins, account count,
	 * network, language, country and time zone.
	 */
	private String buildInitialBody() {
		String header = "=====\n" + getString(R.string.feedback_please_text) + "=====\n";
		String osVersion = getString(R.string.feedback_os) + Build.VERSION.RELEASE + ", " + Build.DISPLAY + "\n";
		String gpsVersion = getString(R.string.google_play_services)
				+ ": " + GoogleApiAvailability.GOOGLE_PLAY_SERVICES_VERSION_CODE + "\n";
		String device = getString(R.string.feedback_device) + getDeviceName() + "\n";
		String app = getString(R.string.feedback_app)
				+ getActivity().getResources().getString(R.string.app_version) + ", hotmail\n";
		String accountForFeedback = getString(R.string.feedback_user) + getAccountLogins() + "\n";
		String accountCount = getString(R.string.feedback_accounts_count)
				+ dataManager.getAccounts().size() + "\n";
		String networkStatus = getString(R.string.feedback_net_status)
				+ FeedbackFragment.getNetworkStatus(getActivity().getApplicationContext()) + "\n";

		String language = getString(R.string.feedback_language);
		String country = getString(R.string.feedback_country);
		// getISO3Language and getISO3Country throw MissingResourceException when the locale has no
		// three-letter code; the catch then appends the locale's own string form instead.
		try {
			language += getResources().getConfiguration().locale.getISO3Language() + "\n";
			country += getResources().getConfiguration().locale.getISO3Country() + "\n";
		} catch (MissingResourceException e) {
			// no ISO3 codes available, fall back to the locale itself
			language += (getResources().getConfiguration().locale) + "\n";
			country += (getResources().getConfiguration().locale) + "\n";
		}
		
		// The short display name without daylight time comes first, followed by the zone ID.
		String timeZone = getString(R.string.time_zone)
				+ TimeZone.getDefault().getDisplayName(false, TimeZone.SHORT)
				+ " " + TimeZone.getDefault().getID() + "\n";
		
		// The leading "\n\n\n" is the prefix that isDraftEmpty checks for.
		return "\n\n\n"
				+ header
				+ osVersion
				+ gpsVersion
				+ device
				+ app
				+ accountForFeedback
				+ accountCount
				+ networkStatus
				+ language
				+ country
				+ timeZone;
	}
	
	/**
	 * Joins all account logins with ", ". Example: logins a and b give "a, b, ", and trimming the
	 * trailing separator leaves "a, b". No accounts give "".
	 */
	private String getAccountLogins() {
		StringBuilder stringBuilder = new StringBuilder();
		List<MailboxProfile> accounts = getAccounts();
		for (MailboxProfile profile : accounts) {
			stringBuilder.append(profile.getLogin()).append(", ");
		}
		stringBuilder = removeTrailingSeparator(stringBuilder);
		return stringBuilder.toString();
	}
	
	private static StringBuilder removeTrailingSeparator(StringBuilder sb) {
		int index = sb.lastIndexOf(", ");
		// Cuts from the last separator to the end. The builder is changed in place and returned;
		// with no separator it is returned unchanged.
		return index < 0 ? sb : sb.replace(index, sb.length(), "");
	}

	private List<MailboxProfile> getAccounts() {
		return dataManager.getAccounts();
	}
	
	/**
	 * Returns a readable connection type. Wi-Fi maps to a string resource, mobile returns the
	 * network subtype name, any other connected type maps to "unknown", and a null or disconnected
	 * network maps to "no connection".
	 */
	public static String getNetworkStatus(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo netInfo = cm.getActiveNetworkInfo();
		if (netInfo != null && netInfo.isConnectedOrConnecting()) {
			if (netInfo.getType() == ConnectivityManager.TYPE_WIFI) {
				return context.getString(R.string.feedback_wifi_connection);
			} else if (netInfo.getType() == ConnectivityManager.TYPE_MOBILE) {
				return netInfo.getSubtypeName();
			} else {
				return context.getString(R.string.feedback_unknown_connection);
			}
		} else {
			return context.getString(R.string.feedback_no_connection);
		}
	}
	
	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		// Avoids repeating the brand when the model already begins with it. The check is
		// case-sensitive.
		if (model.startsWith(manufacturer)) {
			return model;
		} else {
			return manufacturer + " " + model;
		}
	}

    @Override
    public boolean isDraftEmpty() {
        // Counts as empty only when there are no attachments, the subject is empty and the body
        // still begins with the three-newline prefix that buildInitialBody puts in front.
        return getAttachmentsEditor().isEmpty() && bodyField.getText().toString().startsWith("\n\n\n") &&
                subjectField.getText().toString().length() == 0;
    }

    @Override
    public void showSaveDraftDialog() {
        // The dialog is shown through ActivityRunner instead of directly on the fragment manager.
        ActivityRunner.with(getActivity()).then(new Runnable() {
            @Override
            public void run() {
                FeedbackClosingDialog dialog = new FeedbackClosingDialog();
                dialog.show(getFragmentManager(), "feedback_closing_dialog");
            }
        }).start();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // The attach item is added before the superclass adds its own menu items.
        addAttachMenuItem(menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    private void addAttachMenuItem(Menu menu) {
        // Uses R.id.action_add_attach, which onOptionsItemSelected routes to the file picker.
        MenuItem actionAttach = menu.add(0, R.id.action_add_attach, 0, R.string.action_attach_add);
        actionAttach.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        actionAttach.setIcon(R.drawable.ic_action_attach);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.action_add_attach:
                openFilePicker();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    @Analytics
    protected void sendMessage() {
        // With the box ticked, sending does not happen here: CollectDebugInfoEvent.onComplete
        // calls sendWithDebugInfo later, and only if collection succeeds. Otherwise the message is
        // sent at once without a debug file.
        if (debugInfoCheckBox != null && debugInfoCheckBox.isChecked()) {
            runAccessEvent(new CollectDebugInfoEvent(this));
        } else {
            sendWithDebugInfo(null);
        }
        // The analytics event is recorded only while the fragment is attached to an activity, and
        // it is recorded whether or not debug collection later succeeds.
        ContextWrapper analyticsContext = isAdded() ? getActivity() : new NullAnalyticsContext();
        Map<String, String> metaInfo = new LinkedHashMap<>();
        metaInfo.put("Action", "Send");
        if (!(analyticsContext instanceof NullAnalyticsContext)) {
            AnalyticsTracker.from(analyticsContext).trackEvent(
                    "Feedback_Action", metaInfo);
        }
    }

    /**
     * Shows the collection progress dialog bound to the running command. The tag must match the
     * one refreshAttachmentsView looks up. commitAllowingStateLoss keeps the commit from throwing
     * if the activity state was already saved.
     */
    void showScaleProgress(ScaleRequest request) {
        CollectDebugInfoDialog dialog = CollectDebugInfoDialog.create(getActivity());
        dialog.setScaleRequest(request);
        dialog.setTargetFragment(this, RequestCode.COLLECT_DEBUG_INFO.id());
        getFragmentManager().beginTransaction()
                .add(dialog, "collecting_debug_info")
                .commitAllowingStateLoss();
    }

    /**
     * Dismisses the progress dialog found by its tag, if it is still present.
     */
    void refreshAttachmentsView() {
        Fragment collectDebugInfoDialog = getFragmentManager().findFragmentByTag("collecting_debug_info");
        if (collectDebugInfoDialog != null) {
            ((CollectDebugInfoDialog) collectDebugInfoDialog).dismissAllowingStateLoss();
        }
    }

    private void sendWithDebugInfo(File file) {
        // Set before super.sendMessage() because getAttachmentsEditor and onSent read this field.
        // A null clears any file left from an earlier send.
        debugInfoFile = file;
        super.sendMessage();
    }

    @Override
    protected void onSent(SendMessageParams params) {
        super.onSent(params);
        if (debugInfoFile != null) {
            // After a successful send, the debug file is passed to AddAttachmentsCommand with no
            // callback.
            dataManager.executeCommand(new AddAttachmentsCommand(Collections.singletonList(debugInfoFile)), null);
        }
    }

    /**
     * Carries the debug collection through the access-event mechanism. access starts the command
     * and shows progress, and onComplete sends the message and closes the dialog.
     */
    public static class CollectDebugInfoEvent extends FragmentAccessEvent<FeedbackFragment> {
        private static final long serialVersionUID = -5773375673802394317L;

        protected CollectDebugInfoEvent(FeedbackFragment target) {
            super(target);
        }

        @Override
        public void access(AccessProcessor accessCallBackHolder) throws AccessibilityException {
            Context context = getFragmentOrThrow().getContext();
            CollectDebugInfoCommand collectDebugInfoCommand = new CollectDebugInfoCommand(context);
            // This event is passed as the command's listener, so onComplete receives the finished
            // command. The returned future also serves as the scale request that drives the
            // progress dialog.
            ObservableFuture<?> liveData = getDataManagerOrThrow().executeCommand(collectDebugInfoCommand, this);
            getFragmentOrThrow().showScaleProgress(liveData);
        }

        @Override
        public void onComplete(@NonNull FeedbackFragment feedbackFragment, Command root) {
            super.onComplete(feedbackFragment, root);
            // The message is sent only when the command was not cancelled and returned
            // CommandStatus.OK, whose data is cast to File. On cancel or failure nothing is sent.
            if (!root.isCancelled() && root.getResult() instanceof CommandStatus.OK) {
                feedbackFragment.sendWithDebugInfo((File) ((CommandStatus) root.getResult()).getData());
            }
            // Runs in every case, so the progress dialog closes even when no message was sent.
            feedbackFragment.refreshAttachmentsView();
        }
    }
}
