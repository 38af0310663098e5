/*
 * Supplies the two SharingHelper variants. The mail-to-myself one first lets the default
 * parseIntent read the shared intent, then copies that result into a new builder with the current
 * account's login as recipient. Subject, body, attachments and any parsing error carry over.
 */
package ru.pelraro.share.helpers;

import android.content.Context;
import android.content.Intent;

import ru.pelraro.data.entities.MailboxProfile;
import ru.pelraro.logic.content.impl.CommonDataManager;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.share.SharingHelper;

/**
 * The readers of shared content: the default one, and the one of "mail to myself", which also
 * addresses the mail to the current account.
 */
public final class SharingHelperFactory {

    private SharingHelperFactory() {
    }

    public static SharingHelper createDefault(Context context) {
        return new SharingHelper(context);
    }

    public static SharingHelper createForMailToMyself(Context context) {
        return new SharingHelper(context) {
            @Override
            public NewMailParameters parseIntent(Intent intent) {
                NewMailParameters parameters = super.parseIntent(intent);
                MailboxProfile profile = CommonDataManager.from(getContext()).getMailboxContext().getProfile();
                // A fresh builder drops whatever recipients the shared intent named. Only the
                // account's login is set, or null when no profile is loaded.
                NewMailParameters.Builder builder = new NewMailParameters.Builder()
                        .setTo(profile == null ? null : profile.getLogin())
                        .setSubject(parameters.getSubject()).setText(parameters.getBody())
                        .addAttachments(parameters.getAttachments());
                // Copied over so the caller still learns the shared intent failed to parse, even
                // though a recipient was filled in.
                if (parameters.getParsingException() != null) {
                    builder.setParsingException(parameters.getParsingException());
                }
                return builder.build();
            }
        };
    }
}
