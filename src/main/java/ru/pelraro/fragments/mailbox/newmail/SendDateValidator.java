/*
 * Returns an error result or OkResult by comparing the date with the clock at the moment of
 * validation.
 */
package ru.pelraro.fragments.mailbox.newmail;

import android.content.Context;

import park.hotm.email.app.R;

import ru.pelraro.registration.validator.UserDataValidator;

/**
 * A scheduled send date (ms) must lie in the future.
 */
public class SendDateValidator extends UserDataValidator<Long> {
    private final Context context;

    public SendDateValidator(Context context) {
        this.context = context;
    }

    @Override
    public Result getValidationResult(Long sendDate) {
        // Null fails, and so does a date equal to now: it must be at least 1 ms later.
        return sendDate == null || sendDate <= System.currentTimeMillis()
                ? new ResStrResult(R.string.schedule_send_date_error) : new OkResult();
    }
}
