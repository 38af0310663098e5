/*
 * Validates the To, Cc and Bcc lists of a message being composed. Each list is filtered down to
 * the addresses whose email fails the shared email pattern, and the number of lists that came back
 * clean picks the error message.
 */
package ru.pelraro.fragments.mailbox.newmail;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

import park.hotm.email.app.R;

import ru.pelraro.auth.Authenticator;
import ru.pelraro.registration.validator.UserDataValidator;

public class EmailAddressesValidator extends UserDataValidator<EmailAddressGroup> {

    @Override
    public Result getValidationResult(EmailAddressGroup emailAddressGroup) {
        final List<ru.pelraro.utils.address.AddressItem> errTo = getErrorTokens(emailAddressGroup.getTo());
        final List<ru.pelraro.utils.address.AddressItem> errCc = getErrorTokens(emailAddressGroup.getCc());
        final List<ru.pelraro.utils.address.AddressItem> errBcc = getErrorTokens(emailAddressGroup.getBcc());
        // Counts the fields with no bad addresses. 3 means all fields are valid; 2 means exactly
        // one field has errors and gets a field-specific message; 0 or 1 means several fields have
        // errors. Example: To has one bad address and Cc and Bcc have none, so the count is 2 and
        // the single-address To error is returned.
        switch (countEmptyLists(errTo, errCc, errBcc)) {
            case 0:
            case 1: return new ResStrResult(R.string.new_mail_field_many_error_multiple);
            case 2:
                if (!errTo.isEmpty()) {
                    return new ResStrResult(errTo.size() == 1 ? R.string.new_mail_field_to_error_single : R.string.new_mail_field_to_error_multiple);
                } else if (!errCc.isEmpty()) {
                    return new ResStrResult(errCc.size() == 1 ? R.string.new_mail_field_cc_error_single : R.string.new_mail_field_cc_error_multiple);
                } else if (!errBcc.isEmpty()) {
                    return new ResStrResult(errBcc.size() == 1 ? R.string.new_mail_field_bcc_error_single : R.string.new_mail_field_bcc_error_multiple);
                }
            default:
                return new OkResult();
        }
    }

    private int countEmptyLists(List ... lists) {
        int count = 0;
        for(List list: lists) {
            if (list.isEmpty()) {
                count++;
            }
        }
        return count;
    }

    /**
     * Returns the items whose email fails validation, in input order. An empty input gives an
     * empty list.
     */
    public static List<ru.pelraro.utils.address.AddressItem> getErrorTokens(List<ru.pelraro.utils.address.AddressItem> items) {
        List<ru.pelraro.utils.address.AddressItem> errTokens = new ArrayList<>();
        for (ru.pelraro.utils.address.AddressItem item : items) {
            if (!isEmailValid(item.getEmail())) {
                errTokens.add(item);
            }
        }
        return errTokens;
    }

    public static boolean isEmailValid(String email) {
        Matcher m = Authenticator.EmailPatterns.EMAIL.matcher(email);
        // matches() requires the whole string to fit the pattern, not just a part of it.
        return m.matches();
    }
}
