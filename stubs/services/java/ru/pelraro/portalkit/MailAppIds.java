/*
 * MailAppIds: part of the portal kit stand-in (see ru.pelraro.portal.app.adapter.PortalAppInfo).
 * Its members stand in a Companion, as the kit's Kotlin callers reach them.
 */
package ru.pelraro.portalkit;

public class MailAppIds {

    public static final Companion Companion = new Companion();

    public static final class Companion {

        /** The portal's id of the mail app itself. */
        public String getMailAppId() {
            return "mail";
        }
    }
}
