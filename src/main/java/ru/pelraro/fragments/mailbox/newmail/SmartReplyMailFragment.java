/*
 * Builds the reply compose screen, including replies started from a suggested smart reply.
 * newSmartReplyInstance stores SmartReplyFragmentParams in the arguments beside the base
 * parameters, and initViews copies any preset body from the stored NewMailParameters. Recipients
 * and CC depend on the host activity's "reply_all" intent extra together with
 * originalMessage.canReplyAll. On send, trackSend strips the default signature from the sent plain
 * body and compares the rest with the preset body to choose an analytics event. getSendMessageType
 * gives SMART_REPLY before REPLY_ALL or REPLY.
 */
package ru.pelraro.fragments.mailbox.newmail;

import android.content.Context;
import android.content.ContextWrapper;
import android.os.Bundle;
import android.support.annotation.NonNull;

import java.util.LinkedHashMap;
import java.util.Map;

import park.hotm.email.app.R;
import ru.pelraro.analytics.AnalyticsTracker;
import ru.pelraro.analytics.Analytics;
import ru.pelraro.analytics.NullAnalyticsContext;
import ru.pelraro.fragments.mailbox.SmartReplyFragmentParams;
import ru.pelraro.mailbox.addressbook.AddressBookEntry;
import ru.pelraro.mailbox.cmd.database.SelectMailContent;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageType;
import ru.pelraro.mailbox.content.SendMessageParams;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.util.SubjectFormatter;

public class SmartReplyMailFragment extends BaseNewMailFragment
{
	public static SmartReplyMailFragment newSmartReplyInstance(NewMailParameters params, SmartReplyFragmentParams replyParams)
	{
		SmartReplyMailFragment fragment = new SmartReplyMailFragment();
		Bundle arguments = createArguments(params, SelectMailContent.ContentType.HTML, SelectMailContent.ContentType.PLAIN_TEXT);
		// This key must match the one read by getSmartReplyParams.
		arguments.putSerializable("extra_smart_reply_params", replyParams);
		fragment.setArguments(arguments);
		return fragment;
	}

	@Override
	protected void focusBody()
	{
		bodyField.requestFocus();
		// Puts the cursor after the preset body text so the user continues typing at its end.
		bodyField.setSelection(body.length());
	}

	@Override
	public void setSubject(String subject)
	{
		// Routed through withDefaultSubject so the base fragment receives the formatted subject,
		// with the empty-subject string resource used when there is none.
		super.setSubject(withDefaultSubject(subject));
	}

	@Override
	protected String withDefaultSubject(String subject)
	{
		return new SubjectFormatter(subject).setEmptySubject(getString(R.string.mailbox_mailmessage_empty_subject)).format().build();
	}

	@Override
	protected void initViews()
	{
		super.initViews();
		Bundle arguments = getArguments();
		if (arguments != null)
		{
			// The same key is read again in trackSend; body is overwritten only when both the
			// parameters and their body are non-null, otherwise it keeps what super.initViews
			// left.
			NewMailParameters parameters = (NewMailParameters) arguments.getSerializable("extra_new_mail_params");
			if (parameters != null && parameters.getBody() != null)
			{
				body = parameters.getBody().toString();
			}
		}
	}

	@Override
	protected HtmlBodyFactory getEditBodyFactory()
	{
		return HtmlBodyFactory.FILLED_WITH_WEBVIEW_MAIL_FRAGMENT_EDIT_REPLY;
	}

	public void setBody(String text)
	{
		bodyField.setText(text);
	}

	@Override
	protected void fillBody()
	{
		// Builds the editable text from the original message and the current body text, with empty
		// attachment metadata.
		setBody(getHtmlBodyFactory().toEditableBody(getContext(), originalMessage, getBodyText(), HtmlBodyFactory.AttachMetadata.createEmpty()));
	}

	@Override
	protected void trackSend(SendMessageParams params)
	{
		Bundle arguments = getArguments();
		if(arguments != null)
		{
			SmartReplyFragmentParams smartReplyParams = getSmartReplyParams(arguments);
			// No smart reply means nothing is tracked; available but not launched from it logs
			// SentWithoutSmartReply with the viewed flag; launched from it compares the sent text
			// with the suggestion.
			if (hasSmartReply())
			{
				if (!smartReplyParams.isLaunchFromSmartReply())
				{
					trackSentWithoutSmartReply(smartReplyParams.beenViewedSmartReply());
				}
				else
				{
					NewMailParameters newMailParameters = (NewMailParameters) arguments.getSerializable("extra_new_mail_params");
					if (newMailParameters != null)
					{
						// remove signature from sent mail body
						String bodyWithSignature = params.getMessageBodyPlain();
						// String.replace drops every occurrence of the signature; e.g. preset
						// "Thanks!" sent as "Thanks!" plus the signature leaves "Thanks!", which
						// counts as an unedited smart reply.
						String bodyWithoutSignature = bodyWithSignature.replace(getDefaultSignature(), "");
						// Exact comparison, so any change, even whitespace, is tracked as an edit.
						if (newMailParameters.getBody().equals(bodyWithoutSignature))
						{
							trackSmartReplySent();
						}
						else
						{
							trackSmartReplySentWithEdit();
						}
					}
				}
			}
		}

	}

	@Analytics
	private void trackSentWithoutSmartReply(boolean beenViewedSmartReply)
	{
		// When the fragment is not attached, a NullAnalyticsContext stands in, and the instanceof
		// check below skips the event, so nothing is sent from a detached fragment.
		ContextWrapper context = isAdded() ? getActivity() : new NullAnalyticsContext();
		final Map<String, String> params = new LinkedHashMap<>();
		params.put("beenViewed", String.valueOf(beenViewedSmartReply));
		if (!(context instanceof NullAnalyticsContext))
			AnalyticsTracker.from(context).trackEvent("SentWithoutSmartReply_Action", params);
	}

	@Analytics
	private void trackSmartReplySent()
	{
		ContextWrapper context = isAdded() ? getActivity() : new NullAnalyticsContext();

		// This event carries an empty parameter map.
		final LinkedHashMap<String, String> params = new LinkedHashMap<>();
		if (!(context instanceof NullAnalyticsContext))
			AnalyticsTracker.from(context).trackEvent("SmartReplySent_Action", params);
	}

	@Analytics
	private void trackSmartReplySentWithEdit()
	{
		ContextWrapper context = isAdded() ? getActivity() : new NullAnalyticsContext();

		final LinkedHashMap<String, String> params = new LinkedHashMap<>();
		if (!(context instanceof NullAnalyticsContext))
			AnalyticsTracker.from(context).trackEvent("SmartReplySentWithEdit_Action", params);
	}


	@Override
	@NonNull
	protected HtmlBodyFactory createHtmlBodyFactory()
	{
		return HtmlBodyFactory.FILLED_WITH_WEBVIEW_MAIL_FRAGMENT_EXISTING_REPLY;
	}

	public static String buildReplyBody(Context context, MessageContent mailMessageContent, String signature)
	{
		// Produces the signature, three newlines, the reply header, two newlines and then the
		// original plain body, in that order.
		String signatureNotSplited = NewMailFragment.buildSignature(context, signature);

		final StringBuilder stringBuilder = new StringBuilder();
		final String header = HeaderFactory.REPLY.createHeader(context, false, mailMessageContent);

		return stringBuilder.append(signatureNotSplited).append("\n\n\n").append(header).append("\n\n").append(mailMessageContent.getBodyPlain()).toString();
	}

	@Override
	protected String getRecipients()
	{
		final String recipientsAddresses;
		final boolean replyAll = isReplyAll();
		// Reply-all needs both the message's permission and the intent extra; otherwise every
		// address book entry is pointed at the reply-to addresses, which are also returned.
		if (originalMessage.canReplyAll() && replyAll)
		{
			recipientsAddresses = originalMessage.getReplyAllTo();
		}
		else
		{
			for (AddressBookEntry addressBookEntry : getAddressBookEntries())
			{
				addressBookEntry.setAddresses(originalMessage.getReplyTo());
			}
			recipientsAddresses = originalMessage.getReplyTo();
		}
		return recipientsAddresses;
	}

	@Override
	protected String getCcAddresses()
	{
		// CC is filled only for reply-all and is an empty string otherwise.
		return isReplyAll() ? originalMessage.getReplyAllCC() : "";
	}

	private boolean isReplyAll()
	{
		// Reads the host activity's intent, so an activity must be attached; a missing extra
		// counts as false.
		return getActivity().getIntent().getBooleanExtra("reply_all", false);
	}

	@Override
	protected SendMessageType getSendMessageType()
	{
		// A smart reply takes precedence over reply-all.
		return hasSmartReply() ? SendMessageType.SMART_REPLY :
				isReplyAll() ? SendMessageType.REPLY_ALL : SendMessageType.REPLY;
	}

	private boolean hasSmartReply()
	{
		Bundle arguments = getArguments();
		if(arguments != null)
		{
			SmartReplyFragmentParams smartReplyParams = getSmartReplyParams(arguments);
			// Missing smart-reply params count as no smart reply.
			return smartReplyParams != null && smartReplyParams.hasSmartReply();
		}
		return false;
	}

	private SmartReplyFragmentParams getSmartReplyParams(Bundle arguments)
	{
		return (SmartReplyFragmentParams) arguments.getSerializable("extra_smart_reply_params");
	}

	@Override
	protected String getMessageId()
	{
		return getParameters().getMailMessageId();
	}

	@Override
	protected String formatBody(String originalBody, String oldSignature, String newSignature)
	{
		// When the signature changes, only the first line matching the old signature is replaced.
		return replaceFirstLineMatch(originalBody, oldSignature, newSignature);
	}

	@Override
	protected boolean hasOriginalMessage()
	{
		return true;
	}

}
