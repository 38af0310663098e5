package ru.pelraro.fragments.mailbox.newmail;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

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
        this.id = parameters.getMailMessageId() == null ? "" : parameters.getMailMessageId();
        this.login = login;
        String[] original = parameters.getOriginal();
        this.fields = original != null ? original : new String[] {"", "", "", "", "", ""};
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
        return TextUtils.isEmpty(field(5)) ? TextUtils.htmlEncode(getBodyPlain()).replace("\n", "<br>") : field(5);
    }

    public String getReplyTo() {
        return getFrom();
    }

    /** Others than the sender and the account itself received it. */
    public boolean canReplyAll() {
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
        String sender = AddressParser.parse(getFrom()).length > 0 ? AddressParser.parse(getFrom())[0].getEmail() : "";
        for (AddressItem item : AddressParser.parse(addresses)) {
            if (!item.getEmail().equalsIgnoreCase(login) && !item.getEmail().equalsIgnoreCase(sender)) {
                result.add(item.toString());
            }
        }
        return result;
    }
}
