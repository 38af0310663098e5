/*
 * Maps one row of mail_message_content through ORMLite and carries it between components as a
 * Parcelable. Most getters return stored columns as they are, while a few derive values: getFrom
 * cuts the address out of the full sender, getDkim turns the stored text into a verdict,
 * getSmartReplies splits the newline-joined replies, getRecipientsCount counts To and Cc entries,
 * and getAttachList filters the attachments by disposition. The attachment list has no column, so
 * it lives only in memory and in the parcel, and a content built by the no-argument constructor
 * starts with it empty.
 */
package ru.pelraro.data.entities;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import ru.pelraro.mailbox.content.AttachCloudStock;
import ru.pelraro.mailbox.content.AttachMoney;
import ru.pelraro.mailbox.content.OrmContentProvider;

/**
 * The body of a mail, under the mail's server id and account (the provider's
 * {@code /<account>/mail/<id>/body} route): its header (subject, sender, recipients, date), the
 * HTML body, the sender check's verdict (DKIM), the offers the mail allows (unsubscribe, suggested
 * replies) and, as the server gave them with the body, its attachments.
 */
@DatabaseTable(tableName = MailMessageContent.TABLE_NAME)
public class MailMessageContent implements Parcelable {

    public static final String TABLE_NAME = "mail_message_content";

    /** The verdict of the sender's signature check; null when the mail was not checked. */
    public enum Dkim {
        PASS, FAIL, NEUTRAL;

        /**
         * Matches names ignoring case, so "pass" gives PASS; null or any unlisted text gives null,
         * the same as an unchecked mail.
         */
        public static Dkim from(String value) {
            for (Dkim dkim : values()) {
                if (dkim.name().equalsIgnoreCase(value)) {
                    return dkim;
                }
            }
            return null;
        }
    }

    @DatabaseField(columnName = "_id", generatedId = true)
    private Integer mGeneratedId;

    @DatabaseField(columnName = OrmContentProvider.COL_ID)
    private String mId;

    @DatabaseField(columnName = OrmContentProvider.COL_ACCOUNT)
    private String mAccountName;

    @DatabaseField(columnName = "subject")
    private String mSubject;

    @DatabaseField(columnName = "from_full")
    private String mFromFull;

    @DatabaseField(columnName = "to_addr")
    private String mTo;

    @DatabaseField(columnName = "cc_addr")
    private String mCc;

    @DatabaseField(columnName = "date")
    private long mDate;

    @DatabaseField(columnName = "body_html")
    private String mBodyHtml;

    @DatabaseField(columnName = "dkim")
    private String mDkim;

    @DatabaseField(columnName = "meta")
    private String mMeta;

    @DatabaseField(columnName = "can_unsubscribe")
    private boolean mCanUnsubscribe;

    /** The suggested replies, one a line; empty when the mail has none. */
    @DatabaseField(columnName = "smart_replies")
    private String mSmartReplies;

    /**
     * Final, so it is only ever added to: by the full constructor and by CREATOR.
     */
    private final ArrayList<Attach> mAttachments = new ArrayList<>();

    public MailMessageContent() {
    }

    public MailMessageContent(String id, String accountName, String subject, String fromFull, String to, String cc,
                              long date, String bodyHtml, String dkim, String meta, boolean canUnsubscribe,
                              List<String> smartReplies, List<Attach> attachments) {
        mId = id;
        mAccountName = accountName;
        mSubject = subject;
        mFromFull = fromFull;
        mTo = to;
        mCc = cc;
        mDate = date;
        mBodyHtml = bodyHtml;
        mDkim = dkim;
        mMeta = meta;
        mCanUnsubscribe = canUnsubscribe;
        // An empty list joins to an empty string, which isSmartReply and getSmartReplies read as
        // no replies; a single reply is stored as it is, with no separator.
        mSmartReplies = TextUtils.join("\n", smartReplies);
        mAttachments.addAll(attachments);
    }

    public Integer getGeneratedId() {
        return mGeneratedId;
    }

    public String getId() {
        return mId;
    }

    public String getAccountName() {
        return mAccountName;
    }

    public String getSubject() {
        return mSubject;
    }

    /** The sender as the mail names it ("Name <address>"). */
    public String getFromFull() {
        return mFromFull;
    }

    /** The sender's address alone. */
    public String getFrom() {
        if (mFromFull == null) {
            return null;
        }
        int open = mFromFull.lastIndexOf('<');
        int close = mFromFull.lastIndexOf('>');
        return open >= 0 && close > open ? mFromFull.substring(open + 1, close).trim() : mFromFull.trim();
    }

    public String getTo() {
        return mTo;
    }

    public String getCC() {
        return mCc;
    }

    /**
     * Same value as getSendDate; both give the stored date column.
     */
    public long getMillis() {
        return mDate;
    }

    public long getSendDate() {
        return mDate;
    }

    public String getFormattedBodyHtml() {
        return mBodyHtml;
    }

    public Dkim getDkim() {
        return Dkim.from(mDkim);
    }

    public String getMeta() {
        return mMeta;
    }

    public boolean getCanUnsubscribe() {
        return mCanUnsubscribe;
    }

    public boolean isSmartReply() {
        return !TextUtils.isEmpty(mSmartReplies);
    }

    public List<String> getSmartReplies() {
        List<String> replies = new ArrayList<>();
        // split drops trailing empty strings, so "Yes\nNo\n" gives two replies; null or empty text
        // gives an empty list.
        if (!TextUtils.isEmpty(mSmartReplies)) {
            for (String reply : mSmartReplies.split("\n")) {
                replies.add(reply);
            }
        }
        return replies;
    }

    /** How many addresses the mail went to (To and Cc). */
    public int getRecipientsCount() {
        return countAddresses(mTo) + countAddresses(mCc);
    }

    private static int countAddresses(String addresses) {
        int count = 0;
        if (!TextUtils.isEmpty(addresses)) {
            for (String address : addresses.split(",")) {
                if (!address.trim().isEmpty()) {
                    count++;
                }
            }
        }
        return count;
    }

    public boolean hasImages() {
        // A case-insensitive substring test on the raw HTML: any "<IMG" or "<img" text counts,
        // wherever it stands in the body.
        return mBodyHtml != null && mBodyHtml.toLowerCase().contains("<img");
    }

    public boolean hasInlineAttaches() {
        // True when at least one attachment has the INLINE disposition.
        return !getAttachList(Attach.Disposition.INLINE).isEmpty();
    }

    public int getAttachCount() {
        return mAttachments.size();
    }

    public Collection<Attach> getAttachList(Attach.Disposition disposition) {
        // Returns a new list on every call, in the attachments' order; changing it does not touch
        // this content.
        List<Attach> list = new ArrayList<>();
        for (Attach attach : mAttachments) {
            if (attach.getDisposition() == disposition) {
                list.add(attach);
            }
        }
        return list;
    }

    /** The server gives a mail's files as attachments only: no links, cloud or money items. */
    public Collection<AttachLink> getAttachLinksList() {
        // Each of these returns a fresh empty list, so callers may add to it without effect on the
        // content.
        return new ArrayList<>();
    }

    public Collection<AttachCloud> getAttachmentsCloud() {
        return new ArrayList<>();
    }

    public Collection<AttachCloudStock> getAttachmentsCloudStock() {
        return new ArrayList<>();
    }

    public Collection<AttachMoney> getAttachMoney() {
        return new ArrayList<>();
    }

    public String getAttachLinkGroupId() {
        return null;
    }

    public static final Creator<MailMessageContent> CREATOR = new Creator<MailMessageContent>() {
        @Override
        @SuppressWarnings("unchecked")
        public MailMessageContent createFromParcel(Parcel in) {
            MailMessageContent content = new MailMessageContent();
            // readValue restores a null generated id as null, which a plain readInt could not.
            content.mGeneratedId = (Integer) in.readValue(Integer.class.getClassLoader());
            content.mId = in.readString();
            content.mAccountName = in.readString();
            content.mSubject = in.readString();
            content.mFromFull = in.readString();
            content.mTo = in.readString();
            content.mCc = in.readString();
            content.mDate = in.readLong();
            content.mBodyHtml = in.readString();
            content.mDkim = in.readString();
            content.mMeta = in.readString();
            content.mCanUnsubscribe = in.readByte() == 1;
            content.mSmartReplies = in.readString();
            // The list comes back as the one Serializable that writeToParcel stored; the cast
            // holds as long as that side writes a list of Attach.
            content.mAttachments.addAll((List<Attach>) in.readSerializable());
            return content;
        }

        @Override
        public MailMessageContent[] newArray(int size) {
            return new MailMessageContent[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Field order here is the contract CREATOR reads by; the generated id goes first through
        // writeValue so that a null survives the trip.
        dest.writeValue(mGeneratedId);
        dest.writeString(mId);
        dest.writeString(mAccountName);
        dest.writeString(mSubject);
        dest.writeString(mFromFull);
        dest.writeString(mTo);
        dest.writeString(mCc);
        dest.writeLong(mDate);
        dest.writeString(mBodyHtml);
        dest.writeString(mDkim);
        dest.writeString(mMeta);
        dest.writeByte((byte) (mCanUnsubscribe ? 1 : 0));
        dest.writeString(mSmartReplies);
        // Written as a whole ArrayList through Java serialization, so every Attach in it must be
        // serializable.
        dest.writeSerializable(mAttachments);
    }
}
