package ru.pelraro.logic.content;

import android.content.Context;

import ru.pelraro.data.entities.MailboxProfile;
import ru.pelraro.utils.ConnectivityUtils;

/**
 * A feature that is on or off for a mailbox context, checked with parameters of type P.
 */
public abstract class MailFeature<P> {

    /**
     * Preloading the navigation of an account: needs a profile and a connection (checked with the
     * first Context given).
     */
    public static final MailFeature<Context> NAVIGATION_PRELOAD = new MailFeature<Context>() {
        @Override
        protected boolean isEnabledFor(MailboxProfile profile, Context... params) {
            return params.length > 0 && ConnectivityUtils.isConnected(params[0]);
        }
    };

    /**
     * Loading mails the alternative way: for profiles whose transport is not the default one.
     */
    public static final MailFeature<Context> ALTERNATIVE_LOADING = new MailFeature<Context>() {
        @Override
        protected boolean isEnabledFor(MailboxProfile profile, Context... params) {
            return profile.getTransportType() != MailboxProfile.DEFAULT_TRANSPORT_TYPE;
        }
    };

    /**
     * Sending a mail at a chosen time: the mail service keeps it until then.
     */
    public static final MailFeature<Context> SCHEDULE_SEND = new MailFeature<Context>() {
        @Override
        protected boolean isEnabledFor(MailboxProfile profile, Context... params) {
            return true;
        }
    };

    /**
     * Sending large files as cloud links: there is no cloud storage behind the mail service here.
     */
    public static final MailFeature<Context> CLOUD_UPLOAD = new MailFeature<Context>() {
        @Override
        protected boolean isEnabledFor(MailboxProfile profile, Context... params) {
            return false;
        }
    };

    /**
     * Saving attachments to the account's cloud storage: off, as no cloud storage service is
     * reachable from this program.
     */
    public static final MailFeature<Void> SAVE_TO_CLOUD = new MailFeature<Void>() {
        @Override
        protected boolean isEnabledFor(MailboxProfile profile, Void... params) {
            return false;
        }
    };

    /**
     * Keeping sent mails in the sent folder of the server: for profiles served over IMAP.
     */
    public static final MailFeature<Void> IMAP_SAVE_SENT = new MailFeature<Void>() {
        @Override
        protected boolean isEnabledFor(MailboxProfile profile, Void... params) {
            return profile.getTransportType() == MailboxProfile.TransportType.IMAP;
        }
    };

    /**
     * Sending a received mail on unchanged (redirect): for profiles served by the mail service.
     */
    public static final MailFeature<Void> REDIRECT_MAIL = new MailFeature<Void>() {
        @Override
        protected boolean isEnabledFor(MailboxProfile profile, Void... params) {
            return profile.getTransportType() == MailboxProfile.DEFAULT_TRANSPORT_TYPE;
        }
    };

    /**
     * Suggested replies under a mail: for profiles served by the mail service.
     */
    public static final MailFeature<Context> SMART_REPLY = new MailFeature<Context>() {
        @Override
        protected boolean isEnabledFor(MailboxProfile profile, Context... params) {
            return profile.getTransportType() == MailboxProfile.DEFAULT_TRANSPORT_TYPE;
        }
    };

    /**
     * Unsubscribing from a mailing through the mail service: for profiles served by it.
     */
    public static final MailFeature<Context> UNSUBSCRIBE_MAIL = new MailFeature<Context>() {
        @Override
        protected boolean isEnabledFor(MailboxProfile profile, Context... params) {
            return profile.getTransportType() == MailboxProfile.DEFAULT_TRANSPORT_TYPE;
        }
    };

    /**
     * Loading a mail's body with no base address (pages then reach no relative resources): off,
     * the body gets the mail service's web address as its base.
     */
    public static final MailFeature<Void> NULL_WEBVIEW_BASE_URL = new MailFeature<Void>() {
        @Override
        protected boolean isEnabledFor(MailboxProfile profile, Void... params) {
            return false;
        }
    };

    /**
     * Off without a profile.
     */
    public boolean isEnabled(MailboxContext context, P... params) {
        MailboxProfile profile = context.getProfile();
        return profile != null && isEnabledFor(profile, params);
    }

    protected abstract boolean isEnabledFor(MailboxProfile profile, P... params);
}
