/*
 * Accepts a feedback body only when it has non-blank text that differs from the prefilled body,
 * ignoring case and surrounding whitespace.
 */
package ru.pelraro.fragments.mailbox.newmail;

import android.text.TextUtils;

import park.hotm.email.app.R;

import ru.pelraro.registration.validator.UserDataValidator;

public class FeedbackBodyValidator extends UserDataValidator<String> {

    private final String initialBody;

    public FeedbackBodyValidator(String initialBody) {
        this.initialBody = initialBody;
    }

    @Override
    public Result getValidationResult(String body) {
        // Example: with a prefilled body of "Hi", a body of " hi " is equal after lowercasing and
        // trimming, so the no-message error is returned.
        return !TextUtils.isEmpty(body) && body.trim().length() != 0 && !body.toLowerCase().trim().equals(initialBody.toLowerCase().trim()) ?
                new OkResult() : new ResStrResult(R.string.feedback_no_message_text_msg);
    }
}
