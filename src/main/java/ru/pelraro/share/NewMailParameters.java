package ru.pelraro.share;

import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ru.pelraro.mailbox.content.MailAttacheEntry;

/**
 * What a compose screen is opened with: recipients, subject, body text, files, the mail it
 * answers (its id and account), and the error met while reading a share, if any.
 */
public class NewMailParameters implements Serializable, Parcelable {
    private static final long serialVersionUID = 1L;

    private String to;
    private String cc;
    private String bcc;
    private String subject;
    private String body;
    private ArrayList<MailAttacheEntry> attachments = new ArrayList<>();
    private String mailMessageId;
    private String accountName;
    private Exception parsingException;
    /** The mail answered, forwarded or redirected: {from, to, cc, subject, plain body, HTML body} */
    private String[] original;

    public String getTo() {
        return to;
    }

    public String getCc() {
        return cc;
    }

    public String getBcc() {
        return bcc;
    }

    public String getSubject() {
        return subject;
    }

    public String getBody() {
        return body;
    }

    public List<MailAttacheEntry> getAttachments() {
        return attachments;
    }

    public String getMailMessageId() {
        return mailMessageId;
    }

    public String getAccountName() {
        return accountName;
    }

    public Exception getParsingException() {
        return parsingException;
    }

    /** The original mail's {from, to, cc, subject, plain body, HTML body}, or null. */
    public String[] getOriginal() {
        return original;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(this);
    }

    public static final Creator<NewMailParameters> CREATOR = new Creator<NewMailParameters>() {
        @Override
        public NewMailParameters createFromParcel(Parcel in) {
            return (NewMailParameters) in.readSerializable();
        }

        @Override
        public NewMailParameters[] newArray(int size) {
            return new NewMailParameters[size];
        }
    };

    public static class Builder {
        private final NewMailParameters params = new NewMailParameters();

        public Builder setTo(String to) {
            params.to = to;
            return this;
        }

        public Builder setCc(String cc) {
            params.cc = cc;
            return this;
        }

        public Builder setBcc(String bcc) {
            params.bcc = bcc;
            return this;
        }

        public Builder setSubject(String subject) {
            params.subject = subject;
            return this;
        }

        public Builder setText(String body) {
            params.body = body;
            return this;
        }

        public Builder addAttachments(List<? extends MailAttacheEntry> attachments) {
            params.attachments.addAll(attachments);
            return this;
        }

        public Builder setMailMessageId(String mailMessageId, String accountName) {
            params.mailMessageId = mailMessageId;
            params.accountName = accountName;
            return this;
        }

        /** The mail being answered, as the mail view shows it. */
        public Builder setOriginal(String from, String to, String cc, String subject, String bodyPlain, String bodyHtml) {
            params.original = new String[] {from, to, cc, subject, bodyPlain, bodyHtml};
            return this;
        }

        public Builder setParsingException(Exception exception) {
            params.parsingException = exception;
            return this;
        }

        public NewMailParameters build() {
            return params;
        }
    }
}
