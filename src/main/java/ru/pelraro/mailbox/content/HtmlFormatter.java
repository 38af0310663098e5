package ru.pelraro.mailbox.content;

import android.content.Context;
import android.text.TextUtils;

import java.util.Locale;
import java.util.Map;

import ru.pelraro.fragments.mailbox.newmail.HtmlBodyFactory;
import ru.pelraro.fragments.mailbox.newmail.MessageContent;

/**
 * Turns the plain text of a mail being written into its HTML body: text escaped, lines broken
 * with <br>, the signature wrapped in its own block, and an original mail quoted in a
 * blockquote.
 */
public class HtmlFormatter {
    private final FormatterParams params;

    public HtmlFormatter(FormatterParams params) {
        this.params = params;
    }

    public static class FormatterParams {
        private final Context context;

        public FormatterParams(Context context) {
            this.context = context;
        }

        public Context getContext() {
            return context;
        }
    }

    public String toHtml(HtmlBodyFactory.BodyPlain bodyPlain) {
        return TextUtils.htmlEncode(bodyPlain.getValue()).replace("\n", "<br>");
    }

    /** Drops the line breaks the text starts with. */
    public String deleteIndentInFirstLine(String html, Locale locale) {
        String result = html;
        while (result.startsWith("<br>")) {
            result = result.substring("<br>".length());
        }
        return result;
    }

    /** Puts the signature (after the last "--" line) into its own block. */
    public String wrapSubscription(String html, boolean isDefault) {
        int at = html.lastIndexOf("<br><br>--<br>");
        if (at < 0) {
            return html;
        }
        return html.substring(0, at) + "<br><br><div class=\"" + (isDefault ? "signature default" : "signature")
                + "\">--<br>" + html.substring(at + "<br><br>--<br>".length()) + "</div>";
    }

    public String addBlockquote(String html, MessageContent original) {
        return html + "<br><blockquote cite=\"" + TextUtils.htmlEncode(original.getId()) + "\">" + original.getBodyHTML() + "</blockquote>";
    }

    public String wrapBlockquote(String html, Map<String, String> attributes) {
        StringBuilder out = new StringBuilder("<blockquote");
        for (Map.Entry<String, String> attribute : attributes.entrySet()) {
            out.append(' ').append(attribute.getKey()).append("=\"").append(TextUtils.htmlEncode(attribute.getValue())).append('"');
        }
        return out.append('>').append(html).append("</blockquote>").toString();
    }
}
