package ru.pelraro.fragments.mailbox.newmail;

import park.hotm.email.app.R;

import ru.pelraro.registration.validator.UserDataValidator;

/**
 * Attachments that travel with the mail may not exceed the server's limit of 25 MB
 * (26,214,400 bytes, the budget the compose screen's upload split uses).
 */
public class AttachmentsSizeValidator extends UserDataValidator<Long> {
    static final long MAX_SIZE = 26214400L;

    @Override
    public Result getValidationResult(Long size) {
        return size != null && size > MAX_SIZE ? new ResStrResult(R.string.attachments_too_big) : new OkResult();
    }
}
