/*
 * Holds an original mail as six text fields read by index: 0 sender, 1 To, 2 Cc, 3 subject, 4
 * plain body, 5 HTML body, the order in which from builds them. from takes the fields the
 * parameters carry, or loads them from the mail store by id and account. Reply addresses are
 * derived on demand by parsing those fields and dropping the account and sender through others.
 */
package ru.pelraro.fragments.mailbox.newmail;

import android.content.Context;
import android.text.Html;
import android.text.TextUtils;

import java.sql.SQLException;

import java.util.ArrayList;
import java.util.List;

import ru.pelraro.data.entities.MailMessageContent;
import ru.pelraro.mailbox.content.MailContentProvider;
import ru.pelraro.mailbox.content.OrmContentProvider;
import ru.pelraro.share.NewMailParameters;
import ru.pelraro.utils.address.AddressItem;
import ru.pelraro.utils.address.AddressParser;

/**
 * The mail a reply, forward or redirect starts from, with the addresses a reply goes to: the
 * sender, or for reply-all the sender and the other recipients (the account's own address left
 * out).
 */
public class OriginalMessage implements MessageContent {
    private final String id;
    private final String login;
    private final String[] fields;

    public OriginalMessage(NewMailParameters parameters, String login) {
        this(parameters.getMailMessageId(), login, parameters.getOriginal());
    }

    private OriginalMessage(String id, String login, String[] fields) {
        this.id = id == null ? "" : id;
        this.login = login;
        // Any array from the parameters must hold at least six entries, since field reads indexes
        // up to 5; with no data there are six empty strings.
        this.fields = fields != null ? fields : new String[] {"", "", "", "", "", ""};
    }

    /**
     * The original the parameters carry; when they name it only by id (as the mail view does),
     * its content as the mail store keeps it.
     */
    public static OriginalMessage from(Context context, NewMailParameters parameters, String login) {
        if (parameters.getOriginal() != null || TextUtils.isEmpty(parameters.getMailMessageId())) {
            return new OriginalMessage(parameters, login);
        }
        // The stored row must match both id and account; login stands in when the parameters name
        // no account.
        String account = TextUtils.isEmpty(parameters.getAccountName()) ? login : parameters.getAccountName();
        try {
            List<MailMessageContent> stored = MailContentProvider.getMailsContentDao(context).queryBuilder().where()
                    .eq(OrmContentProvider.COL_ID, parameters.getMailMessageId())
                    .and().eq(OrmContentProvider.COL_ACCOUNT, account).query();
            if (!stored.isEmpty()) {
                MailMessageContent mail = stored.get(0);
                String html = mail.getFormattedBodyHtml() == null ? "" : mail.getFormattedBodyHtml();
                // Only the first match is used; the plain body is the HTML rendered to text and
                // trimmed.
                return new OriginalMessage(mail.getId(), login, new String[] {mail.getFromFull(), mail.getTo(), mail.getCC(),
                        mail.getSubject(), Html.fromHtml(html).toString().trim(), html});
            }
        } catch (SQLException e) {
            // not stored: the reply starts empty
        }
        return new OriginalMessage(parameters, login);
    }

    private String field(int index) {
        return fields[index] == null ? "" : fields[index];
    }

    public String getSubject() {
        return field(3);
    }

    public String getFrom() {
        return field(0);
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getBodyPlain() {
        return field(4);
    }

    @Override
    public String getBodyHTML() {
        // Without stored HTML, the plain text is escaped and its newlines become <br>, so "a<b\nc"
        // yields "a&lt;b<br>c".
        return TextUtils.isEmpty(field(5)) ? TextUtils.htmlEncode(getBodyPlain()).replace("\n", "<br>") : field(5);
    }

    public String getReplyTo() {
        return getFrom();
    }

    /** Others than the sender and the account itself received it. */
    public boolean canReplyAll() {
        // To and Cc are joined with a comma and parsed as one list.
        return !others(field(1) + "," + field(2)).isEmpty();
    }

    public String getReplyAllTo() {
        List<String> to = new ArrayList<>();
        to.add(getFrom());
        to.addAll(others(field(1)));
        return TextUtils.join(", ", to);
    }

    public String getReplyAllCC() {
        return TextUtils.join(", ", others(field(2)));
    }

    private List<String> others(String addresses) {
        List<String> result = new ArrayList<>();
        // The sender's email comes from the first address parsed from From, or "" when none
        // parses.
        String sender = AddressParser.parse(getFrom()).length > 0 ? AddressParser.parse(getFrom())[0].getEmail() : "";
        for (AddressItem item : AddressParser.parse(addresses)) {
            if (!item.getEmail().equalsIgnoreCase(login) && !item.getEmail().equalsIgnoreCase(sender)) {
                result.add(item.toString());
            }
        }
        return result;
    }
}
