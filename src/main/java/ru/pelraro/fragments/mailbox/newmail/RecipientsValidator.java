package ru.pelraro.fragments.mailbox.newmail;

import park.hotm.email.app.R;

import ru.pelraro.registration.validator.UserDataValidator;

/**
 * A mail needs at least one recipient in To, Cc or Bcc.
 */
public class RecipientsValidator extends UserDataValidator<RecipientLists> {

    @Override
    public Result getValidationResult(RecipientLists recipients) {
        return recipients.isEmpty() ? new ResStrResult(R.string.new_mail_no_recipients) : new OkResult();
    }
}
