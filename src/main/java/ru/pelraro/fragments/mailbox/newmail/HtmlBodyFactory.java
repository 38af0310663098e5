/*
 * Builds the HTML body of an outgoing message for each compose mode, with one enum constant per
 * mode. Each constant holds a HeaderFactory and overrides getBodyHtml. Most constants start from
 * getNewBodyHtml: the user's plain text converted to HTML, with the first-line indent removed and
 * the signature wrapped. Depending on the mode, they then append a quoted header plus blockquote,
 * the raw original HTML, or attachment metadata. get(name) maps a stored mode name back to a
 * constant and falls back to STUB, whose getBodyHtml throws.
 */
package ru.pelraro.fragments.mailbox.newmail;

import android.content.Context;
import android.support.annotation.NonNull;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import park.hotm.email.app.R;

import ru.pelraro.ui.fragments.settings.BaseSettingsActivity;
import ru.pelraro.mailbox.content.HtmlFormatter;
import ru.pelraro.data.entities.MailMessageContent;
import ru.pelraro.utils.Locator;

public enum HtmlBodyFactory {
    NEW_MAIL_FRAGMENT(HeaderFactory.DEFAULT) {
        @Override
        public String getBodyHtml(Context context, BodyPlain bodyPlain, String currentAccount, Locale locale, MessageContent MessageContentEntity, AttachMetadata attachMetadata) {
            return getNewBodyHtml(context, bodyPlain , currentAccount, locale);
        }

    },
    FILLED_WITH_WEBVIEW_MAIL_FRAGMENT_DELETE(HeaderFactory.DEFAULT) {
        @Override
        public String getBodyHtml(Context context, BodyPlain bodyPlain, String currentAccount, Locale locale, MessageContent MessageContentEntity, AttachMetadata attachMetadata) {
            return getNewBodyHtml(context, bodyPlain, currentAccount, locale);
        }
    },
    FILLED_WITH_WEBVIEW_MAIL_FRAGMENT_EXISTING_FORWARD(HeaderFactory.FORWARD) {
        @Override
        public String getBodyHtml(Context context, BodyPlain bodyPlain, String currentAccount, Locale locale, MessageContent MessageContentEntity, AttachMetadata attachMetadata) {
            String newBodyHtml = getNewBodyHtml(context, bodyPlain, currentAccount, locale);
            // Appends the forward header and the original message in a styled blockquote.
            String replyBody = getWebViewBody(MessageContentEntity, context) ;

            // AttachMetadata.toString returns its raw value, so the string concatenation inserts
            // the attachment text directly.
            return  newBodyHtml + replyBody + attachMetadata;
        }

        @Override
        protected String toEditableBody(Context context, MessageContent MessageContentEntity, String currentAccount, AttachMetadata attachMetadata) {
            // Plain-text form of the forward: the account value, blank lines, a header built with
            // false where the HTML path passes true, the original plain body and then the
            // attachment text.
            StringBuilder body = new StringBuilder(currentAccount).append("\n\n\n");

            body.append(getHeaderFactory().createHeader(context, false, MessageContentEntity))
                    .append("\n\n\n")
                    .append(MessageContentEntity.getBodyPlain())
                    .append("\n\n")
                    .append(attachMetadata);

            return body.toString();
        }


        @Override
        public String getAttachMetadata(Context context, MailMessageContent MessageContentEntity) {
            AttachInfo fullAttachInfo = getFullAttachInfo(MessageContentEntity, context);
            return  fullAttachInfo.toString();
        }

        // Lists the original attachments with names and sizes, separated by <br> line breaks for
        // HTML.
        public AttachInfo getFullAttachInfo(MailMessageContent messageInfo, Context context) {
           return AttachInfo.of(context, messageInfo)
                    .withSeparator("<br>")
                    .withNames()
                    .withSizes()
                    .build();


        }

    },
    FILLED_WITH_WEBVIEW_MAIL_FRAGMENT_EXISTING_REPLY(HeaderFactory.REPLY) {
        @Override
        public String getBodyHtml(Context context, BodyPlain bodyPlain, String currentAccount,
                                  Locale locale, MessageContent MessageContentEntity, AttachMetadata
                                          attachMetadata) {
            String newBodyHtml = getNewBodyHtml(context, bodyPlain, currentAccount, locale);
            // Same header and blockquote as forwarding, but without attachment metadata.
            String replyBody = getWebViewBody(MessageContentEntity, context, getHeaderFactory());
            return  newBodyHtml + replyBody;
        }

        @Override
        protected String toEditableBody(Context context, MessageContent
                MessageContentEntity, String currentAccount, AttachMetadata attachMetadata) {
            // Like the forward form but without attachment text and with two newlines instead of
            // three after the header.
            StringBuilder body = new StringBuilder(currentAccount).append("\n\n\n");
            body.append(getHeaderFactory().createHeader(context, false, MessageContentEntity))
                    .append("\n\n")
                    .append(MessageContentEntity.getBodyPlain());
            return body.toString();
        }
    },
    FILLED_WITH_WEBVIEW_MAIL_FRAGMENT_EXISTING_REDIRECT(HeaderFactory.REDIRECT) {
        @Override
        public String getBodyHtml(Context context, BodyPlain bodyPlain, String currentAccount, Locale locale, MessageContent MessageContentEntity, AttachMetadata attachMetadata) {
            // A redirect appends the original HTML as is, with no header or blockquote.
            return getNewBodyHtml(context, bodyPlain, currentAccount, locale)
                    + MessageContentEntity.getBodyHTML();
        }
    },
    FILLED_WITH_WEBVIEW_MAIL_FRAGMENT_EDIT_DEFAULT(HeaderFactory.DEFAULT) {
        @Override
        public String getBodyHtml(Context context, BodyPlain bodyPlain, String currentAccount, Locale locale, MessageContent MessageContentEntity, AttachMetadata attachMetadata) {
            HtmlFormatter htmlFormatter = Locator.from(context).locate(HtmlFormatter.class);
            // Editing converts the text only; no signature wrapping or quoted content is added.
            return htmlFormatter.deleteIndentInFirstLine(htmlFormatter.toHtml(bodyPlain), locale);
        }
    },
    FILLED_WITH_WEBVIEW_MAIL_FRAGMENT_EDIT_REPLY(HeaderFactory.DEFAULT) {
        @Override
        public String getBodyHtml(Context context, BodyPlain bodyPlain, String currentAccount, Locale locale, MessageContent MessageContentEntity, AttachMetadata attachMetadata) {
            // Converts the edited text, wraps a detected signature, then adds the quoted original
            // through the formatter's addBlockquote.
            String body = getEditBodyWithBlockquote(context, bodyPlain, locale);
            HtmlFormatter formatter = Locator.from(context).locate(HtmlFormatter.class);
            String subscription = getSubscription(bodyPlain);
            if (subscription != null) {
                body = formatter.wrapSubscription(body, isDefaultSubscription(subscription, context, currentAccount));
            }
            return formatter.addBlockquote(body, MessageContentEntity);
        }

        protected String getEditBodyWithBlockquote(Context context, BodyPlain bodyPlain, Locale locale) {
            HtmlFormatter htmlFormatter = Locator.from(context).locate(HtmlFormatter.class);
            return htmlFormatter.deleteIndentInFirstLine(htmlFormatter.toHtml(bodyPlain), locale);
        }
    },
    /**
     * Returned by get for unknown names. Its header factory is null and getBodyHtml always throws,
     * with the arguments in the message.
     */
    STUB(null) {
        @Override
        public String getBodyHtml(Context context, BodyPlain bodyPlain, String currentAccount, Locale locale, MessageContent MessageContentEntity, AttachMetadata attachMetadata) {
            throw new UnsupportedOperationException("don't implement here. Data = bodyPlain : " + bodyPlain
                    + "currentAccount : " + currentAccount
                    + "MessageContentEntity : " + MessageContentEntity
                    + "AttachMetadata : " + attachMetadata);
        }
    };


    /**
     * Header style for quoted content; null only for STUB.
     */
    private final HeaderFactory mHeaderFactory;


    /**
     * Wraps the plain body text as its own type, separate from other string arguments; toString
     * returns the raw value.
     */
    public static class BodyPlain extends ValueHolder<String> {

        private BodyPlain(String value) {
            super(value);
        }

        public static BodyPlain create(String value) {
            return new BodyPlain(value);
        }


        public static BodyPlain createEmpty() {
            return create("");
        }

        @Override
        public String toString() {
            return  getValue();
        }
    }


    /**
     * Wraps attachment description text; the empty form holds "".
     */
    public static class AttachMetadata extends ValueHolder<String> {

        private AttachMetadata(String value) {
            super(value);
        }

        public static AttachMetadata create(String value) {
            return new AttachMetadata(value);
        }


        public static AttachMetadata createEmpty() {
            return create("");
        }

        @Override
        public String toString() {
            return getValue();
        }

        public static AttachMetadata createFromInfo(AttachInfo attachInfo) {
            return create(attachInfo.toString());
        }
    }


    /**
     * Holds one immutable value for the typed wrappers above.
     */
    private static   abstract class ValueHolder<T> {
        private final T value;

        public ValueHolder(T value) {
            this.value = value;
        }

        public T getValue() {
            return value;
        }
    }


    HtmlBodyFactory(HeaderFactory headerFactory) {
        mHeaderFactory = headerFactory;
    }

    public HeaderFactory getHeaderFactory() {
        return mHeaderFactory;
    }

    public abstract String getBodyHtml(Context context, BodyPlain bodyPlain, String currentAccount, Locale clocale, MessageContent MessageContentEntity, AttachMetadata attachMetadata);

    /**
     * Shared first step of most modes. It converts the plain text to HTML, removes the first-line
     * indent for the locale and, when a signature is found, wraps it and tells the formatter
     * whether it is a default one.
     */
    protected final String getNewBodyHtml(Context context, BodyPlain bodyPlain, String currentAccount, Locale locale) {

        HtmlFormatter htmlFormatter = getFormatter(context);
        String body = htmlFormatter.deleteIndentInFirstLine(htmlFormatter.toHtml(bodyPlain), locale);
        String subscription = getSubscription(bodyPlain);
       return subscription != null ?
                htmlFormatter.wrapSubscription(body, isDefaultSubscription(subscription, context, currentAccount)) : body;
    }

    /**
     * Returns the text after the last "\n\n--\n" delimiter, or null when there is none. Example:
     * "Hi\n\n--\nBob" finds the delimiter at index 2, so the signature starts at 2 + 5 = 7 and is
     * "Bob". A delimiter at the very end gives "".
     */
    public static String getSubscription(BodyPlain mailItem) {
        String fullText = mailItem.getValue();
        int i = fullText.lastIndexOf("\n\n--\n");
        return (i > -1 && ("\n\n--\n".length() + i) <= fullText.length())
                ? fullText.substring("\n\n--\n".length() + i)
                : null;
    }

    protected HtmlFormatter getFormatter(Context context) {
        return Locator.from(context).locate(HtmlFormatter.class);
    }

    /**
     * Only the forward mode overrides this; all other modes have no attachment metadata.
     */
    public String getAttachMetadata(Context context, MailMessageContent MessageContentEntity) {
        return "";
    }


    /**
     * A signature is default when it equals the global default signature or the signature set for
     * this account.
     */
    protected boolean isDefaultSubscription(String subscription, Context context, String currentAccount) {
        return subscription != null &&
                (subscription.equals(BaseSettingsActivity.getDefaultSignature(context)) ||
                        subscription.equals(BaseSettingsActivity.getSignature(context, currentAccount)));
    }

    /**
     * By default the editable body is just the account value; forward and reply add the quoted
     * content.
     */
    protected String toEditableBody(Context context, MessageContent MessageContentEntity, String currentAccount, AttachMetadata attachMetadata) {
        return  currentAccount;
    }

    public static HtmlBodyFactory get(String name) {

        for (HtmlBodyFactory bodyFactory : values()) {
            // Matching ignores case. A null name never matches, so it also yields STUB.
            if (bodyFactory.name().equalsIgnoreCase(name)) {
                return bodyFactory;
           }
        }
        return  STUB;

    }

    /**
     * Quoted block: the HTML header from the given factory, two line breaks, then the original
     * body in a blockquote.
     */
    public static String getWebViewBody(MessageContent MessageContentEntity, Context context, HeaderFactory headerFactory) {

        String messageBody = buildBlockquoteHtml(MessageContentEntity, context);
        return buildHeaderHtml(context, MessageContentEntity, headerFactory) + messageBody;
    }

    public final String getWebViewBody(MessageContent MessageContentEntity, Context context) {

        return getWebViewBody(MessageContentEntity, context, getHeaderFactory());
    }


    /**
     * Metadata built from AttachInfo for a context with no message.
     */
    public static AttachMetadata emptyAttachMetadata(Context context) {
        return  AttachMetadata.createFromInfo(AttachInfo.of(context));

    }

    private static String buildBlockquoteHtml(MessageContent MessageContentEntity, Context context) {
        Map<String, String> blockquoteParams = new HashMap<>();
        // The cite attribute holds the quoted message's id.
        blockquoteParams.put("cite", MessageContentEntity.getId());
        String style = "border-left:1px solid ";
        // Masking with 0xFFFFFF drops the alpha byte, and %06X pads to six hex digits. Example:
        // color 0xFF3366CC becomes "#3366CC".
        style += String.format("#%06X", 0xFFFFFF & context.getResources().getColor(R.color.blockquote_line));
        style += "; margin:0px 0px 0px 10px; padding:0px 0px 0px 10px;";
        blockquoteParams.put("style", style);
        HtmlFormatter formatter = new HtmlFormatter(new HtmlFormatter.FormatterParams(context));
        return formatter.wrapBlockquote(MessageContentEntity.getBodyHTML(), blockquoteParams);
    }

    @NonNull
    private static String buildHeaderHtml(Context context, MessageContent MessageContentEntity, HeaderFactory headerFactory) {
        // true is passed for the HTML header, and two <br> tags separate it from the blockquote
        // that follows.
        return headerFactory.createHeader(context, true, MessageContentEntity) + "<br><br>";
    }
}
