/*
 * Builds the compose screen for redirecting an existing message on top of BaseNewMailFragment.
 * createView hides the reply buttons, body area, copy and blind-copy rows, two dividers and the
 * attach button, and it disables the subject, photo and signature controls. It also shows a gray
 * overlay whose top tracks a divider on every draw pass. initViews empties all three recipient
 * arrays and hides the body field, while fillBody writes nothing. The body factory getters both
 * return the redirect factory, and sending reports the REDIRECT type with the message id taken
 * from the parameters.
 */
package ru.pelraro.fragments.mailbox.newmail;

import android.graphics.Rect;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.util.ArrayList;

import park.hotm.email.app.R;
import ru.pelraro.fragments.adapter.AttachMoneyAdapter;
import ru.pelraro.fragments.adapter.AttachmentsAdapter;
import ru.pelraro.mailbox.cmd.database.SelectMailContent;
import ru.pelraro.mailbox.cmd.sendmessage.SendMessageType;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.utils.address.AddressItem;

public class RedirectMailFragment extends BaseNewMailFragment
{

	/**
	 * Overlay made visible in createView; its top is moved to the divider's offset before each
	 * frame is drawn.
	 */
	private View grayOut;

	public static RedirectMailFragment newInstance(NewMailParameters params)
	{
		RedirectMailFragment fragment = new RedirectMailFragment();
		fragment.setArguments(createArguments(params, SelectMailContent.ContentType.HTML, SelectMailContent.ContentType.PLAIN_TEXT));
		return fragment;
	}

	@Override
	public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// super.createView must run first: the views looked up below, and fields such as
		// subjectField, come from the layout it sets up.
		final View view = super.createView(inflater, container, savedInstanceState);

		View buttons = view.findViewById(R.id.reply_buttons);
		buttons.setVisibility(View.GONE);

		View body = view.findViewById(R.id.mailbox_create_new_body);
		body.setVisibility(View.GONE);

		View cc = view.findViewById(R.id.copy);
		cc.setVisibility(View.GONE);

		View bcc = view.findViewById(R.id.blind_copy);
		bcc.setVisibility(View.GONE);

		View cbcc = view.findViewById(R.id.copy_blind_copy);
		cbcc.setVisibility(View.GONE);

		view.findViewById(R.id.gray_line_divider_1).setVisibility(View.GONE);
		view.findViewById(R.id.gray_line_divider_4).setVisibility(View.GONE);

		View boxAttaches = view.findViewById(R.id.add_attach_btn);
		boxAttaches.setVisibility(View.GONE);

		subjectField.setEnabled(false);

		handleActionNewMailPhoto().setEnabled(false);

		refreshSignature().setEnabled(false);

		final View divider = view.findViewById(R.id.gray_line_divider_5);
		grayOut = view.findViewById(R.id.gray_out);
		grayOut.setVisibility(View.VISIBLE);
		// keep the gray overlay aligned below the divider
		view.getViewTreeObserver().addOnPreDrawListener(
				new ViewTreeObserver.OnPreDrawListener()
				{
					@Override
					public boolean onPreDraw()
					{
						Rect r = new Rect();

						Rect viewReact = new Rect();
						view.getGlobalVisibleRect(viewReact);

						divider.getGlobalVisibleRect(r);
						// Both rectangles are in screen coordinates, so subtracting gives the
						// divider's offset inside the root view; e.g. root top 100 and divider top
						// 340 put the overlay top at 240.
						int top = r.top - viewReact.top;

						grayOut.setTop(top);

						// Returning true lets the frame draw; the listener is never removed, so it
						// realigns the overlay on every pre-draw pass.
						return true;
					}
				}
		);
		return view;
	}

	@Override
	FragmentState getFragmentState(Bundle arguments)
	{
		// Ignores the arguments and always reports OPENED.
		return FragmentState.OPENED;
	}

	@Override
	protected AttachMoneyAdapter createAttachmentsAdapter()
	{
		// The adapter starts with an empty list, and its click, long-click and remove callbacks
		// have empty bodies, so interacting with an attachment row triggers nothing here.
		return new AttachmentsAdapter(getActivity(), new ArrayList<>(), getLogin(), new AttachmentsAdapter.OnItemActionListener()
		{
			@Override
			public void onItemClick(int index)
			{

			}

			@Override
			public void onItemLongClick(int index)
			{

			}
		}, new AttachMoneyAdapter.AttachmentRemoveListener()
		{
			@Override
			public void onRemoveAttachment(int i)
			{

			}
		});
	}

	@Override
	public boolean isBodyEditable()
	{
		return true;
	}

	@Override
	protected boolean isSubjectEditable()
	{
		return false;
	}

	@Override
	protected void initViews()
	{
		super.initViews();
		setupHeader();

		// Runs after super.initViews, so whatever addresses it assigned to the three arrays are
		// replaced with empty ones.
		toAddresses = new AddressItem[0];
		ccAddresses = new AddressItem[0];
		bccAddresses = new AddressItem[0];

		bodyField.setVisibility(View.GONE);
	}

	@Override
	protected boolean hasOriginalMessage()
	{
		return true;
	}

	@Override
	public HtmlBodyFactory getHtmlBodyFactory()
	{
		// Delegates to createHtmlBodyFactory, so both getters yield the same redirect factory.
		return createHtmlBodyFactory();
	}

	/**
	 * Left empty so no text is written into the hidden body field.
	 */
	@Override
	protected void fillBody()
	{
		//nothing
	}

	@Override
	@NonNull
	protected HtmlBodyFactory createHtmlBodyFactory()
	{
		return HtmlBodyFactory.FILLED_WITH_WEBVIEW_MAIL_FRAGMENT_EXISTING_REDIRECT;
	}

	@Override
	protected SendMessageType getSendMessageType()
	{
		return SendMessageType.REDIRECT;
	}

	@Override
	protected String getMessageId()
	{
		// Id of the message being redirected, read from the parameters given to newInstance.
		return getParameters().getMailMessageId();
	}

}
